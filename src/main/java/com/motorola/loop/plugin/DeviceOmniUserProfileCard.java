/*
 * Shows an info card with one of two profile panels, chosen by whether profile data is available.
 * Tapping the visible panel opens OmniUserProfileActivity for the current device.
 * getCardContentsView inflates the layout into mCardView, and updateContentView reapplies the
 * panel choice, so the layout must be inflated before any update.
 */
package com.motorola.loop.plugin;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.motorola.loop.cards.BaseCard;
import com.motorola.loop.cards.BaseDeviceDetailCard;
import com.motorola.loop.plugin.xclockplugin.R;
import com.motorola.loop.util.Log;
import com.motorola.omni.ui.OmniUserProfileActivity;
import com.motorola.omni.util.Utils;

public class DeviceOmniUserProfileCard extends BaseDeviceDetailCard {

    public static final String TAG = "LoopUI." + DeviceOmniUserProfileCard.class.getSimpleName();
    /**
     * Inflated by getCardContentsView and reused by every later layout update.
     */
    private View mCardView;

    public static DeviceOmniUserProfileCard getInstance(Context context, int cardId) {
        DeviceOmniUserProfileCard card = new DeviceOmniUserProfileCard(context);
        card.setId(cardId);
        return card;
    }

    private DeviceOmniUserProfileCard(Context context) {
        super(context);
        setType(BaseCard.CardType.INFO);
    }

    @Override
    public View getCardContentsView() {

        mCardView = getViewForLayout(getContext(), R.layout.card_omni_profile);
        updateProfileCardLayout(getDevice());

        return mCardView;
    }

    private void updateProfileCardLayout(Device device) {
        // The availability check runs on every update, so the panel shown follows profile data
        // that appears or disappears between refreshes.
        boolean mIsProfileData = Utils.isProfileDataAvailable(getContext());
        if (mIsProfileData) {
            mCardView.findViewById(R.id.profile_card_complete).setVisibility(View.VISIBLE);
            mCardView.findViewById(R.id.profile_card_incomplete).setVisibility(View.GONE);

            FrameLayout mProfileClickEditIcon = (FrameLayout) mCardView.findViewById(R.id.profile_card_complete);
            // Copied into a final local so the click listener passes the device given to this
            // update.
            final Device mDevice = device;

            mProfileClickEditIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   startuserProfileActivity(mDevice);
                }
            });

        } else {
            mCardView.findViewById(R.id.profile_card_complete).setVisibility(View.GONE);
            mCardView.findViewById(R.id.profile_card_incomplete).setVisibility(View.VISIBLE);

            FrameLayout mProfileClickDetailsIcon = (FrameLayout) mCardView.findViewById(R.id.profile_card_incomplete);
            final Device mDevice = (Device) device;

            mProfileClickDetailsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startuserProfileActivity(mDevice);
                }
            });
        }
    }

    /**
     * Both panels share this launcher, so tapping either one opens the same activity with the
     * device.
     */
    private void startuserProfileActivity(Device mDevice) {
        try {
            Intent i = new Intent(getContext(), OmniUserProfileActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The whole device is passed under this key; NEW_TASK allows a start from a
            // non-activity context, and any launch failure is only logged.
            final String DEVICE_ID_BUNDLE_KEY = "XCLOCK_DEVICE_ID";
            i.putExtra(DEVICE_ID_BUNDLE_KEY, mDevice);
            getContext().startActivity(i);
        } catch (Exception ex) {
            Log.d(TAG, "getCardContentsView() exception ex=" + ex);
        }
    }

    @Override
    public void updateContentView(Device<?> device) {
        // The base class updates first, then the panel choice is recomputed for the new device.
        super.updateContentView(device);
        updateProfileCardLayout(device);
    }
}
