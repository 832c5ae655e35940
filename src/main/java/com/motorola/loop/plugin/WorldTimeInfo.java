package com.motorola.loop.plugin;

import java.util.Comparator;

/**
 * Helper Class used to keep track of world cities data
 *
 */
public class WorldTimeInfo {

    public String Display;       // City Name, TimeZone ("New York City, GMT -5")
    public String ShortID;       //TimeZone short IDs ("EST")
    public String ShortCityName; //Short Cities Names ("New York")
    public String LongCityName;  //Long City Names ("New York City")
    public String TimeZoneID;    //TimeZone long IDs ("America/New_York")
    /**
     * Position in the resource arrays before the adapter sorted the entries.
     */
    public int Index;            //Index

    //Comparator sorts on the display value
    public static final Comparator<WorldTimeInfo> comp = new Comparator<WorldTimeInfo>() {
        // Case-sensitive String order on Display, so entries sort by long city name first.
        public int compare(WorldTimeInfo e1, WorldTimeInfo e2) {
            return e1.Display.toString().compareTo(e2.Display.toString());
        }
    };

    WorldTimeInfo(String d, int i, String shortId, String shortCityName, String longCityName, String timeZoneID) {
        Display = d;
        Index = i;
        ShortID = shortId;
        ShortCityName = shortCityName;
        LongCityName = longCityName;
        TimeZoneID = timeZoneID;
    }
}
