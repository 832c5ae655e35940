/*
 * Builds the settings screen: the account email, a privacy consent link, the app version, a
 * privacy checkbox, a Bluetooth settings shortcut, a change-account button and an open-source
 * licence dialog. Unchecking privacy opens a dialog that either signs out, clears devices and
 * restarts at LauncherActivity, or puts the check back. Change account asks for confirmation
 * before opening the MotoId editor. Bluetooth, privacy and account actions each log a check-in
 * event, and leaving through back or up uses the fade_out_top animation.
 */
package com.motorola.loop.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.ui.signin.LauncherActivity;
import com.motorola.loop.util.MotoId;
import com.motorola.loop.util.Privacy;
import com.motorola.targetnotif.R;

/**
 * Settings activity.
 */
public class SettingActivity extends Activity {

    private CheckBox mPrivacyCheck;
    private AlertDialog mAlertDialogOpenSourceLicences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        TextView account = (TextView) findViewById(R.id.account);
        account.setText(MotoId.getMotoIdEmail(this));

        TextView privacy = (TextView) findViewById(R.id.text_privacy_consent);
        // The consent string is parsed as HTML so its markup is rendered. A tap anywhere on the
        // whole text view opens the privacy activity.
        privacy.setText(Html.fromHtml(this.getString(R.string.text_privacy_consent)));
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Privacy.startPrivacyActivity(SettingActivity.this);
            }
        });


        TextView versionText = (TextView) findViewById(R.id.app_version);
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            // A null versionName or a missing package leaves the version text as the layout gives
            // it; the exception is only printed.
            if (null != version) {
                versionText.setText(version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mPrivacyCheck = (CheckBox) findViewById(R.id.check_privacy);
        // Only unchecking reacts. Re-checking from the privacy dialog's cancel button also fires
        // this listener, but with isChecked true it does nothing, so no second dialog opens. The
        // box's initial checked state is not set here.
        mPrivacyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    showPrivacyDialog(SettingActivity.this);
                }
            }
        });

        // When the only plugin is the Chrome extension, the Bluetooth row and its divider are
        // hidden and get no click handler.
        if (PluginManager.get().onlyHasChromeExtension()) {
            findViewById(R.id.action_bluetooth_settings).setVisibility(View.GONE);
            findViewById(R.id.bluetooth_divider).setVisibility(View.GONE);
        } else {
            findViewById(R.id.action_bluetooth_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
                    CheckinManager.getInstance(SettingActivity.this).logDeviceOp("BT_SETTINGS", null, "SUCCESS", 0L);
                }
            });
        }

        findViewById(R.id.action_change_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSwitchAccountDialog(SettingActivity.this);
            }
        });

        findViewById(R.id.oss_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built once on the first tap and reused for later taps.
                if (mAlertDialogOpenSourceLicences == null) {
                    mAlertDialogOpenSourceLicences =
                            new AlertDialog.Builder(v.getContext())
                                    .setTitle(getString(R.string.tn_open_source_license))
                                    .setMessage(getString(R.string.apache_license))
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                }

                // The isShowing check stops repeated taps from showing the dialog again while it
                // is open, and isFinishing skips showing it for an activity that is closing.
                if (!mAlertDialogOpenSourceLicences.isShowing() && !isFinishing()) {
                    mAlertDialogOpenSourceLicences.show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.fade_out_top);
    }

    private void showPrivacyDialog(final Context activityContext) {

        AlertDialog.Builder alertDialogBuilder;

        alertDialogBuilder = new AlertDialog.Builder(activityContext);
        alertDialogBuilder.setTitle(R.string.text_title_dialog_privacy);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_privacy, null);

        // Not cancelable, so back or an outside touch cannot close the dialog. One of the two
        // buttons must be chosen: OK signs out, cancel re-checks the box.
        alertDialogBuilder.setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.text_button_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Sign-out and device clearing run before LauncherActivity starts.
                                // With NEW_TASK and CLEAR_TOP, any activities above an existing
                                // LauncherActivity in its task are finished.
                                Privacy.SignOutAndClearDevices(activityContext);

                                dialog.cancel();

                                Intent i = new Intent(activityContext, LauncherActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                activityContext.startActivity(i);

                                CheckinManager.getInstance(SettingActivity.this)
                                        .logDeviceOp("PRIVACY_UNCHECK", null, "SUCCESS", 0L);
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling restores the check; without this the box would stay
                                // unchecked although no sign-out happened.
                                mPrivacyCheck.setChecked(true);
                                dialog.cancel();
                            }
                        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showSwitchAccountDialog(final Context activityContext) {
        AlertDialog.Builder alertDialogBuilder;

        alertDialogBuilder = new AlertDialog.Builder(activityContext);
        // Also not cancelable. Continue dismisses the dialog, opens the MotoId editor and logs
        // CHANGE_ACCOUNT, while cancel only dismisses.
        alertDialogBuilder.setTitle(R.string.action_switch_account)
                .setMessage(R.string.text_switch_account)
                .setCancelable(false)
                .setPositiveButton(R.string.text_button_continue,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                MotoId.startMotoIdEditor(SettingActivity.this);
                                CheckinManager.getInstance(SettingActivity.this).logDeviceOp("CHANGE_ACCOUNT", null, "SUCCESS", 0L);
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            // Up behaves like back: the activity finishes with the same fade_out_top exit and no
            // enter animation.
            case android.R.id.home:
                finish();
                overridePendingTransition(0, R.anim.fade_out_top);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
