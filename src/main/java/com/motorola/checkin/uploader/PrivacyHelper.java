/*
 * Works out which privacy categories the user has allowed, turns them into one whitelist profile
 * (process tags, event tags with values, kernel tags and three log-upload flags) and hands that
 * profile to the checkin configuration. reconfigurePrivacy sets the starting state. On production
 * devices it restores the last bitfield and profile stored under the privacy.configured keys, or
 * falls back to OTA-only; development devices get a default profile and bitfield -1. Each
 * category's profile is read from config keys under blur.service.checkin.privacy.<name>, and
 * several are merged with PrivProfileSettings.combine. After a change the profile goes to the
 * config, then every data source is reconfigured, then the result is stored, and onChange also
 * broadcasts the new bitfield.
 */
package com.motorola.checkin.uploader;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.data.gcs.protobuf.CommonProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The <code>PrivacyHelper</code> class determines the user's configured privacy settings
 * and applies the matching checkin privacy profile.
 */
public class PrivacyHelper extends ContentObserver {

    /**
     * Builds a parenthesised, comma-separated list of every Privacy name in single quotes, in
     * ordinal order, e.g.
     * ('privacy_ota_update','privacy_support_device',...,'privacy_droid_blast'). A comma is added
     * only while more constants remain, so there is no trailing comma.
     */
    private static String buildQueryString(){
        String str = new String("(");
        Set<Privacy> elements = EnumSet.allOf(Privacy.class);
        Iterator<Privacy> it = elements.iterator();
        while (it.hasNext()) {
            Privacy el = it.next();
            str += "'"+el.toString()+"'";
            if(it.hasNext()) {
                str+=",";
            }
        }
        str += ")";
        return str;
    }

    private IBcsPlatform.Logger Log;
    private IBcsConfig _config;
    private Context _context;
    private IBcsPlatform _platform;
    /**
     * Bitfield of the enabled categories, with bit n for the Privacy constant whose ordinal is n.
     * The value -1 has every bit set and is used for development devices.
     */
    private long _currentPrivBitField;
    /**
     * Combined profile for the enabled categories; null until reconfigurePrivacy or onChange
     * builds or restores one.
     */
    private PrivProfileSettings _currentPrivSettings;

    private MotorolaSettings _motSettings;
    private String _privQueryStrings;
    /**
     * Enabled categories. The field is final, so it is cleared and refilled in place, and both
     * getPrivacyBitField and getEnabledProfilesAsStrings read it.
     */
    private final EnumSet<Privacy> _currentPrivacyEnum;

    public PrivacyHelper(IBcsPlatform platform, IBcsConfig config)
    {
        // The ContentObserver is created without a Handler.
        super(null);
        _platform = platform;
        _config = config;
        Log = platform.getLogger();
        _context = platform.getAppContext();
        if(_motSettings != null) {
            registerObservers();
        } else {
            Log.e("CWCheckin", "PrivacyHelper() cannot find MotorolaSettings!");
        }
        _privQueryStrings = buildQueryString();
        // Starts empty, so getPrivacyBitField returns 0 until reconfigurePrivacy fills the set.
        _currentPrivacyEnum = EnumSet.noneOf(Privacy.class);

        _currentPrivSettings = null;
    }

