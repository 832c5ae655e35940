package com.motorola.mod;

import android.net.Uri;

/**
 * Defines an internal contract between the Mod provider and its clients. A contract defines the
 * information that a client needs to access the provider as one or more data tables. A contract is
 * a public, non-extendable (final) class that contains constants defining column names and URIs. A
 * well-written client depends only on the constants in the contract.
 * @see {@link ContentProvider}
 */
public final class ModContract {

    /**
     * Constant for content uri for {@link ModDevice}
     */
    public static final Uri CONTENT_URI_MOD =
            Uri.parse("content://com.motorola.mod.provider/mod");

    /**
     * Constant for content uri for {@link ModDevice} with protocols.
     */
    public static final Uri CONTENT_URI_MOD_WITH_PROTOCOLS =
            Uri.parse("content://com.motorola.mod.provider/mod_protocols");

    /**
     * Constant for content uri for {@link ModProtocol}
     */
    public static final Uri CONTENT_URI_PROTOCOLS =
            Uri.parse("content://com.motorola.mod.provider/protocol");

    /**
     * Constant for content uri for certification table for mod
     */
    public static final Uri CONTENT_URI_CERT_MOD =
            Uri.parse("content://com.motorola.mod.provider/cert_mod");

    /**
     * Constant for content uri for uid and permission table
     */
    public static final Uri CONTENT_URI_UID_PERMS =
            Uri.parse("content://com.motorola.mod.provider/uid_perms");

    /**
     * Specification for column "_id" of a database table.
     */
    public static String COLUMN_ID = "_id";

    /**
     * Constant for statement to query {@link ModDevice} info
     */
    public static final String VIEW_MOD_INFO = "mod_table LEFT JOIN cport_table ON cport_table.mod=mod_table."
            + ModContract.COLUMN_ID;
}
