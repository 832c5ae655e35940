package com.motorola.omni.util;

/**
 * Hands out request ids that are unique only within one process run.
 */
public final class AnalyticsManager {

    private static int sWSReqId = 0;
    private static Object mWSReqIdLock = new Object();

    /**
     * generateWSReqId is used to generate a new WS Request id
     *
     * @return - new unique reqid
     */
    public static String generateWSReqId() {
        // The lock makes the increment and the read one step, so no two callers get the same id.
        // The first id is "1".
        synchronized (mWSReqIdLock) {
            sWSReqId++;
            return String.valueOf(sWSReqId);
        }
    }
}
