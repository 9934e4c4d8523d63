/*
 * Splits tracker repository calls between two backing repositories. Every query, existence check
 * and content read goes to readRepo, and every save, delete and property removal goes to
 * writeRepo. The wrapper keeps no state beyond the two references, so a value written through it
 * shows up in later reads only as far as readRepo sees what writeRepo stored. The six parent and
 * child operations are not routed to either side and always throw UnsupportedOperationException.
 */
package io.toro.martini.tracker;

import com.google.common.base.Preconditions;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.martini.tracker.Document.Log;
import io.toro.martini.tracker.Document.Property;
import io.toro.martini.tracker.Document.State;
import io.toro.martini.tracker.Document.Type;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Optional;

class ReadWriteCompositeTrackerRepository implements TrackerRepository {

  /**
   * Answers the find, exists and get calls; its results, including empty Optionals and pages, are
   * returned unchanged.
   */
  final TrackerRepository readRepo;
  /**
   * Receives the save, delete and remove calls, and its boolean or removed value is what callers
   * see.
   */
  final TrackerRepository writeRepo;

  /**
   * Both repositories are required, so later calls never check for null. A null for either fails
   * here with a NullPointerException naming the argument. Passing the same instance twice is
   * allowed and gives plain delegation.
   */
  ReadWriteCompositeTrackerRepository(TrackerRepository readRepo,
                                      TrackerRepository writeRepo) {
    this.readRepo = Preconditions.checkNotNull(readRepo, "null readRepo");
    this.writeRepo = Preconditions.checkNotNull(writeRepo, "null writeRepo");
  }

  @Override
  public Page<Document> findDocuments(Pageable pageable) {
    return readRepo.findDocuments(pageable);
  }

  @Override
  public Page<Document> findDocumentsByType(String typeId, Pageable pageable) {
    return readRepo.findDocumentsByType(typeId, pageable);
  }

  @Override
  public Page<Document> findDocumentsLaterThan(LocalDateTime localDateTime, Pageable pageable) {
    return readRepo.findDocumentsLaterThan(localDateTime, pageable);
  }

  @Override
  public Page<Document> findDocumentsBetween(LocalDateTime startDate, LocalDateTime endDate, Pageable pageable) {
    return readRepo.findDocumentsBetween(startDate, endDate, pageable);
  }

  @Override
  public Page<Type> findTypes(Pageable pageable) {
    return readRepo.findTypes(pageable);
  }

  @Override
  public Page<Type> findTypes(DocumentTypeSearchParam params, Pageable pageable) {
    return readRepo.findTypes(params, pageable);
  }

  /**
   * Saves go only to writeRepo, so documentExists or findDocumentByInternalId called right
   * afterwards answer from readRepo, not from this save.
   */
  @Override
  public void saveDocument(Document document) {
    writeRepo.saveDocument(document);
  }

  @Override
  public boolean documentExists(String documentInternalId) {
    return readRepo.documentExists(documentInternalId);
  }

  @Override
  public Optional<Document> findDocumentByInternalId(String documentInternalId) {
    return readRepo.findDocumentByInternalId(documentInternalId);
  }

  /**
   * The returned flag comes from writeRepo alone; readRepo is not asked whether the document is
   * gone.
   */
  @Override
  public boolean deleteDocumentByInternalId(String documentInternalId) {
    return writeRepo.deleteDocumentByInternalId(documentInternalId);
  }

  @Override
  public void saveType(Type type) {
    writeRepo.saveType(type);
  }

  @Override
  public boolean typeExists(String documentTypeId) {
    return readRepo.typeExists(documentTypeId);
  }

  @Override
  public Optional<Type> findTypeById(String typeId) {
    return readRepo.findTypeById(typeId);
  }

  @Override
  public boolean deleteType(String documentTypeId) {
    return writeRepo.deleteType(documentTypeId);
  }

  /**
   * The content stream is passed on as is; reading and closing it is left to writeRepo and its
   * caller.
   */
  @Override
  public void saveState(String documentInternalId, State state, InputStream content) {
    writeRepo.saveState(documentInternalId, state, content);
  }

  /**
   * readRepo writes the state's content into the caller's stream, which the caller owns and
   * closes.
   */
  @Override
  public Optional<State> findCurrentState(String documentInternalId, OutputStream outputStream) {
    return readRepo.findCurrentState(documentInternalId, outputStream);
  }

  @Override
  public Optional<State> findState(Long stateId, OutputStream outputStream) {
    return readRepo.findState(stateId, outputStream);
  }

  @Override
  public Collection<State> findStates(String documentInternalId) {
    return readRepo.findStates(documentInternalId);
  }

  @Override
  public void saveLogs(String documentInternalId, Collection<Log> logs) {
    writeRepo.saveLogs(documentInternalId, logs);
  }

  @Override
  public Collection<Log> findLogs(String documentInternalId) {
    return readRepo.findLogs(documentInternalId);
  }

  @Override
  public Optional<String> getProperty(String documentInternalId, String key) {
    return readRepo.getProperty(documentInternalId, key);
  }

  @Override
  public void saveProperty(String documentInternalId, String key, String value) {
    writeRepo.saveProperty(documentInternalId, key, value);
  }

  @Override
  public String removeProperty(String documentInternalId, String key) {
    return writeRepo.removeProperty(documentInternalId, key);
  }

  @Override
  public Collection<Property> findProperties(String documentInternalId) {
    return readRepo.findProperties(documentInternalId);
  }

  /**
   * This method and the five relation methods below throw before touching either repository, so
   * trackers built on this composite cannot record parent or child links.
   */
  @Override
  public void addParent(String documentInternalId, String parentDocumentInternalId) {
    throw new UnsupportedOperationException("Intentionally unimplemented.");
  }

  @Override
  public Collection<String> findParents(String documentInternalId) {
    throw new UnsupportedOperationException("Intentionally unimplemented.");
  }

  @Override
  public boolean removeParent(String documentInternalId, String parentDocumentInternalId) {
    throw new UnsupportedOperationException("Intentionally unimplemented.");
  }

  @Override
  public void addChild(String documentInternalId, String childDocumentInternalId) {
    throw new UnsupportedOperationException("Intentionally unimplemented.");
  }

  @Override
  public Collection<String> findChildren(String documentInternalId) {
    throw new UnsupportedOperationException("Intentionally unimplemented.");
  }

  @Override
  public boolean removeChild(String documentInternalId, String childDocumentInternalId) {
    throw new UnsupportedOperationException("Intentionally unimplemented.");
  }
}
