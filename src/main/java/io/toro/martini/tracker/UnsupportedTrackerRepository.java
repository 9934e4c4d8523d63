/*
 * Implements TrackerRepository so that every operation throws UnsupportedOperationException with
 * no message and reads none of its arguments. Because no argument is touched, null or invalid
 * input also yields UnsupportedOperationException rather than a NullPointerException. The class
 * holds no state and is final, so all instances behave the same in any call order or thread. An
 * instance is a valid non-null delegate for DelegatingTrackerRepository, in which case every
 * forwarded call throws.
 */
package io.toro.martini.tracker;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Optional;

/**
 * A {@link TrackerRepository} whose every operation throws {@link UnsupportedOperationException}.
 */
final class UnsupportedTrackerRepository implements TrackerRepository {
  /**
   * Throws instead of returning an empty Page, so callers cannot treat this repository as one that
   * merely holds no documents.
   */
  @Override
  public Page<Document> findDocuments(final Pageable pageable) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Page<Document> findDocumentsByType(final String typeId, final Pageable pageable) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Page<Document> findDocumentsLaterThan(
          final LocalDateTime localDateTime,
          final Pageable pageable) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Page<Document> findDocumentsBetween(
          final LocalDateTime startDate,
          final LocalDateTime endDate,
          final Pageable pageable) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Page<Document.Type> findTypes(final Pageable pageable) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Page<Document.Type> findTypes(final DocumentTypeSearchParam params, final Pageable pageable) {
    throw new UnsupportedOperationException();
  }

  /**
   * Nothing is stored; the exception is raised before any write could happen, so there is no
   * partial state to undo.
   */
  @Override
  public void saveDocument(final Document document) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws rather than answering false, so existence checks fail loudly instead of reporting a
   * missing document.
   */
  @Override
  public boolean documentExists(final String documentInternalId) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws rather than returning Optional.empty(), so an absent result never masks the missing
   * support.
   */
  @Override
  public Optional<Document> findDocumentByInternalId(final String documentInternalId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean deleteDocumentByInternalId(final String documentInternalId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean deleteType(final String documentTypeId) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws rather than reporting zero deleted documents, whatever range startTimestamp and
   * endTimestamp describe.
   */
  @Override
  public long deleteDocumentByTimeReceived(final long startTimestamp, final long endTimestamp) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void saveType(final Document.Type type) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean typeExists(final String documentTypeId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Optional<Document.Type> findTypeById(final String typeId) {
    throw new UnsupportedOperationException();
  }

  /**
   * The content stream is not read or closed, so the caller keeps ownership and still has to close
   * it after catching the exception.
   */
  @Override
  public void saveState(final String documentInternalId, final Document.State state, final InputStream content) {
    throw new UnsupportedOperationException();
  }

  /**
   * Nothing is written to outputStream before the exception, so the caller's stream stays as it
   * was.
   */
  @Override
  public Optional<Document.State> findCurrentState(final String documentInternalId, final OutputStream outputStream) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Optional<Document.State> findState(final Long stateId, final OutputStream outputStream) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws rather than returning an empty collection; the same holds for the logs, properties,
   * parents and children lookups below.
   */
  @Override
  public Collection<Document.State> findStates(final String documentInternalId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void saveLogs(final String documentInternalId, final Collection<Document.Log> logs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<Document.Log> findLogs(final String documentInternalId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Optional<String> getProperty(final String documentInternalId, final String key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void saveProperty(final String documentInternalId, final String key, final String value) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws before any property lookup, so no removed value, not even null, is ever returned.
   */
  @Override
  public String removeProperty(final String documentInternalId, final String key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<Document.Property> findProperties(final String documentInternalId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addParent(final String documentInternalId, final String parentDocumentInternalId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<String> findParents(final String documentInternalId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean removeParent(final String documentInternalId, final String parentDocumentInternalId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addChild(final String documentInternalId, final String childDocumentInternalId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<String> findChildren(final String documentInternalId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean removeChild(final String documentInternalId, final String childDocumentInternalId) {
    throw new UnsupportedOperationException();
  }
}
