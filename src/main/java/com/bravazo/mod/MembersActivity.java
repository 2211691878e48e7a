/*
 * Builds the member list from the local database, marks each member online or offline from a
 * stored preference, and filters the rows as the search text changes. The online flags are set
 * once in onCreate, so they reflect the preference as it was when the screen opened.
 */
package com.bravazo.mod;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import com.bravazo.mod.adapter.CommunityMemmbersAdapter;
import com.bravazo.mod.main.storage.DatabaseManager;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.utils.DateAndPrefsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The community's members with their online state, searchable by alias; a row opens the member's
 * profile.
 */
public class MembersActivity extends AppCompatActivity {

    private CommunityMemmbersAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.members_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.members_screen_title));

        // Copied into a list of its own before the adapter gets it; the online flag is then set on
        // the moderator objects themselves.
        List<Moderator> members = new ArrayList<Moderator>(DatabaseManager.getInstance().getModeratorsExceptMe());
        // Online ids are stored as strings, as for channel subscribers.
        ArrayList<String> onlineIds = DateAndPrefsUtils.getStringArrayPref(this, "onlineIds");
        for (Moderator member : members) {
            // Ids are compared as strings, so id 42 matches the stored entry "42".
            member.setOnline(onlineIds.contains(String.valueOf(member.getId())));
        }

        ListView membersList = (ListView) findViewById(R.id.membersList);
        membersList.setEmptyView(findViewById(R.id.emptyTxt));
        adapter = new CommunityMemmbersAdapter(this, members);
        membersList.setAdapter(adapter);

        EditText searchTxt = (EditText) findViewById(R.id.searchTxt);
        searchTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change passes the whole current text to the adapter's filter, which does
                // the matching.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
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
