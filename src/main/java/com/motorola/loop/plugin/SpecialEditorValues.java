/*
 * Holds a set of editor selections as public int, boolean and String fields. It gives them value
 * equality and a string form that lists the field values. The two fields with non-zero starting
 * values are brightness and the three select indices.
 */
package com.motorola.loop.plugin;

public class SpecialEditorValues
{
    public int themeIndex;
    public int brightness = 141;
    public int handStyleIndex;
    public int hourMarksIndex;
    public int accentColor;
    public int accentColorIndex;
    public int photoSelectIndex;
    public String selectedImageUri;
    /**
     * The hour, minute and second select indices start at -1, while the other int fields start at
     * 0.
     */
    public int hourSelectIndex = -1;
    public int minuteSelectIndex = -1;
    public int secondSelectIndex = -1;
    public boolean showDate;

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (this == other) {
            return true;
        }
        if (!(other instanceof SpecialEditorValues)) {
            return false;
        }
        final SpecialEditorValues options = (SpecialEditorValues)other;
        // accentColor and selectedImageUri are not compared, so two instances that differ only in
        // those fields are equal.
        result = themeIndex == options.themeIndex &&
        brightness == options.brightness &&
        handStyleIndex == options.handStyleIndex &&
        hourMarksIndex == options.hourMarksIndex &&
        accentColorIndex == options.accentColorIndex &&
        photoSelectIndex == options.photoSelectIndex &&
        hourSelectIndex == options.hourSelectIndex &&
        minuteSelectIndex == options.minuteSelectIndex &&
        secondSelectIndex == options.secondSelectIndex &&
        showDate == options.showDate;
        return result;
    }

    @Override
    public String toString() {
       // Lists every field except accentColor; selectedImageUri prints as null when it is unset.
       String str = "{ themeIndex:" + themeIndex;
       str += "  brightness:" + brightness;
       str += "  handStyleIndex:" + handStyleIndex;
       str += "  hourMarksIndex:" + hourMarksIndex;
       str += "  accentColorIndex:" + accentColorIndex;
       str += "  photoSelectIndex:" + photoSelectIndex;
       str += "  hourSelectIndex:" + hourSelectIndex;
       str += "  minuteSelectIndex:" + minuteSelectIndex;
       str += "  secondSelectIndex:" + secondSelectIndex;
       str += "  showDate:" + showDate;
       str += "  selectedImageUri:" + selectedImageUri;
       str += "}";
       return str;
    }
}