    public void registerObservers() {
    }
    public void reconfigurePrivacy() {

        // Only production devices honour privacy selections; every other device type takes the
        // else branch and gets a default profile with every bit set.
        if(_config.deviceType() == CommonProtocol.DeviceType.PRODUCTION) {
            Log.d("CWCheckin", "PrivacyHelper.reconfigurePrivacy()");
            // read the users privacy toggles
            if(_motSettings != null && readPrivacy()) {
                Log.d("CWCheckin", "PrivacyHelper.reconfigurePrivacy() READING TOGGLES");
                // read what settings are now enabled and update them
                _currentPrivBitField = getPrivacyBitField();
                updatePrivacyProfile(_currentPrivBitField, getEnabledProfilesAsStrings());
            } else {
                // read the bitfield from prefs and set the configuration
                long bitField = getPrivBitFieldFromPrefs();
                // Restore path: a -1 from getPrivBitFieldFromPrefs or a null from
                // getPrivConfigFromPrefs means that stored value is missing or unreadable.
                PrivProfileSettings privSetting = getPrivConfigFromPrefs();
                // Both the stored bitfield and the stored profile are required. A stored -1, which
                // is what a development device persists, counts as missing and leads to the
                // OTA-only fallback.
                if(bitField != -1 && privSetting != null) {
                    // set the prefs specified bitfield
                    _currentPrivBitField = bitField;
                    _currentPrivacyEnum.clear();
                    // Rebuilds the enabled set from the bitfield so getEnabledProfilesAsStrings
                    // and getPrivacyBitField agree with the restored value; e.g. 3 gives
                    // privacy_ota_update and privacy_support_device.
                    _currentPrivacyEnum.addAll(getPrivEnumFromBitfield(_currentPrivBitField));
                    // set the prefs specified configuration
                    _config.updatePrivacyProfile(_currentPrivBitField, privSetting);
                    _currentPrivSettings = privSetting;
                } else {
                    // fall back to OTA only - cuz we failed to read toggles or configuration from prefs!!!!
                    Log.d("CWCheckin", "PrivacyHelper.reconfigurePrivacy() setting to OTA cuz we failed");
                    // Fallback: only privacy_ota_update stays enabled, so the bitfield becomes 1
                    // and the profile is built from the privacy_ota_update keys alone.
                    _currentPrivacyEnum.removeAll(EnumSet.allOf(Privacy.class));
                    _currentPrivacyEnum.add(Privacy.privacy_ota_update);
                    _currentPrivBitField = getPrivacyBitField();
                    updatePrivacyProfile(_currentPrivBitField, getEnabledProfilesAsStrings());
                }
            }
        } else {
            // this is DEVELOPMENT
            // choose to ignore privacy
            _currentPrivSettings = new PrivProfileSettings();
            // -1 has every bit set, so getPrivEnumFromBitfield(-1) would yield all seven
            // categories; the new profile keeps its constructor defaults.
            _currentPrivBitField = -1;
        }

        // The config gets the new profile first so that updateDataSources, which passes
        // _platform.getConfig() to each source, sees it. The result is then stored under the
        // configured keys for the next start.
        notifyBcsConfig();

        updateDataSources();

        storeCurrentSettings(_currentPrivBitField, _currentPrivSettings);
    }

    /**
     * Inverse of getPrivacyBitField: a constant is included when the bit at its ordinal is set,
     * tested with a long shift. Example: 5 (binary 101) gives privacy_ota_update and
     * privacy_help_improve_products, 0 gives an empty set, and bits above ordinal 6 are ignored.
     */
    EnumSet<Privacy> getPrivEnumFromBitfield(long bitField) {
        EnumSet<Privacy> elements = EnumSet.allOf(Privacy.class);
        EnumSet<Privacy> includedEl = EnumSet.noneOf(Privacy.class);
        Iterator<Privacy> it = elements.iterator();
        while (it.hasNext()) {
            Privacy el = it.next();
            long ord = ((long)1)<<el.ordinal();
            if((bitField & ord) == ord) {
                includedEl.add(el);
            }
        }
        return includedEl;
    }

    /**
     * Persists the bitfield as a decimal string, the profile's three tag strings, and its three
     * flags as "1" or "0", under the same keys that getPrivBitFieldFromPrefs and
     * getPrivConfigFromPrefs read. The misc flag goes under the misc_tags key. Any exception, such
     * as from a null settings argument, is logged and the keys after the failing one are not
     * written.
     */
    private void storeCurrentSettings(long bitField, PrivProfileSettings settings) {
        try {
            //for development and production the keys are same
            String bitFieldStr = String.valueOf(bitField);
            _config.setConfigValue("blur.service.checkin.privacy.configured.bitfield", bitFieldStr);
            _config.setConfigValue("blur.service.checkin.privacy.configured.event_tags", settings.getWlEventTagsString());
            _config.setConfigValue("blur.service.checkin.privacy.configured.process_tags", settings.getWlProcessTagsString());
            _config.setConfigValue("blur.service.checkin.privacy.configured.kernel_tags", settings.getWlKernelTagsString());
            _config.setConfigValue("blur.service.checkin.privacy.configured.crash_log", (settings.mCrashLogsEnabled == true) ? "1" : "0");
            _config.setConfigValue("blur.service.checkin.privacy.configured.misc_tags", (settings.mMiscLogsEnabled == true) ? "1" : "0");
            _config.setConfigValue("blur.service.checkin.privacy.configured.kernel_log", (settings.mKernelLogsEnabled == true) ? "1" : "0");
        } catch(Exception e) {
            Log.e("CWCheckin", "PrivacyHelper.storeCurrentSettings failed!", e);
        }
    }

