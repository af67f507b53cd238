/*
 * Turns raw device location fixes into a thinned stream of Position broadcasts. It uses the Google
 * fused provider when Play services report success and the platform LocationManager otherwise.
 * Both providers deliver fixes as broadcasts to one PendingIntent, and onStart turns those
 * broadcasts into an Rx chain that throttles, drops inaccurate fixes, adapts the request interval,
 * filters by movement and rebroadcasts each surviving fix locally. The chain and the request
 * methods share mutable state (the bad-signal and parking flags, the stop buffer and the last sent
 * position), so the transformers both read and change how often updates are requested. onStop ends
 * the requests and the subscription; onStart may run again and replaces any earlier subscription.
 */
package ru.rallerel.gelios.tracker.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.tracker.core.model.Position;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

public class LocationProvider {
    private final Logger logger = LoggerFactory.getLogger(LocationProvider.class.getSimpleName());
    /**
     * Accuracy radius in meters; fixes with a larger radius never reach the movement filter and do
     * not count as good GPS.
     */
    private final int MIN_ACCURACY = 50;

    /**
     * Intervals are in milliseconds: 3000 is the default automatic rate, 20000 the parking rate
     * and 30000 the bad-signal rate.
     */
    private final int LOCATION_UPDATE_INTERVAL = 3000;
    private final int LOCATION_UPDATE_MAX_INTERVAL = 20000;
    private final int LOCATION_UPDATE_BAD_GPS_INTERVAL = 30000;
    /**
     * Twenty minutes (1,200,000 ms) without a fix of accuracy at most MIN_ACCURACY switches to
     * bad-signal mode.
     */
    private final int BAD_SIGNAL_INTERVAL = 1000 * 60 * 20;
    /**
     * Two minutes (120,000 ms) of slow fixes that stay within MIN_DISTANCE of one another switches
     * to parking mode.
     */
    private final int IDLE_TIME_DETECT = 1000 * 60 * 2;
    private final float MIN_DELTA_SPEED = 1.0f;
    private final int MIN_DELTA_BEARING = 15;
    private final int MIN_MOVING_DISTANCE = 100;
    /**
     * 150,000 ms: a moving fix this long after the last sent one passes even if nothing else
     * changed.
     */
    private final int MOVING_POSITION_INTERVAL = 1000 * 60 * 2 + 30000;
    /**
     * Speeds are in m/s, and comparisons against 1.4 are strict on both sides, so a fix at exactly
     * 1.4 neither starts a stop nor resets one, and the movement filter treats it as not moving.
     */
    private final float MIN_ZERO_SPEED = 1.4f;
    private final int MIN_DISTANCE = 50;
    /**
     * Time of the first slow fix of the current stop, taken from the fix itself; 0 means no stop
     * is being timed.
     */
    private long firstTimestampWithZeroSpeed = 0L;
    private Context context;
    /**
     * Starts as an already-unsubscribed value so onStart and onStop can test isUnsubscribed
     * without a null check.
     */
    private Subscription subscriptionLocationUpdate = Subscriptions.unsubscribed();
    private PendingIntent pendingIntent = null;
    LocationRequest locationRequest;
    GoogleApiClient client;
    private LocationManager locationManager;
    private FusedLocationProviderApi locationGoogleApi;
    private Observable<Location> locationObservable;
    /**
     * Last location the movement filter let through, after any parking substitution; the next fix
     * is compared with it.
     */
    private Location currentPosition;
    /**
     * Fix time of the latest fix with good accuracy; it is 0 until one arrives, so a first fix
     * that is inaccurate at once switches to bad-signal mode.
     */
    long timeGoodGps = 0;
    boolean badSignalMode = false;
    boolean parkingMode = false;
    /**
     * Slow fixes collected during a possible stop; the most accurate one becomes the parking
     * location.
     */
    List<Location> buffer = new ArrayList<Location>();
    /**
     * Set when the parking fix is sent and cleared when the movement check ends parking; while it
     * is set, parking-mode fixes are dropped.
     */
    Location freezeLocation = null;
    Location lastFreezeLocation = null;
    /**
     * True between a fused start request and the next stop; onConnected only logs while it is set.
     */
    boolean googleStart = false;
    private long currentInterval = 0L;
    /**
     * True when the saved interval preference is 0; only then do the stop detection and the
     * movement filter apply.
     */
    private boolean autoIntervalSettings = true;

