/*
 * Supplies WearableListView rows that pair a name from a string array with the icon resource at
 * the same position in a TypedArray. Every row reports view type 0, so onCreateViewHolder inflates
 * loop_setting_list_item into an ItemViewHolder that caches its name and icon views.
 * onBindViewHolder fills those views and tags the row with its position.
 */
package com.motorola.loop.dockMode;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.targetnotif.R;

public class DockColorCustomizeAdapter extends WearableListView.Adapter {
    private static final String TAG = DockColorCustomizeAdapter.class.getSimpleName();

    private String[] mNameDataset;
    private TypedArray mIconDataset;

    private final LayoutInflater mInflater;

    public DockColorCustomizeAdapter(final Context context, final String[] nameArray,
            final TypedArray iconArray) {
        mInflater = LayoutInflater.from(context);
        mNameDataset = nameArray;
        mIconDataset = iconArray;
    }

    public static class ItemViewHolder extends WearableListView.ViewHolder {
        private TextView textView;
        private ImageView imageView;

        /**
         * The two views are looked up once per inflated row rather than on every bind.
         */
        public ItemViewHolder(final View itemView) {
            super(itemView);
            textView = (TextView)itemView.findViewById(R.id.name);
            imageView = (ImageView)itemView.findViewById(R.id.icon);
        }
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Only type 0 gets a holder; other types yield null, and getItemViewType never returns
        // them.
        switch (viewType) {
            case 0:
                return new ItemViewHolder(mInflater.inflate(R.layout.loop_setting_list_item, null));
            default:
                return null;
        }
    }

    @Override
    public int getItemViewType(final int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(final WearableListView.ViewHolder holder, final int position) {
        ItemViewHolder itemHolder = (ItemViewHolder)holder;
        itemHolder.textView.setText(mNameDataset[position]);
        // Icons are optional: with no TypedArray the image view is left as inflated.
        if (mIconDataset != null) {
            itemHolder.imageView.setImageResource(mIconDataset.getResourceId(position, -1));
        }
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        // The row count comes from the names alone, so a non-null icon array needs at least as
        // many entries.
        return mNameDataset.length;

    }

}
