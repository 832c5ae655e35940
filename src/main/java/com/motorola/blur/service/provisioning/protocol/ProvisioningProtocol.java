package com.motorola.blur.service.provisioning.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

public final class ProvisioningProtocol {
   private static Descriptors.Descriptor internal_static_ClientAccountInfo_descriptor;
   private static GeneratedMessage.FieldAccessorTable internal_static_ClientAccountInfo_fieldAccessorTable;
   private static Descriptors.Descriptor internal_static_ClientCaptchaInfo_descriptor;
   private static GeneratedMessage.FieldAccessorTable internal_static_ClientCaptchaInfo_fieldAccessorTable;
   private static Descriptors.Descriptor internal_static_ClientDeviceInfo_descriptor;
   private static GeneratedMessage.FieldAccessorTable internal_static_ClientDeviceInfo_fieldAccessorTable;
   private static Descriptors.Descriptor internal_static_ClientOAUTHSessionInfo_descriptor;
   private static GeneratedMessage.FieldAccessorTable internal_static_ClientOAUTHSessionInfo_fieldAccessorTable;
   private static Descriptors.Descriptor internal_static_ClientSimInfo_descriptor;
   private static GeneratedMessage.FieldAccessorTable internal_static_ClientSimInfo_fieldAccessorTable;
   private static Descriptors.Descriptor internal_static_NewAccountSignature_descriptor;
   private static GeneratedMessage.FieldAccessorTable internal_static_NewAccountSignature_fieldAccessorTable;
   private static Descriptors.Descriptor internal_static_ServerAccountInfo_descriptor;
   private static GeneratedMessage.FieldAccessorTable internal_static_ServerAccountInfo_fieldAccessorTable;
   private static Descriptors.Descriptor internal_static_ServerCaptchaInfo_descriptor;
   private static GeneratedMessage.FieldAccessorTable internal_static_ServerCaptchaInfo_fieldAccessorTable;
   private static Descriptors.Descriptor internal_static_ServerDeviceInfo_descriptor;
   private static GeneratedMessage.FieldAccessorTable internal_static_ServerDeviceInfo_fieldAccessorTable;
   private static Descriptors.Descriptor internal_static_ServerOAUTHSessionInfo_descriptor;
   private static GeneratedMessage.FieldAccessorTable internal_static_ServerOAUTHSessionInfo_fieldAccessorTable;
   private static Descriptors.Descriptor internal_static_ServerSessionInfo_descriptor;
   private static GeneratedMessage.FieldAccessorTable internal_static_ServerSessionInfo_fieldAccessorTable;
   private static Descriptors.FileDescriptor descriptor;