    public long getCurrentInterval() {
        return currentInterval;
    }

    public boolean isAutoIntervalSettings() {
        return autoIntervalSettings;
    }

    /**
     * Result code of the Play services availability check, -1 until init runs; init runs from the
     * constructor, so callers see the real code.
     */
    private int isGoogleApiAvailability = -1;

    public int getIsGoogleApiAvailability() {
        return isGoogleApiAvailability;
    }

    /**
     * Registered by each fused start and unregistered by each stop; on connection it asks for
     * updates with the locationRequest the last start built, so a restart with a new interval
     * takes effect once the client reconnects.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(@Nullable Bundle bundle) {
            if (googleStart)
                logger.debug("GoogleApiClient connected");
            locationGoogleApi.requestLocationUpdates(client, locationRequest, pendingIntent);
        }

        @Override
        public void onConnectionSuspended(int i) {
            logger.debug("GoogleApiClient suspended");
        }
    };

    /**
     * Chooses the provider at construction; no updates flow until onStart.
     */
    public LocationProvider(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        // The flag marks this class's own location broadcasts; both receive filters in onStart
        // test for this exact value. The package keeps them inside this app, and those filters take
        // them only from holders of the app's signature permission: the location service sends
        // them as this app.
        Intent intent = new Intent(context.getPackageName()).setPackage(context.getPackageName()).setFlags(MainService.LOCATION_UPDATE);
        // Request code 1 with FLAG_UPDATE_CURRENT, and this field is set only here, so every
        // request and removal in this class targets the same PendingIntent, which lets
        // removeUpdates and removeLocationUpdates cancel earlier requests.
        pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        isGoogleApiAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        logger.debug("GoogleApiAvailability: " + isGoogleApiAvailability);
        // Any code other than SUCCESS falls back to LocationManager.
        if (isGoogleApiAvailability == ConnectionResult.SUCCESS) {
            locationGoogleApi = LocationServices.FusedLocationApi;
            locationManager = null;
            client = new GoogleApiClient.Builder(context.getApplicationContext())
                    .addApi(LocationServices.API)
                    .build();
            // Built with interval 0 because currentInterval is still 0; onStartUpdate replaces it
            // before connecting.
            locationRequest = new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(currentInterval)
                    .setFastestInterval(currentInterval);

        } else {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationGoogleApi = null;
        }
    }

