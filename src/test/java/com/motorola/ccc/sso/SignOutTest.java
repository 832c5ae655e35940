/*
 * Signs up and verifies an account, then signs out from the settings screen. The test checks that
 * the account's server sessions drop to zero and that the local account is removed. The user id is
 * read before sign-out, because the account is gone afterwards.
 */
package com.motorola.ccc.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.ui.MainSettingsActivity;
import com.motorola.cloudstub.AccountsApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 5: signing out from the account screen ends the server session and removes the account. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest extends AccountTest {

    @Test
    public void signOutUnlinksThePhoneAndRemovesTheAccount() throws Exception {
        Application app = Flow.start();
        MotoAccount account = Flow.signUpHere(app, "gus@example.com");
        Flow.verify(app, account);
        String userId = account.getUserId();
        // Verification leaves at least one server session for this user, so the zero checked at
        // the end shows the sign-out ended it.
        assertTrue(AccountsApi.sessions(userId) > 0);

        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class,
                MotoAccountManager.get(app).newAccountSettingsIntent()).setup().get();
        settings.findViewById(R.id.sign_out_button).performClick();
        // Confirms the sign-out dialog; the removal itself completes later, so the wait below
        // polls for it.
        Flow.tapOk(settings, null);
        Flow.waitFor("the sign-out", () -> MotoAccountManager.get(app).getAccount() == null);
        assertEquals(0, AccountsApi.sessions(userId));
    }
}
