// Stand-in for Google Play services' DataMap (com.google.android.gms.wearable): a typed map that
// serializes to bytes (the stand-in's own encoding) so it travels in data items and messages.
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Only string, int, long, boolean and byte-array values are kept, and the bytes use this stub's
 * own length-prefixed layout rather than the library's encoding, so only this class's
 * fromByteArray can read them.
 */
public class DataMap {
    private static final int T_STRING = 1;
    private static final int T_INT = 2;
    private static final int T_LONG = 3;
    private static final int T_BOOLEAN = 4;
    private static final int T_BYTES = 5;

    private final HashMap<String, Object> mMap = new HashMap<String, Object>();

    public DataMap() {
    }

    public static DataMap fromByteArray(byte[] bytes) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            DataMap map = read(in);
            if (in.available() > 0) {
                throw new IOException("Trailing bytes");
            }
            return map;
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to convert data", e);
        }
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    public boolean containsKey(String key) {
        return mMap.containsKey(key);
    }

    public Object remove(String key) {
        return mMap.remove(key);
    }

    public Set<String> keySet() {
        return mMap.keySet();
    }

    public void putAll(DataMap dataMap) {
        mMap.putAll(dataMap.mMap);
    }

    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = mMap.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void putInt(String key, int value) {
        mMap.put(key, value);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Object value = mMap.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void putLong(String key, long value) {
        mMap.put(key, value);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        Object value = mMap.get(key);
        return value instanceof Long ? (Long) value : defaultValue;
    }

    public void putBoolean(String key, boolean value) {
        mMap.put(key, value);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = mMap.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void putByteArray(String key, byte[] value) {
        mMap.put(key, value);
    }

    public byte[] getByteArray(String key) {
        Object value = mMap.get(key);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    @Override
    public String toString() {
        return mMap.toString();
    }

    private void write(DataOutputStream out) throws IOException {
        ArrayList<Map.Entry<String, Object>> entries = new ArrayList<Map.Entry<String, Object>>();
        for (Map.Entry<String, Object> entry : mMap.entrySet()) {
            if (entry.getValue() != null) {
                entries.add(entry);
            }
        }
        java.util.Collections.sort(entries, (a, b) -> a.getKey().compareTo(b.getKey()));
        out.writeInt(entries.size());
        for (Map.Entry<String, Object> entry : entries) {
            // writeUTF fails on a key or string over 65535 encoded bytes, and toByteArray turns
            // that failure into an IllegalStateException; the library's DataMap has no such limit.
            out.writeUTF(entry.getKey());
            Object v = entry.getValue();
            if (v instanceof String) {
                out.writeByte(T_STRING);
                out.writeUTF((String) v);
            } else if (v instanceof Integer) {
                out.writeByte(T_INT);
                out.writeInt((Integer) v);
            } else if (v instanceof Long) {
                out.writeByte(T_LONG);
                out.writeLong((Long) v);
            } else if (v instanceof Boolean) {
                out.writeByte(T_BOOLEAN);
                out.writeBoolean((Boolean) v);
            } else if (v instanceof byte[]) {
                out.writeByte(T_BYTES);
                out.writeInt(((byte[]) v).length);
                out.write((byte[]) v);
            }
        }
    }

    private static DataMap read(DataInputStream in) throws IOException {
        DataMap map = new DataMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            int type = in.readByte();
            Object v;
            switch (type) {
                case T_STRING: v = in.readUTF(); break;
                case T_INT: v = in.readInt(); break;
                case T_LONG: v = in.readLong(); break;
                case T_BOOLEAN: v = in.readBoolean(); break;
                case T_BYTES: {
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    v = bytes;
                    break;
                }
                default:
                    throw new IOException("Unknown type " + type);
            }
            map.mMap.put(key, v);
        }
        return map;
    }
}
