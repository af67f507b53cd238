package ru.rallerel.gelios.tracker.core;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watchdog run on a worker thread, one intent at a time: while started, it checks every 30 s that
 * MainService is running and restarts it with the stored connection extras.
 */
public class LoggerService extends IntentService {
    private static final String TAG = "LoggerService";

    /**
     * 30 s in milliseconds (1000 * 30 = 30000).
     */
    private static final int CHECK_SERVICE_INTERVAL = 1000 * 30;

    private Logger logger = LoggerFactory.getLogger(LoggerService.class.getSimpleName());

    public LoggerService() {
        super("LoggerService");
    }

    public LoggerService(String name) {
        super(name);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.debug("LoggerService onCreate");
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        logger.debug("onHandleIntent");

        SharedPreferences pref = getBaseContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Expects a non-null intent with a non-null action; actions other than start, stop and
        // update do nothing.
        final String action = intent.getAction();

        if (action.equals("start")) {
            logger.debug("start");

            final String uid = intent.getStringExtra("uid");
            final String host = intent.getStringExtra("host");
            // Port falls back to 21001 when the extra is absent.
            final int port = intent.getIntExtra("port", 21001);
            final boolean bbox = intent.getBooleanExtra("bbox", false);

            // commit() writes synchronously, so the start flag is stored before the first alarm
            // can fire.
            pref.edit()
                    .putBoolean("start", true)

                    .putString("uid", uid)
                    .putString("host", host)
                    .putInt("port", port)
                    .putBoolean("bbox", bbox)

                    .commit();

            final Intent bintent = new Intent(intent);
            bintent.setAction("update");
            bintent.putExtra("uid", uid);
            bintent.putExtra("host", host);
            bintent.putExtra("port", port);
            bintent.putExtra("bbox", bbox);

            // FLAG_UPDATE_CURRENT puts these extras into the PendingIntent that "stop" may have
            // created already with the stored ones.
            final PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0, bintent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The alarm is one-shot; the "update" branch re-arms it every 30 s while started.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CHECK_SERVICE_INTERVAL, pintent);
        }

        if (action.equals("stop")) {
            logger.debug("stop");

            final String uid = pref.getString("uid", "");
            final String host = pref.getString("host", "");
            final int port = pref.getInt("port", 21001);
            final boolean bbox = pref.getBoolean("bbox", false);

            final Intent bintent = new Intent(intent);
            bintent.setAction("update");
            bintent.putExtra("uid", uid);
            bintent.putExtra("host", host);
            bintent.putExtra("port", port);
            bintent.putExtra("bbox", bbox);

            // The cancel matches the alarm set by "start" because Intent equality ignores extras:
            // the action "update" and the copied component are what must match, together with
            // request code 0.
            final PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0, bintent, 0);
            alarmManager.cancel(pintent);

            pref.edit()
                    .putBoolean("start", false)
                    .commit();
        }

        // Periodic check: restarts MainService if it is not running and reschedules itself
        if (action.equals("update")) {
            // The stored flag ends the chain: once "stop" commits false, a pending alarm fires
            // once more and schedules nothing.
            final boolean started = pref.getBoolean("start", false);
            if (started) {
                logger.debug("update");
                if (!isMyServiceRunning(MainService.class)) {
                    logger.debug("!!!!!!!!!!!!!!!!!LoggerService RESTART!!!!!!!!!!!!!!");
                    final String uid = intent.getStringExtra("uid");
                    final String host = intent.getStringExtra("host");
                    final int port = intent.getIntExtra("port", 21001);
                    final boolean bbox = intent.getBooleanExtra("bbox", false);

                    final Intent sintent = new Intent(getBaseContext(), MainService.class);
                    sintent.putExtra("uid", uid);
                    sintent.putExtra("host", host);
                    sintent.putExtra("port", port);
                    sintent.putExtra("bbox", bbox);

                    startService(sintent);
                }

                // Reuses the incoming "update" intent, so the rescheduled alarm keeps the same
                // PendingIntent identity that "stop" cancels.
                final PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CHECK_SERVICE_INTERVAL, pintent);
            }
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE as the limit lists all running services; matching is by full class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void readLogCat() {
        final StringBuilder log = new StringBuilder();

        try {
            // "logcat -d" dumps the current buffer and exits, so the read loop ends.
            Process process = Runtime.getRuntime().exec(
                    new String[]{"logcat", "-d"});
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()), 4 * 1024);
            final String newLine = System.getProperty("line.separator");
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append(newLine);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void redirectLogcat() {
        String state = Environment.getExternalStorageState();

        boolean isExternalStorageWritable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isExternalStorageWritable = true;
        }

        if (isExternalStorageWritable) {
            final File path = new File(Environment.getExternalStorageDirectory() + "/MyPersonalAppFolder");
            final File log = new File(path + "/log");

            // The millisecond timestamp gives each call its own file.
            final File file = new File(log, "logcat" + System.currentTimeMillis() + ".txt");

            if (!path.exists()) {
                path.mkdir();
            }

            if (!log.exists()) {
                log.mkdir();
            }

            try {
                // Clearing first leaves only new entries in the file; "-f" keeps writing in a
                // separate process.
                Runtime.getRuntime().exec("logcat -c");
                Runtime.getRuntime().exec("logcat -f " + file);
                logger.debug("LoggerService redirect");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