    /**
     * Returns the stored bitfield, or -1 when the key is absent or its value is not a valid long;
     * callers treat -1 as not stored.
     */
    private long getPrivBitFieldFromPrefs() {
        long bitField = -1;
        try {
            //for development and production the keys are same
            String s = _config.getConfigValue("blur.service.checkin.privacy.configured.bitfield");
            if(s == null) {
                Log.d("CWCheckin", "PrivacyHelper.getPrivBitFieldFromPrefs failed to read priv bitfield!");
                return bitField;
            }
            bitField = Long.parseLong(s);
        } catch(Exception e) {
            Log.e("CWCheckin", "PrivacyHelper.getPrivBitFieldFromPrefs failed!", e);
        }
        return bitField;
    }

    /**
     * Reads the six stored values in a fixed order and returns null as soon as one is absent or a
     * flag is not an integer; a flag is true for any non-zero value. A stored empty tag string
     * leaves the constructor default in place, because the setters ignore empty input.
     */
    private PrivProfileSettings getPrivConfigFromPrefs() {

        String s;
        PrivProfileSettings privSettings = new PrivProfileSettings();

        try {
            //for development and production the keys are same
            s = _config.getConfigValue("blur.service.checkin.privacy.configured.event_tags");
            if(s == null) {
                Log.v("CWCheckin", "PrivacyHelper.loadPrivConfigFromPrefs failed to read setting .. bailing");
                privSettings = null;
            } else {
                privSettings.setWlEventTags(s);
                s = _config.getConfigValue("blur.service.checkin.privacy.configured.process_tags");
                if(s == null) {
                    Log.v("CWCheckin", "PrivacyHelper.loadPrivConfigFromPrefs failed to read setting .. bailing");
                    privSettings = null;
                } else {
                    privSettings.setWlProcessTags(s);
                    s = _config.getConfigValue("blur.service.checkin.privacy.configured.kernel_tags");
                    if(s == null) {
                        Log.v("CWCheckin", "PrivacyHelper.loadPrivConfigFromPrefs failed to read setting .. bailing");
                        privSettings = null;
                    } else {
                        privSettings.setWlKernelTags(s);
                        s = _config.getConfigValue("blur.service.checkin.privacy.configured.crash_log");
                        if(s == null) {
                            Log.v("CWCheckin", "PrivacyHelper.loadPrivConfigFromPrefs failed to read setting .. bailing");
                            privSettings = null;
                        } else {
                            // Integer.parseInt throws on a non-numeric value, and the catch below
                            // turns that into a null result.
                            privSettings.mCrashLogsEnabled = (Integer.parseInt(s) != 0) ? true: false;
                            s = _config.getConfigValue("blur.service.checkin.privacy.configured.misc_tags");
                            if(s == null) {
                                Log.v("CWCheckin", "PrivacyHelper.loadPrivConfigFromPrefs failed to read setting .. bailing");
                                privSettings = null;
                            } else {
                                privSettings.mMiscLogsEnabled = (Integer.parseInt(s) != 0) ? true: false;
                                s = _config.getConfigValue("blur.service.checkin.privacy.configured.kernel_log");
                                if(s == null) {
                                    Log.v("CWCheckin", "PrivacyHelper.loadPrivConfigFromPrefs failed to read setting .. bailing");
                                    privSettings = null;
                                } else {
                                    privSettings.mKernelLogsEnabled = (Integer.parseInt(s) != 0) ? true: false;
                                }
                            }
                        }
                    }
                }
            }
            return privSettings;
        } catch(Exception e) {
            Log.e("CWCheckin", "PrivacyHelper.loadPrivConfigFromPrefs failed!", e);
        }
        return null;
    }

    /**
     * Names of the enabled categories in ordinal order, which is also the order in which
     * getPrivacyProfile merges them.
     */
    public List<String> getEnabledProfilesAsStrings() {
        List<String> retList = new ArrayList<String>();
        for (Privacy value : _currentPrivacyEnum) {
            retList.add(value.toString());
        }
        return retList;
    }

    /**
     * Names of all seven categories in ordinal order; onChange logs this list.
     */
    public List<String> getAllProfilesAsStrings() {
        List<String> retList = new ArrayList<String>();
        for (Privacy value : EnumSet.allOf(Privacy.class)) {
            retList.add(value.toString());
        }
        return retList;
    }

    /**
     * Reconfigures every data source from the platform config, so it must run after
     * notifyBcsConfig has pushed the new profile.
     */
    private void updateDataSources(){
        IBcsDS[] dss = _platform.getDataSources();
        for(IBcsDS ds: dss) {
            ds.configure(_platform.getConfig());
        }
    }

    /**
     * Sets bit n for each enabled constant with ordinal n; e.g. {privacy_ota_update,
     * privacy_smart_actions} gives 1 | 16 = 17, and an empty set gives 0.
     */
    public long getPrivacyBitField() {
        long r = 0;
        for(Privacy privacy: _currentPrivacyEnum) {
            r |= 1<<privacy.ordinal();
        }
        return r;
    }


