/*
 * Checks the drawer's list of live chats from start to finish. Bob signs in, and his live events
 * must be running before Carol posts in two of his channels through callAs. The test then polls
 * activeChatsList until both channel names show, and checks the stored list from ActiveSharedItems
 * as well. Tapping general must start a new MainActivity that shows group 14 and keeps only random
 * in the list. Clear must then empty both the shown list and the stored one, and hide the list.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.bravazo.mod.fragments.GroupChatFragment;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.model.NavDrawerItem;
import com.bravazo.mod.rest.ActiveSharedItems;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** J20: the drawer's list of live chats (ActiveNavItemAdapter over ActiveSharedItems). */
public class ActiveChatsJobTest extends AppTestBase {

    @Test
    public void liveChatsAreListedOpenedAndCleared() throws Exception {
        final MainActivity main = signIn(BOB, BOB_PWD);
        // Carol's posts are only seen live, so Bob's event stream must be up before she writes, or
        // the two-row wait can time out.
        QuestionChatJobTest.waitForLiveEvents(DatabaseHelper.getLoggedUser(main));

        // Carol writes in two of Bob's channels, general (14) and random (15).
        callAs(CAROL, CAROL_PWD, "post/new", new JSONObject().put("appId", 14).put("appType", "GR").put("content", "Anyone there?"));
        callAs(CAROL, CAROL_PWD, "post/new", new JSONObject().put("appId", 15).put("appType", "GR").put("content", "Hello"));
        final ListView active = (ListView) main.findViewById(R.id.activeChatsList);
        waitFor("two live chats", () -> rows(active).size() == 2);
        assertTrue(rows(active).containsAll(List.of("general", "random")));
        assertEquals(View.VISIBLE, active.getVisibility());
        assertEquals(2, new ActiveSharedItems(main).getActiveChats().size());

        // A tap opens the channel and takes it off the list.
        int general = rows(active).indexOf("general");
        // The row is found by name, since the test does not fix the order of the rows, and the
        // click handler of its built view opens the channel.
        active.getAdapter().getView(general, null, active).performClick();
        final MainActivity opened = startedBy(main, MainActivity.class).get();
        waitFor("channel chat", () -> opened.getFragmentManager().findFragmentById(R.id.frame_container) instanceof GroupChatFragment);
        assertEquals(14, ((GroupChatFragment) opened.getFragmentManager().findFragmentById(R.id.frame_container)).getArguments().getInt("groupId"));
        final ListView stillActive = (ListView) opened.findViewById(R.id.activeChatsList);
        // The new activity's own list must no longer hold the chat that was just opened.
        assertEquals(List.of("random"), rows(stillActive));

        // Clear empties the list and what is stored.
        opened.findViewById(R.id.clearBtn).performClick();
        assertTrue(rows(stillActive).isEmpty());
        assertEquals(View.GONE, stillActive.getVisibility());
        assertTrue(new ActiveSharedItems(opened).getActiveChats().isEmpty());
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        // Names are read from the adapter's NavDrawerItem objects, not from the views drawn on
        // screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((NavDrawerItem) list.getAdapter().getItem(i)).getName());
        return names;
    }
}
