/*
 * Runs the monitor's timers on a paused main looper and counts the message codes it posts to the
 * given handler. Two periods come from preferences: a 2 s save period and a 10 s post period. Code
 * 4 arrives every second regardless of those settings. Nothing is posted before the first full
 * second after start, and stop removes everything still pending.
 */
package monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import app.session.AppSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StatusMonitorTest {
    @Test
    public void sendsSavePostAndIconMessagesOnTheirPeriodsUntilStopped() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppSession.putIntPref(ctx, "location_interval_seconds", 2);
        AppSession.putIntPref(ctx, "location_post_interval_seconds", 10);
        List<Integer> got = new ArrayList<>();
        // The handler records only msg.what, so the test sees which kinds of message arrive and
        // how often.
        StatusMonitor monitor = new StatusMonitor(ctx, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what);
            }
        });
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        monitor.start();

        // At 999 ms nothing has fired, so start posts nothing at once.
        looper.idleFor(Duration.ofMillis(999));
        assertEquals(0, got.size());
        // This brings the total to 20 s: 20/2 = 10 saves, 20/10 = 2 posts and 20/1 = 20 icon
        // ticks, 32 messages in all.
        looper.idleFor(Duration.ofMillis(20000 - 999));
        assertEquals(10, Collections.frequency(got, 1));   // save track point every 2 s
        assertEquals(2, Collections.frequency(got, 2));    // post location every 10 s
        assertEquals(20, Collections.frequency(got, 4));   // GPS icon every 1 s
        assertEquals(32, got.size());

        monitor.stop();
        // A minute after stop the count is still 32, so no repeating message survived the stop.
        looper.idleFor(Duration.ofSeconds(60));
        assertEquals(32, got.size());
    }
}
