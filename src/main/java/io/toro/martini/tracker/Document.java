/*
 * Models a tracked document as an immutable value. Document.builder collects the fields and
 * snapshots each collection with List.copyOf, and build hands the builder to the private Value
 * class, which copies every field once. toBuilder reads a document back into a fresh builder so an
 * edited copy can be made. State follows the same builder-and-private-value pattern, while Type,
 * Log and Property are AutoValue classes with value equality. Parent and child links are never
 * stored, and their accessors on Value throw.
 */
package io.toro.martini.tracker;

import com.google.auto.value.AutoValue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A document tracked through the integration server: its type, its states with their content, its
 * logs and its properties. Parent and child links are not supported.
 */
public abstract class Document {

  /**
   * Package-private, so Document can only be subclassed inside this package.
   */
  Document() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public abstract String internalId();

  public abstract String externalId();

  public abstract Type type();

  public abstract String stateName();

  public abstract String senderId();

  public abstract String receiverId();

  public abstract String username();

  /**
   * Epoch milliseconds.
   */
  public abstract long timestamp();

  public abstract Collection<String> parentIds();

  public abstract Collection<String> childIds();

  public abstract Collection<Log> logs();

  public abstract Collection<Property> properties();

  public abstract Collection<State> states();

  /**
   * Copies every stored field except parentIds and childIds, whose Value accessors would throw;
   * the collections pass through List.copyOf again.
   */
  public Builder toBuilder() {
    return builder()
        .internalId(internalId())
        .externalId(externalId())
        .type(type())
        .stateName(stateName())
        .senderId(senderId())
        .receiverId(receiverId())
        .username(username())
        .timestamp(timestamp())
        .logs(logs())
        .properties(properties())
        .states(states());
  }

  /**
   * Collections that are not set are empty.
   */
  public static class Builder {
    /**
     * Fields left unset stay null, or 0 for timestamp; build does no checking, so a document may
     * lack its ids or type.
     */
    private String internalId;
    private String externalId;
    private Type type;
    private String stateName;
    private String senderId;
    private String receiverId;
    private String username;
    private long timestamp;
    /**
     * The List.of defaults are immutable, as are the copies the setters store, so callers cannot
     * add to a built document's collections.
     */
    private Collection<Log> logs = List.of();
    private Collection<Property> properties = List.of();
    private Collection<State> states = List.of();

    Builder() {
    }

    public Builder internalId(String internalId) {
      this.internalId = internalId;
      return this;
    }

    public Builder externalId(String externalId) {
      this.externalId = externalId;
      return this;
    }

    public Builder type(Type type) {
      this.type = type;
      return this;
    }

    public Builder stateName(String stateName) {
      this.stateName = stateName;
      return this;
    }

    public Builder senderId(String senderId) {
      this.senderId = senderId;
      return this;
    }

    public Builder receiverId(String receiverId) {
      this.receiverId = receiverId;
      return this;
    }

    public Builder username(String username) {
      this.username = username;
      return this;
    }

    public Builder timestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    public Builder logs(Collection<Log> logs) {
      // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's collection
      // never reach the document; a null collection or a null element throws NullPointerException
      // here rather than at build.
      this.logs = List.copyOf(logs);
      return this;
    }

    public Builder properties(Collection<Property> properties) {
      this.properties = List.copyOf(properties);
      return this;
    }

    public Builder states(Collection<State> states) {
      this.states = List.copyOf(states);
      return this;
    }

    public Document build() {
      // The builder can be reused after build, because Value copies each field and later setter
      // calls do not change documents already built.
      return new Value(this);
    }
  }

  /**
   * Neither Value nor Document overrides equals, so two documents with the same fields are equal
   * only when they are the same object.
   */
  private static final class Value extends Document {
    private final String internalId;
    private final String externalId;
    private final Type type;
    private final String stateName;
    private final String senderId;
    private final String receiverId;
    private final String username;
    private final long timestamp;
    private final Collection<Log> logs;
    private final Collection<Property> properties;
    private final Collection<State> states;

    private Value(Builder builder) {
      internalId = builder.internalId;
      externalId = builder.externalId;
      type = builder.type;
      stateName = builder.stateName;
      senderId = builder.senderId;
      receiverId = builder.receiverId;
      username = builder.username;
      timestamp = builder.timestamp;
      // The collections are taken by reference, but they are already unmodifiable copies, and a
      // later setter call replaces the builder's reference rather than changing this list.
      logs = builder.logs;
      properties = builder.properties;
      states = builder.states;
    }

    @Override
    public String internalId() {
      return internalId;
    }

    @Override
    public String externalId() {
      return externalId;
    }

    @Override
    public Type type() {
      return type;
    }

    @Override
    public String stateName() {
      return stateName;
    }

    @Override
    public String senderId() {
      return senderId;
    }

    @Override
    public String receiverId() {
      return receiverId;
    }

    @Override
    public String username() {
      return username;
    }

    @Override
    public long timestamp() {
      return timestamp;
    }

