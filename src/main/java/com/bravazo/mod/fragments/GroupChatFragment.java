/*
 * Shows one chat channel's message list with an input bar, and drives its loading, paging, live
 * updates and channel actions. onCreateView builds the views, reads the channel id and name from
 * the arguments, loads the user and channel from the local database, and sets the input bar for
 * the subscription and active state. When online it has an OpenAppConversation fetch the first
 * page and mark the channel read; when offline an ErrorFragment replaces it. Pages fill the shared
 * chats list behind one ChatAdapter: onLoadMore asks for the next page, and parseJsonFeed stops
 * paging and puts the reading position back, while EventBus events add incoming messages at index
 * 0 and show typing notices. Server calls are GET requests carrying a JWT-signed JSON payload in
 * the mobileData query parameter, and the archive actions reuse the token and deviceId that open()
 * last stored in fragment fields.
 */
package com.bravazo.mod.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.gson.Gson;
import com.bravazo.android.loadinglibrary.LoadToast;
import com.bravazo.mod.BuildConfig;
import com.bravazo.mod.rest.Constants;
import com.bravazo.mod.InviteMembersActivity;
import com.bravazo.mod.BravazoApplication;
import com.bravazo.mod.R;
import com.bravazo.mod.adapter.ChatAdapter;
import com.bravazo.mod.adapter.FakeChatAdapter;
import com.bravazo.mod.customviews.TopLoadMoreListView;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.main.events.LeftChannelEvent;
import com.bravazo.mod.main.events.NewDMEvent;
import com.bravazo.mod.main.events.ReplyingChatEvent;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.main.storage.DatabaseManager;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.ChannelOperations;
import com.bravazo.mod.rest.ReplyInChannelTranscript;
import com.bravazo.mod.rest.RequestHelper;
import com.bravazo.mod.rest.SendDmImageAsyncTask;
import com.bravazo.mod.rest.SubscribeGroupTask;
import com.bravazo.mod.rest.SubscribeModeratorsToApp;
import com.bravazo.mod.rest.domain.App;
import com.bravazo.mod.rest.domain.Author;
import com.bravazo.mod.rest.domain.Chat;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.AnalyticsUtils;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NetworkUtils;
import com.bravazo.mod.utils.NotificationsUtils;
import com.bravazo.mod.utils.UtilsMiscellaneous;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own button clicks and the list's request, made at the top of the list, to load older
 * rows.
 */
