/*
 * Keeps the tracker's Realm store of positions and of text or photo messages in step with the rest
 * of the app, using local broadcasts whose action is the package name and whose flags identify the
 * sender. onStart opens one Realm, kept in db, and starts timers that prune old positions, report
 * counts, offer unsent positions in batches of up to 20, and offer undelivered messages and photos
 * one per broadcast, all flagged STORAGE_PROVIDER. Replies flagged NETWORK_PROVIDER mark records
 * sent, delivered or deleted and chain the next position batch, while BROADCAST_PROVIDER and
 * POSITION_PROVIDER broadcasts bring new records in. The syncProcessInProgress flag is shared by
 * the reply handler and the position timer, and connectivity changes stop or restart the three
 * sync timers. onStop ends every subscription before closing db, and getLastKnownLocation reads
 * through an instance of its own.
 */
package ru.rallerel.gelios.tracker.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.github.pwittchen.reactivenetwork.library.Connectivity;
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.tracker.core.model.Position;
import ru.rallerel.gelios.tracker.core.model.TextMessage;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class StorageProvider {

    /**
     * Opened in onStart and closed in onStop; every pipeline reads and writes through it, so it is
     * null until onStart has run, and onStop needs onStart to have come first.
     */
    private Realm db;
    private Context context;
    /**
     * When false, positions arriving with the POSITION_PROVIDER flag are not stored, so the
     * position timer has nothing new to send; replies and messages are handled either way.
     */
    private boolean blackBox;
    private final Logger logger = LoggerFactory.getLogger(StorageProvider.class.getSimpleName());
    /**
     * Seconds between position batches and between message scans; the position timer first fires
     * 10 s after it starts, the message timer at once.
     */
    private final int syncBlackBoxInterval = 60;
    /**
     * Seconds between photo scans, five times the other period, with the first scan made at start.
     */
    private final int syncBlackBoxIntervalPhoto = 300;
    /**
     * Set by a NETWORK_PROVIDER broadcast carrying "bbxRun" and cleared by a "blackBox" reply or
     * by one carrying both "session" and "bbox"; while it is set the position timer drops its
     * ticks, and onStopSyncBlackBox leaves it as it is.
     */
    private boolean syncProcessInProgress = false;

    /**
     * Each subscription starts as an already-unsubscribed placeholder, so the isUnsubscribed
     * checks in onStartSyncBlackBox and onStop work before anything has started and never meet
     * null.
     */
    private Subscription subscriptionPositionsStorageProvider = Subscriptions.unsubscribed();
    private Subscription subscriptionStorageInfoProvider = Subscriptions.unsubscribed();
    private Subscription subscriptionMessagesStorageProvider = Subscriptions.unsubscribed();
    private Subscription subscriptionPhotosStorageProvider = Subscriptions.unsubscribed();
    private Subscription subscriptionBroadcastProvider = Subscriptions.unsubscribed();
    private Subscription subscriptionLocationProvider = Subscriptions.unsubscribed();
    private Subscription subscriptionNetworkStatus = Subscriptions.unsubscribed();

    /**
     * Nothing is opened here; the Realm and every subscription come from onStart.
     */
    public StorageProvider(Context context, boolean blackBox) {
        this.context = context;
        this.blackBox = blackBox;
    }

    /**
     * Opens db on the calling thread and wires four long-lived subscriptions plus the three sync
     * timers. The timers and network updates deliver on the main thread, and a Realm instance is
     * bound to the thread that opened it, so this is expected to run there. The info, broadcast,
     * location and network subscriptions are reassigned without ending earlier ones, so each
     * onStart is paired with one onStop.
     */
    public void onStart(){
        db = Realm.getDefaultInstance();
        // Ticks at once and then every 10 s on the main thread, where db is used.
        subscriptionStorageInfoProvider = Observable.interval(0, 10, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .doOnNext(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        // Position.time is in seconds, as the division by 1000 shows, so the
                        // cutoff is now minus 86400 s; with now at 200000 s, every record whose
                        // time is below 113600 is removed, whether sent or not.
                        db.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                //удаляем записи старше 24 часов
                                realm.where(Position.class).lessThan("time", (System.currentTimeMillis() / 1000) - 24 * 60 * 60).findAll().deleteAllFromRealm();
                            }
                        });
                    }
                })
                .map(new Func1<Long, RealmResults<Position>>() {
                    @Override
                    public RealmResults<Position> call(Long aLong) {
                        // The result only acts as a trigger for the next steps; the broadcast
                        // below counts unsent and sent rows with queries of its own.
                        return db.where(Position.class).equalTo("isSend", false).findAll();
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        // After logging, retry resubscribes to the whole chain, interval included,
                        // so a failed prune or query restarts the 10 s loop from tick 0 instead of
                        // ending it.
                        logger.error(Log.getStackTraceString(throwable));
                    }
                })
                .retry()
                .doOnNext(new Action1<RealmResults<Position>>() {
                    @Override
                    public void call(RealmResults<Position> positions) {
                        // Reports how many positions are waiting ("bboxCount") and how many have
                        // been sent ("sendCount") as longs; this intent uses the same action the
                        // receivers below listen to, and they act only on the NETWORK_PROVIDER,
                        // BROADCAST_PROVIDER and POSITION_PROVIDER flags.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName())
                                .setFlags(MainService.STORAGE_PROVIDER)
                                .putExtra("bboxCount",db.where(Position.class).equalTo("isSend",false).count())
                                .putExtra("sendCount",db.where(Position.class).equalTo("isSend",true).count() ));
                    }
                })

                .subscribe(new Observer<RealmResults<Position>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(final Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                    }

                    @Override
                    public void onNext(final RealmResults<Position> positions) {
                    }
                });

        // Starts the sync timers at once rather than waiting for a network event; a later
        // CONNECTED update restarts them through the same method.
        onStartSyncBlackBox();

        // Receives every local broadcast whose action is the package name, including the ones this
        // class sends itself; the flag checks decide which steps act.
        subscriptionBroadcastProvider =
                RxBroadcast.fromLocalBroadcast(context, new IntentFilter(context.getPackageName()))
                        .doOnNext(new Action1<Intent>() {
                            @Override
                            public void call(Intent intent) {
                                // Flags are compared with ==, so the sender must set exactly this
                                // value with no other flag bits.
                                if (intent.getFlags() == MainService.NETWORK_PROVIDER){
                                    // A reply carrying both "session" and "bbox" ends a batch
                                    // marked as running; this is checked before "bbxRun", so an
                                    // intent carrying all three leaves the flag set.
                                    if(syncProcessInProgress)
                                        if (intent.hasExtra("session") && intent.hasExtra("bbox"))
                                                syncProcessInProgress = false;
                                    if(intent.hasExtra("bbxRun"))
                                    {
                                        syncProcessInProgress=true;
                                    }
                                    // A missing record, a "type" extra that is not a String, or
                                    // a message arriving again ends in an exception that the
                                    // catch below swallows, so that it cannot reach onError and
                                    // end this subscription, which has no retry.
                                    if (intent.hasExtra("type")) {
                                        try {
                                            final String type = intent.getStringExtra("type");
                                            logger.warn("NETWORK_PROVIDER => " + type);
                                            switch (type) {
                                                case "position":
                                                    //реакция на  отправку позиции
                                                    final long timePosition = intent.getLongExtra("timePosition", 0);
                                                    // The record is looked up by its time in seconds, so
                                                    // time serves as its key; missing extras read as 0.
                                                    final int statusWritePosition = intent.getIntExtra("status", 0);
                                                    db.executeTransaction(new Realm.Transaction() {
                                                        @Override
                                                        public void execute(Realm realm) {
                                                            // Status 1 marks the record sent, status 0 deletes
                                                            // every record with that time, and any other status
                                                            // leaves it untouched.
                                                            if (statusWritePosition == 1) {
                                                                try {
                                                                    logger.debug("position => is sent");
                                                                    // findFirst gives null when no record has this time;
                                                                    // the resulting exception from setSend is caught and
                                                                    // logged here, so the transaction still commits.
                                                                    realm.where(Position.class).equalTo("time", timePosition).findFirst().setSend(true);
                                                                } catch (Exception e) {
                                                                    logger.debug("position => transaction error " + e.getMessage());
                                                                }
                                                            }
                                                            if (statusWritePosition == 0) {
                                                                logger.debug("position => is deleted");
                                                                realm.where(Position.class).equalTo("time", timePosition).findAll().deleteAllFromRealm();
                                                            }
                                                        }
                                                    });
                                                    break;
                                                case "blackBox":
                                                    logger.debug("blackBox");
                                                    // A batch reply always clears the flag, even when
                                                    // countPositions is 0 and no next batch follows, so
                                                    // the position timer resumes on its next tick.
                                                    syncProcessInProgress = false;
                                                    // Missing extras read as 0, and a first time of 0
                                                    // matches every unsent row, because times are
                                                    // compared with greater-or-equal.
                                                    final long timeFirstPosition = intent.getLongExtra("timeFirstPosition", 0);
                                                    final int countPositions = intent.getIntExtra("countPositions", 0);
                                                    // A zero or missing count skips both transactions
                                                    // below.
                                                    if(countPositions > 0) {
                                                        //обновляем состояние успешно отправленных блоков
                                                        db.executeTransaction(new Realm.Transaction() {
                                                            @Override
                                                            public void execute(Realm realm) {
                                                                // Only unsent rows at or after the batch's first
                                                                // time are taken, oldest first, which is the order
                                                                // in which both batch builders fill their lists.
                                                                RealmResults<Position> positions = realm.where(Position.class).equalTo("isSend", false).
                                                                                                        greaterThanOrEqualTo("time", timeFirstPosition).
                                                                                                       findAllSorted("time");
                                                              try{
                                                                // Marks the oldest countPositions rows: 25 matching
                                                                // rows and a count of 20 mark the first 20 and leave
                                                                // 5 unsent, while 12 rows and a count of 20 mark all
                                                                // 12.
                                                                if(positions.size()> countPositions) {
                                                                    int count  = countPositions;
                                                                    for(Position p :positions ){
                                                                        if(count==0)break;
                                                                        p.setSend(true);
                                                                        count--;
                                                                    }
                                                                    logger.debug("blackBox upd_c=> " + countPositions + " of " + positions.size());
                                                                }else {
                                                                    for(Position position : positions) {
                                                                        position.setSend(true);
                                                                    }
                                                                    logger.debug("blackBox upd_c=> " + countPositions + " of " + positions.size());
                                                                }

                                                              }catch (Exception e){
                                                                  // An error while marking is logged and swallowed, so
                                                                  // the transaction commits whatever was set before
                                                                  // it, and the next transaction still runs.
                                                                  logger.debug("blackBox => " + e.getMessage());
                                                              }
                                                            }
                                                        });
                                                        //отправляем следующий пакет блоков
                                                        db.executeTransaction(new Realm.Transaction() {
                                                            @Override
                                                            public void execute(Realm realm) {
                                                                // A separate transaction re-reads the unsent rows,
                                                                // oldest first, after the marks above have
                                                                // committed, so the chained batch starts past what
                                                                // was just confirmed.
                                                                RealmResults<Position> positions = realm.where(Position.class).equalTo("isSend", false).findAllSorted("time");
                                                                logger.debug("BBX NEXT SIZE => " + positions.size());
                                                                final List<Position> list = new ArrayList<>(20);
                                                                // More than one waiting row is needed to chain a
                                                                // batch here; a single leftover row, or none, waits
                                                                // for the position timer, which sends any non-empty
                                                                // set.
                                                                if (positions.size() > 1) {
                                                                    for (Position position : positions) {
                                                                        list.add(position);
                                                                        if (list.size() >= 20) {
                                                                            break;
                                                                        }
                                                                    }

                                                                // Same shape as the timer's batch: an array of up to
                                                                // 20 Position objects, oldest first, under
                                                                // "positions" with the STORAGE_PROVIDER flag.
                                                                final Intent intent = new Intent(context.getPackageName())
                                                                        .setFlags(MainService.STORAGE_PROVIDER)
                                                                        .putExtra("positions", list.toArray(new Position[list.size()]));
                                                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                                            }}
                                                        });
                                                    }
                                                    break;
                                                case "writeMessage":

                                                    //реакция на отправку сообщения
                                                    final long timeMessage = intent.getLongExtra("timeMessage", 0);
                                                    final int statusWriteMessage = intent.getIntExtra("status", 0);
                                                    logger.warn("writeMessage => " + timeMessage +" <==>"+statusWriteMessage);
                                                    // Status 1 sets delivered and any other value clears
                                                    // it, so an unconfirmed message stays in the message
                                                    // timer's next 60 s scan.
                                                    db.executeTransaction(new Realm.Transaction() {
                                                        @Override
                                                        public void execute(Realm realm) {
                                                            realm.where(TextMessage.class).equalTo("time", timeMessage).findFirst().setDelivered(statusWriteMessage == 1);
                                                        }
                                                    });
                                                    break;
                                                case "photo":
                                                    //реакция на отправку фото
                                                    final long timePhoto = intent.getLongExtra("timePhoto", 0);
                                                    final int statusWritePhoto = intent.getIntExtra("status", 0);
                                                    // Photos are TextMessage rows as well, found here by
                                                    // "timePhoto"; one left undelivered is offered again
                                                    // by the photo timer every 300 s.
                                                    db.executeTransaction(new Realm.Transaction() {
                                                        @Override
                                                        public void execute(Realm realm) {
                                                            realm.where(TextMessage.class).equalTo("time", timePhoto).findFirst().setDelivered(statusWritePhoto == 1);
                                                        }
                                                    });

                                                    break;
                                                case "readMessage":
                                                    //обработка пришедшего сообщения
                                                    final long readTimeMessage = intent.getLongExtra("timeMessage", 0);
                                                    final String readText = intent.getStringExtra("text");
                                                    db.executeTransaction(new Realm.Transaction() {
                                                        @Override
                                                        public void execute(Realm realm) {
                                                            // The incoming time becomes the new row's primary
                                                            // key; the row is typed "server" and marked
                                                            // delivered, so neither resend timer picks it up.
                                                            final TextMessage msg = realm.createObject(TextMessage.class, readTimeMessage);
                                                            msg.setText(readText);
                                                            msg.setType("server");
                                                            msg.setDelivered(true);
                                                        }
                                                    });
                                                    break;
                                            }
                                        } catch (RuntimeException ignored) {

                                        }
                                    }
                                }
                            }
                        })

                        .filter(new Func1<Intent, Boolean>() {
                            @Override
                            public Boolean call(Intent intent) {
                                // Runs after the NETWORK_PROVIDER step, so only broadcasts flagged
                                // BROADCAST_PROVIDER reach the two store steps below.
                                return intent.getFlags() == MainService.BROADCAST_PROVIDER;
                            }
                        })

                        .doOnNext(new Action1<Intent>() {
                            @Override
                            public void call(final Intent intent) {
                                // A "message" extra is written with copyToRealmOrUpdate, so a row
                                // with the same primary key is overwritten rather than failing as
                                // createObject does for incoming messages.
                                final TextMessage sendMsg = intent.getParcelableExtra("message");
                                if(sendMsg != null){
                                    db.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            realm.copyToRealmOrUpdate(sendMsg);
                                        }
                                    });
                                }
                            }
                        })

                        .doOnNext(new Action1<Intent>() {
                            @Override
                            public void call(final Intent intent) {
                                // The same store step for a "photo" extra; an intent carrying both
                                // extras gets both written.
                                final TextMessage sendMsg = intent.getParcelableExtra("photo");
                                if(sendMsg != null){
                                    db.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            realm.copyToRealmOrUpdate(sendMsg);
                                        }
                                    });
                                }
                            }
                        })



                        .subscribe(new Observer<Intent>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(final Throwable e) {
                                // A failure in either store step is not caught on the way and ends
                                // here, which stops this receiver until the next onStart.
                                logger.error(Log.getStackTraceString(e));
                            }

                            @Override
                            public void onNext(final Intent intent) {

                            }
                        });

        // A second receiver on the same action, so every broadcast reaches both; this one keeps
        // only POSITION_PROVIDER intents.
        subscriptionLocationProvider = RxBroadcast.fromLocalBroadcast(context, new IntentFilter(context.getPackageName()))
                .filter(new Func1<Intent, Boolean>() {
                      @Override
                      public Boolean call(Intent intent) {
                          return intent.getFlags() == MainService.POSITION_PROVIDER;
                      }
                  })
                .subscribe(new Observer<Intent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(final Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                    }

                    @Override
                    public void onNext(final Intent intent) {
                        logger.debug("position saving");
                        // Positions are stored only in black-box mode; otherwise they are dropped
                        // here and never queued for sending.
                        if(blackBox) {
                            final Position position = intent.getParcelableExtra("position");
                            if(position != null) {
                                try {
                                    db.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            // copyToRealmOrUpdate replaces an existing row with
                                            // the same primary key, so a repeated position
                                            // overwrites the stored one instead of adding another.
                                            realm.copyToRealmOrUpdate(position);
                                            logger.debug("position saved");
                                        }
                                    });
                                }catch (Exception ex){
                                    // Catching here keeps one failed write from reaching onError,
                                    // which would end this subscription for good because it has no
                                    // retry.
                                    logger.error("position saving error: " + ex.getMessage());
                                }
                            }
                        }
                    }
                });

       // Connectivity is read on the io scheduler and handled on the main thread, where db is
       // used; debounce passes a state only after 5 s without a newer one, so a quick drop and
       // return does not restart the timers.
       subscriptionNetworkStatus = ReactiveNetwork.observeNetworkConnectivity(context)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .debounce(5, TimeUnit.SECONDS)
                        .subscribe(new Observer<Connectivity>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(final Throwable e) {
                                logger.error(Log.getStackTraceString(e));
                            }

                            @Override
                            public void onNext(final Connectivity connectivity) {
                                // Only DISCONNECTED and CONNECTED act; other states, such as
                                // CONNECTING, leave the timers as they are.
                                if (connectivity.getState() == NetworkInfo.State.DISCONNECTED) {
                                    logger.debug("NETWORK DISCONNECTED");
                                    onStopSyncBlackBox();
                                } else if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                                    logger.debug("NETWORK CONNECTED");
                                    // Restarting resets the schedule: messages and photos are
                                    // scanned at once and positions after 10 s.
                                    onStartSyncBlackBox();

                                }
                            }
                        });
        logger.debug("STARTED");
    }

    /**
     * Ends the running position timer before creating a new one, so repeated CONNECTED updates
     * never leave two timers sending batches; the message and photo timers below are replaced the
     * same way.
     */
    private void onStartSyncBlackBox() {
        if (!subscriptionPositionsStorageProvider.isUnsubscribed())
            subscriptionPositionsStorageProvider.unsubscribe();
        // First tick after 10 s, then every 60 s, on the main thread.
        subscriptionPositionsStorageProvider = Observable.interval(10, syncBlackBoxInterval, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .filter(new Func1<Long, Boolean>() {
                    @Override
                    public Boolean call(final Long aLong) {
                        if(syncProcessInProgress)logger.debug("BBX run");
                        // While a batch is in flight the tick is dropped, not delayed: a tick at
                        // 70 s during a transfer is skipped, and the next chance comes at 130 s.
                        return !syncProcessInProgress;
                    }
                })
                .map(new Func1<Long, RealmResults<Position>>() {
                    @Override
                    public RealmResults<Position> call(Long aLong) {
                        logger.debug("BBX LOAD");
                        // Sorted by time, so each batch holds the oldest waiting positions,
                        // matching the order the "blackBox" reply uses when it marks rows from
                        // timeFirstPosition onward.
                        return db.where(Position.class).equalTo("isSend", false).findAllSorted("time");
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        // After logging, retry resubscribes to the interval as well, so after a
                        // query error the 10 s initial delay starts over.
                        logger.error(Log.getStackTraceString(throwable));
                    }
                })
                .retry()
                .filter(new Func1<RealmResults<Position>, Boolean>() {
                    @Override
                    public Boolean call(RealmResults<Position> positions) {
                        // An empty store sends nothing, so this timer makes no broadcasts while no
                        // positions are waiting.
                        return positions.size()>0;
                    }
                })
                .doOnNext(new Action1<RealmResults<Position>>() {
                    @Override
                    public void call(RealmResults<Position> store) {
                        logger.debug("BBX POSITIONS SIZE => " + store.size());
                         // Takes at most the oldest 20 unsent positions; with 45 waiting, one tick
                         // sends 20, and the rest go out through chained replies or later ticks.
                         final List<Position> list = new ArrayList<>();
                            for (Position position : store) {
                                list.add(position);
                                if (list.size() >= 20) {
                                    break;
                                }
                            }
                                final Intent intent = new Intent(context.getPackageName())
                                        .setFlags(MainService.STORAGE_PROVIDER)
                                        .putExtra("positions", list.toArray(new Position[list.size()]));
                                // Sending does not set syncProcessInProgress; only a "bbxRun"
                                // broadcast does, so ticks keep offering the same oldest rows
                                // until that arrives or a reply marks them sent.
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                })

                .subscribe(new Observer<RealmResults<Position>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(final Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                    }

                    @Override
                    public void onNext(final RealmResults<Position> items) {
                    }
                });

        if (!subscriptionMessagesStorageProvider.isUnsubscribed()) subscriptionMessagesStorageProvider.unsubscribe();
        // Text messages are the undelivered rows without a path, each sent in its own broadcast,
        // so ten waiting messages make ten broadcasts per 60 s tick until replies mark them
        // delivered.
        subscriptionMessagesStorageProvider = Observable.interval(0, syncBlackBoxInterval, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .map(new Func1<Long, RealmResults<TextMessage>>() {
                    @Override
                    public RealmResults<TextMessage> call(Long aLong) {
                        // The message and photo timers both read every undelivered row and split
                        // the rows by path.
                        return db.where(TextMessage.class).equalTo("delivered", false).findAll();
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        logger.error(Log.getStackTraceString(throwable));
                    }
                })
                .retry()
                .doOnNext(new Action1<RealmResults<TextMessage>>() {
                    @Override
                    public void call(RealmResults<TextMessage> store) {
                        for (TextMessage message : store) {
                                // A null path marks a text message; rows with a path are photos
                                // and are left to the 300 s timer below.
                                if (message.getPath() == null ) {
                                    final Intent intent = new Intent(context.getPackageName())
                                            .setFlags(MainService.STORAGE_PROVIDER)
                                            .putExtra("message", message);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                }
                            }
                    }
                })

                .subscribe(new Observer<RealmResults<TextMessage>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(final Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                    }

                    @Override
                    public void onNext(final RealmResults<TextMessage> items) {
                    }
                });

        if (!subscriptionPhotosStorageProvider.isUnsubscribed()) subscriptionPhotosStorageProvider.unsubscribe();
        // Starts at once and repeats every 300 s, offering each undelivered row that has a path
        // under "photo".
        subscriptionPhotosStorageProvider = Observable.interval(0, syncBlackBoxIntervalPhoto, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .map(new Func1<Long, RealmResults<TextMessage>>() {
                    @Override
                    public RealmResults<TextMessage> call(Long aLong) {
                        return db.where(TextMessage.class).equalTo("delivered", false).findAll();
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        logger.error(Log.getStackTraceString(throwable));
                    }
                })
                .retry()
                .doOnNext(new Action1<RealmResults<TextMessage>>() {
                    @Override
                    public void call(RealmResults<TextMessage> store) {
                        for (TextMessage message : store) {
                            if (message.getPath() != null ) {
                                final Intent intent = new Intent(context.getPackageName())
                                        .setFlags(MainService.STORAGE_PROVIDER)
                                        .putExtra("photo", message);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }
                    }
                })

                .subscribe(new Observer<RealmResults<TextMessage>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(final Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                    }

                    @Override
                    public void onNext(final RealmResults<TextMessage> items) {
                    }
                });
    }

    /**
     * Ends only the three sync timers; the receivers, the pruning timer and the network watch keep
     * running, so a later CONNECTED update can restart syncing.
     */
    private void onStopSyncBlackBox() {
        if (!subscriptionPositionsStorageProvider.isUnsubscribed())
            subscriptionPositionsStorageProvider.unsubscribe();
        if (!subscriptionPhotosStorageProvider.isUnsubscribed()) subscriptionPhotosStorageProvider.unsubscribe();
        if (!subscriptionMessagesStorageProvider.isUnsubscribed()) subscriptionMessagesStorageProvider.unsubscribe();
    }

    /**
     * The sync timers end first and the other subscriptions next; db is closed last so that no
     * pipeline touches a closed Realm, and it is null here if onStart never ran.
     */
    public void onStop() {
        logger.debug("STOPPED");
        onStopSyncBlackBox();
        if (!subscriptionStorageInfoProvider.isUnsubscribed()) subscriptionStorageInfoProvider.unsubscribe();
        if (!subscriptionBroadcastProvider.isUnsubscribed()) subscriptionBroadcastProvider.unsubscribe();
        if (!subscriptionLocationProvider.isUnsubscribed()) subscriptionLocationProvider.unsubscribe();
        if(!subscriptionNetworkStatus.isUnsubscribed()) subscriptionNetworkStatus.unsubscribe();

        db.close();
    }
    /**
     * Returns the position with the greatest time, or null when the store is empty or the read
     * fails, because last() throws on an empty result and the catch swallows the exception.
     */
    public Position getLastKnownLocation(){
        // An instance of its own, on the calling thread, so the db field of onStart stays as it is.
        Realm realm = Realm.getDefaultInstance();
        Position position = null;
        try {
            final RealmResults<Position> results = realm.where(Position.class).findAllSorted("time");
            // Position.copy runs while this instance is still open; the finally block closes it
            // only afterwards.
            position = Position.copy(results.last());
        }catch (Exception e){

        } finally {
            // Closing in finally releases this instance on every path, including the empty and
            // failing ones.
            realm.close();
        }
        return position;
    }
}
