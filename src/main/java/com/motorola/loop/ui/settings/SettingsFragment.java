/*
 * Runs the settings screen. onCreateView fills in the account login and the app version with build
 * time, then wires up the privacy link, the privacy checkbox, Bluetooth settings, account
 * switching, the open-source licences dialog and the debug toggles. Unchecking privacy opens a
 * PrivacyDialogFragment that targets this fragment. Its buttons report back through
 * onActivityResult: Cancel re-checks the box, while OK signs the user out and clears devices.
 * Controls that need login are hidden when login is disabled, and the debug panel shows only in
 * debuggable builds.
 */
package com.motorola.loop.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.motorola.loop.AppConstants;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.ui.signin.LauncherActivity;
import com.motorola.loop.ui.signin.MotoIDAccountListener;
import com.motorola.loop.util.MotoId;
import com.motorola.loop.util.Privacy;
import com.motorola.targetnotif.BuildConfig;
import com.motorola.targetnotif.R;

import java.text.SimpleDateFormat;

public class SettingsFragment extends Fragment {

    /**
     * Kept as a field so onActivityResult can re-check the box after the dialog is cancelled.
     */
    private CheckBox mPrivacyCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, null);

        ((LauncherActivity) getActivity()).setTitle(getString(R.string.drawer_item_settings), false);

        // Shows the login name from MotoId.getMotoIdLogin.
        TextView account = (TextView) view.findViewById(R.id.account);
        account.setText(MotoId.getMotoIdLogin(getActivity()));

        View privacy = view.findViewById(R.id.button_view_privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Privacy.startPrivacyActivity(getActivity());
            }
        });

        // Produces two lines: the version, then "@ " and the build time in the default locale's
        // short date-time format.
        String version = AppConstants.getAppVersion() + "\n@ " +
                SimpleDateFormat.getInstance().format(BuildConfig.buildTime);
        ((TextView) view.findViewById(R.id.app_version)).setText(version);

        // Only unchecking has an effect. When setPrivacyCheck(true) re-checks the box, this
        // listener sees isChecked true and does nothing.
        mPrivacyCheck = (CheckBox) view.findViewById(R.id.check_privacy);
        mPrivacyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    showPrivacyDialog();
                }
            }
        });

        View bluetooth = view.findViewById(R.id.action_bluetooth_settings);
        bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
                // The event is logged after the settings screen is launched.
                CheckinManager.getInstance(getActivity())
                        .logDeviceOp("BT_SETTINGS", null, "SUCCESS", 0L);
            }
        });

        if (AppConstants.isLoginEnabled()) {
            view.findViewById(R.id.action_change_account).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSwitchAccountDialog();
                }
            });

            view.findViewById(R.id.oss_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is a shared instance, so isAdded prevents adding the same
                    // fragment a second time while it is already showing.
                    DialogFragment dialogFragment = OpenSourceLicencesFragment.getInstance();
                    if (!dialogFragment.isAdded()) {
                        dialogFragment.show(getFragmentManager(), OpenSourceLicencesFragment.TAG);
                    }
                }
            });
        } else {
            view.findViewById(R.id.action_change_account).setVisibility(View.GONE);
            view.findViewById(R.id.oss_button).setVisibility(View.GONE);
            view.findViewById(R.id.privacy).setVisibility(View.GONE);
        }

        // The debug panel is visible only in debuggable builds.
        view.findViewById(R.id.debug_panel).setVisibility(
                AppConstants.isDebuggable() ? View.VISIBLE : View.GONE);

        CheckBox debugCheckBox = (CheckBox) view.findViewById(R.id.check_debug);
        // Guarded because findViewById returns null if the layout has no view with this id.
        if (debugCheckBox != null) {
            debugCheckBox.setChecked(AppConstants.isDebug());
            debugCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppConstants.setDebug(isChecked);
                    view.findViewById(R.id.debug_logging_panel).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });
        }

        // Sets the logging panel's starting visibility from the stored debug flag; the debug
        // checkbox listener changes it afterwards.
        view.findViewById(R.id.debug_logging_panel).setVisibility(
                AppConstants.isDebug() ? View.VISIBLE : View.GONE);
        CheckBox debugLoggingCheckBox = (CheckBox) view.findViewById(R.id.check_debug_logging);
        if (debugLoggingCheckBox != null) {
            debugLoggingCheckBox.setChecked(AppConstants.isDebugLogging());
            debugLoggingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppConstants.setDebugLogging(isChecked);
                }
            });
        }

        return view;
    }

    public static class OpenSourceLicencesFragment extends DialogFragment {
        /**
         * One instance is kept statically and reused for every show request.
         */
        private static OpenSourceLicencesFragment mDialogFrag = null;

        public static String TAG = OpenSourceLicencesFragment.class.getSimpleName();

        public static OpenSourceLicencesFragment getInstance() {
            if (mDialogFrag == null) {
                mDialogFrag = new OpenSourceLicencesFragment();
            }
            return mDialogFrag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View webView = getActivity().getLayoutInflater().inflate(R.layout.opensourceinfo_layout, null, false);
            final WebView webViewLicense = (WebView) webView.findViewById(R.id.license_view);
            webViewLicense.getSettings().setAllowFileAccess(false);
            webViewLicense.loadUrl("file:///android_asset/notice.html");
            // Not cancelable, so only the OK button closes the licence dialog.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.tn_open_source_license))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setView(webView)
                    .create();
        }
    }

    public static class SwitchAccountDialogFragment extends DialogFragment {

        public static String TAG = SwitchAccountDialogFragment.class.getSimpleName();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setTitle(R.string.action_switch_account)
                    .setMessage(R.string.text_switch_account)
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_button_continue,
                            new DialogInterface.OnClickListener() {
                                // The dialog is closed first, then the account editor is opened
                                // and the change is logged.
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    MotoId.startMotoIdEditor(getActivity());
                                    CheckinManager.getInstance(getActivity())
                                            .logDeviceOp("CHANGE_ACCOUNT", null, "SUCCESS", 0L);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            return alertDialogBuilder.create();
        }
    }

    public static class PrivacyDialogFragment extends DialogFragment {
        public static final String TAG = PrivacyDialogFragment.class.getSimpleName();
        /**
         * Derived from the class's hash, so the value can change between runs; it only needs to
         * match between this dialog and SettingsFragment during one run.
         */
        public static final int REQUEST_CODE = PrivacyDialogFragment.class.hashCode();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(getActivity());

            View view;
            alertDialogBuilder.setTitle(R.string.text_title_dialog_privacy);

            view = getActivity().getLayoutInflater().inflate(R.layout.dialog_privacy, null);

            alertDialogBuilder.setView(view)
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_button_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Reports OK to the target, which onActivityResult ignores,
                                    // then signs out and clears devices before logging the
                                    // uncheck.
                                    getTargetFragment().onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null);
                                    MotoIDAccountListener.signOutAndClearDevices(getActivity(), true);
                                    dialog.cancel();
                                    CheckinManager.getInstance(getActivity())
                                            .logDeviceOp("PRIVACY_UNCHECK", null, "SUCCESS", 0L);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Reports cancel to the target, which makes SettingsFragment
                                    // check the privacy box again.
                                    getTargetFragment().onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
                                    dialog.cancel();
                                }
                            });

            return alertDialogBuilder.create();
        }
    }

    private void showPrivacyDialog() {
        DialogFragment frag = new PrivacyDialogFragment();
        // Not cancelable, so the user must press OK or Cancel and the unchecked box always ends in
        // a decision.
        frag.setCancelable(false);
        // Makes this fragment the target, so getTargetFragment in the dialog's buttons returns it.
        frag.setTargetFragment(this, PrivacyDialogFragment.REQUEST_CODE);
        frag.show(getFragmentManager(), PrivacyDialogFragment.TAG);
    }

    private void showSwitchAccountDialog() {
        DialogFragment frag = new SwitchAccountDialogFragment();
        frag.setCancelable(false);
        frag.show(getFragmentManager(), SwitchAccountDialogFragment.TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a cancelled privacy dialog; an OK result needs nothing here because the
        // dialog has already signed the user out.
        if (requestCode == PrivacyDialogFragment.REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            setPrivacyCheck(true);
        }
    }

    public void setPrivacyCheck(boolean check) {
        mPrivacyCheck.setChecked(check);
    }
}
