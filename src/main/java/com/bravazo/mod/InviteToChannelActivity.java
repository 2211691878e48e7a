/*
 * Shows a full-screen picker of channels the given user is not yet subscribed to, and sends an
 * invitation for the chosen one. onCreate reads the user id from the intent, loads the candidate
 * channels from the local database and fills the spinner. The spinner listener records the choice
 * in selectedApp, which the invite button then reads. When no channels are found, the invite
 * button becomes a dismiss button, and onResume reloads the list so the button's empty check uses
 * fresh data.
 */
package com.bravazo.mod;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.main.storage.DatabaseManager;
import com.bravazo.mod.rest.SubscribeModeratorsToApp;
import com.bravazo.mod.rest.domain.App;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.NotificationsUtils;

import java.util.ArrayList;

public class InviteToChannelActivity extends Activity {

	private BootstrapButton inviteBtn;
	
	private BootstrapButton dismissBtn;
	
	/**
	 * Starts empty so the isEmpty checks still work if the database lookup throws.
	 */
	private ArrayList<App> channels = new ArrayList<App>();
	
	private Spinner channelSpinner;
	
	/**
	 * Null until the spinner reports a selection; the invite button refuses to send while it is
	 * null.
	 */
	private App selectedApp;
	
	/**
	 * Stays 0 when the intent carries no extras.
	 */
	private int userId;
	
	private User loggedUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, because window features cannot be requested once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.invite_to_channels);
		
		Bundle b = getIntent().getExtras();
		if (b != null) {
			userId = b.getInt("userId");
		}
		
		loggedUser = DatabaseHelper.getLoggedUser(InviteToChannelActivity.this);
		
		inviteBtn = (BootstrapButton) findViewById(R.id.inviteBtn);
		dismissBtn = (BootstrapButton) findViewById(R.id.dismissBtn);
		
		channelSpinner = (Spinner) findViewById(R.id.channelSpinner);
		channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				selectedApp = (App) parent.getItemAtPosition(pos);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		try {
			// On failure the error is only logged and channels keeps its previous value, which is
			// the empty list on first creation.
			channels = DatabaseManager.getInstance().getChannelsUserIsNotSubscribed(userId);
		} catch (Exception e) {
			LogUtils.log("Error inviting to channel." + e.getMessage());
		}
		
		if (!channels.isEmpty()) {
			App[] channelArray = new App[channels.size()];  
			channelArray = channels.toArray(channelArray);
			SpinnerAdapter dataAdapter = new SpinnerAdapter(this,
					android.R.layout.simple_list_item_1, channelArray);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			channelSpinner.setAdapter(dataAdapter);
		} else {
			// There is nothing to offer, so the user is told and the invite button is relabelled;
			// its click handler then just closes the screen.
			NotificationsUtils.showDialogWithPlainMessage(InviteToChannelActivity.this, this.getResources()
					.getString(R.string.info), this.getResources().getString(
					R.string.mod_already_subscribed));
			inviteBtn
					.setText(this.getResources().getString(R.string.dismiss));
		}
		
		inviteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked at click time, so it reflects the list reloaded in onResume.
				if (channels.isEmpty()) {
					finish();
				} else {
					if (selectedApp != null) {
						// The user id is sent as a string, together with the selected channel id,
						// the fixed type "APPS" and the logged-in account id; the success message
						// is shown as soon as assign() returns.
						SubscribeModeratorsToApp req = new SubscribeModeratorsToApp(InviteToChannelActivity.this,
								selectedApp.getId(), String.valueOf(userId), "APPS", loggedUser.getAccountId());
						req.assign();
						NotificationsUtils.showDialogWithPlainMessage(InviteToChannelActivity.this, getResources()
								.getString(R.string.info), getResources().getString(
								R.string.success_inviting));;
					} else {
						Toast.makeText(InviteToChannelActivity.this, getResources().getString(R.string.choose_channel),
								Toast.LENGTH_SHORT).show();
					}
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
	
	public class SpinnerAdapter extends ArrayAdapter<App> {

		private Context context;
		private LayoutInflater inflater;

		// Channels shown by the spinner
		private App[] data;

		public SpinnerAdapter(Context context, int textViewResourceId,
				App[] objects) {
			super(context, textViewResourceId, objects);
			this.data = objects;
			this.context = context;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {

			App item = data[position];
			// Builds a fresh drop-down row from the base adapter, without reusing convertView, and
			// returns that row unchanged.
			View v = super.getDropDownView(position, null, parent);
			
			TextView view = (TextView) super.getView(position, convertView,
					parent);

			return v;

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Reloads the list that the invite button checks; errors are logged and leave the old
			// list in place.
			channels = DatabaseManager.getInstance().getChannelsUserIsNotSubscribed(userId);
		} catch (Exception e) {
			LogUtils.log("Error on resume in invitechannel." + e.getMessage());
		}
		
	}
}
