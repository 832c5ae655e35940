/*
 * Builds an editor screen for one device's stored fields. The card copies the device and a bundle
 * class straight into a new EditFragment's fields. The fragment then walks a DeviceDataTree rooted
 * at its own public mDevice field and adds one DeviceNodeView row per visited node to a vertical
 * list inside a scroll view. The final button writes every row back, saves the device and leaves
 * the screen.
 */
package com.motorola.loop.cards;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.motorola.loop.device.DeviceDataTree;
import com.motorola.loop.device.DeviceNodeView;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug card that opens an editor of the device's stored fields (DeviceDataTree) and saves them.
 */
public class DeviceEditFragmentCard extends BaseSubfragmentCard {

    private static final String TAG = "LoopUI." + DeviceEditFragmentCard.class.getSimpleName();

    /**
     * Handed unchanged to DeviceDataTree, together with the device.
     */
    private final Class<?> mBundleClass;

    public DeviceEditFragmentCard(Context context, Device<?> device, Class<?> bundleClass,
            String titleStr, String descStr) {
        super(context, device, titleStr, descStr);
        mBundleClass = bundleClass;
    }

    @Override
    protected boolean isEnabled(Device<?> device) {
        // The card is offered for every device, whatever its state.
        return true;
    }

    @Override
    protected Fragment getFragment(FragmentLauncher context) {
        // The fragment reads these two fields in onCreateView, so they must be set before it is
        // shown.
        EditFragment fragment = new EditFragment();
        fragment.mDevice = getDevice();
        fragment.mBundleClass = mBundleClass;
        return fragment;
    }

    /**
     * One editor row per field of the device, and a button that saves them all.
     */
    public static class EditFragment extends Fragment {
        public Device<?> mDevice;
        Class<?> mBundleClass;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            final Context ctx = getActivity();
            ScrollView scroll = new ScrollView(ctx);
            LinearLayout list = new LinearLayout(ctx);
            list.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(list);
            // With no device there is nothing to edit or save, so only the empty scroll view is
            // returned, without the button.
            if (mDevice == null) {
                return scroll;
            }
            // Filled during the walk and read again by the save button, in the same order as the
            // rows.
            final List<DeviceNodeView> nodeViews = new ArrayList<DeviceNodeView>();
            try {
                DeviceDataTree tree = new DeviceDataTree(
                        EditFragment.class.getField("mDevice"), this, mBundleClass);
                tree.depthFirstOperation(new DeviceDataTree.DeviceDataVisitor() {
                    @Override
                    public void visitNode(DeviceDataTree.DeviceDataNode dn) {
                        DeviceNodeView nodeView = new DeviceNodeView(ctx, dn);
                        nodeViews.add(nodeView);
                        // Rows are added in the order the walk visits the nodes.
                        list.addView(nodeView.getView());
                    }

                    @Override
                    public void endLevel() {
                    }
                });
            } catch (NoSuchFieldException e) {
                Log.e(TAG, "no device field");
            }
            Button save = new Button(ctx);
            save.setText(android.R.string.ok);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (DeviceNodeView nodeView : nodeViews) {
                        // Each row stores its edited value before the device is saved, so the save
                        // sees all of them.
                        nodeView.saveValue();
                    }
                    mDevice.save(ctx);
                    // Closes the editor only after the device has been saved.
                    getFragmentManager().popBackStack();
                }
            });
            list.addView(save);
            return scroll;
        }
    }
}
