/*
 * Tests RequestHelper's response parsing and its multipart image upload against a local JDK
 * HttpServer. serve starts the server on a free loopback port, stores the method, raw query,
 * content type and body of each request in fields, and answers with a fixed status and JSON body.
 * The upload tests then compare those fields with what executeImagePOSTRequest sent. stop shuts
 * the server after each test; the second upload test stops it early to try an upload with no
 * server.
 */
package com.bravazo.mod.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.bravazo.mod.network.JWTHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {

    private HttpServer server;
    /**
     * Written on the server's handler thread and read by the test once the request call has
     * returned.
     */
    private String method, query, contentType, body;

    @After
    public void stop() {
        // server stays null when a test never calls serve, and is set back to null when a test
        // stops it by hand.
        if (server != null) server.stop(0);
    }

    @Test
    public void parseResponseGivesTheDataOfASuccessOnly() throws Exception {
        // On code 200, string data is returned as is and object data as its JSON text; missing or
        // null data gives the code as text, and any other code gives null even when data is
        // present.
        assertEquals("a.b.c", RequestHelper.parseResponse(new JSONObject("{\"code\":200,\"status\":\"ok\",\"data\":\"a.b.c\"}")));
        assertEquals("{\"data\":[{\"id\":1}],\"total\":1}",
                RequestHelper.parseResponse(new JSONObject("{\"code\":200,\"status\":\"ok\",\"data\":{\"data\":[{\"id\":1}],\"total\":1}}")));
        assertEquals("200", RequestHelper.parseResponse(new JSONObject("{\"code\":200,\"status\":\"ok\"}")));
        assertEquals("200", RequestHelper.parseResponse(new JSONObject("{\"code\":200,\"status\":\"ok\",\"data\":null}")));
        assertNull(RequestHelper.parseResponse(new JSONObject("{\"code\":409,\"status\":\"error\",\"message\":\"taken\",\"data\":\"x\"}")));
    }

    @Test
    public void tempParseResponseGivesTheWholeSuccess() throws Exception {
        JSONObject answer = new JSONObject("{\"code\":200,\"status\":\"ok\",\"data\":[],\"total\":0,\"conversationRoot\":{\"id\":7}}");
        // Unlike parseResponse, a success comes back whole, extra top-level keys such as total and
        // conversationRoot included.
        assertEquals(answer.toString(), RequestHelper.tempParseResponse(answer));
        assertNull(RequestHelper.tempParseResponse(new JSONObject("{\"code\":404,\"status\":\"error\",\"message\":\"no post\"}")));
    }

    @Test
    public void imageUploadIsASignedMultipartPostOfJpegParts() throws Exception {
        String url = serve(200, "{\"code\":200,\"status\":\"ok\",\"data\":{\"id\":5}}");
        JSONObject params = new JSONObject("{\"deviceId\":\"d1\",\"token\":\"t1\",\"appId\":3}");
        // A 4x4 bitmap keeps the JPEG parts small; it is passed twice to get two parts.
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        String result = RequestHelper.executeImagePOSTRequest(RuntimeEnvironment.getApplication(), url, params, "d1", Arrays.asList(image, image));

        assertEquals("{\"code\":200,\"status\":\"ok\",\"data\":{\"id\":5}}", result);
        assertEquals("POST", method);
        // The params travel as a JWT in mobileData, signed with the shared key plus the device id;
        // 11 is the length of "mobileData=".
        assertTrue(query, query.startsWith("deviceId=d1&mobileData="));
        assertEquals(params.toString(), JWTHelper.parseJWT(JWTHelper.sharedKey + "d1", query.substring(query.indexOf("mobileData=") + 11)));
        // 9 is the length of "boundary=".
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
        // Each image becomes a "files" part named image0.jpg, image1.jpg and so on; parts are
        // separated by CRLF and the boundary, and the body ends with the boundary followed by
        // "--".
        assertTrue(body, body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"image0.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n"));
        assertTrue(body, body.contains("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"image1.jpg\"\r\n"));
        assertTrue(body, body.endsWith("\r\n--" + boundary + "--\r\n"));
    }

    @Test
    public void imageUploadGivesNullOnAnErrorStatusOrNoServer() throws Exception {
        JSONObject params = new JSONObject("{\"deviceId\":\"d1\",\"token\":\"gone\"}");
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        String url = serve(401, "{\"code\":401,\"status\":\"error\",\"message\":\"unknown token\"}");

        // A 401 answer gives null.
        assertNull(RequestHelper.executeImagePOSTRequest(RuntimeEnvironment.getApplication(), url, params, "d1", Arrays.asList(image)));
        server.stop(0);
        server = null;
        // With the server stopped the connection fails, and the upload still returns null instead
        // of throwing.
        assertNull(RequestHelper.executeImagePOSTRequest(RuntimeEnvironment.getApplication(), url, params, "d1", Arrays.asList(image)));
    }

    /** Answers every request with the given status and body, and records the request. */
    private String serve(final int status, final String answer) throws Exception {
        // Port 0 lets the system choose a free port, which is read back into the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    method = exchange.getRequestMethod();
                    query = exchange.getRequestURI().getRawQuery();
                    contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                    ByteArrayOutputStream received = new ByteArrayOutputStream();
                    InputStream in = exchange.getRequestBody();
                    byte[] buffer = new byte[4096];
                    // Reads until the stream reports its end.
                    for (int n; (n = in.read(buffer)) > 0; ) received.write(buffer, 0, n);
                    // ISO-8859-1 maps each byte to one char, so the binary JPEG bytes cannot
                    // disturb the decoding of the text parts around them.
                    body = new String(received.toByteArray(), "ISO-8859-1");
                    byte[] bytes = answer.getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    // The exact length is sent, so the client reads a fixed-length body.
                    exchange.sendResponseHeaders(status, bytes.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(bytes);
                    out.close();
                } catch (Exception e) {
                    // Closing on any failure makes the client see an error instead of waiting.
                    exchange.close();
                }
            }
        });
        server.start();
        // The handler ignores the path, since the "/" context matches any path under it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v2/post/new";
    }
}
