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
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTP(S) POST client; without TLS an https URL is asked over http. Each send runs on its own thread and reports to the callback from there. A
 * custom CA (PEM text) replaces the default trust store for https URLs.
 */
public class HttpRequestImpl implements HttpClient {

    private static final int TIMEOUT_MS = 30000;

    private final boolean useTls;
    private final String customCA;
    private final String userAgentSegment;
    private volatile HttpURLConnection current;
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
            current = conn;
            if (conn instanceof HttpsURLConnection && customCA != null && customCA.length() > 0) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(trusting(customCA).getSocketFactory());
            }
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            String agent = System.getProperty("http.agent");
            if (userAgentSegment != null) {
                conn.setRequestProperty("User-Agent", agent == null ? userAgentSegment : agent + " " + userAgentSegment);
            }
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            OutputStream out = conn.getOutputStream();
            out.write(body == null ? new byte[0] : body.getBytes("UTF-8"));
            out.close();
            status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String response = read(in);
            if (cancelled) {
                return;
            }
            if (status >= 200 && status < 300) {
                completion.onSuccess(response);
            } else {
                completion.onFailure(ErrorKind.SERVER_ERROR, status, response);
            }
        } catch (SocketTimeoutException e) {
            if (!cancelled) completion.onFailure(ErrorKind.TIMEOUT_ERROR, status, e.toString());
        } catch (Exception e) {
            if (!cancelled) completion.onFailure(ErrorKind.CONNECTION_ERROR, status, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            current = null;
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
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
        for (int n; (n = in.read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    private static SSLContext trusting(String pem) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        int i = 0;
        for (Certificate cert : cf.generateCertificates(new ByteArrayInputStream(pem.getBytes("UTF-8")))) {
            ks.setCertificateEntry("ca" + (i++), cert);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl;
    }
}
