package com.motorola.loop.analytics;

import java.io.Serializable;

/**
 * A Moto Proxy per app stats data source.
 */
public class MotoProxyStats implements Serializable {

    private static final long serialVersionUID = 0L;

    private String mAppName;
    private long mBytesSend;
    private long mBytesRecv;

    /**
     * Values are stored exactly as given.
     */
    public MotoProxyStats(String appName, long send, long recv) {
        mAppName = appName;
        mBytesSend = send;
        mBytesRecv = recv;
        // no integrity check in this class, it is up to the caller.
    }

    public String getAppName() {
        return mAppName;
    }

    public long getBytesSend() {
        return mBytesSend;
    }

    public long getBytesRecv() {
        return mBytesRecv;
    }

    /**
     * Adds the deltas to the running totals, so a negative delta lowers them.
     */
    public void incrementBytesSendRecv(long send, long recv) {
        mBytesSend += send;
        mBytesRecv += recv;
    }

    @Override
    public String toString() {
        // Example output: "AppName=x BytesSend=10 BytesRecv=20".
        return "AppName=" + mAppName + " BytesSend=" + mBytesSend + " " + "BytesRecv=" + mBytesRecv;
    }
}
