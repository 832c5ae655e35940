package com.motorola.loop.plugin;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.motorola.loop.R;

import java.util.TimeZone;

/**
 * Allows re-usable ArrayAdapter for components that require it
 * The ArrayAdapter is based on world city data found in the string array resources
 *
 */
public class WorldTimeArrayAdapter extends ArrayAdapter<WorldTimeInfo> {

    /**
     * Stays 0 until setSelectedCityName finds a match, and keeps its old value when nothing
     * matches.
     */
    private int mSelectedIndex;

    public WorldTimeArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        init(context);
    }

    //init single time
    private void init(Context context) {

        Resources res = context.getResources();

        // These four arrays are parallel and read by the same index. Each must be at least as long
        // as timeZoneIDs, which sets the loop count.
        String[] shortIDs = res.getStringArray(R.array.city_names); //TimeZone short IDs ("EST")
        String[] shortCityName = res.getStringArray(R.array.city_names_short); //Short Cities Names ("New York")
        String[] longCityName = res.getStringArray(R.array.city_names_long); //Long City Names ("New York City")
        String[] timeZoneIDs = res.getStringArray(R.array.timezone_names); //TimeZone long IDs ("America/New_York")

        for (int i = 0; i < timeZoneIDs.length; ++i) {

            String id = timeZoneIDs[i];
            // An unrecognised id yields GMT, so the entry shows "GMT +0".
            TimeZone tz = TimeZone.getTimeZone(id);

            String city = longCityName[i];
            // Raw offset ignores daylight saving. Integer division truncates toward zero, so
            // -12600000 ms gives hour -3 and minute -30. abs() below then prints "-3:30". A +5:30
            // zone prints "+5:30".
            int hour = tz.getRawOffset() / 3600000;
            int minute = (tz.getRawOffset() / 60000) % 60;
            String offset = String.valueOf(hour);
            // Zero and positive hours get an explicit "+". Negative hours already carry "-".
            if (hour >= 0) {
                offset = "+" + hour;
            }
            if (minute != 0) {
                offset = offset + ":" + Math.abs(minute);
            }

            //reference to a class WorldTimeInfo
            WorldTimeInfo info = new WorldTimeInfo(city + ", GMT " + offset, i,
                    shortIDs[i], shortCityName[i], longCityName[i], timeZoneIDs[i]);

            add(info);
        }

        // After sorting, positions no longer match resource order. WorldTimeInfo.Index keeps the
        // original index.
        sort(WorldTimeInfo.comp);
    }

    //Shows the display text of each entry
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.select_dialog_singlechoice_holo, null);
        }

        //reference to class containing info
        WorldTimeInfo info = getItem(position);

        TextView tv = (TextView) v.findViewById(android.R.id.text1);

        if (info != null && tv != null) {
            tv.setText(info.Display);
        }

        return v;
    }

    //Populates mSelectedIndex - stores index of entry selected by user
    public void setSelectedCityName(String timeZoneID) {

        int count = getCount();

        for (int i = 0; i < count; ++i) {
            WorldTimeInfo info = getItem(i);
            // Matches on ShortID, not on the city name, and stops at the first hit.
            if (info.ShortID.contentEquals(timeZoneID)) {
                mSelectedIndex = i;
                break;
            }
        }
    }

    //Returns the index of the most recently selected entry by the user
    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * The index is a position in the sorted list.
     */
    public String getSelectedShortId(int index) {
        WorldTimeInfo info = getItem(index);
        return (info.ShortID);
    }
}
