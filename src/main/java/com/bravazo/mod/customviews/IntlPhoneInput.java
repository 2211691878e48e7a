package com.bravazo.mod.customviews;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * A phone number field. Numbers starting with "+" are read as international; any other number is
 * read as a number of the device's country. libphonenumber does the checking.
 */
public class IntlPhoneInput extends LinearLayout {

    private final EditText phoneTxt;

    public IntlPhoneInput(Context context) {
        this(context, null);
    }

    public IntlPhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        phoneTxt = new EditText(context);
        phoneTxt.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(phoneTxt, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The typed text, trimmed, or null when nothing is typed.
     */
    public String getText() {
        String text = phoneTxt.getText().toString().trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * True when the typed text is a valid phone number.
     */
    public boolean isValid() {
        Phonenumber.PhoneNumber number = parse();
        return number != null && PhoneNumberUtil.getInstance().isValidNumber(number);
    }

    /**
     * The number in E.164 form (e.g. "+41446681800"); the typed text when it cannot be read as a
     * number; null when nothing is typed.
     */
    public String getNumber() {
        Phonenumber.PhoneNumber number = parse();
        return number != null ? PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164) : getText();
    }

    private Phonenumber.PhoneNumber parse() {
        String text = getText();
        if (text == null) {
            return null;
        }
        try {
            return PhoneNumberUtil.getInstance().parse(text, Locale.getDefault().getCountry());
        } catch (NumberParseException e) {
            return null;
        }
    }
}
