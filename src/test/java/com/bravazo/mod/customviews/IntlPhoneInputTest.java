/*
 * Checks that the phone input validates what is typed and returns it in international form,
 * reading a number without a leading plus as one from the default locale's country. Each test sets
 * the default locale to the US, and restoreLocale puts back the locale captured when the test
 * instance was created.
 */
package com.bravazo.mod.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class IntlPhoneInputTest {

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private IntlPhoneInput input(String text) {
        IntlPhoneInput input = new IntlPhoneInput(RuntimeEnvironment.getApplication());
        ((EditText) input.getChildAt(0)).setText(text);
        return input;
    }

    @Test
    public void validNumbersAreSentInInternationalForm() {
        Locale.setDefault(Locale.US);
        IntlPhoneInput international = input(" +41 44 668 18 00 ");
        assertTrue(international.isValid());
        // Spaces, including leading and trailing ones, are dropped: " +41 44 668 18 00 " becomes
        // +41446681800.
        assertEquals("+41446681800", international.getNumber());

        // Without "+", the number is read as one of the device's country.
        IntlPhoneInput national = input("(650) 253-0000");
        assertTrue(national.isValid());
        assertEquals("+16502530000", national.getNumber());
    }

    @Test
    public void emptyOrWrongNumbersAreNotValid() {
        Locale.setDefault(Locale.US);
        IntlPhoneInput empty = input("  ");
        assertFalse(empty.isValid());
        // A blank field gives null, not an empty string.
        assertNull(empty.getText());

        assertFalse(input("+1 650 253").isValid());
        assertFalse(input("call me").isValid());
        // getNumber returns an invalid entry exactly as it was typed.
        assertEquals("call me", input("call me").getNumber());
    }
}
