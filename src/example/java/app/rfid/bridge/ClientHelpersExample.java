package app.rfid.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.JOINRF.PSTK.R;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import pelbero.device.DeviceModel;

/** Plays the client: uses the helpers against local servers and prints what came back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientHelpersExample {

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();

        // an image from a local HTTPS server whose certificate a local CA, trusted as one installed on the device, signed
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
        HttpClientHolderTest.trustOnly(root);
        MockWebServer web = new MockWebServer();
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(new HeldCertificate.Builder()
                .addSubjectAlternativeName("127.0.0.1").signedBy(root).build(), root.certificate()).build().sslSocketFactory(), false);
        Bitmap icon = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        web.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        String url = "https://127.0.0.1:" + web.getPort() + "/project-icon.png";
        FutureTask<Bitmap> load = new FutureTask<>(() -> HttpClientHolder.getClient(ctx).load(url).get());
        new Thread(load).start();
        Bitmap got = load.get(20, TimeUnit.SECONDS);
        System.out.printf("image from %s: %dx%d, pixel #%08X%n", url, got.getWidth(), got.getHeight(), got.getPixel(0, 0));
        web.shutdown();

        // a few messages from a local WebSocket server
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                conn.send("{\"cmd\":\"open\"}");
                conn.send(new byte[] {'O', 'K', 0x01});
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                conn.send("echo:" + message);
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
        client.send("hello");
        for (int i = 0; i < 3; i++) {
            String message = client.waitForMessage(5000);
            System.out.println("websocket message: " + message.replace("\u0001", "\\u0001"));
        }
        System.out.println("websocket after 200 ms of quiet: " + client.waitForMessage(200));
        client.closeBlocking();
        server.stop(1000);

        // a project list with two projects
        ProjectListAdapter adapter = new ProjectListAdapter(ctx, new String[] {"", ""}, new String[] {"Stock count", "Audit"});
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, new FrameLayout(ctx));
            System.out.println("project row " + i + ": " + ((TextView) row.findViewById(R.id.projectNameTextView)).getText());
        }

        // how well this device matches a known model
        DeviceModel known = new DeviceModel("14", DeviceModel.current().getBuildId(), DeviceModel.current().getModel(),
                DeviceModel.current().getManufacturer());
        System.out.println("device " + DeviceModel.current() + " scores " + DeviceModel.current().matchScore(known)
                + " against " + known);
    }
}
