/*
 * Exercises the account settings screen against AccountsApi. It covers resending the verification
 * mail and polling until the account is verified, changing the password and then resetting it by
 * mail, and an ended session that sends the user to the password prompt. Each test starts the app
 * and signs up a fresh address through Flow before opening a screen. Mails are read back with
 * AccountsApi.lastMail, and their links are opened with Flow.openLink.
 */
package com.motorola.ccc.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.ui.MainSettingsActivity;
import com.motorola.ccc.sso.ui.motorola.ChangePasswordActivity;
import com.motorola.ccc.sso.ui.motorola.ConfirmPasswordActivity;
import com.motorola.ccc.sso.ui.motorola.ResetPasswordActivity;
import com.motorola.cloudstub.AccountsApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


/** Job 3: the account screen, the verification mail and the password. */
@RunWith(RobolectricTestRunner.class)
public class ManageAccountTest extends AccountTest {

    /**
     * Builds the settings activity from the manager's own settings intent and runs it through
     * setup, so its views are ready for clicks.
     */
    private static MainSettingsActivity openSettings(Application app) {
        return Robolectric.buildActivity(MainSettingsActivity.class,
                MotoAccountManager.get(app).newAccountSettingsIntent()).setup().get();
    }

    @Test
    public void settingsResendTheMailAndPollUntilVerified() throws Exception {
        Application app = Flow.start();
        MotoAccount account = Flow.signUpHere(app, "dan@example.com");
        String firstMail = AccountsApi.lastMail("dan@example.com");
        MainSettingsActivity settings = openSettings(app);
        // A freshly signed-up account is unverified, so the verification panel is showing.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.verification_panel).getVisibility());

        settings.findViewById(R.id.resend_email_button).performClick();
        Flow.tapOk(settings, null);
        String mail = AccountsApi.lastMail("dan@example.com");
        // A different last mail proves the resend sent a new message rather than leaving the
        // sign-up mail in place.
        assertNotEquals(firstMail, mail);

        Flow.openLink(mail);
        // Advances the main looper's clock by ten seconds, so the screen's timed check of the
        // verification status gets a chance to run after the link is opened.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        Flow.waitFor("the verified account", () -> settings.findViewById(R.id.account_panel).getVisibility() == View.VISIBLE);
        assertEquals("dan@example.com", ((TextView) settings.findViewById(R.id.login)).getText().toString());
        assertTrue(account.isVerified());
    }

    @Test
    public void passwordIsChangedThenResetByMail() throws Exception {
        Application app = Flow.start();
        MotoAccount account = Flow.signUpHere(app, "eve@example.com");
        Flow.verify(app, account);
        // The token is captured before the change; a new token is how the test knows the password
        // change went through.
        String token = account.getCachedMotoAuthToken();

        Activity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((EditText) change.findViewById(R.id.current_password_editor).findViewById(R.id.password)).setText("Secret123");
        ((EditText) change.findViewById(R.id.new_password_editor).findViewById(R.id.password)).setText("Newer1234");
        change.findViewById(R.id.change_password_button).performClick();
        // Flow.motoToken is read on each check, so the loop ends once the server has issued a
        // token different from the captured one.
        Flow.waitFor("the new token", () -> !token.equals(Flow.motoToken(account)));

        Intent intent = new Intent(app, ResetPasswordActivity.class).putExtra("login", "eve@example.com");
        Activity reset = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
        ((EditText) reset.findViewById(R.id.email)).setText("eve@example.com");
        reset.findViewById(R.id.send_email_button).performClick();
        Flow.tapOk(reset, null);
        // The reset screen reports RESULT_OK once the mail has been sent and the dialog confirmed.
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        assertTrue(AccountsApi.lastMail("eve@example.com").contains("/reset/"));
    }

    @Test
    public void anEndedSessionAsksForThePassword() throws Exception {
        Application app = Flow.start();
        Flow.signUpHere(app, "fay@example.com");
        // the password is reset from another device, which ends this device's session
        Intent intent = new Intent(app, ResetPasswordActivity.class);
        Activity reset = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
        ((EditText) reset.findViewById(R.id.email)).setText("fay@example.com");
        reset.findViewById(R.id.send_email_button).performClick();
        Flow.tapOk(reset, null);
        // Opening the reset link with a new password sets that password, which ends this device's
        // session.
        Flow.openLink(AccountsApi.lastMail("fay@example.com") + "?password=Other1234");

        MainSettingsActivity settings = openSettings(app);
        // With the session ended, the resend action cannot go through and leads to the password
        // confirmation screen instead.
        settings.findViewById(R.id.resend_email_button).performClick();
        Flow.waitFor("the password screen", () -> {
            Intent next = shadowOf(settings).peekNextStartedActivity();
            // peekNextStartedActivity looks at the next started activity without consuming it, so
            // the check can repeat until the intent appears.
            return next != null && ConfirmPasswordActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }
}
