/*
 * Hosts the tracker's main screen: three swipeable tabs showing the last position, stored-message
 * counters and settings, with switches that start or stop MainService and its black-box mode once
 * the needed permission is granted. On resume it reads stored positions from Realm and listens for
 * local broadcasts from the service to keep the tab views current. It makes sure an auth token
 * exists, then a unique ID that the server accepts, before enabling the switches. Token and ID
 * checks run as Rx requests on the IO scheduler and report back on the main thread through dialogs
 * and a snackbar.
 */
package com.ixdetra.gruzolot

import android.Manifest
import android.app.ActivityManager
import android.app.Dialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.NotificationCompat
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import com.cantrowitz.rxbroadcast.RxBroadcast
import com.ixdetra.gruzolot.restapi.ApiModule
import com.ixdetra.gruzolot.restapi.QueryCheckUniqueIdParams
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jakewharton.rxbinding.widget.RxCompoundButton
import com.tbruyelle.rxpermissions.RxPermissions

import io.realm.Realm

import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.abs

import kotlinx.android.synthetic.main.activity_main.*

import org.slf4j.LoggerFactory

import ru.rallerel.gelios.tracker.core.MainService
import ru.rallerel.gelios.tracker.core.model.Position

import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.Subscriptions

class MainActivity : AppCompatActivity(), SettingsDialogFragment.OnChangeUniqueIdListener {
    /**
     * Holds at most one snackbar: showSnackBar dismisses the old one before making a new one, and
     * onPause dismisses it.
     */
    private var snack: Snackbar? = null
    /**
     * Cached ID dialog; onPause dismisses and clears it, so the next requestId builds a fresh one
     * from the ID text shown at that moment.
     */
    private var settingIdDialog: Dialog? = null
    private var alertIdDialog: NoIdAlertDialog? = null

    companion object {
        internal val logger = LoggerFactory.getLogger(MainActivity::class.java.simpleName)
        /**
         * Fling limits in pixels, with velocity in pixels per second, as GestureDetector reports
         * them; see MyGestureDetector.onFling.
         */
        private val SWIPE_MIN_DISTANCE = 200
        private val SWIPE_MAX_OFF_PATH = 200
        private val SWIPE_THRESHOLD_VELOCITY = 200
        private fun createTabView(context: Context, tabLayoutId: Int): View {
            // Inflated with no parent, because the view becomes a tab indicator that TabHost
            // attaches itself.
            return LayoutInflater.from(context).inflate(tabLayoutId, null)
        }
    }

    /**
     * Opened in onCreate and closed in onDestroy; onResume and showLastStorage dereference it with
     * !!, so it must not be used outside that span.
     */
    private var storage: Realm? = null
    /**
     * Start as non-null placeholders so the isUnsubscribed checks in onDestroy and
     * stopBroadcastProvider work even if no request was ever made.
     */
    private var subscriptionApiRequest = Subscriptions.empty()
    private var subscriptionApiRequestToken = Subscriptions.empty()
    private var subscriptionBroadcastProvider = Subscriptions.empty()
    private var gestureDetector: GestureDetector? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        // Must come before onResume, which queries this instance.
        storage = Realm.getDefaultInstance()

        // tabs settings
        tabHost.setup()

        // Each tag pairs an indicator layout with a content view already in the activity layout.
        setupTab(R.layout.tab_last_location, R.id.tab_last_location, "tab_last_location")
        setupTab(R.layout.tab_history, R.id.tab_history, "tab_history")
        setupTab(R.layout.tab_settings, R.id.tab_settings, "tab_settings")

        tabHost.setOnTabChangedListener(AnimatedTabHostListener(tabHost, getSupportActionBar()))
        supportActionBar?.setTitle(R.string.last_location)

        // The stored state is set before subscribing because checkedChanges emits the current
        // checked state at once on subscription. That first emission runs the block below, so
        // opening the screen also asks for the permission, re-sends the service settings and shows
        // a toast.
        switch_tracker.isChecked = MainPref.switchService

