/*
 * Base fragment that watch face editors extend, letting callers cancel, configure and feed them a
 * bitmap.
 */
package com.motorola.loop.plugin;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

public abstract class EditorFragment extends Fragment {
    public abstract void cancelEditor();
    public abstract void setCursorInfo(String wf, String type);
    public abstract void onWatchFaceEngineCreated(final Bitmap bitmap);
}
