/*
 * Checks the account provider's call interface at the authority formed from the package name plus
 * ".sso.MotorolaAccountApi". getAccountData returns the login e-mail under the key passed as the
 * argument, with no value before anyone signs up, and getSupportedProviders returns "Motorola".
 */
package com.motorola.ccc.sso;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: other code reads the account through the provider, at the authority blur's AccountHelper uses. */
@RunWith(RobolectricTestRunner.class)
public class ExternalApiTest extends AccountTest {
    /**
     * Passed as the call's arg and also used as the bundle key read back.
     */
    private static final String LOGIN_KEY = "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL";

    @Test
    public void providerGivesTheAccountDataAndProviders() throws Exception {
        Application app = Flow.start();
        Uri uri = Uri.parse("content://" + app.getPackageName() + ".sso.MotorolaAccountApi");
        Bundle none = app.getContentResolver().call(uri, "getAccountData", LOGIN_KEY, null);
        // Before sign-up the returned bundle exists but holds no value for the key.
        assertEquals(null, none.getString(LOGIN_KEY));

        Flow.signUpHere(app, "hal@example.com");
        Bundle data = app.getContentResolver().call(uri, "getAccountData", LOGIN_KEY, null);
        assertEquals("hal@example.com", data.getString(LOGIN_KEY));
        Bundle providers = app.getContentResolver().call(uri, "getSupportedProviders", null, null);
        assertEquals("Motorola", providers.getString("providers"));
    }
}
