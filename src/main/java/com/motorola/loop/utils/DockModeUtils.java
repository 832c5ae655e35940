package com.motorola.loop.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

public class DockModeUtils {
    /**
     * Screen diagonal in inches.
     */
    public static double MOTO_360_SCREEN_DIAGONAL_SIZE_INCHES = 2.0274951062618953;
    public static int SCREEN_WIDTH_PIXELS;
    public static int SCREEN_HEIGHT_PIXELS;
    public static double SCREEN_SCALE_FACTOR;
    public static boolean IS_WEATHER_ENABLED = false;
 


     // Colors for the ring (static and ambient)
     public static final int ringColors[] = {

             0xFF00AEC7,    // Light blue
             0xFFF4364C,    // Red
             0xFF1EBC4A,    // Green
             0xFFDB4BCD,    // Purple
             0xFFFFCE24,    // Yellow
     };
     /**
      * Same order as ringColors, so one index picks the same hue for the static and ambient ring.
      */
     public static final int ambientRingColors[] = {
             0xFF00FFFF,    // Cyan
             0xFFFF0000,    // Red
             0xFF00FF00,    // Green
             0xFFFF00FF,    // Magenta
             0xFFFFFF00,    // Yellow
     };
     
     static {
         SCREEN_WIDTH_PIXELS = 0;
         SCREEN_HEIGHT_PIXELS = 0;
         SCREEN_SCALE_FACTOR = 1.0;
         // Assigning a field declared further down is legal here. An initializer added at its
         // declaration would run after this block and replace 1.0f.
         sPixelDensity = 1.0f;
     }

     public static float sPixelDensity;
     
     private static boolean initFlag;

     /**
      * Reads the screen size and density once; later calls do nothing.
      */
     public static void init(Context context) {
         if (initFlag) {
             return;
         }
         DisplayMetrics dm = context.getResources().getDisplayMetrics();
         SCREEN_WIDTH_PIXELS = dm.widthPixels;
         SCREEN_HEIGHT_PIXELS = dm.heightPixels;
         sPixelDensity = dm.density;
         // The ratio of this screen's diagonal (in inches) to the reference screen's.
         double diagonal = Math.sqrt(Math.pow(dm.widthPixels / (double) dm.xdpi, 2)
                 + Math.pow(dm.heightPixels / (double) dm.ydpi, 2));
         SCREEN_SCALE_FACTOR = diagonal / MOTO_360_SCREEN_DIAGONAL_SIZE_INCHES;
         initFlag = true;
     }

     /** dp to whole pixels at the density read by init(). */
     public static int dpToPixel(int dp) {
         return Math.round(dp * sPixelDensity);
     }

     /** The horizontal centre of the screen, in pixels. */
     public static int getScreenMidPoint() {
         return SCREEN_WIDTH_PIXELS / 2;
     }

     /** Scales a length laid out for the reference screen to this screen's size. */
     public static int scaleToScreenDiagonalSize(int pixels) {
         return (int) Math.round(pixels * SCREEN_SCALE_FACTOR);
     }

     /** Index into ringColors of the dock ring colour (default preferences, "dock_mode_ring_color"). */
     public static int getDockRingColorIndex(Context context) {
         return PreferenceManager.getDefaultSharedPreferences(context)
                 .getInt(PREF_RING_COLOR, 0);
     }

     public static void saveDocRingColorIndex(int index, Context context) {
         PreferenceManager.getDefaultSharedPreferences(context).edit()
                 .putInt(PREF_RING_COLOR, index).commit();
     }

     /** "ON" or "OFF": whether the dock screen shows the weather. Off until turned on. */
     public static String getWeatherState(Context context) {
         return PreferenceManager.getDefaultSharedPreferences(context)
                 .getString(PREF_WEATHER_STATE, "OFF");
     }

     public static void saveWeatherState(String state, Context context) {
         PreferenceManager.getDefaultSharedPreferences(context).edit()
                 .putString(PREF_WEATHER_STATE, state).commit();
     }

     /** "FAHRENHEIT" or "CELSIUS", Fahrenheit until changed. */
     public static String getWeatherUnitsText(Context context) {
         return PreferenceManager.getDefaultSharedPreferences(context)
                 .getString(PREF_WEATHER_UNIT, "FAHRENHEIT");
     }

     public static void saveWeatherUnit(String unit, Context context) {
         PreferenceManager.getDefaultSharedPreferences(context).edit()
                 .putString(PREF_WEATHER_UNIT, unit).commit();
     }

     private static final String PREF_RING_COLOR = "dock_mode_ring_color";
     private static final String PREF_WEATHER_STATE = "dock_mode_weather_state";
     private static final String PREF_WEATHER_UNIT = "dock_mode_weather_unit";
}
