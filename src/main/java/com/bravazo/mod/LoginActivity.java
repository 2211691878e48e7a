/*
 * Signs a user in from an email and password form, or skips the form when a stored session token
 * exists. onCreate either forwards to MainActivity or builds the form and wires the sign-in
 * button. The button's handler validates input in a fixed order (network, then non-empty fields,
 * then email format) before handing the trimmed values and the two panels to LoginUser.
 */
package com.bravazo.mod;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravazo.mod.rest.LoginUser;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NetworkUtils;
import com.bravazo.mod.utils.NotificationsUtils;

/**
 * This activity is for logging users in.
 */
public class LoginActivity extends Activity {

	private Button loginBtn;

	private TextView emailTxt;

	private TextView pwdTxt;

	private LinearLayout loginPanel;

	private LinearLayout communityPanel;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Boolean userInSession = DateAndPrefsUtils.hasDataInPrefs(
				getApplicationContext(), "token");
		// Both the preference entry and a non-null token are required; finishing removes this
		// screen from the back stack, so back does not return to it.
		if (userInSession && GeneralUtils.getToken(LoginActivity.this) != null) {
			startActivity(new Intent(LoginActivity.this, MainActivity.class));
			finish();
		} else {
			setContentView(R.layout.login_form);

			emailTxt = (TextView) findViewById(R.id.email);
			pwdTxt = (TextView) findViewById(R.id.pwd);
			GeneralUtils.overrideFonts(LoginActivity.this, emailTxt, true);
			GeneralUtils.overrideFonts(LoginActivity.this, pwdTxt, true);
			
			// Marks the whole window as not important for accessibility.
			ViewCompat.setImportantForAccessibility(
					getWindow().getDecorView(),
					ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
			
			loginPanel = (LinearLayout) findViewById(R.id.loginPanel);
			communityPanel = (LinearLayout) findViewById(R.id.communityPanel);

			loginBtn = (Button) findViewById(R.id.signInBtn);
			loginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (NetworkUtils.isNetworkAvailable(LoginActivity.this)) {
						// Whitespace-only input counts as empty because both fields are trimmed
						// before the length check.
						if (emailTxt.getText().toString().trim().length() == 0
								|| pwdTxt.getText().toString().trim().length() == 0) {
							Toast.makeText(
									LoginActivity.this,
									getResources().getString(
											R.string.complete_fields),
									Toast.LENGTH_SHORT).show();
						} else {
							if (!isValidEmail(emailTxt.getText().toString()
									.trim())) {
								emailTxt.setError(getResources().getString(
										R.string.wrong_email));
							} else {
								// The password is trimmed too, so leading or trailing spaces are
								// not sent.
								LoginUser attemptLogin = new LoginUser(
										LoginActivity.this, emailTxt.getText()
												.toString().trim(), pwdTxt
												.getText().toString().trim(),
										loginPanel, communityPanel);
								attemptLogin.login();
							}
						}
					} else {
						NotificationsUtils.showDialogWithPlainMessageNoAction(
								LoginActivity.this,
								getResources().getString(R.string.wops),
								getResources().getString(R.string.no_network));
					}
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * An empty body means the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both branches delegate to the base class, so the home case behaves like any other item.
		switch (item.getItemId()) {

		case android.R.id.home:

			return super.onOptionsItemSelected(item);

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public final boolean isValidEmail(CharSequence target) {
		return !TextUtils.isEmpty(target)
				&& Patterns.EMAIL_ADDRESS.matcher(target)
						.matches();
	}

}
