package com.motorola.blur.service.blur.pollingmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.JobSchedulerService;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.sso.AccountTest;
import com.motorola.ccc.sso.Flow;
import com.motorola.checkin.uploader.CheckinService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The polling manager as check-in's timer uses it: the timer binds it when the check-in service
 * starts and registers for a tick every check-in interval, which the manager schedules as a job;
 * a network change fans out the connectivity state, and the job polls the app when its time comes.
 */
@RunWith(RobolectricTestRunner.class)
public class PollingManagerTest extends AccountTest {
    private static final String TICK = "com.motorola.checkin.pollingManager";

    @Test
    public void checkinTimerIsPolledOnceItsTimeHasCome() throws Exception {
        Application app = Flow.start();
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(TICK);
        filter.addAction("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);

        // CCE's core starts, then announces the check-in launch; Android hands the core's binder to
        // the check-in timer's bind (Robolectric connects no bind by itself).
        CCEUtils.startCheckinService(app);
        BlurServiceMother mother = Robolectric.buildService(BlurServiceMother.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        Intent bind = CCEUtils.getPollingManagerServiceIntent(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), mother.onBind(bind));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!CheckinService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(CheckinService.class, started).create().startCommand(0, 1);

        // a tick every check-in interval: an hour on this development build, once CCE's settings are in
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        long hour = Duration.ofHours(1).toMillis();
        for (int i = 0; i < 500 && (jobs.getPendingJob(1) == null || jobs.getPendingJob(1).getMinLatencyMillis() > hour); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        JobInfo job = jobs.getPendingJob(1);
        assertEquals("com.motorola.blur.service.blur.pm.alarmintent", job.getExtras().getString("intentAction"));
        assertEquals(hour * 95 / 100, job.getMinLatencyMillis(), 1000);

        // the network comes up before the tick is due: the state fans out, nobody is polled
        networkUp(app);
        assertEquals(1, got.size());
        assertTrue(got.get(0).getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false));

        // an hour on, the system runs the scheduled job: the check-in app gets its tick
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        got.clear();
        Robolectric.buildService(JobSchedulerService.class).create().get().onStartJob(new JobParameters(
                null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(TICK, got.get(0).getAction());
        assertEquals("com.motorola.checkin", got.get(0).getStringExtra("com.motorola.blur.service.blur.pm.appsecret"));
    }

    private static void networkUp(Application app) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
