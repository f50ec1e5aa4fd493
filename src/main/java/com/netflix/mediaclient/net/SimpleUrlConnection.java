/*
 * Adapts one HTTP request to the MSL connection interface used by the client. The constructor
 * opens the connection and sets the request headers; the caller then writes the body through
 * getOutputStream and reads the reply through the stream from getInputStream. The reply stream is
 * shared state: the wrapper stream stores it in the inputStream field on its first read, and
 * readResponse drains that same field. A status of 400 or more surfaces as an IOException wrapping
 * a ServerError built from the status code and any captured body and headers.
 */
package com.netflix.mediaclient.net;

import com.netflix.android.volley.ServerError;
import com.netflix.mediaclient.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Wraps one HttpURLConnection; the response stream is opened lazily on the first read of the
 * stream returned by getInputStream.
 */
public final class SimpleUrlConnection implements com.netflix.msl.client.b.MslHttpConnection {
    private HttpURLConnection connection;
    /**
     * Opaque caller object, used only in log lines.
     */
    private final Object tag;
    /**
     * Null until the first read through a wrapper stream succeeds; readResponse reads from the
     * same stream, so both consume the same bytes.
     */
    private InputStream inputStream;
    private final String url;

    public SimpleUrlConnection(String str, Map<String, String> map, Object obj) throws IOException {
        this.url = str;
        this.tag = obj;
        this.connection = (HttpURLConnection) new URL(str).openConnection();
        // Sends the request body in 1024-byte chunks, so the body length need not be known before
        // writing.
        this.connection.setChunkedStreamingMode(1024);
        // Marks the request as having a body; without it getOutputStream would
        // fail.
        this.connection.setDoOutput(true);
        // A null header map means no request headers are added.
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                this.connection.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override // com.netflix.msl.client.b.MslHttpConnection
    public final Map<String, List<String>> getHeaderFields() {
        return this.connection.getHeaderFields();
    }

    @Override // com.netflix.msl.client.b.MslHttpConnection
    public final InputStream getInputStream() {
        // Each call returns a new wrapper, but all wrappers share the connection's single
        // inputStream field; the remembered error belongs to each wrapper alone.
        return new InputStream() {
            private IOException error;

            @Override // java.io.InputStream
            public final int read() throws IOException {
                ensureInputStream();
                return SimpleUrlConnection.this.inputStream.read();
            }

            @Override // java.io.InputStream
            public final int read(byte[] buffer, int offset, int length) throws IOException {
                ensureInputStream();
                return SimpleUrlConnection.this.inputStream.read(buffer, offset, length);
            }

            // Opens the connection's input stream on first use; a failure is remembered and rethrown on every later read.
            private void ensureInputStream() throws IOException {
                if (SimpleUrlConnection.this.inputStream == null && this.error == null) {
                    try {
                        SimpleUrlConnection.this.inputStream = SimpleUrlConnection.this.connection.getInputStream();
                        Log.ParseError("nf_SimpleUrlConnectionr", "getInputStream::init: url=%s tag=%s responseCode=%d", SimpleUrlConnection.this.url, SimpleUrlConnection.this.tag, Integer.valueOf(SimpleUrlConnection.this.connection.getResponseCode()));
                    } catch (IOException e) {
                        Log.ParseError("nf_SimpleUrlConnectionr", e, "getInputStream::init: failed, url=%s tag=%s responseCode=%d", SimpleUrlConnection.this.url, SimpleUrlConnection.this.tag, Integer.valueOf(SimpleUrlConnection.this.connection.getResponseCode()));
                        // A status of 400 or above becomes a ServerError carrying the response
                        // built by readResponse; other failures, such as network errors, are
                        // rethrown unchanged.
                        if (SimpleUrlConnection.this.connection.getResponseCode() >= 400) {
                            this.error = new WrappedVolleyIOException(new ServerError(SimpleUrlConnection.readResponse(SimpleUrlConnection.this)));
                        } else {
                            this.error = e;
                        }
                    }
                }
                if (this.error != null) {
                    throw this.error;
                }
            }
        };
    }

    @Override // com.netflix.msl.client.b.MslHttpConnection
    public final OutputStream getOutputStream() throws IOException {
        return this.connection.getOutputStream();
    }

    @Override // com.netflix.msl.client.b.MslHttpConnection
    public final void disconnect() {
        this.connection.disconnect();
    }

    /**
     * Builds a response from the status code, the remaining bytes of inputStream and the response
     * headers; the last argument is always false here.
     */
    static com.netflix.msl.client.j.MslHttpResponse readResponse(SimpleUrlConnection authFailureError) throws IOException {
        int responseCode = authFailureError.connection.getResponseCode();
        TreeMap treeMap = new TreeMap();
        // With no opened stream, the result has a null body and an empty header map.
        if (authFailureError.inputStream == null) {
            return new com.netflix.msl.client.j.MslHttpResponse(responseCode, null, treeMap, false);
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] bArr = new byte[1024];
        while (true) {
            // Reads up to 1024 bytes at a time until end of stream (-1); for example, a 2500-byte
            // body takes reads of 1024, 1024 and 452 bytes.
            int read = authFailureError.inputStream.read(bArr, 0, 1024);
            if (read != -1) {
                byteArrayOutputStream.write(bArr, 0, read);
            } else {
                byteArrayOutputStream.flush();
                // The TreeMap keeps one value per header name, so for a repeated header only its
                // last value survives, and names come out in natural string order.
                for (Map.Entry<String, List<String>> entry : authFailureError.connection.getHeaderFields().entrySet()) {
                    for (String str : entry.getValue()) {
                        treeMap.put(entry.getKey(), str);
                    }
                }
                return new com.netflix.msl.client.j.MslHttpResponse(responseCode, byteArrayOutputStream.toByteArray(), treeMap, false);
            }
        }
    }
}
