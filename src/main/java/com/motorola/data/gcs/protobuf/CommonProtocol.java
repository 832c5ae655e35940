package com.motorola.data.gcs.protobuf;

/**
 * Protocol buffer types shared by the cloud messages.
 * <pre>
 * enum DeviceType {
 *   PRODUCTION = 1;
 *   DEVELOPMENT = 2;
 * }
 * </pre>
 */
public final class CommonProtocol {

    private CommonProtocol() {
    }

    public enum DeviceType {
        PRODUCTION(1),
        DEVELOPMENT(2);

        private final int value;

        private DeviceType(int value) {
            this.value = value;
        }

        public final int getNumber() {
            return value;
        }

        /** Returns the constant with the wire number value, or null. */
        public static DeviceType valueOf(int value) {
            for (DeviceType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }
}
