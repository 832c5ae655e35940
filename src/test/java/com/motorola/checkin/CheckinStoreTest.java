/*
 * Writes events and stats through the check-in API and reads back the rows of the check-in content
 * provider. rows() renders each event row as tag, value and privacy, ordered by date, so tests
 * compare plain strings. The tests also show the store's rules: the tag list filters published
 * events, the privacy bitfield is stamped on each stored row, the event limit keeps only the
 * newest rows, and stats accumulate count and sum per tag.
 */
package com.motorola.checkin;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;

import com.motorola.checkin.api.Checkin;
import com.motorola.checkin.api.CheckinEventWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Logging an event into the check-in store, and the store's rules. */
@RunWith(RobolectricTestRunner.class)
public class CheckinStoreTest {

    private final ContentResolver mCr = RuntimeEnvironment.getApplication().getContentResolver();

    private List<String> rows() {
        List<String> out = new ArrayList<String>();
        // Sorting by date returns rows oldest first, which the indexed assertions depend on.
        Cursor c = mCr.query(Checkin.Events.CONTENT_URI, null, null, null, "date");
        while (c.moveToNext()) {
            out.add(c.getString(c.getColumnIndex("tag")) + " " + c.getString(c.getColumnIndex("value"))
                    + " " + c.getLong(c.getColumnIndex("privacy")));
        }
        c.close();
        return out;
    }

    private static void publish(ContentResolver cr, String tag, String name, long time) throws Exception {
        CheckinEventWrapper event = new CheckinEventWrapper(tag, name, "1.0", time);
        event.setValue("result", "ok");
        event.publish(cr);
    }

    @Test
    public void publishedEventIsStored() throws Exception {
        CheckinEventWrapper event = new CheckinEventWrapper("MOT_TEST", "SIGNIN", "1.0", 1000L);
        event.setValue("result", "ok");
        event.publish(mCr);

        // The wrapper builds the value as ID, ver, time and each set key joined with semicolons
        // inside brackets; the trailing 0 is the privacy with no bitfield set.
        assertEquals(List.of("MOT_TEST [ID=SIGNIN;ver=1.0;time=1000;result=ok;] 0"), rows());
    }

    @Test
    public void storeKeepsOnlyAllowedTagsAndStampsPrivacy() throws Exception {
        // Traced through the five publishes: MOT_A:X keeps only X for MOT_A, so Z is dropped;
        // MOT_B:-Y keeps all but Y, so W stays; MOT_C is not listed, so it is dropped.
        Checkin.setProperty(mCr, Checkin.Properties.Tag.EVENT_TAGS, "MOT_A:X,MOT_B:-Y");
        // Each of the three stored rows ends with privacy 5, including the untagged logEvent row.
        Checkin.setProperty(mCr, Checkin.Properties.Tag.PRIV_BITFIELD, "5");
        publish(mCr, "MOT_A", "X", 1);
        publish(mCr, "MOT_A", "Z", 2);
        publish(mCr, "MOT_B", "Y", 3);
        publish(mCr, "MOT_B", "W", 4);
        publish(mCr, "MOT_C", "X", 5);
        // Events logged without a tag list are not checked.
        Checkin.logEvent(mCr, "CHECKIN_SUCCESS", "call home count = 1");

        List<String> rows = rows();
        assertEquals(3, rows.size());
        assertEquals("MOT_A [ID=X;ver=1.0;time=1;result=ok;] 5", rows.get(0));
        assertEquals("MOT_B [ID=W;ver=1.0;time=4;result=ok;] 5", rows.get(1));
        assertEquals("CHECKIN_SUCCESS call home count = 1 5", rows.get(2));
    }

    @Test
    public void storeKeepsTheNewestEventsUpToTheLimit() throws Exception {
        // With a limit of 2, publishing E1 to E3 drops the oldest, E1, so the first row by date is
        // E2.
        Checkin.setProperty(mCr, Checkin.Properties.Tag.EVENT_LIMIT, "2");
        for (int i = 1; i <= 3; i++) {
            publish(mCr, "MOT_T", "E" + i, i);
        }
        assertEquals(2, rows().size());
        assertEquals("MOT_T [ID=E2;ver=1.0;time=2;result=ok;] 0", rows().get(0));
    }

    @Test
    public void statsAddUp() {
        // Each call adds a count of 1 and its value, so two calls give a count of 2 and a sum of
        // 2.5 + 1.5 = 4.0.
        Checkin.updateStats(mCr, Checkin.Stats.Tag.ELAPSED_REALTIME_SEC, 1, 2.5);
        Checkin.updateStats(mCr, Checkin.Stats.Tag.ELAPSED_REALTIME_SEC, 1, 1.5);
        Cursor c = mCr.query(Checkin.Stats.CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        assertEquals(2, c.getInt(c.getColumnIndex("count")));
        assertEquals(4.0, c.getDouble(c.getColumnIndex("sum")), 0.001);
        c.close();
    }
}