    /**
     * Returns false, so reconfigurePrivacy takes its stored-settings path and onChange returns
     * before comparing bitfields.
     */
    private boolean readPrivacy() {
        return false;
    }

    /**
     * Development devices are ignored. Otherwise the enabled set is re-read and its bitfield
     * compared with _currentPrivBitField, and only a different value triggers the rebuild, config
     * push, data source reconfiguration, broadcast and store.
     */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Log.d("CWCheckin", "PrivacyHelper.onChange(): "+selfChange);
        if(_config.deviceType() == CommonProtocol.DeviceType.DEVELOPMENT) {
            Log.v("CWCheckin", "PrivacyHelper.onChange(): device type is DEVELOPMENT so don't do anything..");
            return;
        }
        // re-read all privacy settings and their lists
        if(readPrivacy() == false) {
            Log.e("CWCheckin", "PrivacyHelper.onChange(): failed to read privacy settings! bailing out - no change to checkin config.");
            return;
        }
        // notice the bit vector
        long newBitField = getPrivacyBitField();
        // if its different from what we have then:
        if(newBitField != _currentPrivBitField){

            // if it has changed, actually update checkin privacy settings
            if(updatePrivacyProfile(newBitField, getEnabledProfilesAsStrings()) == false) {
                Log.e("CWCheckin", "PrivacyHelper.onChange(): failed to re-configure with new settings! bailing out - no change to checkin config.");
                return;
            } else {
                // The stored bitfield is updated only after the profile was built. A failed
                // rebuild therefore keeps both the old bitfield and the old profile, and the next
                // change is compared against the old value.
                _currentPrivBitField = newBitField;
            }

            // notify the config of changes
            notifyBcsConfig();

            // re-config data sources
            updateDataSources();
            // notify consumers of the new privacy bit-field
            notifyAppsOfPrivChange();

            // store changes
            storeCurrentSettings(_currentPrivBitField, _currentPrivSettings);


        } else {
            // if the bit vector DOES NOT CHANGE, leave everything as is
            Log.v("CWCheckin", "PrivacyHelper.onChange(): no actual change to privacy settings, bailing out without touching anything...");
        }

