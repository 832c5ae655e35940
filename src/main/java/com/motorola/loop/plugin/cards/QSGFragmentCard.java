/*
 * Help card that is always enabled and opens a quick-start-guide screen. getFragment packs a title
 * resource, a layout resource and the serialized Product into the fragment's arguments. When
 * QSGFragment builds its view, it reads them back, sets the action-bar title and inflates the
 * given layout. It then wires that layout's "more help topics" button to open the product's help
 * link in a web view. The layout must contain that button and the host activity must be an
 * ActionBarActivity, or the view can't be built.
 */
package com.motorola.loop.plugin.cards;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.loop.cards.BaseSubfragmentCard;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.miscplugin.R;
import com.motorola.loop.util.WebViewActivity;

/**
 * Launch a fragment with its own QSG layout when card is clicked.
 */
public class QSGFragmentCard extends BaseSubfragmentCard {
    private int mLayoutResId;

    public QSGFragmentCard(Context appContext, Device device, int layoutResId) {
        super(appContext,
                device,
                R.string.card_device_detail_help_title,
                R.string.card_device_detail_help_subtitle);
        mLayoutResId = layoutResId;
    }

    @Override
    protected boolean isEnabled(Device<?> device) {
        return true;
    }

    @Override
    protected Fragment getFragment(FragmentLauncher fragmentLauncher) {
        QSGFragment fragment = new QSGFragment();
        Bundle args = new Bundle();
        args.putInt(QSGFragment.ARG_TITLE, R.string.action_help);
        args.putInt(QSGFragment.ARG_LAYOUT, mLayoutResId);
        // The product goes through the arguments Bundle rather than a field, so it must be
        // Serializable and comes back as a copy after the fragment is recreated.
        args.putSerializable(QSGFragment.ARG_PRODUCT, getProduct());
        fragment.setArguments(args);
        return fragment;
    }

    public static class QSGFragment extends Fragment {
        public static String ARG_TITLE = "title";
        public static String ARG_LAYOUT = "layout";
        public static String ARG_PRODUCT = "product";

        /**
         * A public no-argument constructor lets the framework rebuild the fragment; its state
         * comes only from getArguments.
         */
        public QSGFragment() {
            super();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            String title = getResources().getString(args.getInt(ARG_TITLE));
            final Product product = (Product)args.getSerializable(ARG_PRODUCT);
            int layoutResId = args.getInt(ARG_LAYOUT);

            // The cast fails if the fragment is shown in any activity that is not an
            // ActionBarActivity.
            ActionBarActivity activity = (ActionBarActivity)getActivity();
            activity.getSupportActionBar().setTitle(title);

            View root = inflater.inflate(layoutResId, container, false);
            // The layout passed to the card must define this id, or findViewById returns null and
            // setting the listener fails.
            View helpTopicButton = root.findViewById(R.id.button_more_help_topics);
            helpTopicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link is read on each click, from the product that was unpacked from the
                    // arguments.
                    String qsgLink = product.getHelpLink();
                    WebViewActivity.startHelpActivity(v.getContext(), qsgLink, R.string
                            .title_help_topics);
                }
            });

            return root;
        }
    }
}
