/*
 * Tests the tracker factory and the in-memory repository together. Each test gets a fresh
 * repository on a JUnit temporary directory and a factory over it, creates documents through
 * helper builders, then checks stored states, logs, properties, paging, range queries and deletes
 * through the repository. Further tests cover the read/write composite repository, a date kept in
 * a file, and an output stream that copies to a branch and blocks on close until a latch opens.
 */
package io.toro.martini.tracker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InMemoryTrackerTest {

  /**
   * A fixed base time; test documents sit at whole-hour offsets from it.
   */
  static final LocalDateTime BASE = LocalDateTime.of(2024, 3, 10, 12, 0);

  @TempDir
  Path dir;

  InMemoryTrackerRepository repository;
  DocumentTrackerFactory factory;

  @BeforeEach
  void setUp() {
    // Rebuilt before every test, so no test sees another test's documents.
    repository = new InMemoryTrackerRepository(dir);
    factory = new DocumentTrackerFactory(repository);
  }

  /**
   * Converts in the system default zone, as deleteDocumentByTimeReceived does, so the millis
   * passed back map to the same local times.
   */
  static long millis(LocalDateTime time) {
    return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  static Document document(String id, String typeId, LocalDateTime time) {
    return Document.builder()
        .internalId(id)
        .externalId("ext-" + id)
        .type(Document.Type.create(typeId, typeId))
        .senderId("sender")
        .receiverId("receiver")
        .username("user")
        .timestamp(millis(time))
        .build();
  }

  static Document.State state(String name, long time) {
    return Document.State.builder().name(name).timeReceived(time).build();
  }

  /**
   * Sorted, so the assertions do not depend on the order in which the repository returns
   * documents.
   */
  static List<String> ids(Page<Document> page) {
    return page.getContent().stream().map(Document::internalId).sorted().collect(Collectors.toList());
  }

  @Test
  void createSavesTheDocumentAndItsTypeOnceAndLoadFindsIt() {
    Tracker tracker = factory.create("a", document("a", "invoice", BASE));
    // The second document reuses the type invoice, so only one type is stored.
    factory.create("b", document("b", "invoice", BASE));

    assertEquals("a", tracker.id());
    assertTrue(repository.documentExists("a"));
    assertEquals(1, repository.findTypes(Pageable.create(0, 10)).getTotalElements());
    assertEquals("a", factory.load("a").get().id());
    assertFalse(factory.load("unknown").isPresent());
  }

  @Test
  void moveToStoresTheStateWithItsContent() {
    Tracker tracker = factory.create("a", document("a", "invoice", BASE));
    byte[] content = "hello world".getBytes(StandardCharsets.UTF_8);

    tracker.moveTo(state("Received", 1000L), content);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Document.State current = repository.findCurrentState("a", out).get();

    assertArrayEquals(content, out.toByteArray());
    // The recorded content size is the byte length: 11 for hello world.
    assertNotNull(current.uid());
    assertEquals(content.length, current.contentSize());
    assertEquals("Received", repository.findDocumentByInternalId("a").get().stateName());

    tracker.moveTo(state("Failed", 2000L), new IllegalStateException("broken pipe"));
    out.reset();
    Document.State failed = repository.findCurrentState("a", out).get();
    assertEquals("Failed", failed.name());
    // An exception given as content is stored as text that includes its class name and message.
    assertTrue(out.toString().contains("IllegalStateException: broken pipe"));

    tracker.moveTo(state("Empty", 3000L), new byte[0]);
    out.reset();
    assertEquals(0, repository.findCurrentState("a", out).get().contentSize());
    assertEquals(0, out.size());
    // Every move adds a state, so three moves leave three states, the empty one included.
    assertEquals(3, repository.findStates("a").size());
  }

  @Test
  void logsAndPropertiesGoThroughTheTracker() {
    Tracker tracker = factory.create("a", document("a", "invoice", BASE));

    tracker.log("INFO", "received from partner");
    tracker.put("amount", "10");
    // A second put on the same key replaces the value and leaves one property.
    tracker.put("amount", "12");

    assertEquals("received from partner", repository.findLogs("a").iterator().next().message());
    assertEquals("12", tracker.getOrDefault("amount", "none"));
    assertEquals(1, repository.findProperties("a").size());
    assertEquals("12", tracker.remove("amount"));
    assertEquals("none", tracker.getOrDefault("amount", "none"));
    // Removing an absent key gives null, unlike getOrDefault, which gives the default.
    assertNull(tracker.remove("amount"));
  }

  @Test
  void concurrentLogsAndPropertiesOfOneDocumentAreAllKept() throws Exception {
    Tracker tracker = factory.create("a", document("a", "invoice", BASE));
    List<Thread> threads = new ArrayList<>();
    for (int t = 0; t < 4; t++) {
      String name = "t" + t;
      threads.add(new Thread(() -> {
        for (int i = 0; i < 200; i++) {
          tracker.log("INFO", name + "-" + i);
          tracker.put(name + "-" + i, "v");
        }
      }));
    }
    threads.forEach(Thread::start);
    for (Thread thread : threads) {
      thread.join();
    }

    // Four threads each write 200 logs and 200 distinct keys, so 4 × 200 = 800 of each must
    // survive.
    assertEquals(800, repository.findLogs("a").size());
    assertEquals(800, repository.findProperties("a").size());
  }

  @Test
  void pagedQueriesAndDeletes() {
    for (int i = 0; i < 5; i++) {
      // d0 to d4 sit 0 to 4 hours after BASE; d0 to d2 are invoices, and d3 and d4 are orders.
      factory.create("d" + i, document("d" + i, i < 3 ? "invoice" : "order", BASE.plusHours(i)));
    }

    Page<Document> first = repository.findDocuments(Pageable.create(0, 2));
    assertEquals(5, first.getTotalElements());
    // 5 documents at 2 per page round up to 3 pages.
    assertEquals(3, first.getTotalPages());
    assertEquals(2, first.getNumberOfElements());
    assertTrue(first.hasNext());
    // Pages 0, 1 and 2 are read in turn, and the last holds the fifth document alone.
    Page<Document> last = repository.findDocuments(repository.findDocuments(first.nextPageable()).nextPageable());
    assertEquals(1, last.getNumberOfElements());
    assertFalse(last.hasNext());

    assertEquals(List.of("d3", "d4"), ids(repository.findDocumentsByType("order", Pageable.create(0, 10))));
    // LaterThan is strict: d1, exactly one hour after BASE, is left out.
    assertEquals(List.of("d2", "d3", "d4"),
        ids(repository.findDocumentsLaterThan(BASE.plusHours(1), Pageable.create(0, 10))));
    // Between includes both ends: d1 at one hour and d3 at three hours.
    assertEquals(List.of("d1", "d2", "d3"),
        ids(repository.findDocumentsBetween(BASE.plusHours(1), BASE.plusHours(3), Pageable.create(0, 10))));
    // A start after the end is rejected.
    assertThrows(IllegalArgumentException.class,
        () -> repository.findDocumentsBetween(BASE.plusHours(1), BASE, Pageable.create(0, 10)));

    // The partial name ord matches only the order type.
    assertEquals(1, repository.findTypes(DocumentTypeSearchParam.create("ord"), Pageable.create(0, 10))
        .getTotalElements());

    // Deletes d1 and d2, at one and two hours, with both ends included.
    assertEquals(2, repository.deleteDocumentByTimeReceived(millis(BASE.plusHours(1)), millis(BASE.plusHours(2))));
    assertEquals(List.of("d0", "d3", "d4"), ids(repository.findDocuments(Pageable.create(0, 10))));

    assertTrue(repository.deleteType("order"));
    assertFalse(repository.typeExists("order"));
    // A second delete of the same type reports false.
    assertFalse(repository.deleteType("order"));
  }

  @Test
  void compositeWritesToOneRepositoryAndReadsFromTheOther() {
    // Both repositories use the same temporary directory but hold separate documents.
    InMemoryTrackerRepository reads = new InMemoryTrackerRepository(dir);
    ReadWriteCompositeTrackerRepository composite = new ReadWriteCompositeTrackerRepository(reads, repository);
    reads.saveDocument(document("r", "invoice", BASE));

    new DocumentTrackerFactory(composite).create("w", document("w", "order", BASE));

    assertTrue(repository.documentExists("w"));
    assertFalse(reads.documentExists("w"));
    // The composite reads from reads, so the document it just wrote cannot be seen through it.
    assertFalse(composite.documentExists("w"));
    assertTrue(composite.findDocumentByInternalId("r").isPresent());
  }

  @Test
  void pathAsDateReferenceKeepsTheDateInTheFile() {
    PathAsDateReference reference = new PathAsDateReference(dir.resolve("refs/last-indexed"));
    LocalDateTime time = LocalDateTime.now().minusDays(2).truncatedTo(ChronoUnit.SECONDS);

    assertEquals(DateReference.DEFAULT_DATE, reference.get());
    reference.set(time);
    assertEquals(time, reference.get());
    // Setting null returns the reference to the default and deletes the file.
    reference.set(null);
    assertEquals(DateReference.DEFAULT_DATE, reference.get());
    assertFalse(Files.exists(dir.resolve("refs/last-indexed")));
  }

  @Test
  void trackableOutputStreamCopiesToItsBranchAndCloseWaitsForTheLatch() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream branch = new ByteArrayOutputStream();
    CountDownLatch latch = new CountDownLatch(1);
    TrackableOutputStream stream = new TrackableOutputStream(out, branch, latch);
    stream.write("abc".getBytes(StandardCharsets.UTF_8));

    Thread closer = new Thread(() -> {
      try {
        stream.close();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    closer.start();
    // After 200 ms, close is still blocked, because the latch has not yet been counted down.
    closer.join(200);
    assertTrue(closer.isAlive());
    latch.countDown();
    closer.join(2000);
    assertFalse(closer.isAlive());
    // Both streams received the written bytes.
    assertEquals("abc", out.toString());
    assertEquals("abc", branch.toString());
  }
}
