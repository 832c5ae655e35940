/*
 * Fills a WearableListView with one row per TouchTargetPkgInfo entry, all of a single view type.
 * Each row shows the entry's name and menu icon. The row view is tagged with its entry so a click
 * handler can read the entry back from the view.
 */
package com.motorola.loop.customize;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.touchTargets.TouchTargetPkgInfo;
import com.motorola.targetnotif.R;

import java.util.ArrayList;

public class ComplicationAdapter extends WearableListView.Adapter {
    private static final String TAG = "CustomizeAdapter";

    private final Context mContext;
    private final LayoutInflater mInflater;

    private ArrayList<TouchTargetPkgInfo> mComplications;
    String mWatchFaceName;

    public ComplicationAdapter(Context context, ArrayList<TouchTargetPkgInfo> complications,
            String mWatchFaceName) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mComplications = complications;
        this.mWatchFaceName = mWatchFaceName;
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Each row is inflated from loop_setting_list_item without a parent view.
        ItemViewHolder complicationItemViewHolder = new ItemViewHolder(mInflater.inflate(R.layout.loop_setting_list_item, null));
        return complicationItemViewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {

        ItemViewHolder itemHolder = (ItemViewHolder)holder;
        TouchTargetPkgInfo complication = mComplications.get(position);

        // A name resource id of -1 means the plain name string is used
        if (complication.nameResId == -1) {
            itemHolder.textView.setText(complication.name);
        } else {
            itemHolder.textView.setText(complication.nameResId);
        }

        itemHolder.imageView.setImageResource(complication.menuResId);
        // Storing the entry as the tag lets click code get the chosen complication from the row
        // view instead of from its position.
        holder.itemView.setTag(complication);
    }

    @Override
    public int getItemCount() {
        // The list is used as given and must not be null, or both this count and binding will
        // throw.
        return mComplications.size();
    }

    public static class ItemViewHolder extends WearableListView.ViewHolder {
        private TextView textView;
        private ImageView imageView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.name);
            imageView = (ImageView) itemView.findViewById(R.id.icon);
        }
    }
}
