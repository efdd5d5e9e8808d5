package app.rfid.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.time.Duration;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpClientHolderTest {

    @Test
    public void loadsOverSelfSignedHttpsAndIgnoresFailedLoads() throws Exception {
        HeldCertificate selfSigned = new HeldCertificate.Builder().addSubjectAlternativeName("example.invalid").build();
        MockWebServer web = new MockWebServer();
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(selfSigned).build().sslSocketFactory(), false);
        Bitmap red = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        web.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        web.enqueue(new MockResponse().setResponseCode(404));
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        String base = "https://127.0.0.1:" + web.getPort();

        Context ctx = RuntimeEnvironment.getApplication();
        Picasso picasso = HttpClientHolder.getClient(ctx);
        assertSame(picasso, HttpClientHolder.getClient(ctx));

        FutureTask<Bitmap> load = new FutureTask<>(() -> picasso.load(base + "/icon.png").get());
        new Thread(load).start();
        Bitmap got = load.get(20, TimeUnit.SECONDS);
        assertEquals(3, got.getWidth());
        assertEquals(Color.RED, got.getPixel(1, 1));

        final boolean[] failed = {false};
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
    }
}
