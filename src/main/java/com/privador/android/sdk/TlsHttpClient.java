/*
 * Sends HTTPS GET and POST requests over a TLSv1.2 SSLContext, with 10-second connect and read
 * timeouts. Each request runs configureTls before setting its method, then reads the status code.
 * Only on HTTP 200 does it also read the Content-Type header and the full body, and it returns all
 * of this in an HttpResponse. On platforms up to KitKat the socket factory is wrapped in
 * Tls12SocketFactory, which enables TLSv1.2 on each socket it creates.
 */
package com.privador.android.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class TlsHttpClient {

    private static final String TAG = TlsHttpClient.class.getSimpleName();

    private final Logger logger = new Logger(TlsHttpClient.class);

    /**
     * success is true only for status 200, and contentType and body stay null for every other
     * status.
     */
    class HttpResponse {
        boolean success = false;
        int statusCode;
        String contentType;
        byte[] body;
    }

    HttpResponse get(String url) throws IOException, KeyManagementException, NoSuchAlgorithmException {

        HttpResponse response = new HttpResponse();

        URL obj = new URL(url);
        // The cast requires an https URL, because other schemes yield a different connection type.
        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);

        // The socket factory has to be set before the connection is made, and getResponseCode is
        // what makes it below.
        configureTls(con);

        con.setRequestMethod("GET");
        response.statusCode = con.getResponseCode();
        if (response.statusCode == HttpsURLConnection.HTTP_OK) {
            response.success = true;
            response.contentType = con.getHeaderField("Content-Type");
            response.body = readStream(con.getInputStream());
        }

        return response;
    }

    HttpResponse post(String body, String url, String contentType) throws IOException, KeyManagementException, NoSuchAlgorithmException {

        HttpResponse response = new HttpResponse();

        URL obj = new URL(url);
        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);

        configureTls(con);

        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", contentType);

        // The body is written as UTF-8 and the streams are closed before getResponseCode, which
        // sends the request and waits for the reply.
        OutputStream os = con.getOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        osw.write(body);
        osw.flush();
        osw.close();
        os.close();

        response.statusCode = con.getResponseCode();
        if (response.statusCode == HttpsURLConnection.HTTP_OK) {
            response.success = true;
            response.contentType = con.getHeaderField("Content-Type");
            response.body = readStream(con.getInputStream());
        }

        return response;
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1 at the end of the stream, then
     * returns all bytes read as one array.
     */
    private byte[] readStream(InputStream in) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {

            byte[] buf = new byte[4096];
            int n = 0;
            while ((n = in.read(buf)) > 0) {
                baos.write(buf, 0, n);
            }
            return baos.toByteArray();

        } finally {
            try {
                baos.close();
            } catch (Exception e) {logger.error("Failed to close ByteArrayOutputStream!", e);}
        }
    }

    private static void configureTls(HttpsURLConnection con) throws KeyManagementException, NoSuchAlgorithmException {

        // Null arguments make init use the platform's default key managers, trust managers and
        // random source.
        SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
        sslcontext.init(null, null, null);
        SSLSocketFactory factory = sslcontext.getSocketFactory();
        // Older platforms don't enable TLSv1.2 on their sockets by default
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
            factory = new Tls12SocketFactory(factory);
        }
        con.setSSLSocketFactory(factory);
    }

    /**
     * Delegates every call to the wrapped factory, and for each socket it creates, sets TLSv1.2 as
     * the only enabled protocol.
     */
    static class Tls12SocketFactory extends SSLSocketFactory {

        private static final String[] TLS_PROTOCOLS = { "TLSv1.2" };

        private final SSLSocketFactory delegate;

        Tls12SocketFactory(SSLSocketFactory base) {
            this.delegate = base;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port,
                                   boolean autoClose) throws IOException {
            // This layered form wraps an already connected socket, and that socket gets the same
            // protocol setting.
            return enableTls12(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port)
                throws IOException {
            return enableTls12(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port,
                                   InetAddress localHost, int localPort) throws IOException {
            return enableTls12(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port)
                throws IOException {
            return enableTls12(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port,
                                   InetAddress localAddress, int localPort) throws IOException {
            return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
        }

        private Socket enableTls12(Socket socket) {
            // A socket that is not an SSLSocket is returned unchanged.
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
            }
            return socket;
        }
    }
}
