/*
 * Maps a watch face identifier to its editor fragment. Five fixed identifiers get dedicated
 * editors, any other face DeviceWatchSettingPreference treats as default gets the basic editor,
 * and anything else returns null.
 */
package com.motorola.loop.plugin;

public class EditorFactory {

    public static EditorFragment createEditor(final String wf) {
        if (wf.contentEquals("custom")) {
            return new SpecialEditorFragment();
        } else if (wf.contentEquals("dials4")) {
            return new DialFourEditorFragment();
        } else if (wf.contentEquals("minimal3")) {
            return new MinimalThreeEditorFragment();
        } else if (wf.contentEquals("minimal2")) {
            return new MinimalTwoEditorFragment();
        } else if (wf.contentEquals("sport")) {
            return new SportEditorFragment();
        } else if (DeviceWatchSettingPreference.isDefaultWatchFace(wf)) {
            return new BasicEditorFragment();
        }
        // Callers must handle null for unknown faces.
        return null;
    }

}
