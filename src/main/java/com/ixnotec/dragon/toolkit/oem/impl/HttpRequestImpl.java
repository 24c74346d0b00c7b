/*
 * Sends one POST per send call on a new thread. A 2xx status goes to onSuccess; anything else goes
 * to onFailure as a server, timeout or connection error. The connection in flight is kept in a
 * volatile field so that cancel, from any thread, can disconnect it and raise a flag that
 * suppresses the callback. For https, a non-empty customCA installs an SSLContext built by
 * trusting, which is also public. The current and cancelled fields are shared by all sends on an
 * instance, so cancel reaches only the most recently opened connection.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import com.ixnotec.dragon.toolkit.oem.platform.AppContext;
import com.ixnotec.dragon.toolkit.oem.platform.HttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP(S) POST client; without TLS an https URL is asked over http. Each send runs on its own thread and reports to the callback from there. A
 * custom CA (PEM text) replaces the default trust store for https URLs; {@link #SELF_SIGNED} alone, with no PEM to pin to, accepts a
 * server certificate that signs itself.
 */
public class HttpRequestImpl implements HttpClient {

    /**
     * The trailing newline belongs to the prefix, so text after exactly this many characters is
     * treated as PEM.
     */
    public static final String SELF_SIGNED = "self-signed\n";

    /**
     * Used for both connect and read, so a stalled server fails after 30 seconds in either phase
     * with TIMEOUT_ERROR.
     */
    private static final int TIMEOUT_MS = 30000;

    private final boolean useTls;
    private final String customCA;
    private final String userAgentSegment;
    private volatile HttpURLConnection current;
    /**
     * Set by cancel and reset by each send. It is checked after the response is read and in both
     * catch blocks, so a cancelled request calls no callback.
     */
    private volatile boolean cancelled;

    public HttpRequestImpl(boolean useTls, String customCA, String userAgentSegment, AppContext appContext) {
        this.useTls = useTls;
        this.customCA = customCA;
        this.userAgentSegment = userAgentSegment;
    }

    /**
     * POSTs body to url with the content type and headers given.
     */
    @Override
    public void send(final String url, final String contentType, final String body, final HttpClient.Callback completion,
            final Map<String, String> headers) {
        // Reset on the caller's thread before the worker starts, so a cancel issued after send
        // returns is seen by that worker.
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                perform(url, contentType, body, completion, headers);
            }
        }, "HttpRequestImpl").start();
    }

    private void perform(String url, String contentType, String body, HttpClient.Callback completion,
            Map<String, String> headers) {
        HttpURLConnection conn = null;
        int status = 0;
        try {
            // Without TLS the same host and path are asked over plain http.
            String target = !useTls && url.startsWith("https://") ? "http://" + url.substring(8) : url;
            conn = (HttpURLConnection) new URL(target).openConnection();
            // Published before any I/O so cancel can disconnect a connection that is blocked in
            // connect, write or read. The exception that follows is then silenced by the cancelled
            // check.
            current = conn;
            // Only https connections get the custom socket factory, and a null or empty customCA
            // keeps platform trust. The SSLContext is rebuilt on every request.
            if (conn instanceof HttpsURLConnection && customCA != null && customCA.length() > 0) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(trusting(customCA).getSocketFactory());
            }
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // Example: with http.agent "A" and segment "S", the header becomes "A S". A null
            // segment leaves the default agent untouched.
            String agent = System.getProperty("http.agent");
            if (userAgentSegment != null) {
                conn.setRequestProperty("User-Agent", agent == null ? userAgentSegment : agent + " " + userAgentSegment);
            }
            // Caller headers are applied after Content-Type and User-Agent, so a header with the
            // same name replaces them.
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            OutputStream out = conn.getOutputStream();
            // A null body sends zero bytes, still as a POST. Text is always encoded as UTF-8,
            // whatever contentType says.
            out.write(body == null ? new byte[0] : body.getBytes("UTF-8"));
            out.close();
            status = conn.getResponseCode();
            // Statuses of 400 and above are read from the error stream, because getInputStream
            // throws for them.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String response = read(in);
            if (cancelled) {
                return;
            }
            // Example: 204 calls onSuccess. 304 or 404 call onFailure as SERVER_ERROR, with that
            // status and the body.
            if (status >= 200 && status < 300) {
                completion.onSuccess(response);
            } else {
                completion.onFailure(ErrorKind.SERVER_ERROR, status, response);
            }
        } catch (SocketTimeoutException e) {
            // status is still 0 if the timeout hits before a response code was read. A read
            // timeout after that keeps the code.
            if (!cancelled) completion.onFailure(ErrorKind.TIMEOUT_ERROR, status, e.toString());
        } catch (Exception e) {
            // Any other failure becomes CONNECTION_ERROR with the exception text. This includes a
            // malformed URL, a TLS or certificate error, or a disconnect.
            if (!cancelled) completion.onFailure(ErrorKind.CONNECTION_ERROR, status, e.toString());
        } finally {
            // Runs on every path, including the early return after cancel, so the connection is
            // released and current cleared.
            if (conn != null) {
                conn.disconnect();
            }
            current = null;
        }
    }

    @Override
    public void cancel() {
        // The flag is set before disconnecting, so the worker already sees it when its I/O fails
        // and stays silent.
        cancelled = true;
        // Copied to a local because the worker may clear the field at the same time.
        HttpURLConnection c = current;
        if (c != null) {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops at end of stream. A read returning 0 bytes also ends the loop.
        for (int n; (n = in.read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        in.close();
        // Decoded as UTF-8 whatever charset the response declares.
        return bytes.toString("UTF-8");
    }

    /** TLS that trusts as customCA says: its PEM certificates, else the default ones and, after SELF_SIGNED, a valid self-signed server certificate. */
    public static SSLContext trusting(String customCA) throws Exception {
        // Example: "self-signed\n" alone leaves pem empty and ks null, so the default store is
        // wrapped for self-signed leaves. "self-signed\n" followed by PEM, or PEM alone, trusts
        // only the PEM certificates.
        final boolean selfSigned = customCA.startsWith(SELF_SIGNED);
        String pem = customCA.substring(selfSigned ? SELF_SIGNED.length() : 0);
        KeyStore ks = null;
        if (pem.length() > 0) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            int i = 0;
            // Each certificate in the PEM text gets its own alias (ca0, ca1 and so on), and all of
            // them become trust anchors.
            for (Certificate cert : cf.generateCertificates(new ByteArrayInputStream(pem.getBytes("UTF-8")))) {
                ks.setCertificateEntry("ca" + (i++), cert);
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // init with null selects the platform's default trust store. A loaded ks replaces it
        // entirely.
        tmf.init(ks);
        TrustManager[] managers = tmf.getTrustManagers();
        if (selfSigned && ks == null) {
            // Takes the default factory's first manager as an X509TrustManager. It decides
            // everything the wrapper doesn't accept itself.
            final X509TrustManager trust = (X509TrustManager) managers[0];
            managers = new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    trust.checkClientTrusted(chain, authType);
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        // A leaf that verifies with its own public key signed itself. Otherwise
                        // normal chain validation decides.
                        chain[0].verify(chain[0].getPublicKey());
                    } catch (GeneralSecurityException notSelfSigned) {
                        trust.checkServerTrusted(chain, authType);
                        return;
                    }
                    // A self-signed leaf is accepted without any trust-store lookup. Only expired
                    // or not-yet-valid dates make it throw.
                    chain[0].checkValidity();
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return trust.getAcceptedIssuers();
                }
            } };
        }
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, managers, null);
        return ssl;
    }
}
