/*
 * Message classes for the check-in upload, written with the protobuf CodedOutputStream and read
 * with CodedInputStream. Event and Stat are made through single-use Builders, serialized with
 * toByteArray and read back with parseFrom. CheckinRequest embeds each of them as a
 * length-delimited field, and its parseFrom calls theirs. Required fields are checked only when a
 * Builder builds, and a parse failure comes out as InvalidProtocolBufferException.
 */
package com.motorola.data.gcs.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UninitializedMessageException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protocol buffer messages of the check-in upload. On the wire:
 * <pre>
 * message Event {
 *   required string tag = 1;
 *   required string value = 2;
 *   required int64 time = 3;
 *   optional int64 privacy = 4;
 * }
 * message Stat {
 *   required string tag = 1;
 *   optional int32 count = 2;
 *   optional int64 sum = 3;
 * }
 * message CheckinRequest {
 *   repeated Event event = 1;
 *   repeated Stat stat = 2;
 *   optional string metadata = 3;          // device info JSON
 *   optional string device_properties = 4;
 *   optional bool fast_tracked = 5;
 *   optional DeviceType device_type = 6;
 * }
 * </pre>
 */
public final class CheckinProtocol {

    private CheckinProtocol() {
    }

    /**
     * Fields are set only through Builder; once build has handed the object out, nothing else
     * writes them.
     */
    public static final class Event {
        private String tag_;
        private String value_;
        private long time_;
        /**
         * These flags track whether time and privacy were set, since 0 is a valid value and cannot
         * mark absence. build needs hasTime, and toByteArray writes privacy only when hasPrivacy
         * is set.
         */
        private boolean hasTime;
        private long privacy_;
        private boolean hasPrivacy;

        private Event() {
        }

        public String getTag() {
            return tag_;
        }

        public String getValue() {
            return value_;
        }

        public long getTime() {
            return time_;
        }

        public long getPrivacy() {
            return privacy_;
        }

        /**
         * Builds the wire form into a fresh buffer on every call; nothing is cached.
         */
        public byte[] toByteArray() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            try {
                // Fields 1 to 3 are always written, in field order; a built Event always has tag
                // and value set.
                out.writeString(1, tag_);
                out.writeString(2, value_);
                out.writeInt64(3, time_);
                if (hasPrivacy) {
                    out.writeInt64(4, privacy_);
                }
                // CodedOutputStream buffers its writes, so without flush the ByteArrayOutputStream
                // could hold only part of the message.
                out.flush();
            } catch (IOException e) {
                // ByteArrayOutputStream itself does not throw IOException, so any that appears is
                // rethrown unchecked and toByteArray declares none.
                throw new RuntimeException(e);
            }
            return bytes.toByteArray();
        }

        public static Event parseFrom(byte[] data) throws InvalidProtocolBufferException {
            Builder builder = newBuilder();
            CodedInputStream input = CodedInputStream.newInstance(data);
            try {
                while (true) {
                    // readTag returns 0 at the end of input, which ends the loop. Each tag is the
                    // field number shifted left by 3, OR'd with the wire type: 10 is field 1
                    // length-delimited, 18 is field 2 length-delimited, 24 is field 3 varint and
                    // 32 is field 4 varint. A repeated field overwrites the earlier value.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return builder.buildParsed();
                        case 10:
                            builder.setTag(input.readString());
                            break;
                        case 18:
                            builder.setValue(input.readString());
                            break;
                        case 24:
                            builder.setTime(input.readInt64());
                            break;
                        case 32:
                            builder.setPrivacy(input.readInt64());
                            break;
                        default:
                            // Unknown fields are skipped; skipField returns false on an end-group
                            // tag, which ends the message as if the input had run out.
                            if (!input.skipField(tag)) {
                                return builder.buildParsed();
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage());
            }
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            /**
             * build hands out this object and sets result to null, so a Builder makes one message:
             * any setter or build called afterwards throws NullPointerException.
             */
            private Event result = new Event();

            private Builder() {
            }

            public Builder setTag(String value) {
                // Null strings are refused at once, so a null tag or value is never stored; build
                // relies on null to mean unset.
                if (value == null) {
                    throw new NullPointerException();
                }
                result.tag_ = value;
                return this;
            }

            public Builder setValue(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                result.value_ = value;
                return this;
            }

            /**
             * setTime and setPrivacy also raise their presence flag, so an explicit 0 still counts
             * as set.
             */
            public Builder setTime(long value) {
                result.time_ = value;
                result.hasTime = true;
                return this;
            }

            public Builder setPrivacy(long value) {
                result.privacy_ = value;
                result.hasPrivacy = true;
                return this;
            }

            /** Fails with UninitializedMessageException unless tag, value and time are set. */
            public Event build() {
                // Collects every missing required field, so a builder with only a tag fails
                // listing "value" and "time".
                List<String> missing = new ArrayList<String>();
                if (result.tag_ == null) missing.add("tag");
                if (result.value_ == null) missing.add("value");
                if (!result.hasTime) missing.add("time");
                if (!missing.isEmpty()) {
                    throw new UninitializedMessageException(missing);
                }
                Event built = result;
                result = null;
                return built;
            }

            private Event buildParsed() throws InvalidProtocolBufferException {
                try {
                    // Lets parseFrom report a message that lacks required fields as
                    // InvalidProtocolBufferException, the one checked exception it declares.
                    return build();
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException();
                }
            }
        }
    }

