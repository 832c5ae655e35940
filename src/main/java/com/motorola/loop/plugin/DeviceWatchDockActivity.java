/*
 * Lets the user pick the dock-mode accent color for a paired watch and preview it. Five swatch
 * views map by index to DockModeUtils.ringColors, and a click recolors the ProgressView ring and
 * the TextClock. While the activity is resumed and the intent carries a peer id, a content
 * observer on the devices provider calls readDatabase. readDatabase finds that watch's row off the
 * main thread and posts MSG_BATTERY_LEVEL to the shared handler, which shows the battery
 * percentage. Pressing done checks the proxy connection on a worker thread, then on the UI thread
 * either shows a not-connected dialog or sends the color to the watch, saves it and finishes.
 */
package com.motorola.loop.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextClock;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.loop.MotoProxyClient;
import com.motorola.loop.ProgressView;
import com.motorola.loop.R;
import com.motorola.loop.util.Log;
import com.motorola.loop.utils.DockModeUtils;
import com.motorola.loop.utils.DockUtils;
import com.motorola.transport.TransportHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceWatchDockActivity extends ActionBarActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Handler.Callback, CompoundButton.OnCheckedChangeListener {

    /**
     * Queried by readDatabase and watched by DeviceContentObserver; the observer is registered
     * with notifyForDescendants true, so changes to row URIs below this one also fire onChange.
     */
    private static final Uri DEVICES_URI = Uri.parse("content://com.motorola.loop/devices");
    /**
     * Column order matters: readDatabase reads index 0 as a product bundle JSON holding
     * wearableNodeId, 1 as the connection state string and 2 as a fast bundle JSON holding
     * batteryLevel.
     */
    private static final String[] mProjection = {"bundle_product", "connect_state", "bundle_fast"};
    Context mContext;
    ListPreference mWeatherPreference;
    TextView mWeatherText;
    Switch mWeatherSwitch;
    private final String TAG = DeviceWatchDockActivity.class.getSimpleName();
    /**
     * Message codes dispatched by handleMessage.
     */
    private final int MSG_SHOW_WEATHER = 1;
    private final int MSG_HIDE_WEATHER = 2;
    private final int MSG_BATTERY_LEVEL = 3;
    private final String TEMPERATURE_SCALE = "temperature_scale";
    /**
     * Placeholder temperatures; handleMessage picks Fahrenheit only when mWeatherPreference's
     * value equals FAHRENHEIT_STRING.
     */
    private final String DEFAULT_TEMP_FAHRENHEIT = "72";
    private final String DEFAULT_TEMP_CELSIUS = "25";
    private final String FAHRENHEIT_STRING = "Fahrenheit";
    /**
     * onResume reads this extra, and readDatabase compares it with each row's wearableNodeId.
     */
    private final String EXTRA_PEER_ID = "android.support.wearable.watchface.extra.PEER_ID";
    /**
     * Written by readDatabase's onPostExecute before MSG_BATTERY_LEVEL is posted, so the handler
     * always sees the value just read.
     */
    private int mChargeLevel = 0;
    private int[] accentImageViewIds;
    /**
     * Color being previewed. It starts as the saved preference if that equals one of the swatch
     * colors, otherwise it stays 0. It is persisted only when done succeeds.
     */
    private int mColor;
    private TextView mChargeText;
    /**
     * Created while the activity is constructed on the main thread, so messages run there; it is
     * also passed to DeviceContentObserver so onChange is delivered on that thread.
     */
    private Handler mHandler = new Handler(this);
    private ImageView mWeatherImage;
    private ProgressView mProgressView;
    private TextClock mTextClock;
    private String mNodeId;
    private DeviceContentObserver mDeviceContentObserver;

    @Override
    public void onCreate(Bundle savedInstance) {
        // Passes null instead of savedInstance, so the superclass restores no saved state.
        super.onCreate(null);
        Log.v(TAG, "onCreate");
        final Resources res = getResources();
        mContext = getApplicationContext();
        setContentView(R.layout.activity_device_watch_dock);

        // Override the default content inset on the toolbar to allow the custom navbar buttons
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Swatch ids are paired by index with DockModeUtils.ringColors, so this array must not be
        // longer than ringColors.
        accentImageViewIds = new int[]{R.id.color1, R.id.color2, R.id.color3,
                R.id.color4, R.id.color5};

        ColorSelectionListener colorSelectionListener = new ColorSelectionListener();
        Bitmap checkMark = BitmapFactory.decodeResource(res, R.drawable.ic_done);
        int i = 0;
        // Example: if the saved color equals ringColors[2], then color3 is selected and mColor
        // becomes ringColors[2]; every other swatch is deselected.
        for (int id : accentImageViewIds) {
            ImageView imageView = (ImageView) findViewById(id);
            int ringColor = DockModeUtils.ringColors[i];
            imageView.setBackground(new ColorDesignDrawable(ringColor, ringColor,
                    ringColor, false, 3, checkMark, null));
            if (DockUtils.getColorPreference(mContext) == ringColor) {
                imageView.setSelected(true);
                mColor = ringColor;
            } else {
                imageView.setSelected(false);
            }
            imageView.setOnClickListener(colorSelectionListener);
            i++;
        }
        mProgressView = (ProgressView) findViewById(R.id.progressView);
        mProgressView.updateRingColor(mColor);
        mTextClock = (TextClock) findViewById(R.id.textClock);
        mTextClock.setTextColor(mColor);
        mChargeText = (TextView) findViewById(R.id.textLow);
        mWeatherImage = (ImageView) findViewById(R.id.weatherImageView);
        mWeatherText = (TextView) findViewById(R.id.weatherText);
        mWeatherSwitch = (Switch) findViewById(R.id.weather_switch);
        // The listener is attached after setChecked, so restoring the saved state does not trigger
        // onCheckedChanged.
        mWeatherSwitch.setChecked(DockUtils.getWeatherPreference(mContext));
        mWeatherSwitch.setOnCheckedChangeListener(this);
        // Starts with the charge text shown and the weather views and switch hidden.
        mHandler.sendEmptyMessage(MSG_HIDE_WEATHER);

        // Dock editor actionbar
        LayoutInflater inflater = this.getLayoutInflater();

        // Inflates against a throwaway parent with attachToRoot false so layout params resolve
        // without attaching the view.
        View view = inflater.inflate(R.layout.fragment_editor_custom_actionbar,
                new LinearLayout(this), false);
        View closeAction = view.findViewById(R.id.action_cancel);
        closeAction.setOnClickListener(mActionBarListener);

        LinearLayout mUpdateActionBarButton = (LinearLayout) view.findViewById(R.id.action_done);

        mUpdateActionBarButton.setOnClickListener(mActionBarListener);

        // The second argument is a mask: within it only DISPLAY_SHOW_CUSTOM is turned on, and
        // title, home and up are turned off.
        getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM,
                android.app.ActionBar.DISPLAY_SHOW_CUSTOM
                        | android.app.ActionBar.DISPLAY_SHOW_TITLE
                        | android.app.ActionBar.DISPLAY_HOME_AS_UP | android.app.ActionBar
                        .DISPLAY_SHOW_HOME);
        getSupportActionBar().setCustomView(view, new ActionBar
                .LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar
                        .LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onPause() {
        super.onPause();
        mProgressView.onPause();
        // Drops pending weather messages; a queued MSG_BATTERY_LEVEL is not removed.
        mHandler.removeMessages(MSG_SHOW_WEATHER);
        mHandler.removeMessages(MSG_HIDE_WEATHER);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        // The observer is null if no peer id was ever seen; onResume builds a fresh one each time,
        // and this unregisters it.
        if (mDeviceContentObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver
                    (mDeviceContentObserver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a peer id, no observer is registered and the battery text keeps its last value.
        mNodeId = getIntent().getStringExtra(EXTRA_PEER_ID);
        if (mNodeId != null) {
            mDeviceContentObserver = new DeviceContentObserver(mHandler);
            getApplicationContext().getContentResolver().registerContentObserver(
                    DEVICES_URI, true, mDeviceContentObserver);
            // Initial read, so the battery shows without waiting for a provider change.
            readDatabase();
        }

        mChargeText.setVisibility(View.VISIBLE);
        mWeatherText.setVisibility(View.GONE);
        mWeatherImage.setVisibility(View.GONE);
        mHandler.sendEmptyMessage(MSG_HIDE_WEATHER);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            // When the weather preference is on, this shows the weather views; it then always
            // posts MSG_HIDE_WEATHER, which runs next and sets them invisible again with the
            // charge text visible.
            case MSG_SHOW_WEATHER:
                if (DockUtils.getWeatherPreference(mContext)) {
                    mChargeText.setVisibility(View.GONE);
                    mWeatherImage.setVisibility(View.VISIBLE);
                    mWeatherText.setVisibility(View.VISIBLE);
                    if (mWeatherPreference != null) {
                        if (mWeatherPreference.getValue().equals(FAHRENHEIT_STRING)) {
                            mWeatherText.setText(DEFAULT_TEMP_FAHRENHEIT);
                        } else {
                            mWeatherText.setText(DEFAULT_TEMP_CELSIUS);
                        }
                    }
                } else {
                    mChargeText.setVisibility(View.VISIBLE);
                    mWeatherImage.setVisibility(View.GONE);
                    mWeatherText.setVisibility(View.GONE);
                }
                mHandler.sendEmptyMessage(MSG_HIDE_WEATHER);
                break;
            case MSG_HIDE_WEATHER:
                mChargeText.setVisibility(View.VISIBLE);
                mWeatherImage.setVisibility(View.INVISIBLE);
                mWeatherText.setVisibility(View.INVISIBLE);
                // Also hides the weather switch.
                mWeatherSwitch.setVisibility(View.INVISIBLE);
                break;
            case MSG_BATTERY_LEVEL:
                setChargeStatus(mChargeLevel);
                mProgressView.resetAnimantion();
                break;
            // Returning false lets Handler fall back to its own handleMessage.
            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Persists the choice, toggles the weather preference's enabled state, then asks the
        // handler to refresh the weather views.
        if (isChecked) {
            DockUtils.setWeatherPreference(true, mContext);
            mWeatherPreference.setEnabled(true);
        } else {
            DockUtils.setWeatherPreference(false, mContext);
            mWeatherPreference.setEnabled(false);
        }
        mHandler.sendEmptyMessage(MSG_SHOW_WEATHER);
    }

    /**
     * Example: 85 shows "85%", stores 85 and redraws the ring at that level in mColor.
     */
    private void setChargeStatus(int batteryStatus) {
        mChargeText.setText(batteryStatus + "%");
        mChargeLevel = batteryStatus;
        mProgressView.setChargeLevel(mChargeLevel);
        mProgressView.updateRingColor(mColor);
        mProgressView.invalidate();
        mTextClock.setTextColor(mColor);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the ring color key is handled, with ringColors[0] as the default when the key is
        // absent. The matching swatch is reselected and the preview is recolored.
        if (key.equals(DockUtils.PREF_RING_COLOR)) {
            mColor = sharedPreferences.getInt(key, DockModeUtils.ringColors[0]);
            int i = 0;
            for (int id : accentImageViewIds) {
                ImageView imageView = (ImageView) findViewById(id);
                if (mColor == DockModeUtils.ringColors[i]) {
                    imageView.setSelected(true);
                } else {
                    imageView.setSelected(false);
                }
                i++;
            }
            Log.i(TAG, "Dock mode color changed to " + mColor);
            mProgressView.updateRingColor(mColor);
            mProgressView.resetAnimantion();
            mProgressView.invalidate();
            mTextClock.setTextColor(mColor);
        }
    }

    /**
     * Routes custom action bar clicks by view id.
     */
    private final View.OnClickListener mActionBarListener = new View
            .OnClickListener() {
        @Override
        public void onClick(View v) {
            onActionBarItemSelected(v.getId());
        }
    };

    private void onActionBarItemSelected(int itemId) {
        if (itemId == R.id.action_cancel) {
            finish();
        } else if (itemId == R.id.action_done) {
            // The connection check runs on a new thread, and its result is handed back through
            // sendUpdateOnUIThread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean connected = MotoProxyClient.getInstance(mContext).isConnected(
                            mContext);
                    sendUpdateOnUIThread(connected);
                }
            });
            t.start();
        }
    }

    private void sendUpdateOnUIThread(final boolean connected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the watch is not connected, nothing is sent or saved and the activity stays
                // open.
                if (!connected) {
                    WatchNotConnectedDialog dialog = new WatchNotConnectedDialog();
                    dialog.show(getFragmentManager(), TAG);
                } else {
                    // The color is sent to the watch, then saved locally, then the activity
                    // closes.
                    sendDockColorUpdate();
                    DockUtils.setColorPreference(mContext, mColor);
                    finish();
                }

            }
        });
    }

    private void sendDockColorUpdate() {
        try {
            Log.i(TAG, "sendDockColorUpdate");
            Uri.Builder builder = new Uri.Builder();
            // Uri.Builder with no scheme or authority yields this single segment as a path with a
            // leading slash, which PutDataMapRequest.create uses as the data item path.
            builder.appendPath("com.motorola.loop.ACTION_DOCK_COLOR_UPDATE");
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(builder.build()
                    .getPath());
            DataMap dm = putDataMapRequest.getDataMap();

            dm.putInt("DOCK_COLOR", mColor);

            PutDataRequest request = putDataMapRequest.asPutDataRequest();
            // Sent asynchronously with no callback; only exceptions thrown while building or
            // handing off the request reach the catch below.
            TransportHandler.getInstance(getApplicationContext()).sendMessageAsync(
                    request, null);
        } catch (Exception e) {
            com.motorola.loop.utils.Log.d(TAG, "sendComplicationInformation() failed " + e);
        }
    }


    /**
     * onChange is delivered through the handler given here.
     */
    public class DeviceContentObserver extends ContentObserver {

        public DeviceContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Every change rereads the whole table instead of the changed row.
            readDatabase();
            Log.i(TAG, "change in database");
        }
    }

    /**
     * Previews the clicked swatch only, leaving the saved preference unchanged until done. It
     * cancels pending weather messages and shows the charge text.
     */
    private class ColorSelectionListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            int counter = 0;
            for (int id : accentImageViewIds) {
                ImageView imageView = (ImageView) findViewById(id);
                if (viewId == accentImageViewIds[counter]) {
                    imageView.setSelected(true);
                    mColor = DockModeUtils.ringColors[counter];
                    mProgressView.resetAnimantion();
                    mProgressView.updateRingColor(mColor);
                    mProgressView.invalidate();
                    mTextClock.setTextColor(mColor);
                    mHandler.removeMessages(MSG_SHOW_WEATHER);
                    mChargeText.setVisibility(View.VISIBLE);
                    mWeatherImage.setVisibility(View.GONE);
                    mWeatherText.setVisibility(View.GONE);
                } else {
                    imageView.setSelected(false);
                }
                counter++;
            }
        }
    }

    public void readDatabase() {
        new AsyncTask<Void, Void, Void>() {
            // Stays 100 when no row matches or the matching row is not connected.
            private int batteryPercentage = 100;
            @Override
            protected Void doInBackground(Void[] params) {
                Cursor cursor = getApplicationContext().getContentResolver()
                        .query(DEVICES_URI, mProjection, null, null, null);
                if ( cursor != null ) {
                    // The loop is bounded by getCount, so an empty cursor skips it.
                    cursor.moveToFirst();

                    for (int counter = 0; counter < cursor.getCount(); counter++) {
                        try {
                            // A row whose JSON fails to parse is logged and skipped.
                            String watchId = (String) new JSONObject(cursor.getString(0))
                                    .get("wearableNodeId");

                            // The first row with this node id ends the search. Its battery is used
                            // only if its state is CONNECTED, and the fraction is truncated: 0.999
                            // gives 99.
                            if (watchId.equals(mNodeId)) {
                                if (cursor.getString(1).equals("CONNECTED")) {
                                    JSONObject fastBundleObject = new JSONObject(cursor.getString(2));
                                    batteryPercentage = (int) (fastBundleObject.getDouble("" +
                                            "batteryLevel") * 100);
                                }
                                break;
                            }
                        } catch (JSONException je) {
                            Log.i(TAG, "JSON exception");
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                // Runs on the UI thread after the query and stores the level before posting the
                // message that displays it.
                mChargeLevel = batteryPercentage;
                mHandler.sendEmptyMessage(MSG_BATTERY_LEVEL);
            }
        }.execute();
    }
}
