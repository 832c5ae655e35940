/*
 * Signs in with e-mail and password on the login screen reached from the add-account activity. It
 * checks that a wrong password leaves no account and that the right one completes the flow with
 * RESULT_OK. It also checks that a fifth wrong attempt locks the account, so that even the right
 * password is refused. open() sets the three fields and must run before signIn or signInWrong.
 */
package com.motorola.ccc.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.ui.CreateAccountActivity;
import com.motorola.ccc.sso.ui.MultiProviderLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2: sign in with e-mail and password; wrong passwords are refused, then lock the account. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AccountTest {

    /**
     * Set by open: the add-account activity, the screen walker started from it, and the login
     * screen it reaches.
     */
    private Activity mCreate;
    private Flow.Screens mScreens;
    private MultiProviderLoginActivity mLogin;

    private void open(Application app) throws Exception {
        mCreate = Robolectric.buildActivity(CreateAccountActivity.class,
                MotoAccountManager.get(app).newCreateAccountIntent(null, null, false)).setup().get();
        mScreens = new Flow.Screens(mCreate);
        mLogin = mScreens.until(MultiProviderLoginActivity.class);
    }

    private void signIn(String email, String password) {
        ((EditText) mLogin.findViewById(R.id.email)).setText(email);
        ((EditText) mLogin.findViewById(R.id.password_editor).findViewById(R.id.password))
                .setText(password);
        mLogin.findViewById(R.id.moto_sign_in_button).performClick();
    }

    /** Signs in with a wrong password and waits for the refusal on the screen. */
    private void signInWrong(String email) throws Exception {
        TextView error = mLogin.findViewById(R.id.moto_sign_in_error);
        // The error text is cleared first, so the wait below sees this attempt's refusal and not
        // text left from an earlier one.
        error.setText(null);
        signIn(email, "Wrong1234");
        Flow.waitFor("the sign-in error", () -> error.getText().length() > 0);
        assertEquals(mLogin.getString(R.string.motoid_inline_error_wrong_credentials),
                error.getText().toString());
    }

    @Test
    public void wrongPasswordIsRefusedThenTheRightOneSignsIn() throws Exception {
        Application app = Flow.start();
        Flow.signUpElsewhere("bea@example.com", "Right1234");
        open(app);

        signInWrong("bea@example.com");
        assertNull(MotoAccountManager.get(app).getAccount());

        signIn("bea@example.com", "Right1234");
        // The predicate never holds, so the assertion depends on until returning the activity the
        // flow ends on, which must be the add-account screen.
        assertEquals(mCreate, mScreens.until(a -> false));
        assertEquals(Activity.RESULT_OK, shadowOf(mCreate).getResultCode());
        assertEquals("bea@example.com", MotoAccountManager.get(app).getAccount().getLogin());
    }

    @Test
    public void repeatedWrongPasswordsLockTheAccount() throws Exception {
        Application app = Flow.start();
        Flow.signUpElsewhere("cid@example.com", "Right1234");
        open(app);
        // The loop runs for i = 1 to 4, giving four refused attempts; the fifth wrong one below is
        // what raises the locked dialog.
        for (int i = 1; i < 5; i++) {
            signInWrong("cid@example.com");
        }

        signIn("cid@example.com", "Wrong1234");
        Flow.tapOk(mLogin, mLogin.getString(R.string.motoid_error_account_locked_nocode));
        // Once the account is locked, the right password shows the same locked message, and no
        // account is stored.
        signIn("cid@example.com", "Right1234");
        Flow.tapOk(mLogin, mLogin.getString(R.string.motoid_error_account_locked_nocode));
        assertNull(MotoAccountManager.get(app).getAccount());
    }
}
