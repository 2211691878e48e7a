/*
 * Lets the user switch their default community. onCreate loads the logged-in user and the stored
 * communities, fills a spinner through SpinnerAdapter and records the picked entry in
 * selectedCommunity. The choose button saves that choice on the user, wipes the cached
 * per-community data and the Pusher connection, then opens MainActivity; the dismiss button just
 * closes the screen.
 */
package com.bravazo.mod;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.main.storage.DatabaseManager;
import com.bravazo.mod.rest.PusherHelper;
import com.bravazo.mod.rest.domain.Community;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.NotificationsUtils;

import java.util.ArrayList;

public class ChooseCommunitiesActivity extends AppCompatActivity {

    private Community selectedCommunity = null;
    private Button chooseBtn;
    private Button dismissBtn;
    private int userId;
    private Spinner communitySpinner;
    private ArrayList<Community> communities;
    private ActionBar mActionBar;
    private User loggedUser;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_fragment);

        // Both come from the local database; this screen makes no network call.
        loggedUser = DatabaseHelper.getLoggedUser(this);
        communities = DatabaseHelper.getCommunities(this);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        chooseBtn = (Button) findViewById(R.id.chooseBtn);
        dismissBtn = (Button) findViewById(R.id.dismissBtn);
        communitySpinner = (Spinner) findViewById(R.id.spinner);
        
        communitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            // The only place selectedCommunity is set; until the spinner reports a position, the
            // choose button does nothing.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {  
                selectedCommunity = (Community) parent.getItemAtPosition(pos);  
            }
            
            public void onNothingSelected(AdapterView<?> parent) {
            }
         });
        
        // An empty list leaves the spinner without an adapter and only shows a "No community"
        // dialog; the dismiss button still closes the screen.
        if (!communities.isEmpty() && communities.size() > 0) {
            Community[] communityArray = new Community[communities.size()];
            Community[] communityItems = communities.toArray(communityArray);
            
            // Rows show each Community's toString text, as ArrayAdapter does by default.
            SpinnerAdapter dataAdapter = new SpinnerAdapter(this,
                    android.R.layout.simple_list_item_1, communityItems);
            
            dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            communitySpinner.setAdapter(dataAdapter);
        } else {
            NotificationsUtils.showDialogWithPlainMessage(this, getResources().getString(R.string.info), "No community");
        }
        
        chooseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until a community has been selected.
                if (selectedCommunity != null) {
                    loggedUser.setDefaultCommunityId(selectedCommunity.getCommunityId());
                    loggedUser.setDefaultCommunityShortName(selectedCommunity.getShortName());
                    // Saved before the caches are cleared and MainActivity starts, so the new
                    // screen reads the new default community.
                    DatabaseHelper.upgradeUser(loggedUser);
                    // The drawer and Pusher hold the previous community's channels, DMs and members.
                    DatabaseManager.getInstance().deleteApps();
                    DatabaseManager.getInstance().deleteDirectApps();
                    DatabaseManager.getInstance().deleteModerators();
                    DatabaseManager.getInstance().deleteContactApp();
                    PusherHelper.quitPusher();
                    
                    // finish removes this screen, so going back from MainActivity does not return
                    // here.
                    startActivity(new Intent(ChooseCommunitiesActivity.this, MainActivity.class));
                    finish();
                }
            }
        });
        
        dismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Array adapter over the community array; only the drop-down row view is overridden.
     */
    public class SpinnerAdapter extends ArrayAdapter<Community> {
        private LayoutInflater inflater;
        private Community[] data;
        private Context context;
        
        public SpinnerAdapter(Context context, int textViewResourceId,
             Community[] objects) {
           super(context, textViewResourceId, objects);
           data = objects;
           this.context = context;
        }
        
        @Override
        public View getDropDownView(int position, View convertView,
           ViewGroup parent) {
           // Passing null instead of convertView makes the superclass build a fresh drop-down row
           // each time rather than reuse a recycled one.
           View layout = super.getDropDownView(position, null, parent); 
           
           TextView tv = (TextView) super.getView(position, convertView, parent);
           
           return layout;
        }
     }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
}
