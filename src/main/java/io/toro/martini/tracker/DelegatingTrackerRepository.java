/*
 * Forwards each TrackerRepository call, unchanged, to a single wrapped repository supplied at
 * construction. Every method passes its arguments through exactly as received and returns the
 * delegate's result, so paging, null handling, exceptions and stream handling all come from the
 * delegate. The only state is the final delegate reference, which is set once and never replaced,
 * so no call order is imposed here. The class is not final, so a subclass in this package can
 * override selected methods and keep plain forwarding for the rest.
 */
package io.toro.martini.tracker;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

/**
 * Delegates all operations to a {@link TrackerRepository} implementation.
 */
class DelegatingTrackerRepository implements TrackerRepository {
  /**
   * Target of every forwarded call; it is final and checked non-null in the constructor, so no
   * method needs its own null check before using it.
   */
  private final TrackerRepository delegate;

  DelegatingTrackerRepository(final TrackerRepository delegate) {
    // Fails at construction with a NullPointerException carrying this message, rather than on the
    // first forwarded call.
    this.delegate = Objects.requireNonNull(delegate, "null delegate tracker repository");
  }

  /**
   * The Pageable is not inspected or adjusted here; a null or out-of-range page reaches the
   * delegate as given.
   */
  @Override
  public Page<Document> findDocuments(final Pageable pageable) {
    return delegate.findDocuments(pageable);
  }

  @Override
  public Page<Document> findDocumentsByType(final String typeId, final Pageable pageable) {
    return delegate.findDocumentsByType(typeId, pageable);
  }

  @Override
  public Page<Document> findDocumentsLaterThan(
          final LocalDateTime localDateTime,
          final Pageable pageable) {
    return delegate.findDocumentsLaterThan(localDateTime, pageable);
  }

  /**
   * Arguments keep their order, and no check is made that startDate precedes endDate, so an
   * inverted range goes to the delegate unchanged.
   */
  @Override
  public Page<Document> findDocumentsBetween(
          final LocalDateTime startDate,
          final LocalDateTime endDate,
          final Pageable pageable) {
    return delegate.findDocumentsBetween(startDate, endDate, pageable);
  }

  @Override
  public Page<Document.Type> findTypes(final Pageable pageable) {
    return delegate.findTypes(pageable);
  }

  @Override
  public Page<Document.Type> findTypes(final DocumentTypeSearchParam params, final Pageable pageable) {
    return delegate.findTypes(params, pageable);
  }

  @Override
  public void saveDocument(final Document document) {
    delegate.saveDocument(document);
  }

  @Override
  public boolean documentExists(final String documentInternalId) {
    return delegate.documentExists(documentInternalId);
  }

  @Override
  public Optional<Document> findDocumentByInternalId(final String documentInternalId) {
    return delegate.findDocumentByInternalId(documentInternalId);
  }

  @Override
  public boolean deleteDocumentByInternalId(final String documentInternalId) {
    return delegate.deleteDocumentByInternalId(documentInternalId);
  }

  @Override
  public boolean deleteType(final String documentTypeId) {
    return delegate.deleteType(documentTypeId);
  }

  /**
   * start and end are raw long values passed straight through, and the returned count is the
   * delegate's own.
   */
  @Override
  public long deleteDocumentByTimeReceived(final long start, final long end) {
    return delegate.deleteDocumentByTimeReceived(start, end);
  }

  @Override
  public void saveType(final Document.Type type) {
    delegate.saveType(type);
  }

  @Override
  public boolean typeExists(final String documentTypeId) {
    return delegate.typeExists(documentTypeId);
  }

  @Override
  public Optional<Document.Type> findTypeById(final String typeId) {
    return delegate.findTypeById(typeId);
  }

  /**
   * The content stream is neither read nor closed here, so closing it is left to the caller or the
   * delegate.
   */
  @Override
  public void saveState(final String documentInternalId, final Document.State state, final InputStream content) {
    delegate.saveState(documentInternalId, state, content);
  }

  /**
   * Any state content is written by the delegate into the caller's outputStream; this method adds
   * no buffering or flushing of its own.
   */
  @Override
  public Optional<Document.State> findCurrentState(final String documentInternalId, final OutputStream outputStream) {
    return delegate.findCurrentState(documentInternalId, outputStream);
  }

  /**
   * stateId is a boxed Long, so a null id is forwarded as null rather than failing on unboxing
   * here.
   */
  @Override
  public Optional<Document.State> findState(final Long stateId, final OutputStream outputStream) {
    return delegate.findState(stateId, outputStream);
  }

  @Override
  public Collection<Document.State> findStates(final String documentInternalId) {
    return delegate.findStates(documentInternalId);
  }

  @Override
  public void saveLogs(final String documentInternalId, final Collection<Document.Log> logs) {
    delegate.saveLogs(documentInternalId, logs);
  }

  @Override
  public Collection<Document.Log> findLogs(final String documentInternalId) {
    return delegate.findLogs(documentInternalId);
  }

  @Override
  public Optional<String> getProperty(final String documentInternalId, final String key) {
    return delegate.getProperty(documentInternalId, key);
  }

  /**
   * key and value are forwarded with no validation, so handling of a duplicate key is decided by
   * the delegate.
   */
  @Override
  public void saveProperty(final String documentInternalId, final String key, final String value) {
    delegate.saveProperty(documentInternalId, key, value);
  }

  @Override
  public String removeProperty(final String documentInternalId, final String key) {
    return delegate.removeProperty(documentInternalId, key);
  }

  @Override
  public Collection<Document.Property> findProperties(final String documentInternalId) {
    return delegate.findProperties(documentInternalId);
  }

  /**
   * Parent and child links are forwarded independently; addParent here does not also call
   * addChild, so any pairing between the two is up to the delegate.
   */
  @Override
  public void addParent(final String documentInternalId, final String parentDocumentInternalId) {
    delegate.addParent(documentInternalId, parentDocumentInternalId);
  }

  @Override
  public Collection<String> findParents(final String documentInternalId) {
    return delegate.findParents(documentInternalId);
  }

  @Override
  public boolean removeParent(final String documentInternalId, final String parentDocumentInternalId) {
    return delegate.removeParent(documentInternalId, parentDocumentInternalId);
  }

  @Override
  public void addChild(final String documentInternalId, final String childDocumentInternalId) {
    delegate.addChild(documentInternalId, childDocumentInternalId);
  }

  @Override
  public Collection<String> findChildren(final String documentInternalId) {
    return delegate.findChildren(documentInternalId);
  }

  @Override
  public boolean removeChild(final String documentInternalId, final String childDocumentInternalId) {
    return delegate.removeChild(documentInternalId, childDocumentInternalId);
  }
}
