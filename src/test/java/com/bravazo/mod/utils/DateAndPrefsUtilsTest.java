/*
 * Checks the cut-offs of questionLastUpdateDateFormat with the Joda default zone pinned to UTC:
 * minutes ago gives "just now", a day plus about two hours gives an hour count, and three or seven
 * days ago give the plain date from getDate.
 */
package com.bravazo.mod.utils;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DateAndPrefsUtilsTest {

    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;

    private DateTimeZone zone;

    @Before
    public void fixZone() {
        // No daylight-saving shift inside the tested spans.
        zone = DateTimeZone.getDefault();
        // The previous zone is kept in the field and restored after each test, so other tests keep
        // theirs.
        DateTimeZone.setDefault(DateTimeZone.UTC);
    }

    @After
    public void restoreZone() {
        DateTimeZone.setDefault(zone);
    }

    @Test
    public void questionUpdatedWeekAgoShowsItsDateNotJustNow() {
        long weekAgo = System.currentTimeMillis() - 7 * DAY - 3 * MINUTE;
        assertEquals(DateAndPrefsUtils.getDate(weekAgo), DateAndPrefsUtils.questionLastUpdateDateFormat(weekAgo));

        assertEquals("just now", DateAndPrefsUtils.questionLastUpdateDateFormat(System.currentTimeMillis() - 3 * MINUTE));
    }

    @Test
    public void aDayAndHoursCountTheDayAndLaterDaysShowTheDate() {
        // One day plus 121 minutes is 26 hours and one minute, shown as "26 h".
        assertEquals("26 h", DateAndPrefsUtils.questionLastUpdateDateFormat(System.currentTimeMillis() - DAY - 121 * MINUTE));

        long threeDaysAgo = System.currentTimeMillis() - 3 * DAY - 20 * 60 * MINUTE;
        assertEquals(DateAndPrefsUtils.getDate(threeDaysAgo), DateAndPrefsUtils.questionLastUpdateDateFormat(threeDaysAgo));
    }
}
