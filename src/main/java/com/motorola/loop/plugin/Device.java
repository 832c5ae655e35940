/*
 * Maps one row of the device table to a Java object and back through the content resolver.
 * fromCursor builds a Device from a query cursor, decoding flag, state and date columns and
 * parsing the JSON columns with one shared Gson instance. save writes the chosen columns back,
 * inserting when _id is unset and updating that row otherwise. delete also handles grouping: a row
 * with a non-zero parent_id belongs to a logical parent row, so deleting it releases its sibling
 * and removes the parent before removing itself. Inserts and deletes each announce themselves with
 * a local broadcast carrying productSpecificId.
 */
package com.motorola.loop.plugin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.google.common.collect.ObjectArrays;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.motorola.loop.bluetooth.BTClassHelper;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.device.EnableState;
import com.motorola.loop.device.EnablerConnectionState;
import com.motorola.loop.device.PairState;
import com.motorola.loop.provider.DeviceContentProvider;
import com.motorola.loop.util.Log;
import com.motorola.loop.util.SqliteUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 *
 * Base class for products wanting to represent devices with additional (product-specific) data.
 *
 * Subclasses should add public data members with Gson serialization in mind. They should also
 * have a default constructor for Gson to use.
 */
public class Device<T> implements Serializable {
    private static final String TAG = "LoopUI." + Device.class.getSimpleName();

    /**
     * Commonly used columns.
     */
    public static final String FAST_COLUMNS[] = {
            "_id",
            "friendly_name", "product_name",
            "product_specific_id", "product_specific_name",
            "sticky", "pair_state",
            "connect_state", "setup_required", "last_seen_date",
            "bundle_fast", "enaber_conn_state",
            "parent_id"};

    /**
     * fromCursor reads bundle_slow unconditionally, so a cursor projected with FAST_COLUMNS alone
     * makes it throw. A non-null classOfT also needs bundle_product, which only ALL_COLUMNS
     * includes.
     */
    public static final String GENERIC_COLUMNS[] = ObjectArrays.concat(FAST_COLUMNS, "bundle_slow");
    public static final String ALL_COLUMNS[] = ObjectArrays.concat(GENERIC_COLUMNS, "bundle_product");

    /**
     * Shared by reads and writes so both sides of every JSON column use the same adapters,
     * including the registered EnableState deserializer.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(EnableState.class, EnableState.DESERIALIZER)
            .create();

    /**
     * Both null and 0 mean the device is in no group, as hasLogicalParent and delete treat it.
     */
    public Long parent_id;
    public Long _id;                        // can be used for deleting

    public String friendlyName;
    public String productName;

    public String productSpecificId;
    public String productSpecificName;

    public boolean isSticky;
    public Date lastSeenDate;
    public PairState pairState;
    public ConnectionState connectionState;
    /**
     * Keeps the state non-null for devices built in code; fromCursor restores the same guarantee
     * when the stored JSON decodes to null.
     */
    public EnablerConnectionState enablerConnectionState = new EnablerConnectionState();
    public FastBundle fastBundle;
    public SlowBundle slowBundle;
    public T productBundle;

    /**
     * The true default applies only to devices built in code; a loaded device takes whatever the
     * setup_required column holds.
     */
    public boolean setupRequired = true;

    /**
     * Each field comes from its column by name, so column order in the cursor does not matter, but
     * a missing column throws IllegalArgumentException. The caller positions the cursor on a row;
     * this method does not move it.
     */
    public static <T> Device<T> fromCursor(Cursor c, Class<T> classOfT) {
        Device<T> retval = new Device<T>();

        retval._id = c.getLong(c.getColumnIndexOrThrow("_id"));
        retval.parent_id = c.getLong(c.getColumnIndexOrThrow("parent_id"));
        retval.friendlyName = c.getString(c.getColumnIndexOrThrow("friendly_name"));
        retval.productName = c.getString(c.getColumnIndexOrThrow("product_name"));

        retval.productSpecificId = c.getString(c.getColumnIndexOrThrow("product_specific_id"));
        retval.productSpecificName = c.getString(c.getColumnIndexOrThrow("product_specific_name"));

        retval.isSticky = c.getInt(c.getColumnIndexOrThrow("sticky")) != 0;
        retval.pairState = PairState.fromDbString(c.getString(c.getColumnIndexOrThrow("pair_state")));
        retval.connectionState = ConnectionState.fromDbString(c.getString(c.getColumnIndexOrThrow("connect_state")));
        // parseBoolean yields true only for the text "true" in any case, so a null or unexpected
        // value loads as false rather than the field default of true.
        retval.setupRequired = Boolean.parseBoolean(c.getString(c.getColumnIndexOrThrow("setup_required")));
        retval.lastSeenDate = SqliteUtil.dateFromTimeString(c.getString(c.getColumnIndexOrThrow("last_seen_date")));

        // Gson returns null for a null or "null" string, which the check below replaces with a
        // fresh state object.
        retval.enablerConnectionState = GSON.fromJson(c.getString(c.getColumnIndexOrThrow("enaber_conn_state")), EnablerConnectionState.class);
        if (retval.enablerConnectionState == null) {
            retval.enablerConnectionState = new EnablerConnectionState();
        }
        retval.fastBundle = GSON.fromJson(c.getString(c.getColumnIndexOrThrow("bundle_fast")), FastBundle.class);
        retval.slowBundle = GSON.fromJson(c.getString(c.getColumnIndexOrThrow("bundle_slow")), SlowBundle.class);
        // With a null class the product bundle stays null and bundle_product is never looked up,
        // so the cursor may lack it.
        if (classOfT != null) {
            retval.productBundle = GSON.fromJson(c.getString(c.getColumnIndexOrThrow("bundle_product")), classOfT);
        }

        return retval;
    }

