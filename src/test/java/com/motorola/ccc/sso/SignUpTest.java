/*
 * Creates a Moto ID from the add-account screen through the e-mail sign-up form. openCreate builds
 * the add-account activity, a Flow.Screens walker follows it to the login screen, and openSignUp
 * moves on to the sign-up form, which fill completes and submits. A successful sign-up returns
 * RESULT_OK with an unverified Motorola account. An address already registered is refused inline
 * on the e-mail field, and no account is stored.
 */
package com.motorola.ccc.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.ui.CreateAccountActivity;
import com.motorola.ccc.sso.ui.MultiProviderLoginActivity;
import com.motorola.ccc.sso.ui.motorola.SignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: a new Moto ID with e-mail and password, from the add-account screen. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends AccountTest {

    /**
     * Presses the sign-up button on the login screen, then follows the screens until the sign-up
     * form is in front.
     */
    private static SignUpActivity openSignUp(Flow.Screens screens) throws Exception {
        screens.until(MultiProviderLoginActivity.class)
                .findViewById(R.id.moto_sign_up_button).performClick();
        return screens.until(SignUpActivity.class);
    }

    /**
     * Always enters the name Ann Lee and the password Secret123, so only the e-mail address
     * differs between tests; it also submits the form.
     */
    private static void fill(SignUpActivity up, String email) {
        ((EditText) up.findViewById(R.id.name)).setText("Ann Lee");
        ((EditText) up.findViewById(R.id.email)).setText(email);
        ((EditText) up.findViewById(R.id.password_editor).findViewById(R.id.password))
                .setText("Secret123");
        up.findViewById(R.id.sign_up_button).performClick();
    }

    private static Activity openCreate(Application app) {
        return Robolectric.buildActivity(CreateAccountActivity.class,
                MotoAccountManager.get(app).newCreateAccountIntent(null, null, false)).setup().get();
    }

    @Test
    public void signUpCreatesAnUnverifiedMotoId() throws Exception {
        Application app = Flow.start();
        Activity create = openCreate(app);
        Flow.Screens screens = new Flow.Screens(create);
        SignUpActivity up = openSignUp(screens);
        fill(up, "ann.lee@example.com");
        // Confirms the dialog shown after sign-up, which lets the flow return to the add-account
        // screen.
        Flow.tapOk(up, null);

        assertEquals(create, screens.until(a -> false));
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        MotoAccount account = MotoAccountManager.get(app).getAccount();
        assertEquals("ann.lee@example.com", account.getLogin());
        assertEquals(MotoAccount.Provider.Motorola, account.getProvider());
        assertEquals("Ann Lee", account.getUserName());
        // An e-mail sign-up is not verified until its mail link is opened.
        assertFalse(account.isVerified());
    }

    @Test
    public void aTakenAddressIsRefusedOnTheEmailField() throws Exception {
        Application app = Flow.start();
        // Registers the address on the server first, so the sign-up on this device collides with
        // it.
        Flow.signUpElsewhere("taken@example.com", "Other123");
        Flow.Screens screens = new Flow.Screens(openCreate(app));
        SignUpActivity up = openSignUp(screens);
        fill(up, "taken@example.com");

        TextView error = up.findViewById(R.id.email_error);
        // The refusal arrives asynchronously, so the test waits for the e-mail field's error text
        // to appear.
        Flow.waitFor("the e-mail error", () -> error.getText().length() > 0);
        assertEquals(up.getString(R.string.motoid_inline_error_email_already_taken), error.getText().toString());
        assertNull(MotoAccountManager.get(app).getAccount());
    }
}
