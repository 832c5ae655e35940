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

public class DataMap {
    private static final int T_STRING = 1;
    private static final int T_INT = 2;
    private static final int T_LONG = 3;
    private static final int T_BOOLEAN = 4;
    private static final int T_FLOAT = 5;
    private static final int T_DOUBLE = 6;
    private static final int T_BYTES = 7;
    private static final int T_MAP = 8;
    private static final int T_STRING_ARRAY = 9;
    private static final int T_MAP_LIST = 10;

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

    public int size() {
        return mMap.size();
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

    public <T> T get(String key) {
        @SuppressWarnings("unchecked")
        T value = (T) mMap.get(key);
        return value;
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

    public void putFloat(String key, float value) {
        mMap.put(key, value);
    }

    public float getFloat(String key) {
        return getFloat(key, 0f);
    }

    public float getFloat(String key, float defaultValue) {
        Object value = mMap.get(key);
        return value instanceof Float ? (Float) value : defaultValue;
    }

    public void putDouble(String key, double value) {
        mMap.put(key, value);
    }

    public double getDouble(String key) {
        return getDouble(key, 0d);
    }

    public double getDouble(String key, double defaultValue) {
        Object value = mMap.get(key);
        return value instanceof Double ? (Double) value : defaultValue;
    }

    public void putByteArray(String key, byte[] value) {
        mMap.put(key, value);
    }

    public byte[] getByteArray(String key) {
        Object value = mMap.get(key);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    public void putStringArray(String key, String[] value) {
        mMap.put(key, value);
    }

    public String[] getStringArray(String key) {
        Object value = mMap.get(key);
        return value instanceof String[] ? (String[]) value : null;
    }

    public void putDataMap(String key, DataMap value) {
        mMap.put(key, value);
    }

    public DataMap getDataMap(String key) {
        Object value = mMap.get(key);
        return value instanceof DataMap ? (DataMap) value : null;
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        mMap.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        Object value = mMap.get(key);
        return value instanceof ArrayList ? (ArrayList<DataMap>) value : null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DataMap)) {
            return false;
        }
        return java.util.Arrays.equals(toByteArray(), ((DataMap) o).toByteArray());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(toByteArray());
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
            } else if (v instanceof Float) {
                out.writeByte(T_FLOAT);
                out.writeFloat((Float) v);
            } else if (v instanceof Double) {
                out.writeByte(T_DOUBLE);
                out.writeDouble((Double) v);
            } else if (v instanceof byte[]) {
                out.writeByte(T_BYTES);
                out.writeInt(((byte[]) v).length);
                out.write((byte[]) v);
            } else if (v instanceof DataMap) {
                out.writeByte(T_MAP);
                ((DataMap) v).write(out);
            } else if (v instanceof String[]) {
                out.writeByte(T_STRING_ARRAY);
                String[] array = (String[]) v;
                out.writeInt(array.length);
                for (String s : array) {
                    out.writeUTF(s);
                }
            } else if (v instanceof ArrayList) {
                out.writeByte(T_MAP_LIST);
                ArrayList<?> list = (ArrayList<?>) v;
                out.writeInt(list.size());
                for (Object item : list) {
                    ((DataMap) item).write(out);
                }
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
                case T_FLOAT: v = in.readFloat(); break;
                case T_DOUBLE: v = in.readDouble(); break;
                case T_BYTES: {
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    v = bytes;
                    break;
                }
                case T_MAP: v = read(in); break;
                case T_STRING_ARRAY: {
                    String[] array = new String[in.readInt()];
                    for (int j = 0; j < array.length; j++) {
                        array[j] = in.readUTF();
                    }
                    v = array;
                    break;
                }
                case T_MAP_LIST: {
                    int n = in.readInt();
                    ArrayList<DataMap> list = new ArrayList<DataMap>(n);
                    for (int j = 0; j < n; j++) {
                        list.add(read(in));
                    }
                    v = list;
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