    /**
     * Unlike Event, Stat keeps no presence flags: count and sum default to 0 and toByteArray
     * always writes them, so a parsed Stat cannot tell 0 from absent.
     */
    public static final class Stat {
        private String tag_;
        private int count_;
        private long sum_;

        private Stat() {
        }

        public String getTag() {
            return tag_;
        }

        public int getCount() {
            return count_;
        }

        public long getSum() {
            return sum_;
        }

        public byte[] toByteArray() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            try {
                // tag_ is non-null for any built Stat, as build demands it.
                out.writeString(1, tag_);
                // writeInt32 sign-extends negative values, so a negative count takes ten bytes on
                // the wire.
                out.writeInt32(2, count_);
                out.writeInt64(3, sum_);
                out.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return bytes.toByteArray();
        }

        public static Stat parseFrom(byte[] data) throws InvalidProtocolBufferException {
            Builder builder = newBuilder();
            CodedInputStream input = CodedInputStream.newInstance(data);
            try {
                while (true) {
                    int tag = input.readTag();
                    // Tags work as in Event.parseFrom: 10 is field 1 length-delimited, 16 is field
                    // 2 varint and 24 is field 3 varint.
                    switch (tag) {
                        case 0:
                            return builder.buildParsed();
                        case 10:
                            builder.setTag(input.readString());
                            break;
                        case 16:
                            builder.setCount(input.readInt32());
                            break;
                        case 24:
                            builder.setSum(input.readInt64());
                            break;
                        default:
                            if (!input.skipField(tag)) {
                                return builder.buildParsed();
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage());
            }
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private Stat result = new Stat();

            private Builder() {
            }

            public Builder setTag(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                result.tag_ = value;
                return this;
            }

            public Builder setCount(int value) {
                result.count_ = value;
                return this;
            }

            public Builder setSum(long value) {
                result.sum_ = value;
                return this;
            }

            /** Fails with UninitializedMessageException unless tag is set. */
            public Stat build() {
                // Only the tag is required; an unset count or sum stays 0.
                if (result.tag_ == null) {
                    throw new UninitializedMessageException(Collections.singletonList("tag"));
                }
                Stat built = result;
                result = null;
                return built;
            }

            private Stat buildParsed() throws InvalidProtocolBufferException {
                try {
                    return build();
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException();
                }
            }
        }
    }

    public static final class CheckinRequest {
        /**
         * The repeated fields are plain lists in the order added; metadata, device properties and
         * device type use null for unset, while fastTracked defaults to false.
         */
        private final List<Event> event_ = new ArrayList<Event>();
        private final List<Stat> stat_ = new ArrayList<Stat>();
        private String metadata_;
        private String deviceProperties_;
        private boolean fastTracked_;
        private CommonProtocol.DeviceType deviceType_;

        private CheckinRequest() {
        }

        public List<Event> getEventList() {
            // A read-only view: callers can read the events but cannot add or remove them.
            return Collections.unmodifiableList(event_);
        }

        public List<Stat> getStatList() {
            return Collections.unmodifiableList(stat_);
        }

        public String getMetadata() {
            // An unset field is returned as "" rather than null, so callers need no null check.
            return metadata_ == null ? "" : metadata_;
        }

        public String getDeviceProperties() {
            return deviceProperties_ == null ? "" : deviceProperties_;
        }

        public byte[] toByteArray() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            try {
                // Each nested message is serialized on its own and written as a length-delimited
                // field, events first and then stats; the order within each list is kept.
                for (Event e : event_) {
                    out.writeBytes(1, ByteString.copyFrom(e.toByteArray()));
                }
                for (Stat s : stat_) {
                    out.writeBytes(2, ByteString.copyFrom(s.toByteArray()));
                }
                if (metadata_ != null) {
                    out.writeString(3, metadata_);
                }
                if (deviceProperties_ != null) {
                    out.writeString(4, deviceProperties_);
                }
                // fast_tracked is written even when false, unlike the other optional fields, which
                // are skipped while null.
                out.writeBool(5, fastTracked_);
                if (deviceType_ != null) {
                    // The enum goes out as its wire number, e.g. DEVELOPMENT as 2.
                    out.writeEnum(6, deviceType_.getNumber());
                }
                out.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return bytes.toByteArray();
        }

        /** Unknown fields are skipped, and so is an unknown device type. */
        public static CheckinRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
            // Parsing goes through the Builder, so the add and set methods apply the same null
            // rules as building by hand.
            Builder builder = newBuilder();
            CodedInputStream input = CodedInputStream.newInstance(data);
            try {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            // CheckinRequest has no required fields, so plain build is used and an
                            // empty input gives an empty request.
                            return builder.build();
                        case 10:
                            // readBytes yields the embedded message, which Event.parseFrom
                            // decodes; a nested event that lacks a required field makes the whole
                            // parse fail.
                            builder.addEvent(Event.parseFrom(input.readBytes().toByteArray()));
                            break;
                        case 18:
                            builder.addStat(Stat.parseFrom(input.readBytes().toByteArray()));
                            break;
                        case 26:
                            builder.setMetadata(input.readString());
                            break;
                        case 34:
                            builder.setDeviceProperties(input.readString());
                            break;
                        case 40:
                            builder.setFastTracked(input.readBool());
                            break;
                        // valueOf returns null for a number with no constant, e.g. 3, and such a
                        // value is dropped rather than failing the parse.
                        case 48: {
                            CommonProtocol.DeviceType type =
                                    CommonProtocol.DeviceType.valueOf(input.readEnum());
                            if (type != null) {
                                builder.setDeviceType(type);
                            }
                            break;
                        }
                        default:
                            // An end-group tag makes skipField return false and ends the request
                            // here.
                            if (!input.skipField(tag)) {
                                return builder.build();
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage());
            }
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private CheckinRequest result = new CheckinRequest();

            private Builder() {
            }

            public Builder addEvent(Event value) {
                // Nulls are refused, so the lists and toByteArray never meet a null element.
                if (value == null) {
                    throw new NullPointerException();
                }
                result.event_.add(value);
                return this;
            }

            public Builder addStat(Stat value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                result.stat_.add(value);
                return this;
            }

            /**
             * Setting metadata again replaces it; nothing is merged.
             */
            public Builder setMetadata(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                result.metadata_ = value;
                return this;
            }

            public Builder setDeviceProperties(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                result.deviceProperties_ = value;
                return this;
            }

            public Builder setFastTracked(boolean value) {
                result.fastTracked_ = value;
                return this;
            }

            public Builder setDeviceType(CommonProtocol.DeviceType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                result.deviceType_ = value;
                return this;
            }

            /**
             * Nothing is checked here: any combination of fields, including none, builds. The
             * Builder is single use, as Event.Builder is.
             */
            public CheckinRequest build() {
                CheckinRequest built = result;
                result = null;
                return built;
            }
        }
    }
}
