/*
 * Checks that the eight-argument UnSubscribeModeratorsFromApp, given null as its third argument,
 * handles a success answer without changing the chat button. As in the subscribe test, the stopped
 * queue keeps the request, a filter returning false collects it, and deliverResponse is invoked by
 * reflection with a code 200 answer.
 */
package com.bravazo.mod.rest;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonRequest;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.domain.User;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnSubscribeModeratorsFromAppTest {

    @Test
    public void theShortConstructorWithChatViewsTakesASuccess() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The request is kept in the stopped queue and answered here.
        RequestQueue queue = RequestManager.getRequestQueue();
        queue.stop();
        // A new view starts VISIBLE, so the final assertion shows the success path left it alone.
        BootstrapButton chatBtn = new BootstrapButton(activity);
        new UnSubscribeModeratorsFromApp(activity, 7, null, "APPS", chatBtn, new EditText(activity), new User(),
                new BootstrapButton(activity)).unassign();

        final List<Request<?>> sent = new ArrayList<>();
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                sent.add(request);
                return false;
            }
        });
        Method deliver = JsonRequest.class.getDeclaredMethod("deliverResponse", Object.class);
        deliver.setAccessible(true);
        // Runs the response listener synchronously on the test thread.
        deliver.invoke(sent.get(0), new JSONObject("{\"code\":200,\"status\":\"ok\"}"));

        // Without a join button (and a channel to rejoin) the chat views stay as they are.
        assertEquals(View.VISIBLE, chatBtn.getVisibility());
    }
}
