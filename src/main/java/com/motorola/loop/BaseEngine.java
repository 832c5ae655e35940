package com.motorola.loop;

/**
 * Shared by the phone and watch engines: a pending face reload that settings screens and actors
 * can request and the engine performs on its next update().
 */
public class BaseEngine {
    public static boolean mNeedUpdateWatchFace = false;
    public static String mUpdateWatchFaceName;
}
