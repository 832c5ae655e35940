/*
 * Protobuf message classes for a legal-text exchange. TextRequest names the document wanted (EULA,
 * ToS, Privacy or ADA) together with a required ClientDeviceInfo, and TextResponse carries an
 * optional Error code and the text. Each message has a static default instance and is filled
 * through a Builder that changes one private instance and hands it over on build, after which that
 * builder is spent. The outer static block builds the file descriptor from descriptorData and
 * ProvisioningProtocol's descriptor. Its assigner callback fills the per-message descriptors and
 * field accessor tables that the library's reflection, validation and parsing use.
 */
package com.motorola.blur.service.legal.protocol;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol;

/**
 * Holds both message types and the descriptor state they share. Touching any nested class triggers
 * its static block through internalForceInit or getDescriptor.
 */
public final class LegalProtocol {
  /**
   * Both fields are required. The library checks required fields through the accessor table, so
   * build() refuses a request until setType and setDeviceInfo have both been called.
   */
  public static final class TextRequest extends
      GeneratedMessage {
    // Use TextRequest.newBuilder() to construct.
    private TextRequest() {
      initFields();
    }
    /**
     * Used only for defaultInstance, whose fields are set later in the static block, after the
     * descriptors exist.
     */
    private TextRequest(boolean noInit) {}

    /**
     * Returned by getDefaultInstanceForType and read by clearType and clearDeviceInfo for their
     * reset values.
     */
    private static final TextRequest defaultInstance;

    public TextRequest getDefaultInstanceForType() {
      return defaultInstance;
    }

    public static final Descriptors.Descriptor
        getDescriptor() {
      return LegalProtocol.internal_static_TextRequest_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return LegalProtocol.internal_static_TextRequest_fieldAccessorTable;
    }

    /**
     * Each constant holds its position in the enum descriptor and its wire number, which differ by
     * one. For example, ToS has index 1 and number 2.
     */
    public enum Type
        implements ProtocolMessageEnum {
      EULA(0, 1),
      ToS(1, 2),
      Privacy(2, 3),
      ADA(3, 4),
      ;


      public final int getNumber() { return value; }

      /**
       * Maps wire numbers to constants. Any number outside 1 to 4, such as 0 or 5, gives null
       * rather than an exception.
       */
      private static Internal.EnumLiteMap<Type>
          internalValueMap = new Internal.EnumLiteMap<Type>() {
   
            public Type findValueByNumber(int number) {
              switch (number) {
                case 1: return EULA;
                case 2: return ToS;
                case 3: return Privacy;
                case 4: return ADA;
                default: return null;
              }
            }

   
          };

      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        // Looked up by position, not by wire number, so the constants must stay in the same order
        // as the descriptor's values.
        return getDescriptor().getValues().get(index);
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        // The only enum nested in TextRequest, hence position 0.
        return TextRequest.getDescriptor().getEnumTypes().get(0);
      }

      private static final Type[] VALUES = {
        EULA, ToS, Privacy, ADA, 
      };
      public static Type valueOf(Descriptors.EnumValueDescriptor desc) {
        // Indexes VALUES by descriptor position. For example, the value descriptor at index 2
        // gives Privacy.
        return VALUES[desc.getIndex()];
      }

      private final int index;
      /**
       * The number written on the wire and returned by getNumber.
       */
      private final int value;
      private Type(int index, int value) {
        this.index = index;
        this.value = value;
      }

      static {
        // Ensures the outer file descriptor is built before any enum descriptor lookup runs.
        LegalProtocol.getDescriptor();
      }
    }

    // required .TextRequest.Type type = 1;
    private boolean hasType;
    /**
     * hasType is tracked apart from the value, so the EULA default is not mistaken for a set
     * field.
     */
    private com.motorola.blur.service.legal.protocol.LegalProtocol.TextRequest.Type type_;

    // required .ClientDeviceInfo deviceInfo = 2;
    private boolean hasDeviceInfo;
    private com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ClientDeviceInfo deviceInfo_;

