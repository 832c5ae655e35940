/*
 * A full-screen activity that shows one web page with a progress bar, a title and an optional done
 * button, plus static helpers that build the page address, start the activity, test connectivity
 * and show an offline dialog. Callers pass the address, the done-button flag and the title as
 * intent extras through the private startActivity overloads, and onCreate reads them back. Back
 * steps through web history before closing, and every finish plays a fade animation. It also keeps
 * a flag for the permissions interface that records when a permission result has come back.
 */
package com.motorola.loop.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.motorola.loop.AppConstants;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.plugininterface.R;

import java.util.Locale;

public class WebViewActivity extends ActionBarActivity implements PermissionsUtils
        .PermissionsActivityInterface {

    private static final String TAG = "LoopUI." + WebViewActivity.class.getSimpleName();

    private WebView mHelpWebView;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.webview);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mHelpWebView = (WebView) findViewById(R.id.web_view);
        // JavaScript is on for the hosted pages; file access is off, so local file URLs are
        // refused.
        mHelpWebView.getSettings().setJavaScriptEnabled(true);
        mHelpWebView.getSettings().setAllowFileAccess(false);

        mHelpWebView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // This method is disabled so an error page with details is shown.
            }
        });

        mHelpWebView.setWebChromeClient(new WebChromeClient() {
            // Progress of 100 or more hides the bar, 0 or less shows it spinning, and values in
            // between, such as 40, fill it to that amount.
            public void onProgressChanged(WebView view, int progress) {
                if (progress >= 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else if (progress <= 0) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setIndeterminate(true);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setProgress(progress);
                }
            }
        });

        getResources();
        Intent callingIntent = getIntent();
        String url = null;
        boolean hasDoneButton = true;
        String title = null;
        if (callingIntent != null) {
            url = callingIntent.getStringExtra("arg_url");
            Log.d(TAG, "URL: " + url);
            // The done button stays visible unless the extra is explicitly false; a missing title
            // falls back to the privacy title below.
            hasDoneButton = callingIntent.getBooleanExtra("has_done_button", true);
            Log.d(TAG, "Has done button: " + hasDoneButton);
            title = callingIntent.getStringExtra("arg_title");
        }
        mHelpWebView.loadUrl(url);

        if (!hasDoneButton) {
            findViewById(R.id.done_button_layout)
                    .setVisibility(View.GONE);
        }

        if (title == null) {
            setTitle(R.string.dialog_title_moto_connect_privacy);
        } else {
            setTitle(title);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Uses the privacy dialog title; the address is only placed in the message text, not opened.
     */
    public static void showNoDataDialog(Context ctx, String url) {
        showNoDataDialog(ctx, url, R.string.dialog_title_moto_connect_privacy);
    }

    public static void showNoDataDialog(Context ctx, String url, int title) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);
        alertBuilder.setTitle(title);

        Resources res = ctx.getResources();
        // The address fills the format argument of the no-data message string.
        String alertMsg = res.getString(R.string.dialog_text_moto_connect_privacy_no_data, url);
        alertBuilder.setMessage(alertMsg);
        alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // OK just closes the dialog; nothing else happens.
                dialog.cancel();
            }
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, and a network that exists but is still connecting counts
        // as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * Receives the tapped view; finishing also runs the fade transition set in finish().
     */
    public void onDoneButtonClick(View v) {
        this.finish();
    }

    /**
     * Propagate a call to the Webview to go back, or call superclass.
     */
    @Override
    public void onBackPressed() {
        if (mHelpWebView.canGoBack()) {
            mHelpWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Used by privacy pages: always shows the done button and sends no title, so onCreate uses the
     * privacy title.
     */
    private static void startActivity(Context ctx, String url) {
        Intent webIntent = new Intent(ctx, WebViewActivity.class);
        webIntent.putExtra("arg_url", url);
        webIntent.putExtra("has_done_button", true);
        ctx.startActivity(webIntent);
    }

    /**
     * Carries all three extras that onCreate reads.
     */
    private static void startActivity(Context ctx, String url, boolean hasDoneButton, String title) {
        Intent webIntent = new Intent(ctx, WebViewActivity.class);
        webIntent.putExtra("arg_url", url);
        webIntent.putExtra("has_done_button", hasDoneButton);
        webIntent.putExtra("arg_title", title);
        ctx.startActivity(webIntent);
    }

    public static void startHelpActivity(Context ctx, String prodName) {
        startHelpActivity(ctx, prodName, R.string.action_help);
    }

    public static void startHelpActivity(Context ctx, String prodName, int titleResId) {
        // Builds a language-region tag with a hyphen, e.g. en-US, while the privacy and terms
        // helpers join with an underscore, e.g. en_US.
        String countryCode = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        // prodName is joined into the text before formatting; then %1$s takes the app version and
        // %2$s takes the tag.
        String mHelpUrl = String.format("https://help.vendor.example/hc/apps/connect/help.php?device="
                        + prodName + "&v=%1$s&hl=%2$s"
                , AppConstants.getAppVersion(), countryCode);
        Log.d(TAG, "help link" + mHelpUrl);

        // Help opens without a done button and is titled from titleResId; the log entry records
        // prodName.
        startActivity(ctx, mHelpUrl, false, ctx.getResources().getString(titleResId));
        CheckinManager.getInstance(ctx).logDeviceOp("HELP_LINK", prodName, null, 0);
    }

    public static void startPrivacyActivity(Context ctx, String privacyUrl) {
        String countryCode = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        // The given address must already hold a query string, since the language tag is appended
        // with an ampersand, e.g. ...?type=privacy becomes ...?type=privacy&hl=en_US.
        String mPrivacyUrl = String.format(privacyUrl + "&hl=%1$s", countryCode);
        Log.d(TAG, "privacy link" + privacyUrl);
        startActivity(ctx, mPrivacyUrl);
    }

    public static void startTOSActivity(Context ctx, String tosUrl) {
        String countryCode = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        String mTosUrl = String.format(tosUrl + "&hl=%1$s", countryCode);
        Log.d(TAG, "TOS link" + tosUrl);
        // Terms open with a done button and the terms title rather than the default privacy title.
        startActivity(ctx, mTosUrl, true, ctx.getResources().getString(R.string.dialog_title_moto_connect_tos));
    }

    /**
     * Set true whenever a permission result arrives; only the setter clears it.
     */
    private boolean mResumingFromPermission = false;

    @Override
    public boolean isResumingFromPermission() {
        return mResumingFromPermission;
    }

    @Override
    public void setResumingFromPermission(boolean val) {
        mResumingFromPermission = val;
    }

    @Override
    public String[] getPermissionsRequestArray() {
        return PermissionsUtils.MUST_PERMISSIONS;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        mResumingFromPermission = true;
        // When the result helper returns false, a permission dialog is shown with the RAT flag set
        // to false.
        if (!PermissionsUtils.onRequestPermissionsResultUtils(requestCode, permissions,
                grantResults)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("RAT", false);
            PermissionsUtils.showPermissionDialog(WebViewActivity.this, bundle);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes the page rather than navigating to a parent.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the fade pair replaces the default exit animation for every
        // close that goes through finish().
        overridePendingTransition(R.anim.fade_in_top, R.anim.fade_out_top);
    }
}
