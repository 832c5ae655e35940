/*
 * Feeds a list of TouchTargetPkgInfo entries to a drop-down widget, using two layouts. The
 * collapsed view comes from ArrayAdapter using complication_button_text, and it can be replaced by
 * a fixed default string. The open list inflates complication_menu_items and shows each entry's
 * name and menu icon.
 */
package com.motorola.loop.touchTargets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.R;

import java.util.List;

public class ComplicationAdapter extends ArrayAdapter<TouchTargetPkgInfo> {

    private List<TouchTargetPkgInfo> mComplications;
    private final LayoutInflater mInflater;

    private boolean mShowDefault = false;
    private String mDefaultText;

    public ComplicationAdapter(Context context,
            List<TouchTargetPkgInfo> complications) {

        super(context, R.layout.complication_button_text,R.id.name, complications);
        mInflater = LayoutInflater.from(context);
        mComplications = complications;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return mComplications.size();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int positon, View convertView, ViewGroup parent) {

        // ArrayAdapter fills R.id.name with the item's toString(), which is its name. In default
        // mode that text is then overwritten, so every position shows the same string.
        View view = super.getView(positon, convertView, parent);
        if (mShowDefault) {
            final TextView nameView = (TextView) view.findViewById(R.id.name);
            nameView.setText(mDefaultText);
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        TouchTargetPkgInfo complication = mComplications.get(position);
        // A recycled row already has the menu layout, so inflation happens only when there is none
        // to reuse.
        if (view == null) {
            view = createViewHolder();
        }
        final TextView nameView = (TextView) view.findViewById(R.id.name);
        final ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        nameView.setText(complication.name);
        // findViewById returns null if the inflated row has no R.id.icon, so the icon is set only
        // when that view exists.
        if (iconView != null) {
            iconView.setImageResource(complication.menuResId);
        }
        return view;
    }

    private View createViewHolder() {
        View view = mInflater.inflate(
                R.layout.complication_menu_items, null);
        return view;
    }

    /**
     * getView reads these values on each call, so they affect only rows drawn after this call.
     */
    public void showDefaultText(boolean show, String str) {
        mShowDefault = show;
        mDefaultText = str;
    }
}
