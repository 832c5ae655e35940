/*
 * Action card whose click opens a Fragment supplied by the subclass, through the hosting context.
 */
package com.motorola.loop.cards;

import android.app.Fragment;
import android.content.Context;

import com.motorola.loop.plugin.Device;

import java.io.Serializable;

/**
 * An extension of BaseActionCard which clicks through to a new page
 *
 */
public abstract class BaseSubfragmentCard extends BaseActionCard {

    public BaseSubfragmentCard(Context context, Device<?> device, int titleStrId, int descStrId) {
        super(context, device, titleStrId, descStrId);
    }

    public BaseSubfragmentCard(Context context, Device<?> device, String titleStr, String descStr) {
        super(context, device, titleStr, descStr);
    }

    @Override
    protected void onClicked(Device<?> device) {
        // The card view's context must implement FragmentLauncher, or this cast throws; the same
        // launcher is handed to getFragment so the subclass can build the fragment with it.
        FragmentLauncher l = (FragmentLauncher)mCardView.getContext();
        l.launchFragment(getFragment(l));
    }

    protected abstract Fragment getFragment(FragmentLauncher context);

    public interface FragmentLauncher extends Serializable {
        public void launchFragment(Fragment fragment);
    }
}
