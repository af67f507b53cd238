/*
 * Keeps a line-based TCP session with one host and port: connect() starts a supervisor thread,
 * which opens the socket and starts a reader thread and a writer thread, then rebuilds all three
 * whenever a worker dies. Outgoing text goes from the write methods into a pipe, and the writer
 * thread copies the pipe into the socket. Incoming lines go from the reader thread to the
 * listener. connect, close and each supervisor tick hold one reentrant lock, so teardown and
 * rebuilding never interleave. Listener callbacks run on the supervisor or worker threads, never
 * on the caller's thread.
 */
package ru.rallerel.gelios.tracker.core.network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connection implements Runnable {

    private final String mHost;
    private final int mPort;
    private final OnStreamListener mOnStreamListener;
    private volatile Socket socket;
    private final Logger logger = LoggerFactory.getLogger(Connection.class.getSimpleName());
    /**
     * Guards startThread and the rebuild of socket, pipe and workers; being reentrant lets
     * connect() call close() and itself while already holding it.
     */
    private volatile Lock mutex = new ReentrantLock();
    private volatile Thread startThread;
    private volatile ReadStreamThread readStreamThread;
    private volatile WriteStreamThread writeStreamThread;
    /**
     * The pipe is recreated on each connection attempt and nulled by disconnect(); a write made
     * while it is null throws inside write's try, so that message is dropped.
     */
    private volatile PipedOutputStream pos;
    private volatile PipedInputStream pis;

    public interface OnStreamListener {
        void onReadMessage(String message);

        void onError(Throwable throwable);

        void onConnected();

        void onDisconnected();
    }

    /**
     * Only stores settings; no thread or socket exists until connect().
     */
    public Connection(String host, int port, OnStreamListener onStreamListener) {
        logger.debug("Init connection");
        mHost = host;
        mPort = port;
        mOnStreamListener = onStreamListener;
    }

    /**
     * A second call tears everything down through close(), which nulls startThread, so the
     * recursive call takes the first branch and starts a fresh supervisor. The lock is taken twice
     * and released twice on that path.
     */
    public void connect() {
        mutex.lock();
        logger.debug("CALL connect");
        if (startThread == null) {
            startThread = new Thread(this, "SocketConnection");
            startThread.start();
        } else {
            logger.debug("CALL connect restart!!!");
            close();
            connect();
        }
        mutex.unlock();
    }

    /**
     * Called only with the mutex held. Each close has its own try, so a failure in one still lets
     * the others run, and a null pipe end is tolerated. Interrupting only flags the workers;
     * closing the socket is what ends the reader's blocked readLine.
     */
    private void disconnect() {
        logger.debug("CALL disconnect");
        if (readStreamThread != null) {
            readStreamThread.interrupt();
        }
        if (writeStreamThread != null) {
            writeStreamThread.interrupt();
        }
        try {
            pos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            pis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        pos = null;
        pis = null;
        socket = null;

    }

    /**
     * Interrupting the supervisor ends its loop at the next sleep or check, and its finally then
     * reports onDisconnected. Does nothing if no supervisor is running.
     */
    public void close() {
        logger.debug("CALL close");
        mutex.lock();
        if (startThread != null) {
            startThread.interrupt();
            disconnect();
            startThread = null;
        }
        mutex.unlock();
    }

    /**
     * Frames the text as one CRLF-terminated line using the platform charset. It may block while
     * the pipe buffer is full, until the writer thread drains it.
     */
    public void write(String message) {
        try {
            pos.write((message + "\r\n").getBytes());
            pos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the header line, then the raw bytes with no separator, and flushes once, so the
     * receiver gets the binary payload right after the header.
     */
    public void writeStringAndBytes(String message, byte[] value) {
        try {
            pos.write((message + "\r\n").getBytes());
            pos.write(value);
            pos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A Java socket reports connected once a connect has succeeded, so this stays true after the
     * peer goes away, until disconnect() nulls the socket.
     */
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    /**
     * Keeps the socket and its read/write threads alive, reconnecting once a second when either thread has died.
     */
    @Override
    public void run() {
        this.logger.debug("!!!!Run thread");
        try {
            while (!Thread.interrupted()) {

                mutex.lock();

                // Example: the server closes, the reader sees null and ends, and on the next tick
                // isAlive is false, so the old socket is closed and a new one is opened.
                if (writeStreamThread == null || readStreamThread == null || !writeStreamThread.isAlive() || !readStreamThread.isAlive()) {
                    // On the first pass, or after a failed connect, there is nothing to close.
                    if (socket != null) {
                        disconnect();
                    }
                    this.logger.debug("#connect");
                    try {
                        // A fresh pipe binds writes to the new connection; bytes left in the old
                        // pipe are not carried over.
                        this.pos = new PipedOutputStream();
                        this.pis = new PipedInputStream(pos);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    this.logger.debug("##connect");
                    this.socket = new Socket();
                    try {
                        // There is no timeout, so a slow host keeps the mutex held and makes
                        // close() and connect() wait.
                        this.socket.connect(new InetSocketAddress(mHost, mPort));
                        this.logger.debug("###connect");
                        this.readStreamThread = new ReadStreamThread(socket);
                        this.readStreamThread.start();
                        this.writeStreamThread = new WriteStreamThread(socket);
                        this.writeStreamThread.start();
                        this.logger.debug("####connect");
                        // Reported only after both workers have started.
                        mOnStreamListener.onConnected();
                    } catch (Exception e) {
                        this.logger.error("SocketThread err:  " + e.getMessage());
                        // The workers stay unset after a failure, so the next tick retries, and
                        // onError fires about once a second while the host is unreachable.
                        mOnStreamListener.onError(e);
                    }
                }

                // Releasing the lock before sleeping lets close() and connect() get in between
                // ticks.
                mutex.unlock();

                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            this.logger.debug("s interrupted");
        } catch (Exception ex) {
            this.logger.debug("s interrupted: " + ex.getMessage());
        } finally {
            // Runs however the loop ends, so each supervisor reports onDisconnected exactly once.
            mOnStreamListener.onDisconnected();
        }

    }

    /**
     * Copies everything written to the pipe out to the socket.
     */
    private class WriteStreamThread extends Thread {

        private Socket socket;

        public WriteStreamThread(Socket socket) {
            this.socket = socket;
        }

        @SuppressWarnings("Duplicates")
        @Override
        public void run() {
            DataOutputStream output = null;
            int BUFFER_SIZE = 1024 * 1024;
            byte[] data = new byte[BUFFER_SIZE];
            try {
                output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                while (!isInterrupted()) {
                    Connection.this.logger.debug("#WST");
                    BufferedInputStream in = new BufferedInputStream(pis);
                    int count;
                    // Blocks until the pipe has data, and returns -1 only once the pipe's writing
                    // side is closed; the outer loop then waits a second and reads again.
                    while ((count = in.read(data, 0, data.length)) != -1) {
                        Connection.this.logger.debug("Read: " + count + " data: ");
                        output.write(data, 0, count);
                        // Flushing each chunk sends messages at once instead of letting them wait
                        // in the buffer.
                        output.flush();
                    }
                    TimeUnit.SECONDS.sleep(1);
                }
            } catch (IOException e) {
                Connection.this.logger.error(Log.getStackTraceString(e));
            } catch (InterruptedException e) {
                Connection.this.logger.error("WST Interrupted, closing");
            } catch (Exception e) {
                mOnStreamListener.onError(e);
                Connection.this.logger.error("WST " + Log.getStackTraceString(e));
            } finally {
                try {
                    // Closing a socket's output stream closes the socket itself, so the reader
                    // thread ends too and the supervisor reconnects.
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class ReadStreamThread extends Thread {
        private Socket socket;

        public ReadStreamThread(Socket socket) {
            this.socket = socket;
        }

        @SuppressWarnings("Duplicates")
        @Override
        public void run() {

            BufferedReader input = null;

            try {
                // Decodes bytes with the platform charset.
                input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (!isInterrupted()) {

                    // Waits for a line; closing the socket ends the wait. null means the server
                    // closed the connection: this thread ends and run() connects again.
                    String packet = input.readLine();
                    if (packet == null) {
                        break;
                    }
                    logger.debug("#READ PACKET =>" + packet);
                    // The line is encoded to UTF-8 and decoded back with the platform charset,
                    // which on Android is UTF-8, so the text reaches the listener unchanged.
                    mOnStreamListener.onReadMessage(new String(packet.getBytes("UTF8")));
                }
            } catch (IOException e) {
                // Closing the socket lands here, so it is logged rather than sent to onError; only
                // other failures reach the listener.
                Connection.this.logger.debug("RST err: " + Log.getStackTraceString(e) + " i:" + String.valueOf(isInterrupted()));
            } catch (Exception e) {
                Connection.this.logger.error("RST err:  " + e.getMessage());
                mOnStreamListener.onError(e);
            } finally {
                try {
                    // Closing the reader closes the socket stream and so the socket.
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
