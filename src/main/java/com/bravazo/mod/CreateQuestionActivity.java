/*
 * A form for creating a question, either as a customer question with an owner name, email and
 * phone, or as an internal question. In either case the question can be assigned to a moderator or
 * an app picked from an autocomplete list. onCreate loads the logged user, reads appId from the
 * extras, binds views in loadUI and then wires listeners with the assignable objects from local
 * storage. The radio buttons switch which input layout is visible. The create button picks the
 * path from the checked button, validates customer input with validData and passes everything to
 * QuestionOperations.createQuestion. AssignAdapter writes the picked item's name and ids into
 * activity fields that the create button reads.
 */
package com.bravazo.mod;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bravazo.mod.customviews.IntlPhoneInput;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.main.storage.DatabaseManager;
import com.bravazo.mod.rest.QuestionOperations;
import com.bravazo.mod.rest.domain.App;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

public class CreateQuestionActivity extends AppCompatActivity {

    private LinearLayout customerLayout;
    private LinearLayout internalLayout;
    private RadioButton internalRadioBtn;
    private RadioButton customerRadioBtn;
    private EditText customerQuestionTxt;
    private User loggedUser;
    private EditText nameTxt;
    private EditText emailTxt;
    private IntlPhoneInput phoneInputView;
    /**
     * Shows suggestions from AssignAdapter once at least three characters are typed.
     */
    private AutoCompleteTextView assignTextView;
    /**
     * Filled in only by AssignAdapter.select. After a pick, at most one of assignAppId and
     * assignAccountId is nonzero. If nothing is picked, both stay 0 and are sent as 0.
     */
    private int assignAppId;
    private int assignAccountId;
    /**
     * The display name of the last picked item, copied into the autocomplete field after a tap.
     */
    private String selectedItem;
    /**
     * Taken from the extras; stays 0 if none were passed.
     */
    private int appId;
    private EditText internalQuestionTxt;
    private Button createBtn;
    private Button cancelBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pans the window so the focused field stays visible above the keyboard instead of
        // resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.create_question);

        loggedUser = DatabaseManager.getInstance().getUser();