    /**
     * Add new or update already existed device info in DB.
     */
    public void save(Context context, String... columns) {
        ContentResolver cr = context.getContentResolver();

        ContentValues values = new ContentValues();

        final HashSet<String> modifiedColumns;

        // With no names every column in ALL_COLUMNS is written. Otherwise only the named ones are,
        // so save(context, "sticky") sends just sticky as 1 or 0 and leaves every other stored
        // value as it was. Names outside ALL_COLUMNS match no branch and are ignored.
        if (columns == null || columns.length == 0) {
            modifiedColumns = Sets.newHashSet(ALL_COLUMNS);
        } else {
            modifiedColumns = Sets.newHashSet(columns);
        }

        if (modifiedColumns.contains("parent_id")) {
            values.put("parent_id", parent_id);
        }
        // A null friendlyName is skipped, so save never clears a stored name.
        if (modifiedColumns.contains("friendly_name") && friendlyName != null) {
            values.put("friendly_name", friendlyName);
        }
        if (modifiedColumns.contains("product_name")) {
            values.put("product_name", productName);
        }

        if (modifiedColumns.contains("product_specific_id")) {
            values.put("product_specific_id", productSpecificId);
        }
        if (modifiedColumns.contains("product_specific_name")) {
            values.put("product_specific_name", productSpecificName);
        }
        if (modifiedColumns.contains("sticky")) {
            values.put("sticky", isSticky ? 1 : 0);
        }
        if (modifiedColumns.contains("pair_state")) {
            // Stored as the enum constant name, which PairState.fromDbString reads back; a null
            // state writes a null column.
            values.put("pair_state", pairState == null ? null : pairState.name());
        }
        if (modifiedColumns.contains("connect_state")) {
            values.put("connect_state", connectionState == null ? null : connectionState.name());
        }

        if (modifiedColumns.contains("setup_required")) {
            // Stored as the text "true" or "false" so that parseBoolean in fromCursor reads it
            // back unchanged.
            values.put("setup_required", Boolean.valueOf(setupRequired).toString());
        }

        if (modifiedColumns.contains("last_seen_date")) {
            values.put("last_seen_date", SqliteUtil.timeStringFromDate(lastSeenDate));
        }

        if (modifiedColumns.contains("enaber_conn_state")) {
            // Gson writes a null object as the text "null", which fromJson turns back into null on
            // load.
            values.put("enaber_conn_state", GSON.toJson(enablerConnectionState));
        }
        if (modifiedColumns.contains("bundle_fast")) {
            values.put("bundle_fast", GSON.toJson(fastBundle));
        }
        if (modifiedColumns.contains("bundle_slow")) {
            values.put("bundle_slow", GSON.toJson(slowBundle));
        }
        if (modifiedColumns.contains("bundle_product")) {
            values.put("bundle_product", GSON.toJson(productBundle));
        }

        // The insert branch sets _id from the returned URI, so a later save on the same object
        // updates that row instead of inserting again. device_added is sent only after a
        // successful insert; updates send no broadcast.
        if (_id == null) {
            // add to db.
            Uri result = cr.insert(DeviceContentProvider.DEVICES_URI, values);
            if (result != null) {
                _id = ContentUris.parseId(result);
                // success, now broadcast "device_added"
                Intent deviceAddedIntent = new Intent();
                deviceAddedIntent.setAction("device_added");
                deviceAddedIntent.putExtra("com.motorola.loop.extra.DEVICE_ID", productSpecificId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(deviceAddedIntent);
            }
        } else {
            // already in db.
            cr.update(DeviceContentProvider.DEVICES_ID_URI(_id), values, null, null);
        }
    }

    /**
     * Remove device from DB.
     * If it's part of a logical group, it will be removed from group
     * and the logical parent will be deleted as well.
     */
    public void delete(Context context) {
        ContentResolver cr = context.getContentResolver();
        // A device that was never saved has no row, so nothing is deleted and no removal broadcast
        // is sent.
        if (_id == null) {
            return;
        }
        if (parent_id != null && parent_id != 0L) {
            List<Pair> childrenInfoArray = getChildrenIdForSameParent(cr, parent_id);
            // The query returns every row sharing the parent, including this one. For example,
            // device 5 with parent 9 and sibling 6: row 6 gets parent_id 0, row 9 is deleted, then
            // row 5.
            if (childrenInfoArray != null && childrenInfoArray.size() <= 2) {
                for (Pair childInfo : childrenInfoArray) {
                    long siblingId = (Long)childInfo.first;
                    // _id is unboxed here, so the comparison is by value, not by Long identity.
                    if (_id != siblingId) {
                        //update other sibling device's parent id.
                        updateParentId(cr, siblingId, 0L);
                    }
                }
            } else {
                // More than two children is logged, but the parent row is still deleted below and
                // those siblings keep their parent_id.
                Log.e(TAG, "Logical parent is messed up for device " + _id);
            }
            // delete logical parent.
            cr.delete(DeviceContentProvider.DEVICES_ID_URI(parent_id), null, null);
        }
        cr.delete(DeviceContentProvider.DEVICES_ID_URI(_id), null, null);

        // Sent after the row deletions, with this device's productSpecificId, whether or not it
        // had a parent.
        notifyPhysicalDeviceRemoval(context, productSpecificId);
    }

    /**
     * Update one device's parent id in DB.
     * @param deviceId id of device being updated.
     * @param newParentId new parent id of device being updated.
     */
    private void updateParentId(ContentResolver cr, long deviceId, long newParentId) {
        // Writes only parent_id, leaving the row's other columns unchanged.
        ContentValues values = new ContentValues();
        values.put("parent_id", newParentId);
        cr.update(DeviceContentProvider.DEVICES_ID_URI(deviceId), values, null, null);
    }

    /**
     * Send local broadcast to notify physical device being removed.
     * @param productSpecificId id of being removed device.
     */
    private void notifyPhysicalDeviceRemoval(Context context, String productSpecificId) {
        Intent deviceRemovedIntent = new Intent();
        deviceRemovedIntent.setAction("device_removed");
        deviceRemovedIntent.putExtra("com.motorola.loop.extra.DEVICE_ID", productSpecificId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(deviceRemovedIntent);
    }

    /**
     * Get a list of child devices within a logical group. Each pair in list contains:
     *     1. long device id
     *     2. String product specific id
     */
    public List<Pair> getChildrenIdForSameParent(ContentResolver cr, long parentId) {
        // The null projection asks the provider for all columns, of which only _id and
        // product_specific_id are read. Without a cursor the result is an empty list, never null,
        // and the finally block closes the cursor even if a column lookup throws.
        String selection = "parent_id=?";
        String selectionArgs[] = { String.valueOf(parentId) };
        Cursor c = cr.query(DeviceContentProvider.DEVICES_URI, null, selection, selectionArgs, null);
        List<Pair> childrenInfo = new ArrayList<Pair>();
        if (c != null) {
            try {
                while(c.moveToNext()) {
                    childrenInfo.add(new Pair(
                            c.getLong(c.getColumnIndexOrThrow("_id")),
                            c.getString(c.getColumnIndexOrThrow("product_specific_id"))));
                }
            } finally {
                c.close();
            }
        }
        return childrenInfo;
    }

    /**
     * product_specific_id will be same as MAC Address if it's a logical device.
     * @return true if logical, false otherwise.
     */
    public boolean isLogicalParent() {
        // The row id is converted by BTClassHelper.longToMacAddress and compared with equals. Both
        // _id and productSpecificId must be set, because _id is unboxed for the conversion and
        // productSpecificId is the receiver of equals.
        return productSpecificId.equals(BTClassHelper.longToMacAddress(_id));
    }

    public boolean hasLogicalParent() {
        // Mirrors the check in delete: a parent_id of null or 0 means no group.
        return (parent_id != null) && (parent_id != 0L);
    }
}
