/*
 * Lets the signed-in user edit their profile: display name, password and avatar, each sent to the
 * server with a payload signed as a JWT using a shared key plus the device id. onCreate reads the
 * device id, token and logged-in user, wires the views and fills the fields. Editing the name
 * reveals the save menu item, which calls updateUserName. A non-blank old password reveals the
 * change-password button, which checks the input and calls updateUserPwd. Picking an image returns
 * through onActivityResult, which scales and shows it and starts ChangeUserAvatarAsyncTask to
 * upload it; the loggedUser field is shared by all three paths and reloaded from the database on
 * each resume.
 */
package com.bravazo.mod;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravazo.android.loadinglibrary.LoadToast;
import com.bravazo.mod.customviews.CircleImageView;
import com.bravazo.mod.rest.Constants;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.ImageCacheManager;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.RequestHelper;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NotificationsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountTabActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Request code passed to startActivityForResult by the avatar button and matched in
	 * onActivityResult to recognise the image picker's result.
	 */
	private final int REQUEST_CODE_LOAD_IMAGE = 0;	
	/**
	 * Bounding box for a picked avatar, 550 by 500 pixels; onActivityResult scales the image to
	 * fit inside it while keeping its aspect ratio.
	 */
	private final int WIDTH = 50 * 11;
	private final int HEIGHT = 50 * 10;

	private LoadToast lt;
	/**
	 * Scaled avatar written by onActivityResult on the UI thread and read by
	 * ChangeUserAvatarAsyncTask on its worker thread, where a null value means nothing is
	 * uploaded.
	 */
	private Bitmap attachedPhoto;
	private Toolbar toolbar;
	private EditText nameTxt;
	private EditText emailTxt;
	private Button changeAvatarBtn;
	private TextView oldPwdTxt;
	private TextView newPwdTxt;
	private Button changePwdBtn;
	private MenuItem saveDetailsMenuItem;
	/**
	 * Device id read from preferences, sent alongside every request and appended to
	 * JWTHelper.sharedKey to form the signing key.
	 */
	private String deviceId;
	private CircleImageView profileImg;
	/**
	 * Session token placed inside every signed payload this screen builds.
	 */
	private String token;
	/**
	 * Loaded in onCreate and again in onResume; the name-update callback changes and saves it, and
	 * the avatar path sets its avatar before uploading.
	 */
	private User loggedUser;
	private ActionBar mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile_layout);

		deviceId = DateAndPrefsUtils.getStringDataFromPrefs(this, "deviceId");
        token = GeneralUtils.getToken(this);
        loggedUser = DatabaseHelper.getLoggedUser(this);

		initToolbar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		nameTxt = (EditText) findViewById(R.id.nameTxt);
		emailTxt = (EditText) findViewById(R.id.emailTxt);
		changeAvatarBtn = (Button) findViewById(R.id.changeAvatarBtn);
		changeAvatarBtn.setOnClickListener(this);
		oldPwdTxt = (TextView) findViewById(R.id.oldPwdTxt);
		newPwdTxt = (TextView) findViewById(R.id.newPwdTxt);
		changePwdBtn = (Button) findViewById(R.id.changePwdBtn);
		changePwdBtn.setOnClickListener(this);
		profileImg = (CircleImageView) findViewById(R.id.profileImg);

		// Watchers are added before the fields are filled below, so setting the saved name already
		// fires the name watcher, whose null check on the menu item covers that case.
		addTextWatchers();

        GeneralUtils.overrideFonts(this, nameTxt, false);
        GeneralUtils.overrideFonts(this, emailTxt, false);
        GeneralUtils.overrideFonts(this, oldPwdTxt, false);
        GeneralUtils.overrideFonts(this, newPwdTxt, false);

		// With no stored user the fields stay empty and no avatar is loaded.
		if (loggedUser != null) {
			nameTxt.setText(loggedUser.getAlias());
			emailTxt.setText(loggedUser.getEmail());
			setAvatar(loggedUser.getAvatar());
		}
	}


	private void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(true);
	}

	/**
	 * The old-password field drives the change-password button's visibility, and any edit of the
	 * name shows the save menu item.
	 */
	private void addTextWatchers() {
		
		oldPwdTxt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the old-password field decides visibility; the new-password field is
                // checked later in onClick. This and afterTextChanged both run on each edit and
                // give the same result.
                showChangeButton(oldPwdTxt.getText().toString().trim().length() > 0, changePwdBtn);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
                showChangeButton(oldPwdTxt.getText().toString().trim().length() > 0, changePwdBtn);
			}
		});
		
		nameTxt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The item is null until onCreateOptionsMenu runs, and filling in the saved name
				// during onCreate fires this watcher too.
				if (saveDetailsMenuItem != null) {
					saveDetailsMenuItem.setVisible(true);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the button's space in the layout, so showing and hiding it
	 * does not shift the views around it.
	 */
	private void showChangeButton(boolean visible, Button btnChange) {
	    if (visible) {
            btnChange.setVisibility(Button.VISIBLE);
        } else {
            btnChange.setVisibility(Button.INVISIBLE);
        }
	}

	/**
	 * Loads the URL built by GeneralUtils.getUserAvatar into the circular image through the shared
	 * image loader; when that returns null, a fixed default image under Constants.MEDIA_URL is
	 * loaded instead.
	 */
	private void setAvatar(String avatar) {
		String userAvatar = GeneralUtils.getUserAvatar(avatar, "100");
		if (userAvatar != null) {
			profileImg.setImageUrl(userAvatar,
					ImageCacheManager.getInstance().getImageLoader());
		} else {
			profileImg.setImageUrl(
					Constants.MEDIA_URL + "/2015/06/10/19ca0537de3ea12344e43abf765df559.png?100",
					ImageCacheManager.getInstance().getImageLoader());
		}
	}

	/**
	 * Sends the new alias as a GET: account id, alias, device id, token and a millisecond
	 * timestamp are signed into a JWT, which goes in the mobileData query parameter next to
	 * deviceId.
	 */
	private void updateUserName(int userId, final String newAlias) {
		String url = Constants.CHANGE_USER_PROFILE;
		try {
			JSONObject payload = new JSONObject();
			payload.put("accountId", userId);
			payload.put("alias", newAlias);

			payload.put("deviceId", deviceId);
			payload.put("token", token);
			payload.put("timestamp", new Date().getTime());

			String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
			String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());
			url = url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();

			JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
					url.trim(), null, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							if (response != null) {
								try {
									// Only a parsed status equal to Constants.STATUS_200 counts as
									// success; the local user then gets the new alias and is
									// saved, keeping the database in step with the server. Any
									// other status shows the update error dialog.
									if (RequestHelper.parseResponse(response).equals(Constants.STATUS_200)) {
										if (loggedUser != null) {
											loggedUser.setAlias(newAlias);
											DatabaseHelper.upgradeUser(loggedUser);
										}
										NotificationsUtils.showDialogWithPlainMessage(
                                                AccountTabActivity.this,
                                                getResources().getString(R.string.info), 
                                                getResources().getString(R.string.changed_details));
									} else {
										NotificationsUtils.showDialogWithPlainMessage(
                                                AccountTabActivity.this,
                                                getResources().getString(R.string.wops),
                                                getResources().getString(R.string.err_update));
									}
								} catch (JSONException e) {
									Log.e("PUBBLEMOD", e.getMessage());
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						} 
					} 
			);
			// Queued on the shared Volley queue; the listeners run later on the main thread, which
			// is why they can show dialogs directly.
			RequestManager.getRequestQueue().add(jsObjRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a password change as a POST whose body holds deviceId and the signed JWT. The payload
	 * carries the trimmed old password and the trimmed new password twice, as newPassword and
	 * verifyPassword, since the screen has a single new-password field.
	 */
	private void updateUserPwd(int userId) {
		String url = Constants.CHANGE_PWD;
		try {
			JSONObject payload = new JSONObject();
			payload.put("accountId", userId);
			payload.put("password", oldPwdTxt.getText().toString().trim());
			payload.put("newPassword", newPwdTxt.getText().toString().trim());
			payload.put("verifyPassword", newPwdTxt.getText().toString().trim());
			
			
			payload.put("deviceId", deviceId);
			payload.put("token", token);
			payload.put("timestamp", new Date().getTime());

			String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
			String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());
			// The signed payload carries the passwords, so it goes in the POST body, not the URL.
			JSONObject body = new JSONObject();
			body.put("deviceId", deviceId);
			body.put("mobileData", jwtMsg.trim());

			JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, 
					url.trim(), body, new Response.Listener<JSONObject>() {						
						@Override
						public void onResponse(JSONObject response) {
							if (response != null) {
								try {
									// Success and failure only change which dialog appears; the
									// password fields are left as typed.
									if (RequestHelper.parseResponse(response).equals(Constants.STATUS_200)) {
										NotificationsUtils.showDialogWithPlainMessage(
                                                AccountTabActivity.this,
                                                getResources().getString(R.string.info), 
                                                getResources().getString(R.string.changed_pwd));
									} else {
										NotificationsUtils.showDialogWithPlainMessage(
                                                AccountTabActivity.this,
                                                 getResources().getString(R.string.wops), 
                                                 getResources().getString(R.string.err_update));
									}
								} catch (JSONException e) {
									Log.e("PUBBLEMOD", e.getMessage());
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						} 
					} 
                );
			RequestManager.getRequestQueue().add(jsObjRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the two buttons registered in onCreate; the avatar button opens any app that can
	 * pick an image, and its result arrives in onActivityResult.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()){
        case android.R.id.home:
            finish();
            break;
        case R.id.changeAvatarBtn:
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_LOAD_IMAGE);
            break;
        case R.id.changePwdBtn:
            // Accepts only when the new password differs from the old one and both are at least 8
            // characters, counted before trimming, while updateUserPwd sends trimmed values. For
            // example, old "secret123" with new "secret456" passes, while a new "short" or a new
            // equal to the old shows the error dialog.
            if (!oldPwdTxt.getText().toString().equals(newPwdTxt.getText().toString()) && newPwdTxt.getText().length() >= 8 && oldPwdTxt.getText().length() >= 8) {   
                updateUserPwd(loggedUser.getAccountId());
            }  else {
                NotificationsUtils.showDialogWithPlainMessage(
                        AccountTabActivity.this,
                        getString(R.string.wops), 
                        "Type a new password with at least 8 characters.");
            }
            break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_LOAD_IMAGE:
			// A cancelled pick gives null data or no URI and is ignored.
			if (data != null && data.getData() != null) {
				try {
                    // The path from RequestHelper.getPath becomes the user's avatar value, while
                    // the pixels are decoded straight from the content stream.
                    final String imagePath = RequestHelper.getPath(this, data.getData());
                    attachedPhoto = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
                    // Scales to fit the 550 by 500 box, centred and keeping aspect ratio,
                    // enlarging small images too. For example, 1100 by 800 gives factor min(0.5,
                    // 0.625) = 0.5 and a 550 by 400 bitmap, and 275 by 250 gives factor 2 and 550
                    // by 500. createBitmap places the result at the origin, so only the scale
                    // affects its size.
                    Matrix m = new Matrix();
                    m.setRectToRect(new RectF(0, 0, attachedPhoto.getWidth(), attachedPhoto.getHeight()),
                            new RectF(0, 0, WIDTH, HEIGHT), Matrix.ScaleToFit.CENTER);
                    attachedPhoto = Bitmap.createBitmap(attachedPhoto, 0, 0,
                            attachedPhoto.getWidth(), attachedPhoto.getHeight(),
                            m, true);
                    
                    if (attachedPhoto != null) {
                        profileImg.setImageBitmap(attachedPhoto);
                        loggedUser.setAvatar(imagePath);
                        updateAvatarRequest(loggedUser);
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

    /**
     * Builds the avatar payload, carrying the user's current bio and alias alongside account id,
     * device id, token and timestamp, and hands it to ChangeUserAvatarAsyncTask, which does the
     * upload.
     */
    private boolean updateAvatarRequest(User user) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("accountId", user.getAccountId());
                payload.put("bio", user.getBio());
                payload.put("alias", user.getAlias());
                payload.put("deviceId", deviceId);
                payload.put("token", token);
                payload.put("timestamp", new Date().getTime());

                // payload and context must be set before execute, because doInBackground reads
                // them on the worker thread.
                ChangeUserAvatarAsyncTask changeAvatarTask = new ChangeUserAvatarAsyncTask();
                changeAvatarTask.payload = payload;
                changeAvatarTask.context = AccountTabActivity.this;
                changeAvatarTask.execute();
            } catch (Exception e) {
                LogUtils.log("Error updating request: " + e.getMessage());
            }

        return false;
    }

	/**
	 * Uploads attachedPhoto with the profile payload off the UI thread and shows the outcome on
	 * the avatar button. doInBackground returns true in every path, so onPostExecute decides from
	 * the saved field instead.
	 */
	public class ChangeUserAvatarAsyncTask extends AsyncTask<Void, Void, Boolean> {

		public JSONObject payload;
		public Context context;
		/**
		 * Set in the background only when the server's reply has "code" equal to
		 * Constants.STATUS_200, and read in onPostExecute after the task completes.
		 */
		private boolean saved = false;

		@Override
		protected Boolean doInBackground(
				Void... arg0) {
			try {

			    if (attachedPhoto != null) {
		            
		            List<Bitmap> attachments = new ArrayList<Bitmap>();
		            attachments.add(attachedPhoto);
		
		            try {
		               
		                // Posts to the same profile endpoint as the name update, with the bitmap
		                // as the only attachment.
		                String result = RequestHelper.executeImagePOSTRequest(context, Constants.CHANGE_USER_PROFILE,  payload,
		                        deviceId, attachments);
		              
		                /* CHECK THE RESPONSE */
		                if (result != null) {
		                    try {
		                        // A reply that is not JSON or that lacks "code" leaves saved
		                        // false.
		                        JSONObject jsonObj = new JSONObject(result);
		                        if (jsonObj.has("code")) {
		                            String code = jsonObj.getString("code");
		                            if (code != null && code.equals(Constants.STATUS_200)) {
		                                saved = true;
		                            }
		                        }
		                    } catch (Exception e) {}
		                }
		            } catch (NullPointerException e) {
		                e.printStackTrace();
		            }
		        }
		    
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		
		protected void onCancelled() {
		
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
		    if (saved) {
		        changeAvatarBtn.setText("Updated");
		    } else {
		        changeAvatarBtn.setText("Didn't update");
		    }
		    
	        // Shows the outcome for three seconds. The first tick fires at once, so the button
	        // turns blue and is disabled straight away, and each later tick, about a second apart,
	        // reapplies the text; onFinish then restores the default background, label and enabled
	        // state.
	        new CountDownTimer(3000, 1000) {
	            public void onTick(long millisUntilFinished) {
	                if (saved) {
	                    changeAvatarBtn.setText("Updated");
	                    changeAvatarBtn.setBackgroundColor(getResources().getColor(R.color.bravazo_blue));
	                } else {
	                    changeAvatarBtn.setText("Didn't update");
	                    changeAvatarBtn.setBackgroundColor(getResources().getColor(R.color.bravazo_blue));
	                }
	                changeAvatarBtn.setEnabled(false);
	            }

	            public void onFinish() {
                    changeAvatarBtn.setBackgroundColor(getResources().getColor(R.color.button_background));
	                changeAvatarBtn.setText("Change avatar");
	                changeAvatarBtn.setEnabled(true);
	            }
	        }.start();
		}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Label shown while the upload runs; onPostExecute replaces it.
            changeAvatarBtn.setText("Processing..");
        }
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the user so that data saved elsewhere is used by the next request; the text
        // fields are not refilled.
        loggedUser = DatabaseHelper.getLoggedUser(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first means repeated calls do not stack a second copy of menu_save. The save
        // item starts hidden, and the name watcher reveals it.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_save, menu);
        saveDetailsMenuItem = menu.findItem(R.id.action_save);
        saveDetailsMenuItem.setVisible(false);
        return true;
    }
    
    @Override
    public void onBackPressed() {
        // Hides the save item before leaving, without sending an unsaved name.
        if (saveDetailsMenuItem != null) {
            saveDetailsMenuItem.setVisible(false);
        }
        finish();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        // Sends the trimmed name and hides the item until the next edit. Both handled cases still
        // fall through to the superclass call at the end.
        case R.id.action_save:
            if (saveDetailsMenuItem != null) {
                if (nameTxt.getText().toString() != null) {
                    updateUserName(loggedUser.getAccountId(), nameTxt.getText().toString().trim());
                    saveDetailsMenuItem.setVisible(false);
                } 
            }
        break;
    default:
        return super.onOptionsItemSelected(item);
    }
    
    return super.onOptionsItemSelected(item);
}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity here, and every key, back or not, is reported as
        // handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return true;
    }
}
