package com.motorola.loop.utils;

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
}
