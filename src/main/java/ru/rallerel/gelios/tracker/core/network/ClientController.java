/*
 * ClientController drives one Connection to a tracking server. It logs in with uniqueId on
 * connect, turns positions, black-box batches, texts and photos into Protocol messages, and passes
 * server answers to an OnEventListener. Each send, and the login, records the time in
 * packageTimestamp. While start is in effect, a 20-second timer sends a ping once a minute has
 * passed with no packet. A disconnect resets the timestamp to zero, which stops the pings. A photo
 * goes out in parts, and the next part is held until an AI answer clears sendPartPhotoState.
 */
package ru.rallerel.gelios.tracker.core.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.tracker.core.model.Position;
import ru.rallerel.gelios.tracker.core.model.TextMessage;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

public class ClientController {
  private final Logger logger = LoggerFactory.getLogger(ClientController.class.getSimpleName());
  private final Connection connection;
  private OnEventListener mListener;
  private String address;
  private int port;
  private String uniqueId;
  /**
   * Set by the constructor and by each sendPosition. Here it is read only in the login log line.
   */
  private volatile Position position;
  /**
   * Set after each photo part is written. It is cleared by an AI answer, by the wait timeout in
   * sendPhoto, or by start and stop.
   */
  private AtomicBoolean sendPartPhotoState;
  /**
   * True while sendPhoto is running. A second call made in that time returns without sending.
   */
  private AtomicBoolean sendPhotoState;
  /**
   * Time in milliseconds of the last connect or send. Zero means no session, and the ping check
   * skips zero.
   */
  private volatile long packageTimestamp = 0;
  private Context context;
  /**
   * Starts as an unsubscribed placeholder, so start and stop can check it before any timer exists.
   */
  private Subscription subscriptionNetworkPing = Subscriptions.unsubscribed();

  public ClientController(Context context, OnEventListener listener, String address, int port, String uniqueId, Position position) {
    this.context = context;
    this.mListener = listener;
    this.address = address;
    this.port = port;
    this.uniqueId = uniqueId;
    this.position = position;
    sendPartPhotoState = new AtomicBoolean(false);
    sendPhotoState = new AtomicBoolean(false);
    // ioHandler is a field initializer and runs before this constructor body, so the listener
    // passed in here is never null.
    connection = new Connection(address, port, ioHandler);
  }

  /**
   * Connects only when not already connected, clearing both photo flags first. Any running ping
   * timer is replaced, so calling start again never stacks timers.
   */
  public void start() {
    if (!connection.isConnected()) {
      logger.debug("start()");
      sendPartPhotoState.set(false);
      sendPhotoState.set(false);
      connection.connect();
    }
    if (!subscriptionNetworkPing.isUnsubscribed()) {
      subscriptionNetworkPing.unsubscribe();
    }
    subscriptionNetworkPing = Observable.interval(20, TimeUnit.SECONDS)
        .doOnNext(new Action1<Long>() {
          @Override
          public void call(Long i) {

            // With the last packet at 0 s, the ticks at 20, 40 and 60 s do nothing, since 60000 <
            // 60000 is false, and the tick at 80 s pings. The ping sets a new timestamp, so an
            // idle session pings every 80 s.
            if (packageTimestamp > 0 && packageTimestamp + TimeUnit.MINUTES.toMillis(1) < System.currentTimeMillis()) {
              try {
                logger.debug("LPC sendPing");
                sendPing();
              } catch (Exception sp) {
                logger.debug("ping sp: " + sp.getMessage());
              }
            }
          }
        })
        .subscribe(new Observer<Long>() {
          @Override
          public void onCompleted() {
          }

          // After an error the interval has ended, and pings stop until start is called again.
          @Override
          public void onError(Throwable tr) {
            logger.debug("ping: " + tr.getMessage());
          }

          @Override
          public void onNext(Long aLong) {
          }
        });
  }

  public void stop() {
    if (!subscriptionNetworkPing.isUnsubscribed()) {
      subscriptionNetworkPing.unsubscribe();
    }
    if (connection != null) {
      logger.debug("stop()");
      sendPartPhotoState.set(false);
      sendPhotoState.set(false);
      connection.close();
    }
  }

  /**
   * The position is stored and the timestamp refreshed even when nothing is written because the
   * connection is down.
   */
  public void sendPosition(Position position) {
    this.position = position;
    if (connection.isConnected()) {
      connection.write(Protocol.createPositionMessage(position.getTime(), position));
    }
    packageTimestamp = System.currentTimeMillis();
  }

  public void sendBBox(Position[] pointsDataList) {
    if (connection.isConnected() && pointsDataList != null && pointsDataList.length > 0) {
      // The batch takes its message time from the first element. A null or empty array writes
      // nothing.
      connection.write(Protocol.createBlackBox(pointsDataList[0].getTime(), Arrays.asList(pointsDataList)));
    }
    packageTimestamp = System.currentTimeMillis();
  }

  public void sendMessage(TextMessage textMsg) {
    if (connection.isConnected()) {
      connection.write(Protocol.createMessage(textMsg.getTime(), textMsg));
    }
    packageTimestamp = System.currentTimeMillis();
  }

  public void sendPhoto(TextMessage textMsg) {
    sendPhoto(textMsg.getPath(), textMsg.getText(), textMsg.getTime());
    packageTimestamp = System.currentTimeMillis();
  }