        // Logged whether or not anything changed.
        List<String> tmp = getEnabledProfilesAsStrings();
        Log.v("CWCheckin", "PrivacyHelper.onChange() enabled privacy: "+tmp.toString());
        tmp = getAllProfilesAsStrings();
        Log.v("CWCheckin", "PrivacyHelper.onChange() all privacy: "+tmp.toString());

    }

    /**
     * Broadcasts the current bitfield as a decimal string extra. It reads _currentPrivBitField, so
     * onChange updates that field before calling it.
     */
    private void notifyAppsOfPrivChange() {
        Intent privChangeIntent = new Intent("com.motorola.blur.service.blur.Actions.PRIVACY_SELECTION_CHANGE");
        String bitFieldStr = String.valueOf(_currentPrivBitField);
        privChangeIntent.putExtra("com.motorola.cce.Actions.KEY_EXTRA", bitFieldStr);
        BSUtils.sendBroadcast(_context, privChangeIntent);
        Log.v("CWCheckin", "PrivacyHelper.notifyAppsOfPrivChange() notify apps of new privacy bit-field: "+ bitFieldStr);
    }


    /**
     * Each constant's ordinal is its bit position in the privacy bitfield (privacy_ota_update is
     * bit 0, privacy_droid_blast bit 6), and its name is the profile name in the config keys.
     * Reordering or renaming constants therefore changes the meaning of stored bitfields and which
     * keys are read.
     */
    public static enum Privacy {privacy_ota_update,
        privacy_support_device,
        privacy_help_improve_products,
        privacy_always_on_voice,
        privacy_smart_actions,
        privacy_smart_notifications_chrome,
        privacy_droid_blast}


    /**
     * Whitelist profile for one category or for a merge of several. Each tag list is kept twice,
     * as a cached string and as a parsed set or map. The setters fill both, combine merges the
     * collections and nulls the caches, and the get*String methods rebuild a null cache from the
     * collections.
     */
    protected class PrivProfileSettings {
        CommonProtocol.DeviceType deviceType;

        private String mWlProcessTags;
        private String mWlEventTags;
        private String mWlKernelTags;
        Set<String> mWlKernelTagsSet;
        Set<String> mWlProcessTagsSet;
        HashMap<String, Set<String>> mWlEventTagsMap;


        public boolean mMiscLogsEnabled;
        public boolean mCrashLogsEnabled;
        public boolean mKernelLogsEnabled;



        /**
         * Only the string caches get defaults: no process tags, event tags "." and a fixed list of
         * kernel tag numbers. The sets and the map start empty and are filled only by the setters,
         * and all three log flags start enabled.
         */
        PrivProfileSettings() {
            deviceType = CommonProtocol.DeviceType.PRODUCTION;

            mWlKernelTagsSet = new HashSet<String>();
            mWlProcessTagsSet = new HashSet<String>();
            mWlEventTagsMap = new HashMap<String, Set<String>> ();

            mWlProcessTags = "";
            mWlEventTags = ".";
            mWlKernelTags = "3000,3100,50020,50021,50022,50023,50024,50025,50100,50101,50102,50103,50104,2722,2723,2728,2730,30008,30011,30015,30016,30017,30023,31000,75000,75001,75002,40000,1000100,1000101,1000110,1000111,1000200,1040000";

            // by default allow kernel, crash and misc logs upload
            mKernelLogsEnabled = true;
            mCrashLogsEnabled = true;
            mMiscLogsEnabled = true;

        }
        /**
         * Null or empty input is ignored and keeps the current values. Otherwise the cache holds
         * the trimmed string, while the set is built by splitting the argument as given on commas;
         * e.g. "a,b" gives {"a","b"}.
         */
        public synchronized void setWlProcessTags(String tagString) {
            if(tagString == null || tagString.equals("")) {
                return;
            }

            mWlProcessTagsSet.clear();
            mWlProcessTags = trimSpaces(tagString);
            String[] tagsArray = tagString.split(",");
            mWlProcessTagsSet.addAll(Arrays.asList(tagsArray));
        }
        // format is: event_tag1:event_value1:evt_value2:,event_tag2,event_tag3,event_tag4,
        public synchronized void setWlEventTags(String tagString) {
            if(tagString == null || tagString.equals("")) {
                return;
            }

            // Replaces the map: each comma-separated entry becomes a key holding the
            // colon-separated values after it. For example, "t1:v1:v2,t2" gives {t1=[v1, v2],
            // t2=[]}, and the default "." gives {.=[]}.
            mWlEventTagsMap.clear();
            mWlEventTags = trimSpaces(tagString);
            String[] tagsArray = tagString.split(",");
            addTagsAndEvents(mWlEventTagsMap, tagsArray);
            Log.v("CWCheckin", "mWlEventTagsMap - initialzed to: " + mWlEventTagsMap.toString());
        }
        /**
         * Same rules as setWlProcessTags, applied to the kernel tag set.
         */
        public synchronized void setWlKernelTags(String tagString) {
            if(tagString == null || tagString.equals("")) {
                return;
            }

            mWlKernelTagsSet.clear();
            mWlKernelTags = trimSpaces(tagString);
            String[] tagsArray = tagString.split(",");
            mWlKernelTagsSet.addAll(Arrays.asList(tagsArray));
        }
        /**
         * Returns the live set, not a copy; combine reads the other profile's collections through
         * these getters.
         */
        public synchronized Set<String> getWlProcessTagsSet() {
            return mWlProcessTagsSet;
        }
        // hierarchical structure for fast look up:
        // map from tag to list of values
        public synchronized HashMap<String, Set<String>> getWlEventTagsMap() {
            return mWlEventTagsMap;
        }
        public synchronized Set<String> getWlKernelTagsSet() {
            return mWlKernelTagsSet;
        }

        /**
         * The cache is null only after combine. It is then rebuilt by joining the set with commas
         * in the set's iteration order, which HashSet does not fix.
         */
        public synchronized String getWlProcessTagsString() {
            if(mWlProcessTags == null) {
                StringBuilder buff = new StringBuilder();
                String sep = "";
                String[] events = mWlProcessTagsSet.toArray(new String[0]);
                for(String str: events){
                    buff.append(sep);
                    buff.append(str);
                    sep = ",";
                }
                mWlProcessTags = buff.toString();
            }
            return mWlProcessTags;
        }
        /**
         * Rebuilds the string from the map with stringifyMap when combine has cleared the cache.
         */
        public synchronized String getWlEventTagsString() {
            if(mWlEventTags == null ){
                mWlEventTags = stringifyMap(mWlEventTagsMap);
            }
            return mWlEventTags;
        }
        public synchronized String getWlKernelTagsString() {
            if(mWlKernelTags == null) {
                StringBuilder buff = new StringBuilder();
                String sep = "";
                String[] events = mWlKernelTagsSet.toArray(new String[0]);
                for(String str: events){
                    buff.append(sep);
                    buff.append(str);
                    sep = ",";
                }
                mWlKernelTags = buff.toString();
            }
            return mWlKernelTags;
        }
        /**
         * Writes the map back in the setWlEventTags format: each tag followed by ":v" for each of
         * its values, with entries joined by commas. Example: {t1=[v1, v2], t2=[]} gives
         * "t1:v1:v2,t2", in hash iteration order; an empty map gives "".
         */
        private String stringifyMap(HashMap<String, Set<String>> mp) {
            StringBuilder buff = new StringBuilder();
            String sep = "";
            Iterator<Map.Entry<String, Set<String>>> it = mp.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Set<String>> pairs = it.next();
                String tag = pairs.getKey();
                buff.append(tag);
                Set<String> eventSet =  pairs.getValue();
                if(!eventSet.isEmpty()) {
                    String[] events = eventSet.toArray(new String[0]);
                    buff.append(":");
                    sep = "";
                    for(String str: events){
                        buff.append(sep);
                        buff.append(str);
                        sep = ":";
                    }
                }
                if (it.hasNext()) {
                    buff.append(",");
                }
            }
            return buff.toString();
        }

        /**
         * Merges another profile into this one as a union. Tags and values are added, and each log
         * flag ends up enabled if either side enables it. The caches are nulled so the next
         * get*String call rebuilds them from the merged collections.
         */
        public void combine(PrivProfileSettings newSettings) {
            addToMyMap(mWlEventTagsMap, newSettings.getWlEventTagsMap());
            mWlProcessTagsSet.addAll(newSettings.getWlProcessTagsSet());
            mWlKernelTagsSet.addAll(newSettings.getWlKernelTagsSet());
            mMiscLogsEnabled |= newSettings.mMiscLogsEnabled;
            mKernelLogsEnabled |= newSettings.mKernelLogsEnabled;
            mCrashLogsEnabled |= newSettings.mCrashLogsEnabled;
            mWlProcessTags = mWlEventTags = mWlKernelTags = null;
        }

        /**
         * An empty value set means the whole tag matches, so a tag that is empty on either side
         * stays or becomes empty; otherwise the value sets are unioned. Example: {t1=[a]} merged
         * with {t1=[b], t2=[]} gives {t1=[a, b], t2=[]}, while {t1=[a]} with {t1=[]} gives
         * {t1=[]}. A new tag is stored with the other map's own set object.
         */
        private void addToMyMap(HashMap<String, Set<String>> myMap, HashMap<String, Set<String>> newMap) {
            Iterator<Map.Entry<String, Set<String>>> it = newMap.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry pairs = it.next();
                String tag = pairs.getKey().toString();
                if(myMap.containsKey(tag)) {
                    // if either has a wildcard match everything, then remove your tag values
                    //  and we will match this tag anyway
                    if(myMap.get(tag).isEmpty() || newMap.get(tag).isEmpty()){
                        myMap.get(tag).clear();
                    } else {
                        myMap.get(tag).addAll(newMap.get(tag));
                    }
                } else {
                    //does not contain it, so add it whole
                    myMap.put(tag, newMap.get(tag));
                }
            }

            // The "." and "" keys are removed from the merged map.
            myMap.remove(".");
            myMap.remove("");
        }

        /**
         * Splits each entry on ':' into a tag and its values, and adds the values to any set
         * already held under that tag. "t1" gives t1 an empty set, and split drops trailing empty
         * fields, so "t1:" does too. Unlike addToMyMap, adding no values to an existing tag keeps
         * its values.
         */
        private void addTagsAndEvents(HashMap<String, Set<String>> map, String[] tagEvts) {
            for(String evtTag: tagEvts) {
                ArrayList<String> eventNameList =
                        new ArrayList<String>(Arrays.asList(evtTag.split(":")));
                String tagOnly = eventNameList.get(0);
                eventNameList.remove(0);
                if(map.containsKey(tagOnly)) {
                    map.get(tagOnly).addAll(eventNameList);
                } else {
                    map.put(tagOnly, new HashSet<String>(eventNameList));
                }
            }
        }

        /**
         * Logging form built from the parsed collections and flags, not from the string caches.
         */
        public String toString(){
            StringBuilder sb = new StringBuilder("PROCESS_TAGS:"+ mWlProcessTagsSet.toString());
            sb.append(" EVENT_TAGS: "+ mWlEventTagsMap.toString());
            sb.append(" KERNEL_TAGS: "+ mWlKernelTagsSet.toString());
            sb.append(" KERNEL_LOGS: "+ mKernelLogsEnabled);
            sb.append(" CRASH_LOGS: "+ mCrashLogsEnabled);
            sb.append(" MISC_LOGS: "+ mMiscLogsEnabled);

            return sb.toString();
        }



    }

    /**
     * Pushes the current bitfield and profile into the config; reconfigurePrivacy and onChange
     * call it before updateDataSources.
     */
    private void notifyBcsConfig() {
        _config.updatePrivacyProfile(_currentPrivBitField, _currentPrivSettings);
    }

    /*
       returns true if update was successful, or false if it failed
     */
    synchronized private boolean updatePrivacyProfile(long newBitField, List<String> profileNames) {
        // Builds the merged profile for the named categories. On failure _currentPrivSettings is
        // left unchanged and the caller keeps its old bitfield.
        PrivProfileSettings theCombinedSettings = getPrivacyProfile(profileNames);
        if(theCombinedSettings == null) {
            Log.e("CWCheckin", "PrivacyHelper.updatePrivacyProfile: failed to " +
                    "read/update privacy profile settings. Not making any changes");
            return false;
        }

        // if nothing went wrong, make the update
        // if we are initializing, overwrite DEVELOPMENT config
        _currentPrivSettings = theCombinedSettings;

        Log.v("CWCheckin", "PrivacyHelper:updatePrivacyProfile - COMBINED:  "
                + theCombinedSettings.toString());

        return true;
    }

    /**
     * The first category's settings object becomes the accumulator and later ones are merged into
     * it; e.g. [privacy_ota_update, privacy_support_device] gives the OTA settings combined with
     * the support-device settings. An empty list returns null, as does any exception, and
     * updatePrivacyProfile treats null as failure.
     */
    synchronized private PrivProfileSettings getPrivacyProfile(List<String> profileNames) {
        PrivProfileSettings theCombinedSettings = null;

        try {
            for(String s: profileNames) {
                PrivProfileSettings privSettings = getProfileSettings(s);
                if(theCombinedSettings == null) {
                    theCombinedSettings = privSettings;
                } else {
                    theCombinedSettings.combine(privSettings);
                }
                Log.v("CWCheckin", "PrivacyHelper:getPrivacyProfile for "+s+" read: "+ privSettings.toString());
            }
        } catch (Exception e) {
            // if we really threw an exception, don't make any changes!!
            Log.e("CWCheckin", "PrivacyHelper:getPrivacyProfile failed to read/update privacy" +
                    " profile settings. Not making any changes", e);
            theCombinedSettings = null;
        }

        return theCombinedSettings;
    }


    /**
     * Starts from constructor defaults and overrides them from keys under
     * blur.service.checkin.privacy.<profileName>; a null or empty name returns the defaults. A
     * missing or invalid process or event tag value means allow none, a missing kernel tag value
     * keeps the default list, and a missing flag stays enabled. A flag is enabled only when
     * greater than 0.
     */
    private PrivProfileSettings getProfileSettings(String profileName) {
        PrivProfileSettings thePrivSettings = new PrivProfileSettings();


        if(profileName != null && profileName.length() > 0) {
            try {
                // 				blur.service.checkin.privacy.[profile_name].process_tags =
                //            <process tags>...
                // 				blur.service.checkin.privacy.[profile_name].event_tags =
                //            <tag_name>, <tag_name>...
                // 				blur.service.checkin.privacy.[profile_name].kernel_tags =
                //            <tag_name>, <tag_name>...
                // 				blur.service.checkin.privacy.[profile_name].kernel_log =
                // <number, enabled if > 0>
                // 				blur.service.checkin.privacy.[profile_name].crash_log =
                // <number, enabled if > 0>
                // 				blur.service.checkin.privacy.[profile_name].misc_log =
                // <number, enabled if > 0>

                String prefix = "blur.service.checkin.privacy." + profileName;
                String trimmed = null;

                // process tags setting
                String settingName = prefix + ".process_tags";
                String s = _config.getConfigValue(settingName);
                if(s == null || s.length() <= 0) {
                    // set to allow none
                    Log.d("CWCheckin", "failed to find privacy profile setting: "
                            + settingName + " so setting to allow none");
                    // setWlProcessTags ignores empty input, so the set stays empty and the cache
                    // stays at its default "".
                    thePrivSettings.setWlProcessTags("");
                } else {
                    // validate value
                    trimmed = trimSpaces(s);
                    // Process tags are word characters and spaces separated by single commas, e.g.
                    // "a b,c"; a lone "." also passes validateTags.
                    if(!validateTags(trimmed, "[\\w ]{1,}(,[\\w ]{1,})*")) {
                        Log.e("CWCheckin", String.format("invalid process tags: %s" +
                                ", setting to allow none:", trimmed));
                        thePrivSettings.setWlProcessTags("");
                    } else {
                        thePrivSettings.setWlProcessTags(trimmed);
                    }

                }

                // event tags setting
                settingName = prefix + ".event_tags";
                s = _config.getConfigValue(settingName);
                if(s == null || s.length() <= 0) {
                    Log.d("CWCheckin", "failed to find privacy profile setting: " +
                            settingName + " so setting to allow none");
                    // Only the cache is cleared; the map stays empty.
                    thePrivSettings.mWlEventTags = "";
                } else {
                    // validate value
                    trimmed = trimSpaces(s);
                    // Event tags allow no spaces or empty fields: "t1:v1,t2" passes, while "t1
                    // :v1" and "t1,,t2" fail.
                    if(!validateTags(trimmed, "[\\w]{1,}(:[\\w]{1,})*(,[\\w]{1,}(:[\\w]{1,})*)*")) {
                        Log.e("CWCheckin", String.format("invalid event tags: "
                                + "%s so setting to allow none!", trimmed));
                        thePrivSettings.mWlEventTags = "";
                    } else {
                        thePrivSettings.setWlEventTags(trimmed);
                    }

                }

                // kernel tags setting
                settingName = prefix + ".kernel_tags";
                s = _config.getConfigValue(settingName);
                if(s == null || s.length() <= 0) {
                    // keep the defaults
                    Log.d("CWCheckin", "failed to find privacy profile setting: "
                            + settingName + " so keeping defaults...");
                } else {
                    // validate value
                    trimmed = trimSpaces(s).replaceAll(" ", "");
                    // Spaces are removed before the check, so "3000, 3100" becomes "3000,3100" and
                    // passes; any other non-digit fails.
                    if(!validateTags(trimmed, "[\\d]{1,}(,[\\d]{1,})*")) {
                        Log.e("CWCheckin", String.format("invalid kernel tags: "
                                + "%s so setting to allow none!", trimmed));
                        // Only the cache is cleared, so the kernel tag set stays empty.
                        thePrivSettings.mWlKernelTags = "";
                    } else {
                        thePrivSettings.setWlKernelTags(trimmed);
                    }
                }

                // kernel log flag
                settingName = prefix + ".kernel_log";
                // Integer.parseInt throws on a non-numeric flag. The catch below logs it, and the
                // settings read so far are still returned rather than null.
                s = _config.getConfigValue(settingName);;
                if(s != null && s.length() > 0) {
                    // set enable value
                    thePrivSettings.mKernelLogsEnabled = (Integer.parseInt(s) > 0)
                            ? true: false;
                } else {
                    // no-op - default is enabled!
                    Log.d("CWCheckin", "failed to find profile setting: "
                            + settingName + " so keeping default...");
                }

                // crash log flag
                settingName = prefix + ".crash_log";
                s = _config.getConfigValue(settingName);;
                if(s != null && s.length() > 0) {
                    // set enable value
                    thePrivSettings.mCrashLogsEnabled = (Integer.parseInt(s) > 0)
                            ? true: false;
                } else {
                    // no-op - default is enabled!
                    Log.d("CWCheckin", "failed to find privacy profile setting: "
                            + settingName + " so keeping default...");
                }
                // misc log flag
                settingName = prefix + ".misc_log";
                s = _config.getConfigValue(settingName);;
                if(s != null && s.length() > 0) {
                    // set enable value
                    thePrivSettings.mMiscLogsEnabled = (Integer.parseInt(s) > 0)
                            ? true: false;
                } else {
                    // no-op - default is enabled!
                    Log.e("CWCheckin", "Failed to find privacy profile setting: "
                            + settingName + " so keeping default...");
                }


            } catch (Exception e) {
                Log.e("CWCheckin", "failed to look up privacy profile: " + profileName + " :", e);
            }

        }
        return thePrivSettings;
    }

    /**
     * Strips leading and trailing whitespace and removes every newline and tab but keeps inner
     * spaces; e.g. " a,<tab>b " gives "a,b".
     */
    protected String trimSpaces(String tags) {
        return tags.trim().replaceAll("\n", "").replaceAll("\t", "");
    }

    /**
     * A lone "." is accepted whatever the pattern, matching the constructor's default event tags.
     * Otherwise the whole string must match the pattern, not just part of it.
     */
    private boolean validateTags(String tags, String validChars) {
        if(tags.length() == 1 && tags.compareTo(".") == 0){
            return true;
        }
        return tags.matches(validChars);
    }

}
