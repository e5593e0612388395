package com.garnolor.lib.grpc.server.api.proto.errors;

import java.util.Map;

/**
 * Read-only view shared by the message and its builder. Unset strings read as empty, never null,
 * and the Bytes getters return UTF-8. getAdditionalInfoOrThrow throws IllegalArgumentException
 * when the key is absent.
 */
public interface ErrorResponseOrBuilder extends
  // @@protoc_insertion_point(interface_extends:com.garnolor.commons.grpc.proto.errors.ErrorResponse)
  com.google.protobuf.MessageOrBuilder {

  /**
   * <code>string code = 1;</code>
   */
  String getCode();

  /**
   * <code>string code = 1;</code>
   */
  com.google.protobuf.ByteString
  getCodeBytes();

  /**
   * <code>string reason = 2;</code>
   */
  String getReason();

  /**
   * <code>string reason = 2;</code>
   */
  com.google.protobuf.ByteString
  getReasonBytes();

  /**
   * <code>map&lt;string, string&gt; additionalInfo = 3;</code>
   */
  int getAdditionalInfoCount();

  /**
   * <code>map&lt;string, string&gt; additionalInfo = 3;</code>
   */
  boolean containsAdditionalInfo(
    String key
  );

  /**
   * Use {@link #getAdditionalInfoMap()} instead.
   */
  @java.lang.Deprecated
  Map<String, String>
  getAdditionalInfo();

  /**
   * <code>map&lt;string, string&gt; additionalInfo = 3;</code>
   */
  Map<String, String>
  getAdditionalInfoMap();

  /**
   * <code>map&lt;string, string&gt; additionalInfo = 3;</code>
   */

  String getAdditionalInfoOrDefault(
    String key,
    String defaultValue
  );

  /**
   * <code>map&lt;string, string&gt; additionalInfo = 3;</code>
   */

  String getAdditionalInfoOrThrow(
    String key
  );

  /**
   * <code>string message = 4;</code>
   */
  String getMessage();

  /**
   * <code>string message = 4;</code>
   */
  com.google.protobuf.ByteString
  getMessageBytes();
}
