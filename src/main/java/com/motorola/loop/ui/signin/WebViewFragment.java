/*
 * Shows a web page in a WebView, titled from a string resource, for the shopping and help screens.
 * The two static factories log a device operation, then pass the URL and title through fragment
 * arguments that onCreateView reads. Page loading drives a progress bar, and back presses step
 * back through the WebView's history before the host handles them.
 */
package com.motorola.loop.ui.signin;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.motorola.loop.AppConstants;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.util.Log;
import com.motorola.targetnotif.R;

import java.util.Locale;

public class WebViewFragment extends Fragment implements LauncherActivity.OnBackPress {

    private static final String TAG = "LoopUI." + WebViewFragment.class.getSimpleName();
    /**
     * Format slots are, in order, product name, app version and language-country, e.g. "connect",
     * the app version and "en-US".
     */
    private static final String HELP_LINK = "https://help.vendor.example/hc/apps/connect/help.php?device=%1$s&v=%2$s&hl=%3$s";

    private static final String ARG_URL = "arg_url";
    private static final String ARG_TITLE = "arg_title";

    private ProgressBar mProgressBar;
    private WebView mHelpWebView;

    /**
     * URL and title go into the argument Bundle rather than fields so they survive the framework
     * recreating the fragment.
     */
    private static Fragment newInstance(String url, int title) {
        Fragment webViewFragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putInt(ARG_TITLE, title);
        webViewFragment.setArguments(args);
        return webViewFragment;
    }

    public static Fragment getShoppingFragment(Context ctx) {
        CheckinManager.getInstance(ctx).logDeviceOp("BUY_LINK", null, null, 0L);
        return newInstance("https://www.vendor.example/?utm_source=moto_connect&utm_medium=app&utm_campaign=moto_connect_menu",
                R.string.drawer_item_shopping);
    }

    public static Fragment getHelpFragment(Context ctx) {
        String productName = "connect";
        // Joins language and country with a hyphen; a locale with no country yields a trailing
        // hyphen, as in "en-".
        String language = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        String helpUrl = String.format(HELP_LINK, productName, AppConstants.getAppVersion(), language);
        Log.d(TAG, "help link" + helpUrl);
        CheckinManager.getInstance(ctx).logDeviceOp("HELP_LINK", productName, null, 0L);
        return newInstance(helpUrl, R.string.drawer_item_help);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String url = null;
        int titleResId = 0;
        View view = inflater.inflate(R.layout.fragment_webview, null);
        mProgressBar = (ProgressBar) view.findViewById(com.motorola.loop.R.id.progress_bar);
        mHelpWebView = (WebView) view.findViewById(com.motorola.loop.R.id.web_view);
        mHelpWebView.getSettings().setJavaScriptEnabled(true);
        mHelpWebView.getSettings().setAllowFileAccess(false);
        mHelpWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {

            }

        });

        /**
         * handle progress bar
         */
        mHelpWebView.setWebChromeClient(new WebChromeClient() {

            // Progress 100 hides the bar, 0 or less shows it as indeterminate, and values in
            // between show a determinate bar, e.g. 45 sets a visible bar at 45.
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

        Bundle args = getArguments();
        if (args != null) {
            url = args.getString(ARG_URL);
            titleResId = args.getInt(ARG_TITLE);
            Log.d(TAG, "URL: " + url);
        }
        ((LauncherActivity)getActivity()).setTitle(getString(titleResId), false);
        mHelpWebView.loadUrl(url);
        return view;
    }

    @Override
    public boolean onBackPressed() {
        boolean isWebBack = false;
        if (mHelpWebView.canGoBack()) {
            mHelpWebView.goBack();
            isWebBack = true;
        }
        return isWebBack;
    }
}
