package app.rfid.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebSocketQueueClientTest {

    @Test
    public void queuesTextAndBinaryInOrderThenThrowsOnceClosed() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                conn.send("first");
                conn.send(ByteBuffer.wrap(new byte[] {'A', (byte) 0xE9, 0}));
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.start();
        started.await(5, TimeUnit.SECONDS);

        WebSocketQueueClient client = new WebSocketQueueClient(new URI("ws://127.0.0.1:" + server.getPort()));
        client.connectBlocking(5, TimeUnit.SECONDS);
        assertEquals("first", client.waitForMessage(5000));
        assertEquals("A\u00e9\u0000", client.waitForMessage(5000));
        assertNull(client.waitForMessage(200));

        server.stop(2000);
        for (int i = 0; i < 250 && !client.isClosed(); i++) {
            Thread.sleep(20);
        }
        try {
            client.waitForMessage(5000);
            fail("a closed connection must throw");
        } catch (Exception e) {
            assertEquals("Websocket connection has been closed!", e.getMessage());
        }
    }

    @Test
    public void aMessageArrivingBetweenTheCheckAndTheWaitIsNotWaitedFor() throws Exception {
        WebSocketQueueClient client = new WebSocketQueueClient(new URI("ws://127.0.0.1:1"));
        Field field = WebSocketQueueClient.class.getDeclaredField("lock");
        field.setAccessible(true);
        Object lock = field.get(client);
        FutureTask<String> wait = new FutureTask<>(() -> client.waitForMessage(3000));
        long start;
        synchronized (lock) {
            Thread waiter = new Thread(wait);
            waiter.start();
            // the waiter has found the queue empty and stands at the lock when the message comes
            while (waiter.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            start = System.nanoTime();
            client.onMessage("late");
        }
        assertEquals("late", wait.get(5, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - start < 1_500_000_000L);
    }
}
