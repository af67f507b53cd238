/*
 * Drives MainActivity for a fixed span of wall-clock time, acting as both the Android host and the
 * user from one loop. Each pass of about 100 ms advances the main looper's clock. runServices then
 * turns the app's start and stop requests into live ServiceControllers, kept in the services map,
 * and reports them to the ActivityManager shadow as running. Once MainService runs, feed passes
 * the next fix line to the LocationManager shadow. The user's steps, typing the id and then
 * turning on each switch, go through shownDialog and turnOn, at most one step every two seconds.
 * At the end print walks the view trees and writes out what they show.
 */
package com.ixdetra.gruzolot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host the way Android does, against the stand-in servers of the README: the
 * manifest's Application class, then the launcher MainActivity (created, started, resumed,
 * visible). Not a test (the README's test command does not run it): it plays only the host's and
 * the user's part. The host runs the main looper in real time, starts and stops the services the
 * app asks for and feeds the fixes of src/example/fixes.txt to the location service, one every
 * 5 s; the user grants the permissions, types app.id into the id dialog and turns on the switches
 * named by app.tracking and app.blackbox. After app.seconds (default 40) it prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Shadow of the single Application; the loop reads its queues of started and stopped service
     * intents and sets its granted permissions.
     */
    private final ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Running services keyed by class name, so a repeated start reuses the same controller and a
     * stop can find it; only runServices changes this map.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        String id = System.getProperty("app.id");
        boolean tracking = Boolean.getBoolean("app.tracking");
        boolean blackBox = Boolean.getBoolean("app.blackbox");
        // Deadline in wall-clock milliseconds: app.seconds times 1000 is added to now, so the
        // default 40 gives now + 40000.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("app.seconds", 40);
        List<String> fixes = new ArrayList<>();
        // Lines starting with # are skipped; the rest are queued in file order for feed.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("app.fixes", "src/example/fixes.txt")))) {
            if (!line.startsWith("#")) {
                fixes.add(line);
            }
        }
        // Granted before setup, so the activity already holds them when it first checks.
        host.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start and resume and makes it visible, all on
        // the paused main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long nextFix = 0;
        long nextStep = 0;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the looper clock 100 ms on and runs whatever falls due; the sleep lets
            // the same span pass in real time, so work on other threads gets time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            // Services are synced on each pass before feeding, so the containsKey check below sees
            // a MainService that this pass's looper work asked for.
            runServices();
            // Fixes are fed only while MainService runs, at most one per 5 s. nextFix starts at 0,
            // so the first fix goes out at once.
            if (services.containsKey("ru.rallerel.gelios.tracker.core.MainService") && !fixes.isEmpty() && System.currentTimeMillis() > nextFix) {
                // remove(0) consumes the line, so each fix is fed once and feeding stops when the
                // list is empty.
                feed(fixes.remove(0));
                nextFix = System.currentTimeMillis() + 5000;
            }
            // the user takes a step every two seconds at most
            Dialog dialog = shownDialog();
            // nextStep moves 2000 ms ahead after every pass that gets past this check, whether or
            // not a step was taken.
            if (System.currentTimeMillis() < nextStep) {
                continue;
            } else if (id != null && dialog != null && dialog.findViewById(android.R.id.edit) != null) {
                System.out.println("user: types " + id + " into the id dialog");
                ((EditText) dialog.findViewById(android.R.id.edit)).setText(id);
                ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
                // Clearing id means the id is typed only once; any later id dialog stays open.
                id = null;
            } else if (tracking && turnOn(activity, R.id.switch_tracker)) {
                // The flag is cleared only when turnOn succeeds, so a locked switch is tried again
                // on each later step until it unlocks.
                tracking = false;
            } else if (blackBox && turnOn(activity, R.id.switch_blackbox)) {
                blackBox = false;
            }
            nextStep = System.currentTimeMillis() + 2000;
        }
        // After the deadline the activity's decor view is printed, followed by any dialog still
        // showing.
        System.out.println("\n==== screen ====");
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("==== dialog ====");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    /**
     * Returns false while the switch is disabled or any dialog is showing, so the step waits.
     * setChecked(true) fires the switch's change listener as a tap would.
     */
    private static boolean turnOn(MainActivity activity, int id) {
        CompoundButton button = (CompoundButton) activity.findViewById(id);
        if (!button.isEnabled() || shownDialog() != null) {
            return false;
        }
        System.out.println("user: turns on " + button.getText());
        button.setChecked(true);
        return true;
    }

    /**
     * Only the latest dialog is checked, and only while it is showing; an older dialog under it
     * does not count.
     */
    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Stops and starts the services the app asks for, as Android does, and lists the running ones. */
    private void runServices() throws ClassNotFoundException {
        // Stops are handled before starts, so a stop and a new start of the same class in one pass
        // destroy the old controller and then build a fresh one.
        for (Intent intent; (intent = host.getNextStoppedService()) != null; ) {
            // A stop for a service never created here is ignored.
            ServiceController<?> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                System.out.println("host: destroys " + intent.getComponent().getClassName());
                service.destroy();
            }
        }
        for (Intent intent; (intent = host.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            // A repeated start of a running service gets only another startCommand and no second
            // create.
            if (service == null) {
                System.out.println("host: creates " + name);
                // Class.forName loads the class named in the intent; asSubclass throws if that
                // class is not a Service.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            // Each start command is delivered with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
        // The running list is rebuilt from the map on every pass and set on the ActivityManager
        // shadow, so a query for running services returns exactly these.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), name);
            running.add(info);
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** A fix from the phone's GPS: latitude;longitude;speed;course;accuracy. */
    private static void feed(String line) {
        // Fields by position: a line "1.5;2.5;10;90;5" gives latitude 1.5, longitude 2.5, speed
        // 10, bearing 90 and accuracy 5. A line with fewer than five fields throws.
        String[] f = line.split(";");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(f[0]));
        location.setLongitude(Double.parseDouble(f[1]));
        location.setSpeed(Float.parseFloat(f[2]));
        location.setBearing(Float.parseFloat(f[3]));
        location.setAccuracy(Float.parseFloat(f[4]));
        // Both timestamps are taken at feed time rather than from the file, so each fix looks
        // current to whoever receives it.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        System.out.println("gps: " + line);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the fix to the listeners registered with the LocationManager
        // shadow.
        shadowOf(manager).simulateLocation(location);
    }

    /** Prints the shown text of a view tree; a row's texts on one line. */
    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton is tested before TextView because it is a subclass of it; a checked,
        // disabled switch prints as "[x] name (locked)".
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            System.out.println(indent + (button.isChecked() ? "[x] " : "[ ] ") + button.getText() + (button.isEnabled() ? "" : " (locked)"));
        } else if (view instanceof TextView) {
            // Empty texts print nothing.
            if (((TextView) view).getText().length() > 0) {
                System.out.println(indent + ((TextView) view).getText());
            }
        } else if (view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL
                && ((ViewGroup) view).getChildCount() == 2 && ((ViewGroup) view).getChildAt(0) instanceof TextView
                && ((ViewGroup) view).getChildAt(1) instanceof TextView) {
            // A horizontal row of exactly two TextViews prints as "label: value" on one line, and
            // its children are not visited again.
            System.out.println(indent + ((TextView) ((ViewGroup) view).getChildAt(0)).getText() + ": " + ((TextView) ((ViewGroup) view).getChildAt(1)).getText());
        } else if (view instanceof ViewGroup) {
            // A group's content description prints as a heading. Its children keep the same
            // indent, because the indent is never increased.
            if (view.getContentDescription() != null) {
                System.out.println(indent + "-- " + view.getContentDescription() + " --");
            }
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
