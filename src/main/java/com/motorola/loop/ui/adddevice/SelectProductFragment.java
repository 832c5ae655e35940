/*
 * Lists the supported products, sorted by friendly name under a header row, and moves the user on
 * to the product they pick. A click on a product whose onboard bundle is enabled replaces the
 * content with that product's add-device root fragment. Otherwise the click opens the detail
 * screen for the product's unique device and finishes the host activity. ProductArrayAdapter
 * builds each row from the onboard bundle's name, description and icon. The application context
 * captured in onCreate serves the bundle and device lookups made on click.
 */
package com.motorola.loop.ui.adddevice;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.ui.details.DeviceDetailActivity;
import com.motorola.targetnotif.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectProductFragment extends ListFragment {

    PluginManager pm = PluginManager.get();
    private            ProductArrayAdapter mAdapter;
    private            Context             mAppCtx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here, so onListItemClick relies on onCreate having run before any click.
        mAppCtx = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_selection, container, false);
        // Inflated without a parent because addHeaderView attaches it to the list itself.
        View productSelectionHeader = inflater.inflate(R.layout.product_selection_header, null);
        ListView list = (ListView) view.findViewById(android.R.id.list);
        productSelectionHeader.setClickable(false);
        // The header takes list position 0, so every product row sits one position lower than its
        // index in the products list.
        list.addHeaderView(productSelectionHeader);
        // Sorting a new ArrayList reorders only this copy, not the collection held by the plugin
        // manager.
        List<Product> products = new ArrayList<Product>(pm.getSupportedProducts());
        Collections.sort(products, new Comparator<Product>() {
            @Override
            public int compare(Product lhs, Product rhs) {
                    // Friendly names are resolved against the current activity on every
                    // comparison, so ordering follows whatever they return for the active locale.
                    return lhs.getFriendlyName(getActivity()).compareTo(rhs.getFriendlyName(getActivity()));
            }
            });
        mAdapter = new ProductArrayAdapter(getActivity(), products);
        // setListAdapter receives the raw adapter, but the ListView wraps it with the header. This
        // is why onListItemClick reads items from l.getAdapter() rather than from mAdapter.
        setListAdapter(mAdapter);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), com.motorola.loop.R.anim.slide_in_left);
        list.startAnimation(anim);
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // l.getAdapter() is the header-aware wrapper, so positions map correctly. Position 0 is
        // the header, whose item is null and is ignored below; position 1 yields products.get(0).
        Product p = (Product) l.getAdapter().getItem(position);
        if (p != null) {
            Product.OnboardBundle onboardBundle = p.getOnboardBundle(mAppCtx);
            // An enabled bundle means the product still goes through setup. A disabled one goes
            // straight to the detail screen of the device the product already exposes.
            if (onboardBundle.enabled) {
                // Start the setup flow for the specified device
                Fragment rootFragment = p.getAddDeviceRootFragment();
                FragmentManager fg = getFragmentManager();
                // If the product has no root fragment or the fragment is detached from its
                // manager, the click does nothing.
                if (rootFragment != null && fg != null) {
                    fg.beginTransaction()
                            .setCustomAnimations(0, R.animator.slide_out_right_fragment)
                            .replace(android.R.id.content, rootFragment)
                            .commit();
                }
            } else {
                Device device = p.getUniqueDevice(mAppCtx);
                Activity activity = getActivity();
                // getActivity() is null once the fragment is detached; in that case the click
                // neither navigates nor finishes anything.
                if (activity != null) {
                    DeviceDetailActivity.doDeviceDetailFlow(activity, device);
                    // Finishing after the launch keeps the picker out of the back stack behind the
                    // detail screen.
                    activity.finish();
                }
            }
        }
    }

    public static class ProductArrayAdapter extends ArrayAdapter<Product> {
        private final Context context;
        /**
         * The same list handed to super is kept here, so products.get(position) matches the
         * adapter's own item positions.
         */
        private final List<Product> products;

        public ProductArrayAdapter(Context context, List<Product> products) {
            super(context, R.layout.device_selection_item, products);
            this.context = context;
            this.products = products;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not used.
            View rowView = inflater.inflate(R.layout.device_selection_item, parent, false);
            TextView title = (TextView) rowView.findViewById(R.id.product_name);
            TextView description = (TextView) rowView.findViewById(R.id.product_description);
            ImageView logo = (ImageView) rowView.findViewById(R.id.product_logo);
            Product product = products.get(position);
            Product.OnboardBundle onboardBundle = product.getOnboardBundle(context);
            title.setText(onboardBundle.name);
            title.setContentDescription(onboardBundle.name);
            description.setText(onboardBundle.description);
            logo.setImageResource(onboardBundle.iconResId);

            return rowView;
        }

    }

}
