/*
 * Shows the user's top-level devices as horizontally swiped pages, with the selected device's name
 * and status shown below the pager and an animated add-device button. The loader query matches the
 * list gallery, but onLoadFinished copies the rows into mDevices, a list that backs the pager
 * adapter's count and pages and the description texts. showViewPager builds the pager on the first
 * non-empty load and rebuilds its pages on later loads. The pager adapter tracks live page
 * fragments so scroll offsets can be forwarded to them. A page can ask for the detail screen
 * through goToDetail, which pairs views with transition names matching those set in onCreateView
 * and updateDeviceDescription. onCreateView must run before a load is delivered, since
 * showViewPager and goToDetail read the views it stores.
 */
package com.motorola.loop.ui.gallery;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.motorola.loop.AppConstants;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.provider.DeviceContentProvider;
import com.motorola.loop.ui.adddevice.AddDeviceActivity;
import com.motorola.loop.ui.details.DeviceDetailActivity;
import com.motorola.loop.ui.signin.LauncherActivity;
import com.motorola.loop.util.Log;
import com.motorola.targetnotif.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceGalleryNewUIFragment extends Fragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

  private static final String TAG = "LoopUI." + DeviceGalleryNewUIFragment.class.getSimpleName();
  /**
   * Converts cursor rows to Device objects and looks up each device's Product for fallback names.
   */
  private final PluginManager mPluginManager = PluginManager.get();
  // Attributes.

  List<Device> mDevices;
  /**
   * Holds the pager and the name, status and address texts; null until onCreateView runs.
   */
  private ViewGroup mPagerContainer;
  /**
   * Stays null until a load delivers at least one device; from then on it is reused and only its
   * pages are rebuilt.
   */
  private ScreenSlidePagerAdapter mPagerAdapter;
  /**
   * Kept so goToDetail can find the background views that take part in the detail transition.
   */
  private View mFragmentView;

  public DeviceGalleryNewUIFragment() {
    Log.d(TAG, "new Device Gallery");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container,
      Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView");
    mFragmentView = inflater.inflate(R.layout.fragment_device_gallery, container, false);

    // Drawer title
    LauncherActivity launcherActivity = ((LauncherActivity) getActivity());
    launcherActivity.setTitle(getResources().getString(R.string.text_your_devices_title), false,
        android.R.color.transparent);

    mPagerContainer = (ViewGroup) mFragmentView.findViewById(R.id.pager_container);
    final View buttonAddDevice = mFragmentView.findViewById(R.id.button_add_device);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      buttonAddDevice.setElevation(getResources().getDimension(R.dimen.elevation_3));
      // These fixed names must equal the strings paired in goToDetail, or those backgrounds do not
      // animate into the detail screen.
      mFragmentView.findViewById(R.id.top_background).setTransitionName("TOP_BG");
      mFragmentView.findViewById(R.id.bottom_background).setTransitionName("BOTTOM_BG");
      mFragmentView.findViewById(R.id.gallery_background).setTransitionName("HEADER_BG");
    }
    // Same flow as the list gallery: scale down, hide, start AddDeviceActivity, log. The hidden
    // state lets onResume replay the entrance animation.
    buttonAddDevice.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Animation anim1 = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_down);
        anim1.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationEnd(Animation animation) {
            buttonAddDevice.setVisibility(View.INVISIBLE);
            getActivity().startActivity(new Intent(getActivity(), AddDeviceActivity.class));
            CheckinManager.getInstance(getActivity()).logDeviceOp(
                "ADD_DEVICE", null, "SUCCESS", 0);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {}

          @Override
          public void onAnimationStart(Animation animation) {}
        });
        buttonAddDevice.startAnimation(anim1);
      }
    });
    // Make button always visible
    buttonAddDevice.setVisibility(View.VISIBLE);
    // Show button animation
    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);
    buttonAddDevice.startAnimation(anim);
    return mFragmentView;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate");
    // Loader id 0 is the only loader; an existing one is reused and redelivers its last cursor.
    getLoaderManager().initLoader(0, null, this);
  }

  @Override
  public void onResume() {
    super.onResume();

    final View buttonAddDevice = getView().findViewById(R.id.button_add_device);
    // Only the add-device click leaves the button INVISIBLE, so this restores it after the user
    // returns from that screen.
    if (buttonAddDevice != null && buttonAddDevice.getVisibility() == View.INVISIBLE) {
      buttonAddDevice.setVisibility(View.VISIBLE);
      // Show button animation
      Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);
      buttonAddDevice.startAnimation(anim);
    }

    // log view
    CheckinManager.getInstance(getActivity()).logScreenView(
        DeviceGalleryNewUIFragment.class.getSimpleName());
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    Log.d(TAG, "onCreateLoader");
    // Retrieving available devices.
    String[] projection = null;
    Uri uri = DeviceContentProvider.DEVICES_URI;
    String selection = "parent_id IS NULL OR parent_id = 0";
    String[] selectionArgs = {};
    // The sort order decides the page order: matching product names first, then lower
    // setup_required, then case-insensitive friendly name.
    String sortOrder = "(product_name = 'moto360') DESC, ";
    sortOrder += "setup_required ASC, ";
    sortOrder += "upper(friendly_name) ASC";
    // Create a new CursorLoader with the following query parameters.
    CursorLoader loader = new CursorLoader(getActivity(), uri, projection,
        selection, selectionArgs, sortOrder);
    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    Log.d(TAG, "onLoadFinished");
    // A fresh list on each load, so devices removed from the provider drop out of the pager.
    mDevices = new ArrayList<>();
    // A redelivered cursor may already sit past its last row, so it is rewound before the walk.
    data.moveToPosition(-1);
    while (data.moveToNext()) {
      // A stored row whose product is not enabled gives no device and is left out.
      final Device device = mPluginManager.getDeviceForCursor(data);
      if (device != null) {
        mDevices.add(device);
      }
    }
    // Runs before the visibility changes so the pager has its adapter, or fresh pages, by the time
    // the container is shown.
    showViewPager();
    if (mPagerContainer != null) {
      // The container is shown only when at least one device was loaded.
      mPagerContainer.setVisibility((mDevices != null && mDevices.size() > 0)
          ? View.VISIBLE : View.GONE);
    }
    // The progress view is hidden after every load, whether or not devices were found.
    getView().findViewById(com.motorola.loop.R.id.progress_container).setVisibility(View.GONE);
    // show/hide empty view
    final View mEmptyView = getView().findViewById(com.motorola.loop.R.id.empty_container);
    if (mEmptyView != null) {
      // Uses mDevices.size(), as the pager container does, so the two switch together.
      mEmptyView.setVisibility(mDevices.size() > 0 ? View.GONE : View.VISIBLE);
    }
    if (mDevices != null) {
      logDeviceInfo(mDevices);
    }
  }

  private void logDeviceInfo(List<Device> devices) {
    // With no devices deviceIds stays null and logDevices gets null with a count of 0.
    int count = devices.size();
    String[] deviceIds = null;
    Log.d(TAG, "number of mDevices " + count);
    if (count > 0) {
      deviceIds = new String[count];
      for (int i = 0; i < count; i++) {
        deviceIds[i] = devices.get(i).productName;
        Log.d(TAG, deviceIds[i]);
      }
    }
    CheckinManager.getInstance(getActivity()).logDevices(deviceIds, count);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> arg0) {
    // Nothing to do here.
  }

  private void showViewPager() {
    ViewPager pager = (ViewPager) mPagerContainer.findViewById(R.id.pager);
    // One-time setup happens only on the first load that has devices; empty loads before it leave
    // the pager without an adapter.
    if (mPagerAdapter == null) {
      if (mDevices != null && mDevices.size() > 0) {
        mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager());
        pager.setAdapter(mPagerAdapter);
        pager.setClipToPadding(false);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // A quarter of the screen width on each side leaves the centre page half the width, and
        // clipToPadding false lets the neighbouring pages show in the padding. Example: 1080 px
        // wide gives 270 px each side and a 540 px page.
        int padding = dm.widthPixels / 4;
        pager.setPadding(padding, 0, padding, 0);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

          @Override
          public void onPageScrollStateChanged(int state) {}

          @Override
          public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Every live page gets the scroll offset with its own index; positions with no
            // instantiated page return null and are skipped.
            for (int i = 0; i < mPagerAdapter.getCount(); i++){
              final ScreenSlidePageFragment page = mPagerAdapter.getFragment(i);
              if (page!=null){
                page.onPageScrolled(i, position, positionOffset);
              }
            }
          }

          @Override
          public void onPageSelected(int position) {
            updateDeviceDescription(position);
          }
        });
        // Fills the description for page 0 at once, since onPageSelected does not fire for the
        // initial page.
        updateDeviceDescription(0);
      }
    } else {
      // Re-set the adapter so the pages are rebuilt
      pager.setAdapter(null);
      pager.setAdapter(mPagerAdapter);
      if (pager != null && mDevices != null && mDevices.size() > 0) {
        // The description follows whichever page the pager reports as current after the reset.
        int n = pager.getCurrentItem();
        updateDeviceDescription(n);
      }
    }
  }

  private void updateDeviceDescription(int position) {
    // Positions at or beyond the list size leave the texts unchanged.
    if (mDevices != null && position < mDevices.size()) {
      Device device = mDevices.get(position);
      ((TextView) mPagerContainer.findViewById(com.motorola.loop.R.id.device_name)).setText(device.friendlyName);
      // The address text is filled only in debug builds.
      if (AppConstants.isDebug()) {
        TextView deviceAddress = (TextView) mPagerContainer.findViewById(com.motorola.loop.R.id.device_address);
        deviceAddress.setText(device.productSpecificId);
      }
      TextView deviceName = (TextView) mPagerContainer.findViewById(com.motorola.loop.R.id.device_name);
      String nameString = device.friendlyName;
      // An empty or null friendly name falls back to the product's own friendly name, which
      // replaces the text set above.
      if (TextUtils.isEmpty(nameString)) {
        Product p = mPluginManager.getProductForDevice(device);
        nameString = p.getFriendlyName(getActivity());
      }
      deviceName.setText(nameString);
      TextView deviceStatus = (TextView) mPagerContainer.findViewById(com.motorola.loop.R.id.device_status);

      // Only CONNECTED and CONNECTING get their own text; every other state reads as disconnected.
      if (device.connectionState == ConnectionState.CONNECTED) {
        deviceStatus.setText(com.motorola.loop.R.string.text_connected);
      } else if (device.connectionState == ConnectionState.CONNECTING) {
        deviceStatus.setText(com.motorola.loop.R.string.button_connecting);
      } else {
        deviceStatus.setText(com.motorola.loop.R.string.text_disconnected);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // The _id suffix gives each device its own names, e.g. _id 7 gives "DEVICE_NAME7" and
        // "DEVICE_STATUS7", matching the pairs built in goToDetail.
        deviceName.setTransitionName("DEVICE_NAME" + device._id);
        deviceStatus.setTransitionName("DEVICE_STATUS" + device._id);
      }
    }
  }

  /**
   * Reads straight from mDevices without a bounds check; the pager adapter calls it only for
   * positions below getCount.
   */
  private Device<?> getDevice(int position) {
    final Device<?> device = mDevices.get(position);
    return device;
  }

  private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
      implements ScreenSlidePageFragment.ScreenSlidePageListener {
    /**
     * Live page fragments keyed by position, filled in instantiateItem and emptied in destroyItem,
     * so it holds only pages the pager currently keeps.
     */
    SparseArray<ScreenSlidePageFragment> mFragments;

    public ScreenSlidePagerAdapter(FragmentManager fm) {
      super(fm);
      mFragments = new SparseArray<>();
    }

    @Override
    public Fragment getItem(int position) {
      // Each call creates a new page fragment for the device at that position in mDevices.
      Device device = getDevice(position);
      return ScreenSlidePageFragment.create(device);
    }

    @Override
    public int getCount() {
      // Zero before the first load, so the pager shows no pages until mDevices exists.
      return mDevices != null ? mDevices.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      ScreenSlidePageFragment fragment =
          (ScreenSlidePageFragment) super.instantiateItem(container, position);
      // Registers the adapter so a tap on the page can call goToDetail.
      fragment.setListener(this);
      mFragments.put(position, fragment);
      return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      mFragments.remove(position);
      super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
      // Reporting every page as gone makes each data set change recreate all pages instead of
      // keeping old ones at their positions.
      return POSITION_NONE;
    }

    public ScreenSlidePageFragment getFragment(int position){
      return mFragments.get(position);
    }

    @Override
    public void goToDetail(Device device,
        View productImageView, View productImageBgView) {

      // Pairs each shared view with the transition name it was given here, the product image names
      // built from the device _id like the text names, so the detail screen can animate them.
      final View topBg = mFragmentView.findViewById(R.id.top_background);
      final View bottomBg = mFragmentView.findViewById(R.id.bottom_background);
      final View galleryBg = mFragmentView.findViewById(R.id.gallery_background);
      TextView deviceName = (TextView) mPagerContainer.findViewById(com.motorola.loop.R.id.device_name);
      TextView deviceStatus = (TextView) mPagerContainer.findViewById(com.motorola.loop.R.id.device_status);
      DeviceDetailActivity.doDeviceDetailFlow(getActivity(),
          device, Pair.create(productImageView, "PRODUCT_IMAGE" + device._id),
          Pair.create(productImageBgView, "PRODUCT_IMAGE_BG" + device._id),
          Pair.create(deviceName, "DEVICE_NAME" + device._id),
          Pair.create(deviceStatus, "DEVICE_STATUS" + device._id),
          Pair.create(topBg, "TOP_BG"), Pair.create(bottomBg, "BOTTOM_BG"),
          Pair.create(galleryBg, "HEADER_BG"));
    }
  }
}
