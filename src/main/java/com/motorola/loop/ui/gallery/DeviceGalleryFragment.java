/*
 * Shows the user's top-level devices as a scrolling list, with a floating add-device button that
 * animates in on create and out on click. onCreate starts a loader whose query, built in
 * onCreateLoader, reads device rows without a parent in a fixed sort order. Each cursor it
 * delivers goes first to logDeviceInfo for checkin logging, then into a reused
 * DeviceGalleryAdapter, and also decides whether the list or the empty view shows. The adapter
 * turns each row into a Device through the shared PluginManager and asks that device's Product for
 * its summary view. A row click reads the device back through the same adapter cursor to open the
 * detail flow.
 */
package com.motorola.loop.ui.gallery;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.provider.DeviceContentProvider;
import com.motorola.loop.setup.BaseSummaryView;
import com.motorola.loop.ui.adddevice.AddDeviceActivity;
import com.motorola.loop.ui.details.DeviceDetailActivity;
import com.motorola.loop.ui.signin.LauncherActivity;
import com.motorola.loop.util.Log;
import com.motorola.loop.util.LoopListFragment;
import com.motorola.targetnotif.R;

public class DeviceGalleryFragment extends LoopListFragment
implements LoaderManager.LoaderCallbacks<Cursor> {
  private static final String TAG = "LoopUI." + DeviceGalleryFragment.class.getSimpleName();
  /**
   * Turns cursor rows into Device objects; both logDeviceInfo and the adapter use it, so both read
   * rows the same way.
   */
  private final PluginManager mPluginManager = PluginManager.get();
  // Attributes.
  private DeviceGalleryAdapter mAdapter;
  public DeviceGalleryFragment() {
    Log.d(TAG, "new Device Gallery");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container,
      Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView");
    // attachToRoot is false because the fragment framework attaches the returned view to the
    // container itself.
    View view = inflater.inflate(R.layout.fragment_device_gallery, container, false);
    // Drawer title
    LauncherActivity launcherActivity = ((LauncherActivity) getActivity());
    // The cast requires the host activity to be a LauncherActivity; any other host throws
    // ClassCastException here.
    launcherActivity.setTitle("", false);

    final View buttonAddDevice = view.findViewById(R.id.button_add_device);
    // setElevation exists only from API 21, so older devices keep the button flat.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      buttonAddDevice.setElevation(getResources().getDimension(R.dimen.elevation_3));
    }
    // The click first plays the scale-down; only when it ends is the button hidden,
    // AddDeviceActivity started and the checkin event logged. The INVISIBLE state left behind is
    // what onResume checks to bring the button back.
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
    return view;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate");
    // Loader id 0 is the only loader here; the LoaderManager reuses an existing loader with this
    // id and redelivers its last cursor instead of querying again.
    getLoaderManager().initLoader(0, null, this);
  }


  @Override
  public void onResume() {
    super.onResume();

    final View buttonAddDevice = getView().findViewById(R.id.button_add_device);
    // Only a button hidden by the add-device click is INVISIBLE, so the scale-up replays when the
    // user comes back from that screen and not on every resume.
    if (buttonAddDevice != null && buttonAddDevice.getVisibility() == View.INVISIBLE) {
      buttonAddDevice.setVisibility(View.VISIBLE);
      // Show button animation
      Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);
      buttonAddDevice.startAnimation(anim);
    }

    // log view
    CheckinManager.getInstance(getActivity()).logScreenView(
        DeviceGalleryFragment.class.getSimpleName());
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    Log.d(TAG, "onCreateLoader");
    // Retrieving available devices.
    String[] projection = null;
    Uri uri = DeviceContentProvider.DEVICES_URI;
    // Keeps only top-level devices: rows whose parent_id is NULL or 0.
    String selection = "parent_id IS NULL OR parent_id = 0";
    // The selection has no placeholders, so no arguments are bound.
    String[] selectionArgs = {};
    // The equality yields 1 or 0, so DESC puts matching products first, then lower setup_required
    // values, then names compared case-insensitively. Example: A(other, 0, "zeta"), B(match, 1,
    // "alpha"), C(other, 0, "Beta") sort as B, C, A.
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

    // Logging walks the cursor before the adapter sees it; this order is harmless because the
    // adapter positions the cursor absolutely.
    logDeviceInfo(data);

    if (mAdapter == null) {
      mAdapter = new DeviceGalleryAdapter(getActivity(), data);
      setListAdapter(mAdapter);
    } else {
      // changeCursor also closes the previously held cursor.
      mAdapter.changeCursor(data);
    }

    final View mEmptyView = getView().findViewById(com.motorola.loop.R.id.empty_container);
    if (mEmptyView != null) {
      // Both visibilities come from the same count, so exactly one of the empty view and the list
      // is shown.
      mEmptyView.setVisibility(data.getCount() > 0 ? View.GONE : View.VISIBLE);
    }
    getListView().setVisibility(data.getCount() > 0 ? View.VISIBLE : View.GONE);
  }

  private void logDeviceInfo(Cursor data) {
    // With zero rows deviceIds stays null and logDevices receives null with a count of 0.
    int count = data.getCount();
    String[] deviceIds = null;
    Log.d(TAG, "number of devices " + count);
    if (count > 0) {
      deviceIds = new String[count];
      int index = 0;
      // Moves the cursor before the first row, since a re-delivered cursor may already be moved. The loop
      // leaves it past the last row. The adapter does not depend on that position because it
      // always moves to an absolute position.
      data.moveToPosition(-1);
      while (data.moveToNext()) {
        final Device<?> device = mPluginManager.getDeviceForCursor(data);
        // Records product names in cursor order, that is, the sort order set in onCreateLoader.
        deviceIds[index] = device.productName;
        Log.d(TAG, deviceIds[index]);
        index++;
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

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // getDevice moves the adapter cursor to the clicked position, so the device matches the row
    // that was drawn there.
    Device device = mAdapter.getDevice(position);
    ImageView deviceImage = (ImageView) v.findViewById(com.motorola.loop.R.id.device_image);

    // The detail flow starts only when the clicked row's summary view contains a device_image
    // view; clicks on other rows do nothing.
    if (deviceImage != null) {
      DeviceDetailActivity.doDeviceDetailFlow(getActivity(), device, deviceImage);
    }
  }

  private class DeviceGalleryAdapter extends CursorAdapter {
    public DeviceGalleryAdapter(Context context, Cursor c) {
      // The third argument turns on auto-requery, so the adapter refreshes when the cursor's
      // content changes.
      super(context, c, true);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      Log.d(TAG, "newView ");
      return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      Log.d(TAG, "bindView ");
    }

    /**
     * Builds every row itself from the device's product summary view, so the newView and bindView
     * overrides are not reached through this path.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Log.v(TAG, "getView " + position);

      // Moving the device cursor to position.
      Cursor c = getCursor();
      // The absolute move makes the row independent of wherever logDeviceInfo or getDevice left
      // the cursor.
      c.moveToPosition(position);

      final Device<?> device = mPluginManager.getDeviceForCursor(c);
      Log.v(TAG, "device " + device);
      final Product p = mPluginManager.getProductForDevice(device);
      BaseSummaryView deviceSummary = p.getDeviceSummary(getActivity(), device);
      Log.v(TAG, "product " + p);
      View view = deviceSummary.getSummaryView();
      View divider = view.findViewById(com.motorola.loop.R.id.divider);
      // The divider is hidden only on the last row of a multi-row list; with 3 rows, position 2
      // hides it and positions 0 and 1 show it. A single row keeps its divider.
      if (getCount() > 1 && position == getCount()-1) {
        divider.setVisibility(View.GONE);
      } else {
        divider.setVisibility(View.VISIBLE);
      }
      return view;
    }

    /**
     * Used by onListItemClick; it moves the shared cursor just as getView does.
     */
    public Device<?> getDevice(int position) {
      // Moving the device cursor to position.
      Cursor c = getCursor();
      c.moveToPosition(position);

      final Device<?> device = mPluginManager.getDeviceForCursor(c);
      return device;
    }

  }
}
