/*
 * Keeps tracker documents in a concurrent map keyed by internal id and document types in a
 * copy-on-write list, while each state's binary content is written to a file in resourceDir named
 * from the document id and the state name. State, log and property updates read the stored
 * document, build a changed copy through toBuilder and put it back with saveDocument. Those update
 * methods are synchronized on the repository. Queries filter the stored values in memory, count
 * the matches, then apply the page offset and size. State content is streamed out by
 * findCurrentState and findState.
 */
package io.toro.martini.tracker;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.stream.Collectors.toList;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.google.common.io.CountingInputStream;

import io.toro.common.data.DefaultPage;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.martini.tracker.Document.Log;
import io.toro.martini.tracker.Document.Property;
import io.toro.martini.tracker.Document.State;
import io.toro.martini.tracker.Document.Type;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.apache.commons.io.output.NullOutputStream;

public final class InMemoryTrackerRepository implements TrackerRepository {

  /**
   * Keyed by Document.internalId(); saveDocument replaces any earlier entry for the same id.
   */
  private final Map<String, Document> documentRecords = new ConcurrentHashMap<>();
  /**
   * A list, not a map: saveType appends without checking ids, so duplicate ids can coexist and
   * lookups return the first match.
   */
  private final List<Document.Type> typeRecords = new CopyOnWriteArrayList<>();
  /**
   * State content files are resolved here. The directory is not created by this class, so writes
   * fail unless it already exists.
   */
  private final Path resourceDir;
  /**
   * Source of state uids; the first saved state gets 1 because incrementAndGet runs before use.
   */
  private final AtomicLong stateIds;

  public InMemoryTrackerRepository(Path resourceDir) {
    this.resourceDir = checkNotNull(resourceDir, "null resourceDir");
    this.stateIds = new AtomicLong(0L);
  }

  @Override
  public Page<Document> findDocuments(Pageable pageable) {
    // Order follows ConcurrentHashMap iteration order, not insertion or timestamp order, so pages
    // are only as stable as that order.
    List<Document> result = documentRecords
        .values()
        .stream()
        .skip(pageable.getOffset())
        .limit(pageable.getPageSize())
        .collect(toList());

    // The total is the map size read after the page was collected, so a concurrent save or delete
    // can make it disagree with the page.
    return new DefaultPage<>(result, pageable, documentRecords.size());
  }

  @Override
  public Page<Document> findDocumentsByType(String typeId, Pageable pageable) {
    // A null or empty type id yields an empty page instead of matching documents whose type id is
    // null.
    if (Strings.isNullOrEmpty(typeId)) {
      return Page.empty();
    }

    Predicate<Document> isOfType = doc -> typeId.equals(doc.type().id());

    // The stream is run twice, once for the full count and once for the page. For example, 25
    // matches with offset 20 and page size 10 give 5 documents and a total of 25.
    long total = documentRecords
        .values()
        .stream()
        .filter(isOfType)
        .count();

    List<Document> result = documentRecords
        .values()
        .stream()
        .filter(isOfType)
        .skip(pageable.getOffset())
        .limit(pageable.getPageSize())
        .collect(toList());

    return new DefaultPage<>(result, pageable, total);
  }

  @Override
  public Page<Document> findDocumentsLaterThan(LocalDateTime localDateTime, Pageable pageable) {
    // Epoch millis are turned into wall-clock time in the JVM default zone before comparing, so
    // results depend on that zone. The test is strict: a document stamped exactly at localDateTime
    // is excluded.
    Predicate<Document> laterThan = d -> {
      ZonedDateTime zdt =
          Instant.ofEpochMilli(d.timestamp()).atZone(ZoneId.systemDefault());
      return zdt.toLocalDateTime().isAfter(localDateTime);
    };

    long total = documentRecords
        .values()
        .stream()
        .filter(laterThan)
        .count();

    List<Document> result = documentRecords
        .values()
        .stream()
        .filter(laterThan)
        .skip(pageable.getOffset())
        .limit(pageable.getPageSize())
        .collect(toList());

    return new DefaultPage<>(result, pageable, total);
  }

  @Override
  public Page<Document> findDocumentsBetween(LocalDateTime startDate,
      LocalDateTime endDate, Pageable pageable) {
    checkArgument(startDate != null, "Start date should not be null.");
    checkArgument(endDate != null, "End date should not be null.");
    // Equal start and end dates are allowed; then only documents stamped at exactly that local
    // date-time match.
    checkArgument(endDate.isAfter(startDate) || endDate.isEqual(startDate),
        "End date cannot be earlier than start date.");

    Predicate<Document> onOrLaterThanStart = d -> {
      ZonedDateTime zdt =
          Instant.ofEpochMilli(d.timestamp()).atZone(ZoneId.systemDefault());
      LocalDateTime localDateTime = zdt.toLocalDateTime();
      return localDateTime.isEqual(startDate) || localDateTime.isAfter(startDate);
    };

    Predicate<Document> onOrBeforeEnd = d -> {
      ZonedDateTime zdt =
          Instant.ofEpochMilli(d.timestamp()).atZone(ZoneId.systemDefault());
      LocalDateTime localDateTime = zdt.toLocalDateTime();
      return localDateTime.isEqual(endDate) || localDateTime.isBefore(endDate);
    };

    // Both bounds are inclusive, unlike findDocumentsLaterThan, which excludes its bound.
    Predicate<Document> isInBetween = onOrLaterThanStart.and(onOrBeforeEnd);

    long total = documentRecords
        .values()
        .stream()
        .filter(isInBetween)
        .count();

    List<Document> documents = documentRecords
        .values()
        .stream()
        .filter(isInBetween)
        .skip(pageable.getOffset())
        .limit(pageable.getPageSize())
        .collect(toList());

    return new DefaultPage<>(documents, pageable, total);
  }