        // ensure() requests the location permission and turns each switch change into a granted
        // flag. Only a grant stores the new state and starts or stops the service; a refusal
        // forces the switch off.
        RxCompoundButton.checkedChanges(switch_tracker).compose(RxPermissions.getInstance(this).ensure(Manifest.permission.ACCESS_FINE_LOCATION)).subscribe({ isGranted ->
            var msg = ""
            if (isGranted) {
                MainPref.switchService = switch_tracker.isChecked
                notifyMainService()
                msg = if (MainPref.switchService) getString(R.string.service_started) else getString(R.string.service_stopped)
            } else {
                switch_tracker.isChecked = false
                msg = getString(R.string.location_permission_rejected)
            }
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        })

        switch_blackbox.isChecked = MainPref.switchBlackBox

        // Same pattern for black-box mode, which needs external-storage write permission.
        RxCompoundButton.checkedChanges(switch_blackbox).compose(RxPermissions.getInstance(this).ensure(Manifest.permission.WRITE_EXTERNAL_STORAGE)).subscribe({ isGranted ->
            if (isGranted) {
                MainPref.switchBlackBox = switch_blackbox.isChecked
                notifyMainService()
            } else {
                switch_blackbox.isChecked = false
                Toast.makeText(this, "Write external storage denied", Toast.LENGTH_SHORT).show()
            }
        })

        text_device_id.text = MainPref.uniqueId

        device_id_container.setOnClickListener {
            requestId()
        }
        // Shows the last known network state saved in MainPref; live changes arrive through
        // NETWORK_PROVIDER broadcasts.
        cb_status.isChecked = MainPref.networkStatus

