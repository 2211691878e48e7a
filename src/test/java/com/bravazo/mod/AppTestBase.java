package com.bravazo.mod;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.bravazo.mod.main.storage.DatabaseManager;
import com.bravazo.mod.rest.PusherHelper;
import com.bravazo.stubs.StubServer;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the replacement server (stubs/) at the address the app is pointed at (system property
 * bravazo.url, set by the build), and drives the app's own screens against it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String ALICE = "alice@demo.test", ALICE_PWD = "alicepass1";
    public static final String BOB = "bob@demo.test", BOB_PWD = "bobpass123";
    public static final String CAROL = "carol@demo.test", CAROL_PWD = "carolpass1";

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(URI.create(System.getProperty("bravazo.url")).getPort());
        appInFront(true);
    }

    /**
     * What ActivityManager reports as the top task (GeneralUtils.isBravazoRunning reads it; a device always has
     * one): this app, or another one, so that Pusher events end as system notifications.
     */
    protected static void appInFront(boolean inFront) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = new android.content.ComponentName(inFront ? app.getPackageName() : "com.android.launcher", "Top");
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
    }

    @After
    public void stopServer() throws Exception {
        Field client = PusherHelper.class.getDeclaredField("pusher");
        client.setAccessible(true);
        com.pusher.client.Pusher pusher = (com.pusher.client.Pusher) client.get(null);
        PusherHelper.quitPusher();
        if (pusher != null) {
            // Also when quitPusher kept it (no network): a cleared field stops the app's reconnecting.
            client.set(null, null);
            pusher.disconnect();
            // Events still on the client's thread are handled before it reports the disconnection.
            long end = System.currentTimeMillis() + 5000;
            while (pusher.getConnection().getState() != com.pusher.client.connection.ConnectionState.DISCONNECTED
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
        server.stop();
        // The app keeps these per process; each test is a new start.
        setStatic(DatabaseManager.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper (Volley's answers, posted runnables) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The activity that the given one started last, built and shown as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> startedBy(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        if (!next.getComponent().getClassName().equals(type.getName())) {
            fail("started " + next.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Taps the drawer's profile footer and, in the sheet it opens, the row at the position (0 Account, 1 Notifications, 2 Log out). */
    protected static void profileSheet(MainActivity main, int position) {
        main.findViewById(R.id.footer).performClick();
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        while (!(views.peek() instanceof android.widget.AbsListView)) {
            android.view.View v = views.remove();
            if (v instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) views.add(((android.view.ViewGroup) v).getChildAt(i));
        }
        android.widget.AbsListView sheet = (android.widget.AbsListView) views.peek();
        sheet.performItemClick(null, position, sheet.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the sign-in form of the launcher and taps Sign in. */
    protected static ActivityController<LoginActivity> submitLogin(String email, String password) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = login.get();
        ((TextView) activity.findViewById(R.id.email)).setText(email);
        ((TextView) activity.findViewById(R.id.pwd)).setText(password);
        ((Button) activity.findViewById(R.id.signInBtn)).performClick();
        return login;
    }

    /** The MainActivity that signIn opened last, to pause and resume it as Android would. */
    protected static ActivityController<MainActivity> mainScreen;

    /** Signs in with one community and waits for the dashboard of MainActivity. */
    protected static MainActivity signIn(String email, String password) {
        final LoginActivity login = submitLogin(email, password).get();
        waitFor("sign-in", () -> login.isFinishing());
        mainScreen = startedBy(login, MainActivity.class);
        final MainActivity main = mainScreen.get();
        waitFor("dashboard", () -> main.findViewById(R.id.refreshBtn).getVisibility() != android.view.View.VISIBLE
                && ((android.widget.ListView) main.findViewById(R.id.drawerListView)).getCount() > 4);
        return main;
    }

    /** Taps the drawer row of the given type (0 My questions, 1 All questions, 10 Community) and returns its fragment. */
    protected static android.app.Fragment openFromDrawer(MainActivity main, int type) {
        android.widget.ListView drawer = (android.widget.ListView) main.findViewById(R.id.drawerListView);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (main.getNavItem(i).getName() != null && main.getNavItem(i).getType() == type) {
                drawer.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return main.getFragmentManager().findFragmentById(R.id.frame_container);
            }
        }
        throw new AssertionError("no drawer row of type " + type);
    }

    /** The page at the given position of the tabs that a root fragment shows in root_frame. */
    protected static android.app.Fragment tabPage(MainActivity main, int position) {
        android.app.Fragment root = main.getFragmentManager().findFragmentById(R.id.root_frame);
        return root.getChildFragmentManager().findFragmentByTag("page:" + R.id.pager + ":" + position);
    }

    /** Another member's request, signed as that member's own app would sign it (signs in first); the answer's body. */
    protected static org.json.JSONObject callAs(String email, String password, String path, org.json.JSONObject payload)
            throws Exception {
        return new SecondAccount(email, password).call(path, payload);
    }
}