    private void initFields() {
      // Gives unset fields their defaults, EULA and the default ClientDeviceInfo, while the
      // has-flags stay false.
      type_ = com.motorola.blur.service.legal.protocol.LegalProtocol.TextRequest.Type.EULA;
      deviceInfo_ = com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ClientDeviceInfo.getDefaultInstance();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starts from a fresh builder and merges the prototype's set fields into it.
     */
    public static Builder newBuilder(com.motorola.blur.service.legal.protocol.LegalProtocol.TextRequest prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
    public boolean hasType() { return hasType; }
    /**
     * Returns EULA when the field was never set, so callers must check hasType to tell the two
     * cases apart.
     */
    public com.motorola.blur.service.legal.protocol.LegalProtocol.TextRequest.Type getType() { return type_; }
    public boolean hasDeviceInfo() { return hasDeviceInfo; }
    public com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ClientDeviceInfo getDeviceInfo() { return deviceInfo_; }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder> {
      /**
       * The message being filled. It becomes null once build or buildPartial hands it over.
       */
      private com.motorola.blur.service.legal.protocol.LegalProtocol.TextRequest result;

      // Construct using com.motorola.blur.service.legal.protocol.LegalProtocol.TextRequest.newBuilder()
      private Builder() {}

      private static Builder create() {
        Builder builder = new Builder();
        builder.result = new com.motorola.blur.service.legal.protocol.LegalProtocol.TextRequest();
        return builder;
      }

      protected com.motorola.blur.service.legal.protocol.LegalProtocol.TextRequest internalGetResult() {
        return result;
      }

      /**
       * Swaps in a fresh, unset message. This only works before build.
       */
      public Builder clear() {
        if (result == null) {
          throw new IllegalStateException(
            "Cannot call clear() after build().");
        }
        result = new com.motorola.blur.service.legal.protocol.LegalProtocol.TextRequest();
        return this;
      }

      /**
       * Copies the current fields into a new builder, so the two can then change independently.
       */
      public Builder clone() {
        return create().mergeFrom(result);
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return com.motorola.blur.service.legal.protocol.LegalProtocol.TextRequest.getDescriptor();
      }

      public com.motorola.blur.service.legal.protocol.LegalProtocol.TextRequest getDefaultInstanceForType() {
        return defaultInstance;
      }

      public boolean isInitialized() {
        return result.isInitialized();
      }
      /**
       * The result != null test lets a second build skip validation and reach buildPartial's
       * IllegalStateException. An unset required field gives an UninitializedMessageException
       * instead.
       */
      public com.motorola.blur.service.legal.protocol.LegalProtocol.TextRequest build() {
        if (result != null && !isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return buildPartial();
      }

      /**
       * Hands over the instance without copying and nulls the field, so this builder cannot change
       * a message it has already returned.
       */
      public com.motorola.blur.service.legal.protocol.LegalProtocol.TextRequest buildPartial() {
        if (result == null) {
          throw new IllegalStateException(
            "build() has already been called on this Builder.");
        }
        com.motorola.blur.service.legal.protocol.LegalProtocol.TextRequest returnMe = result;
        result = null;
        return returnMe;
      }

      // required .TextRequest.Type type = 1;
      public Builder setType(com.motorola.blur.service.legal.protocol.LegalProtocol.TextRequest.Type value) {
        // Rejects null so getType never returns null for a set field.
        if (value == null) {
          throw new NullPointerException();
        }
        result.hasType = true;
        result.type_ = value;
        return this;
      }

      // required .ClientDeviceInfo deviceInfo = 2;
      public Builder setDeviceInfo(
          com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ClientDeviceInfo.Builder builderForValue) {
        result.hasDeviceInfo = true;
        // Calls build on the given builder at once, so the stored value reflects that builder's
        // state at this call.
        result.deviceInfo_ = builderForValue.build();
        return this;
      }
       
       // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
       public boolean hasType() { return result.hasType(); }
       public com.motorola.blur.service.legal.protocol.LegalProtocol.TextRequest.Type getType() { return result.getType(); }
       /**
        * Resets to the default instance's value, EULA, and clears the flag so hasType is false
        * again.
        */
       public Builder clearType() { result.hasType = false; result.type_ = defaultInstance.getType(); return this; }
       public boolean hasDeviceInfo() { return result.hasDeviceInfo(); }
       public com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ClientDeviceInfo getDeviceInfo() { return result.getDeviceInfo(); }
       public Builder setDeviceInfo(com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.ClientDeviceInfo value) { result.hasDeviceInfo = true; result.deviceInfo_ = value; return this; }
       public Builder clearDeviceInfo() { result.hasDeviceInfo = false; result.deviceInfo_ = defaultInstance.getDeviceInfo(); return this; }
    }

    static {
      // Order matters here. The default instance is made without field setup, the outer class is
      // forced to initialise its descriptors, and only then are the defaults filled in.
      defaultInstance = new TextRequest(true);
      com.motorola.blur.service.legal.protocol.LegalProtocol.internalForceInit();
      defaultInstance.initFields();
    }
  }

  /**
   * Both fields are optional, so every instance passes the required-field check. parseFrom fails
   * only on malformed bytes.
   */
  public static final class TextResponse extends
      GeneratedMessage {
    // Use TextResponse.newBuilder() to construct.
    private TextResponse() {
      initFields();
    }
    private TextResponse(boolean noInit) {}

    private static final TextResponse defaultInstance;

    public TextResponse getDefaultInstanceForType() {
      return defaultInstance;
    }

    public static final Descriptors.Descriptor
        getDescriptor() {
      return LegalProtocol.internal_static_TextResponse_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return LegalProtocol.internal_static_TextResponse_fieldAccessorTable;
    }

    /**
     * Error codes a reply may carry. As with Type, index is the position and value is the wire
     * number.
     */
    public enum Error
        implements ProtocolMessageEnum {
      INTERNAL_SERVER_ERROR(0, 1),
      NOT_FOUND(1, 2),
      BAD_PARAM(2, 3),
      ;


      public final int getNumber() { return value; }

      private static Internal.EnumLiteMap<Error>
          internalValueMap = new Internal.EnumLiteMap<Error>() {
   
            // For example, 2 gives NOT_FOUND, and a number with no case, such as 4, gives null.
            public Error findValueByNumber(int number) {
              switch (number) {
                case 1: return INTERNAL_SERVER_ERROR;
                case 2: return NOT_FOUND;
                case 3: return BAD_PARAM;
                default: return null;
              }
            }

   
          };

      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        return getDescriptor().getValues().get(index);
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        return TextResponse.getDescriptor().getEnumTypes().get(0);
      }

      private static final Error[] VALUES = {
        INTERNAL_SERVER_ERROR, NOT_FOUND, BAD_PARAM, 
      };
      public static Error valueOf(Descriptors.EnumValueDescriptor desc) {
        return VALUES[desc.getIndex()];
      }

      private final int index;
      private final int value;
      private Error(int index, int value) {
        this.index = index;
        this.value = value;
      }

      static {
        LegalProtocol.getDescriptor();
      }
    }

    // optional .TextResponse.Error error = 1;
    private boolean hasError;
    private com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse.Error error_;
    public boolean hasError() { return hasError; }
    public com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse.Error getError() { return error_; }

    // optional string text = 2;
    private boolean hasText;
    /**
     * Starts as "", so an unset text reads as empty rather than null.
     */
    private String text_ = "";
    public boolean hasText() { return hasText; }
    public String getText() { return text_; }

    private void initFields() {
      // An unset error reads as INTERNAL_SERVER_ERROR. Parsing an empty byte array therefore gives
      // hasError false, getError INTERNAL_SERVER_ERROR and getText "", so callers must check
      // hasError.
      error_ = com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse.Error.INTERNAL_SERVER_ERROR;
    }

    public static com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Merges the bytes into a fresh builder, then builds through buildParsed so a validation
      // failure surfaces as InvalidProtocolBufferException.
      return newBuilder().mergeFrom(data).buildParsed();
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    // Field accessors, as protoc 2.3.0 writes them (reflection reads them).

    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder> {
      private com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse result;

      // Construct using com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse.newBuilder()
      private Builder() {}

      private static Builder create() {
        Builder builder = new Builder();
        builder.result = new com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse();
        return builder;
      }

      protected com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse internalGetResult() {
        return result;
      }

      public Builder clear() {
        if (result == null) {
          throw new IllegalStateException(
            "Cannot call clear() after build().");
        }
        result = new com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse();
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(result);
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse.getDescriptor();
      }

      public com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse getDefaultInstanceForType() {
        return defaultInstance;
      }

      public boolean isInitialized() {
        return result.isInitialized();
      }
      public com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse build() {
        if (result != null && !isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return buildPartial();
      }

      /**
       * Like build, but it reports an uninitialised message as the parse exception type that
       * parseFrom declares.
       */
      private com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse buildParsed()
          throws com.google.protobuf.InvalidProtocolBufferException {
        if (!isInitialized()) {
          throw newUninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return buildPartial();
      }

      public com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse buildPartial() {
        if (result == null) {
          throw new IllegalStateException(
            "build() has already been called on this Builder.");
        }
        com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse returnMe = result;
        result = null;
        return returnMe;
      }
       
       // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
       public boolean hasError() { return result.hasError(); }
       public com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse.Error getError() { return result.getError(); }
       /**
        * Unlike TextRequest's setType, this stores the value with no null check.
        */
       public Builder setError(com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse.Error value) { result.hasError = true; result.error_ = value; return this; }
       public Builder clearError() { result.hasError = false; result.error_ = defaultInstance.getError(); return this; }
       public boolean hasText() { return result.hasText(); }
       public String getText() { return result.getText(); }
       public Builder setText(String value) { result.hasText = true; result.text_ = value; return this; }
       public Builder clearText() { result.hasText = false; result.text_ = defaultInstance.getText(); return this; }
    }

    static {
      defaultInstance = new TextResponse(true);
      com.motorola.blur.service.legal.protocol.LegalProtocol.internalForceInit();
      defaultInstance.initFields();
    }
  }

  /**
   * These four fields and descriptor stay null until the assigner below runs inside the static
   * block.
   */
  private static Descriptors.Descriptor
    internal_static_TextRequest_descriptor;
  private static
    GeneratedMessage.FieldAccessorTable
      internal_static_TextRequest_fieldAccessorTable;
  private static Descriptors.Descriptor
    internal_static_TextResponse_descriptor;
  private static
    GeneratedMessage.FieldAccessorTable
      internal_static_TextResponse_fieldAccessorTable;

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized file descriptor, split into chunks that the library joins and parses. The
    // message and enum order in it fixes the indexes used below.
    java.lang.String[] descriptorData = {
      "\n\024legal_protocol.proto\032\033provisioning_pro" +
      "tocol.proto\"\206\001\n\013TextRequest\022\037\n\004type\030\001 \002(" +
      "\0162\021.TextRequest.Type\022%\n\ndeviceInfo\030\002 \002(\013" +
      "2\021.ClientDeviceInfo\"/\n\004Type\022\010\n\004EULA\020\001\022\007\n" +
      "\003ToS\020\002\022\013\n\007Privacy\020\003\022\007\n\003ADA\020\004\"\202\001\n\014TextRes" +
      "ponse\022\"\n\005error\030\001 \001(\0162\023.TextResponse.Erro" +
      "r\022\014\n\004text\030\002 \001(\t\"@\n\005Error\022\031\n\025INTERNAL_SER" +
      "VER_ERROR\020\001\022\r\n\tNOT_FOUND\020\002\022\r\n\tBAD_PARAM\020" +
      "\003B,\n(com.motorola.blur.service.legal.pro" +
      "tocolH\002"
    };
    // The library calls this once the file descriptor is built. It publishes descriptor and
    // derives everything else from it.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        public ExtensionRegistry assignDescriptors(
            Descriptors.FileDescriptor root) {
          descriptor = root;
          // Position 0 is taken as TextRequest and position 1 as TextResponse, so these must match
          // the message order in descriptorData.
          internal_static_TextRequest_descriptor =
            getDescriptor().getMessageTypes().get(0);
          // The library finds each field's methods by prefixing these names with get, has, set and
          // clear on both the message and its Builder. Renaming an accessor breaks reflection for
          // that field.
          internal_static_TextRequest_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_TextRequest_descriptor,
              new java.lang.String[] { "Type", "DeviceInfo", },
              com.motorola.blur.service.legal.protocol.LegalProtocol.TextRequest.class,
              com.motorola.blur.service.legal.protocol.LegalProtocol.TextRequest.Builder.class);
          internal_static_TextResponse_descriptor =
            getDescriptor().getMessageTypes().get(1);
          internal_static_TextResponse_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_TextResponse_descriptor,
              new java.lang.String[] { "Error", "Text", },
              com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse.class,
              com.motorola.blur.service.legal.protocol.LegalProtocol.TextResponse.Builder.class);
          // Returning null means no extensions need to be registered.
          return null;
        }
      };
    // ProvisioningProtocol's descriptor is passed as a dependency so the ClientDeviceInfo field
    // type resolves while this file is built.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
          com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol.getDescriptor(),
        }, assigner);
  }

  /**
   * Empty on purpose. Calling it only forces this class to load, which runs the static block that
   * builds the descriptors.
   */
  public static void internalForceInit() {}
}
