/*
 * A foreground Android service that, on each start command, reads connection settings from the
 * intent, restarts a separate logger service and a storage provider, then asks for location
 * permissions. Once they are granted, it restarts the location provider and obtains one position,
 * which it uses to create or restart the network provider. That position comes from Google Play
 * services' fused API when available, or else from the platform LocationManager, with the storage
 * provider's last stored position as fallback. The provider and subscription fields are reused
 * across start commands: each restart stops the old instance before starting it again. A
 * three-minute monitor logs heap and location settings, and onDestroy tears all of it down.
 */
package ru.rallerel.gelios.tracker.core;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.tracker.core.model.Position;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class MainService extends Service {
    public static final String GPS_UPDATE_INTERVAL = "i_update";
    /**
     * Id of the notification passed to startForeground in onCreate.
     */
    public static final int NOTIFY_ID = 777;
    /**
     * Distinct powers of two, so they can be combined as bit flags. registerSettingChange compares
     * an intent's flags to UPDATE_INTERVAL_CHANGED with ==, so flags of 48 (32 | 16) would not
     * match.
     */
    public static final int BROADCAST_PROVIDER = 1;
    public static final int POSITION_PROVIDER = 2;
    public static final int STORAGE_PROVIDER = 4;
    public static final int NETWORK_PROVIDER = 8;
    public static final int LOCATION_UPDATE = 16;
    public static final int UPDATE_INTERVAL_CHANGED = 32;
    private final Logger logger = LoggerFactory.getLogger(MainService.class.getSimpleName());
    private StorageProvider storageProvider;
    private LocationProvider locationProvider;
    private NetworkProvider networkProvider;

    /**
     * Connection settings taken from the latest start intent; they are forwarded to the logger
     * service and used to build the network provider.
     */
    private String id;
    private String address;
    private int port;
    private boolean blackBox;
    /**
     * After onCreate, exactly one of these two fields is non-null; that choice picks the location
     * branch in onStartCommand and decides whether gpsReceiver is registered.
     */
    private FusedLocationProviderApi locationGoogleApi;
    private LocationManager locationManager;
    /**
     * These start as already-unsubscribed subscriptions, so the isUnsubscribed checks before each
     * reassignment need no null checks.
     */
    private Subscription subscription = Subscriptions.unsubscribed();
    private Subscription subscriptionMonitor = Subscriptions.unsubscribed();
    private Subscription settingsChangedSubscription = Subscriptions.unsubscribed();
    private Observable<Location> locationObservable;
    private PowerManager.WakeLock wakelock;
    GoogleApiClient client;
    /**
     * Registered only on the LocationManager path. When the system reports a provider change, it
     * re-requests permissions and restarts the location provider through startLocationProvider;
     * the results are only logged.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                logger.debug("LPR onStatusChanged:" + intent.toString());
                // The returned observable does nothing until this subscribe, which triggers the
                // permission request and the restart.
                startLocationProvider().subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                        logger.info("LPR compl");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.info("LPR error:"+e.getMessage());
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        logger.info("LPR permission:" + aBoolean);
                    }
                });

            }

        }
    };
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    @Override
    public void onCreate() {
        logger.info("onCreate");
        // The monitor is started first, so it runs even if later setup steps throw.
        startMonitor();
        PackageManager pm = getApplicationContext().getPackageManager();
        // The notification opens the app's own launch activity; SINGLE_TOP reuses that activity
        // when it is already on top instead of stacking a new copy.
        Intent notificationIntent = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 so the
        // newest launch intent is used.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pIntent)
                .setSmallIcon(R.drawable.ic_stat);
        Notification notification = builder.build();
        // Runs the service in the foreground with this notification for its whole lifetime.
        startForeground(NOTIFY_ID, notification);
        int isAv = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        logger.debug("GoogleApiAvailability: " + isAv);

        // Play services present: the fused API and a GoogleApiClient are used, and locationManager
        // stays null. Otherwise the platform LocationManager is used.
        if (isAv == ConnectionResult.SUCCESS) {
            locationGoogleApi = LocationServices.FusedLocationApi;
            locationManager = null;
            client = new GoogleApiClient.Builder(getApplicationContext().getApplicationContext())
                    .addApi(LocationServices.API)
                    .build();
        } else {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            locationGoogleApi = null;
        }

        // A partial wake lock keeps the CPU running with the screen off. It is acquired in every
        // onStartCommand and released only in onDestroy.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakelock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                getString(R.string.app_name) + "_sync_wake_lock"
        );
        // Not reference-counted: however many start commands acquired it, one release frees it.
        wakelock.setReferenceCounted(false);
        registerSettingChange();
        // Registers only when the fused API is absent, matching the same check in
        // unregisterGpsStatusChanged.
        registerGpsStatusChanged();
    }

    /**
     * Listens for local broadcasts whose action equals the package name and whose flags are
     * exactly UPDATE_INTERVAL_CHANGED. Each one restarts the location provider with stop then
     * start. An earlier subscription is cancelled first, so repeated calls never leave two
     * listeners. The observer ignores errors, so an error only ends the stream.
     */
    private void registerSettingChange() {

        if (!settingsChangedSubscription.isUnsubscribed()) {
            settingsChangedSubscription.unsubscribe();
        }

        settingsChangedSubscription = RxBroadcast.fromLocalBroadcast(
                getApplicationContext(),
                new IntentFilter(getApplicationContext().getPackageName()))
                .filter(new Func1<Intent, Boolean>() {
                    @Override
                    public Boolean call(Intent intent) {
                        return intent.getFlags() == MainService.UPDATE_INTERVAL_CHANGED;
                    }
                })
                .doOnNext(new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {
                        logger.debug("UPDATE_INTERVAL_CHANGED");
                        if (locationProvider != null) {
                            locationProvider.onStop();
                            locationProvider.onStart();
                        }
                    }
                })
                .subscribe(new Observer<Intent>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Intent intent) {
                    }
                });

    }

    /**
     * Counterpart of registerSettingChange, called from onDestroy.
     */
    private void unregisterSettingChange() {

        if (!settingsChangedSubscription.isUnsubscribed()) {
            settingsChangedSubscription.unsubscribe();
        }

    }

    private void registerGpsStatusChanged() {
        // Uses the same condition as unregisterGpsStatusChanged. locationGoogleApi is set only in
        // onCreate, so registration and unregistration stay paired; unregisterReceiver throws for
        // a receiver that was never registered.
        if(locationGoogleApi==null)
        getApplicationContext().registerReceiver(gpsReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    private void unregisterGpsStatusChanged() {
        if(locationGoogleApi==null)
        getApplicationContext().unregisterReceiver(gpsReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        logger.info("onStartCommand: " + getApplicationContext().getPackageName());
        // The wake lock is not reference-counted, so repeated starts do not stack acquisitions.
        wakelock.acquire();
        logger.debug("wakelock acquired");
        // If reading the extras throws, for example on a null intent, the error is logged and the
        // previous id, address, port and blackBox stay in place.
        try {

            this.id = intent.getStringExtra("uid");
            this.address = intent.getStringExtra("host");
            // Port 21001 is used when the intent has no "port" extra.
            this.port = intent.getIntExtra("port", 21001);
            this.blackBox = intent.getBooleanExtra("bbox", false);

            logger.debug("intent: id = " + this.id + " address = " + this.address + " port = " + this.port);

        } catch (Exception error) {
            this.logger.error(Log.getStackTraceString(error));
        }

        // Must come after the extras are read, because the logger service is started with these
        // same values.
        restartLoggerService();

        // blackBox is passed only when the storage provider is built, so later starts keep the
        // value from the first start and only stop and start it again.
        if (storageProvider == null) {
            storageProvider = new StorageProvider(MainService.this, blackBox);
        } else {
            storageProvider.onStop();
        }
        storageProvider.onStart();

        // The filter drops a denied result, so nothing after it runs without permission. observeOn
        // moves the location-provider restart onto the main thread.
        Observable<Boolean> observable = RxPermissions
                .getInstance(this)
                .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean granted) {
                        return granted;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (locationProvider == null) {
                            locationProvider = new LocationProvider(MainService.this);
                        } else {
                            locationProvider.onStop();
                        }
                        locationProvider.onStart();
                    }
                });
        Observable<Position> positionObservable = null;

            // Fused branch: each grant subscribes to a one-shot fused request on the computation
            // scheduler. A null location (after a timeout) is replaced by the storage provider's
            // last known position on the main thread.
            if (locationGoogleApi != null) {
                positionObservable =
                        observable
                                .observeOn(Schedulers.computation())
                                .concatMap(new Func1<Boolean, Observable<Location>>() {
                            @Override
                            public Observable<Location> call(Boolean aBoolean) {
                                return getFusedObserver();
                            }
                        }).observeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<Location, Observable<Position>>() {
                            @Override
                            public Observable<Position> call(Location location) {
                                Position position;
                                if (location != null) {
                                    position = Position.fromLocation(location);
                                } else {
                                    position = storageProvider.getLastKnownLocation();
                                }
                                return Observable.just(position);
                            }
                        });
            } else {
                // Platform branch: first tries the last known GPS fix, then the stored position.
                // Only when both are missing does it wait for a fresh single update.
                positionObservable = observable.flatMap(new Func1<Boolean, Observable<Position>>() {
                    @Override
                    public Observable<Position> call(Boolean aBoolean) {

                        Location location;
                        Position position;

                        location = null;
                        try {
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        } catch (SecurityException e) {
                            // no permission: fall back to the stored position
                        }

                        if (location != null) {
                            position = Position.fromLocation(location);
                        } else {
                            position = storageProvider.getLastKnownLocation();
                        }

                        return Observable.just(position);
                    }
                }).flatMap(new Func1<Position, Observable<Position>>() {
                    @Override
                    public Observable<Position> call(Position position) {
                        // For example, with no cached GPS fix and nothing stored, position is
                        // null, so the stream waits for observableListenerWrapper's first fix.
                        return position != null ? Observable.just(position) : observableListenerWrapper();
                    }
                });
            }





        // Cancels the previous start's pipeline so only one position request and network restart
        // is in flight.
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

        subscription = positionObservable
                .subscribe(new Observer<Position>() {
                    @Override
                    public void onCompleted() {
                        logger.debug("LP:onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.debug("LP:onError");
                        logger.error(e.getMessage());
                    }

                    @Override
                    public void onNext(Position position) {
                        logger.info("LP:" + position);

                        if (networkProvider == null) {
                            networkProvider = new NetworkProvider(MainService.this,
                                    address,
                                    port,
                                    id,
                                    position);
                        } else {
                            networkProvider.onStop();
                        }
                        networkProvider.onStart();
                    }
                });
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until someone starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Same permission request and location-provider restart as in onStartCommand, returned
     * unsubscribed so the caller decides when it runs.
     */
    private Observable<Boolean> startLocationProvider()
    {
        Observable<Boolean> observable = RxPermissions
                .getInstance(this)
                .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean granted) {
                        return granted;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (locationProvider == null) {
                            locationProvider = new LocationProvider(MainService.this);
                        } else {
                            locationProvider.onStop();
                        }
                        locationProvider.onStart();
                    }
                });
        return observable;
    }

    /**
     * Observable.interval emits first after three minutes and then every three minutes, on
     * RxJava's computation scheduler. Each tick logs native and Java heap usage plus the location
     * provider's settings.
     */
    private void startMonitor()
    {

        if (!subscriptionMonitor.isUnsubscribed()) {
            subscriptionMonitor.unsubscribe();
        }
        subscriptionMonitor = Observable.interval(3,
                TimeUnit.MINUTES).subscribe(new Observer<Long>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long aLong) {

                // Bytes are divided by 1048576 (2^20) to give megabytes; for example, 5242880
                // bytes prints as 5.00.
                double allocated = Debug.getNativeHeapAllocatedSize()/1048576.0;
                double available = Debug.getNativeHeapSize()/1048576.0;
                double free = Debug.getNativeHeapFreeSize()/1048576.0;
                DecimalFormat df = new DecimalFormat();
                df.setMaximumFractionDigits(2);
                df.setMinimumFractionDigits(2);
                String googleGps=null;



                String intervalGps=null;
                String autoIntervalSettings=null;


                if(locationProvider!=null)
                {
                    googleGps=String.valueOf(locationProvider.getIsGoogleApiAvailability());

                }
                else
                {
                    googleGps="?";
                }

                if(locationProvider!=null)
                {
                    intervalGps=String.valueOf(locationProvider.getCurrentInterval());

                }
                else
                {
                    intervalGps="?";
                }

                if(locationProvider!=null)
                {
                    autoIntervalSettings=String.valueOf(locationProvider.isAutoIntervalSettings());

                }
                else
                {
                    autoIntervalSettings="?";
                }


                logger.debug("-=MONITORING=-");

                logger.debug("MONITORING debug.heap native: "+"allocated "+df.format(allocated)+"MB of "
                        +df.format(available)+"MB ("+df.format(free)+"MB free)");

                // These values are divided as longs before formatting, so they are whole
                // megabytes; 6,000,000 bytes prints as 5.00.
                logger.debug("MONITORING debug.memory: "+"allocated: "+df.format(Runtime.getRuntime().totalMemory()/1048576)+"MB of "
                        +df.format(Runtime.getRuntime().maxMemory()/1048576)+"MB ("+df.format(Runtime.getRuntime().freeMemory()/1048576)+"MB free)");

                // One semicolon-separated record: a constant 7, then Play services availability,
                // current interval and auto-interval setting, each shown as "?" while no location
                // provider exists.
                logger.debug("MONITORING 7;"+googleGps+";"+intervalGps+";"+autoIntervalSettings);

            }
        });
    }

    @Override
    public void onDestroy() {
        stopLoggerService();
        unregisterSettingChange();
        unregisterGpsStatusChanged();
        // isHeld guards the case where no start command ever acquired the lock.
        if (wakelock.isHeld())
            wakelock.release();

        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

        if (!subscriptionMonitor.isUnsubscribed()) {
            subscriptionMonitor.unsubscribe();
        }

        if (networkProvider != null) {
            networkProvider.onStop();
        }

        if (locationProvider != null) {
            locationProvider.onStop();
        }

        if (storageProvider != null) {
            storageProvider.onStop();
        }

        super.onDestroy();

        logger.debug("onDestroy");
    }

    private void restartLoggerService()
    {
        stopLoggerService();
        Intent startIntent = new Intent(getApplicationContext(), LoggerService.class)
                .setAction("start").putExtra("uid", id).putExtra("host", address).putExtra("port", port)
                .putExtra("bbox", blackBox);
        this.startService(startIntent);
    }

    /**
     * Sends the "stop" action to the logger service
     */
    private void stopLoggerService() {
        Intent stopIntent = new Intent(getApplicationContext(), LoggerService.class).setAction("stop");
        this.startService(stopIntent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        logger.debug("onTaskRemoved!!!");
    }

    private boolean isGpsEnabled()
    {
        LocationManager manager = ( LocationManager )   getSystemService( Context.LOCATION_SERVICE );
        return manager.isProviderEnabled( LocationManager.GPS_PROVIDER )&&
                manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Wraps a single fine-accuracy update from LocationManager as an Observable that emits one
     * Position and completes. Unsubscribing removes the listener. It is used only on the platform
     * branch, so locationManager is non-null here.
     */
    public Observable<Position> observableListenerWrapper() {
        return Observable.create(new Observable.OnSubscribe<Position>() {
            @Override
            public void call(final Subscriber<? super Position> subscriber) {

                final LocationListener locationListenerGPS = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        MainService.this.logger.debug("last loc received");
                        // The position is emitted only while someone is subscribed, but completion
                        // is signalled every time. Completion unsubscribes and therefore removes
                        // this listener.
                        if (!subscriber.isUnsubscribed()) {
                            Position position = Position.fromLocation(location);
                            subscriber.onNext(position);

                        }
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                };
                MainService.this.logger.debug("start loc listener");


                try {

                    Criteria location_criteria = new Criteria();
                    location_criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    // A null looper makes the request use the calling thread's looper. In
                    // onStartCommand this subscribe happens after observeOn(mainThread), so the
                    // main looper is used.
                    locationManager.requestSingleUpdate(location_criteria, locationListenerGPS, null);

                } catch (SecurityException ex) {
                    logger.error("observableListenerWrapper: " + ex.getMessage());
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(ex);

                    }
                }
                catch (Exception ex) {
                    logger.error(ex.getMessage());
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(ex);

                    }
                }


                // Registered after the request even when the request failed, so removeUpdates
                // still runs on unsubscribe. Its errors are reported to the subscriber only if it
                // is still subscribed.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        try {
                            locationManager.removeUpdates(locationListenerGPS);
                            logger.info("stop loc listener");
                        } catch (SecurityException ex) {
                            logger.error("observableListenerWrapper: " + ex.getMessage());
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(ex);

                            }
                        }catch (Exception ex) {
                            logger.error("observableListenerWrapper: " + ex.getMessage());
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(ex);

                            }
                        }
                    }
                }));
            }
        });
    }

    /**
     * Each call builds its own GoogleApiClient and asks for one high-accuracy fix once the client
     * connects, emitting that location and completing. If nothing arrives in 10 seconds, the
     * TimeoutException becomes a null location, which onStartCommand replaces with the stored
     * position. Any other error is rethrown as a RuntimeException.
     */
    Observable<Location> getFusedObserver() {
        return Observable.create(new Observable.OnSubscribe<Location>() {
            // State of this subscription's request, set in call and read by the connection
            // callbacks and teardown.
            GoogleApiClient client;
            LocationRequest request;
            WeakLocationListener weakListener;
            // Holds the listener that weakListener wraps for as long as the request runs.
            LocationListener listener;

            @Override
            public void call(final Subscriber<? super Location> subscriber) {

                // One update at 500 ms intervals with at most 10000 ms of batching delay, which
                // matches the 10-second timeout below.
                request = new LocationRequest()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setNumUpdates(1)
                        .setInterval(500)
                        .setFastestInterval(500)
                        .setMaxWaitTime(10000);

                client = new GoogleApiClient.Builder(getBaseContext().getApplicationContext())
                        .addApi(LocationServices.API)
                        .build();
                final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        logger.debug("LPF requestLocationUpdates");
                        // Passes the weak wrapper, so the fused API holds only a weak path to the
                        // subscriber.
                        LocationServices.FusedLocationApi.requestLocationUpdates(client, request, weakListener);
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        logger.debug("LPF  onConnectionSuspended");
                    }
                };
                client.registerConnectionCallbacks(connectionCallbacks);
                weakListener = new WeakLocationListener(listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        logger.debug("LPF onChanged");
                        // Completing right after the single emission triggers the teardown below,
                        // which removes the request and disconnects.
                        subscriber.onNext(location);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        logger.debug("LPF onStChanged");
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        logger.debug("LPF onEnabled");
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        logger.debug("LPF onDisabled");
                    }
                });
                // Connects only once weakListener is set, since onConnected passes it on.
                client.connect();
                // Teardown runs on unsubscribe, including after onCompleted or a timeout. Updates
                // are removed only while the client is connected; a client still connecting is
                // disconnected too. The client is set to null, so a second call does nothing and
                // isUnsubscribed reports true.
                subscriber.add(new Subscription() {

                    @Override
                    public void unsubscribe() {
                        MainService.this.logger.debug("LPF unsubscribe");
                        if (client != null) {
                            client.unregisterConnectionCallbacks(connectionCallbacks);
                            if (client.isConnected()) {
                                MainService.this.logger.debug("LPF unsubscribe2");
                                LocationServices.FusedLocationApi.removeLocationUpdates(client, weakListener);
                            }
                            client.disconnect();
                            client = null;
                        }
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        MainService.this.logger.debug("LocationProvider  isUnsubscribed");
                        return client == null;
                    }
                });
            }
        }).timeout(10, TimeUnit.SECONDS).onErrorReturn(new Func1<Throwable, Location>() {
            @Override
            public Location call(Throwable throwable) {
                MainService.this.logger.debug("LPF timeout");
                // Only a timeout is turned into a null location; other failures carry just their
                // message on into onError of the caller.
                if (throwable instanceof TimeoutException) {
                    return null;
                }
                throw new RuntimeException(throwable.getMessage());
            }
        }).doOnNext(new Action1<Location>() {
            @Override
            public void call(Location location) {
                MainService.this.logger.debug("LPF doOnNext");
            }
        });
    }

    /**
     * Adapts the Play services LocationListener interface to the platform one through a weak
     * reference. A fix is forwarded only while the wrapped listener is still reachable; otherwise
     * it is dropped.
     */
    static class WeakLocationListener implements com.google.android.gms.location.LocationListener
    {
        private final WeakReference<LocationListener> locationListenerRef;

        public WeakLocationListener(LocationListener l)
        {
            locationListenerRef = new WeakReference<LocationListener>(l);
        }

        @Override
        public void onLocationChanged(Location location) {
            if(locationListenerRef.get() != null)
            {
                locationListenerRef.get().onLocationChanged(location);
            }
        }
    }

}
