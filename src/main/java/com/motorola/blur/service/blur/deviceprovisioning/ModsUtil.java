/*
 * Collects mod descriptions from the mod manager service or the mod content provider and compares
 * them with a set read from shared preferences as Gson JSON. Static fields hold the binding state:
 * bindModManagerService starts the bind, the connection callback stores the service interface and
 * sets the connected flag, and getCurrentOnlineModSet queries only after that callback has run.
 * Each mod becomes a ModInfo identified by its uid:pid:vid string, so sets from different sources
 * can be intersected and subtracted. getNewModSet yields mods missing from the earlier set, and
 * getActiveModSet yields common mods whose attach count rose.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.motorola.mod.IModManager;
import com.motorola.mod.ModContract;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModManager;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ModsUtil {
    public static final String LOG_TAG = ModsUtil.class.getSimpleName();

    /**
     * Service interface set by onServiceConnected and cleared by onServiceDisconnected; each new
     * ModManager is built around it.
     */
    private static IModManager      mMgrSrvc;
    /**
     * True from onServiceConnected until a disconnect or an unbind; bindModManagerService skips
     * binding while it is set.
     */
    private static AtomicBoolean    mServiceConnected = new AtomicBoolean(false);
    /**
     * Set once bindService has returned true; unbindModManagerService unbinds only when it is set,
     * and clears it atomically so a second unbind does nothing.
     */
    private static AtomicBoolean    mServiceBound = new AtomicBoolean(false);
    /**
     * Rebuilt on every getCurrentOnlineModSet call and set to null on disconnect.
     */
    private static ModManager       mManager = null;


    public static void bindModManagerService(Context ctx) {
        Intent bindSvcIntent = new Intent("com.motorola.mod.action.BIND_MANAGER");
        bindSvcIntent.setComponent(ModManager.MOD_SERVICE_NAME);
        Log.i(LOG_TAG, "Binding to ModManager Service");
        // Binding is skipped only after the connection callback has set the connected flag.
        if(!mServiceConnected.get()){
            try {
                // A true result only means the bind request was accepted, and the interface
                // arrives later in onServiceConnected. A SecurityException is logged and leaves
                // mServiceBound unchanged.
                if(ctx.bindService(bindSvcIntent, mConnection, Context.BIND_AUTO_CREATE)) {
                    mServiceBound.set(true);
                    Log.i(LOG_TAG, "Bound to ModManagerService");
                }
                else {
                    Log.e(LOG_TAG, "Not bound to ModManagerService");
                }
            } catch(SecurityException e) {
                Log.e(LOG_TAG, "Security exception occurred while binding to ModManagerService " + e);
            }
        }
        else {
            Log.i(LOG_TAG, "Already bound to ModManagerService");
        }
    }

    public static void unbindModManagerService(Context ctx) {
        Log.i(LOG_TAG, "unbindModManagerService");
        // Unbinds whenever bindService succeeded, even before or after the connection callback.
        // Clearing the flags lets a later bind go through again.
        if(mServiceBound.getAndSet(false)) {
            ctx.unbindService(mConnection);
            mServiceConnected.set(false);
        }else {
            Log.i(LOG_TAG, "Not bound to ModManagerService");
        }
    }

    private static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(LOG_TAG, "onServiceConnected");
            // The interface is stored before the flag is set, so a thread that reads the flag as
            // true also sees mMgrSrvc filled.
            mMgrSrvc = IModManager.Stub.asInterface(service);
            mServiceConnected.set(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(LOG_TAG, "onServiceDisconnected");
            // Clears the manager and interface but not mServiceBound, so a later unbind still
            // releases the binding.
            mManager = null;
            mMgrSrvc = null;
            mServiceConnected.set(false);
        }
    };

    /**
     * Intersects the two sets by uid:pid:vid and keeps a current entry only when its attach count
     * exceeds the earlier entry's and it passes isValid. Example: an earlier count of 3 and a
     * current count of 4 put the current entry in the result, while equal counts or a mod missing
     * from either set add nothing.
     */
    public static Set<ModInfo> getActiveModSet(Set<ModInfo> prevModInfo, Set<ModInfo> curModsInfo) {
        Set<ModInfo> activeModsList = new TreeSet<>();

        // retainAll keeps the objects from curModsInfo, so commonMods carries the current attach
        // counts.
        Set<ModInfo> commonMods = new TreeSet<>(curModsInfo);
        commonMods.retainAll(prevModInfo);

        // Pairs each common entry with the prevModInfo entry that has the same ID.
        for(Iterator<ModInfo> commonModsIterator = commonMods.iterator(); commonModsIterator.hasNext();) {
            ModInfo commonMod = commonModsIterator.next();
            ModInfo prevMod = null;
            // A linear search by ID, since a Set has no lookup that returns its stored element.
            for(ModInfo candidate : prevModInfo) {
                if(candidate.equals(commonMod)) {
                    prevMod = candidate;
                    break;
                }
            }

            // Entries built by getCurrentOnlineModSet carry an attach count of -1, so as current
            // entries they never exceed a stored count of -1 or more.
            if(prevMod != null && commonMod.getNumAttach() > prevMod.getNumAttach()) {
                if(commonMod.isValid()) {
                    activeModsList.add(commonMod);
                }
                else {
                    Log.e(LOG_TAG, "Mod Info is invalid, ignoring " + commonMod);
                }
            }
        }
        return activeModsList;
    }

    /**
     * Set difference by ID. The TreeSet copy holds the same ModInfo objects as curModsInfo, so
     * setNew(true) also marks them in the caller's set. Example: prev {A:1:2} and cur {A:1:2,
     * B:3:4} return {B:3:4} flagged new.
     */
    public static Set<ModInfo> getNewModSet(Set<ModInfo> prevModInfo, Set<ModInfo> curModsInfo) {
        Set<ModInfo> modActivationList = new TreeSet<>(curModsInfo);
        modActivationList.removeAll(prevModInfo);
        for(Iterator<ModInfo> provActs = modActivationList.iterator(); provActs.hasNext();) {
            ModInfo act = provActs.next();
            act.setNew(true);
        }
        return modActivationList;
    }

    /**
     * Reads the value under key from the private preferences file named by LOG_TAG; a missing or
     * empty value gives an empty TreeSet.
     */
    public static Set<ModInfo> getModSetFromPrefs(Context ctx, String key) {
        Gson gson;
        String prevModsPrefString;
        Set<ModInfo> prevModInfo = new TreeSet<>();

        SharedPreferences myPref = ctx.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        prevModsPrefString = myPref.getString(key, null);

        if(!TextUtils.isEmpty(prevModsPrefString)) {
            // The TypeToken keeps the generic element type, so Gson builds ModInfo objects rather
            // than maps.
            Type type = new TypeToken<Set<ModInfo>>(){}.getType();
            gson = new Gson();
            prevModInfo = gson.fromJson(prevModsPrefString, type);
        }
        return prevModInfo;
    }

    /**
     * Describes one mod. equals, hashCode and compareTo all use only the uid:pid:vid string, so
     * the attach count, firmware version and new flag never affect set membership or order.
     */
    public static class ModInfo implements Comparable<ModInfo> {
        private String mUid;
        private String mPid;
        private String mVid;
        private int mNumAttach;
        private String mFwVersion;
        private boolean mNew;

        // Moto unique MOD ID
        private String mMotoModID;

        /**
         * The ID is fixed here from the three parts: uid "A", pid "1" and vid "2" give "A:1:2",
         * and a null part becomes the text "null".
         */
        public ModInfo(String uid, String pid, String vid, int numAttached, String fwVersion) {
            mUid = uid;
            mPid = pid;
            mVid = vid;
            mNumAttach = numAttached;
            mFwVersion = fwVersion;
            mNew = false;

            mMotoModID = mUid + ":" + mPid + ":" + mVid;
        }

        @Override
        public int compareTo(ModInfo obj) {
            // Plain string ordering of the whole ID, so uid "10" sorts before uid "9".
            return mMotoModID.compareTo(obj.getMotoModID());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ModInfo modInfo = (ModInfo)o;

            //comparing mMotoModID as it is derived from the values of mUid,mPid,mVid
            return (mMotoModID != null ? mMotoModID.equals(modInfo.mMotoModID) : modInfo.mMotoModID == null);
        }

        public String getMotoModID() {
            return mMotoModID;
        }

        public int getNumAttach() {
            return mNumAttach;
        }

        @Override
        public int hashCode() {
            return mMotoModID != null ? mMotoModID.hashCode() : 0;
        }

        /**
         * The attach count is not checked, so entries holding -1 still pass.
         */
        public boolean isValid() {
            return (!TextUtils.isEmpty(mUid) && !TextUtils.isEmpty(mPid) && !TextUtils.isEmpty(mVid)
                && !TextUtils.isEmpty(mFwVersion));
        }

        /**
         * Returns a JSONObject that leaves out the attach count and includes "new" only when the
         * flag is true.
         */
        public JSONObject toJSONString() {
            JSONObject modInfo = new JSONObject();
            try {
                modInfo.put("uid", mUid);
                modInfo.put("pid", mPid);
                modInfo.put("vid", mVid);
                modInfo.put("fw_version", mFwVersion);
                if(mNew) {
                    modInfo.put("new", mNew);
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Exception occurred while forming Mods Info JSON " + ex.toString());
            }
            return modInfo;
        }

        @Override
        public String toString() {
            StringBuilder tmpString = new StringBuilder();
            tmpString.append("UID ").append(mUid).append(" PID ").append(mPid).append(" VID ").append(mVid)
                    .append(" Num Attach ").append(mNumAttach).append(" Firmware version ")
                    .append(mFwVersion).append(" New ").append(mNew);

            return tmpString.toString();
        }

        public void setNew(boolean fNew) {
            this.mNew = fNew;
        }
    }


    /**
     * Needs the connection callback to have run. Before that, or on failure, it returns an empty
     * or partial set.
     */
    public static Set<ModInfo> getCurrentOnlineModSet(Context ctx) {
        Set<ModInfo> currentOnlineMods = new TreeSet<>();

        // Init mManager
        mManager = new ModManager(ctx, mMgrSrvc);
        if((mServiceConnected.get()) && (mManager != null)) {
            try {
                List<ModDevice> curOnlineModList = mManager.getModList(true);
                if (curOnlineModList != null && !curOnlineModList.isEmpty()) {
                    Iterator<ModDevice> mModList = curOnlineModList.iterator();
                    while (mModList.hasNext()) {
                        ModDevice onlineMod = mModList.next();

                        // No attach count is read from ModDevice, so -1 is stored. Product and
                        // vendor IDs are ints turned into decimal strings.
                        ModInfo onlineModInfo = new ModInfo(onlineMod.getUniqueId().toString(), Integer.toString(onlineMod.getProductId())
                                , Integer.toString(onlineMod.getVendorId()), -1, onlineMod.getFirmwareVersion());

                        if (onlineModInfo.isValid()) {
                            currentOnlineMods.add(onlineModInfo);
                        } else {
                            Log.e(LOG_TAG, "Mod Info is invalid, ignoring " + onlineModInfo);
                        }
                    }
                }
                else {
                    Log.i(LOG_TAG, "curOnlineModList is empty");
                }
            } catch (Exception ex) {
                // An exception part-way through leaves the mods already added in the returned set.
                Log.e(LOG_TAG, "Exception occurred during getModList" + ex.toString());
            }
        }
        else {
            Log.i(LOG_TAG, "mServiceConnected " + mServiceConnected.get() + " mManager " + mManager);
        }
        return currentOnlineMods;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Set<ModInfo> queryModDB(Context ctx) {
        // Reads five columns from the mod content provider, sorted by uid.
        Set<ModInfo> curModInfo = new TreeSet<>();

        ContentResolver modDBContentResolver = ctx.getContentResolver();
        String modDBColumns[] = { "uid", "pid", "vid", "num_attach", "fw_version" };
        // try-with-resources closes the cursor whether the loop ends normally or throws.
        try (Cursor cursor = modDBContentResolver.query(ModContract.CONTENT_URI_MOD, modDBColumns, null, null,
                    "uid ASC")) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String uid = cursor.getString(cursor.getColumnIndex("uid"));
                    String pid = cursor.getString(cursor.getColumnIndex("pid"));
                    String vid = cursor.getString(cursor.getColumnIndex("vid"));
                    int numAttach = cursor.getInt(cursor.getColumnIndex("num_attach"));
                    String fwVersion = cursor.getString(cursor.getColumnIndex("fw_version"));
                    ModInfo modInfo = new ModInfo(uid, pid, vid, numAttach, fwVersion);

                    // Rows that fail isValid are skipped, and a later row whose ID is already in
                    // the TreeSet is dropped, so the first such row wins.
                    if (modInfo.isValid()) {
                        curModInfo.add(modInfo);
                    } else {
                        Log.e(LOG_TAG, "Mod Info is invalid, ignoring " + modInfo);
                    }
                }
            } else {
                Log.e(LOG_TAG, "Cursor is null");
            }
        } catch (Exception ex) {
            // Any failure is logged and the rows read so far are returned.
            Log.e(LOG_TAG, "Exception occurred while reading mod db "+ ex);
        }
        return curModInfo;
    }
}
