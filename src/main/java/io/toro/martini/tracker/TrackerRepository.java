/*
 * Declares the storage operations for tracked documents, grouped by what they store, with the
 * paged finders returning Page results. Two default methods build on the abstract ones.
 * deleteDocumentByTimeReceived pages through findDocumentsBetween and deletes each hit by internal
 * id. saveLog wraps a single log for saveLogs.
 */
package io.toro.martini.tracker;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Stores tracked documents with their types, states and content, logs and properties.
 */
public interface TrackerRepository {

  Page<Document> findDocuments(Pageable pageable);

  Page<Document> findDocumentsByType(String typeId, Pageable pageable);

  Page<Document> findDocumentsLaterThan(LocalDateTime localDateTime, Pageable pageable);

  Page<Document> findDocumentsBetween(LocalDateTime startDate, LocalDateTime endDate, Pageable pageable);

  Page<Document.Type> findTypes(Pageable pageable);

  Page<Document.Type> findTypes(DocumentTypeSearchParam params, Pageable pageable);

  void saveDocument(Document document);

  boolean documentExists(String documentInternalId);

  Optional<Document> findDocumentByInternalId(String documentInternalId);

  boolean deleteDocumentByInternalId(String documentInternalId);

  boolean deleteType(String documentTypeId);

  /**
   * Deletes the documents whose timestamp, in epoch milliseconds, lies in [start, end] and returns
   * how many were deleted.
   */
  default long deleteDocumentByTimeReceived(long start, long end) {
    // Epoch milliseconds become local date-times in the system default zone, matching the
    // LocalDateTime values that findDocumentsBetween takes.
    LocalDateTime startDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(start), ZoneId.systemDefault());
    LocalDateTime endDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(end), ZoneId.systemDefault());
    // All ids are gathered before any delete, since deleting while paging would shift later
    // documents into pages already read and skip them.
    List<String> ids = new ArrayList<>();
    // Pages here count from 0, in steps of 100.
    Page<Document> page = findDocumentsBetween(startDate, endDate, Pageable.create(0, 100));
    while (true) {
      page.getContent().forEach(document -> ids.add(document.internalId()));
      if (!page.hasNext()) {
        break;
      }
      // The loop ends on the first page whose hasNext is false; for a DefaultPage, that is when
      // page number plus 1 reaches the page count, and an empty first page ends it at once.
      page = findDocumentsBetween(startDate, endDate, page.nextPageable());
    }
    // Counts only the ids whose delete returned true, so a document already gone is not counted;
    // count must run the filter because the filter decides the size.
    return ids.stream().filter(this::deleteDocumentByInternalId).count();
  }

  void saveType(Document.Type type);

  boolean typeExists(String documentTypeId);

  Optional<Document.Type> findTypeById(String typeId);

  void saveState(String documentInternalId, Document.State state, InputStream content);

  Optional<Document.State> findCurrentState(String documentInternalId, OutputStream outputStream);

  Optional<Document.State> findState(Long stateId, OutputStream outputStream);

  Collection<Document.State> findStates(String documentInternalId);

  void saveLogs(String documentInternalId, Collection<Document.Log> logs);

  default void saveLog(String documentInternalId, Document.Log log) {
    // Collections.singletonList is immutable, so saveLogs must not add to it.
    saveLogs(documentInternalId, Collections.singletonList(log));
  }

  Collection<Document.Log> findLogs(String documentInternalId);

  Optional<String> getProperty(String documentInternalId, String key);

  void saveProperty(String documentInternalId, String key, String value);

  String removeProperty(String documentInternalId, String key);

  Collection<Document.Property> findProperties(String documentInternalId);

  void addParent(String documentInternalId, String parentDocumentInternalId);

  Collection<String> findParents(String documentInternalId);

  boolean removeParent(String documentInternalId, String parentDocumentInternalId);

  void addChild(String documentInternalId, String childDocumentInternalId);

  Collection<String> findChildren(String documentInternalId);

  boolean removeChild(String documentInternalId, String childDocumentInternalId);
}