    @Override
    public Collection<String> parentIds() {
      // Any caller reaching parentIds or childIds on a built document fails with
      // UnsupportedOperationException.
      throw new UnsupportedOperationException("Intentionally unimplemented.");
    }

    @Override
    public Collection<String> childIds() {
      throw new UnsupportedOperationException("Intentionally unimplemented.");
    }

    @Override
    public Collection<Log> logs() {
      return logs;
    }

    @Override
    public Collection<Property> properties() {
      return properties;
    }

    @Override
    public Collection<State> states() {
      return states;
    }
  }

  /**
   * AutoValue supplies equals and hashCode over id and name and rejects null for either at create.
   */
  @AutoValue
  public abstract static class Type {

    public static Type create(String id, String name) {
      return new AutoValue_Document_Type(id, name);
    }

    public abstract String id();

    public abstract String name();
  }

  @AutoValue
  public abstract static class Log {

    /**
     * Only uid may be null; AutoValue throws NullPointerException at create for a null type or
     * message.
     */
    public static Log create(@Nullable Long uid, long timeReceived, String type, String message) {
      return new AutoValue_Document_Log(uid, timeReceived, type, message);
    }

    public abstract @Nullable Long uid();

    public abstract long timeReceived();

    public abstract String type();

    public abstract String message();
  }

  @AutoValue
  public abstract static class Property {

    public static Property create(String key, String value) {
      return new AutoValue_Document_Property(key, value);
    }

    public abstract String key();

    public abstract String value();
  }

  /**
   * A state the document reached, with the size of its content. A plain state has no way to its
   * content; LoadingDocument's states read it through the repository.
   */
  public abstract static class State {

    public static Builder builder() {
      return new Builder();
    }

    public abstract @Nullable Long uid();

    public abstract String name();

    public abstract long timeReceived();

    public abstract boolean canBeResubmitted();

    public abstract @Nullable String contentFileName();

    public abstract long contentSize();

    public abstract boolean indexed();

    /**
     * The result builds a plain StateValue, so copying a state that reads its content through a
     * subclass yields one whose writeContent throws.
     */
    public Builder toBuilder() {
      return builder()
          .uid(uid())
          .name(name())
          .timeReceived(timeReceived())
          .canBeResubmitted(canBeResubmitted())
          .contentFileName(contentFileName())
          .contentSize(contentSize())
          .indexed(indexed());
    }

    /**
     * Subclasses that can reach the content override this; the plain values built here cannot.
     */
    public void writeContent(OutputStream outputStream) throws IOException {
      throw new UnsupportedOperationException("A plain state has no way to its content");
    }

    /**
     * States are indexed unless told otherwise, and cannot be resubmitted.
     */
    public static class Builder {
      /**
       * Boxed, so an unset or explicitly null uid carries into the built state; contentFileName
       * likewise stays null, and contentSize and timeReceived default to 0.
       */
      private Long uid;
      private String name;
      private long timeReceived;
      private boolean canBeResubmitted;
      private String contentFileName;
      private long contentSize;
      private boolean indexed = true;

      Builder() {
      }

      public Builder uid(Long uid) {
        this.uid = uid;
        return this;
      }

      public Builder name(String name) {
        this.name = name;
        return this;
      }

      public Builder timeReceived(long timeReceived) {
        this.timeReceived = timeReceived;
        return this;
      }

      public Builder canBeResubmitted(boolean canBeResubmitted) {
        this.canBeResubmitted = canBeResubmitted;
        return this;
      }

      public Builder contentFileName(String contentFileName) {
        this.contentFileName = contentFileName;
        return this;
      }

      public Builder contentSize(long contentSize) {
        this.contentSize = contentSize;
        return this;
      }

      public Builder indexed(boolean indexed) {
        this.indexed = indexed;
        return this;
      }

      public State build() {
        // StateValue copies the builder's fields, so the builder may be changed and built again
        // without touching earlier states.
        return new StateValue(this);
      }
    }

    /**
     * Like Value, this overrides no equals, so states compare by identity.
     */
    private static final class StateValue extends State {
      private final Long uid;
      private final String name;
      private final long timeReceived;
      private final boolean canBeResubmitted;
      private final String contentFileName;
      private final long contentSize;
      private final boolean indexed;

      private StateValue(Builder builder) {
        uid = builder.uid;
        name = builder.name;
        timeReceived = builder.timeReceived;
        canBeResubmitted = builder.canBeResubmitted;
        contentFileName = builder.contentFileName;
        contentSize = builder.contentSize;
        indexed = builder.indexed;
      }

      @Override
      public Long uid() {
        return uid;
      }

      @Override
      public String name() {
        return name;
      }

      @Override
      public long timeReceived() {
        return timeReceived;
      }

      @Override
      public boolean canBeResubmitted() {
        return canBeResubmitted;
      }

      @Override
      public String contentFileName() {
        return contentFileName;
      }

      @Override
      public long contentSize() {
        return contentSize;
      }

      @Override
      public boolean indexed() {
        return indexed;
      }
    }
  }
}