  @Override
  public Page<Type> findTypes(Pageable pageable) {
    return findTypes(DocumentTypeSearchParam.empty(), pageable);
  }

  @Override
  public Page<Document.Type> findTypes(DocumentTypeSearchParam params, Pageable pageable) {
    // Starts as match-all, so null params or a null name return every type.
    Predicate<Document.Type> filter = type -> true;

    if (params != null && params.name() != null) {
      // String.contains makes this a case-sensitive substring match. An empty name matches every
      // type.
      filter = filter.and(type -> type.name().contains(params.name()));
    }

    long total = typeRecords.stream().filter(filter).count();

    List<Type> docTypes = typeRecords
        .stream()
        .filter(filter)
        .skip(pageable.getOffset())
        .limit(pageable.getPageSize())
        .collect(toList());

    return new DefaultPage<>(docTypes, pageable, total);
  }

  @Override
  public void saveDocument(Document document) {
    // Overwrites without merging. The update methods below rely on this to replace a document with
    // its rebuilt copy.
    documentRecords.put(document.internalId(), document);
  }

  @Override
  public boolean documentExists(String documentInternalId) {
    return documentRecords.containsKey(documentInternalId);
  }

  @Override
  public Optional<Document> findDocumentByInternalId(String documentInternalId) {
    Document document = documentRecords.get(documentInternalId);
    if (document == null) {
      return Optional.empty();
    }

    // Reads and discards the current state's content, because findCurrentState always streams it
    // when the file exists. Documents with no states get the name "Unset".
    String currentState = findCurrentState(documentInternalId, NullOutputStream.INSTANCE)
        .map(Document.State::name)
        .orElse("Unset");

    // Returns a copy with stateName filled in; the stored document keeps its own stateName.
    return Optional.of(document.toBuilder().stateName(currentState).build());
  }

  @Override
  public boolean deleteDocumentByInternalId(String documentInternalId) {
    Document removed = documentRecords.remove(documentInternalId);
    return removed != null;
  }

  @Override
  public void saveType(Type type) {
    typeRecords.add(type);
  }

  @Override
  public boolean deleteType(String documentTypeId) {
    // Removes the first type with this id, using List.remove(Object). Returns false when no type
    // has the id.
    return findTypeById(documentTypeId).map(typeRecords::remove).orElse(false);
  }

  @Override
  public boolean typeExists(String documentTypeId) {
    return typeRecords
        .stream()
        .anyMatch(t -> t.id().equals(documentTypeId));
  }

  @Override
  public Optional<Type> findTypeById(String typeId) {
    return typeRecords
        .stream()
        .filter(t -> t.id().equals(typeId))
        .findFirst();
  }

  /**
   * Synchronized so two read-copy-put sequences on the same document cannot interleave and lose
   * one of the added states.
   */
  @Override
  public synchronized void saveState(String documentInternalId, State state, InputStream content) {
    // Save binary content
    Document document = documentRecords.get(documentInternalId);

    if (document == null) {
      throw new RuntimeException("No such document '" + documentInternalId + "'");
    }

    // The file name uses the state name, not its uid, so saving another state with the same name
    // overwrites the earlier content.
    Path stateContent = resourceDir.resolve(document.internalId() + "-" + state.name()
        + ".state");

    // Counts the bytes as they are copied; the count becomes the state's contentSize.
    CountingInputStream inputStream = new CountingInputStream(content);

    try (OutputStream os = Files.newOutputStream(stateContent)) {
      ByteStreams.copy(inputStream, os);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }

    // Save meta data
    Set<State> states = new HashSet<>(document.states());
    // The stored state gets a fresh uid and the counted size, replacing whatever the caller set
    // for those fields.
    states.add(state
        .toBuilder()
        .uid(stateIds.incrementAndGet())
        .contentSize(inputStream.getCount())
        .build());
    document = document.toBuilder().states(states).build();
    saveDocument(document);
  }

  @Override
  public Optional<State> findCurrentState(String documentInternalId,
      OutputStream outputStream) {
    Document document = documentRecords.get(documentInternalId);
    if (document == null) {
      throw new RuntimeException("No such document '" + documentInternalId + "'");
    }

    // A min over a reversed comparator picks the state with the largest timeReceived.
    Optional<State> mostRecent = document.states()
        .stream()
        .min((l, r) -> Long.compare(r.timeReceived(), l.timeReceived()));

    if (!mostRecent.isPresent()) {
      return Optional.empty();
    }

    Path stateContent = resourceDir.resolve(document.internalId() + "-" + mostRecent.get().name()
        + ".state");

    // A state without a content file is still returned; nothing is written to outputStream.
    if (!Files.exists(stateContent)) {
      return mostRecent;
    }

    try (InputStream is = Files.newInputStream(stateContent)) {
      ByteStreams.copy(is, outputStream);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }

    return mostRecent;
  }

