/*
 * Shows one device's details as a header card above a vertical list of cards supplied by the
 * device's product, plus the options menus. onCreate finds the device from the "device_id"
 * argument and starts a cursor loader on that device's row. Each load result rebuilds a Device
 * from the cursor and passes it to fillView, which builds the header and cards on the first pass
 * and only refreshes them on later passes. Scrolling drives updateHeader, which fades the header
 * and sets the activity's title color. An empty cursor closes the activity, and menu work is
 * delegated to a rename callback and an optional product callback.
 */
package com.motorola.loop.ui.details;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.motorola.loop.cards.BaseDeviceDetailCard;
import com.motorola.loop.cards.CardUtils;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.menu.DeviceRenameOptionsMenu;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.SettingsConnection;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.provider.DeviceContentProvider;
import com.motorola.loop.util.ExtendedScrollView;
import com.motorola.loop.util.Log;
import com.motorola.targetnotif.R;

import java.util.List;

public class DeviceDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "LoopUI." + DeviceDetailFragment.class.getSimpleName();

    /**
     * Latest device snapshot, replaced on every fillView so that menus and onResume see the most
     * recently loaded state.
     */
    private Device<?> mDevice;
    private Long mDeviceId;
    /**
     * Null until the first fillView creates the cards; onDestroyView sets it back to null so that
     * a new view draws fresh cards instead of updating the old ones.
     */
    protected List<BaseDeviceDetailCard> mEnabledCards;
    private final PluginManager mPluginManager = PluginManager.get();
    private LinearLayout mCardsList;
    private Product.OptionsMenuCallBack mProductOptionsCallBack;
    private Product.OptionsMenuCallBack mDeviceCommonOptionsCallBack;
    /**
     * Created once by addHeader and kept across view recreation; later fills reuse it.
     */
    private BaseDeviceDetailCard mHeaderCard;
    private ViewGroup mHeaderContainer;
    /**
     * Last factor sent to the title; -1 is outside 0..1, so the next updateHeader call always
     * applies.
     */
    private float mFactor = -1;
    /**
     * Set after the first drawCards so that the entry animations play only once per fragment
     * instance.
     */
    private boolean mCardAlreadyAnimated = false;
    /**
     * Target alpha of the header container, compared before each fade so that repeated scroll
     * events don't restart the same animation.
     */
    private float mAlpha;
    private ViewPropertyAnimator mAnimator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to -1 when the argument is missing; the view code checks mDevice for null
        // before using it.
        mDeviceId = getArguments().getLong("device_id", -1L);
        mDevice = mPluginManager.getDeviceForInternalId(mDeviceId);
        setHasOptionsMenu(true);
        // onCreateLoader builds its query from mDeviceId, so mDeviceId must already be set when
        // this runs.
        getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_detail, container, false);
        mHeaderContainer = (ViewGroup) view.findViewById(R.id.device_header_container);
        // Starting alpha, so that the first updateHeader knows whether a fade is needed.
        mAlpha = mHeaderContainer.getAlpha();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mHeaderContainer.setElevation(getResources().getDimension(R.dimen.elevation_2));
        }
        String productName = null;
        if (mDevice != null) {
            fillView(mDevice, view);
            productName = mDevice.productName;
        }

        // With no device, Java string concatenation appends "null" to the logged screen name.
        CheckinManager.getInstance(getActivity())
                .logScreenView(DeviceDetailFragment.class.getSimpleName() + productName);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isResumed() && mDevice != null) {
            // Resetting the factor forces updateHeader to push the title color again even if the
            // scroll position did not change.
            mFactor = -1;
            fillView(mDevice, getView());
        }

        //if the device remains connected but we don't have settings connection, try to recover
        Product productInterface = mPluginManager.getProductForDevice(mDevice);
        // Only products that implement SettingsConnection take part, and reconnection is tried
        // only while the device is CONNECTED but its settings link is down.
        if (productInterface instanceof SettingsConnection) {
            SettingsConnection product = (SettingsConnection) productInterface;
            if (mDevice.connectionState == ConnectionState.CONNECTED && !product
                    .isSettingsConnected(getActivity(), mDevice)) {
                Log.d(TAG, "Attempting to recover settings connection...");
                product.connectSettings(getActivity(), mDevice);
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((DeviceDetailActivity) getActivity()).setActionBarTitle("");
        // Makes the next fillView rebuild the cards for the new view.
        mEnabledCards = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected void fillView(Device<?> device, View v) {
        Log.v(TAG, "Fill view");
        mDevice = device;
        Product product = mPluginManager.getProductForDevice(device);
        getActivity().invalidateOptionsMenu();
        final String name;
        // A null or empty friendlyName falls back to the product's default name.
        if (TextUtils.isEmpty(device.friendlyName)) {
            name = product.getFriendlyName(getActivity());
        } else {
            name = device.friendlyName;
        }
        ((DeviceDetailActivity) getActivity()).setTitleTransparent();
        ExtendedScrollView scroll = (ExtendedScrollView) v.findViewById(R.id.device_detail);
        // Applies the header state for the current scroll position at once; the listener set next
        // replaces any earlier one and keeps using the name from this fill.
        updateHeader(name, scroll.getScrollY());
        scroll.setOnScrollViewListener(new ExtendedScrollView.OnScrollViewListener() {
            @Override
            public void onScrollChanged(ExtendedScrollView v, int l, int scrollY, int
                    oldl, int oldScrollY) {
                updateHeader(name, scrollY);
            }
        });
        // The first fill builds the header, and later fills update it in place.
        if (mHeaderCard == null) {
            addHeader(v, device);
        } else {
            updateHeader(v, device);
        }
        // If the product returns null, mEnabledCards stays null and the next fill asks again; an
        // empty list is kept, so later fills find no cards to update.
        if (mEnabledCards == null) {
            mCardsList = (LinearLayout) v.findViewById(R.id.card_layout);
            mCardsList.removeAllViews();
            mEnabledCards = product.getDeviceDetailCards(device, getActivity()
                    .getApplicationContext());
            if (mEnabledCards != null && mEnabledCards.size() > 0) {
                drawCards(mEnabledCards);
            }
        } else {
            updateCards(device);
        }
    }

    public void updateHeader(String title, int scrollY) {
        int contentHeight = mHeaderContainer.getHeight();
        int actionHeight = ((DeviceDetailActivity) getActivity()).getActionBarHeightPx();
        // A zero action bar height would divide by zero, so nothing changes until the height is
        // known.
        if (actionHeight > 0) {
            float f = (float) 1.0;
            // factor = (scrollY + 2*actionHeight - contentHeight) / actionHeight, clamped to 0..1;
            // with actionHeight 56 and contentHeight 300, scrollY 188 gives 0, 216 gives 0.5, and
            // 244 or more gives 1.
            float factor = scrollY + (((f + f) * actionHeight) - contentHeight);
            factor *= f;
            factor = factor / (actionHeight * f);
            factor = Math.max(0, factor);
            factor = Math.min(1, factor);
            if (mFactor != factor) {
                mFactor = factor;
                // The header fades to 0 over 300 ms once the factor rises above 0 and back to 1
                // when it returns to 0; the mAlpha checks start a fade only when the factor
                // crosses 0.
                if (mAlpha != 0 && factor > 0) {
                    mAlpha = 0;
                    if (mAnimator != null) {
                        mAnimator.cancel();
                    }
                    mAnimator = mHeaderContainer.animate().alpha(mAlpha)
                            .setDuration(300);
                    mAnimator.start();
                } else if (mAlpha != 1 && factor <= 0) {
                    mAlpha = 1;
                    if (mAnimator != null) {
                        mAnimator.cancel();
                    }
                    mAnimator = mHeaderContainer.animate().alpha(mAlpha)
                            .setDuration(300);
                    mAnimator.start();
                }
                ((DeviceDetailActivity) getActivity()).setTitlePrimaryColor(title, factor);
            }

        }
    }

    private void addHeader(View v, Device<?> device) {
        Log.v(TAG, "Add header");
        // Clears the container first, so it holds only this header view.
        mHeaderContainer.removeAllViews();
        Product p = mPluginManager.getProductForDevice(device);
        mHeaderCard = p.getDeviceDetailHeader(device,
                getActivity().getApplicationContext());
        mHeaderContainer.addView(mHeaderCard.getCardContentsView(LayoutInflater.from
                (getActivity())));
    }

    private void updateHeader(View v, Device<?> device) {
        Log.v(TAG, "Update header");
        // A recreated view has an empty container while mHeaderCard survives, so the card's view
        // is added again here.
        if (mHeaderContainer.getChildCount() == 0) {
            mHeaderContainer.addView(mHeaderCard.getCardContentsView(
                    LayoutInflater.from(getActivity())));
        }
        mHeaderCard.updateContentView(device);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int args, Bundle arg1) {
        // Queries the single device row by id, with all columns and no selection.
        CursorLoader loader = new CursorLoader(getActivity(),
                DeviceContentProvider.DEVICES_ID_URI(mDeviceId), null, null, null, null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {
        getActivity().invalidateOptionsMenu();
        // This runs on the first load and on each later reload of the row; no row means the device
        // is gone, so the activity closes with a fade-out-top exit.
        if (!data.moveToFirst()) {
            getActivity().finish();
            getActivity().overridePendingTransition(0, R.anim.fade_out_top);
        } else {
            Device<?> device = mPluginManager.getDeviceForCursor(data);
            fillView(device, getView());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    private void updateCards(Device<?> device) {
        if (mEnabledCards != null) {
            for (BaseDeviceDetailCard card : mEnabledCards) {
                if (card != null) {
                    card.updateContentView(device);
                }
            }
        }
    }

    private void drawCards(List<BaseDeviceDetailCard> cardsList) {
        Context ctx = getActivity();
        // Nothing is drawn once the fragment has no activity.
        if (ctx == null) {
            return;
        }
        mCardsList.removeAllViews();
        if (cardsList != null) {
            for (int i = 0; i < cardsList.size(); i++) {
                if (cardsList.get(i) != null) {
                    BaseDeviceDetailCard card = cardsList.get(i);
                    // Each card gets a random entry animation, delayed by 75 ms per list index
                    // (the card at index 3 starts at 225 ms); null entries still take up an index.
                    card.setAnimation(CardUtils.getRandomCardAnimation());
                    View v = card.getCardContentsView(LayoutInflater.from(getActivity()));
                    if (v != null) {
                        if (!mCardAlreadyAnimated) {
                            Animation anim = AnimationUtils.loadAnimation(getActivity(),
                                    card.getAnimation());
                            anim.setStartOffset(i * 75);
                            v.startAnimation(anim);
                        }
                        View frame = v.findViewById(com.motorola.loop.R.id.frame);
                        // Only the last list position gets the no-divider background, so if that
                        // entry or its view is null, no card gets it.
                        if (frame != null && i == cardsList.size() - 1) {
                            frame.setBackgroundResource(
                                    com.motorola.loop.R.drawable.card_selector_no_divider);
                        }
                        mCardsList.addView(v);
                    }
                }
            }
            // Set even when no view was animated, so later redraws never animate.
            mCardAlreadyAnimated = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflator) {
        if (mDevice != null) {
            // Both callbacks are created again on each menu creation and bound to the current
            // mDevice.
            mDeviceCommonOptionsCallBack = new DeviceRenameOptionsMenu(mDevice,
                    mPluginManager.getProductForDevice(mDevice), getActivity());
            mDeviceCommonOptionsCallBack.onCreateOptionsMenu(menu, inflator);

            mProductOptionsCallBack = mPluginManager.getProductForDevice(mDevice)
                    .getOptionsMenuCallBack(mDevice, getActivity());
            if (mProductOptionsCallBack != null) {
                mProductOptionsCallBack.onCreateOptionsMenu(menu, inflator);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both callbacks see every item and their results are ignored; Home triggers back
        // navigation, and for any other item the result comes from super.
        boolean retVal = true;
        if (mDeviceCommonOptionsCallBack != null) {
            mDeviceCommonOptionsCallBack.onOptionsItemSelected(item);
        }
        if (mProductOptionsCallBack != null) {
            mProductOptionsCallBack.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mDeviceCommonOptionsCallBack != null) {
            mDeviceCommonOptionsCallBack.onPrepareOptionsMenu(mDevice, menu);
        }
        if (mProductOptionsCallBack != null) {
            mProductOptionsCallBack.onPrepareOptionsMenu(mDevice, menu);
        }
        super.onPrepareOptionsMenu(menu);
    }
}
