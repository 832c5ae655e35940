/*
 * Checks the mail-sending broadcast from end to end. A test receiver collects reply broadcasts,
 * and a SEND_EMAIL broadcast carries a request id, a JSON payload and the action to reply on.
 * Flow.waitFor then runs started services and the main looper until a reply arrives. One test
 * signs up and verifies an account first, then expects status 0 and exactly one mail recorded by
 * AccountsApi for that user; the other has no account and expects status -2.
 */
package com.motorola.ccc.cce.email;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.sso.AccountTest;
import com.motorola.ccc.sso.Flow;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.cloudstub.AccountsApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 8: an e-mail sent through the cloud's mail service. */
@RunWith(RobolectricTestRunner.class)
public class EmailServiceTest extends AccountTest {

    /**
     * The test-only action named as responseAction in each request, so the receiver below catches
     * only the service's replies.
     */
    private static final String DONE = "test.email.DONE";

    /** Asks the e-mail service to send payload and returns the result broadcasts. */
    private static List<Intent> send(Application app, String payload) throws Exception {
        List<Intent> results = new ArrayList<>();
        BSUtils.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(DONE));
        // setPackage limits delivery to this app's own receivers, and the three extras name the
        // request, the mail template data and where to send the result.
        app.sendBroadcast(new Intent("com.motorola.ccc.cce.email.action.SEND_EMAIL")
                .setPackage(app.getPackageName()).putExtra("requestId", "r1")
                .putExtra("payload", payload).putExtra("responseAction", DONE));
        // Waiting means pumping: any service the broadcast starts is created and run by Flow, and
        // the wait fails after 30 s if no reply comes.
        Flow.waitFor("the e-mail result", () -> !results.isEmpty());
        return results;
    }

    @Test
    public void anEmailGoesOutThroughTheCloud() throws Exception {
        Application app = Flow.start();
        MotoAccount account = Flow.signUpHere(app, "gil@example.com");
        Flow.verify(app, account);

        Intent result = send(app, "{\"template\":\"welcome\"}").get(0);
        // -9 is only the fallback, so the check fails both when the status extra is missing and
        // when it holds a non-zero code.
        assertEquals(0, result.getIntExtra("status", -9));
        List<JSONObject> sent = AccountsApi.sentEmails(account.getUserId());
        assertEquals(1, sent.size());
        assertEquals("welcome", sent.get(0).getString("template"));
    }

    @Test
    public void withoutAnAccountNothingIsSent() throws Exception {
        Application app = Flow.start();

        // The same request with nobody signed in replies with status -2 instead of 0.
        assertEquals(-2, send(app, "{\"template\":\"welcome\"}").get(0).getIntExtra("status", -9));
    }
}
