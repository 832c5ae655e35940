/*
 * Builds the navigation drawer's rows from DrawerActionItem entries. Position 0 always becomes a
 * header with the signed-in account's name, email and a photo loaded in the background by
 * UserPhotoLoader; every other position becomes a row with a title and an icon. The host calls
 * setSelectedIndex to choose which row getView draws as selected, using the primary colour and the
 * item's select icon. Each getView call inflates a new view rather than reusing convertView.
 */
package com.motorola.loop.ui.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.AppConstants;
import com.motorola.loop.ui.signin.LauncherActivity;
import com.motorola.loop.util.MotoId;
import com.motorola.targetnotif.R;

/**
 * DrawerAdapter is responsible for displaying drawer items
 */
public class DrawerAdapter extends ArrayAdapter<DrawerActionItem> {

    private static final String TAG = "LoopUI." + DrawerActionItem.class.getSimpleName();

    private final Activity mActivity;
    /**
     * Index of the row drawn as selected. It starts at 0, which is the header position, so no row
     * item is highlighted until setSelectedIndex is given a value of 1 or more.
     */
    private int mSelectedIndex;

    /**
     * Default constructor
     *
     * @param context Activity holding the ListView
     */
    public DrawerAdapter(Activity context) {
        // A layout id of 0 is enough because getView inflates its own layouts and never uses
        // ArrayAdapter's default row view.
        super(context, 0);
        mActivity = context;
    }

    /**
     * Displays either a Drawer Header or generic drawer Row Item
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView;
        LayoutInflater inflater = mActivity.getLayoutInflater();

        // Position 0 is always the header, so the item stored at index 0 is never read and only
        // fills that slot in the count.
        if (position == 0) {
            // Drawer Header View
            rowView = inflater.inflate(R.layout.drawer_header, parent, false);

            // Account details appear only when login is enabled and the primary user is signed in;
            // in every other case the else branch hides the whole account block.
            if (AppConstants.isLoginEnabled() && LauncherActivity.isPrimaryUser()) {
                final TextView userName, userEmail;
                userName = (TextView) rowView.findViewById(R.id.text_user_name);
                userEmail = (TextView) rowView.findViewById(R.id.text_user_email);

                String fullName = MotoId.getFullUserName(mActivity);
                // A null or empty name leaves the layout's placeholder text in place; the email
                // check below works the same way.
                if (!TextUtils.isEmpty(fullName)) {
                    userName.setText(fullName);
                }

                String email = MotoId.getMotoIdEmail(mActivity);
                // The photo is requested only when an email exists, because the loader looks up
                // the contact by that address.
                if (!TextUtils.isEmpty(email)) {
                    userEmail.setText(email);

                    final ImageView userImage = (ImageView) rowView.findViewById(R.id.user_image);
                    UserPhotoLoader.UserProfileLoad callback = new UserPhotoLoader.UserProfileLoad() {
                        @Override
                        public void onUserProfileLoaded(Bitmap pic) {
                            // A null bitmap leaves the layout's default image unchanged.
                            if (pic != null) {
                                userImage.setImageBitmap(pic);
                            }
                        }
                    };

                    UserPhotoLoader.getInstance(mActivity.getApplicationContext()).loadPhoto(callback, email);
                    // Setting the callback as the image view's tag gives the view a strong
                    // reference to the callback while the view lives.
                    userImage.setTag(callback);
                }
            } else {
                rowView.findViewById(R.id.account_info).setVisibility(View.GONE);
            }

        } else {
            // Row Item View
            rowView = inflater.inflate(R.layout.drawer_list_item, parent, false);
            TextView title = (TextView) rowView.findViewById(com.motorola.loop.R.id.title);
            ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
            DrawerActionItem item = getItem(position);
            title.setText(item.getStringRes());
            icon.setImageResource(item.getIconRes());

            // The selected row switches to the item's select icon and tints it with SRC_IN, which
            // keeps the icon's shape but replaces its colours with the primary colour.
            if (position == mSelectedIndex) {
                title.setTextAppearance(getContext(), R.style.TextStyle_Body2_Primary);
                icon.setImageResource(item.getSelectRes());
                icon.setColorFilter(mActivity.getResources().getColor(com.motorola.loop.R.color.primary_color),
                        PorterDuff.Mode.SRC_IN);
            }
        }

        return rowView;
    }

    /**
     * Set current selected item
     *
     * @param selectedIndex index of current selected item
     */
    public void setSelectedIndex(int selectedIndex) {
        mSelectedIndex = selectedIndex;
    }
}
