/*
 * Reports a permission change as type PERMISSION and stores the permission name under "permission"
 * in the parent bundle.
 */
package com.motorola.loop.data.complications;

public class PermissionComplicationData extends ComplicationData {

    public PermissionComplicationData() {
        super(Type.PERMISSION);
    }

    /** The permission whose grant state changed. */
    public PermissionComplicationData(String permission) {
        super(Type.PERMISSION);
        getBundle().putString("permission", permission);
    }
}