        if (loggedUser == null) {
            // An empty User lets the later getAccountId and getDefaultCommunityId calls return
            // without a NullPointerException.
            loggedUser = new User();
        }

        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            appId = b.getInt("appId");
        }

        // Must run before addListeners, which attaches listeners to the views found in loadUI.
        loadUI();

        addListeners(retrieveDataFromLocalStorage());
    }

    /**
     * Retrieves data from the local storage.
     */
    private List<Object> retrieveDataFromLocalStorage() {
        // The returned list feeds AssignAdapter, which renders Moderator and App items.
        // addListeners calls isEmpty on it directly.
        return DatabaseHelper.getAssignObjects(this);
    }

    /**
     * Adds all the required listeners to the UI elements.
     */
    private void addListeners(final List<Object> assignElements) {

        // With an empty list no adapter is set, so the assign field offers no suggestions.
        if (!assignElements.isEmpty()) {
            AssignAdapter assignAdapter = new AssignAdapter(this, assignElements, assignTextView);
            assignTextView.setAdapter(assignAdapter);
        }

        // Only the transition to checked does anything: the customer layout is hidden and the
        // internal layout is shown. Unchecking is ignored.
        internalRadioBtn.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    customerLayout.setVisibility(View.GONE);
                    internalLayout.setVisibility(View.VISIBLE);
                    internalRadioBtn.setSelected(true);
                    internalRadioBtn.setChecked(true);
                }

            }
        });

        // Mirror of the listener above: checking this button shows the customer layout and hides
        // the internal one.
        customerRadioBtn.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    internalLayout.setVisibility(View.GONE);
                    customerLayout.setVisibility(View.VISIBLE);
                    customerRadioBtn.setSelected(true);
                    customerRadioBtn.setChecked(true);
                }

            }
        });

        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new QuestionOperations is created for each click, bound to this activity.
                QuestionOperations questionOperations = new QuestionOperations(CreateQuestionActivity.this);
                if (customerRadioBtn.isChecked()) {
                    // validData runs every customer check and marks each failing field. The
                    // question is only created when it returns true.
                    if (nameTxt.getText() != null && validData(emailTxt, phoneInputView, nameTxt, customerQuestionTxt)) {
                        String content = null;
                        if (internalQuestionTxt.getText().toString().trim().length() > 0) {
                            // In both branches, content is the trimmed customer question text.
                            content  = customerQuestionTxt.getText().toString().trim();
                        }
                        else {
                            content = customerQuestionTxt.getText().toString().trim();
                        }
                        // false marks this as a customer question. Name and email are trimmed, the
                        // phone is sent as the string form of getNumber(), and unpicked assign ids
                        // go as 0.
                        questionOperations.createQuestion(content,loggedUser.getAccountId(),loggedUser.getDefaultCommunityId(),appId,assignAppId,assignAccountId,false, nameTxt.getText() != null ? nameTxt.getText().toString().trim() : null, emailTxt.getText() != null ? emailTxt.getText().toString().trim() : null,phoneInputView.getText() != null ? phoneInputView.getNumber().toString() : null);
                        finish();
                    }
                } else if (internalRadioBtn.isChecked()) {
                    // Only a null Editable stops this path; empty text is sent on as an empty
                    // string.
                    if (internalQuestionTxt.getText() != null) {
                        String content = null;
                        if (internalQuestionTxt.getText().toString().trim().length() > 0) {
                            content  = internalQuestionTxt.getText().toString().trim();
                        }
                        else {
                            content = internalQuestionTxt.getText().toString().trim();
                        }
                        // true marks the question as internal. The customer name, email and phone
                        // are still passed with whatever they currently hold.
                        questionOperations.createQuestion(content,loggedUser.getAccountId(),loggedUser.getDefaultCommunityId(),appId,assignAppId,assignAccountId,true, nameTxt.getText() != null ? nameTxt.getText().toString().trim() : null, emailTxt.getText() != null ? emailTxt.getText().toString().trim() : null, phoneInputView.getText() != null ? phoneInputView.getNumber().toString() : null);
                        finish();
                    }
                } else {
                    // Shown only when neither radio button is checked.
                    Toast.makeText(CreateQuestionActivity.this, "Complete the fields with data before creating a new question", Toast.LENGTH_LONG).show();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the form without creating anything.
                finish();
            }
        });
    }

    /**
     * Runs every check, rather than stopping at the first failure, so all invalid fields show
     * their errors at once. It returns true only if the name and question are non-empty and either
     * the email matches Patterns.EMAIL_ADDRESS or the phone input reports valid.
     */
    private boolean validData(EditText emailTxt, IntlPhoneInput phoneInputView, EditText nameTxt, EditText customerQuestionTxt) {
        boolean result = false;
        boolean isEmailAddressValid = false;
        boolean isPhoneValid = false;
        boolean isNameValid = false;
        boolean isQuestionValid = false;

        try {

            if (emailTxt.getText() != null && !TextUtils.isEmpty(emailTxt.getText().toString().trim()) && Patterns.EMAIL_ADDRESS.matcher(emailTxt.getText().toString().trim()).matches()) {
                isEmailAddressValid = true;
            }
            else {
                emailTxt.setError("Invalid email address. Please complete a valid email");
            }

            // A valid phone number makes the email optional
            if (phoneInputView.isValid()) {
                isPhoneValid = true;
                // Clears the email error set above, so an empty email with a valid phone shows no
                // error.
                emailTxt.setError(null);
            }

            if (nameTxt.getText() != null && nameTxt.getText().toString().trim().length() > 0) {
                isNameValid = true;
            }
            else {
                nameTxt.setError("Question needs to have the name of the owner");
            }

            if (customerQuestionTxt.getText() != null && customerQuestionTxt.getText().toString().trim().length() > 0) {
                isQuestionValid = true;
            }
            else {
                customerQuestionTxt.setError("What is your the question?");
            }

            // For example, name "Ann", question "When?", empty email and a valid phone give true.
            // An empty name gives false whatever the contact fields hold.
            if (isNameValid && (isEmailAddressValid || isPhoneValid) && isQuestionValid) {
                result = true;
            }
        }
        catch (Exception ex) {

        }
        // If any check throws, result is still false, so the question is not created.
        return result;
    }

    /**
     * Loads the UI elements to the layout. Initializes all the UI elements.
     */
    private void loadUI() {
        customerQuestionTxt = (EditText) findViewById(R.id.customerQuestionTxt);
        // These labels are only looked up to have their fonts overridden below.
        TextView groupLabel = (TextView) findViewById(R.id.groupLabel);
        TextView nameLabel = (TextView) findViewById(R.id.nameLabel);
        TextView emailLabel = (TextView) findViewById(R.id.emailLabel);
        TextView phoneLabel = (TextView) findViewById(R.id.phoneLabel);

        createBtn = (Button) findViewById(R.id.createBtn);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);

        GeneralUtils.overrideFonts(this, groupLabel, false);
        GeneralUtils.overrideFonts(this, nameLabel, false);
        GeneralUtils.overrideFonts(this, emailLabel, false);
        GeneralUtils.overrideFonts(this, phoneLabel, false);
        GeneralUtils.overrideFonts(this, customerQuestionTxt, false);

        nameTxt = (EditText) findViewById(R.id.nameTxt);

        emailTxt = (EditText) findViewById(R.id.emailTxt);
        phoneInputView = (IntlPhoneInput) findViewById(R.id.phoneTxt);

        assignTextView = (AutoCompleteTextView) findViewById(R.id.assignAutocomplete);
        // For example, typing "Ann" opens the suggestion list, while "An" does not.
        assignTextView.setThreshold(3);

        internalLayout = (LinearLayout) findViewById(R.id.internalLayout);
        customerLayout = (LinearLayout) findViewById(R.id.customerLayout);

        internalRadioBtn = (RadioButton) findViewById(R.id.askInternalRadioBtn);
        customerRadioBtn = (RadioButton) findViewById(R.id.askAsCustomerRadioBtn);

        internalQuestionTxt = (EditText) findViewById(R.id.internalQuestionTxt);
    }


    /**
     * Supplies the assign suggestions using the country_item row layout. Each row shows a
     * Moderator alias or an App name, and tapping it records the selection in the outer activity's
     * fields.
     */
    public class AssignAdapter extends ArrayAdapter<Object> {

        private List<Object> data = new ArrayList<>();
        List<Object> tempItems;
        List<Object> items;
        List<Object> suggestions;
        private LayoutInflater mInflater;
        private AutoCompleteTextView autocompleteTxtView;


        public AssignAdapter(Context mContext, List<Object> objects, AutoCompleteTextView autocompleteTxtView) {
            super(mContext, R.layout.country_item, objects);
            // data and items refer to the caller's list itself, while tempItems is an independent
            // copy made with new ArrayList.
            this.data = objects;
            this.items = objects;
            this.tempItems = new ArrayList<>(objects);
            this.suggestions = new ArrayList<>();
            this.autocompleteTxtView = autocompleteTxtView;

            // Used by getView to inflate a new row when no recycled view is supplied.
            mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;

            // A new row is inflated and tagged with a Holder; a recycled row reuses the Holder
            // from its tag, so lookups happen only once per row view.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.country_item, parent, false);
                holder = new Holder();
                convertView.setTag(holder);
                loadUI(holder, convertView);
            }
            else {
                holder = (Holder) convertView.getTag();
            }

            // Items come from the list passed to the ArrayAdapter constructor.
            final Object obj = getItem(position);

            // For a null item, the row keeps whatever text and listeners it already had.
            if (obj != null) {
                if (obj instanceof Moderator) {
                    holder.textViewItem.setText(((Moderator) obj).getAlias());
                }
                else if (obj instanceof App) {
                    holder.textViewItem.setText(((App) obj).getName());
                }

                // Tapping either the text or the whole row selects this row's item, puts it into
                // the field and closes the dropdown.
                holder.textViewItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select(obj);
                        // select has just set selectedItem, so the field receives this row's name.
                        autocompleteTxtView.setText(selectedItem);
                        autocompleteTxtView.dismissDropDown();
                    }
                });

                holder.countryLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select(obj);
                        autocompleteTxtView.setText(selectedItem);
                        autocompleteTxtView.dismissDropDown();
                    }
                });
            }

            return convertView;
        }

        // A Moderator sets the account id and an App the app id; the other id is cleared.
        private void select(Object obj) {
            // Example: picking an App with id 7 sets selectedItem to its name, assignAppId to 7
            // and assignAccountId to 0.
            selectedItem = obj instanceof Moderator ? ((Moderator) obj).getAlias() : ((App) obj).getName();
            assignAccountId = obj instanceof Moderator ? ((Moderator) obj).getId() : 0;
            assignAppId = obj instanceof App ? ((App) obj).getId() : 0;
        }

        /**
         * Fills the Holder with the row's text view and its enclosing layout.
         */
        private void loadUI(Holder holder, View convertView) {
            holder.textViewItem = (TextView) convertView.findViewById(R.id.textViewItem);
            holder.countryLayout = (LinearLayout) convertView.findViewById(R.id.countryLayout);
        }

        /**
         * Caches the row's views so rebinding a recycled row skips findViewById.
         */
        class Holder {
            TextView textViewItem;
            LinearLayout countryLayout;
        }
    }
}