  @Override
  public Optional<State> findState(Long stateId, OutputStream outputStream) {
    // A null uid cannot match, so the scan is skipped.
    if (stateId == null) {
      return Optional.empty();
    }

    State found = null;
    Document parent = null;

    // A linear scan over every state of every document. parent is assigned before the inner loop,
    // so it holds the owning document when the labelled break fires.
    outer:
    for (Document doc : documentRecords.values()) {
      parent = doc;
      for (State state: doc.states()) {
        if (Objects.equals(state.uid(), stateId)) {
          found = state;
          break outer;
        }
      }
    }

    if (found == null) {
      return Optional.empty();
    }

    // Content is located by document id and state name, so for states sharing a name this writes
    // whatever saveState stored last.
    Path stateContent = resourceDir.resolve(parent.internalId() + "-" + found.name()
        + ".state");

    if (!Files.exists(stateContent)) {
      return Optional.of(found);
    }

    try (InputStream is = Files.newInputStream(stateContent)) {
      ByteStreams.copy(is, outputStream);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }

    return Optional.of(found);
  }

  @Override
  public Collection<State> findStates(String documentInternalId) {
    Document document = documentRecords.get(documentInternalId);
    if (document == null) {
      throw new RuntimeException("No such document '" + documentInternalId + "'");
    }

    // A read-only view over the stored document's state set; a later update replaces the document,
    // not this set.
    return Collections.unmodifiableCollection(document.states());
  }

  @Override
  public synchronized void saveLogs(String documentInternalId, Collection<Log> logs) {
    Document document = documentRecords.get(documentInternalId);
    if (document == null) {
      throw new RuntimeException("No such document '" + documentInternalId + "'");
    }

    // Union with existing logs; entries equal under Log.equals are kept once.
    Set<Log> actual = new HashSet<>(document.logs());
    actual.addAll(logs);
    document = document.toBuilder().logs(actual).build();
    saveDocument(document);
  }

  @Override
  public Collection<Log> findLogs(String documentInternalId) {
    // Goes through findDocumentByInternalId, which also reads the current state's content, and
    // throws when the document is unknown.
    return findDocumentByInternalId(documentInternalId)
        .map(d -> Collections.unmodifiableCollection(d.logs()))
        .orElseThrow(() -> new RuntimeException("No such document '" + documentInternalId
            + "'"));
  }

  @Override
  public Optional<String> getProperty(String documentInternalId, String key) {
    // Unlike findProperties, an unknown document throws; a missing key gives an empty Optional.
    Document document = documentRecords.get(documentInternalId);
    if (document == null) {
      throw new RuntimeException("No such document '" + documentInternalId + "'");
    }

    return document
        .properties()
        .stream()
        .filter(p -> p.key().equals(key))
        .findFirst()
        .map(Document.Property::value);
  }

  @Override
  public synchronized void saveProperty(String documentInternalId, String key, String value) {
    // Dropping any existing entry for the key first leaves a single property for it after the add.
    // The document is then re-read, because removeProperty has already stored a new copy. The
    // nested call can reenter the same monitor.
    removeProperty(documentInternalId, key);

    Document document = documentRecords.get(documentInternalId);
    if (document == null) {
      throw new RuntimeException("No such document '" + documentInternalId + "'");
    }

    Set<Property> properties = new HashSet<>(document.properties());
    properties.add(Property.create(key, value));
    document = document.toBuilder().properties(properties).build();
    saveDocument(document);
  }

  @Override
  public synchronized String removeProperty(String documentInternalId, String key) {
    Document document = documentRecords.get(documentInternalId);
    if (document == null) {
      throw new RuntimeException("No such document '" + documentInternalId + "'");
    }

    Set<Property> properties = new HashSet<>(document.properties());
    Optional<Property> previousValue = properties
        .stream()
        .filter(p -> p.key().equals(key))
        .findFirst();

    // Only the first property with this key is removed. The document is stored again even when
    // nothing matched.
    previousValue.ifPresent(properties::remove);
    document = document.toBuilder().properties(properties).build();
    saveDocument(document);

    // Null when the key was absent.
    return previousValue.map(Document.Property::value).orElse(null);
  }

  @Override
  public Collection<Document.Property> findProperties(String documentInternalId) {
    // Null or empty ids give an empty list, and unknown ids give an empty set, so this method
    // never throws for a missing document.
    if (Strings.isNullOrEmpty(documentInternalId)) {
      return Collections.emptyList();
    }

    return findDocumentByInternalId(documentInternalId)
        .map(Document::properties)
        .map(Collections::unmodifiableCollection)
        .orElse(Collections.emptySet());
  }

  /**
   * Parent and child links are not stored here; all six link methods throw
   * UnsupportedOperationException.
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
