/*
 * Checks that the server named by the bravazo.url property is used for the Pusher WebSocket, for
 * its channel authorisation and for relative avatar URLs. The socket test binds a ServerSocket on
 * that host and port and lets PusherHelper connect. It then answers the WebSocket handshake and
 * sends a connection_established frame by hand, waits for the authorisation POST, and reads the
 * token out of its JWT. accept and readLine share the accepted field and read request lines byte
 * by byte.
 */
package com.bravazo.mod.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.GeneralUtils;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.MessageDigest;

/**
 * The app's server is the system property "bravazo.url", read once when Constants loads. The build
 * gives it to the test JVM; set here too when missing, so this class also runs alone.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingTest {

    static {
        // Opening and closing a socket on port 0 yields a port that was free a moment ago, which
        // the test binds again later.
        if (System.getProperty("bravazo.url") == null) {
            try (ServerSocket free = new ServerSocket(0)) {
                System.setProperty("bravazo.url", "http://127.0.0.1:" + free.getLocalPort());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void pusherSocketAndItsAuthGoPlainToTheSetServer() throws Exception {
        assertEquals(System.getProperty("bravazo.url"), Constants.URL_INIT);
        URI server = URI.create(Constants.URL_INIT);
        Context app = RuntimeEnvironment.getApplication();
        // commit writes the values synchronously, before PusherHelper sends them as deviceId and
        // in the JWT.
        app.getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE).edit()
                .putString("deviceId", "d1").putString("token", "t1").commit();
        User user = new User();
        user.setAccountId(17);
        user.setDefaultCommunityId(3);
        user.setDefaultCommunityShortName("demo");

        // The backlog of 10 leaves room for unrelated connections that accept closes.
        try (ServerSocket listener = new ServerSocket(server.getPort(), 10, InetAddress.getByName(server.getHost()))) {
            // Any accept that waits 15 seconds throws, so a missing request fails the test instead
            // of hanging it.
            listener.setSoTimeout(15000);
            PusherHelper.connectTo(app, user);

            accept(listener, "GET /app/" + JWTHelper.pusherKey + "?");
            Socket ws = accepted;
            String key = null;
            // Headers run until the empty line; the key's value starts after the 18 characters of
            // "sec-websocket-key:".
            for (String header; !(header = readLine(ws.getInputStream())).isEmpty(); ) {
                if (header.toLowerCase().startsWith("sec-websocket-key:")) key = header.substring(18).trim();
            }
            // The accept value is the Base64 of the SHA-1 of the key joined with the handshake's
            // fixed GUID, which the client checks before it treats the socket as open.
            String accept = Base64.encodeBase64String(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8")));
            OutputStream out = ws.getOutputStream();
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes("UTF-8"));
            byte[] established = "{\"event\":\"pusher:connection_established\",\"data\":\"{\\\"socket_id\\\":\\\"1.1\\\",\\\"activity_timeout\\\":120}\"}".getBytes("UTF-8");
            // 0x81 opens a final, unmasked text frame; one length byte is valid only for payloads
            // under 126 bytes, which this one is.
            out.write(0x81);
            out.write(established.length);
            out.write(established);
            out.flush();

            // Connected: the presence channel of community 3 is authorised at the same server.
            String auth = accept(listener, "POST /pusher/auth/mobile?");
            assertTrue(auth, auth.startsWith("POST /pusher/auth/mobile?deviceId=d1&mobileData="));
            // The JWT runs from just after "mobileData=" to the space before the HTTP version.
            String jwt = auth.substring(auth.indexOf("mobileData=") + 11, auth.indexOf(' ', auth.indexOf("mobileData=")));
            assertEquals("t1", new JSONObject(JWTHelper.parseJWT(JWTHelper.sharedKey + "d1", jwt)).getString("token"));
            ws.close();
            accepted.close();
        } finally {
            PusherHelper.quitPusher();
        }
    }

    @Test
    public void relativeAvatarsComeFromTheSetServer() {
        // The path is trimmed, placed under /media/ on the server, and the size is appended after
        // "?".
        assertEquals(Constants.URL_INIT + "/media/2015/06/a.png?100", GeneralUtils.getUserAvatar(" 2015/06/a.png ", "100"));
        // An absolute URL on the server is kept as is, and a null size becomes 84.
        assertEquals(Constants.URL_INIT + "/media/7.jpg?84", GeneralUtils.getUserAvatar(Constants.URL_INIT + "/media/7.jpg", null));
    }

    private Socket accepted;

    /**
     * Waits for the next connection whose request line starts with the prefix, keeps it in
     * accepted and returns the line; other connections (e.g. analytics) are closed.
     */
    private String accept(ServerSocket listener, String prefix) throws Exception {
        // Each accept is bounded by the listener's timeout, so the loop ends with an exception if
        // no matching request arrives.
        while (true) {
            accepted = listener.accept();
            String requestLine = readLine(accepted.getInputStream());
            if (requestLine.startsWith(prefix)) {
                return requestLine;
            }
            accepted.close();
        }
    }

    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Stops at LF or at the end of the stream and drops CR; a closed stream therefore also
        // gives "", which ends the header loop.
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') line.write(c);
        }
        return line.toString("UTF-8");
    }
}
