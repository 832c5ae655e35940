/*
 * Hosts the watch-face settings screen: a GL surface view draws the current watch face, and a main
 * picker fragment or an editor fragment sits in the fragment container above it. onCreate reads
 * the product and wear SDK version from the launching intent and records a watch face named by the
 * intent action. It also wires the GL view and proxy-client listeners. onStart then shows the
 * editor (after a background-picker return or an action launch) or the main picker. Face updates
 * arrive through listeners that save the selection to preferences and push parameters and textures
 * to the GL view; custom-face changes are queued onto the GL thread. Sharing asks the GL view for
 * a screenshot, composes it onto a device image, writes a JPEG and sends it through a chooser;
 * onDestroy deletes those files.
 */
package com.motorola.loop.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.motorola.loop.Constants;
import com.motorola.loop.MotoProxyClient;
import com.motorola.loop.MyGLSurfaceView;
import com.motorola.loop.R;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.WatchFaceEventListener;
import com.motorola.loop.XClockPluginConstants;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.touchTargets.PackageReceiver;
import com.motorola.loop.touchTargets.TouchTargetManager;
import com.motorola.loop.util.Log;
import com.motorola.loop.utils.Resources;
import com.motorola.transport.CommonConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Main Activity for Device Watch Setting
 */
public class DeviceWatchSettingActivity extends ActionBarActivity
                                             implements IWatchFaceSettingListener {

    /**
     * Log tag for every Log call in this activity.
     */
    private static final String TAG = "DWSActivity";
    /**
     * Static, so other classes can read it; onCreate loads it from the preference and the
     * long-click listener toggles both it and the preference.
     */
    public static boolean sShowEasterEgg = false;

    private MyGLSurfaceView mGLView;
    /**
     * Subdirectory of getExternalFilesDir(null) where saveScreenShot writes JPEGs and
     * removeScreenShotFile deletes every file.
     */
    public static String MOTOCONNECT_DIR = "screenshots";
    /**
     * Screenshot names are this prefix, then a yyyy-MM-dd-HH-mm-ss timestamp, then
     * SCREENSHOT_EXTENSION.
     */
    public static String SCREENSHOT_FILENAME = "My_Moto360_Watchface_";
    public static String SCREENSHOT_EXTENSION = ".jpg";
    public static String SCREENSHOT_MIME_TYPE = "image/jpeg";
    /**
     * Format passed to compress in saveScreenShot; it agrees with SCREENSHOT_EXTENSION and
     * SCREENSHOT_MIME_TYPE, so all three change together.
     */
    public static Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    /**
     * Request code for the share chooser; onActivityResult handles only code 7, so a chooser
     * result falls to the default branches.
     */
    public static int SHARE_REQUEST_CODE = 100;

    /**
     * Created once in startMainPickerFragment and informed of face changes by
     * mWatchFaceChangedListener.
     */
    private MainPickerFragment mMainPickerFragment;
    /**
     * Null means no editor is showing; onCreateOptionsMenu, onBackPressed, onStart and the
     * listeners treat it that way, so it must be reset to null whenever the editor is removed.
     */
    private EditorFragment mEditorFragment;
    /**
     * Shared client instance; onCreate sets mOnWatchFaceUpdateListener on it and onDestroy clears
     * that listener.
     */
    private MotoProxyClient mMotoProxyClient;

    /**
     * Parsed from the product_name extra and also published to CommonConstants.CURRENT_PRODUCT;
     * setWatchSkuImage switches on it.
     */
    private CommonConstants.Product mProduct;
    /**
     * Zero when the intent lacks the wear_sdk_version extra.
     */
    private int mWearSdkVersion;
    /**
     * Drawable drawn around the shared screenshot; setWatchSkuImage replaces it once the product
     * is known.
     */
    private int mWatchSkuImageResId = R.drawable.moto360_dark_black;

    /**
     * Set when the background picker (request 7) returns, whether OK or cancelled; onStart
     * consumes it to reopen the editor and then clears it.
     */
    private boolean mIsReturnFromBackgroundPicker;
    /**
     * Picker bitmap handed to the editor both in onActivityResult and in OnWatchFaceEngineCreated;
     * null until a picker result arrives.
     */
    private Bitmap mBitmapFromPicker;
    private String mPathnameFromPicker;
    private String mCursorIdFromPicker;
    /**
     * Face name mapped from the intent action; stays null when the intent has no action.
     */
    private String mWatchFaceFromAction;
    /**
     * True only when onCreate found an intent action and never reset afterwards; it keeps the
     * editor open and makes back or finishing the editor close the activity.
     */
    private boolean mLaunchFromAndroidWear;

    /**
     * Registered by setupTouchTargets and unregistered by releaseTouchTargetsSetup in onDestroy.
     */
    PackageReceiver mPackageReceiver = null;
    /**
     * Read in the screenshot callback: true opens DebugShareActivity, false saves and shares the
     * file.
     */
    private boolean mLaunchDebugShareActivity;
    /**
     * Static hand-off to DebugShareActivity, filled in the screenshot callback just before that
     * activity starts.
     */
    public static Bitmap sScreenShot;
    public static Bitmap sAngledBitmap;

    /**
     * A tap on the GL view opens the editor; repeat taps do nothing because startEditorFragment
     * returns early while an editor exists and the view is disabled meanwhile.
     */
    private View.OnClickListener mGLViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startEditorFragment();
        }
    };

    /**
     * Flips the persisted unlock flag and mirrors it in sShowEasterEgg, then rebuilds the menu so
     * items that depend on the flag refresh.
     */
    private View.OnLongClickListener mGLViewOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Context c = getApplicationContext();
            // Toggle example: a stored false yields sShowEasterEgg true, which is saved back as
            // true and toasts the show message.
            sShowEasterEgg = !DeviceWatchSettingPreference.isEasterEggUnlocked(c);
            DeviceWatchSettingPreference.setEasterEggUnlocked(c, sShowEasterEgg);

            if (sShowEasterEgg) {
                Toast.makeText(c, "Show Special Mode", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(c, "Hide Special Mode", Toast.LENGTH_SHORT).show();
            }
            invalidateOptionsMenu();
            return true;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the framework restores no saved
        // fragments, so the fragment creation in onStart starts from an empty container.
        super.onCreate(null);

        Log.v(TAG, "onCreate");

        // Reset first so a launch without an action leaves it null, which later keeps
        // mLaunchFromAndroidWear false.
        mWatchFaceFromAction = null;

        // Check action and pull out product info
        Intent i = this.getIntent();
        if (i != null) {
            // A missing or unknown product_name gives whatever getProductFromProductName returns;
            // setWatchSkuImage skips its switch when that is null.
            mProduct = CommonConstants
                    .getProductFromProductName(i.getStringExtra("product_name"));
            mWearSdkVersion = i.getIntExtra("wear_sdk_version", 0);

            CommonConstants.CURRENT_PRODUCT = mProduct;
            Log.d(TAG, "mProduct: " + mProduct);
            Log.d(TAG, "mProduct: " + i.getExtras());
            Log.d(TAG, "EXTRA_PRODUCT_NAME: " + i.getStringExtra("product_name"));
            Log.d(TAG, "mWearSdkVersion: " + mWearSdkVersion);

            String action = i.getAction();
            if (action != null) {
                Log.d(TAG, "Intent action: " + action);
                Log.d(TAG, "PeerID: "
                        + i.getStringExtra("android.support.wearable.watchface.extra.PEER_ID"));
                Log.d(TAG, "WF Component: " +
                        String.valueOf(i.getParcelableExtra(
                                "android.support.wearable.watchface.extra.WATCH_FACE_COMPONENT")));
                // The action is mapped to a face name and saved as the selected face, so later
                // loadSelectedWatchFace calls return it.
                mWatchFaceFromAction = Resources.getWatchFaceNameFromIntentName(action);

                // Set selected Watch Face
                DeviceWatchSettingPreference.saveSelectedWatchFace(this, mWatchFaceFromAction);
            }
        }

        setContentView(R.layout.activity_device_watch_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Zero insets let the toolbar content start at both edges.
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        // The up arrow reports android.R.id.home, which onOptionsItemSelected handles by
        // finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Context c = getApplicationContext();

        // XClockPlugin: dismiss MotoConnect nag notification on first entry.
        long mMotoConnectLaunchTime = XClockPluginConstants.getFirstMotoConnectLaunchTime(c);
        // A stored time of zero means none has been recorded; the first entry dismisses the
        // notification and saves a time, so this block runs once.
        if (mMotoConnectLaunchTime == 0) {
            XClockPluginConstants.dismissLaunchMotoConnectNagNotification(c);
            XClockPluginConstants.saveFirstMotoConnectLaunchTime(c);
        }

        // Touch targets and their package receiver live until onDestroy releases them.
        setupTouchTargets(c);

        // Initialize OpenGL view
        mGLView = (MyGLSurfaceView) findViewById(R.id.gl_surface_view);
        // With an action, the face is applied later in OnWatchFaceEngineCreated; without one, the
        // saved description is loaded into the view now.
        if (mWatchFaceFromAction != null) {
            mLaunchFromAndroidWear = true;
        } else {
            WatchFaceDescription wfd =
                    DeviceWatchSettingPreference.loadWatchFaceDescriptionFromSavedDataSet(c);
            mGLView.setWatchFaceDescription(wfd);
        }
        // This listener receives the engine-created and face-changed callbacks that choose the
        // face to draw.
        mGLView.setWatchFaceEventListener(mWatchFaceChangedListener);
        mGLView.setEnabled(true);    // enable GL surface view when main picker fragment active
        mGLView.setOnClickListener(mGLViewOnClickListener);

        sShowEasterEgg = DeviceWatchSettingPreference.isEasterEggUnlocked(c);

        mMotoProxyClient = MotoProxyClient.getInstance(c);
        mMotoProxyClient.setOnWatchFaceUpdateListener(mOnWatchFaceUpdateListener);
        // Only a launch without an action sends the PING message through the client.
        if (!mLaunchFromAndroidWear)
            mMotoProxyClient.sendDataWatchface(c, "PING", "PING");

        // Runs after mProduct is set; the screenshot callback calls it again so a later MotoMaker
        // JSON is picked up.
        setWatchSkuImage();
    }

    /**
     * getInstance creates the touch target manager if needed, and the receiver keeps the app list
     * current; releaseTouchTargetsSetup undoes both.
     */
    private void setupTouchTargets(Context context) {
        // enabling touch targets manager
        TouchTargetManager.getInstance(context);
        // registering a package receiver to update the apps available on the system
        registerPackageReceiver();
    }

    /**
     * Mirror of setupTouchTargets, called from onDestroy.
     */
    private void releaseTouchTargetsSetup() {
        // destroying the touch target manager
        TouchTargetManager.destroy();

        // unregistering package receiver
        unregisterPackageReceiver();
    }

    /**
     * Listens for package added, removed, changed and install broadcasts while the activity
     * exists.
     */
    private void registerPackageReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);

        mPackageReceiver = new PackageReceiver();
        registerReceiver(mPackageReceiver, intentFilter);
    }

    /**
     * Must pair with registerPackageReceiver; unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    private void unregisterPackageReceiver() {
        unregisterReceiver(mPackageReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share menu appears only while no editor is open; returning false shows no menu, and
        // invalidateOptionsMenu calls elsewhere re-run this when the editor opens or closes.
        boolean showContextMenu = true;

        if (mEditorFragment == null) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.watchface_share_menu, menu);
            return showContextMenu;
        }

        return false;
    }

    /**
     * Builds the share intent for a screenshot URI, choosing the basic or custom text, subject and
     * title by whether the selected face is the default one; both branches set the JPEG MIME type
     * and the stream.
     */
    private Intent createShareIntent(Uri uri) {
        Intent shareIntent = null;
        Context c = getApplicationContext();

        String watchface = DeviceWatchSettingPreference.loadSelectedWatchFace(c);

        if (DeviceWatchSettingPreference.isDefaultWatchFace(watchface)) {
            shareIntent = ShareCompat.IntentBuilder
                    .from(this)
                    .setText(getString(R.string.editor_special_text_basic))
                    .setType(SCREENSHOT_MIME_TYPE)
                    .setStream(uri)
                    .getIntent();
            shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.editor_special_subject_basic));
            shareIntent.putExtra(Intent.EXTRA_TITLE,
                    getString(R.string.editor_special_subject_basic));
        } else {
            shareIntent = ShareCompat.IntentBuilder
                    .from(this)
                    .setText(getString(R.string.editor_special_text_custom))
                    .setType(SCREENSHOT_MIME_TYPE)
                    .setStream(uri)
                    .getIntent();
            shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.editor_special_subject_custom));
            shareIntent.putExtra(Intent.EXTRA_TITLE,
                    getString(R.string.editor_special_subject_custom));
        }

        // The read grant lets the receiving app open a FileProvider content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        return shareIntent;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume");

        // Register broadcast receivers
        IntentFilter timeTickChangedFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        timeTickChangedFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeTickChangedFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeTickChangedFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mActionReceiver, timeTickChangedFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");

        // mLaunchFromAndroidWear is never cleared, so an action launch always takes this branch
        // and never shows the main picker.
        if (mIsReturnFromBackgroundPicker || mLaunchFromAndroidWear) {
            if (mEditorFragment == null) {
                startEditorFragment();
            }

            // Cleared so that a later onStart not caused by a picker return shows the main picker
            // instead.
            mIsReturnFromBackgroundPicker = false;
        } else {
            // startMainPickerFragment returns early once the picker exists, so repeated onStart
            // calls do not stack pickers.
            startMainPickerFragment();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");

        // Pairs with the registration in onResume.
        unregisterReceiver(mActionReceiver);
    }

    @Override
    protected void onDestroy() {
        // Cleanup order: screenshots deleted, touch targets released, GL view shut down and
        // nulled, client listener cleared, fragments dropped, then super.onDestroy last.
        removeScreenShotFile();

        releaseTouchTargetsSetup();

        // Cleanup GL Surface
        mGLView.shutdown();
        mGLView = null;

        // Cleanup MotoProxyClient and listeners
        if (mMotoProxyClient != null) {
            mMotoProxyClient.setOnWatchFaceUpdateListener(null);
            mMotoProxyClient = null;
        }

        mMainPickerFragment = null;
        mEditorFragment = null;

        super.onDestroy();
        Log.v(TAG, "onDestroy");
    }

    /**
     * Handles a sync of a custom face: normalizes the id, saves the cursor id and the values
     * loaded from that cursor, and redraws only when the saved selection is already the custom
     * face; other faces are ignored.
     */
    private void OnSyncWatchFace(String watchface, String xml, String customId) {
        Context c = getApplicationContext();

        if (watchface.equals(Constants.CUSTOM_WATCH_FACE)) {
            // Normalization example: null, empty or "default" in any case all become
            // EXPECTED_DEFAULT_BACKGOUND_URI_ID.
            if (customId == null || customId.equalsIgnoreCase("DEFAULT")
                    || customId.isEmpty()) {
                customId = BackgroundPickerCursorLoader.EXPECTED_DEFAULT_BACKGOUND_URI_ID;
            }

            DeviceWatchSettingPreference.saveSelectedCursorId(c, customId);

            SpecialEditorValues values =
                    SpecialEditorFragment.loadSpecialEditorValuesFromCursor(c, customId);

            DeviceWatchSettingPreference.saveSpecialWatchFaceValues(c, values);

            if (DeviceWatchSettingPreference.loadSelectedWatchFace(c).
                    equalsIgnoreCase(Constants.CUSTOM_WATCH_FACE)){
                DeviceWatchSettingPreference.saveSelectedWatchFace(c, watchface);
                updateCustomWatchFace(values, customId);
            }
        }
    }

    /**
     * Unlike OnSyncWatchFace, this always makes the custom face the selection before redrawing;
     * the xml argument is not read.
     */
    private void updateCustomWatchFace(String watchface, String xml, String customId) {
        Context c = getApplicationContext();

        if (customId == null || customId.equalsIgnoreCase("DEFAULT")
                || customId.isEmpty()) {
            customId = BackgroundPickerCursorLoader.EXPECTED_DEFAULT_BACKGOUND_URI_ID;
        }

        DeviceWatchSettingPreference.saveSelectedCursorId(c, customId);

        SpecialEditorValues values =
                SpecialEditorFragment.loadSpecialEditorValuesFromCursor(c, customId);

        DeviceWatchSettingPreference.saveSelectedWatchFace(c, watchface);
        DeviceWatchSettingPreference.saveSpecialWatchFaceValues(c, values);

        updateCustomWatchFace(values, customId);
    }

    /**
     * Queues the whole update on the GL thread: colors and visibility from the theme and hand
     * style, positions, recolored hand, mark and background textures, then saved values and
     * configuration.
     */
    private void updateCustomWatchFace(final SpecialEditorValues values, final String customId) {
        mGLView.queueEvent(new Runnable() {

            public void run() {
                try {
                    Context c = getApplicationContext();

                    // Theme 0 gives 0xFFFFFF for text and accent and 0 for ambient; every other
                    // theme reverses them.
                    int textColor = values.themeIndex == 0 ? 0xFFFFFF : 0;
                    boolean digitalStyle = SpecialEditorFragment
                            .isDigitalStyleIndex(values.handStyleIndex);
                    int accentColor = values.themeIndex == 0 ? 0xFFFFFF : 0;
                    int ambientColor = values.themeIndex == 0 ? 0 : 0xFFFFFF;
                    // Only hand style 1 shows the center dot, while the analog hands show only for
                    // non-digital styles and the digital element only for digital ones.
                    boolean disabledHand = values.handStyleIndex == 1;

                    setWatchFaceParam("dot", "accent_color1", 0, accentColor, disabledHand);
                    setWatchFaceParam("dot", "ambient_color1", 0, ambientColor, disabledHand);
                    setWatchFaceParam("dot", "enabled", 0, 0, disabledHand);
                    setWatchFaceParam("hour", "enabled", 0, 0, !digitalStyle);
                    setWatchFaceParam("minute", "enabled", 0, 0, !digitalStyle);
                    setWatchFaceParam("second", "enabled", 0, 0, !digitalStyle);
                    setWatchFaceParam("digital", "accent_color1", 0, textColor, digitalStyle);
                    setWatchFaceParam("digital", "enabled", 0, textColor, digitalStyle);

                    // Analog defaults; digital styles move the date and mark down and up
                    // respectively.
                    float datePosition[] = {0, -86, 0};
                    float markPosition[] = {0, 0, 0};

                    if (digitalStyle) {
                        datePosition = new float[]{0, -97, 0};
                        markPosition = new float[]{0, 39, 0};

                        // Only digital styles 4 and 5 set a digital text position; other digital
                        // indices keep the position the engine already had.
                        if (values.handStyleIndex == 4) {
                            // Digital 1
                            setWatchFaceParam("digital", "position", new float[]{0, 64, 0});
                        } else if (values.handStyleIndex == 5) {
                            // Digital 2
                            setWatchFaceParam("digital", "position", new float[]{0, 0, 0});
                        }
                    }

                    // The date position is pushed only when the date is shown.
                    if (values.showDate) {
                        setWatchFaceParam("date", "position", datePosition);
                    }

                    setWatchFaceParam("mark", "position", markPosition);

                    // colors hour, minute, second hands and marks
                    if (values.hourSelectIndex == -1) {
                        String path =
                                "hands/hand" + values.handStyleIndex + "_hour.png";
                        InputStream hourIs = getAssets().open(path);
                        Bitmap originalHourBitmap = BitmapFactory.decodeStream(hourIs);
                        Bitmap hourBitmap = CropOption.colorOverlay(originalHourBitmap, textColor);
                        hourIs.close();
                        setWatchFaceTexture("hour", path, hourBitmap);
                    }
                    if (values.minuteSelectIndex == -1) {
                        String path =
                                "hands/hand" + values.handStyleIndex + "_minute.png";
                        InputStream minuteIs = getAssets().open(path);
                        Bitmap originalMinuteBitmap = BitmapFactory.decodeStream(minuteIs);
                        Bitmap minuteBitmap = CropOption.colorOverlay(originalMinuteBitmap, textColor);
                        minuteIs.close();
                        setWatchFaceTexture("minute", path, minuteBitmap);
                    }

                    if (values.secondSelectIndex == -1) {
                        String path =
                                "hands/hand" + values.handStyleIndex + "_second.png";
                        InputStream secondIs = getAssets().open(path);
                        Bitmap originalSecondBitmap = BitmapFactory.decodeStream(secondIs);
                        // The second hand uses the accent color map instead of textColor;
                        // accentColorIndex must be a valid index into CUSTOM_ACCENT_COLOR_MAP, and
                        // the color is written back to values so it is saved below.
                        int secondHandColor = DeviceWatchSettingPreference.CUSTOM_ACCENT_COLOR_MAP[values.accentColorIndex];
                        values.accentColor = secondHandColor;
                        Bitmap secondBitmap = CropOption.colorOverlay(originalSecondBitmap, secondHandColor);
                        secondIs.close();
                        setWatchFaceTexture("second", path, secondBitmap);
                    }

                    // Digital styles always use mark0; an analog face with hourMarksIndex 3 loads
                    // "marks/mark3.png".
                    int markIndex = values.hourMarksIndex;

                    if(digitalStyle) {
                        markIndex = 0;
                    }

                    String markPath = "marks/mark" + markIndex + ".png";
                    InputStream markIs = getAssets().open(markPath);
                    Bitmap originalMarkBitmap = BitmapFactory.decodeStream(markIs);
                    Bitmap markBitmap = CropOption.colorOverlay(originalMarkBitmap, textColor);
                    markIs.close();
                    setWatchFaceTexture("mark", markPath, markBitmap);

                    // Date color and visibility follow showDate, with the same textColor as the
                    // other text.
                    setWatchFaceParam("date", "accent_color1", 0, textColor, values.showDate);
                    setWatchFaceParam("date", "enabled", 0, textColor, values.showDate);

                    float datePosition1[] = {0, -86, 0};

                    if (digitalStyle) {
                        datePosition1 = new float[]{0, -97, 0};
                    }

                    if (values.showDate) {
                        setWatchFaceParam("date", "position", datePosition1);
                    }

                    // The default cursor id or a missing image path gives the bundled custom_bg;
                    // otherwise the path is decoded from storage.
                    Bitmap b = null;
                    if (customId.equalsIgnoreCase(BackgroundPickerCursorLoader.EXPECTED_DEFAULT_BACKGOUND_URI_ID) ||
                            values.selectedImageUri == null || values.selectedImageUri.isEmpty()) {
                        b = getDefaultBackgroundBitmap();
                    } else if (values.selectedImageUri != null && !values.selectedImageUri.isEmpty()) {
                        b = BitmapFactory.decodeFile(values.selectedImageUri);
                    }

                    // decodeFile returns null when the file cannot be decoded, and then the
                    // background texture is left unchanged.
                    if (b != null) {
                        setWatchFaceTexture("background", values.selectedImageUri, b);
                    }

                    // Saves the values including the accentColor filled in above.
                    DeviceWatchSettingPreference.saveSpecialWatchFaceValues(c, values);

                    // Save the XML and binary configuration on the UI thread
                    DeviceWatchSettingActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mGLView.saveXMLConfig();
                            mGLView.saveBinaryConfig();
                        }

                    });


                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Outside the try, so even after an asset IOException the custom face is selected
                // and redrawn with whatever was set before the failure.
                mGLView.setWatchFace(Constants.CUSTOM_WATCH_FACE);
                mGLView.requestRedraw();
            }
        });

    }
    /*
     * Watch Face Changed listener
     */
    private WatchFaceEventListener mWatchFaceChangedListener = new WatchFaceEventListener() {

        /*
         * (non-Javadoc)
         * @see com.motorola.loop.WatchFaceEventListener#OnWatchFaceChanged(com.motorola
         * .loop.WatchFaceDescription)
         */
        @Override
        public void OnWatchFaceChanged(WatchFaceDescription wfd) {
            // A null description is ignored, and nothing is saved or refreshed.
            Log.d(TAG, "OnWatchFaceChanged");
            if (wfd == null)
                return;

            Context c = getApplicationContext();

            String selectedWatchFaceString = wfd.watchface;
            // The saved selection is what startEditorFragment and OnWatchFaceEngineCreated later
            // read.
            DeviceWatchSettingPreference.saveSelectedWatchFace(c, selectedWatchFaceString);

            if (mMainPickerFragment != null)
                mMainPickerFragment.setOnWatchFaceChanged(selectedWatchFaceString);

            invalidateOptionsMenu();

            // When launched from Android Wear, open the editor directly.
            if (mLaunchFromAndroidWear) {
                if (mEditorFragment == null)
                    startEditorFragment();
            }
        }

        /*
         * (non-Javadoc)
         * @see com.motorola.loop.WatchFaceEventListener#OnWatchFaceEngineCreated()
         */
        @Override
        public void OnWatchFaceEngineCreated() {
            // Chooses the face to draw once the engine exists: the intent's face for an action
            // launch, otherwise the saved selection; an open editor also gets the picker bitmap,
            // which may still be null.
            Context c = getApplicationContext();

            if (mLaunchFromAndroidWear) {
                mGLView.setWatchFace(mWatchFaceFromAction);
                mGLView.requestRedraw();
            } else {
                if (mEditorFragment != null) {
                    String selectedWatchFace = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
                    mGLView.setWatchFace(selectedWatchFace);
                    mEditorFragment.onWatchFaceEngineCreated(mBitmapFromPicker);
                } else {
                    String selectedWatchFace = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
                    mGLView.setWatchFace(selectedWatchFace);
                }
            }
        }

        /*
         * (non-Javadoc)
         * @see com.motorola.loop.WatchFaceEventListener#OnWatchFaceEngineUpdated(com.
         * motorola.loop .WatchFaceDescription)
         */
        @Override
        public void OnWatchFaceEngineUpdated(WatchFaceDescription wfd) {
            // Engine updates only rebuild the options menu.
            invalidateOptionsMenu();
        }

    };

    /*
     * OnWatchFaceUpdate listener
     * Call from syncWatchFace and setWatchFace packets
     * Here is where we process watchface packet info if for custom.
     */
    private MotoProxyClient.OnWatchFaceUpdateListener mOnWatchFaceUpdateListener = new MotoProxyClient.OnWatchFaceUpdateListener() {

        @Override
        public void OnWatchFaceUpdate(String watchFace, final String xml, String customId) {
            Log.d(TAG, "OnWatchFaceUpdate...customId:" + customId + ",xml:" + xml);
            // Holds the activity's monitor so overlapping updates run one at a time.
            synchronized (DeviceWatchSettingActivity.this) {
                // Custom faces go through the queued custom update; any other non-null face has
                // its XML saved as its description, becomes the selection, and is reloaded and
                // pushed to the GL view.
                if (watchFace != null && watchFace.equalsIgnoreCase(Constants.CUSTOM_WATCH_FACE)) {
                    updateCustomWatchFace(watchFace, xml, customId);
                } else if (watchFace != null){
                    WatchFaceDescription.saveWatchFaceDescription(getApplicationContext(),
                            watchFace, xml);
                    DeviceWatchSettingPreference.saveSelectedWatchFace(getApplicationContext(),
                            watchFace);
                    WatchFaceDescription wfd = WatchFaceDescription.loadWatchFaceDescription(
                            getApplicationContext(), watchFace);
                    updateWatchFace(wfd);
                }

                // Recreate the editor fragment when the watchface changes so that the
                // editor matches the now current watchface.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Only an attached editor is replaced, by one made for the new face; if the
                // factory returns null the editor is just removed and mEditorFragment becomes
                // null. commitAllowingStateLoss avoids the exception a normal commit throws after
                // state has been saved.
                if (mEditorFragment != null && mEditorFragment.isAdded()) {
                    ft.remove(mEditorFragment);
                    mEditorFragment = EditorFactory.createEditor(watchFace);
                    if (mEditorFragment != null) {
                        ft.add(R.id.fragment_container, mEditorFragment);
                    }
                    ft.commitAllowingStateLoss();
                }
            }
        }

        @Override
        public void OnMotoMakerInfoUpdate(String json) {
            // Stored JSON is read by setWatchSkuImage to pick the device image.
            DeviceWatchSettingPreference.saveMotoMakerJson(getApplicationContext(), json);
        }

        @Override
        public void OnSyncWatchFaceXML(String watchFace, String xml, String customId) {
            // Delegates so sync packets take the custom-only path in OnSyncWatchFace.
            OnSyncWatchFace(watchFace, xml, customId);
        }


    };

    @Override
    public void updateWatchFace(WatchFaceDescription wfd) {
        // update watchface to send back to GL surface for saving
        if (wfd != null) {
            // A null description is ignored so the view keeps its current face.
            mGLView.setWatchFaceDescription(wfd);
        }
    }

    @Override
    public void sendOverlayColorUpdate(int color, float percentage) {
        mGLView.sendOverlayColorUpdate(color, percentage);
    }

    @Override
    public void onShareButtonClickListener() {
        Context c = getApplicationContext();
        // The check-in event is logged on every tap, but a screenshot is requested only once the
        // GL view is initialized.
        CheckinManager.getInstance(c).logDeviceOp("XCLOCKPLUGIN_SHARE_BUTTON_HIT", "NA", "HIT", 1L);

        if (mGLView.isInitialized()) {
            // False sends the screenshot down the save-and-share path in onReady.
            mLaunchDebugShareActivity = false;
            requestScreenShotFromGLSurface(mScreenShotReadyCallback);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        getApplicationContext();

        // Home finishes with a fade-out and consumes the event; share and align fall through to
        // super and return its value.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(0, R.anim.fade_out_top);
            return true;
        } else if (id == R.id.share) {
            onShareButtonClickListener();
        } else if (id == R.id.align) {
            if (mGLView.isInitialized()) {
                // The align item takes the same screenshot but opens DebugShareActivity instead of
                // sharing.
                mLaunchDebugShareActivity = true;
                requestScreenShotFromGLSurface(mScreenShotReadyCallback);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // With an open editor and a normal launch, back cancels the editor instead of leaving the
        // activity.
        if (mLaunchFromAndroidWear || mEditorFragment == null) {
            super.onBackPressed();
        } else {
            mEditorFragment.cancelEditor();
        }
    }

 /*
 * Here is where we drive what watchface drawn and responsible for time ticks.
 */
    private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Time, time-change and timezone broadcasts advance the clock in the GL view;
            // screen-on only invalidates it.
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)
                    || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
                    || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                mGLView.timeChanged();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // Refresh view with fresh state
                mGLView.invalidate();
            }
        }
    };

    @Override
    public void startEditorFragment() {
        // No-op while an editor exists; the face comes from the saved selection, and a face the
        // factory does not know is logged and nothing else changes.
        if (mEditorFragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Context c = getApplicationContext();

            String selectedWatchFace = DeviceWatchSettingPreference.loadSelectedWatchFace(c);
            Log.d(TAG, "Start editor with watchface: " + selectedWatchFace);
            mEditorFragment = EditorFactory.createEditor(selectedWatchFace);

            if (mEditorFragment == null) {
                Log.e(TAG, "invalid wf = " + selectedWatchFace);
                return;
            }

            invalidateOptionsMenu();

            if (!mLaunchFromAndroidWear) {
                // Only a normal launch animates the editor sliding up; an action launch shows it
                // directly.
                ft.setCustomAnimations(R.anim.slide_up, 0);
            }
            // The editor is added over the picker in the same container; the picker stays added
            // beneath it.
            ft.add(R.id.fragment_container, mEditorFragment);
            ft.commit();

            // disable GL surface view when editor fragment active
            mGLView.setEnabled(false);

        }
    }

    @Override
    public MotoProxyClient getMotoProxyClient() {
        return mMotoProxyClient;
    }

    @Override
    public MyGLSurfaceView getGLView() {
        return mGLView;
    }

    public void startMainPickerFragment() {
        // Creates and adds the picker only once per activity instance.
        if (mMainPickerFragment == null) {
            mMainPickerFragment = new MainPickerFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, mMainPickerFragment);
            ft.commit();
        }
    }

    @Override
    public void updateDialogHandlers(Context context, String watchFaceTag, String localizedWatchFaceName) {

        String toastLabel = context.getResources().getString(R.string.watchface_update_toast);
        // The localized face name fills the placeholder in the toast string.
        String toastMessage = String.format(toastLabel, localizedWatchFaceName);
        Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
    }

    // Support for callback from EditorView to terminate the EditorFragment
    @Override
    public boolean finishEditorFragment() {
        // An action launch closes the whole activity and returns false; otherwise an open editor
        // slides down, is removed and nulled, the action bar and GL view are restored, and true is
        // returned; with no editor it returns false.
        if (mLaunchFromAndroidWear) {
            finish();
        } else if (mEditorFragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_down, R.anim.slide_down);
            ft.remove(mEditorFragment);
            ft.commit();
            mEditorFragment = null;

            getSupportActionBar().setDisplayOptions(
                    ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_TITLE
                        | ActionBar.DISPLAY_SHOW_HOME);

            // enable GL surface view when main picker fragment active
            mGLView.setEnabled(true);
            invalidateOptionsMenu();

            return true;
        }

        return false;
    }

    @Override
    public void setWatchFaceTexture(String key, String path, Bitmap bitmap) {
        // Passes straight through to the GL view, as do both setWatchFaceParam overloads.
        mGLView.setWatchFaceTexture(key, path, bitmap);
    }

    @Override
    public void setWatchFaceParam(String key, String paramName, int value, int color, boolean visible) {
        mGLView.setWatchFaceParam(key, paramName, value, color, visible);
    }

    @Override
    public void setWatchFaceParam(String key, String paramName, float[] value) {
        mGLView.setWatchFaceParam(key, paramName, value);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Context c = getApplicationContext();

        // Request code 7 is the background picker; the flag is set in both result branches so
        // onStart reopens the editor.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Background picker returned a selection
                case 7:
                    mIsReturnFromBackgroundPicker = true;
                    // On OK the bitmap comes from CropOption and the path and cursor id from the
                    // result extras; the cursor id is saved even when no editor is open.
                    mBitmapFromPicker = CropOption.loadSelectBrackgroundImage(c);
                    mPathnameFromPicker = data
                            .getStringExtra("SELECTED_PATH_NAME");
                    mCursorIdFromPicker = data
                            .getStringExtra("SELECTED_BACKGROUND_PICKER_CURSOR_ID");

                    // Save current cursor id
                    DeviceWatchSettingPreference.saveSelectedCursorId(c, mCursorIdFromPicker);

                    if (mEditorFragment != null) {
                        mEditorFragment.onWatchFaceEngineCreated(mBitmapFromPicker);
                        mEditorFragment.setCursorInfo(mCursorIdFromPicker, mPathnameFromPicker);
                    }
                    break;
                default:
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                // Background picker cancelled, possibly reset to default
                case 7:
                    mIsReturnFromBackgroundPicker = true;

                    boolean resetToDefault =
                            BackgroundPickerCursorLoader.loadResetPickerToDefault(c);
                    // On cancel nothing changes unless the loader's reset flag is stored; then the
                    // bundled background, the "beach" path and the default cursor id are applied.
                    if (resetToDefault) {
                        mBitmapFromPicker =
                                BitmapFactory.decodeResource(getResources(), R.drawable.custom_bg);
                        mPathnameFromPicker = "beach";
                        mCursorIdFromPicker =
                                BackgroundPickerCursorLoader.loadDefaultBackgroundUriId(c);

                        if (mEditorFragment != null) {
                            mEditorFragment.onWatchFaceEngineCreated(mBitmapFromPicker);
                            mEditorFragment.setCursorInfo(mCursorIdFromPicker, mPathnameFromPicker);
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }

    private void setWatchSkuImage() {
        Context c = getApplicationContext();

        // A null product leaves the current image; MOTO360 uses the stored JSON, where null or
        // empty falls back to the dark black image, and SMELT and EEL share one image.
        if (mProduct != null) {
            switch (mProduct) {
                case MOTO360:
                    // Decode json into corresponding sku to display around shared bitmap
                    String motoMakerJson = DeviceWatchSettingPreference.loadMotoMakerJson(c);
                    if (motoMakerJson == null) {
                        mWatchSkuImageResId = R.drawable.moto360_dark_black;
                    } else {
                        if (motoMakerJson.isEmpty())
                            mWatchSkuImageResId = R.drawable.moto360_dark_black;
                        else
                            mWatchSkuImageResId = Resources
                                    .getWatchSkuImageFromMotoMakerJson(motoMakerJson);
                    }
                    break;
                case BOWFIN:
                    mWatchSkuImageResId = R.drawable.moto360_sport_black_dali;
                    break;
                case CARP:
                    mWatchSkuImageResId = R.drawable.moto360_small_silvermetal_dali;
                    break;
                case SMELT:
                case EEL:
                    mWatchSkuImageResId = R.drawable.moto360_large_blackmetal_dali;
                    break;
                default:
                    mWatchSkuImageResId = R.drawable.moto360_dark_black;
                    break;
            }

        }
    }

    ////////////////////////////////////////////
    // Bitmap functions to overlay and add angle
    ////////////////////////////////////////////

    private Bitmap composeBitmap(Bitmap screenShot) {
        // Composes the share image: the screenshot's center crop is centered against the device
        // image, transformed by fixed pan and rotate values, then overlaid onto the device image.
        Bitmap angledBitmap =
                BitmapFactory.decodeResource(getResources(), mWatchSkuImageResId);
        Bitmap rawBitmapCenter = CropOption.cropCenter(screenShot);
        Bitmap screenBitmapCenter =
                CropOption.centerBitmap(rawBitmapCenter, angledBitmap);

        int panX = -122;
        int panY = 203;
        int panZ = 122;
        int rotateX = -155;
        int rotateY = -159;
        int rotateZ = -187;
        Bitmap transformedScreenBitmap =
                CropOption.transformBitmap(screenBitmapCenter, panX, panY, panZ, rotateX, rotateY, rotateZ);

        Bitmap overlaidBitmap =
                CropOption.overlayBitmap(transformedScreenBitmap, angledBitmap);
        return overlaidBitmap;
    }

    //////////////////////////////////////////////////
    // Async task graphics OpenGl to memory as Bitmap
    //////////////////////////////////////////////////
    private MyGLSurfaceView.ScreenShotReady mScreenShotReadyCallback =
            new MyGLSurfaceView.ScreenShotReady() {

        @Override
        public void onReady(Bitmap rawBitmap) {
            // Runs when the GL view delivers the screenshot; the device image is recomputed first
            // because the MotoMaker JSON may have arrived after onCreate.
            Context c = getApplicationContext();
            String path = null;

            setWatchSkuImage();

            if (mLaunchDebugShareActivity) {
                sScreenShot = rawBitmap;
                sAngledBitmap = BitmapFactory
                        .decodeResource(getResources(), mWatchSkuImageResId);
                Intent i = new Intent(c, DebugShareActivity.class);
                DeviceWatchSettingActivity.this.startActivity(i);
            } else {
                // save to storage
                path = saveScreenShot(rawBitmap);
                // A null path means the save failed, and then nothing is shared.
                if (path != null) {
                    shareViaFileProvider(path);
                }
            }
        }
    };

    // Save the composed bitmap to local storage
    private String saveScreenShot(Bitmap bitmap) {
        // Returns the saved file's absolute path, or null when the directory cannot be created or
        // the write fails.
        Bitmap overlaidBitmap = composeBitmap(bitmap);
        File saveDir = new File(getExternalFilesDir(null) + "/" + MOTOCONNECT_DIR);

        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        String imageFilePath = null;

        if (saveDir.exists()) {
        try {
            // Names resolve to the second, so two saves in the same second produce the same name
            // and the later overwrites the earlier.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            String fileName =
                    SCREENSHOT_FILENAME + sdf.format(new Date()) + SCREENSHOT_EXTENSION;
            File imageFile = new File(saveDir.getAbsolutePath(), fileName);
            FileOutputStream out = new FileOutputStream(imageFile);
            // Quality 100 is the highest JPEG quality compress accepts.
            overlaidBitmap.compress(COMPRESS_FORMAT, 100, out);
            out.close();
            imageFilePath = imageFile.getAbsolutePath();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return imageFilePath;
    }

    private void requestScreenShotFromGLSurface(MyGLSurfaceView.ScreenShotReady cb) {
        // The request is asynchronous; the result arrives through cb.onReady.
        mGLView.requestBitmapFromGLSurface(cb);
    }

    private void removeScreenShotFile() {
        try {
            File saveDir = new File(getExternalFilesDir(null) + "/" + MOTOCONNECT_DIR);
            if (saveDir.exists()) {
                // Deletes every file in the screenshot directory; any exception, including a null
                // list, is caught and ignored so onDestroy continues.
                String[] fileList = saveDir.list();
                for (String fileName : fileList) {
                    File removeFile =
                            new File(getExternalFilesDir(null) + "/" + MOTOCONNECT_DIR + "/" + fileName);
                    if (removeFile.exists()) {
                        removeFile.delete();
                    }
                }
            }
        } catch (Exception e) {
            // We can ignore this
        }
    }

    private void shareViaFileProvider(String filePath) {
        //share file via fileprovider
        File fileToSend = new File(filePath);
        Intent shareIntent;
        Uri fileURI = null;

        // From Android N, exposing a file URI to another app throws, so a FileProvider content URI
        // with authority packageName + ".provider" is used; older releases share the file URI
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            fileURI = FileProvider.getUriForFile(this,
                    getPackageName() + ".provider", fileToSend);
            Log.d(TAG, "SDK is >= N");
        }else{
            fileURI = Uri.fromFile(fileToSend);
            Log.d(TAG, "SDK is <  N");
        }
        shareIntent = createShareIntent(fileURI);

        Intent chooser = Intent.createChooser(shareIntent, getResources().getText(R.string.send_to));
        // Started for result with SHARE_REQUEST_CODE; onActivityResult does not act on that code.
        startActivityForResult(chooser, SHARE_REQUEST_CODE);
    }

    private Bitmap getDefaultBackgroundBitmap() {
        // Bundled default background, used when no custom image applies.
        return BitmapFactory.decodeResource(getResources(), R.drawable.custom_bg);
    }

    public int getWearSdkVersion() {
        // Zero when the launching intent carried no wear_sdk_version extra.
        return mWearSdkVersion;
    }

}
