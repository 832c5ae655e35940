package com.motorola.loop.util;

import android.app.ListFragment;

/**
 * Base of the app's list screens.
 */
public class LoopListFragment extends ListFragment {
}