public class GroupChatFragment extends Fragment implements View.OnClickListener,
		TopLoadMoreListView.OnTopLoadMoreListener {

	private ListView fakeChatListView;
	/**
	 * Static, so every instance shares it; getBundleDetails overwrites it from the arguments, and
	 * OpenAppConversation copies it into its own field when built.
	 */
	public static int appId;
	/**
	 * Passed unchanged to SubscribeGroupTask; no code in this class changes it from -1.
	 */
	private int childPosition = -1;
	private List<Moderator> appSubscribedUsers = new ArrayList<>();
	private TopLoadMoreListView chatListView;
	private ChatAdapter chatAdapter;
	private MultiAutoCompleteTextView chatTxt;
	private Button chatBtn, groupShortcutBtn;
	private String groupAppName;
	private ProgressBar mProgress;
	private boolean amISubscribed;
	private User loggedUser;
	/**
	 * Replaced by a new instance on every load-more, so it always points at the conversation that
	 * ran the latest request.
	 */
	private OpenAppConversation groupConversation;
	private Moderator[] mods;
	private View rootView;
	private ActionBar mActionBar;
	private App chatChannel = new App();
	private InputMethodManager imm;
	private boolean external = false;
	private Toolbar toolbar;
	private Set<String> selectedIds = new HashSet<>();
	private long fromDate = 0;
	private RelativeLayout noDataLayout, bottomLayout;
	private TextView noDataTxt;
	private boolean replying = false;
	private BottomSheet.Builder bottomSheet;
	private String deviceId;
	private MenuItem leaveItem;
	private Menu menu;
	private MenuItem archivedItem;
	private Button joinBtn;
	/**
	 * Page size sent as pageSize, and the row count per page in parseJsonFeed's end-of-data test.
	 */
	private int count = 30;
	/**
	 * Number of the next page to ask for; open() sends it only when above 1 and increments it
	 * right after building the URL.
	 */
	private int page = 1;
	private boolean openChannel;
	/**
	 * Loading toast shared by unassign and archiveConversation; dismissLoadingWithError sets it to
	 * null so later success calls skip it.
	 */
	private LoadToast lt;
	/**
	 * Filled by open() together with deviceId, and read by archiveConversation and by the reopen
	 * branch of the archive menu item, so those need open() to have run once.
	 */
	private String token;
	private MenuItem muteChannelItem;
	/**
	 * Distance of the first visible row from the end of the list, saved by onLoadMore; -1 until
	 * the first load-more, which keeps parseJsonFeed from restoring a position after the first
	 * page.
	 */
	private int lastSeenIndex = -1;
	/**
	 * Pixel offset of the first visible child, saved with lastSeenIndex so the row goes back to
	 * the same height.
	 */
	private int top = -1;
	/**
	 * Set to false once the pages asked for cover pageCount; nothing in this class sets it back to
	 * true.
	 */
	private boolean canLoadMore = true;
	/**
	 * The pageCount value from the latest page response.
	 */
	private int totalCount = 0;

	/**
	 * Request codes used to tell results apart in onActivityResult; only RESULT_LOAD_IMG is
	 * handled there.
	 */
	protected static int RESULT_LOAD_IMG = 1;
	protected static int INVITED_MEMBERS = 2;
	/**
	 * Static flag, true only between onStart and onStop, but for a channel that replaces another.
	 */
	public static boolean currentlyRunning = false;
	/**
	 * File path of the picked image, kept from onActivityResult until the upload dialog's positive
	 * button sends it as the content field.
	 */
	String imgDecodableString;
	/**
	 * Rows behind the ChatAdapter: live messages go in at index 0 and each fetched page is
	 * appended at the end. ReplyInChannelTranscript gets the same list instance.
	 */
	private List<Chat> chats = new ArrayList<>();

	/**
	 * The order matters: the placeholder rows are set first, loadUI must run before any view field
	 * is used, and the arguments must be read before the database lookups that use appId. Without
	 * arguments, chatChannel stays the empty App built at its declaration and loggedUser stays
	 * null.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.group_chat, container, false);

		// These placeholder rows stay until parseJsonFeed hides the list.
		showFakeDataWhileLoading();

		// Paired with the unregister in onDestroyView; it receives the ReplyingChatEvent and
		// NewDMEvent handlers below.
		EventBus.getDefault().register(this);
		imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

		// Pan mode moves the window, not the layout, so the input bar stays visible above the
		// keyboard.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		loadUI();
		showOverflowMenu(getActivity());
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			getBundleDetails();
			loggedUser = DatabaseHelper.getLoggedUser(getActivity().getApplicationContext());
			chatChannel = DatabaseHelper.getChatChannel(appId);
			initToolbar();
		}

		if (imm != null) {
			imm.hideSoftInputFromWindow(chatTxt.getWindowToken(), 0);
		}

		// Every stored moderator is offered as an autocomplete suggestion in the message field.
		List<Moderator> moderators = DatabaseHelper.getModerators(getActivity());
		mods = moderators.toArray(new Moderator[moderators.size()]);

		if (mods != null) {
			ArrayAdapter<Moderator> adapter = new ArrayAdapter<>(getActivity(),
					android.R.layout.simple_dropdown_item_1line, mods);
			chatTxt.setAdapter(adapter);
			// Suggestions appear after a single typed character.
			chatTxt.setThreshold(1);
			GeneralUtils.addTokeniser(chatTxt);
		}

		// The subscription flag comes from the stored channel here; onCreateOptionsMenu later
		// recomputes it from the subscriber list.
		amISubscribed = chatChannel.getSubscribed();
		openChannel = chatChannel.getOpen();
		showChatButtonsForConversation();

		addListeners();

		// Offline, the frame is replaced and no conversation is created, so groupConversation
		// stays null and the archive menu item takes its reopen branch.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			noData(inflater, container);
		} else {
			// The constructor also creates the shared chatAdapter on first use, which
			// parseJsonFeed and the event handlers rely on.
			groupConversation = new OpenAppConversation(getActivity(), chatListView, loggedUser, appId,
					chatTxt, chatBtn, groupAppName);
			groupConversation.open(getActivity());
			groupConversation.setAsRead();
		}

		return rootView;
	}

	private void loadUI() {
		noDataLayout = (RelativeLayout) rootView.findViewById(R.id.defaultLayout);
		noDataTxt = (TextView) rootView.findViewById(R.id.author_msg);

		chatTxt = (MultiAutoCompleteTextView) rootView.findViewById(R.id.autoCompleteGroupMsgTxt);
		chatBtn = (Button) rootView.findViewById(R.id.groupSendBtn);
		chatBtn.setOnClickListener(this);
		chatBtn.setEnabled(false);
		chatBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_send_disabled));
		joinBtn = (Button) rootView.findViewById(R.id.groupJoinBtn);
		joinBtn.setOnClickListener(this);
		groupShortcutBtn = (Button) rootView.findViewById(R.id.groupShortcutBtn);
		groupShortcutBtn.setOnClickListener(this);

		chatListView = (TopLoadMoreListView) rootView.findViewById(R.id.groupList);
		chatListView.setOnTopLoadMoreListener(this);
		mProgress = (ProgressBar) rootView.findViewById(R.id.loadingBar);
		bottomLayout = (RelativeLayout) rootView.findViewById(R.id.bottom_layout);
	}

	/**
	 * Gives the user a skeleton list while the first page is fetched.
	 */
	private void showFakeDataWhileLoading() {
		fakeChatListView = (ListView) rootView.findViewById(R.id.fakeChatList);
		List<String> dummyData = new ArrayList<>();
		// The loop runs for 0 to 5 inclusive, so six empty rows are shown.
		for (int i = 0; i <= 5; i++) {
			dummyData.add("");
		}
		FakeChatAdapter fakeAdapter = new FakeChatAdapter(getActivity(), dummyData, fakeChatListView);
		fakeChatListView.setAdapter(fakeAdapter);
	}

	/**
	 * Chooses among four states of the input bar: not subscribed, subscribed to a channel whose
	 * stored App is inactive, active in App but inactive in the database, and fully active.
	 */
	private void showChatButtonsForConversation() {
		// A non-subscriber sees only the join button; its click handler in onClick flips the bar
		// to the send state.
		if (!amISubscribed) {
			chatBtn.setVisibility(View.GONE);
			joinBtn.setVisibility(View.VISIBLE);
			chatTxt.setVisibility(View.INVISIBLE);
			groupShortcutBtn.setVisibility(View.INVISIBLE);
		} else {
			// The App object's active flag and DatabaseHelper.isChannelActive are read separately,
			// so the two can disagree; each gates a different branch.
			if (!chatChannel.getActive()) {
				chatBtn.setVisibility(View.INVISIBLE);
				joinBtn.setVisibility(View.GONE);
				groupShortcutBtn.setVisibility(View.INVISIBLE);
				chatTxt.setVisibility(View.VISIBLE);
				chatTxt.setHint(getActivity().getResources().getString(R.string.channel_archived));
			} else {
				joinBtn.setVisibility(View.GONE);

				// Here the whole input bar is hidden; only a channel that is active in both
				// sources gets an enabled, emptied text field.
				if (!DatabaseHelper.isChannelActive(appId, this.getActivity())) {
					chatTxt.setEnabled(false);
					chatTxt.setVisibility(View.INVISIBLE);
					chatBtn.setVisibility(View.GONE);
					groupShortcutBtn.setVisibility(View.INVISIBLE);
				} else {
					chatTxt.setEnabled(true);
					chatTxt.setText("");
				}
			}
		}
	}

	/**
	 * Replaces the content of frame_container with ErrorFragment; the inflater and container
	 * parameters are not used.
	 */
	private void noData(LayoutInflater inflater, ViewGroup container) {
		Fragment fragment = new ErrorFragment();
		FragmentManager fragmentManager = getFragmentManager();

		if (fragment != null && fragmentManager != null) {
			fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
		}
	}

	/**
	 * Sends nothing for empty text or while offline. The typing notice is queued first, then
	 * ReplyInChannelTranscript gets the text, list, adapter, shared chats and progress bar to post
	 * and show the reply.
	 */
	private void sendMessage() {
		// The length check runs on the untrimmed text, while the trimmed text is what is passed
		// on.
		if (chatTxt.getText().toString().length() > 0) {
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				notifyPusherUserIsReplying();
				ReplyInChannelTranscript reply = new ReplyInChannelTranscript(getActivity(), appId, chatListView,
						chatAdapter, chatTxt, chatTxt.getText().toString().trim(), loggedUser, "GR", chats,
						chatBtn, mProgress);
				reply.send();
			}
		}
	}

	/**
	 * Sets the title from the channel name and the member subtitle; this only runs when arguments
	 * were given, since chatChannel comes from the database at that point.
	 */
	private void initToolbar() {
		mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (mActionBar != null) {
			if (chatChannel != null) {
				// The name is lowercased in the default locale and read as HTML, so entities in it
				// render as characters.
				mActionBar.setTitle(Html.fromHtml(chatChannel != null ? chatChannel.getName().toLowerCase(Locale.getDefault()) : ""));
				setSubtitle(chatChannel);
				mActionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/**
	 * Builds, for example, the public_channel string followed by " (5 members)" for an open
	 * channel with five subscribers. A null subscriber array or any other exception is only
	 * logged, and the subtitle keeps its previous text.
	 */
	private void setSubtitle(App chatChannel) {
		try {
			String status;
			if (chatChannel.getOpen()) {
				status = getActivity().getResources().getString(R.string.public_channel) + " ("
						+ chatChannel.getSubscribers().length + " members)";
			} else {
				status = getActivity().getResources().getString(R.string.private_channel) + " ("
						+ chatChannel.getSubscribers().length + " members)";
			}

			if (status != null) {
				mActionBar.setSubtitle(Html.fromHtml("<small>" + status + "</small>"));
			} else {
				mActionBar.setSubtitle(Html.fromHtml("<small>" + chatChannel + "</small>"));
			}
		} catch (Exception e) {
			LogUtils.log("Error setting subtitle on channel.");
		}
	}

	/**
	 * A non-zero externalGroupId wins over groupId, since Bundle.getInt returns 0 for a missing
	 * key; the name likewise falls back to groupAppName when externalGroupName is null. external
	 * defaults to false.
	 */
	private void getBundleDetails() {

		Bundle bundle = getArguments();
		if (bundle != null) {
			appId = bundle.getInt("externalGroupId");
			if (appId == 0) {
				appId = bundle.getInt("groupId");
			}
			groupAppName = bundle.getString("externalGroupName");
			if (groupAppName == null) {
				groupAppName = bundle.getString("groupAppName");
			}
			external = bundle.getBoolean("external");
		}
	}

	/**
	 * Click and load-more listeners repeat the ones loadUI set; setting them again replaces them
	 * with the same object.
	 */
	private void addListeners() {
		chatBtn.setOnClickListener(this);
		joinBtn.setOnClickListener(this);
		groupShortcutBtn.setOnClickListener(this);
		chatListView.setOnTopLoadMoreListener(this);
		// The keyboard's send action sends the message just like the send button does.
		chatTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendMessage();
					handled = true;
				}
				return handled;
			}
		});

		// All three callbacks recompute the button state, so it follows the text on every change.
		chatTxt.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				activateSendButton(chatTxt);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				activateSendButton(chatTxt);
			}

			@Override
			public void afterTextChanged(Editable s) {
				activateSendButton(chatTxt);
			}
		});

		// Slides the input bar up from the bottom each time the view is created.
		bottomLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_bottom));
	}

	/**
	 * Enables the send button and shows the active icon only while the field holds at least one
	 * character, whitespace included.
	 */
	private void activateSendButton(MultiAutoCompleteTextView chatTxt) {
		if (chatTxt.getText().toString().length() > 0) {
			chatBtn.setEnabled(true);
			chatBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_send));
		} else {
			chatBtn.setEnabled(false);
			chatBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_send_disabled));
		}
	}

	/**
	 * Three outcomes: an open channel with members shows the member dialog after a round trip
	 * through the onlineIds preference, a private one shows the same dialog with false as the last
	 * flag and no preference access, and an empty member list shows a plain info message.
	 */
	private void showUserList() {
		appSubscribedUsers = DatabaseManager.getInstance().getAppSubscribers(appId, getActivity());
		if (appSubscribedUsers.size() > 0 && openChannel) {
			try {
				// The stored list is handed to getOnlineModerators and then written back under the
				// same key, so whatever that call does to the list is what gets saved.
				ArrayList<String> existingIds = DateAndPrefsUtils.getStringArrayPref(getActivity(), "onlineIds");
				DatabaseHelper.getOnlineModerators(getActivity(), existingIds);
				NotificationsUtils.showAppUsers(getActivity(), appSubscribedUsers, groupAppName,
						loggedUser.getDefaultCommunityId(), appId, groupAppName, true);
				DateAndPrefsUtils.setStringArrayPref(getActivity(), "onlineIds", existingIds);
			} catch (Exception e) {
				LogUtils.log("Error saving members in prefs." + e.getMessage());
			}
		} else if (appSubscribedUsers.size() > 0 && !openChannel) {
			try {
				NotificationsUtils.showAppUsers(getActivity(), appSubscribedUsers, groupAppName,
						loggedUser.getDefaultCommunityId(), appId, groupAppName, false);
			} catch (Exception e) {
              //Nothing to do
			}
		} else {
			// Reached whenever the database returns no subscribers, whatever the channel type.
			NotificationsUtils.showDialogWithPlainMessage(getActivity(),
					getActivity().getResources().getString(R.string.info),
					getActivity().getResources().getString(R.string.no_subscribers_found));
		}
	}

	/**
	 * Dispatches on the view id; the three buttons share this handler.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens a bottom sheet built from the chat_list menu; only the uploadImage entry does
		// anything, and it starts the gallery picker.
		case R.id.groupShortcutBtn:
			bottomSheet = new BottomSheet.Builder(getActivity());
			bottomSheet.sheet(R.menu.chat_list);
			bottomSheet.listener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case R.id.uploadImage:
						loadImagefromGallery();
						break;
					default:
						break;
					}
				}
			}).show();

			break;

		case R.id.groupSendBtn:
			sendMessage();
			break;

		// The UI switches to the subscribed state right after the task starts, without waiting for
		// its outcome.
		case R.id.groupJoinBtn:
			SubscribeGroupTask task = new SubscribeGroupTask(getActivity(), appId, chatTxt, chatBtn,
					childPosition, loggedUser.getAccountId(), groupShortcutBtn);
			task.execute();
			amISubscribed = true;
			joinBtn.setVisibility(View.GONE);
			chatBtn.setVisibility(View.VISIBLE);
			// leaveItem is only assigned in onCreateOptionsMenu, so this relies on the menu having
			// been built before the join button is tapped.
			leaveItem.setVisible(true);
			break;
		}
	}

	/**
	 * Records this class's name under lastActivity in the app's private preferences; commit writes
	 * it synchronously.
	 */
	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"BravazoModeratorPrefs", Context.MODE_PRIVATE); // 0 - for private
																// mode
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lastActivity", this.getClass().getName());
		editor.commit();

		// The menu is cleared on pause and rebuilt by the invalidate call in onResume.
		if (menu != null) {
			menu.clear();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Builds the menu again, so the items that onPause cleared are back.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onStart() {
		super.onStart();
		currentlyRunning = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		// A channel that replaces this one has started already, and the flag is now its own.
		if (!isRemoving() || !(getFragmentManager().findFragmentById(getId()) instanceof GroupChatFragment))
			currentlyRunning = false;
	}

	/**
	 * Events without an author are dropped. Each event shows the author's alias as typing in the
	 * subtitle and starts its own 1.5 second timer, after which the subtitle is set to an empty
	 * string rather than back to the member count.
	 */
	public void onEvent(final ReplyingChatEvent event) {
		if (event != null) {
			if (event.getAuthor() == null) {
				return;
			}

			replying = true;
			// The subtitle and timer are handled on the UI thread, since the handler may run on
			// the thread that posted the event.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					mActionBar.setSubtitle(Html.fromHtml("<small>" + event.getAuthor().getAlias() + " is typing..."
							+ "</small>"));

					CountDownTimer myCountDown = new CountDownTimer(1500, 1000) {
						public void onTick(long millisUntilFinished) {
							// timer ticking, if needed
						}

						// Runs once, 1500 ms after start; the 1000 ms tick interval gives at most
						// one unused tick.
						public void onFinish() {
							replying = false;
							mActionBar.setSubtitle("");
						}

					};

					myCountDown.start();
				}
			});
		}
	}

	/**
	 * Handles incoming messages, including the archive notice that archiveConversation posts as a
	 * type "C" event for its own appId.
	 */
	public void onEvent(NewDMEvent event) {

		if (getActivity() == null) {
			// Detached, the view is mostly gone as well, and then there is nothing to anchor to.
			if (rootView != null)
				Snackbar.make(rootView, "Error sending message", Snackbar.LENGTH_SHORT).show();
		} else {
			try {
				// Only type "C" events (case-insensitive) for the channel shown here are added;
				// every other event is ignored.
				if (event.getType().equalsIgnoreCase("C") && event.getAppId() == appId) {
					// The HTML message is stripped to plain text, stamped with the current device
					// time, and attributed to a Moderator built from the event's author.
					final Chat newChatItem = new Chat(event.getAppId(), Html.fromHtml(event.getMessage()).toString(),
							new Date().getTime(), new Moderator(event.getAuthor().getId(), event.getAuthor().getAlias(),
							event.getAuthor().getAvatar()), false);
					newChatItem.setAttachments(event.getAttachments());

					// Nothing is added while the shared adapter does not exist yet, which is the
					// case before any OpenAppConversation was built.
					if (chatAdapter != null) {
						if (newChatItem != null) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									noDataLayout.setVisibility(View.GONE);
									noDataTxt.setVisibility(View.GONE);
									chatListView.setVisibility(View.VISIBLE);
									// New messages go in at index 0, in front of every fetched
									// page.
									chats.add(0, newChatItem);
									// The first row gets a fresh adapter attached to the list;
									// later rows only notify the existing one.
									if (chats.size() == 1) {
										chatAdapter = new ChatAdapter(getActivity(), chats, appId, chatListView);
										chatListView.setAdapter(chatAdapter);
									}

									// Jumps to the last row and keeps the list pinned to its end
									// as more rows arrive.
									if (chats.size() > 1) {
										chatAdapter.notifyDataSetChanged();
										chatListView.setSelection(chatAdapter.getCount() - 1);
										chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
									}

									chatListView.invalidateViews();
								}
							});
						}
					}
				}
			} catch (Exception e) {
				LogUtils.log("Error in chat channel " + e.getMessage() + ", event :" + event.getAppId());
			}
		}
	}

	/**
	 * Uses reflection to clear ViewConfiguration's sHasPermanentMenuKey, so the action bar shows
	 * its overflow button even on devices with a hardware menu key. A missing field or refused
	 * access is caught and printed, and the menu key behaves as the device reports.
	 */
	private void showOverflowMenu(Activity activity) {
		try {
			ViewConfiguration config = ViewConfiguration.get(activity);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the menu from scratch on every invalidate. Archive and mute state follow the
	 * database and the user's moderator status, and leave is only ever hidden here, so it keeps
	 * its inflated visibility only for an inactive channel whose subscriber list holds the user,
	 * who is not one of its moderators.
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		// Clearing first keeps items from being added twice when the activity also inflates a
		// menu.
		menu.clear();
		inflater.inflate(R.menu.menu_subscribers, menu);
		// Kept so onPause can clear it.
		this.menu = menu;
		archivedItem = menu.findItem(R.id.action_archive);

		muteChannelItem = menu.findItem(R.id.action_mute);
		muteChannelItem.setVisible(true);

		// Only moderators see the archive item; its title offers archiving for an active channel
		// and de-archiving otherwise.
		if (hasRights()) {
			archivedItem.setVisible(true);

			if (DatabaseHelper.isChannelActive(appId, getActivity())) {
				archivedItem.setTitle(getActivity().getResources().getString(R.string.archive_channel));
			} else {
				archivedItem.setTitle(getActivity().getResources().getString(R.string.dearchive_channel));
			}
		} else {
			archivedItem.setVisible(false);
		}

		leaveItem = menu.findItem(R.id.action_leave);
		if (chatChannel.getActive()) {
			leaveItem.setVisible(false);
		}

		MenuItem subscribersNrItem = menu.findItem(R.id.action_channel_subscribers_text);
		subscribersNrItem.setIcon(getActivity().getResources().getDrawable(R.drawable.user));

		// Overwrites the subscription flag from the subscriber ids, which may differ from the flag
		// onCreateView read from the stored channel.
		amISubscribed = ArrayUtils.contains(chatChannel.getSubscribers(), loggedUser.getAccountId());
		leaveItem = menu.findItem(R.id.action_leave);
		if (!amISubscribed || ArrayUtils.contains(chatChannel.getModerators(), loggedUser.getAccountId())) {
			leaveItem.setVisible(false);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Every handled item falls through to the superclass result at the end instead of returning
	 * true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_channel_subscribers_text:
			showUserList();
			break;

		case R.id.action_invite_more:
			// Refreshes the member list from the database before the invite screen opens.
			appSubscribedUsers = DatabaseManager.getInstance().getAppSubscribers(appId, getActivity());

			// The invite screen gets the channel id, name, a false groupType and a subtitle; its
			// result comes back with INVITED_MEMBERS, which onActivityResult passes to super only.
			Intent intent = new Intent(getActivity(), InviteMembersActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("appId", appId);
			bundle.putString("channelName", groupAppName);
			bundle.putBoolean("groupType", false);
			bundle.putString("subtitle", getString(R.string.choose_members));

			intent.putExtras(bundle);
			startActivityForResult(intent, INVITED_MEMBERS);
			break;
		// Moderators cannot leave: for them this item does nothing.
		case R.id.action_leave:
			if (!ArrayUtils.contains(chatChannel.getModerators(), loggedUser.getAccountId())) {
				new MaterialDialog.Builder(getActivity())
						.title(getResources().getString(R.string.are_you_sure))
						.content(
								String.format(
										getResources().getString(
												R.string.before_unsubscribing_from_group), groupAppName))
						.positiveText(getResources().getString(R.string.agree))
						.negativeText(getResources().getString(R.string.cancel))
						.theme(Theme.LIGHT)
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog) {

								unassign(chatChannel.getId(), chatChannel.getName());
							}
						}).show();
				// The send button is shown and enabled as soon as the dialog opens, before the
				// user answers it.
				chatBtn.setVisibility(View.VISIBLE);
				chatBtn.setEnabled(true);
				chatBtn.setOnClickListener(this);

			}
			break;
		// An active channel with a conversation is archived; anything else, including an active
		// channel opened offline with no conversation, is reopened through ChannelOperations.
		case R.id.action_archive:
			if (hasRights()) {
				if (DatabaseHelper.isChannelActive(appId, getActivity()) && groupConversation != null) {
					groupConversation.archiveConversation();
				} else {
					// Uses the token and deviceId fields that open() stored; the title switches to
					// archive right away, without waiting for the server.
					ChannelOperations channelOperations = new ChannelOperations(getActivity(),
							token, deviceId, chatTxt, chatBtn, groupShortcutBtn);
					channelOperations.openConversation(appId);
					archivedItem.setTitle(getActivity().getResources().getString(R.string.archive_channel));
				}
			}
			break;
		case R.id.action_mute:
			NotificationsUtils.showMuteDialogOptions(getActivity(),appId,false);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the channel exists and containsSubscriber finds the user's account id among
	 * its moderators.
	 */
	private boolean hasRights() {
		boolean hasRights = false;
		if (chatChannel != null) {
			hasRights = UtilsMiscellaneous.containsSubscriber(chatChannel.getModerators(),
					loggedUser.getAccountId()) ? true : false;
		}

		return hasRights;
	}

	/**
	 * pageCount is compared with the rows requested so far: open() has already advanced page, so
	 * page - 1 pages of count rows (count * (page - 1) rows) have been asked for.
	 */
	private void parseJsonFeed(JSONObject response, Activity activity) {
		// Any JSONException from parseResponse lands in the outer catch; a missing pageCount or
		// other bad field lands in the inner one. In both cases onLoadMoreComplete below is not
		// reached.
		try {
			if (response != null) {
				String result = RequestHelper.parseResponse(response);

				if (result != null) {
					try {
						JSONObject obj = new JSONObject(result);
						totalCount = obj.getInt("pageCount");

						// Worked example with count 30 and pageCount 45: after the first load page
						// is 2, and 30 is below 45, so paging goes on; after the second load page
						// is 3, and 60 is at least 45, so paging stops.
						if (count * (page - 1) >= totalCount) {
							canLoadMore = false;
						}

						if (obj.has("data") && !obj.isNull("data")) {
							JSONArray dataArray = obj.getJSONArray("data");
							// Each element is read into a Chat with Gson and appended, so older
							// pages end up after the rows already in the list.
							for (int i = 0; i < dataArray.length(); i++) {
								Gson gson = new Gson();
								Chat chat = gson.fromJson(dataArray.get(i).toString(), Chat.class);
								if (chat != null) {
									chats.add(chat);
								}
							}

					        // This selects on the adapter that is about to be replaced, so its
					        // count is the one from before the new rows.
					        chatListView.setSelection(chatAdapter.getCount() - 1);

							// A new adapter over the same list is attached only while the fragment
							// has an activity; when detached, the rows are added to chats but the
							// list is not rebound.
							if (getActivity() != null) {
								chatAdapter = new ChatAdapter(getActivity(), chats, appId, chatListView);
								chatListView.setAdapter(chatAdapter);
								chatListView.setVisibility(View.VISIBLE);
							}

							fakeChatListView.setVisibility(View.GONE);
							chatListView.setVisibility(View.VISIBLE);
						} else if (chats.size() == 0) {
							noDataLayout.setVisibility(View.VISIBLE);
							noDataTxt.setText(String.format(
									getResources().getString(R.string.default_group_chat), groupAppName));
							GeneralUtils.overrideFonts(getActivity(), noDataTxt, true);
							fakeChatListView.setVisibility(View.GONE);
						}

						// A load-more ends here, with this response's canLoadMore, and keeps the row
						// the user was reading in place.
						chatListView.setCanLoadMore(canLoadMore);
						chatListView.onLoadMoreComplete();
						// Only true after a load-more, because lastSeenIndex starts at -1 and only
						// onLoadMore sets it.
						if (lastSeenIndex > 0) {
							chatListView.post(new Runnable() {
								@Override
								public void run() {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
										// Keeps the same distance from the end: with 30 rows and
										// the first visible at 10, lastSeenIndex is 20, so after
										// growing to 60 rows position 40 is selected at the saved
										// offset. Posting waits for the list to lay out the new
										// rows first.
										chatListView.setSelectionFromTop(chatListView.getCount() - lastSeenIndex, top);
									}
								}
							});
						}
					} catch (JSONException e) {
						LogUtils.log("Error parsing channel data");
					}
				}
			}
		} catch (JSONException e) {
			LogUtils.log(e.getMessage());
		}
	}

	/**
	 * Each load builds a new OpenAppConversation; the paging state lives in the fragment's count
	 * and page. The row the user reads, counted from the newest, and its offset are kept for
	 * parseJsonFeed, which completes the load and puts that row back, on API 21 and up.
	 */
	@Override
	public void onLoadMore() {
		// Counted from the end, because the new page grows the list and would shift any index
		// counted from the start.
		lastSeenIndex = chatListView.getCount() - chatListView.getFirstVisiblePosition();
		// Falls back to 0 when no child is laid out.
		top = chatListView.getChildAt(0) != null ? chatListView.getChildAt(0).getTop() : 0;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The conversation is built and its request prepared on the AsyncTask worker
				// thread.
				groupConversation = new OpenAppConversation(getActivity(), chatListView,
						loggedUser, appId, chatTxt, chatBtn, groupAppName);
				groupConversation.open(getActivity());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// open() only queued the request, so this runs before its response.
				chatAdapter.notifyDataSetChanged();

				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Undoes the registration made in onCreateView so no events reach a fragment without a view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
		// Cleared so the NewDMEvent handler can tell the view is gone.
		rootView = null;
	}

	/**
	 * Opens the image picker; its result returns to onActivityResult under RESULT_LOAD_IMG.
	 */
	public void loadImagefromGallery() {
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(galleryIntent, RESULT_LOAD_IMG);
	}

	/**
	 * Only a successful pick with data is handled; every exception inside, such as a null cursor
	 * or path, is swallowed and nothing is shown.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {

			if (requestCode == RESULT_LOAD_IMG && resultCode == Activity.RESULT_OK && null != data) {
				Uri selectedImage = data.getData();
				// The DATA column holds the file path that BitmapFactory decodes below.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				imgDecodableString = cursor.getString(columnIndex);
				cursor.close();

				// Without the storage permission, the picked image is dropped after the permission
				// is requested, so the user has to pick it again.
				if (GeneralUtils.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if (new File(imgDecodableString).exists()) {
						Bitmap decodedBitmap = BitmapFactory.decodeFile(imgDecodableString);
						Bitmap bitmap = GeneralUtils.resizeBitmap(decodedBitmap);

						if (bitmap != null) {
							showDialogWithBitmapImages(getActivity(), bitmap);
						}
					}
				} else {
					GeneralUtils.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Constants.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
				}

				// Recorded for every successful pick, whether or not the preview dialog appeared.
				AnalyticsUtils.uploadFileInChannel(loggedUser.getAccountId(), loggedUser.getDefaultCommunityShortName());
			}
		} catch (Exception e) {
           //Do not print anything
		}
	}

	/**
	 * The dialog is built first so its custom view exists for findViewById, then the preview is
	 * set and the dialog shown.
	 */
	public void showDialogWithBitmapImages(Context context, final Bitmap bitmap) {
		MaterialDialog dialog = new MaterialDialog.Builder(context)
				.customView(R.layout.image_attachment, false)
				.positiveText(R.string.upload)
				.negativeText(android.R.string.cancel)
				.theme(Theme.LIGHT)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						dialog.dismiss();
						List<Bitmap> attachments = new ArrayList<>();
						attachments.add(bitmap);

						// The task is configured through public fields: the file path goes as
						// content and the resized bitmap as the only attachment, posted to the
						// chat reply endpoint.
						SendDmImageAsyncTask imgUploadTask = new SendDmImageAsyncTask();
						imgUploadTask.context = getActivity();
						imgUploadTask.appId = appId;
						imgUploadTask.accountId = loggedUser.getAccountId();
						imgUploadTask.communityShortName = loggedUser.getDefaultCommunityShortName();
						imgUploadTask.communityId = loggedUser.getDefaultCommunityId();
						imgUploadTask.shortName = groupAppName;
						imgUploadTask.content = imgDecodableString;
						imgUploadTask.attachedBitmaps = attachments;
						imgUploadTask.url = Constants.REPLY_TO_CHAT;
						imgUploadTask.progressBar = mProgress;
						imgUploadTask.execute();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						dialog.dismiss();
					}
				}).build();
		ImageView attachImg = (ImageView) dialog.findViewById(R.id.attachImg);
		attachImg.setImageBitmap(bitmap);
		dialog.show();
	}

	/**
	 * Fire-and-forget notice that the user is writing in this channel: the response is parsed and
	 * dropped, and network and JSON errors are ignored.
	 */
	private void notifyPusherUserIsReplying() {
		String url = Constants.REPLYING_IN_CHAT;
		String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(getActivity(), "deviceId");
		String token = GeneralUtils.getToken(getActivity());

		try {
			// Local token and deviceId are read fresh from preferences and shadow the fields that
			// open() fills.
			JSONObject payload = new JSONObject();
			payload.put("appId", appId);
			payload.put("accountId", loggedUser.getAccountId());
			payload.put("token", token);
			payload.put("deviceId", deviceId);
			payload.put("timestamp", new Date().getTime());

			// The signing key is the shared key followed by this device's id, so the same payload
			// signs differently on each device.
			String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
			String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());
			// The device id also travels in clear next to the signed payload.
			url = url.concat("?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim());

			JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url.trim(), null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							if (response != null) {
								try {
									RequestHelper.parseResponse(response);
								} catch (JSONException e) {
									// Do nothing here
								}
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// Do nothing here
						}
					});

			RequestManager.getRequestQueue().add(jsObjRequest);
		} catch (JSONException e1) {
          //do not do anything here
		}
	}

	/**
	 * Sends an unsubscribe for the static appId; channelId only picks the database cleanup path,
	 * and channelName is not used.
	 */
	public void unassign(final int channelId, String channelName) {
		String url = Constants.UNSUBSCRIBE_MODERATOR_TO_CHANNEL;
		String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(getActivity(), "deviceId");
		String token = GeneralUtils.getToken(getActivity());

		try {
			JSONObject payload = new JSONObject();
			payload.put("appId", appId);
			payload.put("token", token);
			payload.put("deviceId", deviceId);
			payload.put("timestamp", new Date().getTime());

			String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
			String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());
			url = url.concat("?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim());

			// Shown 400 pixels down from its default position; the response handling below either
			// marks it as success or hands it to dismissLoadingWithError.
			lt = new LoadToast(getActivity());
			lt.setText(getActivity().getString(R.string.unsubcribe_msg));
			lt.setTranslationY(400);
			lt.show();

			JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url.trim(), null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							if (response != null) {
								try {
									String result = RequestHelper.parseResponse(response);
									// Only a result equal to STATUS_200 counts as success; any
									// other result shows the leaving error.
									if (result != null && result.equals(Constants.STATUS_200)) {
										if (chatBtn != null && chatTxt != null && groupShortcutBtn != null) {
											joinBtn.setVisibility(View.VISIBLE);
											chatBtn.setVisibility(View.GONE);
											chatTxt.setVisibility(View.VISIBLE);
											chatTxt.setHint(getActivity().getResources().getString(R.string.channel_archived));
											groupShortcutBtn.setVisibility(View.INVISIBLE);

											// Replaces the join button's listener, so a later tap
											// resubscribes through SubscribeModeratorsToApp
											// instead of onClick's SubscribeGroupTask.
											joinBtn.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													SubscribeModeratorsToApp subscribeToApp = new SubscribeModeratorsToApp(getActivity(),
															appId, null, "APPS", loggedUser.getAccountId());
													subscribeToApp.assign();
													chatBtn.setVisibility(View.VISIBLE);
													chatTxt.setVisibility(View.VISIBLE);
													groupShortcutBtn.setVisibility(View.VISIBLE);
													joinBtn.setVisibility(View.GONE);
												}
											});

											// When the send button is still enabled, the text
											// field and shortcut are hidden again right after
											// being shown.
											if (chatBtn.isEnabled()) {
												chatTxt.setVisibility(View.INVISIBLE);
												groupShortcutBtn.setVisibility(View.INVISIBLE);
											}
										}

										// The database update runs on the shared AsyncTask
										// executor, off the UI thread.
										AsyncTask.execute(new Runnable() {
											@Override
											public void run() {
												// A positive id removes the current user alone;
												// otherwise the id is passed as a string to the bulk
												// removal.
												if (channelId > 0) {
													DatabaseHelper.removeUserFromAppSubscribers(appId, getActivity(),
													loggedUser.getAccountId());
												} else {
													DatabaseHelper.removeUsersFromAppSubscribers(appId, getActivity(),
															String.valueOf(channelId), loggedUser.getAccountId());
												}
											}
										});
									} else {
										dismissLoadingWithError();
									}
								} catch (JSONException e) {
									dismissLoadingWithError();
								}

								// dismissLoadingWithError sets lt to null, so this success mark
								// fires only after a STATUS_200 result.
								if (lt != null)
									lt.success();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							LogUtils.log("Error unsubscribing from channel." + error);
							dismissLoadingWithError();
						}
					});

			RequestManager.getRequestQueue().add(jsObjRequest);
		} catch (JSONException e1) {
			dismissLoadingWithError();
		}
	}

	/**
	 * Marks the toast as failed and drops it, then shows the generic error for leaving a channel.
	 */
	private void dismissLoadingWithError() {
		if (lt != null) {
			lt.error();
			lt = null;
		}
		NotificationsUtils.showDialogWithPlainMessage(getActivity(), getActivity().getResources().getString(
				R.string.info), getActivity().getResources().getString(R.string.error_leaving_channel));
	}

	/**
	 * Inner class, so it reads and writes the fragment's chats, chatAdapter, page, count, token,
	 * deviceId and lt directly; only appId, the views and the user are copied into its own fields.
	 */
	public class OpenAppConversation {

		@SuppressWarnings("unused")
		private RequestQueue queue;
		private Activity activity;
		private int appId;
		@SuppressWarnings("unused")
		private String groupName;
		private User loggedUser;
		private ListView listView;
		private EditText chatTxt;
		private Button chatBtn;

		public OpenAppConversation(Activity activity, ListView listView, User loggedUser, int appId, EditText chatTxt, Button chatBtn, String groupName) {
			this.activity = activity;
			this.listView = listView;
			this.loggedUser = loggedUser;
			this.appId = appId;
			this.loggedUser = loggedUser;
			this.chatBtn = chatBtn;
			this.chatTxt = chatTxt;
			this.groupName = groupName;
			// The adapter is created once and then shared by every later conversation and by the
			// fragment.
			if (chatAdapter == null) {
				chatAdapter = new ChatAdapter(activity, chats, appId, listView);
			}
		}

		/**
		 * Does nothing while offline. count (the page size) and page are fragment fields; page is
		 * advanced before the request is queued, so every call moves paging on. Calls go 30 with no
		 * pageNumber, then 30 with pageNumber 2, then 30 with pageNumber 3.
		 */
		public void open(Activity activity) {
			// Offline, it does nothing: page stays the same and no request is made.
			if (NetworkUtils.isNetworkAvailable(GroupChatFragment.this.getActivity())) {
				String url = Constants.SHOW_STREAM;

				// These assignments set the fragment's fields, which archiveConversation and the
				// reopen path read later.
				deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
				token = GeneralUtils.getToken(activity);

				JSONObject payload = new JSONObject();
				try {
					payload.put("token", token);
					payload.put("deviceId", deviceId);
					payload.put("postTypes", "C,N");
					payload.put("pageSize", count);

					// The first page is requested without a pageNumber field.
					if (page > 1) {
						payload.put("pageNumber", page);
					}

					payload.put("communityId", loggedUser.getDefaultCommunityId());
					payload.put("appId", String.valueOf(appId));
					payload.put("timestamp", new Date().getTime());

					String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
					String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());
					url = url.concat("?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim());
					// Incremented after the URL is built and before any response, so parseJsonFeed
					// sees the next page's number.
					page++;

					Cache cache = BravazoApplication.getInstance().getRequestQueue().getCache();

					// With an entry in the Volley cache for this exact URL, the stored body is
					// parsed as UTF-8 JSON and nothing is sent to the network.
					Cache.Entry entry = cache.get(url.trim());
					if (entry != null) {
						try {
							String data = new String(entry.data, "UTF-8");
							try {
								parseJsonFeed(new JSONObject(data),
										activity == null ? getActivity() : activity);
							} catch (Exception e2) {
								e2.printStackTrace();
							}

						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						// On a miss, the request goes through the application's queue, and the
						// response goes to parseJsonFeed with the given activity or the fragment's
						// own.
						JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url.trim(), null,
								new Response.Listener<JSONObject>() {

									@Override
									public void onResponse(JSONObject response) {
										if (response != null) {
											parseJsonFeed(response, activity != null ? activity : getActivity());
										}
									}
								}, new Response.ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
										if (BuildConfig.DEBUG) {
											VolleyLog.e("PUBBLEMOD", error.getMessage());
										}
										// A failed load-more lets the list ask again.
										chatListView.onLoadMoreComplete();
									}
								});

						BravazoApplication.getInstance().addToRequestQueue(jsonReq);
					}
				} catch (JSONException e) {
					LogUtils.log(e.getMessage());
				}
			}
		}

		/**
		 * Marks the channel as read on the server; the response is ignored and errors are only
		 * logged in debug builds.
		 */
		public void setAsRead() {
			try {
				String url = Constants.SET_AS_READ;

				String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
				String token = GeneralUtils.getToken(activity);

				JSONObject payload = new JSONObject();
				payload.put("token", token);
				payload.put("deviceId", deviceId);
				payload.put("appId", appId);

				payload.put("timestamp", new Date().getTime());

				String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
				String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());

				url = url.concat("?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim());

				JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url.trim(), null,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								// Ignore and do nothing
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								if (BuildConfig.DEBUG) {
									VolleyLog.d("PUBBLEMOD", error.getMessage());
								}
							}
						});

				BravazoApplication.getInstance().addToRequestQueue(jsonReq);
			} catch (Exception e) {
				// Nothing to do
			}
		}

		/**
		 * Adds a row with the fixed "Left channel from app." text, attributed to the logged-in
		 * user, and then disables and hides the text field on the UI thread.
		 */
		public void onEvent(LeftChannelEvent event) {
			if (event != null) {
				// This temporary Chat only supplies the id and content for the row built below.
				final Chat tempChat = new Chat(appId, new Moderator(event.getAppId()));
				tempChat.setContent("Left channel from app.");
				chatAdapter.notifyDataSetChanged();

				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							if (tempChat != null) {
								chatAdapter.add(new Chat(tempChat.getId(),
										tempChat.getContent(), new Date().getTime(),
										new Moderator(loggedUser.getAccountId(), loggedUser.getName(),
												loggedUser.getAvatar()), true));

								chatAdapter.notifyDataSetChanged();
								listView.setAdapter(chatAdapter);
								listView.invalidateViews();

								// Leaving the channel also hides the text field; the buttons are
								// not changed here.
								chatTxt.setEnabled(false);
								chatTxt.setVisibility(View.INVISIBLE);
							}
						} catch (Exception e) {
							LogUtils.log("Error leaving channel. " + e.getMessage());
						}
					}
				});
			}
		}

		/**
		 * Depends on open() having filled the fragment's token and deviceId fields; both go into
		 * the signed payload.
		 */
		public void archiveConversation() {
			String url = Constants.ARCHIVE_CHANNEL;

			JSONObject payload = new JSONObject();
			try {
				payload.put("token", token);
				payload.put("deviceId", deviceId);
				payload.put("timestamp", new Date().getTime());
				payload.put("appId", String.valueOf(appId));

				String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
				String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());
				url = url.concat("?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim());

				// Uses the fragment's lt field, replacing any toast left over from an earlier
				// action.
				lt = new LoadToast(activity);
				lt.setText(activity.getString(R.string.archiving));
				lt.setTranslationY(400);
				lt.show();

				JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url.trim(), null,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								if (response != null) {
									try {
										String result = RequestHelper.parseResponse(response);
										// Here the result is compared ignoring case, unlike
										// unassign's exact match.
										if (result != null && result.equalsIgnoreCase(Constants.STATUS_200)) {
											lt.success();

											NotificationsUtils.showDialogWithPlainMessage(getActivity(),
													getResources().getString(R.string.success_action),
													getResources().getString(R.string.channel_archived));

											chatBtn.setVisibility(View.INVISIBLE);
											chatTxt.setVisibility(View.INVISIBLE);
											groupShortcutBtn.setVisibility(View.INVISIBLE);

											archivedItem.setTitle(getActivity().getResources().getString(
													R.string.dearchive_channel));
											// Stores the inactive flag, so onCreateOptionsMenu
											// later shows the de-archive title and the archive
											// menu item takes its reopen branch.
											DatabaseHelper.updateActiveStatusOfChannel(appId, getActivity(), false);
											// The posted type "C" event for this appId comes back
											// to this fragment's NewDMEvent handler, which adds
											// the archive notice at the top of the list.
											EventBus.getDefault().post(new NewDMEvent(getActivity(), getActivity()
													.getResources().getString(R.string.channel_archived),
													new Author(loggedUser.getAccountId(), loggedUser.getAvatar()), "C", appId, true));
										} else {
											// On a non-success result, the toast is neither marked
											// nor dismissed here.
											NotificationsUtils.showDialogWithPlainMessage(getActivity(),
													getResources().getString(R.string.wops),
													getResources().getString(R.string.err_channel_dearchived));
										}
									} catch (JSONException e) {
										LogUtils.log(e.getMessage());
									}
								}
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								LogUtils.log("Error on archiving the channel. " + error.getMessage());
								// A network failure marks the toast as failed; the send controls
								// are left as they were.
								lt.error();
							}
						});

				RequestManager.getRequestQueue().add(jsObjRequest);
			} catch (JSONException e) {
				LogUtils.log(e.getMessage());
				if (lt != null) {
					lt.error();
				}
			}
		}
	}
}