  /**
   * Does nothing when disconnected or when another photo send is running. The image is compressed
   * to JPEG at quality 50 before it is split.
   */
  public void sendPhoto(String filePath, String text, long utc) {
    if (connection.isConnected() && !sendPhotoState.get()) {
      sendPhotoState.set(true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
        Uri uri = Uri.fromFile(new File(filePath));
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] byteArray = baos.toByteArray();

        int offset = 0;
        int i = 0;
        int len = 4095;
        int waits = 0;
        // Number of parts, rounded up. A 10000-byte image gives 3 parts of 4095, 4095 and 1810
        // bytes, and each header carries the part index and the last index, 2.
        long iMax = Math.round(Math.ceil(byteArray.length * 1.0 / len));
        while (offset < byteArray.length) {
          // wait until the server has acknowledged the previous part
          if (sendPartPhotoState.get()) {
            // Waits until an AI answer clears the flag, for at most 30 s: then the flag is cleared
            // and the send ends, and the photo stays undelivered for the next try. An interrupt
            // throws, which ends the whole send.
            if (++waits > 60) {
              sendPartPhotoState.set(false);
              throw new IOException("no answer to the part before part " + i);
            }
            Thread.sleep(500);
            continue;
          }
          // The wait counter restarts for each part, so the 30-second limit applies to each
          // acknowledgement on its own.
          waits = 0;

          int remaining = byteArray.length - offset;
          int length = remaining > len ? len : remaining;
          logger.debug("0 SPLIT BUFFER => " + length);
          byte[] buffer = Arrays.copyOfRange(byteArray, offset, offset + length);
          logger.debug("1 SPLIT BUFFER => " + buffer.length);
          // The header gives this part's byte count, its index, the last index, the photo time and
          // the caption, and the raw bytes follow it.
          connection.writeStringAndBytes(Protocol.createPhotoHeader(buffer.length, i, iMax - 1, utc, text), buffer);
          offset += buffer.length;
          i += 1;
          // After the last part the loop ends with this flag still set. A later send first waits
          // for that AI answer, or for start or stop to clear the flag.
          sendPartPhotoState.set(true);
        }
      } catch (Exception ex) {
        logger.debug("send photo=> " + ex.getMessage());
        ex.printStackTrace();
        if (ex instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
      } finally {
        // Cleared on every exit path, so a failed send never blocks later photos.
        sendPhotoState.set(false);
        try {
          baos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    packageTimestamp = System.currentTimeMillis();
  }

  public void sendPing() {
    // The timestamp is set first, so the ping's time value in seconds and the idle check both use
    // the same moment.
    packageTimestamp = System.currentTimeMillis();
    if (connection.isConnected()) {
      connection.write(Protocol.createPingMessage(packageTimestamp / 1000));
    }
  }

  private Connection.OnStreamListener ioHandler = new Connection.OnStreamListener() {
    @Override
    public void onConnected() {
      logger.debug("onConnected");
      // The session starts with a login carrying uniqueId. The server's AL answer decides whether
      // it is kept.
      connection.write(Protocol.createLoginMessage(uniqueId, null));
      mListener.onOpenSession();
      packageTimestamp = System.currentTimeMillis();
    }

    @Override
    public void onDisconnected() {
      logger.debug("sessionClosed");
      mListener.onCloseSession();
      // Zero turns off the idle ping until the next connect sets a timestamp.
      packageTimestamp = 0;
    }

    // Lines that Protocol cannot parse into an answer are ignored. Any exception, such as a
    // non-numeric status, is logged here, so one bad reply never reaches the connection.
    @Override
    public void onReadMessage(String msg) {
      try {
        logger.debug("messageReceived: " + msg);
        Protocol.Answer mes = Protocol.parseAnswer(msg);
        if (mes != null) {
          logger.debug("messageReceived => " + mes.toString());
          switch (mes.getHeader()) {
            case "AL":
              logger.debug("LOGIN: " + mes + " " + position);
              // Any status other than 1 closes the connection. A non-numeric status throws instead
              // and leaves the connection open.
              if (Integer.parseInt(mes.getData()) != 1) {
                connection.close();
              }
              break;
            case "AD":
              mListener.onAnswerPosition(mes.getTime(), Integer.parseInt(mes.getData()));
              break;
            case "AB":
              mListener.onAnswerBBox(mes.getTime(), Integer.parseInt(mes.getData()));
              break;
            case "AM":
              mListener.onAnswerMessage(mes.getTime(), Integer.parseInt(mes.getData()));
              break;
            // An incoming text is passed to the listener and then acknowledged to the server with
            // status 1 and the same time.
            case "M":
              mListener.onRecvMessage(mes.getTime(), mes.getData());
              logger.debug(Protocol.createAnswerMessage(mes.getTime(), 1));
              connection.write(Protocol.createAnswerMessage(mes.getTime(), 1));
              break;
            // Every AI answer releases the next photo part. The listener is told only when the
            // data has no ';'. For example, "1" reports status 1, while "1;2" only clears the
            // flag.
            case "AI":
              sendPartPhotoState.set(false);
              String[] photoTime = mes.getData().split(";");
              if (photoTime.length == 1) {
                mListener.onAnswerPhoto(mes.getTime(), Integer.parseInt(mes.getData()));
              }
              break;
          }
        }
      } catch (Exception e) {
        logger.error(Log.getStackTraceString(e));
      }
    }

    // A stream error is reported to the listener as a closed session.
    @Override
    public void onError(Throwable e) {
      mListener.onCloseSession();
    }
  };

  public boolean isConnected() {
    return connection.isConnected();
  }

  public interface OnEventListener {
    void onOpenSession();

    void onCloseSession();

    void onAnswerPosition(long utc, int status);

    void onAnswerBBox(long utc, int status);

    void onAnswerMessage(long utc, int status);

    void onAnswerPhoto(long utc, int status);

    void onRecvMessage(long utc, String text);
  }
}
