/*
 * Sends HTTP GET and POST requests through Apache HttpClient and returns the response bodies as
 * strings, and also downloads raw bytes through a URL connection. A form post runs from postForm
 * to postEntity to executePost and then readBody, while the GET methods call readBody directly.
 * Each request creates its own DefaultHttpClient, and the caller's HttpContext is passed to every
 * execute call, so any state the caller keeps in that context is shared across requests. Checked
 * IOExceptions are rethrown unchanged through sneakyThrow, so methods such as get can throw them
 * without declaring them.
 */
package com.alralor.library.ui;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.ByteArrayBuffer;

public class HttpHelper {
    /**
     * Encodes the pairs as a UTF-8 form body and returns the response body; contentType is sent
     * as the Content-Type header, or omitted when empty.
     */
    public static String postForm(String url, List<NameValuePair> values, HttpContext context, String contentType) throws IOException {
        HttpEntity entity;
        try {
            entity = new UrlEncodedFormEntity(values, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so this branch is not expected to run; if it
            // did, the exception is rethrown as is.
            throw HttpHelper.<RuntimeException>sneakyThrow(e);
        }
        return postEntity(url, entity, context, contentType);
    }

    /**
     * Sends the entity, then reads the whole response body, which also closes the response stream.
     */
    private static String postEntity(String url, HttpEntity entity, HttpContext context, String contentType) {

        HttpResponse response = executePost(url, entity, context, contentType);
        return readBody(response);
    }

    public static String get(String url, HttpContext context) {
        HttpClient client = new DefaultHttpClient();

        HttpGet get = new HttpGet(url);

        HttpResponse response = null;
        try {
            response = client.execute(get, context);
        } catch (IOException e) {
            throw HttpHelper.<RuntimeException>sneakyThrow(e);
        }

        return readBody(response);
    }
    
    public static String getWithContentType(String url, HttpContext context, String contentType) throws IOException {
        HttpClient client = new DefaultHttpClient();

        HttpGet get = new HttpGet(url);
        get.setHeader("Content-Type", contentType);
        get.setHeader("X-Requested-By", "hb_android_app");

        HttpResponse response = null;
        try {
            response = client.execute(get, context);
        } catch (IOException e) {
            throw HttpHelper.<RuntimeException>sneakyThrow(e);
        }

        return readBody(response);
    }

    public static String readBody(HttpResponse response) {
        // Closing the reader closes the response stream, which releases the connection.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()))) {
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            return body.toString();
        } catch (IOException e) {
            throw HttpHelper.<RuntimeException>sneakyThrow(e);
        }
    }

    public static byte[] downloadBytes(String url, int length) throws IOException {
        try {
            URL address = new URL(url);
            InputStream in = address.openConnection().getInputStream();
            // Closing this buffered stream also closes the connection stream it wraps.
            try (BufferedInputStream is = new BufferedInputStream(in)) {
                // length only sets the starting capacity, and the buffer grows as bytes are
                // appended, so a wrong length still yields the full download.
                ByteArrayBuffer baf = new ByteArrayBuffer(length);
                int current = 0;
                // read returns a single byte as 0 to 255, or -1 at end of stream, so casting to
                // byte keeps every value.
                while((current = is.read()) != -1){
                    baf.append((byte)current);
                }
                return baf.toByteArray();
            }
        } catch(Exception e) {
            // Any failure, including a malformed URL, is rethrown unchanged.
            throw HttpHelper.<RuntimeException>sneakyThrow(e);
        }
    }

    public static HttpResponse executePost(String url, HttpEntity entity, HttpContext context, String contentType){
        HttpClient client = new DefaultHttpClient();
        ((DefaultHttpClient) client).setRedirectHandler(new RedirectHandler() {
            @Override
            public URI getLocationURI(HttpResponse response, HttpContext context) {
                return null;
            }

            @Override
            public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                return false;
            };
        });
        HttpPost post = new HttpPost(url);
        // A null contentType fails here with a NullPointerException. An empty one sets no
        // Content-Type header at this point.
        if (contentType.length() > 0) {
            post.setHeader("Content-Type", contentType);
        }
        post.setHeader("X-Requested-By", "hb_android_app");
        post.setEntity(entity);
        HttpResponse response = null;
        try {
            response = client.execute(post, context);
        } catch (IOException e) {
            throw HttpHelper.<RuntimeException>sneakyThrow(e);
        }
        // The body is not read here, so the caller owns the response and must consume it, as
        // readBody does, to release the connection.
        return response;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
