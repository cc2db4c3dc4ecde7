package com.fennemex.proto.v1;

/**
 * Read-only view shared by ImportRecord and its builder. Player and id form the oneof "key":
 * setting one clears the other, so at most one has* method returns true. The getter of the
 * inactive member returns the proto default (empty bytes or empty string), so an empty value alone
 * does not mean no key was given.
 */
public interface ImportRecordOrBuilder extends
    // @@protoc_insertion_point(interface_extends:fennemex.v1.ImportRecord)
    com.google.protobuf.MessageOrBuilder {

  /**
   * <pre>
   * Primary key by player name
   * </pre>
   *
   * <code>bytes player = 1;</code>
   * @return Whether the player field is set.
   */
  boolean hasPlayer();
  /**
   * <pre>
   * Primary key by player name
   * </pre>
   *
   * <code>bytes player = 1;</code>
   * @return The player.
   */
  com.google.protobuf.ByteString getPlayer();

  /**
   * <pre>
   * OR primary key by row ID (mutually exclusive with player)
   * </pre>
   *
   * <code>string id = 2;</code>
   * @return Whether the id field is set.
   */
  boolean hasId();
  /**
   * <pre>
   * OR primary key by row ID (mutually exclusive with player)
   * </pre>
   *
   * <code>string id = 2;</code>
   * @return The id.
   */
  java.lang.String getId();
  /**
   * <pre>
   * OR primary key by row ID (mutually exclusive with player)
   * </pre>
   *
   * <code>string id = 2;</code>
   * @return The bytes for id.
   */
  com.google.protobuf.ByteString
      getIdBytes();

  /**
   * <pre>
   * Column-name -&gt; value map (same shape as write rows)
   * </pre>
   *
   * <code>map&lt;string, .fennemex.v1.Value&gt; fields = 3;</code>
   */
  int getFieldsCount();
  /**
   * <pre>
   * Column-name -&gt; value map (same shape as write rows)
   * </pre>
   *
   * <code>map&lt;string, .fennemex.v1.Value&gt; fields = 3;</code>
   */
  boolean containsFields(
      java.lang.String key);
  /**
   * Use {@link #getFieldsMap()} instead.
   */
  @java.lang.Deprecated
  java.util.Map<java.lang.String, com.fennemex.proto.v1.Value>
  getFields();
  /**
   * <pre>
   * Column-name -&gt; value map (same shape as write rows)
   * </pre>
   *
   * <code>map&lt;string, .fennemex.v1.Value&gt; fields = 3;</code>
   */
  java.util.Map<java.lang.String, com.fennemex.proto.v1.Value>
  getFieldsMap();
  /**
   * <pre>
   * Column-name -&gt; value map (same shape as write rows)
   * </pre>
   *
   * <code>map&lt;string, .fennemex.v1.Value&gt; fields = 3;</code>
   */
  /* nullable */
com.fennemex.proto.v1.Value getFieldsOrDefault(
      java.lang.String key,
      /* nullable */
com.fennemex.proto.v1.Value defaultValue);
  /**
   * <pre>
   * Column-name -&gt; value map (same shape as write rows)
   * </pre>
   *
   * <code>map&lt;string, .fennemex.v1.Value&gt; fields = 3;</code>
   */
  com.fennemex.proto.v1.Value getFieldsOrThrow(
      java.lang.String key);

  /**
   * Tells which key member is set: PLAYER, ID, or KEY_NOT_SET when neither is.
   */
  com.fennemex.proto.v1.ImportRecord.KeyCase getKeyCase();
}
