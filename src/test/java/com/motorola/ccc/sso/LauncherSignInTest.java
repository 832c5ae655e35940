/*
 * Drives the launcher's sign-in button on a phone that already has a Google account, then checks
 * the Moto ID left behind. The test follows the screens the click opens until control is back on
 * the launcher and the app reports a signed-in user. It then opens the account entry from the
 * drawer, which shows the same login.
 */
package com.motorola.ccc.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.loop.Start;
import com.motorola.loop.util.LoopPreference;
import com.motorola.targetnotif.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 8 (and job 1 with a Google account): the launcher's sign-in step creates a Moto ID from the
 * phone's Google account and ends signed in, with the account in Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherSignInTest extends AccountTest {

    @Test
    public void signInStepCreatesAMotoIdFromTheGoogleAccount() throws Exception {
        Application app = Flow.start();
        Flow.addGoogleAccount(app);
        LoopPreference.get().setupCfg(app, "WelcomeCfg", true);
        Activity launcher = Start.launch();

        launcher.findViewById(R.id.button_signin).performClick();
        // Both conditions must hold together: reaching the launcher again is not enough until the
        // sign-in preference has also turned true.
        new Flow.Screens(launcher).until(a -> a == launcher && LoopPreference.get().isSignedIn(app));

        MotoAccount account = MotoAccountManager.get(app).getAccount();
        assertEquals(Flow.GOOGLE_EMAIL, account.getLogin());
        assertEquals(MotoAccount.Provider.Google, account.getProvider());
        assertTrue(account.isVerified());
        ListView drawer = launcher.findViewById(R.id.left_drawer);
        // Clicks position 3, the fourth drawer row, with id 3. Moving the account entry in the
        // drawer means changing both numbers.
        drawer.performItemClick(null, 3, 3);
        Flow.pump();
        TextView shown = launcher.findViewById(R.id.account);
        assertEquals(Flow.GOOGLE_EMAIL, shown.getText().toString());
    }
}
