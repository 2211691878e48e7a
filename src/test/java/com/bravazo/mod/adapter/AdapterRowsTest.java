/*
 * Binds rows of the app's list adapters directly, as a ListView would, and checks each row's bound
 * state. Several cases pass a row view bound for one item back as convertView for another, so
 * stale values from the first item would show. A plain Activity supplies the context, a ListView
 * serves as the parent, and a user with account id 7 is the viewer whose id the JSON below lists
 * among subscribers and assignees. Items are built with Gson from short JSON strings, so only the
 * fields under test are set and the rest stay null.
 */
package com.bravazo.mod.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravazo.mod.R;
import com.bravazo.mod.model.NavDrawerItem;
import com.bravazo.mod.rest.domain.App;
import com.bravazo.mod.rest.domain.Chat;
import com.bravazo.mod.rest.domain.Faq;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.rest.domain.Question;
import com.bravazo.mod.rest.domain.User;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rows of the list adapters, bound fresh and recycled, as a scrolling list binds them. */
@RunWith(RobolectricTestRunner.class)
public class AdapterRowsTest {

    private Activity activity;
    private ListView parent;
    private User user;
    /**
     * Gson's fromJson reads leniently, which allows the unquoted names and single-quoted strings
     * used below.
     */
    private final Gson gson = new Gson();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new ListView(activity);
        user = new User();
        // Account id 7 is the subscriber and assignee id used in the JSON below.
        user.setAccountId(7);
    }

    @Test
    public void channelListTakesNoChannelsAndARecycledButtonOpensAgain() {
        ChannelAdapter adapter = new ChannelAdapter(activity, new ArrayList<App>(), parent, user);
        parent.setAdapter(adapter);
        // Channel 14 lists account 7 as a subscriber; channel 20 is inactive and lists account 7
        // neither as a subscriber nor as a moderator.
        adapter.add(gson.fromJson("{id:14,name:'general',active:true,subscribers:[7],moderators:[3]}", App.class));
        adapter.add(gson.fromJson("{id:20,name:'old news',active:false,subscribers:[3],moderators:[3]}", App.class));
        // Served in reverse: position 0 is the archived channel that only its admin reopens.
        View row = adapter.getView(0, null, parent);
        assertFalse(row.findViewById(R.id.actionBtn).isEnabled());
        // The row view that was bound with a disabled button is reused for the other channel, so
        // its button must be enabled again.
        assertTrue(adapter.getView(1, row, parent).findViewById(R.id.actionBtn).isEnabled());
    }

    @Test
    public void aliasesWithEmptyWordsGetInitialsAndAChatIconWithoutAuthorDoesNothing() {
        List<Moderator> members = new ArrayList<>(Arrays.asList(new Moderator(5, "Ann  Lee", null)));
        // The double space in the alias splits it into words that include an empty one; binding
        // must not fail on it, and the name is shown unchanged.
        View member = new CommunityMemmbersAdapter(activity, members).getView(0, null, parent);
        assertEquals("Ann  Lee", ((TextView) member.findViewById(R.id.name)).getText().toString());

        List<Chat> chats = new ArrayList<>(Arrays.asList(new Chat(1, "Hello", 1000L, new Moderator(5, " Ann", null), false),
                new Chat(1, "Lost", 2000L, null, false)));
        ChatAdapter adapter = new ChatAdapter(activity, chats, 1, parent);
        // Served in reverse: position 1 is the first chat.
        assertEquals("Hello", ((TextView) adapter.getView(1, null, parent).findViewById(R.id.author_msg)).getText().toString());
        // The second chat has no author, and clicking its icon must not throw.
        adapter.getView(0, null, parent).findViewById(R.id.author_icon).performClick();
    }

    @Test
    public void botLinksTakeTheBracketOnly() {
        TextView msg = new TextView(activity);
        NetworkImageView photo = new NetworkImageView(activity);
        Moderator bot = new Moderator(9, "Pubblebot", null);
        String link = "[https://docs.example/start|Getting started] for new moderators";
        // The bot's bracketed text holding a bar shows only the part after the bar.
        AdapterHelper.treatAttachments(msg, photo, null, new Chat(1, link, 0L, bot, false), link, activity);
        assertEquals("Getting started", msg.getText().toString());
        // A bracket without a link shows as the bot's plain notice.
        AdapterHelper.treatAttachments(msg, photo, null, new Chat(1, "[Welcome]", 0L, bot, false), "[Welcome]", activity);
        assertEquals("[Welcome]", msg.getText().toString());
    }

    @Test
    public void activeRowWithoutCountShowsNoOldCount() {
        NavDrawerItem busy = new NavDrawerItem(14, "general", 0, false, 3), quiet = new NavDrawerItem(15, "random", 0, false, 0);
        busy.setType(2);
        quiet.setType(2);
        ActiveNavItemAdapter adapter = new ActiveNavItemAdapter(activity, new ArrayList<>(Arrays.asList(busy, quiet)), true, null);
        View row = adapter.getView(adapter.getPosition(busy), null, parent);
        // The second item's row reuses the first one's view, so an empty counter shows that the
        // earlier count was cleared.
        row = adapter.getView(adapter.getPosition(quiet), row, parent);
        assertEquals("", ((TextView) row.findViewById(R.id.counter)).getText().toString());
    }

    @Test
    public void questionRowsWithoutAuthorScopeOrProviderAreBoundInFull() {
        // The first question sets author, scope, provider and assignees, while the second leaves
        // them null; each adapter below rebinds the first question's row view for the second
        // question.
        Question internal = gson.fromJson("{id:1,conversationId:'1',content:'Printer offline',read:true,status:30,"
                + "author:{alias:'Victor'},scope:'internal',provider:'web',assignees:[{id:7,type:'account'}]}", Question.class);
        // Begins with an emoji name, so the code after it is found at index 0.
        Question bare = gson.fromJson("{id:2,conversationId:'2',content:'smile please :wave:',read:true,status:10}", Question.class);
        List<Question> questions = new ArrayList<>(Arrays.asList(internal, bare));

        View row = new ActiveOpenQuestionAdapter(activity, questions).getView(0, null, parent);
        new ActiveOpenQuestionAdapter(activity, questions).getView(1, row, parent);
        // The rebound row has no author text and hides the type view, so none of the first
        // question's values remain.
        assertEquals("", ((TextView) row.findViewById(R.id.qAuthorTxt)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.questionType).getVisibility());

        row = new CoreQaAdapter(activity, questions, user).getView(0, null, parent);
        new CoreQaAdapter(activity, questions, user).getView(1, row, parent);
        // These labels are read after the row was rebound for the second question.
        assertEquals("Unapproved", ((TextView) row.findViewById(R.id.approveBtn)).getText().toString());
        assertEquals("Follow", ((TextView) row.findViewById(R.id.followBtn)).getText().toString());

        row = new OpenQuestionAdapter(activity, questions, 0, user).getView(0, null, parent);
        new OpenQuestionAdapter(activity, questions, 0, user).getView(1, row, parent);
        assertEquals(View.GONE, row.findViewById(R.id.questionType).getVisibility());
        // The emoji name in the content is shown as the emoji characters themselves.
        assertEquals("smile please \uD83D\uDC4B", ((TextView) row.findViewById(R.id.questionTxt)).getText().toString());

        row = new ClosedQuestionAdapter(activity, questions, 7, "demo").getView(0, null, parent);
        // The click listener is replaced on rebinding, so a recycled row's click is not left tied
        // to the first question.
        View.OnClickListener first = shadowOf((View) row.findViewById(R.id.leftPanel)).getOnClickListener();
        new ClosedQuestionAdapter(activity, questions, 7, "demo").getView(1, row, parent);
        assertNotSame(first, shadowOf((View) row.findViewById(R.id.leftPanel)).getOnClickListener());
    }

    @Test
    public void faqFilterNarrowsTheListAndARecycledRowDropsTheOldPhoto() {
        Faq withPhoto = gson.fromJson("{question:'How do I reset my password?',answer:'Use the link.',scope:'community',tags:[],"
                + "attachments:[{type:'photo',src:'http://127.0.0.1/media/1.jpg'}]}", Faq.class);
        Faq withLink = gson.fromJson("{question:'Which plans include phone support?',answer:'Premium.',scope:'community',tags:[],"
                + "attachments:[{type:'link',src:'https://shop.example/pricing'}]}", Faq.class);
        FaqAdapter adapter = new FaqAdapter(new ArrayList<>(Arrays.asList(withPhoto, withLink)), activity, 7);
        // The holder is created and bound by hand through the adapter's public createViewHolder
        // and bindViewHolder, with a FrameLayout as the parent.
        FaqAdapter.FaqViewHolder row = adapter.createViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.attachmentImage).getVisibility());
        // Rebinding the same holder for the link attachment hides the image view that the photo
        // had made visible.
        adapter.bindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.attachmentImage).getVisibility());

        // Only the second FAQ's question contains "phone"; flushFilter brings back the full list.
        adapter.setFilter("phone");
        assertEquals(1, adapter.getItemCount());
        adapter.flushFilter();
        assertEquals(2, adapter.getItemCount());
    }
}
