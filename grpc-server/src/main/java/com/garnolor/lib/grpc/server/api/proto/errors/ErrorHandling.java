/*
 * Holds the protobuf file descriptor for the error-response messages, plus the descriptor and
 * field accessor table for its top-level message and for that message's first nested type. A
 * static initializer first parses the file descriptor from embedded serialized data. It then picks
 * each message descriptor by index and pairs it with its accessor property names. The
 * package-private fields are filled only after that block runs.
 */
package com.garnolor.lib.grpc.server.api.proto.errors;

public final class ErrorHandling {
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_garnolor_commons_grpc_proto_errors_ErrorResponse_descriptor;
  static final
  com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
    internal_static_com_garnolor_commons_grpc_proto_errors_ErrorResponse_fieldAccessorTable;

  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_garnolor_commons_grpc_proto_errors_ErrorResponse_AdditionalInfoEntry_descriptor;
  static final
  com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
    internal_static_com_garnolor_commons_grpc_proto_errors_ErrorResponse_AdditionalInfoEntry_fieldAccessorTable;

  /**
   * Empty body, so calling it leaves the registry unchanged.
   */
  public static void registerAllExtensions(
    com.google.protobuf.ExtensionRegistryLite registry
  ) {
  }

  /**
   * Casts to the lite type and delegates, so both overloads behave the same way.
   */
  public static void registerAllExtensions(
    com.google.protobuf.ExtensionRegistry registry
  ) {
    registerAllExtensions(
      (com.google.protobuf.ExtensionRegistryLite) registry
    );
  }

  public static com.google.protobuf.Descriptors.FileDescriptor
  getDescriptor() {
    return descriptor;
  }

  // @@protoc_insertion_point(outer_class_scope)
  private ErrorHandling() {
  }

  private static
  com.google.protobuf.Descriptors.FileDescriptor
    descriptor;

  static {
    // Serialized descriptor split across concatenated literals; it must stay byte-for-byte intact,
    // because the file descriptor is parsed from it.
    String[] descriptorData = {
      "\n\025error-handling-.proto\022&com.garnolor.com" +
      "mons.grpc.proto.errors\"\330\001\n\rErrorResponse" +
      "\022\014\n\004code\030\001 \001(\t\022\016\n\006reason\030\002 \001(\t\022a\n\016addit" +
      "ionalInfo\030\003 \003(\0132I.com.garnolor.commons.g" +
      "rpc.proto.errors.ErrorResponse.Additional" +
      "InfoEntry\022\017\n\007message\030\004 \001(\t\0325\n\023Additional" +
      "InfoEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:\0028" +
      "\001B1\n-com.garnolor.lib.grpc.server.api.pr" +
      "oto.errorsP\001b\006proto3"
    };
    // No dependency descriptors are passed, so the data must resolve without references to other
    // files.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[]{
        });
    // Index 0 is the first message type in the file; reordering messages in the data would shift
    // which type this picks.
    internal_static_com_garnolor_commons_grpc_proto_errors_ErrorResponse_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // These names drive the reflective accessors and are matched in order against the descriptor's
    // fields: code, reason, additionalInfo, message.
    internal_static_com_garnolor_commons_grpc_proto_errors_ErrorResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
      internal_static_com_garnolor_commons_grpc_proto_errors_ErrorResponse_descriptor,
      new String[]{"Code", "Reason", "AdditionalInfo", "Message",});
    // The map entry type is the first nested type of the message above.
    internal_static_com_garnolor_commons_grpc_proto_errors_ErrorResponse_AdditionalInfoEntry_descriptor =
      internal_static_com_garnolor_commons_grpc_proto_errors_ErrorResponse_descriptor.getNestedTypes().get(0);
    internal_static_com_garnolor_commons_grpc_proto_errors_ErrorResponse_AdditionalInfoEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
      internal_static_com_garnolor_commons_grpc_proto_errors_ErrorResponse_AdditionalInfoEntry_descriptor,
      new String[]{"Key", "Value",});
  }
}
