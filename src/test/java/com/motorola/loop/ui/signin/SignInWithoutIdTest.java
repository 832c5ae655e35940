/*
 * Robolectric tests of the sign-in step when it only asks for consent. Before each test a private
 * static flag is switched off through reflection. The launcher is then started and moved to the
 * consent screen through its get-started button. The tests check what accepting, postponing, or
 * tapping a link in the agreement text leads to. Every click is followed by idling the main
 * looper, so posted fragment changes, started activities and dialogs are in place before the
 * assertions read them.
 */
package com.motorola.loop.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.motorola.loop.AppConstants;
import com.motorola.loop.Screen;
import com.motorola.loop.Start;
import com.motorola.loop.ui.gallery.DeviceGalleryNewUIFragment;
import com.motorola.loop.util.LoopPreference;
import com.motorola.loop.util.WebViewActivity;
import com.motorola.targetnotif.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The build with sign-in off (-Dapp.loginEnabled=false), where the sign-in step only asks for
 * consent: AppConstants gets that build's value before the launcher starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInWithoutIdTest {

    @Before
    public void signInOffBuild() throws Exception {
        // The field is static, so it is set with a null target. It must be set before Start.launch
        // creates any activity, or the launcher reads the sign-in-on value.
        Field loginEnabled = AppConstants.class.getDeclaredField("sLoginEnabled");
        loginEnabled.setAccessible(true);
        loginEnabled.set(null, false);
    }

    /**
     * Returns the launched activity once the get-started click has moved it to the consent screen.
     * The looper is idled so the fragment swap has happened before any view lookups.
     */
    private static Activity consentScreen() throws Exception {
        Activity activity = Start.launch();
        activity.findViewById(R.id.button_get_started).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Clicks the ClickableSpan that covers the first character of the given phrase in the
     * agreement text. If no span covers that character, getSpans returns an empty array and the
     * [0] lookup throws, so the phrase must be linked.
     */
    private static void tapLink(Activity activity, String text) {
        TextView agreement = (TextView) activity.findViewById(R.id.text_privacy_policy);
        Spanned spanned = (Spanned) agreement.getText();
        int at = spanned.toString().indexOf(text);
        // For a phrase found at index 40, this looks up the spans overlapping the range 40 to 41
        // and clicks the first one, passing the TextView as the clicked widget.
        spanned.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(agreement);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void acceptingThePrivacyTermsWithoutAnAccountOpensTheGallery() throws Exception {
        Activity activity = consentScreen();
        // The sign-in button stays disabled until the privacy box is checked, so the order of the
        // next two clicks matters.
        assertFalse(activity.findViewById(R.id.button_signin).isEnabled());
        activity.findViewById(R.id.check_privacy).performClick();
        activity.findViewById(R.id.button_signin).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(LoopPreference.get().isCfgSetup(activity, "SignInCfg"));
        assertTrue(LoopPreference.get().isCfgSetup(activity, "GenericPrivacyCfg"));
        assertTrue(activity.getFragmentManager().findFragmentByTag("RootFragment")
                instanceof DeviceGalleryNewUIFragment);
    }

    @Test
    public void maybeLaterGoesBackToTheWelcome() throws Exception {
        Activity activity = consentScreen();
        activity.findViewById(R.id.button_maybe_later).performClick();
        ShadowLooper.idleMainLooper();
        // Maybe later leaves the welcome step unmarked, so the root fragment goes back to the
        // welcome screen.
        assertFalse(LoopPreference.get().isCfgSetup(activity, "WelcomeCfg"));
        assertTrue(activity.getFragmentManager().findFragmentByTag("RootFragment")
                instanceof WelcomeFragment);
    }

    @Test
    public void theTermsLinkOpensTheTermsPageOrNamesItsAddressOffline() throws Exception {
        Activity activity = consentScreen();
        tapLink(activity, "terms of service");
        // The terms link starts an activity. Its intent is replayed into WebViewActivity to see
        // which page the web view loads. Only the prefix is checked, because the language value
        // after hl= varies.
        Intent terms = shadowOf(activity).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, terms).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://help.vendor.example/hc/apps/settings/index.php?type=terms&hl="));
        assertEquals("Terms of service", page.getTitle().toString());

        // Clearing the active network makes the device look offline. The privacy link then shows a
        // dialog naming the address instead of starting a page.
        shadowOf((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        tapLink(activity, "privacy policy");
        assertTrue(Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(
                "No data connection. Read it later at www.vendor.example/device-privacy."));
    }
}
