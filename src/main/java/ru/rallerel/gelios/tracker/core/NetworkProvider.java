/*
 * Connects the app's local broadcasts to a ClientController session. onStart builds the controller
 * with a listener that turns each server event into a local broadcast flagged NETWORK_PROVIDER. It
 * subscribes to broadcasts on the package-name action and routes them by flags into sendPosition,
 * sendBBox, sendMessage or sendPhoto. It also watches connectivity and stops or restarts the
 * controller when the state changes. bboxProgress is shared between the broadcast routing and the
 * listener callbacks. onStop must follow onStart, because the controller is created there.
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

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.tracker.core.model.Position;
import ru.rallerel.gelios.tracker.core.model.TextMessage;
import ru.rallerel.gelios.tracker.core.network.ClientController;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class NetworkProvider
{
	private final Logger logger = LoggerFactory.getLogger(NetworkProvider.class.getSimpleName());
	
	/**
	 * Constructor arguments are kept only to build the ClientController in onStart, so changes
	 * after construction have no effect until the next onStart.
	 */
	private Context context;
	private String address;
	private int port;
	private String id;
	private Position position;
	
	private ClientController clientController;
	
	/**
	 * Volatile because it is written both from the broadcast pipeline and from controller
	 * callbacks, which may run on different threads.
	 */
	private volatile boolean bboxProgress = false;
	/**
	 * Starts as UNKNOWN, so the first connectivity state delivered always counts as a change.
	 */
	private NetworkInfo.State prevNetworkState = NetworkInfo.State.UNKNOWN;
	
	/**
	 * Already-unsubscribed placeholders let onStop's isUnsubscribed checks work without a null
	 * check.
	 */
	private Subscription subscriptionBroadcastProvider = Subscriptions.unsubscribed();
	private Subscription subscriptionNetworkStatus = Subscriptions.unsubscribed();
	
	public NetworkProvider(Context context, String address, int port, String id, Position position)
	{
		this.context = context;
		this.address = address;
		this.port = port;
		this.id = id;
		this.position = position;
		logger.debug("create");
	}
	
	public void onStart()
	{
		logger.debug("onStart");
		// A new controller is built on every onStart, so the listener's callbacks refer to that
		// instance's session.
		this.clientController = new ClientController(context, new ClientController.OnEventListener()
		{
			@Override
			public void onOpenSession()
			{
				// Every outgoing event uses the package name as its action, the same action this
				// class subscribes to, so these broadcasts also pass through the routing below and
				// are told apart only by their flags and extras.
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
					.putExtra("session", "opened")
					.putExtra("timestamp", System.currentTimeMillis()));
			}
			
			@Override
			public void onCloseSession()
			{
				// Reports whether a black-box send was still pending when the session closed, then
				// clears the flag so the next session starts without it.
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
					.putExtra("session", "closed")
					.putExtra("timestamp", System.currentTimeMillis())
					.putExtra("bbox", bboxProgress));
				bboxProgress = false;
			}
			
			@Override
			public void onAnswerPosition(long timePosition, int status)
			{
				logger.debug("onAnswerPosition time: " + timePosition + "status: " + status);
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
					.putExtra("type", "position")
					.putExtra("timePosition", timePosition)
					.putExtra("status", status));
			}
			
			@Override
			public void onAnswerBBox(long timeFirstPosition, int countPositions)
			{
				logger.debug("onAnswerBBox time: " + timeFirstPosition + "count: " + countPositions);
				// A black-box answer ends the pending upload before receivers are told how many
				// positions were accepted.
				bboxProgress = false;
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
					.putExtra("type", "blackBox")
					.putExtra("timeFirstPosition", timeFirstPosition)
					.putExtra("countPositions", countPositions));
			}
			
			@Override
			public void onAnswerMessage(long timeMessage, int status)
			{
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
					.putExtra("type", "writeMessage")
					.putExtra("timeMessage", timeMessage)
					.putExtra("status", status));
			}
			
			@Override
			public void onAnswerPhoto(long timePhoto, int status)
			{
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
					.putExtra("type", "photo")
					.putExtra("timePhoto", timePhoto)
					.putExtra("status", status));
			}
			
			@Override
			public void onRecvMessage(long timeMessage, String text)
			{
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
					.putExtra("type", "readMessage")
					.putExtra("timeMessage", timeMessage)
					.putExtra("text", text));
			}
		}, address, port, id, position);
		
		clientController.start();
		
		// onBackpressureDrop discards broadcasts that arrive when downstream has not requested
		// more, rather than buffering them. The doOnNext steps run in order for each intent, so
		// one intent can trigger several sends. For example, a STORAGE_PROVIDER intent carrying
		// both "positions" and "message" sends a black box and then a message.
		subscriptionBroadcastProvider = RxBroadcast.fromLocalBroadcast(context, new IntentFilter(context.getPackageName()))
											  .onBackpressureDrop()
											  .doOnNext(new Action1<Intent>()
											  {
												  @Override
												  public void call(Intent intent)
												  {
													  if (intent.getFlags() == MainService.POSITION_PROVIDER)
													  {
														  final Position position = intent.getParcelableExtra("position");
														  if (position != null)
														  {
															  logger.debug("LPC sendPosition: " + position.getTime());
															  clientController.sendPosition(position);
														  }
													  }
												  }
											  })
											  .doOnNext(new Action1<Intent>()
											  {
												  @Override
												  public void call(Intent intent)
												  {
													  // A failed cast or a null array ends up in the catch
													  // below. Since sendBBox runs first, a throwing send
													  // leaves bboxProgress unset and sends no bbxRun
													  // broadcast.
													  if (intent.getFlags() == MainService.STORAGE_PROVIDER && intent.hasExtra("positions"))
													  {
														  try
														  {
															  final Position[] positions = (Position[]) intent.getParcelableArrayExtra("positions");
															  logger.debug("SPC sendPositions: " + positions.length);
															  clientController.sendBBox(positions);
															  
															  // The flag is set only after sendBBox returns. This
															  // broadcast has no "type" extra, only "bbxRun".
															  bboxProgress = true;
															  LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName()).setFlags(MainService.NETWORK_PROVIDER)
																	  .putExtra("bbxRun", bboxProgress));
														  } catch (Exception e)
														  {
															  logger.debug("bbox sp: " + e.getMessage());
														  }
													  }
												  }
											  })
				.doOnNext(new Action1<Intent>()
		{
			@Override
			public void call(Intent intent)
			{
				if(intent.getFlags() == MainService.STORAGE_PROVIDER && intent.hasExtra("message"))
				{
					try
					{
						TextMessage msg = intent.getParcelableExtra("message");
						clientController.sendMessage(msg);
					}catch(Exception e)
					{
						logger.debug("textMsg sp" + e.getMessage());
					}
				}
			}
		})
											  .doOnNext(new Action1<Intent>()
											  {
												  @Override
												  public void call(Intent intent)
												  {
													  // Chat messages from BROADCAST_PROVIDER are
													  // null-checked rather than wrapped in try/catch, so
													  // an exception thrown by sendMessage here leaves
													  // this step and goes to onError.
													  if (intent.getFlags() == MainService.BROADCAST_PROVIDER && intent.hasExtra("message"))
													  {
														  final TextMessage sendMsg = intent.getParcelableExtra("message");
														  if (sendMsg != null)
														  {
															  logger.debug("subscriptionBroadcastProvider => sendChatMessage: " + sendMsg.toString());
															  clientController.sendMessage(sendMsg);
														  }
													  }
												  }
											  })
											  .flatMap(new Func1<Intent, Observable<Intent>>()
											  {
												  @Override
												  public Observable<Intent> call(Intent intent)
												  {
													  // Non-photo intents pass through as a single-item
													  // Observable, so flatMap emits them unchanged.
													  Observable<Intent> resultObserv = Observable.just(intent);
													  
													  if ((intent.getFlags() == MainService.STORAGE_PROVIDER || intent.getFlags() == MainService.BROADCAST_PROVIDER) && intent.hasExtra("photo"))
													  {
														  // Path, text and time are read on the delivering
														  // thread before the hop, so the computation thread
														  // never touches the Intent.
														  final TextMessage photo = intent.getParcelableExtra("photo");
														  final String path = photo.getPath();
														  final String text = photo.getText();
														  final long time = photo.getTime();
														  
														  // photo upload runs off the main thread
														  resultObserv = resultObserv
																				 .observeOn(Schedulers.computation())
																				 .doOnNext(new Action1<Intent>()
																				 {
																					 @Override
																					 public void call(Intent intent)
																					 {
																						 try
																						 {
																							 clientController.sendPhoto(path, text, time);
																						 } catch (Exception e)
																						 {
																							 // Upload failures are only logged and do not end the
																							 // stream.
																							 logger.error(e.getMessage());
																						 }
																					 }
																				 })
																				 .observeOn(AndroidSchedulers.mainThread());
													  }
													  
													  return resultObserv;
												  }
											  })
											  .subscribe(new Observer<Intent>()
											  {
												  @Override
												  public void onCompleted()
												  {
													  
												  }
												  
												  @Override
												  public void onError(Throwable e)
												  {
													  // Under the Rx contract, after onError this
													  // subscription ends. No further broadcasts are
													  // routed until onStart subscribes again.
													  logger.error(Log.getStackTraceString(e));
												  }
												  
												  @Override
												  public void onNext(Intent intent)
												  {
												  
												  }
											  });
		
		subscriptionNetworkStatus = ReactiveNetwork
			.observeNetworkConnectivity(context)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.debounce(5, TimeUnit.SECONDS)
			.subscribe(new Observer<Connectivity>()
			{
				@Override
				public void onCompleted()
				{
				
				}
				
				@Override
				public void onError(Throwable e)
				{
					logger.error(Log.getStackTraceString(e));
				}
				
				@Override
				public void onNext(Connectivity connectivity)
				{
					// Acting only on a change from prevNetworkState stops repeated identical
					// states from restarting or stopping the controller more than once.
					if (connectivity.getState() == NetworkInfo.State.DISCONNECTED)
					{
						if (prevNetworkState != connectivity.getState())
						{
							logger.error("NETWORK DISCONNECTED");
							clientController.stop();
						}
					} else if (connectivity.getState() == NetworkInfo.State.CONNECTED)
					{
						if (prevNetworkState != connectivity.getState())
						{
							logger.error("NETWORK CONNECTED");
							clientController.start();
						}
					}
					// Every state, including ones like CONNECTING that trigger nothing, is
					// recorded. So CONNECTED, then CONNECTING, then CONNECTED calls start() again.
					prevNetworkState = connectivity.getState();
				}
			});
	}
	
	public void onStop()
	{
		logger.debug("onStop");
		// Runs without a null check, so calling onStop before any onStart throws.
		clientController.stop();
		
		// Each subscription is released only if still active, so a second onStop does not
		// unsubscribe twice.
		if (!subscriptionBroadcastProvider.isUnsubscribed())
		{
			subscriptionBroadcastProvider.unsubscribe();
		}
		if (!subscriptionNetworkStatus.isUnsubscribed())
		{
			subscriptionNetworkStatus.unsubscribe();
		}
	}
}