   static {
      String[] descriptorData = new String[]{
         "\n\u001bprovisioning_protocol.proto\"K\n\u0011ClientAccountInfo\u0012\r\n\u0005email\u0018\u0001 \u0002("
            + "\t\u0012\u0010\n\bpassword\u0018\u0002 \u0002(\t\u0012\u0015\n\u0004name\u0018\u0003 \u0001(\t:\u0007not set\"\u0087\u0004"
            + "\n\u0010ClientDeviceInfo\u0012\u0014\n\fserialNumber\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bblurVer"
            + "sion\u0018\u0002 \u0002(\t\u0012\u001f\n\u0007simInfo\u0018\u0003 \u0001(\u000b2\u000e.ClientSimInfo\u0012\u0014\n"
            + "\blanguage\u0018\u0004 \u0001(\t:\u0002en\u0012\u001b\n\u0007barCode\u0018\u0005 \u0001(\t:\n0000000000\u0012\u0010\n\u0005fla"
            + "gs\u0018\u0006 \u0001(\u0005:\u00010\"\u00e1\u0002\n\u0007FlagBit\u0012#\n\u001fMULTIPLE_HOME_SCREEN_CAPABIL"
            + "ITY\u0010\u0001\u0012\u0016\n\u0012NO_GOOGLE_PROVIDER\u0010\u0002\u0012\u0019\n\u0015YAHOO_AUTH_CAPABILITY\u0010"
            + "\u0004\u0012\u0018\n\u0014SNP_OAUTH_CAPABILITY\u0010\b\u0012!\n\u001dEMAIL_VERIFICATION_CAPABILITY"
            + "\u0010\u0010\u0012\u001a\n\u0016LOCK_DEVICE_CAPABILITY\u0010 \u0012#\n\u001fPROFILES_HOME_SCREEN_CAPA"
            + "BILITY\u0010@\u0012&\n!STATUS_APP_SYNC_SOURCE_CAPABILITY\u0010\u0080\u0001\u0012 \n\u001bST"
            + "ABLE_4_5_FEATURES_SUPPORT\u0010\u0080\u0002\u0012\u001a\n\u0015HSS6_FEATURES_SUPPORT\u0010\u0080\u0004"
            + "\u0012\u001a\n\u0015HSS7_FEATURES_SUPPORT\u0010\u0080\b\",\n\rClientSimInfo\u0012\r\n\u0005ph"
            + "one\u0018\u0001 \u0002(\t\u0012\f\n\u0004IMSI\u0018\u0002 \u0002(\t\"`\n\u0011ServerAccountInfo\u0012\u0011\n\taccount"
            + "ID\u0018\u0001 \u0002(\t\u0012\f\n\u0004name\u0018\u0002 \u0001(\t\u0012\u0010\n\u0005flags\u0018\u0003 \u0001(\u0005:\u00010\""
            + "\u0018\n\bFlagBits\u0012\f\n\bVERIFIED\u0010\u0001\"$\n\u0010ServerDeviceInfo\u0012\u0010\n\bdeviceID"
            + "\u0018\u0001 \u0002(\u0003\"-\n\u0011ServerSessionInfo\u0012\u0018\n\u0010sessionAuthToken\u0018\u0001 \u0002("
            + "\t\"\u00e1\u0001\n\u0016ServerOAUTHSessionInfo\u0012\u0013\n\u000boauth_token\u0018\u0001 \u0002(\t\u0012\u001a"
            + "\n\u0012oauth_token_secret\u0018\u0002 \u0002(\t\u0012\n\n\u0002lb\u0018\u0003 \u0002(\t\u0012\u0011\n\ttimest"
            + "amp\u0018\u0004 \u0002(\u0003\u0012\u0013\n\u000bchunk_token\u0018\u0005 \u0001(\t\u0012\u001a\n\u0012chunk_to"
            + "ken_secret\u0018\u0006 \u0001(\t\u0012\u0015\n\rserverVersion\u0018\u0007 \u0001(\t\u0012\u0017\n\u000flocati"
            + "on_secret\u0018\b \u0001(\t\u0012\u0016\n\u000eauto_login_key\u0018\t \u0001(\t\"~\n\u0016ClientOAUTHSessionI"
            + "nfo\u0012\u0018\n\u0010last_oauth_token\u0018\u0001 \u0002(\t\u0012\u001b\n\u0013last_auto_login_key\u0018\u0002 \u0002"
            + "(\t\u0012\u0016\n\u000elast_accountid\u0018\u0003 \u0001(\t\u0012\u0015\n\rlast_deviceid\u0018\u0004 \u0001(\u0003\"D\n\u0011"
            + "ServerCaptchaInfo\u0012\r\n\u0005token\u0018\u0001 \u0002(\t\u0012\r\n\u0005image\u0018\u0002 \u0002(\f\u0012\u0011\n\te"
            + "xtension\u0018\u0003 \u0002(\t\"0\n\u0011ClientCaptchaInfo\u0012\r\n\u0005token\u0018\u0001 \u0002(\t\u0012\f\n"
            + "\u0004text\u0018\u0002 \u0002(\t\"J\n\u0013NewAccountSignature\u0012\u0011\n\tsignature\u0018\u0001 \u0002(\t\u0012"
            + "\u000f\n\u0007context\u0018\u0002 \u0002(\t\u0012\u000f\n\u0007cloudid\u0018\u0003 \u0002(\u0005B3\n/com.motorola.blur."
            + "service.provisioning.protocolH\u0002"
      };
      Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
         public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
            ProvisioningProtocol.descriptor = root;
            ProvisioningProtocol.internal_static_ClientAccountInfo_descriptor = ProvisioningProtocol.getDescriptor()
               .getMessageTypes()
               .get(0);
            ProvisioningProtocol.internal_static_ClientAccountInfo_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
               ProvisioningProtocol.internal_static_ClientAccountInfo_descriptor, new String[]{"Email", "Password", "Name"}, ClientAccountInfo.class, ClientAccountInfo.Builder.class
            );
            ProvisioningProtocol.internal_static_ClientDeviceInfo_descriptor = ProvisioningProtocol.getDescriptor()
               .getMessageTypes()
               .get(1);
            ProvisioningProtocol.internal_static_ClientDeviceInfo_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
               ProvisioningProtocol.internal_static_ClientDeviceInfo_descriptor,
               new String[]{"SerialNumber", "BlurVersion", "SimInfo", "Language", "BarCode", "Flags"},
               ProvisioningProtocol.ClientDeviceInfo.class,
               ProvisioningProtocol.ClientDeviceInfo.Builder.class
            );
            ProvisioningProtocol.internal_static_ClientSimInfo_descriptor = ProvisioningProtocol.getDescriptor()
               .getMessageTypes()
               .get(2);
            ProvisioningProtocol.internal_static_ClientSimInfo_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
               ProvisioningProtocol.internal_static_ClientSimInfo_descriptor,
               new String[]{"Phone", "IMSI"},
               ProvisioningProtocol.ClientSimInfo.class,
               ProvisioningProtocol.ClientSimInfo.Builder.class
            );
            ProvisioningProtocol.internal_static_ServerAccountInfo_descriptor = ProvisioningProtocol.getDescriptor()
               .getMessageTypes()
               .get(3);
            ProvisioningProtocol.internal_static_ServerAccountInfo_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
               ProvisioningProtocol.internal_static_ServerAccountInfo_descriptor,
               new String[]{"AccountID", "Name", "Flags"},
               ProvisioningProtocol.ServerAccountInfo.class,
               ProvisioningProtocol.ServerAccountInfo.Builder.class
            );
            ProvisioningProtocol.internal_static_ServerDeviceInfo_descriptor = ProvisioningProtocol.getDescriptor()
               .getMessageTypes()
               .get(4);
            ProvisioningProtocol.internal_static_ServerDeviceInfo_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
               ProvisioningProtocol.internal_static_ServerDeviceInfo_descriptor,
               new String[]{"DeviceID"},
               ProvisioningProtocol.ServerDeviceInfo.class,
               ProvisioningProtocol.ServerDeviceInfo.Builder.class
            );
            ProvisioningProtocol.internal_static_ServerSessionInfo_descriptor = ProvisioningProtocol.getDescriptor()
               .getMessageTypes()
               .get(5);
            ProvisioningProtocol.internal_static_ServerSessionInfo_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
               ProvisioningProtocol.internal_static_ServerSessionInfo_descriptor,
               new String[]{"SessionAuthToken"},
               ProvisioningProtocol.ServerSessionInfo.class,
               ProvisioningProtocol.ServerSessionInfo.Builder.class
            );
            ProvisioningProtocol.internal_static_ServerOAUTHSessionInfo_descriptor = ProvisioningProtocol.getDescriptor()
               .getMessageTypes()
               .get(6);
            ProvisioningProtocol.internal_static_ServerOAUTHSessionInfo_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
               ProvisioningProtocol.internal_static_ServerOAUTHSessionInfo_descriptor,
               new String[]{
                  "OauthToken",
                  "OauthTokenSecret",
                  "Lb",
                  "Timestamp",
                  "ChunkToken",
                  "ChunkTokenSecret",
                  "ServerVersion",
                  "LocationSecret",
                  "AutoLoginKey"
               },
               ProvisioningProtocol.ServerOAUTHSessionInfo.class,
               ProvisioningProtocol.ServerOAUTHSessionInfo.Builder.class
            );
            ProvisioningProtocol.internal_static_ClientOAUTHSessionInfo_descriptor = ProvisioningProtocol.getDescriptor()
               .getMessageTypes()
               .get(7);
            ProvisioningProtocol.internal_static_ClientOAUTHSessionInfo_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
               ProvisioningProtocol.internal_static_ClientOAUTHSessionInfo_descriptor,
               new String[]{"LastOauthToken", "LastAutoLoginKey", "LastAccountid", "LastDeviceid"},
               ProvisioningProtocol.ClientOAUTHSessionInfo.class,
               ProvisioningProtocol.ClientOAUTHSessionInfo.Builder.class
            );
            ProvisioningProtocol.internal_static_ServerCaptchaInfo_descriptor = ProvisioningProtocol.getDescriptor()
               .getMessageTypes()
               .get(8);
            ProvisioningProtocol.internal_static_ServerCaptchaInfo_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
               ProvisioningProtocol.internal_static_ServerCaptchaInfo_descriptor,
               new String[]{"Token", "Image", "Extension"},
               ProvisioningProtocol.ServerCaptchaInfo.class,
               ProvisioningProtocol.ServerCaptchaInfo.Builder.class
            );
            ProvisioningProtocol.internal_static_ClientCaptchaInfo_descriptor = ProvisioningProtocol.getDescriptor()
               .getMessageTypes()
               .get(9);
            ProvisioningProtocol.internal_static_ClientCaptchaInfo_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
               ProvisioningProtocol.internal_static_ClientCaptchaInfo_descriptor,
               new String[]{"Token", "Text"},
               ProvisioningProtocol.ClientCaptchaInfo.class,
               ProvisioningProtocol.ClientCaptchaInfo.Builder.class
            );
            ProvisioningProtocol.internal_static_NewAccountSignature_descriptor = ProvisioningProtocol.getDescriptor()
               .getMessageTypes()
               .get(10);
            ProvisioningProtocol.internal_static_NewAccountSignature_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
               ProvisioningProtocol.internal_static_NewAccountSignature_descriptor,
               new String[]{"Signature", "Context", "Cloudid"},
               ProvisioningProtocol.NewAccountSignature.class,
               ProvisioningProtocol.NewAccountSignature.Builder.class
            );
            return null;
         }
      };
      Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
   }

   public static Descriptors.FileDescriptor getDescriptor() {
      return descriptor;
   }

   public static void internalForceInit() {
   }

   public static final class ClientAccountInfo extends GeneratedMessage {
      private static final ProvisioningProtocol.ClientAccountInfo defaultInstance = new ProvisioningProtocol.ClientAccountInfo(true);
      private String email_ = "";
      private String password_ = "";
      private String name_ = "not set";

      static {
         ProvisioningProtocol.internalForceInit();
         defaultInstance.initFields();
      }

      private ClientAccountInfo() {
         this.initFields();
      }

      private ClientAccountInfo(boolean noInit) {
      }

      public ClientAccountInfo getDefaultInstanceForType() {
         return defaultInstance;
      }

      public static final Descriptors.Descriptor getDescriptor() {
         return ProvisioningProtocol.internal_static_ClientAccountInfo_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
         return ProvisioningProtocol.internal_static_ClientAccountInfo_fieldAccessorTable;
      }

      private void initFields() {
      }

      public static ProvisioningProtocol.ClientAccountInfo.Builder newBuilder() {
         return ProvisioningProtocol.ClientAccountInfo.Builder.create();
      }

      public ProvisioningProtocol.ClientAccountInfo.Builder newBuilderForType() {
         return newBuilder();
      }

      public static ProvisioningProtocol.ClientAccountInfo.Builder newBuilder(ProvisioningProtocol.ClientAccountInfo prototype) {
         return newBuilder().mergeFrom(prototype);
      }

      public ProvisioningProtocol.ClientAccountInfo.Builder toBuilder() {
         return newBuilder(this);
      }

      // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
      private boolean hasEmail;
      public boolean hasEmail() { return hasEmail; }
      public String getEmail() { return email_; }
      private boolean hasPassword;
      public boolean hasPassword() { return hasPassword; }
      public String getPassword() { return password_; }
      private boolean hasName;
      public boolean hasName() { return hasName; }
      public String getName() { return name_; }

      public static final class Builder extends GeneratedMessage.Builder<ProvisioningProtocol.ClientAccountInfo.Builder> {
         private ProvisioningProtocol.ClientAccountInfo result;

         private Builder() {
         }

         private static ProvisioningProtocol.ClientAccountInfo.Builder create() {
            ProvisioningProtocol.ClientAccountInfo.Builder builder = new ProvisioningProtocol.ClientAccountInfo.Builder();
            builder.result = new ProvisioningProtocol.ClientAccountInfo();
            return builder;
         }

         protected ProvisioningProtocol.ClientAccountInfo internalGetResult() {
            return this.result;
         }

         public ProvisioningProtocol.ClientAccountInfo.Builder clear() {
            if (this.result == null) {
               throw new IllegalStateException("Cannot call clear() after build().");
            } else {
               this.result = new ProvisioningProtocol.ClientAccountInfo();
               return this;
            }
         }

         public ProvisioningProtocol.ClientAccountInfo.Builder clone() {
            return create().mergeFrom(this.result);
         }

         public Descriptors.Descriptor getDescriptorForType() {
            return ProvisioningProtocol.ClientAccountInfo.getDescriptor();
         }

         public ProvisioningProtocol.ClientAccountInfo getDefaultInstanceForType() {
            return ProvisioningProtocol.ClientAccountInfo.defaultInstance;
         }

         public boolean isInitialized() {
            return this.result.isInitialized();
         }

         public ProvisioningProtocol.ClientAccountInfo build() {
            if (this.result != null && !this.isInitialized()) {
               throw newUninitializedMessageException(this.result);
            } else {
               return this.buildPartial();
            }
         }

         public ProvisioningProtocol.ClientAccountInfo buildPartial() {
            if (this.result == null) {
               throw new IllegalStateException("build() has already been called on this Builder.");
            } else {
               ProvisioningProtocol.ClientAccountInfo returnMe = this.result;
               this.result = null;
               return returnMe;
            }
         }
         
         // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
         public boolean hasEmail() { return result.hasEmail(); }
         public String getEmail() { return result.getEmail(); }
         public Builder setEmail(String value) { result.hasEmail = true; result.email_ = value; return this; }
         public Builder clearEmail() { result.hasEmail = false; result.email_ = defaultInstance.getEmail(); return this; }
         public boolean hasPassword() { return result.hasPassword(); }
         public String getPassword() { return result.getPassword(); }
         public Builder setPassword(String value) { result.hasPassword = true; result.password_ = value; return this; }
         public Builder clearPassword() { result.hasPassword = false; result.password_ = defaultInstance.getPassword(); return this; }
         public boolean hasName() { return result.hasName(); }
         public String getName() { return result.getName(); }
         public Builder setName(String value) { result.hasName = true; result.name_ = value; return this; }
         public Builder clearName() { result.hasName = false; result.name_ = defaultInstance.getName(); return this; }
      }
   }

   public static final class ClientCaptchaInfo extends GeneratedMessage {
      private static final ProvisioningProtocol.ClientCaptchaInfo defaultInstance = new ProvisioningProtocol.ClientCaptchaInfo(true);
      private String token_ = "";
      private String text_ = "";

      static {
         ProvisioningProtocol.internalForceInit();
         defaultInstance.initFields();
      }

      private ClientCaptchaInfo() {
         this.initFields();
      }

      private ClientCaptchaInfo(boolean noInit) {
      }

      public ProvisioningProtocol.ClientCaptchaInfo getDefaultInstanceForType() {
         return defaultInstance;
      }

      public static final Descriptors.Descriptor getDescriptor() {
         return ProvisioningProtocol.internal_static_ClientCaptchaInfo_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
         return ProvisioningProtocol.internal_static_ClientCaptchaInfo_fieldAccessorTable;
      }

      private void initFields() {
      }

      public static ProvisioningProtocol.ClientCaptchaInfo.Builder newBuilder() {
         return ProvisioningProtocol.ClientCaptchaInfo.Builder.create();
      }

      public ProvisioningProtocol.ClientCaptchaInfo.Builder newBuilderForType() {
         return newBuilder();
      }

      public static ProvisioningProtocol.ClientCaptchaInfo.Builder newBuilder(ProvisioningProtocol.ClientCaptchaInfo prototype) {
         return newBuilder().mergeFrom(prototype);
      }

      public ProvisioningProtocol.ClientCaptchaInfo.Builder toBuilder() {
         return newBuilder(this);
      }

      // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
      private boolean hasToken;
      public boolean hasToken() { return hasToken; }
      public String getToken() { return token_; }
      private boolean hasText;
      public boolean hasText() { return hasText; }
      public String getText() { return text_; }

      public static final class Builder extends GeneratedMessage.Builder<ProvisioningProtocol.ClientCaptchaInfo.Builder> {
         private ProvisioningProtocol.ClientCaptchaInfo result;

         private Builder() {
         }

         private static ProvisioningProtocol.ClientCaptchaInfo.Builder create() {
            ProvisioningProtocol.ClientCaptchaInfo.Builder builder = new ProvisioningProtocol.ClientCaptchaInfo.Builder();
            builder.result = new ProvisioningProtocol.ClientCaptchaInfo();
            return builder;
         }

         protected ProvisioningProtocol.ClientCaptchaInfo internalGetResult() {
            return this.result;
         }

         public ProvisioningProtocol.ClientCaptchaInfo.Builder clear() {
            if (this.result == null) {
               throw new IllegalStateException("Cannot call clear() after build().");
            } else {
               this.result = new ProvisioningProtocol.ClientCaptchaInfo();
               return this;
            }
         }

         public ProvisioningProtocol.ClientCaptchaInfo.Builder clone() {
            return create().mergeFrom(this.result);
         }

         public Descriptors.Descriptor getDescriptorForType() {
            return ProvisioningProtocol.ClientCaptchaInfo.getDescriptor();
         }

         public ProvisioningProtocol.ClientCaptchaInfo getDefaultInstanceForType() {
            return ProvisioningProtocol.ClientCaptchaInfo.defaultInstance;
         }

         public boolean isInitialized() {
            return this.result.isInitialized();
         }

         public ProvisioningProtocol.ClientCaptchaInfo build() {
            if (this.result != null && !this.isInitialized()) {
               throw newUninitializedMessageException(this.result);
            } else {
               return this.buildPartial();
            }
         }

         public ProvisioningProtocol.ClientCaptchaInfo buildPartial() {
            if (this.result == null) {
               throw new IllegalStateException("build() has already been called on this Builder.");
            } else {
               ProvisioningProtocol.ClientCaptchaInfo returnMe = this.result;
               this.result = null;
               return returnMe;
            }
         }
         
         // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
         public boolean hasToken() { return result.hasToken(); }
         public String getToken() { return result.getToken(); }
         public Builder setToken(String value) { result.hasToken = true; result.token_ = value; return this; }
         public Builder clearToken() { result.hasToken = false; result.token_ = defaultInstance.getToken(); return this; }
         public boolean hasText() { return result.hasText(); }
         public String getText() { return result.getText(); }
         public Builder setText(String value) { result.hasText = true; result.text_ = value; return this; }
         public Builder clearText() { result.hasText = false; result.text_ = defaultInstance.getText(); return this; }
      }
   }

   public static final class ClientDeviceInfo extends GeneratedMessage {
      private static final ProvisioningProtocol.ClientDeviceInfo defaultInstance = new ProvisioningProtocol.ClientDeviceInfo(true);
      private boolean hasBarCode;
      private boolean hasBlurVersion;
      private boolean hasFlags;
      private boolean hasLanguage;
      private boolean hasSerialNumber;
      private boolean hasSimInfo;
      private String serialNumber_;
      private String blurVersion_;
      private ProvisioningProtocol.ClientSimInfo simInfo_;
      private String language_;
      private String barCode_;
      private int flags_;

      static {
         ProvisioningProtocol.internalForceInit();
         defaultInstance.initFields();
      }

      private ClientDeviceInfo() {
         this.serialNumber_ = "";
         this.blurVersion_ = "";
         this.language_ = "en";
         this.barCode_ = "0000000000";
         this.flags_ = 0;
         this.initFields();
      }

      private ClientDeviceInfo(boolean noInit) {
         this.serialNumber_ = "";
         this.blurVersion_ = "";
         this.language_ = "en";
         this.barCode_ = "0000000000";
         this.flags_ = 0;
      }

      public static ProvisioningProtocol.ClientDeviceInfo getDefaultInstance() {
         return defaultInstance;
      }

      public ProvisioningProtocol.ClientDeviceInfo getDefaultInstanceForType() {
         return defaultInstance;
      }

      public static final Descriptors.Descriptor getDescriptor() {
         return ProvisioningProtocol.internal_static_ClientDeviceInfo_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
         return ProvisioningProtocol.internal_static_ClientDeviceInfo_fieldAccessorTable;
      }

      private void initFields() {
         this.simInfo_ = ProvisioningProtocol.ClientSimInfo.getDefaultInstance();
      }

      public static ProvisioningProtocol.ClientDeviceInfo.Builder newBuilder() {
         return ProvisioningProtocol.ClientDeviceInfo.Builder.create();
      }

      public ProvisioningProtocol.ClientDeviceInfo.Builder newBuilderForType() {
         return newBuilder();
      }

      public static ProvisioningProtocol.ClientDeviceInfo.Builder newBuilder(ProvisioningProtocol.ClientDeviceInfo prototype) {
         return newBuilder().mergeFrom(prototype);
      }

      public ProvisioningProtocol.ClientDeviceInfo.Builder toBuilder() {
         return newBuilder(this);
      }

      public static enum FlagBit implements ProtocolMessageEnum {
         MULTIPLE_HOME_SCREEN_CAPABILITY(0, 1),
         NO_GOOGLE_PROVIDER(1, 2),
         YAHOO_AUTH_CAPABILITY(2, 4),
         SNP_OAUTH_CAPABILITY(3, 8),
         EMAIL_VERIFICATION_CAPABILITY(4, 16),
         LOCK_DEVICE_CAPABILITY(5, 32),
         PROFILES_HOME_SCREEN_CAPABILITY(6, 64),
         STATUS_APP_SYNC_SOURCE_CAPABILITY(7, 128),
         STABLE_4_5_FEATURES_SUPPORT(8, 256),
         HSS6_FEATURES_SUPPORT(9, 512),
         HSS7_FEATURES_SUPPORT(10, 1024);

         private static Internal.EnumLiteMap<ProvisioningProtocol.ClientDeviceInfo.FlagBit> internalValueMap = new Internal.EnumLiteMap<ProvisioningProtocol.ClientDeviceInfo.FlagBit>() {
            public ProvisioningProtocol.ClientDeviceInfo.FlagBit findValueByNumber(int number) {
               for (ProvisioningProtocol.ClientDeviceInfo.FlagBit v : VALUES) {
                  if (v.value == number) {
                     return v;
                  }
               }
               return null;
            }
         };
         private static final ProvisioningProtocol.ClientDeviceInfo.FlagBit[] VALUES = new ProvisioningProtocol.ClientDeviceInfo.FlagBit[]{
            MULTIPLE_HOME_SCREEN_CAPABILITY,
            NO_GOOGLE_PROVIDER,
            YAHOO_AUTH_CAPABILITY,
            SNP_OAUTH_CAPABILITY,
            EMAIL_VERIFICATION_CAPABILITY,
            LOCK_DEVICE_CAPABILITY,
            PROFILES_HOME_SCREEN_CAPABILITY,
            STATUS_APP_SYNC_SOURCE_CAPABILITY,
            STABLE_4_5_FEATURES_SUPPORT,
            HSS6_FEATURES_SUPPORT,
            HSS7_FEATURES_SUPPORT
         };
         private final int index;
         private final int value;

         FlagBit(int index, int value) {
            this.index = index;
            this.value = value;
         }

         public final int getNumber() {
            return this.value;
         }

         public final Descriptors.EnumValueDescriptor getValueDescriptor() {
            return ProvisioningProtocol.ClientDeviceInfo.getDescriptor().getEnumTypes().get(0).getValues().get(this.index);
         }

         public final Descriptors.EnumDescriptor getDescriptorForType() {
            return ProvisioningProtocol.ClientDeviceInfo.getDescriptor().getEnumTypes().get(0);
         }

         static {
            ProvisioningProtocol.getDescriptor();
         }
      }

      // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
      public boolean hasSerialNumber() { return hasSerialNumber; }
      public String getSerialNumber() { return serialNumber_; }
      public boolean hasBlurVersion() { return hasBlurVersion; }
      public String getBlurVersion() { return blurVersion_; }
      public boolean hasSimInfo() { return hasSimInfo; }
      public ProvisioningProtocol.ClientSimInfo getSimInfo() { return simInfo_; }
      public boolean hasLanguage() { return hasLanguage; }
      public String getLanguage() { return language_; }
      public boolean hasBarCode() { return hasBarCode; }
      public String getBarCode() { return barCode_; }
      public boolean hasFlags() { return hasFlags; }
      public int getFlags() { return flags_; }

      public static final class Builder extends GeneratedMessage.Builder<ProvisioningProtocol.ClientDeviceInfo.Builder> {
         private ProvisioningProtocol.ClientDeviceInfo result;

         private Builder() {
         }

         private static ProvisioningProtocol.ClientDeviceInfo.Builder create() {
            ProvisioningProtocol.ClientDeviceInfo.Builder builder = new ProvisioningProtocol.ClientDeviceInfo.Builder();
            builder.result = new ProvisioningProtocol.ClientDeviceInfo();
            return builder;
         }

         protected ProvisioningProtocol.ClientDeviceInfo internalGetResult() {
            return this.result;
         }

         public ProvisioningProtocol.ClientDeviceInfo.Builder clear() {
            if (this.result == null) {
               throw new IllegalStateException("Cannot call clear() after build().");
            } else {
               this.result = new ProvisioningProtocol.ClientDeviceInfo();
               return this;
            }
         }

         public ProvisioningProtocol.ClientDeviceInfo.Builder clone() {
            return create().mergeFrom(this.result);
         }

         public Descriptors.Descriptor getDescriptorForType() {
            return ProvisioningProtocol.ClientDeviceInfo.getDescriptor();
         }

         public ProvisioningProtocol.ClientDeviceInfo getDefaultInstanceForType() {
            return ProvisioningProtocol.ClientDeviceInfo.defaultInstance;
         }

         public boolean isInitialized() {
            return this.result.isInitialized();
         }

         public ProvisioningProtocol.ClientDeviceInfo build() {
            if (this.result != null && !this.isInitialized()) {
               throw newUninitializedMessageException(this.result);
            } else {
               return this.buildPartial();
            }
         }

         public ProvisioningProtocol.ClientDeviceInfo buildPartial() {
            if (this.result == null) {
               throw new IllegalStateException("build() has already been called on this Builder.");
            } else {
               ProvisioningProtocol.ClientDeviceInfo returnMe = this.result;
               this.result = null;
               return returnMe;
            }
         }

         public ProvisioningProtocol.ClientDeviceInfo.Builder setSerialNumber(String value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.result.hasSerialNumber = true;
               this.result.serialNumber_ = value;
               return this;
            }
         }

         public ProvisioningProtocol.ClientDeviceInfo.Builder setBlurVersion(String value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.result.hasBlurVersion = true;
               this.result.blurVersion_ = value;
               return this;
            }
         }

         public ProvisioningProtocol.ClientDeviceInfo.Builder setSimInfo(ProvisioningProtocol.ClientSimInfo.Builder builderForValue) {
            this.result.hasSimInfo = true;
            this.result.simInfo_ = builderForValue.build();
            return this;
         }

         public ProvisioningProtocol.ClientDeviceInfo.Builder setLanguage(String value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.result.hasLanguage = true;
               this.result.language_ = value;
               return this;
            }
         }

         public ProvisioningProtocol.ClientDeviceInfo.Builder setBarCode(String value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.result.hasBarCode = true;
               this.result.barCode_ = value;
               return this;
            }
         }

         public ProvisioningProtocol.ClientDeviceInfo.Builder setFlags(int value) {
            this.result.hasFlags = true;
            this.result.flags_ = value;
            return this;
         }
         
         // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
         public boolean hasSerialNumber() { return result.hasSerialNumber(); }
         public String getSerialNumber() { return result.getSerialNumber(); }
         public Builder clearSerialNumber() { result.hasSerialNumber = false; result.serialNumber_ = defaultInstance.getSerialNumber(); return this; }
         public boolean hasBlurVersion() { return result.hasBlurVersion(); }
         public String getBlurVersion() { return result.getBlurVersion(); }
         public Builder clearBlurVersion() { result.hasBlurVersion = false; result.blurVersion_ = defaultInstance.getBlurVersion(); return this; }
         public boolean hasSimInfo() { return result.hasSimInfo(); }
         public ProvisioningProtocol.ClientSimInfo getSimInfo() { return result.getSimInfo(); }
         public Builder setSimInfo(ProvisioningProtocol.ClientSimInfo value) { result.hasSimInfo = true; result.simInfo_ = value; return this; }
         public Builder clearSimInfo() { result.hasSimInfo = false; result.simInfo_ = defaultInstance.getSimInfo(); return this; }
         public boolean hasLanguage() { return result.hasLanguage(); }
         public String getLanguage() { return result.getLanguage(); }
         public Builder clearLanguage() { result.hasLanguage = false; result.language_ = defaultInstance.getLanguage(); return this; }
         public boolean hasBarCode() { return result.hasBarCode(); }
         public String getBarCode() { return result.getBarCode(); }
         public Builder clearBarCode() { result.hasBarCode = false; result.barCode_ = defaultInstance.getBarCode(); return this; }
         public boolean hasFlags() { return result.hasFlags(); }
         public int getFlags() { return result.getFlags(); }
         public Builder clearFlags() { result.hasFlags = false; result.flags_ = defaultInstance.getFlags(); return this; }
      }
   }

   public static final class ClientOAUTHSessionInfo extends GeneratedMessage {
      private static final ProvisioningProtocol.ClientOAUTHSessionInfo defaultInstance = new ProvisioningProtocol.ClientOAUTHSessionInfo(true);
      private String lastOauthToken_ = "";
      private String lastAutoLoginKey_ = "";
      private String lastAccountid_ = "";
      private long lastDeviceid_ = 0L;

      static {
         ProvisioningProtocol.internalForceInit();
         defaultInstance.initFields();
      }

      private ClientOAUTHSessionInfo() {
         this.initFields();
      }

      private ClientOAUTHSessionInfo(boolean noInit) {
      }

      public ProvisioningProtocol.ClientOAUTHSessionInfo getDefaultInstanceForType() {
         return defaultInstance;
      }

      public static final Descriptors.Descriptor getDescriptor() {
         return ProvisioningProtocol.internal_static_ClientOAUTHSessionInfo_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
         return ProvisioningProtocol.internal_static_ClientOAUTHSessionInfo_fieldAccessorTable;
      }

      private void initFields() {
      }

      public static ProvisioningProtocol.ClientOAUTHSessionInfo.Builder newBuilder() {
         return ProvisioningProtocol.ClientOAUTHSessionInfo.Builder.create();
      }

      public ProvisioningProtocol.ClientOAUTHSessionInfo.Builder newBuilderForType() {
         return newBuilder();
      }

      public static ProvisioningProtocol.ClientOAUTHSessionInfo.Builder newBuilder(ProvisioningProtocol.ClientOAUTHSessionInfo prototype) {
         return newBuilder().mergeFrom(prototype);
      }

      public ProvisioningProtocol.ClientOAUTHSessionInfo.Builder toBuilder() {
         return newBuilder(this);
      }

      // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
      private boolean hasLastOauthToken;
      public boolean hasLastOauthToken() { return hasLastOauthToken; }
      public String getLastOauthToken() { return lastOauthToken_; }
      private boolean hasLastAutoLoginKey;
      public boolean hasLastAutoLoginKey() { return hasLastAutoLoginKey; }
      public String getLastAutoLoginKey() { return lastAutoLoginKey_; }
      private boolean hasLastAccountid;
      public boolean hasLastAccountid() { return hasLastAccountid; }
      public String getLastAccountid() { return lastAccountid_; }
      private boolean hasLastDeviceid;
      public boolean hasLastDeviceid() { return hasLastDeviceid; }
      public long getLastDeviceid() { return lastDeviceid_; }

      public static final class Builder extends GeneratedMessage.Builder<ProvisioningProtocol.ClientOAUTHSessionInfo.Builder> {
         private ProvisioningProtocol.ClientOAUTHSessionInfo result;

         private Builder() {
         }

         private static ProvisioningProtocol.ClientOAUTHSessionInfo.Builder create() {
            ProvisioningProtocol.ClientOAUTHSessionInfo.Builder builder = new ProvisioningProtocol.ClientOAUTHSessionInfo.Builder();
            builder.result = new ProvisioningProtocol.ClientOAUTHSessionInfo();
            return builder;
         }

         protected ProvisioningProtocol.ClientOAUTHSessionInfo internalGetResult() {
            return this.result;
         }

         public ProvisioningProtocol.ClientOAUTHSessionInfo.Builder clear() {
            if (this.result == null) {
               throw new IllegalStateException("Cannot call clear() after build().");
            } else {
               this.result = new ProvisioningProtocol.ClientOAUTHSessionInfo();
               return this;
            }
         }

         public ProvisioningProtocol.ClientOAUTHSessionInfo.Builder clone() {
            return create().mergeFrom(this.result);
         }

         public Descriptors.Descriptor getDescriptorForType() {
            return ProvisioningProtocol.ClientOAUTHSessionInfo.getDescriptor();
         }

         public ProvisioningProtocol.ClientOAUTHSessionInfo getDefaultInstanceForType() {
            return ProvisioningProtocol.ClientOAUTHSessionInfo.defaultInstance;
         }

         public boolean isInitialized() {
            return this.result.isInitialized();
         }

         public ProvisioningProtocol.ClientOAUTHSessionInfo build() {
            if (this.result != null && !this.isInitialized()) {
               throw newUninitializedMessageException(this.result);
            } else {
               return this.buildPartial();
            }
         }

         public ProvisioningProtocol.ClientOAUTHSessionInfo buildPartial() {
            if (this.result == null) {
               throw new IllegalStateException("build() has already been called on this Builder.");
            } else {
               ProvisioningProtocol.ClientOAUTHSessionInfo returnMe = this.result;
               this.result = null;
               return returnMe;
            }
         }
         
         // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
         public boolean hasLastOauthToken() { return result.hasLastOauthToken(); }
         public String getLastOauthToken() { return result.getLastOauthToken(); }
         public Builder setLastOauthToken(String value) { result.hasLastOauthToken = true; result.lastOauthToken_ = value; return this; }
         public Builder clearLastOauthToken() { result.hasLastOauthToken = false; result.lastOauthToken_ = defaultInstance.getLastOauthToken(); return this; }
         public boolean hasLastAutoLoginKey() { return result.hasLastAutoLoginKey(); }
         public String getLastAutoLoginKey() { return result.getLastAutoLoginKey(); }
         public Builder setLastAutoLoginKey(String value) { result.hasLastAutoLoginKey = true; result.lastAutoLoginKey_ = value; return this; }
         public Builder clearLastAutoLoginKey() { result.hasLastAutoLoginKey = false; result.lastAutoLoginKey_ = defaultInstance.getLastAutoLoginKey(); return this; }
         public boolean hasLastAccountid() { return result.hasLastAccountid(); }
         public String getLastAccountid() { return result.getLastAccountid(); }
         public Builder setLastAccountid(String value) { result.hasLastAccountid = true; result.lastAccountid_ = value; return this; }
         public Builder clearLastAccountid() { result.hasLastAccountid = false; result.lastAccountid_ = defaultInstance.getLastAccountid(); return this; }
         public boolean hasLastDeviceid() { return result.hasLastDeviceid(); }
         public long getLastDeviceid() { return result.getLastDeviceid(); }
         public Builder setLastDeviceid(long value) { result.hasLastDeviceid = true; result.lastDeviceid_ = value; return this; }
         public Builder clearLastDeviceid() { result.hasLastDeviceid = false; result.lastDeviceid_ = defaultInstance.getLastDeviceid(); return this; }
      }
   }

   public static final class ClientSimInfo extends GeneratedMessage {
      private static final ProvisioningProtocol.ClientSimInfo defaultInstance = new ProvisioningProtocol.ClientSimInfo(true);
      private boolean hasIMSI;
      private boolean hasPhone;
      private String phone_;
      private String iMSI_;

      static {
         ProvisioningProtocol.internalForceInit();
         defaultInstance.initFields();
      }

      private ClientSimInfo() {
         this.phone_ = "";
         this.iMSI_ = "";
         this.initFields();
      }

      private ClientSimInfo(boolean noInit) {
         this.phone_ = "";
         this.iMSI_ = "";
      }

      public static ProvisioningProtocol.ClientSimInfo getDefaultInstance() {
         return defaultInstance;
      }

      public ProvisioningProtocol.ClientSimInfo getDefaultInstanceForType() {
         return defaultInstance;
      }

      public static final Descriptors.Descriptor getDescriptor() {
         return ProvisioningProtocol.internal_static_ClientSimInfo_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
         return ProvisioningProtocol.internal_static_ClientSimInfo_fieldAccessorTable;
      }

      private void initFields() {
      }

      public static ProvisioningProtocol.ClientSimInfo.Builder newBuilder() {
         return ProvisioningProtocol.ClientSimInfo.Builder.create();
      }

      public ProvisioningProtocol.ClientSimInfo.Builder newBuilderForType() {
         return newBuilder();
      }

      public static ProvisioningProtocol.ClientSimInfo.Builder newBuilder(ProvisioningProtocol.ClientSimInfo prototype) {
         return newBuilder().mergeFrom(prototype);
      }

      public ProvisioningProtocol.ClientSimInfo.Builder toBuilder() {
         return newBuilder(this);
      }

      // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
      public boolean hasPhone() { return hasPhone; }
      public String getPhone() { return phone_; }
      public boolean hasIMSI() { return hasIMSI; }
      public String getIMSI() { return iMSI_; }

      public static final class Builder extends GeneratedMessage.Builder<ProvisioningProtocol.ClientSimInfo.Builder> {
         private ProvisioningProtocol.ClientSimInfo result;

         private Builder() {
         }

         private static ProvisioningProtocol.ClientSimInfo.Builder create() {
            ProvisioningProtocol.ClientSimInfo.Builder builder = new ProvisioningProtocol.ClientSimInfo.Builder();
            builder.result = new ProvisioningProtocol.ClientSimInfo();
            return builder;
         }

         protected ProvisioningProtocol.ClientSimInfo internalGetResult() {
            return this.result;
         }

         public ProvisioningProtocol.ClientSimInfo.Builder clear() {
            if (this.result == null) {
               throw new IllegalStateException("Cannot call clear() after build().");
            } else {
               this.result = new ProvisioningProtocol.ClientSimInfo();
               return this;
            }
         }

         public ProvisioningProtocol.ClientSimInfo.Builder clone() {
            return create().mergeFrom(this.result);
         }

         public Descriptors.Descriptor getDescriptorForType() {
            return ProvisioningProtocol.ClientSimInfo.getDescriptor();
         }

         public ProvisioningProtocol.ClientSimInfo getDefaultInstanceForType() {
            return ProvisioningProtocol.ClientSimInfo.defaultInstance;
         }

         public boolean isInitialized() {
            return this.result.isInitialized();
         }

         public ProvisioningProtocol.ClientSimInfo build() {
            if (this.result != null && !this.isInitialized()) {
               throw newUninitializedMessageException(this.result);
            } else {
               return this.buildPartial();
            }
         }

         public ProvisioningProtocol.ClientSimInfo buildPartial() {
            if (this.result == null) {
               throw new IllegalStateException("build() has already been called on this Builder.");
            } else {
               ProvisioningProtocol.ClientSimInfo returnMe = this.result;
               this.result = null;
               return returnMe;
            }
         }

         public ProvisioningProtocol.ClientSimInfo.Builder setPhone(String value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.result.hasPhone = true;
               this.result.phone_ = value;
               return this;
            }
         }

         public ProvisioningProtocol.ClientSimInfo.Builder setIMSI(String value) {
            if (value == null) {
               throw new NullPointerException();
            } else {
               this.result.hasIMSI = true;
               this.result.iMSI_ = value;
               return this;
            }
         }
         
         // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
         public boolean hasPhone() { return result.hasPhone(); }
         public String getPhone() { return result.getPhone(); }
         public Builder clearPhone() { result.hasPhone = false; result.phone_ = defaultInstance.getPhone(); return this; }
         public boolean hasIMSI() { return result.hasIMSI(); }
         public String getIMSI() { return result.getIMSI(); }
         public Builder clearIMSI() { result.hasIMSI = false; result.iMSI_ = defaultInstance.getIMSI(); return this; }
      }
   }

   public static final class NewAccountSignature extends GeneratedMessage {
      private static final ProvisioningProtocol.NewAccountSignature defaultInstance = new ProvisioningProtocol.NewAccountSignature(true);
      private String signature_ = "";
      private String context_ = "";
      private int cloudid_ = 0;

      static {
         ProvisioningProtocol.internalForceInit();
         defaultInstance.initFields();
      }

      private NewAccountSignature() {
         this.initFields();
      }

      private NewAccountSignature(boolean noInit) {
      }

      public ProvisioningProtocol.NewAccountSignature getDefaultInstanceForType() {
         return defaultInstance;
      }

      public static final Descriptors.Descriptor getDescriptor() {
         return ProvisioningProtocol.internal_static_NewAccountSignature_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
         return ProvisioningProtocol.internal_static_NewAccountSignature_fieldAccessorTable;
      }

      private void initFields() {
      }

      public static ProvisioningProtocol.NewAccountSignature.Builder newBuilder() {
         return ProvisioningProtocol.NewAccountSignature.Builder.create();
      }

      public ProvisioningProtocol.NewAccountSignature.Builder newBuilderForType() {
         return newBuilder();
      }

      public static ProvisioningProtocol.NewAccountSignature.Builder newBuilder(ProvisioningProtocol.NewAccountSignature prototype) {
         return newBuilder().mergeFrom(prototype);
      }

      public ProvisioningProtocol.NewAccountSignature.Builder toBuilder() {
         return newBuilder(this);
      }

      // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
      private boolean hasSignature;
      public boolean hasSignature() { return hasSignature; }
      public String getSignature() { return signature_; }
      private boolean hasContext;
      public boolean hasContext() { return hasContext; }
      public String getContext() { return context_; }
      private boolean hasCloudid;
      public boolean hasCloudid() { return hasCloudid; }
      public int getCloudid() { return cloudid_; }

      public static final class Builder extends GeneratedMessage.Builder<ProvisioningProtocol.NewAccountSignature.Builder> {
         private ProvisioningProtocol.NewAccountSignature result;

         private Builder() {
         }

         private static ProvisioningProtocol.NewAccountSignature.Builder create() {
            ProvisioningProtocol.NewAccountSignature.Builder builder = new ProvisioningProtocol.NewAccountSignature.Builder();
            builder.result = new ProvisioningProtocol.NewAccountSignature();
            return builder;
         }

         protected ProvisioningProtocol.NewAccountSignature internalGetResult() {
            return this.result;
         }

         public ProvisioningProtocol.NewAccountSignature.Builder clear() {
            if (this.result == null) {
               throw new IllegalStateException("Cannot call clear() after build().");
            } else {
               this.result = new ProvisioningProtocol.NewAccountSignature();
               return this;
            }
         }

         public ProvisioningProtocol.NewAccountSignature.Builder clone() {
            return create().mergeFrom(this.result);
         }

         public Descriptors.Descriptor getDescriptorForType() {
            return ProvisioningProtocol.NewAccountSignature.getDescriptor();
         }

         public ProvisioningProtocol.NewAccountSignature getDefaultInstanceForType() {
            return ProvisioningProtocol.NewAccountSignature.defaultInstance;
         }

         public boolean isInitialized() {
            return this.result.isInitialized();
         }

         public ProvisioningProtocol.NewAccountSignature build() {
            if (this.result != null && !this.isInitialized()) {
               throw newUninitializedMessageException(this.result);
            } else {
               return this.buildPartial();
            }
         }

         public ProvisioningProtocol.NewAccountSignature buildPartial() {
            if (this.result == null) {
               throw new IllegalStateException("build() has already been called on this Builder.");
            } else {
               ProvisioningProtocol.NewAccountSignature returnMe = this.result;
               this.result = null;
               return returnMe;
            }
         }
         
         // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
         public boolean hasSignature() { return result.hasSignature(); }
         public String getSignature() { return result.getSignature(); }
         public Builder setSignature(String value) { result.hasSignature = true; result.signature_ = value; return this; }
         public Builder clearSignature() { result.hasSignature = false; result.signature_ = defaultInstance.getSignature(); return this; }
         public boolean hasContext() { return result.hasContext(); }
         public String getContext() { return result.getContext(); }
         public Builder setContext(String value) { result.hasContext = true; result.context_ = value; return this; }
         public Builder clearContext() { result.hasContext = false; result.context_ = defaultInstance.getContext(); return this; }
         public boolean hasCloudid() { return result.hasCloudid(); }
         public int getCloudid() { return result.getCloudid(); }
         public Builder setCloudid(int value) { result.hasCloudid = true; result.cloudid_ = value; return this; }
         public Builder clearCloudid() { result.hasCloudid = false; result.cloudid_ = defaultInstance.getCloudid(); return this; }
      }
   }

   public static final class ServerAccountInfo extends GeneratedMessage {
      private static final ProvisioningProtocol.ServerAccountInfo defaultInstance = new ProvisioningProtocol.ServerAccountInfo(true);
      private String accountID_ = "";
      private String name_ = "";
      private int flags_ = 0;

      static {
         ProvisioningProtocol.internalForceInit();
         defaultInstance.initFields();
      }

      private ServerAccountInfo() {
         this.initFields();
      }

      private ServerAccountInfo(boolean noInit) {
      }

      public ProvisioningProtocol.ServerAccountInfo getDefaultInstanceForType() {
         return defaultInstance;
      }

      public static final Descriptors.Descriptor getDescriptor() {
         return ProvisioningProtocol.internal_static_ServerAccountInfo_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
         return ProvisioningProtocol.internal_static_ServerAccountInfo_fieldAccessorTable;
      }

      private void initFields() {
      }

      public static ProvisioningProtocol.ServerAccountInfo.Builder newBuilder() {
         return ProvisioningProtocol.ServerAccountInfo.Builder.create();
      }

      public ProvisioningProtocol.ServerAccountInfo.Builder newBuilderForType() {
         return newBuilder();
      }

      public static ProvisioningProtocol.ServerAccountInfo.Builder newBuilder(ProvisioningProtocol.ServerAccountInfo prototype) {
         return newBuilder().mergeFrom(prototype);
      }

      public ProvisioningProtocol.ServerAccountInfo.Builder toBuilder() {
         return newBuilder(this);
      }

      // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
      private boolean hasAccountID;
      public boolean hasAccountID() { return hasAccountID; }
      public String getAccountID() { return accountID_; }
      private boolean hasName;
      public boolean hasName() { return hasName; }
      public String getName() { return name_; }
      private boolean hasFlags;
      public boolean hasFlags() { return hasFlags; }
      public int getFlags() { return flags_; }

      public static final class Builder extends GeneratedMessage.Builder<ProvisioningProtocol.ServerAccountInfo.Builder> {
         private ProvisioningProtocol.ServerAccountInfo result;

         private Builder() {
         }

         private static ProvisioningProtocol.ServerAccountInfo.Builder create() {
            ProvisioningProtocol.ServerAccountInfo.Builder builder = new ProvisioningProtocol.ServerAccountInfo.Builder();
            builder.result = new ProvisioningProtocol.ServerAccountInfo();
            return builder;
         }

         protected ProvisioningProtocol.ServerAccountInfo internalGetResult() {
            return this.result;
         }

         public ProvisioningProtocol.ServerAccountInfo.Builder clear() {
            if (this.result == null) {
               throw new IllegalStateException("Cannot call clear() after build().");
            } else {
               this.result = new ProvisioningProtocol.ServerAccountInfo();
               return this;
            }
         }

         public ProvisioningProtocol.ServerAccountInfo.Builder clone() {
            return create().mergeFrom(this.result);
         }

         public Descriptors.Descriptor getDescriptorForType() {
            return ProvisioningProtocol.ServerAccountInfo.getDescriptor();
         }

         public ProvisioningProtocol.ServerAccountInfo getDefaultInstanceForType() {
            return ProvisioningProtocol.ServerAccountInfo.defaultInstance;
         }

         public boolean isInitialized() {
            return this.result.isInitialized();
         }

         public ProvisioningProtocol.ServerAccountInfo build() {
            if (this.result != null && !this.isInitialized()) {
               throw newUninitializedMessageException(this.result);
            } else {
               return this.buildPartial();
            }
         }

         public ProvisioningProtocol.ServerAccountInfo buildPartial() {
            if (this.result == null) {
               throw new IllegalStateException("build() has already been called on this Builder.");
            } else {
               ProvisioningProtocol.ServerAccountInfo returnMe = this.result;
               this.result = null;
               return returnMe;
            }
         }
         
         // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
         public boolean hasAccountID() { return result.hasAccountID(); }
         public String getAccountID() { return result.getAccountID(); }
         public Builder setAccountID(String value) { result.hasAccountID = true; result.accountID_ = value; return this; }
         public Builder clearAccountID() { result.hasAccountID = false; result.accountID_ = defaultInstance.getAccountID(); return this; }
         public boolean hasName() { return result.hasName(); }
         public String getName() { return result.getName(); }
         public Builder setName(String value) { result.hasName = true; result.name_ = value; return this; }
         public Builder clearName() { result.hasName = false; result.name_ = defaultInstance.getName(); return this; }
         public boolean hasFlags() { return result.hasFlags(); }
         public int getFlags() { return result.getFlags(); }
         public Builder setFlags(int value) { result.hasFlags = true; result.flags_ = value; return this; }
         public Builder clearFlags() { result.hasFlags = false; result.flags_ = defaultInstance.getFlags(); return this; }
      }
   }

   public static final class ServerCaptchaInfo extends GeneratedMessage {
      private static final ProvisioningProtocol.ServerCaptchaInfo defaultInstance = new ProvisioningProtocol.ServerCaptchaInfo(true);
      private String token_ = "";
      private ByteString image_;
      private String extension_ = "";

      static {
         ProvisioningProtocol.internalForceInit();
         defaultInstance.initFields();
      }

      private ServerCaptchaInfo() {
         this.image_ = ByteString.EMPTY;
         this.initFields();
      }

      private ServerCaptchaInfo(boolean noInit) {
         this.image_ = ByteString.EMPTY;
      }

      public ProvisioningProtocol.ServerCaptchaInfo getDefaultInstanceForType() {
         return defaultInstance;
      }

      public static final Descriptors.Descriptor getDescriptor() {
         return ProvisioningProtocol.internal_static_ServerCaptchaInfo_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
         return ProvisioningProtocol.internal_static_ServerCaptchaInfo_fieldAccessorTable;
      }

      private void initFields() {
      }

      public static ProvisioningProtocol.ServerCaptchaInfo.Builder newBuilder() {
         return ProvisioningProtocol.ServerCaptchaInfo.Builder.create();
      }

      public ProvisioningProtocol.ServerCaptchaInfo.Builder newBuilderForType() {
         return newBuilder();
      }

      public static ProvisioningProtocol.ServerCaptchaInfo.Builder newBuilder(ProvisioningProtocol.ServerCaptchaInfo prototype) {
         return newBuilder().mergeFrom(prototype);
      }

      public ProvisioningProtocol.ServerCaptchaInfo.Builder toBuilder() {
         return newBuilder(this);
      }

      // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
      private boolean hasToken;
      public boolean hasToken() { return hasToken; }
      public String getToken() { return token_; }
      private boolean hasImage;
      public boolean hasImage() { return hasImage; }
      public ByteString getImage() { return image_; }
      private boolean hasExtension;
      public boolean hasExtension() { return hasExtension; }
      public String getExtension() { return extension_; }

      public static final class Builder extends GeneratedMessage.Builder<ProvisioningProtocol.ServerCaptchaInfo.Builder> {
         private ProvisioningProtocol.ServerCaptchaInfo result;

         private Builder() {
         }

         private static ProvisioningProtocol.ServerCaptchaInfo.Builder create() {
            ProvisioningProtocol.ServerCaptchaInfo.Builder builder = new ProvisioningProtocol.ServerCaptchaInfo.Builder();
            builder.result = new ProvisioningProtocol.ServerCaptchaInfo();
            return builder;
         }

         protected ProvisioningProtocol.ServerCaptchaInfo internalGetResult() {
            return this.result;
         }

         public ProvisioningProtocol.ServerCaptchaInfo.Builder clear() {
            if (this.result == null) {
               throw new IllegalStateException("Cannot call clear() after build().");
            } else {
               this.result = new ProvisioningProtocol.ServerCaptchaInfo();
               return this;
            }
         }

         public ProvisioningProtocol.ServerCaptchaInfo.Builder clone() {
            return create().mergeFrom(this.result);
         }

         public Descriptors.Descriptor getDescriptorForType() {
            return ProvisioningProtocol.ServerCaptchaInfo.getDescriptor();
         }

         public ProvisioningProtocol.ServerCaptchaInfo getDefaultInstanceForType() {
            return ProvisioningProtocol.ServerCaptchaInfo.defaultInstance;
         }

         public boolean isInitialized() {
            return this.result.isInitialized();
         }

         public ProvisioningProtocol.ServerCaptchaInfo build() {
            if (this.result != null && !this.isInitialized()) {
               throw newUninitializedMessageException(this.result);
            } else {
               return this.buildPartial();
            }
         }

         public ProvisioningProtocol.ServerCaptchaInfo buildPartial() {
            if (this.result == null) {
               throw new IllegalStateException("build() has already been called on this Builder.");
            } else {
               ProvisioningProtocol.ServerCaptchaInfo returnMe = this.result;
               this.result = null;
               return returnMe;
            }
         }
         
         // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
         public boolean hasToken() { return result.hasToken(); }
         public String getToken() { return result.getToken(); }
         public Builder setToken(String value) { result.hasToken = true; result.token_ = value; return this; }
         public Builder clearToken() { result.hasToken = false; result.token_ = defaultInstance.getToken(); return this; }
         public boolean hasImage() { return result.hasImage(); }
         public ByteString getImage() { return result.getImage(); }
         public Builder setImage(ByteString value) { result.hasImage = true; result.image_ = value; return this; }
         public Builder clearImage() { result.hasImage = false; result.image_ = defaultInstance.getImage(); return this; }
         public boolean hasExtension() { return result.hasExtension(); }
         public String getExtension() { return result.getExtension(); }
         public Builder setExtension(String value) { result.hasExtension = true; result.extension_ = value; return this; }
         public Builder clearExtension() { result.hasExtension = false; result.extension_ = defaultInstance.getExtension(); return this; }
      }
   }

   public static final class ServerDeviceInfo extends GeneratedMessage {
      private static final ProvisioningProtocol.ServerDeviceInfo defaultInstance = new ProvisioningProtocol.ServerDeviceInfo(true);
      private long deviceID_ = 0L;

      static {
         ProvisioningProtocol.internalForceInit();
         defaultInstance.initFields();
      }

      private ServerDeviceInfo() {
         this.initFields();
      }

      private ServerDeviceInfo(boolean noInit) {
      }

      public ProvisioningProtocol.ServerDeviceInfo getDefaultInstanceForType() {
         return defaultInstance;
      }

      public static final Descriptors.Descriptor getDescriptor() {
         return ProvisioningProtocol.internal_static_ServerDeviceInfo_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
         return ProvisioningProtocol.internal_static_ServerDeviceInfo_fieldAccessorTable;
      }

      private void initFields() {
      }

      public static ProvisioningProtocol.ServerDeviceInfo.Builder newBuilder() {
         return ProvisioningProtocol.ServerDeviceInfo.Builder.create();
      }

      public ProvisioningProtocol.ServerDeviceInfo.Builder newBuilderForType() {
         return newBuilder();
      }

      public static ProvisioningProtocol.ServerDeviceInfo.Builder newBuilder(ProvisioningProtocol.ServerDeviceInfo prototype) {
         return newBuilder().mergeFrom(prototype);
      }

      public ProvisioningProtocol.ServerDeviceInfo.Builder toBuilder() {
         return newBuilder(this);
      }

      // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
      private boolean hasDeviceID;
      public boolean hasDeviceID() { return hasDeviceID; }
      public long getDeviceID() { return deviceID_; }

      public static final class Builder extends GeneratedMessage.Builder<ProvisioningProtocol.ServerDeviceInfo.Builder> {
         private ProvisioningProtocol.ServerDeviceInfo result;

         private Builder() {
         }

         private static ProvisioningProtocol.ServerDeviceInfo.Builder create() {
            ProvisioningProtocol.ServerDeviceInfo.Builder builder = new ProvisioningProtocol.ServerDeviceInfo.Builder();
            builder.result = new ProvisioningProtocol.ServerDeviceInfo();
            return builder;
         }

         protected ProvisioningProtocol.ServerDeviceInfo internalGetResult() {
            return this.result;
         }

         public ProvisioningProtocol.ServerDeviceInfo.Builder clear() {
            if (this.result == null) {
               throw new IllegalStateException("Cannot call clear() after build().");
            } else {
               this.result = new ProvisioningProtocol.ServerDeviceInfo();
               return this;
            }
         }

         public ProvisioningProtocol.ServerDeviceInfo.Builder clone() {
            return create().mergeFrom(this.result);
         }

         public Descriptors.Descriptor getDescriptorForType() {
            return ProvisioningProtocol.ServerDeviceInfo.getDescriptor();
         }

         public ProvisioningProtocol.ServerDeviceInfo getDefaultInstanceForType() {
            return ProvisioningProtocol.ServerDeviceInfo.defaultInstance;
         }

         public boolean isInitialized() {
            return this.result.isInitialized();
         }

         public ProvisioningProtocol.ServerDeviceInfo build() {
            if (this.result != null && !this.isInitialized()) {
               throw newUninitializedMessageException(this.result);
            } else {
               return this.buildPartial();
            }
         }

         public ProvisioningProtocol.ServerDeviceInfo buildPartial() {
            if (this.result == null) {
               throw new IllegalStateException("build() has already been called on this Builder.");
            } else {
               ProvisioningProtocol.ServerDeviceInfo returnMe = this.result;
               this.result = null;
               return returnMe;
            }
         }
         
         // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
         public boolean hasDeviceID() { return result.hasDeviceID(); }
         public long getDeviceID() { return result.getDeviceID(); }
         public Builder setDeviceID(long value) { result.hasDeviceID = true; result.deviceID_ = value; return this; }
         public Builder clearDeviceID() { result.hasDeviceID = false; result.deviceID_ = defaultInstance.getDeviceID(); return this; }
      }
   }

   public static final class ServerOAUTHSessionInfo extends GeneratedMessage {
      private static final ProvisioningProtocol.ServerOAUTHSessionInfo defaultInstance = new ProvisioningProtocol.ServerOAUTHSessionInfo(true);
      private String oauthToken_ = "";
      private String oauthTokenSecret_ = "";
      private String lb_ = "";
      private long timestamp_ = 0L;
      private String chunkToken_ = "";
      private String chunkTokenSecret_ = "";
      private String serverVersion_ = "";
      private String locationSecret_ = "";
      private String autoLoginKey_ = "";

      static {
         ProvisioningProtocol.internalForceInit();
         defaultInstance.initFields();
      }

      private ServerOAUTHSessionInfo() {
         this.initFields();
      }

      private ServerOAUTHSessionInfo(boolean noInit) {
      }

      public ProvisioningProtocol.ServerOAUTHSessionInfo getDefaultInstanceForType() {
         return defaultInstance;
      }

      public static final Descriptors.Descriptor getDescriptor() {
         return ProvisioningProtocol.internal_static_ServerOAUTHSessionInfo_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
         return ProvisioningProtocol.internal_static_ServerOAUTHSessionInfo_fieldAccessorTable;
      }

      private void initFields() {
      }

      public static ProvisioningProtocol.ServerOAUTHSessionInfo.Builder newBuilder() {
         return ProvisioningProtocol.ServerOAUTHSessionInfo.Builder.create();
      }

      public ProvisioningProtocol.ServerOAUTHSessionInfo.Builder newBuilderForType() {
         return newBuilder();
      }

      public static ProvisioningProtocol.ServerOAUTHSessionInfo.Builder newBuilder(ProvisioningProtocol.ServerOAUTHSessionInfo prototype) {
         return newBuilder().mergeFrom(prototype);
      }

      public ProvisioningProtocol.ServerOAUTHSessionInfo.Builder toBuilder() {
         return newBuilder(this);
      }

      // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
      private boolean hasOauthToken;
      public boolean hasOauthToken() { return hasOauthToken; }
      public String getOauthToken() { return oauthToken_; }
      private boolean hasOauthTokenSecret;
      public boolean hasOauthTokenSecret() { return hasOauthTokenSecret; }
      public String getOauthTokenSecret() { return oauthTokenSecret_; }
      private boolean hasLb;
      public boolean hasLb() { return hasLb; }
      public String getLb() { return lb_; }
      private boolean hasTimestamp;
      public boolean hasTimestamp() { return hasTimestamp; }
      public long getTimestamp() { return timestamp_; }
      private boolean hasChunkToken;
      public boolean hasChunkToken() { return hasChunkToken; }
      public String getChunkToken() { return chunkToken_; }
      private boolean hasChunkTokenSecret;
      public boolean hasChunkTokenSecret() { return hasChunkTokenSecret; }
      public String getChunkTokenSecret() { return chunkTokenSecret_; }
      private boolean hasServerVersion;
      public boolean hasServerVersion() { return hasServerVersion; }
      public String getServerVersion() { return serverVersion_; }
      private boolean hasLocationSecret;
      public boolean hasLocationSecret() { return hasLocationSecret; }
      public String getLocationSecret() { return locationSecret_; }
      private boolean hasAutoLoginKey;
      public boolean hasAutoLoginKey() { return hasAutoLoginKey; }
      public String getAutoLoginKey() { return autoLoginKey_; }

      public static final class Builder extends GeneratedMessage.Builder<ProvisioningProtocol.ServerOAUTHSessionInfo.Builder> {
         private ProvisioningProtocol.ServerOAUTHSessionInfo result;

         private Builder() {
         }

         private static ProvisioningProtocol.ServerOAUTHSessionInfo.Builder create() {
            ProvisioningProtocol.ServerOAUTHSessionInfo.Builder builder = new ProvisioningProtocol.ServerOAUTHSessionInfo.Builder();
            builder.result = new ProvisioningProtocol.ServerOAUTHSessionInfo();
            return builder;
         }

         protected ProvisioningProtocol.ServerOAUTHSessionInfo internalGetResult() {
            return this.result;
         }

         public ProvisioningProtocol.ServerOAUTHSessionInfo.Builder clear() {
            if (this.result == null) {
               throw new IllegalStateException("Cannot call clear() after build().");
            } else {
               this.result = new ProvisioningProtocol.ServerOAUTHSessionInfo();
               return this;
            }
         }

         public ProvisioningProtocol.ServerOAUTHSessionInfo.Builder clone() {
            return create().mergeFrom(this.result);
         }

         public Descriptors.Descriptor getDescriptorForType() {
            return ProvisioningProtocol.ServerOAUTHSessionInfo.getDescriptor();
         }

         public ProvisioningProtocol.ServerOAUTHSessionInfo getDefaultInstanceForType() {
            return ProvisioningProtocol.ServerOAUTHSessionInfo.defaultInstance;
         }

         public boolean isInitialized() {
            return this.result.isInitialized();
         }

         public ProvisioningProtocol.ServerOAUTHSessionInfo build() {
            if (this.result != null && !this.isInitialized()) {
               throw newUninitializedMessageException(this.result);
            } else {
               return this.buildPartial();
            }
         }

         public ProvisioningProtocol.ServerOAUTHSessionInfo buildPartial() {
            if (this.result == null) {
               throw new IllegalStateException("build() has already been called on this Builder.");
            } else {
               ProvisioningProtocol.ServerOAUTHSessionInfo returnMe = this.result;
               this.result = null;
               return returnMe;
            }
         }
         
         // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
         public boolean hasOauthToken() { return result.hasOauthToken(); }
         public String getOauthToken() { return result.getOauthToken(); }
         public Builder setOauthToken(String value) { result.hasOauthToken = true; result.oauthToken_ = value; return this; }
         public Builder clearOauthToken() { result.hasOauthToken = false; result.oauthToken_ = defaultInstance.getOauthToken(); return this; }
         public boolean hasOauthTokenSecret() { return result.hasOauthTokenSecret(); }
         public String getOauthTokenSecret() { return result.getOauthTokenSecret(); }
         public Builder setOauthTokenSecret(String value) { result.hasOauthTokenSecret = true; result.oauthTokenSecret_ = value; return this; }
         public Builder clearOauthTokenSecret() { result.hasOauthTokenSecret = false; result.oauthTokenSecret_ = defaultInstance.getOauthTokenSecret(); return this; }
         public boolean hasLb() { return result.hasLb(); }
         public String getLb() { return result.getLb(); }
         public Builder setLb(String value) { result.hasLb = true; result.lb_ = value; return this; }
         public Builder clearLb() { result.hasLb = false; result.lb_ = defaultInstance.getLb(); return this; }
         public boolean hasTimestamp() { return result.hasTimestamp(); }
         public long getTimestamp() { return result.getTimestamp(); }
         public Builder setTimestamp(long value) { result.hasTimestamp = true; result.timestamp_ = value; return this; }
         public Builder clearTimestamp() { result.hasTimestamp = false; result.timestamp_ = defaultInstance.getTimestamp(); return this; }
         public boolean hasChunkToken() { return result.hasChunkToken(); }
         public String getChunkToken() { return result.getChunkToken(); }
         public Builder setChunkToken(String value) { result.hasChunkToken = true; result.chunkToken_ = value; return this; }
         public Builder clearChunkToken() { result.hasChunkToken = false; result.chunkToken_ = defaultInstance.getChunkToken(); return this; }
         public boolean hasChunkTokenSecret() { return result.hasChunkTokenSecret(); }
         public String getChunkTokenSecret() { return result.getChunkTokenSecret(); }
         public Builder setChunkTokenSecret(String value) { result.hasChunkTokenSecret = true; result.chunkTokenSecret_ = value; return this; }
         public Builder clearChunkTokenSecret() { result.hasChunkTokenSecret = false; result.chunkTokenSecret_ = defaultInstance.getChunkTokenSecret(); return this; }
         public boolean hasServerVersion() { return result.hasServerVersion(); }
         public String getServerVersion() { return result.getServerVersion(); }
         public Builder setServerVersion(String value) { result.hasServerVersion = true; result.serverVersion_ = value; return this; }
         public Builder clearServerVersion() { result.hasServerVersion = false; result.serverVersion_ = defaultInstance.getServerVersion(); return this; }
         public boolean hasLocationSecret() { return result.hasLocationSecret(); }
         public String getLocationSecret() { return result.getLocationSecret(); }
         public Builder setLocationSecret(String value) { result.hasLocationSecret = true; result.locationSecret_ = value; return this; }
         public Builder clearLocationSecret() { result.hasLocationSecret = false; result.locationSecret_ = defaultInstance.getLocationSecret(); return this; }
         public boolean hasAutoLoginKey() { return result.hasAutoLoginKey(); }
         public String getAutoLoginKey() { return result.getAutoLoginKey(); }
         public Builder setAutoLoginKey(String value) { result.hasAutoLoginKey = true; result.autoLoginKey_ = value; return this; }
         public Builder clearAutoLoginKey() { result.hasAutoLoginKey = false; result.autoLoginKey_ = defaultInstance.getAutoLoginKey(); return this; }
      }
   }

   public static final class ServerSessionInfo extends GeneratedMessage {
      private static final ProvisioningProtocol.ServerSessionInfo defaultInstance = new ProvisioningProtocol.ServerSessionInfo(true);
      private String sessionAuthToken_ = "";

      static {
         ProvisioningProtocol.internalForceInit();
         defaultInstance.initFields();
      }

      private ServerSessionInfo() {
         this.initFields();
      }

      private ServerSessionInfo(boolean noInit) {
      }

      public ProvisioningProtocol.ServerSessionInfo getDefaultInstanceForType() {
         return defaultInstance;
      }

      public static final Descriptors.Descriptor getDescriptor() {
         return ProvisioningProtocol.internal_static_ServerSessionInfo_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
         return ProvisioningProtocol.internal_static_ServerSessionInfo_fieldAccessorTable;
      }

      private void initFields() {
      }

      public static ProvisioningProtocol.ServerSessionInfo.Builder newBuilder() {
         return ProvisioningProtocol.ServerSessionInfo.Builder.create();
      }

      public ProvisioningProtocol.ServerSessionInfo.Builder newBuilderForType() {
         return newBuilder();
      }

      public static ProvisioningProtocol.ServerSessionInfo.Builder newBuilder(ProvisioningProtocol.ServerSessionInfo prototype) {
         return newBuilder().mergeFrom(prototype);
      }

      public ProvisioningProtocol.ServerSessionInfo.Builder toBuilder() {
         return newBuilder(this);
      }

      // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
      private boolean hasSessionAuthToken;
      public boolean hasSessionAuthToken() { return hasSessionAuthToken; }
      public String getSessionAuthToken() { return sessionAuthToken_; }

      public static final class Builder extends GeneratedMessage.Builder<ProvisioningProtocol.ServerSessionInfo.Builder> {
         private ProvisioningProtocol.ServerSessionInfo result;

         private Builder() {
         }

         private static ProvisioningProtocol.ServerSessionInfo.Builder create() {
            ProvisioningProtocol.ServerSessionInfo.Builder builder = new ProvisioningProtocol.ServerSessionInfo.Builder();
            builder.result = new ProvisioningProtocol.ServerSessionInfo();
            return builder;
         }

         protected ProvisioningProtocol.ServerSessionInfo internalGetResult() {
            return this.result;
         }

         public ProvisioningProtocol.ServerSessionInfo.Builder clear() {
            if (this.result == null) {
               throw new IllegalStateException("Cannot call clear() after build().");
            } else {
               this.result = new ProvisioningProtocol.ServerSessionInfo();
               return this;
            }
         }

         public ProvisioningProtocol.ServerSessionInfo.Builder clone() {
            return create().mergeFrom(this.result);
         }

         public Descriptors.Descriptor getDescriptorForType() {
            return ProvisioningProtocol.ServerSessionInfo.getDescriptor();
         }

         public ProvisioningProtocol.ServerSessionInfo getDefaultInstanceForType() {
            return ProvisioningProtocol.ServerSessionInfo.defaultInstance;
         }

         public boolean isInitialized() {
            return this.result.isInitialized();
         }

         public ProvisioningProtocol.ServerSessionInfo build() {
            if (this.result != null && !this.isInitialized()) {
               throw newUninitializedMessageException(this.result);
            } else {
               return this.buildPartial();
            }
         }

         public ProvisioningProtocol.ServerSessionInfo buildPartial() {
            if (this.result == null) {
               throw new IllegalStateException("build() has already been called on this Builder.");
            } else {
               ProvisioningProtocol.ServerSessionInfo returnMe = this.result;
               this.result = null;
               return returnMe;
            }
         }
         
         // Field accessors, as protoc 2.3.0 writes them (reflection reads them).
         public boolean hasSessionAuthToken() { return result.hasSessionAuthToken(); }
         public String getSessionAuthToken() { return result.getSessionAuthToken(); }
         public Builder setSessionAuthToken(String value) { result.hasSessionAuthToken = true; result.sessionAuthToken_ = value; return this; }
         public Builder clearSessionAuthToken() { result.hasSessionAuthToken = false; result.sessionAuthToken_ = defaultInstance.getSessionAuthToken(); return this; }
      }
   }
}