    /**
     * Builds the broadcast stream for the chosen provider, then subscribes the processing chain.
     */
    public void onStart() {
        // Sets this start's interval before the chain below reads it for its throttle.
        onStartUpdate();
        if (locationGoogleApi != null) {
            // Fused results arrive as broadcasts carrying a LocationResult; only the newest
            // location in each result is used, so earlier ones in a batch are dropped.
            locationObservable = RxBroadcast.fromBroadcast(this.context, new IntentFilter(context.getPackageName()), context.getPackageName() + ".permission.LOCATION", null)
                    .filter(new Func1<Intent, Boolean>() {
                        @Override
                        public Boolean call(Intent intent) {
                            return (intent.getFlags() == MainService.LOCATION_UPDATE) && LocationResult.hasResult(intent);
                        }
                    })
                    .map(new Func1<Intent, Location>() {
                        @Override
                        public Location call(Intent intent) {
                            logger.debug("location updated");
                            return LocationResult.extractResult(intent).getLastLocation();
                        }
                    });
        } else {
            Criteria location_criteria = new Criteria();
            location_criteria.setAccuracy(Criteria.ACCURACY_FINE);
            try {
                // Repeats the request of onStartUpdate, with the same interval and PendingIntent.
                locationManager.requestLocationUpdates(currentInterval, 0, location_criteria, pendingIntent);
            } catch (SecurityException ex)
            {
                logger.error(ex.getMessage());
            }
            locationObservable = RxBroadcast.fromBroadcast(context, new IntentFilter(context.getPackageName()), context.getPackageName() + ".permission.LOCATION", null)
                    .filter(new Func1<Intent, Boolean>() {
                        @Override
                        public Boolean call(Intent intent) {
                            // Provider on/off broadcasts on the same PendingIntent carry no
                            // location and are dropped.
                            return (intent.getFlags() == MainService.LOCATION_UPDATE) && intent.hasExtra("location");
                        }
                    })
                    .map(new Func1<Intent, Location>() {
                        @Override
                        public Location call(Intent intent) {
                            logger.debug("location updated");
                            return (Location) intent.getExtras().get("location");
                        }
                    });
        }
        // Without this, a second onStart would leave the first chain running, and each fix would
        // be processed and broadcast twice.
        if (!subscriptionLocationUpdate.isUnsubscribed()) {
            subscriptionLocationUpdate.unsubscribe();
        }
        // Order matters: the throttle and the accuracy and mode checks run before the movement
        // filter, so a mode change made for a fix is already in effect when the movement filter
        // sees that same fix.
        subscriptionLocationUpdate = locationObservable
                .doOnNext(new Action1<Location>() {
                    @Override
                    public void call(Location position) {
                        logger.debug("RAW => " + position);
                    }
                })
                .compose(new UpdateIntervalTransformerExtend())
                .compose(new AutoFilterTransformer())
                .map(new Func1<Location, Position>() {
                    @Override
                    public Position call(Location location) {
                        return Position.fromLocation(location);
                    }
                })
                .doOnNext(new Action1<Position>() {
                    @Override
                    public void call(Position position) {
                        logger.debug("POSITION => " + position);
                    }
                })
                .doOnNext(new Action1<Position>() {
                    @Override
                    public void call(Position position) {
                        // POSITION_PROVIDER tells outgoing position broadcasts apart from incoming
                        // location ones, which use the same action.
                        Intent intent = new Intent(context.getPackageName()).setFlags(MainService.POSITION_PROVIDER).putExtra("position", position);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                })
                .subscribe(new Observer<Position>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged; the subscription ends, and nothing more is
                        // broadcast until onStart runs again.
                        logger.error(android.util.Log.getStackTraceString(e));
                    }

                    @Override
                    public void onNext(Position position) {

                    }
                });
    }

    /**
     * Reads the interval preference in seconds and resets both modes; for example, a stored 10
     * gives 10000 ms with automatic mode off, while 0 gives automatic mode at 3000 ms.
     */
    private void onStartUpdate() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int updInterval = pref.getInt(MainService.GPS_UPDATE_INTERVAL, 0) * 1000;
        autoIntervalSettings = updInterval == 0;
        badSignalMode = false;
        parkingMode = false;
        onStartUpdate(autoIntervalSettings ? LOCATION_UPDATE_INTERVAL : updInterval);
    }

    /**
     * Records the interval and asks the provider for updates at that rate; the throttle of a
     * running chain was fixed at subscription time and does not follow this value.
     */
    private void onStartUpdate(long interval) {
        currentInterval = interval;
        logger.debug("interval->" + interval);
        if (locationGoogleApi != null) {
            locationRequest = new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(currentInterval)
                    .setFastestInterval(currentInterval);
            googleStart = true;
            // Paired with the unregister in onStopUpdate; onConnected then issues the actual
            // update request.
            client.registerConnectionCallbacks(connectionCallbacks);
            client.connect();
        } else {
            Criteria location_criteria = new Criteria();
            location_criteria.setAccuracy(Criteria.ACCURACY_FINE);
            try {
                locationManager.requestLocationUpdates(currentInterval, 0, location_criteria, pendingIntent);
            } catch (SecurityException ex) {
                logger.error(ex.getMessage());
            }
        }
    }

    /**
     * Cancels requests made through the shared PendingIntent but leaves the broadcast subscription
     * alone, so the chain keeps running across the stop and start pairs issued from inside it.
     */
    private void onStopUpdate() {
        if (locationGoogleApi != null) {
            googleStart = false;
            // Updates are removed only while connected; a client still connecting is disconnected
            // too, so it does not finish connecting with no owner.
            if (client.isConnected()) {
                locationGoogleApi.removeLocationUpdates(client, pendingIntent);
            }
            client.disconnect();
            client.unregisterConnectionCallbacks(connectionCallbacks);
        } else {
            try {
                // Exceptions are logged at debug level only, so onStop still reaches the
                // unsubscribe.
                locationManager.removeUpdates(pendingIntent);
            } catch (Exception ex) {
                logger.debug("onStop " + ex.getMessage());
            }
        }
    }

    /**
     * Stops the provider before unsubscribing; onStart can be called again afterwards.
     */
    public void onStop() {
        onStopUpdate();
        if (!subscriptionLocationUpdate.isUnsubscribed()) {
            subscriptionLocationUpdate.unsubscribe();
        }
    }

    /**
     * Picks the fix with the smallest accuracy radius; ties keep the earlier one, and an empty
     * buffer gives null. For radii 30, 12 and 12, the first 12 is chosen.
     */
    private Location bestStopLocationFromBuffer(List<Location> buffer) {
        Location result = null;
        logger.debug("bestLocation b_size:" + buffer.size());
        if (buffer.size() == 0) {
            result = null;
        } else if (buffer.size() == 1) {
            result = buffer.get(0);
        } else {
            result = buffer.get(0);
            for (Location l : buffer) {
                if (l.getAccuracy() < result.getAccuracy()) {
                    result = l;
                }
            }
            logger.debug("bestLocation l:" + result);
        }
        return result;
    }

    /**
     * Movement filter: in automatic mode it sends a fix only when the motion changed enough or,
     * while parked, only the single parking fix; with a manual interval it passes everything.
     */
    class AutoFilterTransformer implements Observable.Transformer<Location, Location> {
        @Override
        public Observable<Location> call(Observable<Location> positionObservable) {
            return positionObservable
                    .filter(new Func1<Location, Boolean>() {
                        @Override
                        public Boolean call(Location position) {
                            boolean result = true;
                            if (!autoIntervalSettings) {
                                logger.debug("a=f POS SKIP=> false");
                                result = true;
                            } else {
                                // While parking, only the first fix after entering the mode
                                // passes; later ones are dropped until the interval transformer
                                // ends parking.
                                if (parkingMode) {
                                    logger.debug("p=t POS SKIP=>" + (freezeLocation == null));
                                    result = freezeLocation == null;
                                } else {
                                    // A missing or 0,0 previous position always lets the fix
                                    // through.
                                    boolean isEmpty = currentPosition == null || (currentPosition.getLatitude() == 0 && currentPosition.getLongitude() == 0);
                                    if (isEmpty) {
                                        result = true;
                                        logger.debug("POS SKIP=> false");
                                    } else {
                                        float[] distance = {0};
                                        Location.distanceBetween(
                                                currentPosition.getLatitude(),
                                                currentPosition.getLongitude(),
                                                position.getLatitude(),
                                                position.getLongitude(),
                                                distance);
                                        // Folds the bearing difference into 0..180; for bearings
                                        // 350 and 10, the raw 340 becomes 20, which exceeds
                                        // MIN_DELTA_BEARING.
                                        int deltaBearing = (int) Math.abs(position.getBearing() - currentPosition.getBearing());
                                        if (deltaBearing >= 180) {
                                            deltaBearing = 360 - deltaBearing;
                                        }
                                        // A moving fix passes on a speed change over 1 m/s, a turn
                                        // over 15 degrees, over 100 m travelled or at least 150 s
                                        // since the last sent fix; a slow fix passes only after
                                        // drifting over 50 m. For example, a fix at 10 m/s after
                                        // 9.5 m/s, on the same bearing, 60 m and 20 s away is
                                        // dropped.
                                        if ((position.getSpeed() > MIN_ZERO_SPEED)
                                                && (Math.abs(position.getSpeed() - currentPosition.getSpeed()) > MIN_DELTA_SPEED
                                                || deltaBearing > MIN_DELTA_BEARING
                                                || distance[0] > MIN_MOVING_DISTANCE
                                                || (position.getTime() - currentPosition.getTime()) >= MOVING_POSITION_INTERVAL)) {
                                            result = true;
                                        } else if (position.getSpeed() > MIN_ZERO_SPEED) {
                                            result = false;
                                        } else if (distance[0] > MIN_DISTANCE) {
                                            result = true;
                                        } else {
                                            result = false;
                                        }
                                        logger.debug("POS SKIP=>" + String.valueOf(!result));
                                    }
                                }
                            }
                            return result;
                        }
                    })
                    .map(new Func1<Location, Location>() {
                        @Override
                        public Location call(Location location) {
                            // The parking fix is the most accurate buffered stop fix, stamped with
                            // the current fix time, or the current fix if the buffer is empty;
                            // setting freezeLocation also closes the filter to later parking
                            // fixes.
                            if (parkingMode) {
                                logger.debug("send freeze");
                                freezeLocation = bestStopLocationFromBuffer(buffer);
                                freezeLocation = freezeLocation == null ? location : freezeLocation;
                                // setTime changes the buffered Location object itself.
                                freezeLocation.setTime(location.getTime());
                                location = freezeLocation;
                            }
                            return location;
                        }
                    })
                    .doOnNext(new Action1<Location>() {
                        @Override
                        public void call(Location position) {
                            // Records what was actually sent, so later comparisons use the
                            // substituted parking fix.
                            currentPosition = position;
                        }
                    });
        }
    }

    /**
     * Throttles the raw stream, switches bad-signal mode from the accuracy history, drops
     * inaccurate fixes and, in automatic mode, detects stops and starts to switch parking mode.
     */
    class UpdateIntervalTransformerExtend implements Observable.Transformer<Location, Location> {
        @Override
        public Observable<Location> call(Observable<Location> positionObservable) {
            // The throttle window is 90% of the interval at the time onStart subscribed, e.g. 2700
            // ms for 3000, so fixes arriving slightly sooner than the interval still pass.
            return positionObservable
                    .throttleFirst((long) (currentInterval * 0.9), TimeUnit.MILLISECONDS)
                    .doOnNext(new Action1<Location>() {
                        @Override
                        public void call(Location location) {
                            // Runs before the bad-signal test below, so a good fix never triggers
                            // the switch to bad-signal mode.
                            if (location.getAccuracy() <= MIN_ACCURACY) {
                                timeGoodGps = location.getTime();
                            }
                            // Leaving bad-signal mode restarts at the interval from the preference
                            // through onStartUpdate(), which also clears parking mode.
                            if (badSignalMode && location.getAccuracy() <= MIN_ACCURACY) {
                                badSignalMode = false;
                                parkingMode = false;
                                logger.debug("INCREASE FREQUENCY GPS");
                                onStopUpdate();
                                onStartUpdate();
                            }

                            // Compares a fix timestamp with the device clock; once 20 minutes pass
                            // without a good fix, requests drop to every 30 s. Parking mode is
                            // left as it is.
                            if (!badSignalMode && (timeGoodGps + BAD_SIGNAL_INTERVAL) < System.currentTimeMillis()) {
                                badSignalMode = true;
                                logger.debug("REDUCE FREQUENCY GPS");
                                onStopUpdate();
                                onStartUpdate(LOCATION_UPDATE_BAD_GPS_INTERVAL);
                            }
                        }
                    })
                    .filter(new Func1<Location, Boolean>() {
                        @Override
                        public Boolean call(Location location) {
                            // Inaccurate fixes still count toward signal tracking above but go no
                            // further.
                            return location.getAccuracy() <= MIN_ACCURACY;
                        }
                    }).doOnNext(new Action1<Location>() {
                        @Override
                        public void call(Location location) {
                            if (autoIntervalSettings) {
                                logger.debug("change interval block");
                                // Stop detection runs in order: a first slow fix starts the timer;
                                // each slow fix joins the buffer and resets the stop if any
                                // buffered fix is over 50 m away; and a fast fix resets
                                // everything.
                                if ((firstTimestampWithZeroSpeed == 0L) && (location.getSpeed() < MIN_ZERO_SPEED)) {
                                    logger.debug("1");
                                    firstTimestampWithZeroSpeed = location.getTime();
                                    buffer.clear();
                                }
                                // The buffer includes the fix just added, whose distance to itself
                                // is 0; parking mode stops further buffering, so the parking
                                // location stays fixed.
                                if ((firstTimestampWithZeroSpeed != 0L) && (location.getSpeed() < MIN_ZERO_SPEED) && !parkingMode) {
                                    logger.debug("2");
                                    buffer.add(location);
                                    for (Location l : buffer) {
                                        if (location.distanceTo(l) > MIN_DISTANCE) {
                                            firstTimestampWithZeroSpeed = 0L;
                                            break;
                                        }
                                    }
                                    if (firstTimestampWithZeroSpeed == 0L) {
                                        logger.debug("2.1");
                                        buffer.clear();
                                    }
                                }
                                if (location.getSpeed() > MIN_ZERO_SPEED) {
                                    logger.debug("3");
                                    firstTimestampWithZeroSpeed = 0L;
                                    buffer.clear();
                                }
                                // The timer start comes from the fix time, but the elapsed time
                                // from the device clock; past 120 s, the request interval rises to
                                // 20 s.
                                if ((firstTimestampWithZeroSpeed > 0L) && (System.currentTimeMillis() - firstTimestampWithZeroSpeed) > IDLE_TIME_DETECT && !parkingMode) {
                                    logger.debug("REDUCE FREQUENCY");
                                    parkingMode = true;
                                    onStopUpdate();
                                    onStartUpdate(LOCATION_UPDATE_MAX_INTERVAL);

                                } else if (parkingMode) {
                                    // freezeLocation is set by the movement filter for the fix
                                    // that began parking, which runs after this step for that same
                                    // fix, so it is in place by the next fix.
                                    float[] distanceToFreeze = {0};
                                    Location.distanceBetween(
                                            freezeLocation.getLatitude(),
                                            freezeLocation.getLongitude(),
                                            location.getLatitude(),
                                            location.getLongitude(),
                                            distanceToFreeze);
                                    lastFreezeLocation = location;
                                    // Parking ends when a fast fix has reset the stop timer or the
                                    // fix lies over 50 m from the parking location; requests then
                                    // return to 3000 ms.
                                    if ((firstTimestampWithZeroSpeed == 0L) || (distanceToFreeze[0] > MIN_DISTANCE)) {
                                        logger.debug("INCREASE FREQUENCY");
                                        parkingMode = false;
                                        freezeLocation = null;
                                        onStopUpdate();
                                        onStartUpdate(LOCATION_UPDATE_INTERVAL);
                                    }
                                }
                            }
                        }
                    });
        }
    }
}
