/*
 * Formats dates and times for the watch faces and answers two layout questions. showDate decides
 * from the face description whether a date is drawn, falling back to the actor's "default_on"
 * argument. dials2DateAdjust returns a bit set of layout tweaks for the default language. The
 * create methods switch 'h' and 'k' to match the device's 12- or 24-hour setting. They then format
 * a Calendar (now, when none is passed) in an optional time zone and upper-case the result unless
 * told not to.
 */
package com.motorola.loop.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.motorola.loop.Constants;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.actors.Actor;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Bit flags combined in the value from dials2DateAdjust; a caller tests them with &.
     */
    public static int DATE_ADJUST_SIZE = 0x01;
    public static int DATE_ADJUST_POSITION = 0x10;
    
    /**
     * SHOW always gives true; UNDEFINED gives true only when the actor's "default_on" argument is
     * exactly "true"; any other setting gives false.
     */
    public static boolean showDate(Actor.ActorParams par, WatchFaceDescription wfDescription) {
        boolean showDate = false;
        Constants.Date descShow = wfDescription.date;
        if(descShow == Constants.Date.SHOW) {
            showDate = true;
        }else if(descShow == Constants.Date.UNDEFINED) {
            String defaultOn = par.args.get("default_on");
            if("true".equals(defaultOn)) {
                showDate = true;
            }
        }
        
        return showDate;
    }
    
    public static int dials2DateAdjust() {
        int ret = 0;
        String lang = Locale.getDefault().getLanguage();
        // Flags are ORed, so the result is 0, 0x01 or 0x10; e.g. German gives 0x01, Japanese 0x10,
        // English 0.
        if("de".equals(lang) || "ru".equals(lang)) {
            ret |= DATE_ADJUST_SIZE;
        }
        if("ja".equals(lang) || "ko".equals(lang)) {
            ret |= DATE_ADJUST_POSITION;
        }
        
        return ret;
    }
    
  //create date string only by date format
    public static String createDateString(Context context, String format) {

      return createDateString(context, format, null, null, true);
    }


    public static String createDateString(Context context, String format, Calendar cal, TimeZone timeZone) {
        return createDateString(context, format, cal, timeZone, true);

    }


    public static String createDateString(Context context, String format, Calendar cal, TimeZone timeZone, boolean bAllUpper) {
      String dateFormat;
      // 'h' is the 12-hour field and 'k' the 24-hour one, so "h:mm" becomes "k:mm" when the device
      // uses 24-hour time.
      if (android.text.format.DateFormat.is24HourFormat(context)) {

          dateFormat = format.replace('h', 'k');
      } else {

          dateFormat = format.replace('k', 'h');
      }

      Locale currLocale = Locale.getDefault();
      // Outside the China locale the pattern is treated as a skeleton and reordered for the
      // locale; the China locale keeps the pattern as given.
      if (!currLocale.equals(Locale.CHINA)) {

          dateFormat = android.text.format.DateFormat.getBestDateTimePattern(currLocale, dateFormat);
      }

      if (cal == null) {

          cal = Calendar.getInstance();

      } else {

          if (timeZone != null) {

              // Copied before the zone is set so the caller's Calendar keeps its own zone.
              cal = (Calendar) cal.clone();
          }
      }

      if (timeZone != null) {

          cal.setTimeZone(timeZone);
      }

      String ret;
      if (bAllUpper) {

          ret = android.text.format.DateFormat.format(dateFormat, cal).toString().toUpperCase(currLocale);
      } else {

          ret = android.text.format.DateFormat.format(dateFormat, cal).toString();
      }

      return ret;

    }

    /*
     * Create time string by the given pattern
     */
    public static String createTimeString(Context context, String format) {

        return createTimeString(context, format, null, null, true);
    }

    public static String createTimeString(Context context, String format, Calendar cal, TimeZone timeZone) {

        return createTimeString(context, format, cal, timeZone, true);
    }


    /**
     * Same steps as createDateString except that the pattern is not localised, so its fields stay
     * in the order given.
     */
    public static String createTimeString(Context context, String format, Calendar cal, TimeZone timeZone, boolean bAllUpper) {
        String dateFormat;
        if (android.text.format.DateFormat.is24HourFormat(context)) {

            dateFormat = format.replace('h', 'k');
        } else {

            dateFormat = format.replace('k', 'h');
        }

        Locale currLocale = Locale.getDefault();
        if (cal == null) {

            cal = Calendar.getInstance();

        } else {

            if (timeZone != null) {

                cal = (Calendar) cal.clone();
            }
        }

        if (timeZone != null) {

            cal.setTimeZone(timeZone);
        }

        String ret;
        if (bAllUpper) {

            ret = android.text.format.DateFormat.format(dateFormat, cal).toString().toUpperCase(currLocale);
        } else {

            ret = android.text.format.DateFormat.format(dateFormat, cal).toString();
        }

        return ret;

    }
}
