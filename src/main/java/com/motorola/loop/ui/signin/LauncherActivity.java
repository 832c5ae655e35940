/*
 * Gates app entry and then hosts the main screen with a side navigation drawer. Each launch, new
 * intent, restart and sign-in callback runs showNextFlow, which checks in order: primary user,
 * welcome, sign-in, plugin redirect, then the device gallery. Exactly one fragment at a time fills
 * main_content. Gate and gallery screens are the "RootFragment", found by tag so a screen is not
 * rebuilt when it already shows. Drawer pages go on top with one back-stack entry. mPendingIntent
 * holds the launch intent until a redirect or the gallery consumes it, and it survives recreation
 * through the saved state.
 */
package com.motorola.loop.ui.signin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.motorola.ccc.cce.CCEUtils;
import com.motorola.loop.AppConstants;
import com.motorola.loop.BluetoothServiceActions;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.ui.adddevice.AddDeviceActivity;
import com.motorola.loop.ui.details.DeviceDetailActivity;
import com.motorola.loop.ui.gallery.DeviceGalleryFragment;
import com.motorola.loop.ui.gallery.DeviceGalleryNewUIFragment;
import com.motorola.loop.ui.gallery.DrawerActionItem;
import com.motorola.loop.ui.gallery.DrawerAdapter;
import com.motorola.loop.ui.settings.SettingsFragment;
import com.motorola.loop.util.EulaHelper;
import com.motorola.loop.util.Log;
import com.motorola.loop.util.LoopPreference;
import com.motorola.loop.util.MotoId;
import com.motorola.loop.util.PermissionsUtils;
import com.motorola.targetnotif.R;

