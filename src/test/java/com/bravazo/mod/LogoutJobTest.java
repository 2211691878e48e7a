/*
 * Robolectric tests of logging out through profile sheet item 2. On success, main finishes, the
 * login screen starts, the token, the logged user and the stored apps are cleared, and the old
 * token gets a 401 from the server. On failure, which is forced by pointing the default proxy at a
 * port with nothing listening, an error dialog shows and the session stays. dashboardStatus signs
 * a dashboard request itself so the old token can be tested after the app has dropped it.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.utils.GeneralUtils;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J18: log out from the profile sheet (LogoutUser). */
public class LogoutJobTest extends AppTestBase {

    @Test
    public void logoutTellsTheServerClearsTheSessionAndShowsTheLogin() throws Exception {
        final MainActivity main = signIn(BOB, BOB_PWD);
        // Read before logging out, because both are needed afterwards and the token is cleared by
        // the logout.
        String token = GeneralUtils.getToken(main), deviceId = GeneralUtils.getDeviceId(main);

        profileSheet(main, 2);
        // main finishing is the sign that the logout has completed.
        waitFor("logout", main::isFinishing);

        assertFalse(startedBy(main, LoginActivity.class).get().isFinishing());
        assertNull(GeneralUtils.getToken(main));
        assertNull(DatabaseHelper.getLoggedUser(main));
        assertTrue(DatabaseHelper.getApps(main).isEmpty());
        assertTrue(DatabaseHelper.getDirectApps(main).isEmpty());
        // The server no longer knows the session's token.
        assertEquals(401, dashboardStatus(token, deviceId));
    }

    @Test
    public void aFailedLogoutKeepsTheSession() throws Exception {
        final MainActivity main = signIn(BOB, BOB_PWD);

        ProxySelector direct = ProxySelector.getDefault();
        // Port 0 picks a free port, and closing the socket leaves that port with nothing
        // listening. Connections routed through the default proxy selector then fail.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", closed.getLocalPort())));
        try {
            profileSheet(main, 2);
            waitFor("error dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                    && ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()
                    .equals(main.getString(R.string.err_logout)));
        } finally {
            // Restored in finally so later tests connect directly even if the wait times out.
            ProxySelector.setDefault(direct);
        }
        assertFalse(main.isFinishing());
        assertNotNull(GeneralUtils.getToken(main));
        assertEquals("bob", DatabaseHelper.getLoggedUser(main).getAlias());
    }

    private static int dashboardStatus(String token, String deviceId) throws Exception {
        JSONObject payload = new JSONObject().put("token", token).put("deviceId", deviceId)
                .put("timestamp", System.currentTimeMillis()).put("communityId", 1).put("shortName", "demo");
        // The JWT is signed with the shared key followed by the device id and carries the payload
        // as the mobileData parameter.
        String jwt = JWTHelper.generateJWTString(JWTHelper.sharedKey + deviceId, payload.toString());
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("bravazo.url")
                + "/api/v2/dashboard?deviceId=" + deviceId + "&mobileData=" + jwt).openConnection();
        // getResponseCode returns 401 as a value, with no exception, so the status can be
        // compared.
        return http.getResponseCode();
    }
}
