/*
 * Queues each text or binary frame as a string and lets a caller block on the queue for the next
 * one. The socket callbacks add to the queue, record the last error and notify a shared lock, and
 * waitForMessage waits on that lock. On timeout with no error it returns null; once the socket is
 * closed, it throws the stored error or a generic exception.
 */
package app.rfid.bridge;

import android.util.Log;

import com.sysdevsolutions.kclientlibv50.CUtil;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/*
    This is the basic implementation of a WebSocket client.
    When messages arrive, they are queued for processing via the 'waitForMessage()' method.
 */

public class WebSocketQueueClient extends WebSocketClient {

    private Exception lastError = null;
    /**
     * Every callback notifies this monitor; notify wakes only one waiting thread.
     */
    private Object lock = new Object();
    /**
     * Replaced with a new empty queue by each onOpen, so messages left from a previous connection
     * are dropped.
     */
    ConcurrentLinkedQueue messages = new ConcurrentLinkedQueue();

    public WebSocketQueueClient(URI url) {
        super(url);
    }

    //return exception
    public Exception getError() {
        return this.lastError;
    }

    //the message, or exception
    public String waitForMessage(int timeout) throws Exception {
        if (messages.isEmpty()) {
            if (isClosed()) {
                if (lastError != null) {
                    throw lastError;
                } else {
                    throw new Exception("Websocket connection has been closed!");
                }
            }
            // The second check inside the lock matters: callbacks notify while holding the same
            // lock, so a message that arrives between the first check and wait() cannot be missed.
            synchronized (lock) {
                try {
                    if (!messages.isEmpty() || isClosed()) {
                        //a message or the close came after the first check: nothing to wait for
                    } else if (timeout <= 0) {
                        // A timeout of zero or below waits with no time limit, until a message,
                        // error or close arrives.
                        lock.wait();
                    } else {
                        lock.wait(timeout);
                    }
                } catch (InterruptedException ie) {
                    // The interrupt flag is set again, and the code falls through to the checks
                    // below instead of throwing.
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (messages.isEmpty()) {
            if (isClosed()) {
                if (lastError != null) {
                    throw lastError;
                } else {
                    throw new Exception("Websocket connection has been closed!");
                }
            }
            // An error recorded while the socket is still open is thrown here rather than
            // returning null.
            if (lastError != null) {
                throw lastError;
            } else {
                //return null after a timeout check
                return null;
            }
        }
        return (String) messages.poll();
    }

    @Override
    public void onClose(int i, String s, boolean b) {
        Log.d("KALIPSO", "closed with exit code " + i + " additional info: " + s);
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void onError(Exception e) {
        Log.d("KALIPSO", "an error occurred:" + e);
        // Stored before the notify so that the woken waiter sees the error.
        lastError = e;
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void onMessage(String s) {
        Log.d("KALIPSO", "received message: " + s);
        // Queued before the notify so that the woken waiter finds it in the queue.
        messages.offer(s);
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        messages = new java.util.concurrent.ConcurrentLinkedQueue();
        // Clearing the error keeps a failure from an earlier connection from being thrown on this
        // one.
        lastError = null;
        Log.d("KALIPSO", "new connection opened");
    }

    @Override
    public void onMessage(ByteBuffer binary) {
        Log.d("KALIPSO", "received ByteBuffer");
        messages.offer(CUtil.bytesToString(binary.array()));
        synchronized (lock) {
            lock.notify();
        }
    }

}
