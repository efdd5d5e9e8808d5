package app.rfid.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make Bitmap compress and decode real PNG pixels, which the color check needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpClientHolderTest {

    /** makes root the only certificate that the platform trusts, as a CA installed on the device */
    static void trustOnly(HeldCertificate root) throws Exception {
        // A fresh PKCS12 store whose only entry is root, written to a temp file because the
        // javax.net.ssl properties take a file path.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("root", root.certificate());
        File file = File.createTempFile("trusted", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        // The default trust managers read these properties when they are first built, so trustOnly
        // has to run before the process makes its first TLS connection.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    private static MockWebServer serve(HeldCertificate certificate, X509Certificate... chain) throws IOException {
        MockWebServer web = new MockWebServer();
        // The server presents the certificate plus the given chain; false leaves tunnel proxying
        // off.
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate, chain).build().sslSocketFactory(), false);
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        return web;
    }

    private static Bitmap load(Picasso picasso, String url) throws Exception {
        // Picasso's get blocks and refuses the main thread, so it runs on a new thread; after 20
        // s, get throws TimeoutException instead of hanging the test.
        FutureTask<Bitmap> load = new FutureTask<>(() -> picasso.load(url).get());
        new Thread(load).start();
        return load.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void loadsOverTrustedHttpsOnlyAndIgnoresFailedLoads() throws Exception {
        // certificateAuthority(0) gives a CA with path length 0: it may sign the server
        // certificate but no further CAs.
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
        trustOnly(root);
        MockWebServer web = serve(new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").signedBy(root).build(), root.certificate());
        Bitmap red = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Responses are served in queue order: the first request gets the 3x2 red PNG and the
        // second gets the 404.
        web.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        web.enqueue(new MockResponse().setResponseCode(404));
        String base = "https://127.0.0.1:" + web.getPort();

        Context ctx = RuntimeEnvironment.getApplication();
        Picasso picasso = HttpClientHolder.getClient(ctx);
        assertSame(picasso, HttpClientHolder.getClient(ctx));

        Bitmap got = load(picasso, base + "/icon.png");
        assertEquals(3, got.getWidth());
        assertEquals(Color.RED, got.getPixel(1, 1));

        final boolean[] failed = {false};
        // fetch reports on the main looper, which runs here only when idled. The loop below
        // therefore sleeps 20 ms and idles, up to 200 times (about 4 s), until onError sets the
        // flag.
        picasso.load(base + "/missing.png").fetch(new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
                failed[0] = true;
            }
        });
        for (int i = 0; i < 200 && !failed[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(failed[0]);
        web.shutdown();

        // a certificate that no trusted root signed, and a trusted one for another host, are refused
        HeldCertificate selfSigned = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        HeldCertificate otherHost = new HeldCertificate.Builder().addSubjectAlternativeName("example.invalid").signedBy(root).build();
        // selfSigned chains to no trusted root, and otherHost is trusted but names another host,
        // so each load must fail with an IOException cause.
        for (MockWebServer other : new MockWebServer[] {serve(selfSigned), serve(otherHost, root.certificate())}) {
            other.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
            try {
                load(picasso, "https://127.0.0.1:" + other.getPort() + "/icon.png");
                fail("an untrusted server must be refused");
            } catch (ExecutionException e) {
                assertTrue(e.getCause() instanceof IOException);
            }
            // No request reached the server, which shows the refusal happened during the TLS
            // handshake.
            assertEquals(0, other.getRequestCount());
            other.shutdown();
        }
    }
}
