/*
 * Checks LoggerService in its role of restarting MainService. Tracking is started through the
 * host, and the LoggerService intents that MainService queued are handled in order. This leaves an
 * alarm about 30 s ahead that holds an "update" intent. Handling that update starts MainService
 * with its saved extras only while MainService is not listed as running, and keeps an alarm set.
 * After a "stop" intent, no alarm remains and an update starts nothing.
 */
package ru.rallerel.gelios.tracker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ixdetra.gruzolot.Host;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LoggerServiceTest extends Host {
    private void handle(Intent intent) {
        // create() runs onCreate before onHandleIntent is called directly on the test thread, so
        // every effect is visible as soon as handle returns.
        LoggerService service = Robolectric.buildService(LoggerService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    @Test
    public void theWatchdogRestartsTheTrackerWithItsExtrasWhileStarted() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The tracking switch starts MainService with the extras from MainPref
        startTracking("356938035643809", 21002, true);
        long now = System.currentTimeMillis();
        // MainService asked LoggerService to stop, then to start: the host handles them in that order
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(LoggerService.class.getName())) {
                handle(intent);
            }
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must fire within a second of now + 30000; now is read after tracking starts,
        // and the tolerance covers that gap.
        assertTrue(Math.abs(alarm.triggerAtTime - now - 30000) < 1000);

        // MainService is not running: the alarm's update starts it with its extras, and sets the alarm again
        Intent update = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("update", update.getAction());
        handle(update);
        Intent restart = application.getNextStartedService();
        assertEquals(MainService.class.getName(), restart.getComponent().getClassName());
        // The extras must match what startTracking passed in: unit id, port 21002 and the
        // black-box flag.
        assertEquals("356938035643809", restart.getStringExtra("uid"));
        assertEquals("127.0.0.1", restart.getStringExtra("host"));
        assertEquals(21002, restart.getIntExtra("port", 0));
        assertTrue(restart.getBooleanExtra("bbox", false));
        assertNotNull(alarms.peekNextScheduledAlarm());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MainService.class);
        // From here, the activity manager lists MainService as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        handle(update);
        // With MainService running, an update starts nothing but still leaves an alarm scheduled.
        assertNull(application.getNextStartedService());
        assertNotNull(alarms.peekNextScheduledAlarm());

        handle(new Intent(app, LoggerService.class).setAction("stop"));
        // Stop removes every scheduled alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        handle(update);
        // With MainService gone and the watchdog stopped, an update neither restarts it nor sets a
        // new alarm.
        assertNull(application.getNextStartedService());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