        val context = tabHost.context
        val listener = MyGestureDetector()
        // Fed from dispatchTouchEvent, so horizontal flings anywhere on the screen switch tabs.
        gestureDetector = GestureDetector(context, listener)
    }

    private fun showLastPosition(position: Position) {
        try {
            // position.time is in seconds and Date expects milliseconds; for example a time of
            // 1,500 becomes 1,500,000 ms. Any exception leaves the fields already shown as they
            // were.
            text_time.text = SimpleDateFormat.getDateTimeInstance().format(Date(position.time * 1000L))
            text_latitude.text = position.latitude.toString()
            text_longitude.text = position.longitude.toString()
            text_altitude.text = Math.round(position.altitude).toString()
            text_speed.text = position.speed.toString()
            text_course.text = position.bearing.toString()
        } catch (e: Exception) {
        }
    }

    private fun showLastStorage() {
        try {
            // Counts only positions from the last 86,400 seconds (24 hours); with now at 200,000 s
            // the cutoff is 113,600. Unsent positions are the black-box count and sent ones are
            // the messages count.
            val blackbox = storage!!.where(Position::class.java)?.greaterThan("time", System.currentTimeMillis() / 1000 - 86400)
                    ?.equalTo("isSend", false)

            val messages = storage!!.where(Position::class.java)?.greaterThan("time", System.currentTimeMillis() / 1000 - 86400)
                    ?.equalTo("isSend", true)

            text_messages_counter.text = messages?.count().toString()
            text_blackbox_counter.text = blackbox?.count().toString()
        } catch (e: Exception) {
        }
    }

    /**
     * Passes the current MainPref settings to MainService as extras, starts it and NotifyService
     * when tracking is on, and stops both when it is off.
     */
    private fun notifyMainService() {
        // start/stop service

        var intent = Intent(this, MainService::class.java)
                .putExtra("host", MainPref.host)
                .putExtra("port", MainPref.port)
                .putExtra("uid", MainPref.uniqueId)
                .putExtra("bbox", MainPref.switchBlackBox)
                .putExtra("interval", MainPref.interval)
                .putExtra("provider", MainPref.provider)

        if (MainPref.switchService) {

            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
// Loop through the running services
            for (service in activityManager.getRunningServices(Integer.MAX_VALUE)) {
                // If MainService is already running it is stopped first, so the startService below
                // brings it up again with the new extras.
                if (service.service.className == MainService::class.java.canonicalName) {
                    stopService(intent)
                    stopService(Intent(this, MainService::class.java))
                }
            }


            startService(intent)
            startService(Intent(this, NotifyService::class.java))
        } else {
            stopService(intent)
            stopService(Intent(this, NotifyService::class.java))
        }

    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null) gestureDetector?.onTouchEvent(ev)
        // The detector only watches the event; returning super's result keeps normal dispatch to
        // child views, so taps on the switches still work.
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        // The broadcast subscription is not handled here because onPause has already stopped it.
        if (!subscriptionApiRequest.isUnsubscribed) {
            subscriptionApiRequest.unsubscribe()
        }

        if (!subscriptionApiRequestToken.isUnsubscribed) {
            subscriptionApiRequestToken.unsubscribe()
        }

        storage?.close()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Paired with stopBroadcastProvider in onPause, so service updates reach the views only
        // while the screen is in the foreground.
        startBroadcastProvider()

        // Sorted ascending by time, so the last element is the newest position; an empty result
        // leaves the location tab unchanged.
        val result = storage!!.where(Position::class.java).findAllSorted("time")
        if (result.size > 0) {
            val position = result.last()
            showLastPosition(position)
        }

        showLastStorage()

        cb_status.isChecked = MainPref.networkStatus
        checkIdNotEmpty()
    }

    /**
     * The token is checked before the ID because the ID check needs it. When a token is missing,
     * requestToken opens the ID dialog itself on success. If the no-ID alert is still showing, its
     * dismiss listener will open the ID dialog, so it is not opened twice here.
     */
    private fun checkIdNotEmpty() {
        if (MainPref.token.length == 0) {
            unlockControls(false)
            requestToken()
        } else if (MainPref.uniqueId.length == 0) {
            unlockControls(false)
            if (alertIdDialog != null) {
                if (alertIdDialog!!.isShowing) {
                    return
                }
            }
            requestId()
        }
    }

    override fun onPause() {
        super.onPause()
        if (settingIdDialog != null) {
            settingIdDialog!!.dismiss()
            settingIdDialog = null
        }

        stopBroadcastProvider()

        if (snack != null) snack!!.dismiss()
    }

    override fun onStart() {
        super.onStart()
        logger.debug("onStart")

    }

    override fun onStop() {
        super.onStop()
    }

    private fun startBroadcastProvider() {
        // Listens for local broadcasts whose action is the package name; the intent's flags field,
        // not its action, tells which kind of update the service sent.
        subscriptionBroadcastProvider = RxBroadcast
                .fromLocalBroadcast(this, IntentFilter(packageName)).subscribe({ intent ->
            // the intent flags tell which kind of update the service sent
            when (intent.flags) {
                MainService.POSITION_PROVIDER -> if (intent.hasExtra("position")) {
                    val position = intent.getParcelableExtra<Position>("position") as Position
                    showLastPosition(position)
                }

                MainService.STORAGE_PROVIDER -> {

                    // Each counter changes only when its extra is present; the default of 0 is
                    // never used because of the hasExtra checks.
                    if (intent.hasExtra("bboxCount")) text_blackbox_counter.text = intent.getLongExtra("bboxCount", 0).toString()
                    if (intent.hasExtra("sendCount")) text_messages_counter.text = intent.getLongExtra("sendCount", 0).toString()
                }
                MainService.NETWORK_PROVIDER -> {
                    val session = intent.getStringExtra("session")
                    if (session != null) {
                        logger.debug("Changed network status: " + session)
                        // Session values other than "opened" and "closed" leave the checkbox
                        // unchanged.
                        when (session) {
                            "opened" -> {
                                cb_status.isChecked = true
                            }
                            "closed" -> {
                                cb_status.isChecked = false
                            }

                        }
                    }
                }

            }

        },
                      { e -> logger.error(e.message) })
    }

    private fun stopBroadcastProvider() {
        if (!subscriptionBroadcastProvider.isUnsubscribed) {
            subscriptionBroadcastProvider.unsubscribe()
        }
    }

    private fun setupTab(tablayoutId: Int, tabcontentId: Int, tag: String) {

        var tabview = createTabView(tabHost.getContext(), tablayoutId)
        val tabSpec = tabHost.newTabSpec(tag)
                .setIndicator(tabview)
                .setContent(tabcontentId)
        tabHost.addTab(tabSpec)
    }

    /**
     * Called by the settings dialog with a new ID. It shows the ID at once and asks the server
     * whether that ID exists. Because the ID is saved only after every check passes, onError can
     * put back the previously saved ID.
     */
    override fun onChange(uniqueId: String) {
        text_device_id.text = uniqueId
        val params = QueryCheckUniqueIdParams(uniqueId)
        subscriptionApiRequest = ApiModule.getInstance().api.checkUniqueId(MainPref.token, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { jo ->
                    if (jo.size() == 0) throw RuntimeException(getString(R.string.invalid_id_number))
                    // An empty reply or a first entry without "id" fails the check; a
                    // RuntimeException thrown inside doOnNext ends the stream in onError with its
                    // message.
                    if (jo.size() > 0 && !jo.get(0).asJsonObject.has("id")) throw RuntimeException(getString(R.string.id_not_exist))
                }
                .doOnNext { jo ->
                    val type = jo.get(0).asJsonObject.get("hw_type").asString
                    // Only a first entry whose hw_type equals this exact literal is accepted; then
                    // the server id and the entered ID are saved.
                    if ("gelios_mp" != type) throw RuntimeException(getString(R.string.invalid_id_number))
                    MainPref.id = jo.get(0).asJsonObject.get("id").asString
                    MainPref.uniqueId = uniqueId
                }.subscribe(object : Subscriber<JsonArray>() {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        unlockControls(false)
                        text_device_id.text = MainPref.uniqueId
                        logger.error(Log.getStackTraceString(e))
                        // The alert's dismiss listener opens the ID dialog again, so the user
                        // keeps being asked until a valid ID is saved.
                        showNoIdAlertDialog()
                    }

                    override fun onNext(t: JsonArray) {
                        text_device_id.text = uniqueId
                        unlockControls(true)
                    }
                })
    }

    internal fun requestToken() {

        showProgress(true)

        subscriptionApiRequestToken = ApiModule.getInstance().authApi.unitToken
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(3)
                .doOnError { er ->
                    logger.error(Log.getStackTraceString(er))
                    var msg = er.message.toString()
                    if (er is UnknownHostException) {
                        msg = getString(R.string.unavailable_service)
                    }
                    Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                }
                .doOnNext { jo ->
                    checkError(jo)
                    // A reply passes only with a non-empty token string; checkError first turns a
                    // positive server error code into an exception.
                    if (jo.get("token") == null || jo.get("token").asString == null || jo.get("token").asString.isEmpty())
                        throw RuntimeException(getString(R.string.device_not_approved))
                }
                .subscribe(object : Subscriber<JsonObject>() {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        logger.error(Log.getStackTraceString(e))
                        var msg = e.message.toString()
                        if (e is UnknownHostException) {
                            msg = getString(R.string.unavailable_service)
                        }
                        // The indefinite snackbar's repeat action starts the whole token request
                        // again.
                        showSnackBar(msg, { requestToken() })
                    }

                    override fun onNext(t: JsonObject) {
                        val token = t.get("token").asString
                        MainPref.token = token
                        showProgress(false)
                        // The ID is requested only after a token is stored, because onChange sends
                        // the token with the ID check.
                        requestId()
                    }
                })
    }

    internal fun requestId() {
        if (settingIdDialog == null) {
            // The dialog gets the ID currently shown as its starting value and reports back
            // through onChange.
            settingIdDialog = SettingsDialogFragment.newInstance(this, text_device_id.text.toString())
        }
        settingIdDialog?.show()

    }

    private fun showNoIdAlertDialog() {
        // Built once and reused, so the dismiss listener is attached only once.
        if (alertIdDialog == null) {
            alertIdDialog = NoIdAlertDialog(this)
            alertIdDialog?.setOnDismissListener { dialog -> requestId() }
        }
        alertIdDialog?.show()

    }

    /**
     * The switches stay disabled until onChange accepts an ID.
     */
    private fun unlockControls(bEnable: Boolean) {
        switch_tracker.isEnabled = bEnable
        switch_blackbox.isEnabled = bEnable
    }

    internal fun showSnackBar(msg: String, action: ((View) -> Unit)?) {
        if (snack != null) snack!!.dismiss()

        snack = Snackbar.make(findViewById(R.id.toolbar)!!, msg, Snackbar.LENGTH_INDEFINITE).setAction(R.string.repeat, action)
        val snackbarView = snack!!.view
        snackbarView.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorLeft))
        snack!!.show()

    }

    internal fun showProgress(bShow: Boolean) {
        if (bShow)
            progress_container.visibility = View.VISIBLE
        else
            progress_container.visibility = View.GONE
    }

    private fun checkError(jo: JsonObject) {
        // Only a positive "error" value throws: 8 and 9 map to fixed messages, and any other code
        // uses the server's "data_error" text.
        if (jo.get("error") != null && jo.get("error").asInt > 0) {
            when (jo.get("error").asInt) {
                8 -> throw RuntimeException(getString(R.string.invalid_id_number))
                9 -> throw RuntimeException(getString(R.string.device_not_register))
                else -> throw RuntimeException(jo.get("data_error").asString)
            }
        }
    }

    fun createInfoNotification(message: String) {
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationIntent = Intent(this, MainActivity::class.java)

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code, so tapping
        // the notification always opens this activity through the current intent.
        val intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT) // Intent which gets fired when notification is clicked

        val nb = NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat)
                .setTicker(message)
                .setContentText(message)
                .setContentIntent(intent)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))

        val notification = nb.notification

        // The fixed id NOTIFY_ID (777) makes each new notification replace the previous one.
        mNotificationManager.notify(MainService.NOTIFY_ID, notification)
    }

    inner class MyGestureDetector : GestureDetector.SimpleOnGestureListener() {
        private val maxTabs: Int

        init {
            // Read once, when the listener is created in onCreate after the tabs are added.
            this.maxTabs = tabHost.getTabContentView().getChildCount()
        }

        override fun onFling(event1: MotionEvent?, event2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // Returns false when the start event is missing or the vertical drift is 200 px or
            // more. Otherwise a right-to-left swipe of at least 200 px at 200 px/s or faster moves
            // to the next tab, and a left-to-right one moves to the previous tab. For example, x
            // going from 600 to 350 (250 px) at -900 px/s with 150 px of vertical drift selects
            // the next tab.
            return if (event1 == null || abs(event1.y - event2.y) >= SWIPE_MAX_OFF_PATH) false else {
                var tabIndex = tabHost.getCurrentTab()
                if (event1.x - event2.x >= SWIPE_MIN_DISTANCE && abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY) {
                    tabIndex = tabHost.getCurrentTab() + 1
                } else if (event2.x - event1.x >= SWIPE_MIN_DISTANCE && abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY) {
                    tabIndex = tabHost.getCurrentTab() - 1
                }
                tabHost.setCurrentTab(tabIndex)
                super.onFling(event1, event2, velocityX, velocityY)
            }
        }
    }
}
