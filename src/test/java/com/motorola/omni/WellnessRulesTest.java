/*
 * Checks the wellness calculations against rows written straight into a fresh database, with a
 * fixed Wednesday noon as the reference time. The tests cover daily totals across a reboot and a
 * day change, weekly sums and per-day healthy minutes, the heart rate list of one day, zone bounds
 * and resting calories from the profile, and number and unit formatting.
 */
package com.motorola.omni;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;

import com.motorola.omni.util.UnitConversionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * The rules the wellness views rest on: daily totals and their roll-over, week and month sums,
 * heart rate zones from the age, unit conversion.
 */
@RunWith(RobolectricTestRunner.class)
public class WellnessRulesTest {
    private Context mContext;
    private Database mDb;
    /** Wednesday 2026-12-09 at 12:00 local time. */
    private long mWednesdayNoon;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mDb = OmniTestSupport.watch(mContext);
        Calendar cal = Calendar.getInstance();
        // clear() zeroes the milliseconds and other fields first, so the time is exactly noon
        // local.
        cal.clear();
        cal.set(2026, Calendar.DECEMBER, 9, 12, 0, 0);
        mWednesdayNoon = cal.getTimeInMillis();
    }

    private void steps(long ts, int steps, int minutes, int freshBoot) {
        OmniTestSupport.stepsRow(mDb, ts, steps, minutes, freshBoot);
    }

    private void heartRate(long ts, int bpm) {
        OmniTestSupport.heartRateRow(mDb, ts, bpm);
    }

    @Test
    public void dailyTotalsRollOverAtMidnightAndSubtractTheRowBeforeAReading() {
        long day = Utils.DAY_IN_MILLIS;
        steps(mWednesdayNoon - day, 3000, 40, 1);          // Tuesday
        // fresh_boot 1 marks the first row after a boot; the next row has 0 and is a later reading
        // of the same counter.
        steps(mWednesdayNoon - 2 * 3600000, 100, 5, 1);    // Wednesday, after boot
        steps(mWednesdayNoon, 150, 10, 0);                 // a later reading of that counter

        ContentValues[] history = Utils.getDailyStepsHistory(mContext, mWednesdayNoon, 3);
        // The day total is 150, not 100 + 150: a later reading of the same counter replaces the
        // earlier one instead of adding to it.
        assertEquals(150, (int) history[0].getAsInteger("steps"));
        assertEquals(10, (int) history[0].getAsInteger("healthy_minutes"));
        assertEquals(3000, (int) history[1].getAsInteger("steps"));
        // Monday has no rows and gives 0.
        assertEquals(0, (int) history[2].getAsInteger("steps"));
        // Resting calories: 12 h of the default profile's 1852.5 per day, times 1.3.
        assertEquals(1204, (int) history[0].getAsInteger("rmr_calories"));

        Map<Integer, Integer> week = Utils.getWeeklyHealthStats(mContext, mWednesdayNoon);
        // Three entries, Monday to Wednesday: the days of this week up to the reference day.
        assertEquals(3, week.size());
        assertEquals(0, (int) week.get(Calendar.MONDAY));
        assertEquals(40, (int) week.get(Calendar.TUESDAY));
        assertEquals(10, (int) week.get(Calendar.WEDNESDAY));

        ContentValues[] weeks = Utils.getWeeklyStepsHistory(mContext, mWednesdayNoon, 2);
        // This week: Tuesday's 3000 plus Wednesday's 150 = 3150; the week before has no rows.
        assertEquals(3150, (int) weeks[0].getAsInteger("steps"));
        assertEquals(0, (int) weeks[1].getAsInteger("steps"));
    }

    @Test
    public void heartRateOfTheDayIsOldestFirstWithoutEmptyReadings() {
        heartRate(mWednesdayNoon - Utils.DAY_IN_MILLIS, 70);
        heartRate(mWednesdayNoon - 60000, 95);
        heartRate(mWednesdayNoon - 120000, 80);
        heartRate(mWednesdayNoon - 30000, 0);

        HeartUtils.HRDataItem[] items = Utils.getDailyHeartRateData(mContext, mWednesdayNoon);
        // Of four rows, the one from the day before and the 0 bpm one are left out.
        assertEquals(2, items.length);
        // Oldest first: 80 at two minutes before noon, then 95 at one minute before.
        assertEquals(80, items[0].getData());
        assertEquals(95, items[1].getData());
    }

    @Test
    public void heartRateZonesFollowTheProfileAge() {
        Utils.setUserProfile(mContext, 40, Utils.PROFILE_GENDER_FEMALE, 165, 60);
        assertEquals(40, PreferenceManager.getDefaultSharedPreferences(mContext).getInt("age", 0));
        // The bounds live in static fields, so this call is needed after setUserProfile before
        // they reflect age 40.
        HeartUtils.updateUserProfileAge(mContext);
        // For age 40: upper bound 180, lower active bound 126 = 0.7 × 180, normal lower bound 90 =
        // 0.5 × 180.
        assertEquals(180f, HeartUtils.HR_ACTIVE_UPPERBOUND, 0.01f);
        assertEquals(126f, HeartUtils.HR_ACTIVE_LOWERBOUND, 0.01f);
        assertEquals(90f, HeartUtils.HR_NORMAL_LOWERBOUND, 0.01f);
        assertEquals(50f, HeartUtils.HR_RESTING_RANGE, 0.01f);
        // Mifflin-St Jeor without the male term: -161 + 600 + 1031.25 - 200.
        assertEquals(1270.25f, Utils.getDailyRmrCalories(40, 60, 165, Utils.PROFILE_GENDER_FEMALE), 0.01f);
    }

    @Test
    public void unitsConvert() {
        // The expected strings use US grouping and decimal marks.
        Locale.setDefault(Locale.US);
        assertEquals("12,345", Utils.commaFormatNumber(12345));
        // 1609 meters is one mile to two decimals.
        assertEquals("1.00", Utils.convertToMilesString(1609));
        assertEquals(5, UnitConversionUtil.getFeetForCentimeters(180));
        // 180 cm is about 70.87 inches, that is 5 feet and 10.87 inches.
        assertEquals(10.87, UnitConversionUtil.getInchesIgnoringFeetFromCentimeters(180), 0.01);
        // 5 ft 11 in is 71 inches; 71 × 2.54 = 180.34 cm.
        assertEquals(180.34, UnitConversionUtil.getCentimetersForFeetAndInches(5, 11), 0.01);
        // 75 kg at about 2.2046 lb per kg.
        assertEquals(165.35, UnitConversionUtil.getPoundsForKilograms(75), 0.01);
        assertEquals(75.0, UnitConversionUtil.getKilogramsForPounds(165.3467), 0.01);
    }
}
