/*
 * Replaces the notification factory's static executor with ClockExecutor. Its futures measure
 * timed waits against SystemClock.uptimeMillis, which Robolectric controls. The test starts a send
 * and waits until the client is blocked in that timed wait. It then advances the clock by 300 s,
 * and the listener must receive TIMEOUT.
 */
package com.motorola.notification.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.motorola.ccc.sso.AccountTest;
import com.motorola.ccc.sso.Flow;
import com.motorola.notification.client.channel.SendNotifChannel;
import com.motorola.notification.client.impl.NotifFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Job 12's error path: the send waits up to 300 s for the web-service reply (a timed
 * Future.get on the client's executor), then reports TIMEOUT.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifTimeoutTest extends AccountTest {

    /**
     * The client's executor whose timed waits run on Robolectric's clock, so the test moves time
     * on instead of waiting 300 s.
     */
    static final class ClockExecutor extends ThreadPoolExecutor {
        /**
         * Released when the first timed get begins, which tells the test the client is now
         * waiting.
         */
        final CountDownLatch mWaiting = new CountDownLatch(1);

        ClockExecutor() {
            // Two fixed threads with an unbounded queue. Idle threads are kept for 60 s.
            super(2, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }

        /**
         * Only Callable submissions come through this overload. A Runnable submitted with a result
         * uses the other newTaskFor, whose get is not clock-aware.
         */
        @Override
        protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
            return new FutureTask<T>(callable) {
                // The deadline is taken on the controlled clock. A 300 s timeout read at uptime
                // 5,000 ms gives an end of 305,000 ms.
                @Override
                public T get(long timeout, TimeUnit unit)
                        throws InterruptedException, ExecutionException, TimeoutException {
                    long end = SystemClock.uptimeMillis() + unit.toMillis(timeout);
                    mWaiting.countDown();
                    // Each round waits 10 real ms on the real future and returns as soon as a
                    // result is ready. The controlled clock only moves when the test advances it,
                    // so this loops until then.
                    while (SystemClock.uptimeMillis() < end) {
                        try {
                            return super.get(10, TimeUnit.MILLISECONDS);
                        } catch (TimeoutException notYet) {
                            // the clock has not reached the end
                        }
                    }
                    // Thrown the same way a real timed get would, so the client's timeout path
                    // runs.
                    throw new TimeoutException();
                }
            };
        }
    }

    @Test
    public void aSendWithNoReplyIn300sTimesOut() throws Exception {
        Application app = Flow.start();
        String phone = NotifClientTest.registered(app, "lou@example.com");
        ClockExecutor clock = new ClockExecutor();
        // A static field, set with a null target. It must be replaced before the send starts, or
        // the client waits on its own executor.
        Field executor = NotifFactory.class.getDeclaredField("mExecutor");
        executor.setAccessible(true);
        executor.set(null, clock);

        app.startService(new Intent(app, SendNotifChannel.class).putExtra("msgid", 8)
                .putExtra("appid", "omni").putExtra("toDevices", new String[] {phone})
                .putExtra("pkgName", "x").putExtra("appType", NotifClientTest.APP_TYPE)
                .putExtra("payload", "steps:200"));
        // the channel starts; the cloud's proxy, which the request starts, is not run yet
        Flow.pump();
        // Waits up to 10 real seconds until the client has entered its timed get. Advancing the
        // clock earlier would leave the deadline to be computed after the jump.
        assertTrue(clock.mWaiting.await(10, TimeUnit.SECONDS));
        // Moves uptime forward by 300 s, which reaches the deadline and lets the polling loop fall
        // through to TIMEOUT.
        ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);

        Flow.waitFor("the send result", () -> !NotifClientTest.Listener.sSent.isEmpty());
        assertEquals(NotifResult.ErrorCode.TIMEOUT, NotifClientTest.Listener.sSent.get(0).getErrorCode());
    }
}
