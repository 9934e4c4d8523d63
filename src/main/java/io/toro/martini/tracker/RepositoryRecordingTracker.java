/*
 * Binds one document's internal id to a repository, so that state changes, log entries, properties
 * and parent or child links for that document go through it. Every call passes the stored id as
 * the first argument. No data is cached, so each read goes back to the repository.
 */
package io.toro.martini.tracker;

import com.google.common.base.Preconditions;

import io.toro.martini.tracker.Document.Log;
import io.toro.martini.tracker.Document.State;

import java.io.InputStream;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class records state changes, logs and properties in the given {@link TrackerRepository}.
 *
 * @see TrackerFactory#load(String)
 * @see TrackerFactory#create(String, Object)
 */
final class RepositoryRecordingTracker extends ContentAwareTracker {

  private static final Logger logger = LoggerFactory.getLogger(RepositoryRecordingTracker.class);

  private final TrackerRepository repository;
  private final String documentInternalId;

  RepositoryRecordingTracker(TrackerRepository repository, String documentInternalId) {
    this.repository = Preconditions.checkNotNull(repository, "null repository");
    this.documentInternalId = Preconditions.checkNotNull(documentInternalId, "null document internal id");
  }

  public String id() {
    return documentInternalId;
  }

  /**
   * The try-with-resources closes the content stream whether the save succeeds or throws. Any
   * Exception is handed to the inherited exceptionHandler with the state name instead of
   * propagating, and the debug line runs only on success.
   */
  @Override
  void doOnStateChange(State state, InputStream content) {
    try (final InputStream source = content) {
      repository.saveState(documentInternalId, state, source);
      logger.debug("Tracker '{}' state '{}' was saved", documentInternalId, state.name());
    } catch (Exception ex) {
      exceptionHandler.handleException(state.name(), ex);
    }
  }

  /**
   * A null type or message drops the entry silently; the log gets no id and is stamped with the
   * current time.
   */
  public void log(final String type, final String message) {
    if (type == null || message == null) {
      return;
    }

    final long received = currentTimeMillis();
    final Log log = Log.create(null, received, type, message);
    repository.saveLog(documentInternalId, log);
  }

  /**
   * An absent property, reported by the repository as an empty Optional, yields defaultValue.
   */
  public String getOrDefault(String key, String defaultValue) {
    return repository.getProperty(documentInternalId, key).orElse(defaultValue);
  }

  public void put(String key, String value) {
    repository.saveProperty(documentInternalId, key, value);
  }

  public String remove(String key) {
    return repository.removeProperty(documentInternalId, key);
  }

  public void addParent(String trackerId) {
    repository.addParent(documentInternalId, trackerId);
  }

  public boolean removeParent(String trackerId) {
    return repository.removeParent(documentInternalId, trackerId);
  }

  public void addChild(String trackerId) {
    repository.addChild(documentInternalId, trackerId);
  }

  public boolean removeChild(String trackerId) {
    return repository.removeChild(documentInternalId, trackerId);
  }

  @Override
  public String toString() {
    return "tracker[" + documentInternalId + ']';
  }

  /**
   * Turns the default-zone local time back through Timestamp, which also reads it in the default
   * zone, giving epoch milliseconds.
   */
  private static long currentTimeMillis() {
    return Timestamp.valueOf(LocalDateTime.now()).getTime();
  }
}