@SuppressWarnings("deprecation")
public class LauncherActivity extends ActionBarActivity implements SignInFragment.SignInListener,
    WelcomeFragment.WelcomeListener, PermissionsUtils.PermissionsActivityInterface {

  /**
   * Process-wide flag, so bonded-device discovery and check-in startup run at most once per
   * process until onSignInDone resets it.
   */
  private static boolean sPerformedSearch = false;

  /**
   * Fragments in main_content can implement this to consume Back; returning true stops the
   * activity's own Back handling.
   */
  public static interface OnBackPress {
    public boolean onBackPressed();
  }

  public static final String TAG = "LoopUI." + LauncherActivity.class.getSimpleName();
  private View mMainContent;
  private DrawerLayout mDrawerLayout;
  private ListView mDrawerList;
  private ActionBarDrawerToggle mDrawerToggle;
  private DrawerAdapter mAdapter;
  private int mSelectedAction;
  /**
   * Intent still waiting to be acted on; set from getIntent, onNewIntent or saved state, and
   * nulled once a redirect or handlePendingIntent uses it.
   */
  private Intent mPendingIntent;
  /**
   * Coordinates passed in by onWelcomeDone and handed back through getX and getY.
   */
  private int mX;
  private int mY;
  private Toolbar mToolBar;
  /**
   * Set when a permission result arrives; exposed through the PermissionsActivityInterface getter
   * and setter.
   */
  private boolean mResumingFromPermission = false;

  /**
   * A user counts as primary only when myUserHandle().hashCode() is zero; showNextFlow blocks
   * every other user with a dialog.
   */
  public static boolean isPrimaryUser() {
    return android.os.Process.myUserHandle().hashCode() == 0;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_launcher);
    mToolBar = (Toolbar) findViewById(R.id.toolbar);
    this.setSupportActionBar(mToolBar);
    mMainContent = findViewById(R.id.main_content);
    initializeDrawer();

    // A fresh start always evaluates the flow. On recreation it does so only when no pending
    // intent was saved; a saved intent is just restored here.
    if (savedInstanceState == null) {
      Log.d(TAG, "saveInstanceState null");
      mPendingIntent = getIntent();
      Log.d(TAG, "pendingIntent" + mPendingIntent.toString());
      showNextFlow();
    } else {
      Log.d(TAG, "saveInstanceState not null");
      mPendingIntent = savedInstanceState.getParcelable("PendingIntent");
      if (mPendingIntent == null) {
        Log.d(TAG, "mPendingIntent is null");
        showNextFlow();
      }
    }
  }

  /**
   * Runs the gates again each time the activity comes back to the foreground, so a sign-out done
   * elsewhere sends the user back to sign-in.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    Log.d(TAG, "onRestart");
    showNextFlow();
  }

  /**
   * Keeps an unconsumed intent across recreation; onCreate reads it back under the same key.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putParcelable("PendingIntent", mPendingIntent);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void setResumingFromPermission(boolean val) {
    mResumingFromPermission = val;
  }

  @Override
  public boolean isResumingFromPermission() {
    return mResumingFromPermission;
  }

  @Override
  public String[] getPermissionsRequestArray() {
    return PermissionsUtils.MUST_PERMISSIONS;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
      int[] grantResults) {
    //Permissions are processed through a common utility
    mResumingFromPermission = true;
    boolean result = PermissionsUtils.onRequestPermissionsResultUtils(requestCode, permissions,
        grantResults);

    // False means some MUST_PERMISSIONS entry is still not granted, so the permission dialog is
    // shown. On success the drawer list is redrawn.
    if (!result) {
      //Unsatisfied must permissions
      Bundle args = new Bundle();
      args.putBoolean("RAT", false);
      PermissionsUtils.showPermissionDialog(this, args);
    } else {
      if (mAdapter != null) {
        mAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Stores the EULA state for the currently enabled product permissions, which isSignedIn compares
   * later.
   */
  @Override
  public void onSignInDone() {
    Log.d(TAG, "onSignInDone");
    CheckinManager.getInstance(this).logFeatureOptIn("SIGN_IN", true);
    acceptEula();
    // Clears the once-per-process guard so the gallery runs discovery again for the new sign-in.
    sPerformedSearch = false;
    showNextFlow();
  }

  @Override
  public void onSignInCancel() {
    Log.d(TAG, "onSignInCancel");
    showNextFlow();
  }

  @Override
  public int getX() {
    return mX;
  }

  @Override
  public int getY() {
    return mY;
  }

  @Override
  public void onWelcomeDone(int x, int y) {
    Log.d(TAG, "onWelcomeDone");
    mX = x;
    mY = y;
    CheckinManager.getInstance(this).logFeatureOptIn("WELCOME", true);
    // An already signed-in user skips the sign-in screen; the Chrome migrate flag is cleared first
    // so isSignedIn does not take the migrate branch later.
    if (!isSignedIn()) {
      startSignIn();
    } else {
      EulaHelper.clearChromeMigrateFlag(this);
      startDeviceGallery();
    }
  }

  /**
   * A new intent replaces any pending one and all gates run again, so a deep link still waits
   * behind welcome and sign-in.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    Log.d(TAG, "onNewIntent");
    super.onNewIntent(intent);
    mPendingIntent = intent;
    showNextFlow();
  }

  /**
   * The plugin redirect is resolved up front but used only after all three gates pass. With no
   * redirect, the gallery handles mPendingIntent itself.
   */
  private void showNextFlow() {

    Intent launchIntent = mPendingIntent;

    Log.d(TAG, "launched by: " + launchIntent);

    Intent activityIntent = PluginManager.get().getActivityIntentForLaunchIntent(launchIntent);

    // Wrong-user. Block.
    if (!isPrimaryUser()) {
      // The forbid dialog is not cancelable, so a secondary user can only leave through its
      // buttons.
      forbidSecondaryUser();
      // Welcome screen
    } else if (!isWelcomed()) {
      startWelcome();
      // Sign in
    } else if (!isSignedIn()) {
      startSignIn();
    } else if (activityIntent != null) {
      handleRedirectIntent(activityIntent);
      // Device Gallery
    } else {
      startDeviceGallery();
    }

  }

  private boolean isWelcomed() {
    boolean alreadyWelcomed = LoopPreference.get().isCfgSetup(LauncherActivity.this, "WelcomeCfg");
    Log.d(TAG, "isWelcomed " + alreadyWelcomed);
    return alreadyWelcomed;
  }

  /**
   * Not rebuilt if the root fragment is already the welcome screen; the drawer stays locked closed
   * until the gallery unlocks it.
   */
  private void startWelcome() {
    Log.d(TAG, "startWelcome");
    Fragment rootFragment = getFragmentManager().findFragmentByTag("RootFragment");
    if (!(rootFragment instanceof WelcomeFragment)) {
      switchFragment(new WelcomeFragment(), true);
    }
    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }

  /**
   * Starts from the stored SignInCfg value. A bypass forces true and saves it. When login is
   * enabled, a missing MotoId email or a changed EULA forces false. A set migrate flag forces
   * true, saves it and clears the flag. When login is off and there is no bypass, the stored value
   * stands.
   */
  private boolean isSignedIn() {
    boolean alreadySignIn = LoopPreference.get().isCfgSetup(LauncherActivity.this, "SignInCfg");
    Log.d(TAG, "already sign in: " + alreadySignIn);
    if (MotoId.isSignInBypassed()) {
      alreadySignIn = true;
      LoopPreference.get().setupCfg(LauncherActivity.this, "SignInCfg", alreadySignIn);
    } else if (AppConstants.isLoginEnabled()) {
      if (MotoId.getMotoIdEmail(LauncherActivity.this) == null) {
        Log.d(TAG, "no motoid: ");
        alreadySignIn = false;
      } else if (!EulaHelper.isEulaSame(LauncherActivity.this, PluginManager.get()
          .getEnabledProductPermissions())) {
        Log.d(TAG, "no eula: ");
        alreadySignIn = false;
      } else if (EulaHelper.getChromeMigrateFlag(LauncherActivity.this)) {
        Log.d(TAG, "doing migrate: ");
        alreadySignIn = true;
        LoopPreference.get().setupCfg(LauncherActivity.this, "SignInCfg", alreadySignIn);
        EulaHelper.setChromeMigrateFlag(LauncherActivity.this, false);
      }
    }
    return alreadySignIn;
  }

  private void startSignIn() {
    Log.d(TAG, "startSignIn");
    Fragment rootFragment = getFragmentManager().findFragmentByTag("RootFragment");
    if (!(rootFragment instanceof SignInFragment)) {
      switchFragment(new SignInFragment(), true);
    }
    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }

  /**
   * Clears the pending intent before leaving so it is not handled again. Request code 3 is checked
   * in onActivityResult.
   */
  private void handleRedirectIntent(Intent redirectIntent) {
    Log.d(TAG, "redirect intent: " + redirectIntent);
    mPendingIntent = null;
    startActivityForResult(redirectIntent, 3);
  }

  private void searchForBondedDevices() {
    // Tells the plugin manager sign-in is complete, then asks BluetoothService to start discovery
    // type 0 and the BLE heartbeat. Exceptions from starting those services are printed and
    // swallowed, so check-in still starts.
    if (!sPerformedSearch) {
      sPerformedSearch = true;
      PluginManager.get().notifySigninCompleted();
      Log.d(TAG, "searchForBondedDevices");
      try {
        Intent scanBondedDevices = new Intent();
        scanBondedDevices.setAction("com.motorola.loop.bluetoothservice.action.START_DISCOVERY");
        scanBondedDevices.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
        scanBondedDevices.putExtra("com.motorola.loop.bluetoothservice.extra.DISCOVERY_TYPE", 0);
        this.startService(scanBondedDevices);

        Intent startBleHeartbeat = new Intent();
        startBleHeartbeat.setAction("com.motorola.loop.bluetoothservice.action.BLE_HEARTBEAT");
        startBleHeartbeat.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
        this.startService(startBleHeartbeat);
      } catch (Exception exp) {
        exp.printStackTrace();
      }
      CCEUtils.startCheckinService(getApplicationContext());
    }
  }

  private void acceptEula() {
    Log.d(TAG, "acceptEula");
    EulaHelper.setEula(LauncherActivity.this, PluginManager.get().getEnabledProductPermissions());
  }

  /**
   * Discovery runs before the gallery appears. The gallery fragment is created only if neither
   * gallery variant is already root. Pending intents are consumed only here, after every gate
   * passed.
   */
  private void startDeviceGallery() {
    Log.d(TAG, "startDeviceGallery");
    searchForBondedDevices();
    Fragment rootFragment = getFragmentManager().findFragmentByTag("RootFragment");
    if (!(rootFragment instanceof DeviceGalleryFragment)
        && !(rootFragment instanceof DeviceGalleryNewUIFragment)) {
      switchFragment(1, 1);
    }
    handlePendingIntent();
    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
  }

  /**
   * Only a non-negative DEVICE_ID extra with action SETUP_DEVICE leads anywhere. A device that
   * still needs setup goes to the setup flow, otherwise to details. Any other pending intent is
   * dropped.
   */
  private void handlePendingIntent() {
    Log.d(TAG, "handlePendingIntent");
    if (mPendingIntent != null) {
      long ifcId = mPendingIntent.getLongExtra("com.motorola.loop.extra.DEVICE_ID", -1);
      if (ifcId >= 0) {
        Device device = PluginManager.get().getDeviceForInternalId(ifcId);
        if (device != null) {
          if ("com.motorola.loop.action.SETUP_DEVICE".equals(mPendingIntent.getAction())) {
            if (device.setupRequired) {
              Log.v(TAG, "Going to setup");
              AddDeviceActivity.doSetupDeviceFlow(this, device);
            } else {
              Log.v(TAG, "Going to details");
              DeviceDetailActivity.doDeviceDetailFlow(this, device);
            }
          }
        } else {
          Log.d(TAG, "Invalid device id: " + ifcId);
        }
      }
      // Cleared whether or not it led anywhere, so a restart or recreation does not replay it.
      mPendingIntent = null;
    }
  }

  /**
   * Items carry a type (1 gallery, 2 shopping, 3 settings, 4 help), separate from the list
   * position. Shopping is left out on Motorola Verizon builds, so settings then sits at position
   * 2, not 3. Position 1 is always the gallery.
   */
  private void initializeDrawer() {
    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    mDrawerToggle =
        new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open_drawer, R.string.close_drawer) {
          public void onDrawerClosed(View view) {
            super.onDrawerClosed(view);
          }

          public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
          }
        };
    mDrawerLayout.setDrawerListener(mDrawerToggle);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    mDrawerList = (ListView) findViewById(R.id.left_drawer);

    mAdapter = new DrawerAdapter(this);
    // Type 0 entry with no icons or text; it fills position 0 and matches no case in
    // onActionSelected.
    mAdapter.add(DrawerActionItem.create(0, 0, 0, 0));
    mAdapter.add(DrawerActionItem.create(1,
        R.drawable.ic_drawer_my_devices_inactive, R.drawable.ic_drawer_my_devices_active,
        R.string.drawer_item_my_devices));
    if(!isMotoVerizonPrebuiltBuild()){
      mAdapter.add(DrawerActionItem.create(2,
          R.drawable.ic_drawer_shopping_inactive, R.drawable.ic_drawer_shopping_active,
          R.string.drawer_item_shopping));
    }
    mAdapter.add(DrawerActionItem.create(3,
        R.drawable.ic_drawer_settings_inactive, R.drawable.ic_drawer_settings_active,
        R.string.drawer_item_settings));
    mAdapter.add(DrawerActionItem.create(4,
        R.drawable.ic_drawer_help_inactive, R.drawable.ic_drawer_help_active,
        R.string.drawer_item_help));

    mDrawerList.setAdapter(mAdapter);
    mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
  }

  /**
   * A redirect screen that returns RESULT_CANCELED closes this activity too, instead of leaving
   * the user on the gallery.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 3) {
      if (resultCode == RESULT_CANCELED) {
        finish();
      }
    }
  }

  /**
   * Maps a tapped row to its type through the adapter, because positions shift when shopping is
   * hidden.
   */
  private class DrawerItemClickListener implements ListView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      DrawerActionItem SelectedItem = mAdapter.getItem(position);
      onActionSelected(position, SelectedItem.getType());
    }
  }

  /**
   * True only when the brand is exactly "motorola", case-insensitive, and the product name ends in
   * "_verizon".
   */
  private boolean isMotoVerizonPrebuiltBuild(){
    String product = Build.PRODUCT.toLowerCase();
    String brand = Build.BRAND.toLowerCase();
    String VERIZON_SUFFIX = "_verizon";
    String MOTOROLA = "motorola";
    boolean result = MOTOROLA.equals(brand) && product != null && product.endsWith(VERIZON_SUFFIX);
    return result;
  }

  /**
   * Syncs the drawer indicator with the drawer's restored open or closed state.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    mDrawerToggle.syncState();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    mDrawerToggle.onConfigurationChanged(newConfig);
  }

  /**
   * Open the drawer
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    // The Home button always opens the drawer here, before the toggle sees the event.
    if (item.getItemId() == android.R.id.home) {
      openDrawer();
      result = true;
    } else if (mDrawerToggle.onOptionsItemSelected(item)) {
      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  public void openDrawer() {
    if (mDrawerLayout != null && !mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
      mDrawerLayout.openDrawer(mDrawerList);
    }
  }

  /**
   * Selecting the page already shown only closes the drawer. mSelectedAction starts at 0, so the
   * first pick of any real type always switches.
   */
  private void onActionSelected(int position, int type) {
    if (mSelectedAction == type) {
      if (mDrawerLayout != null && mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
        mDrawerLayout.closeDrawer(mDrawerList);
      }
      return;
    }
    Log.v(TAG, "User navigated to " + type);
    switch (type) {
      case 1:
        switchFragment(position, 1);
        break;
      case 2:
        switchFragment(position, 2);
        break;
      case 3:
        CheckinManager.getInstance(this).logDeviceOp("SETTINGS", null,
            "SUCCESS", 0);
        switchFragment(position, 3);
        break;
      case 4:
        switchFragment(position, 4);
        break;
      default:
        Log.e(TAG, "Unknown action type selected");
    }
    if (mDrawerLayout != null && mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
      mDrawerLayout.closeDrawer(mDrawerList);
    }
  }

  @Override
  public void onBackPressed() {
    onBackPressed(false);
  }

  /**
   * Back first closes an open drawer. Unless force is set, a current fragment implementing
   * OnBackPress may consume it. Drawer pages then return to the gallery at position 1, and
   * anything else, including the gallery and gate screens, gets default Back.
   */
  public void onBackPressed(boolean force) {
    if (mDrawerLayout != null && mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
      mDrawerLayout.closeDrawer(mDrawerList);
    } else {
      if (!force) {
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.main_content);
        if (currentFragment instanceof OnBackPress && ((OnBackPress) currentFragment).onBackPressed()) {
          return;
        }
      }
      switch (mSelectedAction) {
        case 2:
        case 3:
        case 4:
          switchFragment(1, 1);
          break;
        default:
          super.onBackPressed();
          break;
      }
    }
  }

  /**
   * Records the type before switching so Back and repeat taps can see it. Only the gallery is a
   * root page; the others stack on it. The position only drives the highlighted row.
   */
  private void switchFragment(int position, int type) {
    mSelectedAction = type;
    switch (mSelectedAction) {
      case 1:
        switchFragment(new DeviceGalleryNewUIFragment(), true);
        break;

      case 2:
        switchFragment(WebViewFragment.getShoppingFragment(this), false);
        break;
      case 3:
        switchFragment(new SettingsFragment(), false);
        break;
      case 4:
        switchFragment(WebViewFragment.getHelpFragment(this), false);
        break;
    }
    mAdapter.setSelectedIndex(position);
    mAdapter.notifyDataSetChanged();
  }

  /**
   * A null fragment is ignored. Any back-stack entry is popped synchronously first, so at most one
   * drawer page sits above the root, and the later lookup finds the root, not the popped page.
   */
  @SuppressWarnings("deprecation")
  private void switchFragment(Fragment fragment, boolean isFirstPage) {
    if (fragment == null) {
      return;
    }
    getFragmentManager().popBackStackImmediate();
    Fragment currentFragment = getFragmentManager().findFragmentById(R.id.main_content);
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    // Root pages are added or replaced under the "RootFragment" tag that the start methods look
    // up. Drawer pages are untagged and go on the back stack so Back can pop them.
    if (isFirstPage) {
      if (currentFragment == null) {
        ft.add(R.id.main_content, fragment, "RootFragment");
      } else {
        ft.replace(R.id.main_content, fragment, "RootFragment");
      }
    } else {
      ft.replace(R.id.main_content, fragment);
      ft.addToBackStack(null);
    }
    ft.commit();
  }

  /**
   * Loop pages show the drawer indicator. Content is pushed below the toolbar by the theme's
   * actionBarSize, and padding is 0 if the attribute does not resolve.
   */
  public void setTitle(String title, boolean isNotLoopPage) {
    setTitle(title);
    mDrawerToggle.setDrawerIndicatorEnabled(!isNotLoopPage);
    mToolBar.setBackgroundResource(com.motorola.loop.R.color.primary_color);

    int actionBarHeight = 0;
    TypedValue tv = new TypedValue();
    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
      actionBarHeight =
          TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
    }

    mMainContent.setPadding(0, actionBarHeight, 0, 0);

    getSupportActionBar().show();
  }

  /**
   * This variant sets no top padding, so content starts under the toolbar, and it applies the
   * caller's background.
   */
  public void setTitle(String title, boolean isNotLoopPage, int color) {
    setTitle(title);
    mDrawerToggle.setDrawerIndicatorEnabled(!isNotLoopPage);
    mToolBar.setBackgroundResource(color);
    mMainContent.setPadding(0, 0, 0, 0);
    getSupportActionBar().show();
  }

  public void hideActionBar() {
    getSupportActionBar().hide();
  }

  /**
   * Built as a DialogFragment with its own cancel rule, so both the fragment and its AlertDialog
   * refuse dismissal.
   */
  private void forbidSecondaryUser() {
    DialogFragment dialog = new ForbidSecondaryDialogFragment();
    dialog.setCancelable(false);
    dialog.show(getFragmentManager(), ForbidSecondaryDialogFragment.TAG);
  }

  /**
   * Both buttons log the choice and finish the activity; the positive one first opens the system
   * user settings.
   */
  public static class ForbidSecondaryDialogFragment extends DialogFragment {
    public static final String TAG = ForbidSecondaryDialogFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

      alertDialogBuilder.setTitle(R.string.dialog_secondary_user_forbidden_title);

      alertDialogBuilder.setMessage(R.string.dialog_secondary_user_forbidden_message)
          .setCancelable(false)
          .setPositiveButton(R.string.dialog_secondary_user_forbidden_action2,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  CheckinManager.getInstance(getActivity()).logDeviceOp(
                      "SECONDARY_USER", "USER_SETTING", null, 0);
                  startActivity(new Intent(android.provider.Settings.ACTION_USER_SETTINGS));
                  getActivity().finish();
                }
              })
          .setNegativeButton(R.string.dialog_secondary_user_forbidden_action1,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  CheckinManager.getInstance(getActivity()).logDeviceOp(
                      "SECONDARY_USER", "EXIT", null, 0);
                  getActivity().finish();
                }
              });

      return alertDialogBuilder.create();
    }

  }
}
