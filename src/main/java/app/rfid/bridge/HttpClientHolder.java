/*
 * Lazily builds one Picasso image loader, shared across the process, on top of an OkHttp client
 * limited to HTTP/1.1. That client's TLS uses a trust manager that hands every chain to the
 * platform's default trust manager, and its host check goes to OkHttp's own verifier. getClient
 * runs the private constructor only while the static field is still null, and the constructor
 * stores the built loader in that field.
 */
package app.rfid.bridge;

import android.content.Context;
import android.net.Uri;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.internal.tls.OkHostnameVerifier;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

public class HttpClientHolder {

    /**
     * Static, so the first loader built is returned on every later call, whatever Context those
     * later calls pass.
     */
    private static Picasso client;


    //server certificates are checked by the platform's trust manager
    final TrustManager[] trustAllCertificates =  new TrustManager[] {
            new X509TrustManager() {
                // Each instance of this anonymous manager fetches its own platform trust manager
                // when it is created.
                final X509TrustManager platform = TrustAllManager.platformTrustManager();

                @Override
                public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                    platform.checkClientTrusted(x509Certificates, s);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                    platform.checkServerTrusted(x509Certificates, s);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Reports no accepted issuers, so no issuer list is offered to the peer.
                    return new X509Certificate[0];
                }
            }
    };

    //builds the shared image loader on top of an HTTP client that checks each certificate and host
    private HttpClientHolder (Context ctx) {
        // Stays null if SSLContext setup or the client build throws, and is then passed to the
        // downloader as null.
        OkHttpClient httpClient =null;
        try {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; the trust array supplies
            // the chain checks.
            sslContext.init(null, trustAllCertificates, new SecureRandom());
            httpClient = new OkHttpClient.Builder()
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .hostnameVerifier(new HostnameVerifier() {
                                @Override
                                public boolean verify(String hostname, SSLSession session) {
                                    return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                                }
                            }
                    )
                    .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustAllCertificates[0])
                    .build();
        } catch (Exception e) {
            //the client stays null
        }

        // Runs even after a failed client build, so a loader is always assigned.
        client = new Picasso.Builder(ctx)
                .downloader(new OkHttp3Downloader(httpClient))
                .listener(new Picasso.Listener() {
                    @Override
                    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                        // load failures are ignored
                    }
                })
                .build();
    }

    //this method will handle creation of the image loader if needed, otherwise
    //returns the saved instance
    public static Picasso getClient(Context ctx) {
        //if we do not have the client yet, load it
        if (client==null) {
            // The instance itself is thrown away; only its side effect on the static field
            // matters.
            new HttpClientHolder( ctx);
        }
        return client;
    }

}
