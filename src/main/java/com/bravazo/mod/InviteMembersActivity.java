/*
 * Lets the user check rows in a multi-choice list and sends the chosen ids to the server. onCreate
 * reads the extras, then loadRows fills the parallel names and ids lists that back the list
 * adapter. The invite button collects the checked positions and hands them to invite, which maps
 * them to ids. loadRows and invite are protected so a subclass can offer other rows and split the
 * selection differently.
 */
package com.bravazo.mod;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.main.storage.DatabaseManager;
import com.bravazo.mod.rest.AssignModeratorToQuestionTask;
import com.bravazo.mod.rest.SubscribeModeratorsToApp;
import com.bravazo.mod.rest.domain.Assignee;
import com.bravazo.mod.rest.domain.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Picks moderators to invite. Without a `conversationId` they are subscribed to the channel
 * `appId`; with one they are assigned to that question.
 */
public class InviteMembersActivity extends AppCompatActivity {

    protected int appId;
    protected String conversationId;
    /**
     * Current assignees from the "assignees" extra; empty rather than null when none is passed.
     */
    protected Assignee[] assignees = new Assignee[0];
    /**
     * Ids of those assignees, used to leave them out of the offered rows.
     */
    protected Set<Integer> assigneeIds = new HashSet<Integer>();
    protected User loggedUser;

    /**
     * Row texts and, at the same positions, the ids they stand for.
     */
    protected List<String> names = new ArrayList<String>();
    /**
     * Must stay the same length and order as names, since a checked row position indexes both;
     * with names ["a", "b"] and ids [7, 3], checking row 1 invites id 3.
     */
    protected List<Integer> ids = new ArrayList<Integer>();

    private ListView membersList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_members);

        String title = null;
        String subtitle = null;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // getInt returns 0 when the extra is missing.
            appId = b.getInt("appId");
            conversationId = b.getString("conversationId");
            title = b.getString("channelName");
            subtitle = b.getString("subtitle");
            Parcelable[] parcels = b.getParcelableArray("assignees");
            if (parcels != null) {
                assignees = new Assignee[parcels.length];
                for (int i = 0; i < parcels.length; i++) {
                    // Each parcel must be an Assignee, or the cast throws.
                    assignees[i] = (Assignee) parcels[i];
                    assigneeIds.add(assignees[i].getId());
                }
            }
        }

        loggedUser = DatabaseHelper.getLoggedUser(this);
        // Falls back to an empty user so loggedUser is never null when invite reads its account
        // id.
        if (loggedUser == null) {
            loggedUser = new User();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title != null ? title : getString(R.string.invite_action));
        getSupportActionBar().setSubtitle(subtitle);

        // Rows are filled before the adapter is built on the same names list, so the list shows
        // them on its first layout.
        loadRows();

        membersList = (ListView) findViewById(R.id.membersList);
        membersList.setEmptyView(findViewById(R.id.emptyTxt));
        membersList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        membersList.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, names));

        findViewById(R.id.inviteBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Integer> rows = new ArrayList<Integer>();
                // The array keeps an entry with value false for a row that was checked and then
                // unchecked, so only true values are taken.
                SparseBooleanArray checked = membersList.getCheckedItemPositions();
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        rows.add(checked.keyAt(i));
                    }
                }
                // An empty selection only shows a hint and sends nothing.
                if (rows.isEmpty()) {
                    Toast.makeText(InviteMembersActivity.this, getString(R.string.choose_members),
                            Toast.LENGTH_SHORT).show();
                } else {
                    invite(rows);
                }
            }
        });

        findViewById(R.id.dismissBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * A channel offers the moderators not yet subscribed to it, a question those not yet assigned.
     */
    protected void loadRows() {
        // For a channel the candidates are narrowed to aliases not subscribed to appId; for a
        // question every moderator passing addModerators' other checks is offered.
        if (conversationId == null) {
            addModerators(DatabaseManager.getInstance().getNonSubscribedToAppChannelModeratorNames(appId, this));
        } else {
            addModerators(null);
        }
    }

    /**
     * Adds the moderators (bots left out) that are not assignees and, when aliases is given, whose
     * alias it holds.
     */
    protected void addModerators(List<String> aliases) {
        Map<Integer, String> moderators = DatabaseManager.getInstance().getModeratorMap();
        for (Integer id : DatabaseManager.getInstance().getModeratorIds()) {
            // Ids with no alias in the map are skipped, and the row order follows getModeratorIds.
            String alias = moderators.get(id);
            if (alias != null && !assigneeIds.contains(id) && (aliases == null || aliases.contains(alias))) {
                ids.add(id);
                names.add(alias);
            }
        }
    }

    /**
     * @param rows the checked row positions.
     */
    protected void invite(List<Integer> rows) {
        List<Integer> accountIds = new ArrayList<Integer>();
        for (Integer row : rows) {
            // Row positions become ids through the parallel list; for example rows [0, 2] with ids
            // [7, 9, 4] give [7, 4].
            accountIds.add(ids.get(row));
        }
        if (conversationId == null) {
            // A bracketed list, e.g. "[12, 34]".
            new SubscribeModeratorsToApp(this, appId, accountIds.toString(), "APPS", loggedUser.getAccountId()).assign();
        } else {
            // The set keeps the row order and drops repeated ids; false is passed here, as the
            // subclass does for moderator ids and unlike its channel ids.
            new AssignModeratorToQuestionTask(this, new LinkedHashSet<Integer>(accountIds), conversationId, false).execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
