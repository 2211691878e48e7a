/*
 * Shows and edits the logged-in user's notification preferences: the weekdays picked with seven
 * toggle buttons, an all-day switch, sound and vibrate checkboxes in a list, and a read-only row
 * with the app version and community. onCreateView loads the user through DatabaseHelper and
 * splits the stored comma-separated day codes into a set. It then finds the views, marks the
 * stored days as selected and attaches the listeners. Clicks only change the in-memory loggedUser
 * and preSelectedDays; nothing is written until the save menu action calls saveLocally. The
 * options menu is cleared in onPause and rebuilt from onResume.
 */
package com.bravazo.mod.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bravazo.mod.R;
import com.bravazo.mod.customviews.TouchCheckBox;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.rest.domain.Node;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.AnalyticsUtils;
import com.bravazo.mod.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * File delegated to support notification days settings
 *
 */
public class NotificationSettingsFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

	private Button mDay;
	private Button tuDay;
	private Button wDay;
	private Button thDay;
	private Button fDay;
	private Button satDay;
	private Button suDay;
	
	private RelativeLayout noNotificationsPanel;
	private Switch notificationSwitch;
	
	private ListView prefsListView;
	
	private TextView noNotificationsDescription;
	
	/**
	 * Stored day codes such as "M" or "Tu", split from the user's notification days; stays null
	 * when the user has none, and populateExistingDays then selects nothing.
	 */
	private Set<String> existingDays = null;
	/**
	 * Labels of the currently selected day buttons, taken from the button text rather than the
	 * stored codes; this set is what saveLocally hands to DatabaseHelper.
	 */
	private Set<String> preSelectedDays = new HashSet<String>();
	
	/**
	 * Replaced in onCreateView; the switch listener, the list checkboxes and saveLocally all
	 * change or read this same object.
	 */
	private User loggedUser = new User();
	
	/**
	 * Stays null if the package lookup fails.
	 */
	private String versionName;
	
	private SharedPreferences prefs;
	
	private Menu menu;
	private MenuItem saveItem;
	private ActionBar mActionBar;
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		
		setHasOptionsMenu(true);
		final View rootView = inflater.inflate(R.layout.notification_layout, container, false);
		ButterKnife.bind(this, rootView);
		
		prefs = getActivity().getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);
		
		loggedUser = DatabaseHelper.getLoggedUser(getActivity());
		
		// An empty string splits into one empty element, which matches no day code, so the result
		// is the same as null.
		String tempDays = loggedUser.getNotificationDays();
		if (tempDays != null)
		{
			String values[] = tempDays.split(",");
			existingDays = new HashSet<>(Arrays.asList(values));
		} 
	
		// loadUI must run first, because populateExistingDays and addListeners use the button
		// fields it fills in.
		loadUI(rootView);
		populateExistingDays();
		// Listeners are added only after loadUI has set the switch's initial state, so that
		// setChecked does not send an analytics event.
		addListeners();	
				
		ArrayList<Node> prefRows = new ArrayList<Node>();
		
		mActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setTitle(getActivity().getResources().getString(R.string.settings));
			mActionBar.setSubtitle("");
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setIcon(android.R.color.transparent);
		}	
		
		try {
			// If the lookup fails, versionName stays null and the version row shows an empty
			// version.
			versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		prefRows.add(new Node("Sound", "Make a sound when notification is received", true, 0));
		prefRows.add(new Node("Vibrate", "Vibrate when notification is received", true, 1));
		// Tag -1 gives this row no setting, so its checkbox is always shown unchecked. For
		// example, version "2.1" with community "abc" reads "2.1. \nCommunity you are logged in to
		// is 'ABC'". With no community it reads "2.1 ".
		prefRows.add(new Node("Version", ((versionName != null)? versionName : "") + 
				((loggedUser.getDefaultCommunityShortName() != null)? ". \nCommunity you are logged in to is '" +  StringUtils.upperCase(loggedUser.getDefaultCommunityShortName()) + "'" : " "), false, -1));
			
		PrefsListAdapter adapter = new PrefsListAdapter(getActivity(), prefRows, prefsListView);
		prefsListView.setAdapter(adapter);
		
		return rootView;
	}

	/**
	 * Matches each stored code exactly and is case-sensitive, so "m" or " Tu" selects nothing.
	 * Each match marks its button selected, styles it and seeds preSelectedDays with the button's
	 * label.
	 */
	private void populateExistingDays()
	{
		if (existingDays != null)
		{
			for (String day:existingDays)
			{
				if (day.equals("M")) {
					mDay.setSelected(true);
					setSelectedStyle(mDay);
					preSelectedDays.add(mDay.getText().toString());
				} else if (day.equals("Tu")) {
					tuDay.setSelected(true);
					setSelectedStyle(tuDay);
					preSelectedDays.add(tuDay.getText().toString());
				} else if (day.equals("W")) {
					wDay.setSelected(true);
					setSelectedStyle(wDay);
					preSelectedDays.add(wDay.getText().toString());
				} else if (day.equals("Th")) {
					thDay.setSelected(true);
					setSelectedStyle(thDay);
					preSelectedDays.add(thDay.getText().toString());
				} else if (day.equals("F")) {
					fDay.setSelected(true);
					setSelectedStyle(fDay);
					preSelectedDays.add(fDay.getText().toString());
				} else if (day.equals("S")) {
					satDay.setSelected(true);
					setSelectedStyle(satDay);
					preSelectedDays.add(satDay.getText().toString());
				} else if (day.equals("Su")) {
					suDay.setSelected(true);
					setSelectedStyle(suDay);
					preSelectedDays.add(suDay.getText().toString());
				}
			}
		}
	}
	
	/**
	 * All seven day buttons share this fragment's onClick, which tells them apart by view id.
	 */
	private void addListeners() {
		mDay.setOnClickListener(this);
		tuDay.setOnClickListener(this);
		wDay.setOnClickListener(this);
		thDay.setOnClickListener(this);
		fDay.setOnClickListener(this);
		satDay.setOnClickListener(this);
		suDay.setOnClickListener(this);
		notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only loggedUser and the description text change here; the new value is stored
				// when the user presses save.
				if (isChecked)
				{
					noNotificationsDescription.setText(getActivity().getResources().getString(R.string.notifications_on));
					loggedUser.setNotificationAllDayAllowed(true);
					
					AnalyticsUtils.changedNotificationSettings(loggedUser.getAccountId(), loggedUser.getDefaultCommunityShortName(), true);
				} else {
					noNotificationsDescription.setText(getActivity().getResources().getString(R.string.notifications_off));
					loggedUser.setNotificationAllDayAllowed(false);
					
					AnalyticsUtils.changedNotificationSettings(loggedUser.getAccountId(), loggedUser.getDefaultCommunityShortName(), false);
				}
			}
		});
		
	}
	
	/**
	 * Sets the switch from isNotificationAllDayAllowed before any listener exists, so no change
	 * callback fires.
	 */
	private void loadUI(View rootView) {
		mDay =  (Button)rootView.findViewById(R.id.mDay);
		tuDay =  (Button)rootView.findViewById(R.id.tuDay);
		wDay =  (Button)rootView.findViewById(R.id.wDay);
		thDay =  (Button)rootView.findViewById(R.id.thDay);
		fDay =  (Button)rootView.findViewById(R.id.fDay);
		satDay =  (Button)rootView.findViewById(R.id.satDay);
		suDay =  (Button)rootView.findViewById(R.id.sunDay);
		noNotificationsPanel =  (RelativeLayout)rootView.findViewById(R.id.noNotificationsPanel);
		notificationSwitch =  (Switch)rootView.findViewById(R.id.notificationSwitch);
		prefsListView =  (ListView)rootView.findViewById(android.R.id.list);
		noNotificationsDescription =  (TextView)rootView.findViewById(R.id.noNotificationsDescription);
		
		if (loggedUser.isNotificationAllDayAllowed())
		{
			notificationSwitch.setChecked(true);
			noNotificationsDescription.setText(getActivity().getResources().getString(R.string.notifications_on));
		}
		else
		{
			notificationSwitch.setChecked(false);
			noNotificationsDescription.setText(getActivity().getResources().getString(R.string.notifications_off));
		}
	}
	
	/**
	 * Only changes how the button looks; callers set the selected state and update preSelectedDays
	 * themselves.
	 */
	private void setSelectedStyle(Button btn)
	{
		btn.setBackground(getResources().getDrawable(R.drawable.full_notif_bubble));
		btn.setTextColor(getResources().getColor(android.R.color.white));
	}
	
	private void setUnselectedStyle(Button btn)
	{
		btn.setBackground(getResources().getDrawable(R.drawable.notif_bubble));
		btn.setTextColor(getResources().getColor(android.R.color.darker_gray));
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {}
	
	@Override
	public void onPause() {
		super.onPause();
		// menu is null until onCreateOptionsMenu has inflated it, which happens only on Honeycomb
		// or later.
		if(this.menu != null)
			this.menu.clear();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Builds the menu again, so the save action that onPause cleared is back.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first keeps items added by the activity or an earlier pass from appearing next
		// to the save action.
		menu.clear();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActivity().getMenuInflater().inflate(R.menu.menu_save, menu);
			this.menu = menu;
			// Kept so that onDestroy can hide the save action.
			saveItem = menu.findItem(R.id.action_save);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
			case R.id.action_save:
			{
				// Only the save action is handled here; the result still comes from super, so the
				// method does not itself report the event as consumed.
				saveLocally(loggedUser);
				break;
			}	
			default: {
				return super.onOptionsItemSelected(item);				
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		// Each case flips the button's selected state and then makes the style and set membership
		// match it. Because a Set ignores duplicates, a button that was pre-selected and clicked
		// twice ends up selected with one entry. For example, if Monday was stored, one click
		// unselects it and removes its label.
		switch(v.getId()) {
			case R.id.mDay: {
				mDay.setSelected(!mDay.isSelected());
				if (mDay.isSelected())
				{
					setSelectedStyle(mDay);
					preSelectedDays.add(mDay.getText().toString());
				} else {
					setUnselectedStyle(mDay);
					preSelectedDays.remove(mDay.getText().toString());
				}
				
				break;
			}
			
			case R.id.tuDay: {
				tuDay.setSelected(!tuDay.isSelected());
				if (tuDay.isSelected())
				{
					setSelectedStyle(tuDay);
					preSelectedDays.add(tuDay.getText().toString());
				} else {
					setUnselectedStyle(tuDay);
					preSelectedDays.remove(tuDay.getText().toString());
				}
				
				break;
			}	
			
			case R.id.wDay: {
				wDay.setSelected(!wDay.isSelected());
				if (wDay.isSelected())
				{
					setSelectedStyle(wDay);
					preSelectedDays.add(wDay.getText().toString());
				} else {
					setUnselectedStyle(wDay);
					preSelectedDays.remove(wDay.getText().toString());
				}
				
				break;
			}	
			
			case R.id.thDay: {
				thDay.setSelected(!thDay.isSelected());
				if (thDay.isSelected())
				{
					setSelectedStyle(thDay);
					preSelectedDays.add(thDay.getText().toString());
				} else {
					setUnselectedStyle(thDay);
					preSelectedDays.remove(thDay.getText().toString());
				}
				
				break;
			}	
			
			case R.id.fDay: {
				fDay.setSelected(!fDay.isSelected());
				if (fDay.isSelected())
				{
					setSelectedStyle(fDay);
					preSelectedDays.add(fDay.getText().toString());
				} else {
					setUnselectedStyle(fDay);
					preSelectedDays.remove(fDay.getText().toString());
				}
				
				break;
			}	
			
			case R.id.satDay: {
				satDay.setSelected(!satDay.isSelected());
				if (satDay.isSelected())
				{
					setSelectedStyle(satDay);
					preSelectedDays.add(satDay.getText().toString());
				} else {
					setUnselectedStyle(satDay);
					preSelectedDays.remove(satDay.getText().toString());
				}
				
				break;
			}	
			
			case R.id.sunDay: {
				suDay.setSelected(!suDay.isSelected());
				if (suDay.isSelected())
				{
					setSelectedStyle(suDay);
					preSelectedDays.add(suDay.getText().toString());
				} else {
					setUnselectedStyle(suDay);
					preSelectedDays.remove(suDay.getText().toString());
				}
				
				break;
			}			
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides the save action that this fragment put in the activity's menu, so it does not stay
		// visible after the fragment is gone.
		if (saveItem != null) saveItem.setVisible(false);
	}
    
	/**
	 * The parameter hides the field of the same name; callers pass that field. The user row is
	 * written first, including the switch, sound and vibrate values, then the selected day labels,
	 * and last the analytics event with the all-day flag.
	 */
	private void saveLocally(User loggedUser)
	{	
		DatabaseHelper.upgradeUser(loggedUser);
    	DatabaseHelper.upgradeUserNotifications(getActivity(), preSelectedDays, loggedUser);
    	AnalyticsUtils.userPressedSaveInNotifications(loggedUser.getAccountId(), loggedUser.getDefaultCommunityShortName(), loggedUser.isNotificationAllDayAllowed());
    }
	
	
	/**
	 * Binds each Node to a row with a key text, a value text and a checkbox. The Node tag chooses
	 * the setting: 0 for sound, 1 for vibrate, anything else has none.
	 */
	class PrefsListAdapter extends BaseAdapter {
		
		private Context context;
		private List<Node> items;
	    /**
	     * Shared by all rows and overwritten on each getView call; listeners must not rely on it
	     * later.
	     */
	    Holder holder;
	    private LayoutInflater mInflater;
		
		public PrefsListAdapter(Context context, List<Node> items, ListView listView) {
			this.context = context;
			this.items = items;

			// getContext() here is the fragment's context, not the constructor argument.
			mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, since the row list does not change after it is built.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// New rows are inflated, their child views are looked up once and stored in a Holder
			// tag, and their fonts are set. Recycled rows get their Holder back from the tag.
			if (convertView == null) {				
				convertView = mInflater.inflate(R.layout.prefs_list_item, parent, false);

				holder = new Holder();
				convertView.setTag(holder);

				holder.keyTxt = (TextView) convertView.findViewById(R.id.keyTxt);
				holder.valueTxt = (TextView) convertView.findViewById(R.id.valueTxt);
				holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
				holder.checkBox = (TouchCheckBox) convertView.findViewById(R.id.switcher);
				
				GeneralUtils.overrideFonts(context, holder.keyTxt, true);				
				GeneralUtils.overrideFonts(context, holder.valueTxt, false);
				
			} else {
				holder = (Holder) convertView.getTag();
			}

			final Node item = (Node) getItem(position);

		    if (item != null) {
				holder.keyTxt.setText(item.getKey());
				holder.valueTxt.setText(item.getValue());
				
				if (item.getTag() == 0)
				{
					// The checkbox is set from the user each time the row is bound, because a
					// recycled row may still show another row's state.
					holder.checkBox.setChecked(loggedUser.isNotificationSound());
				} else if (item.getTag() == 1) {
					holder.checkBox.setChecked(loggedUser.isNotificationVibrate());
				} else {
					holder.checkBox.setChecked(false);
				}
				
				// Captures this row's holder, because the shared holder field will point at a
				// different row by the time the listener fires.
				final Holder rowHolder = holder;
				// A new listener is attached each time the row is bound, which replaces the one
				// left from a recycled row's earlier item.
				holder.checkBox.setOnCheckedChangeListener(new TouchCheckBox.OnCheckedChangeListener() {		
					@Override
					public void onCheckedChanged(View buttonView, boolean isChecked) {
						if (item.getTag() == 0)
						{
							loggedUser.setNotificationSound(isChecked);
							rowHolder.checkBox.setChecked(isChecked);
						} else if (item.getTag() == 1) {
							loggedUser.setNotificationVibrate(isChecked);
							rowHolder.checkBox.setChecked(isChecked);
						} else {
							// Rows with no setting force the box back to unchecked, so a tap on
							// the version row has no effect.
							rowHolder.checkBox.setChecked(false);
						}
					}
				});	
		    }
	        
	        return convertView;
		}

		/**
		 * Caches a row's child views so that recycled rows skip the findViewById calls.
		 */
		class Holder {
			TextView keyTxt;
			TextView valueTxt;
			TouchCheckBox checkBox;
			RelativeLayout layout;
		}

	}
}
