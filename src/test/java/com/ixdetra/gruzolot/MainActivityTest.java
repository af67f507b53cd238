/*
 * Runs MainActivity under Robolectric against an ApiServer started fresh for each test, with
 * MainPref's API and auth URLs pointed at it. The tests check what the screen, MainPref, toasts,
 * dialogs and requested service starts show. Host supplies looper stepping, permission grants,
 * service starting and local broadcasts; the helpers here read views, dialogs and the activity's
 * private snack field. Tests that depend on a server answer poll with waitFor, because the answers
 * arrive off the main thread; the others only step the looper with run.
 */
package com.ixdetra.gruzolot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixdetra.gruzolot.restapi.ApiModule;
import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.rallerel.gelios.tracker.core.MainService;
import ru.rallerel.gelios.tracker.core.model.Position;

import stubs.servers.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Host {
    /**
     * An id the tests expect the API to accept; once it is entered, MainPref.id is expected to
     * become 1001.
     */
    private static final String KNOWN_ID = "356938035643809";
    private ApiServer api;

    @Before
    public void startApi() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back for the URLs below.
        api = ApiServer.start(0, "stubs/servers/units.txt");
        MainPref.INSTANCE.setAuthUrl("http://127.0.0.1:" + api.getPort() + "/");
        // Both URLs end in a slash, which Retrofit requires of a base URL.
        MainPref.INSTANCE.setApiUrl("http://127.0.0.1:" + api.getPort() + "/api/");
    }

    @After
    public void stopApi() {
        api.close();
    }

    /**
     * setup() takes the activity to resumed and visible; run(100) then lets its posted work run.
     */
    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(100);
        return activity;
    }

    /** Token and device id stored by an earlier start. */
    private void registered() {
        // Both values are written before launch, so the activity finds them when it is created.
        MainPref.INSTANCE.setToken("token");
        MainPref.INSTANCE.setUniqueId(KNOWN_ID);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static CompoundButton button(MainActivity activity, int id) {
        return (CompoundButton) activity.findViewById(id);
    }

    /**
     * Returns null once the latest dialog has been dismissed.
     */
    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void enterId(String id) {
        // Requires the id dialog to be showing; run(100) afterwards lets the click's work start.
        Dialog dialog = shownDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(id);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
    }

    private static Snackbar snackbar(MainActivity activity) throws Exception {
        // Reads MainActivity's private snack field by reflection; renaming that field makes
        // getDeclaredField throw NoSuchFieldException.
        Field snack = MainActivity.class.getDeclaredField("snack");
        snack.setAccessible(true);
        return (Snackbar) snack.get(activity);
    }

    private static String snackbarText(MainActivity activity) throws Exception {
        Snackbar snackbar = snackbar(activity);
        // Null while no snackbar exists, so a waitFor on the text keeps polling instead of
        // failing.
        return snackbar == null ? null : ((TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /** The last start of that service that the app asked for. */
    private static Intent lastStart(Class<?> service) {
        // Drains the whole started-service queue, so any other start in it cannot be read from the
        // queue afterwards.
        Intent last = null;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                last = intent;
            }
        }
        return last;
    }

    /**
     * Time is in seconds here, matching the now that the launch test computes.
     */
    private static Position position(long time, double latitude, boolean sent) {
        Position position = new Position();
        position.setTime(time);
        position.setLatitude(latitude);
        position.setSend(sent);
        return position;
    }

    @Test
    public void launchShowsTheTitleTheTabsAndTheStoredState() {
        registered();
        // Seconds, so now - 90000 is 25 hours back, and now - 60 and now - 30 are one minute and
        // half a minute back. The newest position is 55.2, sent; of the two unsent ones, one is
        // over a day old.
        final long now = System.currentTimeMillis() / 1000;
        // The transaction commits before launch, so the activity can read all three positions when
        // it is created.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.copyToRealmOrUpdate(position(now - 90000, 54.0, false));
            realm.copyToRealmOrUpdate(position(now - 60, 55.1, false));
            realm.copyToRealmOrUpdate(position(now - 30, 55.2, true));
        });
        MainActivity activity = launch();

        assertEquals("Last location", activity.getSupportActionBar().getTitle());
        TabHost tabs = (TabHost) activity.findViewById(R.id.tabHost);
        // Three tab contents; on launch the first tab is current and gives the action bar its
        // title.
        assertEquals(3, tabs.getTabContentView().getChildCount());
        assertEquals("tab_last_location", tabs.getCurrentTabTag());
        assertEquals("55.2", text(activity, R.id.text_latitude));
        assertEquals("1", text(activity, R.id.text_blackbox_counter));
        assertEquals("1", text(activity, R.id.text_messages_counter));
        assertEquals(KNOWN_ID, text(activity, R.id.text_device_id));
        assertFalse(button(activity, R.id.switch_tracker).isChecked());
        assertFalse(button(activity, R.id.cb_status).isChecked());
    }

    @Test
    public void theTokenFromTheApiIsStoredAndTheIdDialogOpens() throws Exception {
        MainActivity activity = launch();
        // Nothing is stored, so the launch must fetch a token and then open the id dialog; both
        // are polled because the token answer arrives off the main thread.
        waitFor(10000, () -> !MainPref.INSTANCE.getToken().isEmpty() && shownDialog() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_container).getVisibility());
        assertFalse(button(activity, R.id.switch_tracker).isEnabled());
    }

    @Test
    public void tokenErrorsShowTheirMessageAndRepeatAsksAgain() throws Exception {
        // A one-element array, so the handler lambda can read each new answer the loop puts in.
        final String[] answer = {"{\"error\":8}"};
        // Bound to loopback; port 0 picks a free port, and backlog 0 uses the system default.
        HttpServer auth = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        auth.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes();
            // The body's length is sent as Content-Length before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        auth.start();
        String authUrl = "http://127.0.0.1:" + auth.getAddress().getPort() + "/";
        MainPref.INSTANCE.setAuthUrl(authUrl);
        try {
            MainActivity activity = launch();
            // The first answer, error 8, is expected to show as "Invalid device id".
            waitFor(10000, () -> "Invalid device id".equals(snackbarText(activity)));
            // Each case sets the next answer and then clicks the snackbar's action to retry. A
            // null answer instead switches to a .invalid host name, which never resolves, so the
            // request fails outright.
            String[][] cases = {
                    {"{\"error\":9}", "Device not registered"},
                    {"{\"error\":4,\"data_error\":\"Access denied\"}", "Access denied"},
                    {"{\"token\":\"\"}", "Device not approved"},
                    {null, "Service unavailable"},
            };
            for (String[] errorCase : cases) {
                answer[0] = errorCase[0];
                MainPref.INSTANCE.setAuthUrl(errorCase[0] == null ? "http://unknown.invalid/" : authUrl);
                snackbar(activity).getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
                waitFor(10000, () -> errorCase[1].equals(snackbarText(activity)));
            }
            // No case leaves a token stored, including the fourth case, whose answer carries an
            // empty token.
            assertTrue(MainPref.INSTANCE.getToken().isEmpty());
        } finally {
            // Stopped in finally, so a failing case does not leave the port bound.
            auth.stop(0);
        }
    }

    @Test
    public void anAcceptedIdIsStoredAndUnlocksTheSwitches() throws Exception {
        MainActivity activity = launch();
        waitFor(10000, () -> shownDialog() != null);
        enterId(KNOWN_ID);
        // Polled because the API's answer, the unit id 1001, arrives off the main thread.
        waitFor(10000, () -> "1001".equals(MainPref.INSTANCE.getId()));
        // One more looper pass lets the screen update after the id is stored.
        run(100);
        assertEquals(KNOWN_ID, MainPref.INSTANCE.getUniqueId());
        assertEquals(KNOWN_ID, text(activity, R.id.text_device_id));
        assertTrue(button(activity, R.id.switch_tracker).isEnabled());
        assertTrue(button(activity, R.id.switch_blackbox).isEnabled());
    }

    @Test
    public void unknownIdsAndOtherUnitTypesShowTheAlertAndKeepTheSwitchesLocked() throws Exception {
        MainActivity activity = launch();
        waitFor(10000, () -> shownDialog() != null);
        // Both ids, an empty one and a second number, are expected to bring up NoIdAlertDialog.
        for (String id : new String[]{"", "861230043907626"}) {
            Dialog idDialog = shownDialog();
            enterId(id);
            waitFor(10000, () -> shownDialog() instanceof NoIdAlertDialog);
            assertEquals("", text(activity, R.id.text_device_id));
            assertEquals("", MainPref.INSTANCE.getId());
            assertFalse(button(activity, R.id.switch_tracker).isEnabled());

            shownDialog().dismiss();
            run(100);
            // Dismissing the alert must leave the same id dialog instance showing, not a new one.
            assertTrue(idDialog == shownDialog());
        }
    }

    @Test
    public void theTrackingSwitchStartsTheServiceOnlyWithLocationPermission() {
        registered();
        MainActivity activity = launch();
        CompoundButton tracker = button(activity, R.id.switch_tracker);
        // With no location permission granted, the switch is expected to flip back off and leave
        // switchService false.
        tracker.setChecked(true);
        run(100);
        assertFalse(tracker.isChecked());
        assertFalse(MainPref.INSTANCE.getSwitchService());
        assertEquals("Location permission rejected", ShadowToast.getTextOfLatestToast());

        // Fine location alone is enough to start tracking.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        tracker.setChecked(true);
        run(100);
        assertTrue(MainPref.INSTANCE.getSwitchService());
        assertEquals("Tracking started", ShadowToast.getTextOfLatestToast());
        // The first start queued is MainService. No step in this test sets host or port, so the
        // extras carry MainPref's values.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MainService.class.getName(), start.getComponent().getClassName());
        assertEquals(KNOWN_ID, start.getStringExtra("uid"));
        assertEquals("127.0.0.1", start.getStringExtra("host"));
        assertEquals(21001, start.getIntExtra("port", 0));
        // NotifyService is started as well; lastStart drains the rest of the queue to find it.
        assertNotNull(lastStart(NotifyService.class));

        tracker.setChecked(false);
        run(100);
        assertEquals("Tracking stopped", ShadowToast.getTextOfLatestToast());
        // Unchecking the switch asks for MainService to stop, which shows up in the
        // stopped-service queue.
        assertEquals(MainService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theBlackBoxSwitchRestartsTheServiceWithStoragePermission() {
        registered();
        // switchService is stored as true and location is granted, so the launch itself starts
        // MainService without the black box.
        MainPref.INSTANCE.setSwitchService(true);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch();
        // The default of true makes this assert fail if the extra is missing; the default of false
        // below works the same way.
        assertFalse(lastStart(MainService.class).getBooleanExtra("bbox", true));
        CompoundButton blackBox = button(activity, R.id.switch_blackbox);
        // Reset, so the toast read below comes from the black-box switch and not from the launch.
        ShadowToast.reset();
        blackBox.setChecked(true);
        run(100);
        assertFalse(blackBox.isChecked());
        assertEquals("Write external storage denied", ShadowToast.getTextOfLatestToast());

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        blackBox.setChecked(true);
        run(100);
        assertTrue(MainPref.INSTANCE.getSwitchBlackBox());
        assertTrue(lastStart(MainService.class).getBooleanExtra("bbox", false));
    }

    /**
     * Six events within 50 ms along y = 400: down, four evenly spaced moves, then up. From 700 to
     * 100 the moves land at x = 550, 400, 250 and 100.
     */
    private static void fling(MainActivity activity, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        for (int i = 1; i <= 4; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 400, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, toX, 400, 0));
    }

    @Test
    public void aFlingMovesToTheNextOrPreviousTab() {
        registered();
        MainActivity activity = launch();
        TabHost tabs = (TabHost) activity.findViewById(R.id.tabHost);
        // A right-to-left fling should move to the next tab, and left-to-right back to the
        // previous one.
        fling(activity, 700, 100);
        assertEquals(1, tabs.getCurrentTab());
        assertEquals("History", activity.getSupportActionBar().getTitle());
        assertNotNull(tabs.getCurrentView().getAnimation());
        fling(activity, 100, 700);
        assertEquals(0, tabs.getCurrentTab());
        assertEquals("Last location", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void theInfoNotificationOpensTheScreen() {
        registered();
        MainActivity activity = launch();
        activity.createInfoNotification("Unit approved");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(777);
        assertEquals("Unit approved", shadowOf(notification).getContentText());
        // The content intent must lead back to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void notifyServiceKeepsAndReportsTheSessionStatus() throws Exception {
        // The token is fetched blocking from the test server, not a fixed string, so setStatus
        // below is sent with a token that server issued.
        MainPref.INSTANCE.setToken(ApiModule.getInstance().getAuthApi().getUnitToken().toBlocking().first().get("token").getAsString());
        MainPref.INSTANCE.setUniqueId(KNOWN_ID);
        MainPref.INSTANCE.setId("1001");
        MainPref.INSTANCE.setSwitchService(true);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch();
        // Host creates services only on request, so the start that the launch queued is built
        // here.
        startService(NotifyService.class);

        // The NETWORK_PROVIDER flags and the session extra match NotifyService's filter; sendLocal
        // sets the action to the package name.
        sendLocal(new Intent().setFlags(MainService.NETWORK_PROVIDER).putExtra("session", "opened"));
        // Polled until the server records status 1 for unit 1001.
        waitFor(10000, () -> "1".equals(api.getProperty("1001", "status")));
        assertTrue(MainPref.INSTANCE.getNetworkStatus());
        // The activity's status check box follows the same session state.
        assertTrue(button(activity, R.id.cb_status).isChecked());

        button(activity, R.id.switch_tracker).setChecked(false);
        run(100);
        // Destroying NotifyService here runs its onDestroy, which reports false; the server
        // records that as status 0.
        stopServicesAskedFor();
        waitFor(10000, () -> "0".equals(api.getProperty("1001", "status")));
        assertFalse(MainPref.INSTANCE.getNetworkStatus());
    }
}
