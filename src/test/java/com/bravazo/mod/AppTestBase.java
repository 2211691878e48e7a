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
    }

    @After
    public void stopServer() throws Exception {
        PusherHelper.quitPusher();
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

    /** Fills the sign-in form of the launcher and taps Sign in. */
    protected static ActivityController<LoginActivity> submitLogin(String email, String password) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = login.get();
        ((TextView) activity.findViewById(R.id.email)).setText(email);
        ((TextView) activity.findViewById(R.id.pwd)).setText(password);
        ((Button) activity.findViewById(R.id.signInBtn)).performClick();
        return login;
    }

    /** Signs in with one community and waits for the dashboard of MainActivity. */
    protected static MainActivity signIn(String email, String password) {
        final LoginActivity login = submitLogin(email, password).get();
        waitFor("sign-in", () -> login.isFinishing());
        final MainActivity main = startedBy(login, MainActivity.class).get();
        waitFor("dashboard", () -> main.findViewById(R.id.refreshBtn).getVisibility() != android.view.View.VISIBLE
                && ((android.widget.ListView) main.findViewById(R.id.drawerListView)).getCount() > 4);
        return main;
    }
}
