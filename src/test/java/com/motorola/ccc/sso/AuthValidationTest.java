/*
 * Drives background account validation and account removal through MotoAccountManager; AccountTest
 * resets the singletons around each test. Token expiry is simulated with invalidateMotoAuthToken
 * and validation is started with requestAccountAuthValidation. Flow.waitFor then pumps started
 * services until the expected outcome shows. For a Google sign-in that is a renewed cached token.
 * For a password account it is notification 201, which leads through ReLoginActivity to
 * ConfirmPasswordActivity. When the Google account leaves the phone, the account becomes null.
 */
package com.motorola.ccc.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.client.UserAuthClient;
import com.motorola.ccc.sso.ui.ReLoginActivity;
import com.motorola.ccc.sso.ui.motorola.ConfirmPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 4: background validation refreshes an expired token, or asks the user to sign in again;
 * job 5: the account goes, with a server logout, when its Google account leaves the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthValidationTest extends AccountTest {

    /**
     * The Google account goes onto the phone before login so later steps can change its token or
     * remove it; login runs through pumped services, so the account appears only after waiting.
     */
    private static MotoAccount signInWithGoogle(Application app) throws Exception {
        Flow.addGoogleAccount(app);
        new UserAuthClient(app).loginUser(Flow.GOOGLE_EMAIL, Flow.GOOGLE_TOKEN, MotoAccount.Provider.Google);
        Flow.waitFor("the account", () -> MotoAccountManager.get(app).getAccount() != null);
        return MotoAccountManager.get(app).getAccount();
    }

    @Test
    public void validationRenewsAnExpiredMotoToken() throws Exception {
        Application app = Flow.start();
        MotoAccount account = signInWithGoogle(app);
        // Kept so that the test can show validation produced a different Moto token.
        String token = Flow.motoToken(account);
        // Google's authenticator has a newer token by now
        AccountManager.get(app).setAuthToken(new android.accounts.Account(Flow.GOOGLE_EMAIL, "com.google"),
                Flow.GOOGLE_SCOPES, "google-token-2");
        // Marks the cached Moto token invalid, which gives the validation request something to
        // renew.
        account.invalidateMotoAuthToken();

        MotoAccountManager.get(app).requestAccountAuthValidation();
        // The validity check throws checked exceptions, which a BooleanSupplier can't, so any
        // failure is rethrown as an AssertionError that fails the test.
        Flow.waitFor("a renewed token", () -> {
            try {
                return account.isCachedMotoAuthTokenValid();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertNotEquals(token, Flow.motoToken(account));
        // The cached provider token is now google-token-2, the one set in AccountManager after
        // login, not google-token-1 from the login itself.
        assertEquals("google-token-2", account.getCachedProviderAuthToken());
    }

    @Test
    public void anExpiredPasswordAccountAsksToSignInAgain() throws Exception {
        Application app = Flow.start();
        MotoAccount account = Flow.signUpHere(app, "gil@example.com");
        Flow.verify(app, account);
        account.invalidateMotoAuthToken();

        // For an e-mail and password account, the same request ends in notification 201 rather
        // than a new token.
        MotoAccountManager.get(app).requestAccountAuthValidation();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Flow.waitFor("the sign-in notification", () -> shadowOf(nm).getNotification(201) != null);
        Notification n = shadowOf(nm).getNotification(201);
        // The notification's content intent is read back through the shadow PendingIntent to find
        // which activity it opens.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ReLoginActivity.class.getName(), open.getComponent().getClassName());

        Activity relogin = Robolectric.buildActivity(ReLoginActivity.class, open).setup().get();
        // ReLoginActivity, set up with that intent, at once starts ConfirmPasswordActivity for a
        // result.
        Intent next = shadowOf(relogin).getNextStartedActivityForResult().intent;
        assertEquals(ConfirmPasswordActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void removingTheGoogleAccountSignsOut() throws Exception {
        Application app = Flow.start();
        MotoAccount account = signInWithGoogle(app);
        assertNotNull(account);

        // Removing the accounts sends no notice by itself; the LOGIN_ACCOUNTS_CHANGED broadcast
        // that follows is what triggers the sign-out.
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        Flow.waitFor("the sign-out", () -> MotoAccountManager.get(app).getAccount() == null);
        assertNull(MotoAccountManager.get(app).getAccount());
    }
}
