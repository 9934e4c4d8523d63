/*
 * Exercises the JDBC tracker repository against a fresh embedded H2 database that each test builds
 * from the tracker schema script, with a GZip codec for state content. A DocumentTrackerFactory
 * over the same repository creates and loads trackers, and each test then checks results both
 * through repository finders and through raw SQL on the tables. The tests cover document and state
 * round trips, gzip storage, logs and properties, paged and ranged queries, cascading deletes, and
 * the codecs' handling of prefixed, bare and non-gzip input. tearDown closes the codec and shuts
 * the database down after every test.
 */
package io.toro.martini.tracker;

import static io.toro.martini.tracker.InMemoryTrackerTest.BASE;
import static io.toro.martini.tracker.InMemoryTrackerTest.document;
import static io.toro.martini.tracker.InMemoryTrackerTest.millis;
import static io.toro.martini.tracker.InMemoryTrackerTest.state;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

class JdbcTrackerRepositoryTest {

  EmbeddedDatabase dataSource;
  GZipCodec codec;
  JdbcTemplate jdbc;
  JdbcTrackerRepository repository;
  DocumentTrackerFactory factory;

  @BeforeEach
  void setUp() {
    // A unique database name gives every test its own empty schema, so rows from one test can
    // never show up in another's counts.
    dataSource = new EmbeddedDatabaseBuilder().generateUniqueName(true).setType(EmbeddedDatabaseType.H2)
        .addScript("io/toro/martini/tracker/tracker-schema.sql").build();
    jdbc = new JdbcTemplate(dataSource);
    codec = new GZipCodec();
    repository = new JdbcTrackerRepository(dataSource, codec);
    factory = new DocumentTrackerFactory(repository);
  }

  @AfterEach
  void tearDown() {
    codec.close();
    dataSource.shutdown();
  }

  /**
   * Keeps the page's order, so assertions on the returned list also check how the repository
   * sorts.
   */
  static List<String> ids(Page<Document> page) {
    return page.getContent().stream().map(Document::internalId).collect(Collectors.toList());
  }

  @Test
  void createAndLoadATrackerAndFindTheWholeDocument() {
    Tracker tracker = factory.create("a", document("a", "invoice", BASE));
    factory.create("b", document("b", "invoice", BASE));

    // Both documents share the type "invoice", so a single type row proves types are reused rather
    // than inserted again per document.
    assertEquals(1, jdbc.queryForObject("select count(*) from toro_tracker_document_type", Integer.class));
    assertEquals("a", factory.load("a").get().id());
    assertFalse(factory.load("unknown").isPresent());
    // A newly created document has no states yet and reports the placeholder state name "Unset".
    assertEquals("Unset", repository.findDocumentByInternalId("a").get().stateName());

    tracker.moveTo(state("Received", millis(BASE)), "one".getBytes(StandardCharsets.UTF_8));
    tracker.log("INFO", "got it");
    tracker.put("amount", "10");
    Document found = repository.findDocumentByInternalId("a").get();

    assertEquals("Received", found.stateName());
    assertEquals("invoice", found.type().id());
    assertEquals("ext-a", found.externalId());
    assertEquals(millis(BASE), found.timestamp());
    // One moveTo stores exactly one state row.
    assertEquals(1, found.states().size());
    assertEquals("got it", found.logs().iterator().next().message());
    assertEquals(Document.Property.create("amount", "10"), found.properties().iterator().next());
  }

  @Test
  void stateContentIsStoredGzippedAndDecodedBack() {
    Tracker tracker = factory.create("a", document("a", "invoice", BASE));
    byte[] content = "some content to keep".getBytes(StandardCharsets.UTF_8);

    tracker.moveTo(state("Received", millis(BASE)), content);
    tracker.moveTo(state("Sent", millis(BASE.plusMinutes(1))), "later".getBytes(StandardCharsets.UTF_8));

    // Reads the stored column directly: the bytes must be gzipped, while document_size keeps the
    // uncompressed length, 20 bytes for "some content to keep".
    Map<String, Object> row = jdbc.queryForMap(
        "select content, document_size from toro_tracker_document_state where state_name = ?", "Received");
    byte[] raw = (byte[]) row.get("content");
    assertTrue(GZipCodec.isGZipped(raw));
    assertEquals((long) content.length, ((Number) row.get("document_size")).longValue());

    // States come back newest first: "Sent" at BASE plus one minute comes before "Received" at
    // BASE, so index 1 below is the first state.
    List<Document.State> states = List.copyOf(repository.findStates("a"));
    assertEquals(List.of("Sent", "Received"), states.stream().map(Document.State::name).collect(Collectors.toList()));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // findCurrentState decodes the latest state's content into the given stream as well as
    // returning the state.
    assertEquals("Sent", repository.findCurrentState("a", out).get().name());
    assertEquals("later", out.toString(StandardCharsets.UTF_8));
    // Empties the buffer so the next lookup's bytes are not appended to "later".
    out.reset();
    Document.State received = repository.findState(states.get(1).uid(), out).get();
    assertEquals(content.length, received.contentSize());
    assertArrayEquals(content, out.toByteArray());

    // Delivers all of the content and then fails on the next read, so the error happens partway
    // through saving rather than before any bytes arrive.
    InputStream failing = new SequenceInputStream(new ByteArrayInputStream(content), new InputStream() {
      @Override
      public int read() throws IOException {
        throw new IOException("source broke");
      }
    });
    // The IOException surfaces as a RuntimeException, and the unchanged count of 2 shows that no
    // partial "Broken" state is left behind.
    assertThrows(RuntimeException.class, () -> repository.saveState("a", state("Broken", millis(BASE)), failing));
    assertEquals(2, repository.findStates("a").size());
  }

  @Test
  void logsAndProperties() {
    Tracker tracker = factory.create("a", document("a", "invoice", BASE));

    tracker.log("WARN", "late");
    tracker.put("amount", "10");
    // The second put replaces the value under the same key instead of adding a second property.
    tracker.put("amount", "12");

    assertEquals("WARN", repository.findLogs("a").iterator().next().type());
    assertEquals("12", tracker.getOrDefault("amount", "none"));
    assertEquals("none", tracker.getOrDefault("currency", "none"));
    assertEquals("12", tracker.remove("amount"));
    // Removing a key that is already gone returns null rather than throwing.
    assertNull(tracker.remove("amount"));
    assertTrue(repository.findProperties("a").isEmpty());
  }

  @Test
  void pagedQueriesAndDeletes() {
    // Creates d4 down to d0, so insertion order is the reverse of time order; d0 to d2 are
    // invoices, d3 and d4 are orders, and dN is stamped BASE plus N hours.
    for (int i = 4; i >= 0; i--) {
      factory.create("d" + i, document("d" + i, i < 3 ? "invoice" : "order", BASE.plusHours(i)));
    }

    // Results follow the timestamps rather than insertion order, so page 0 of size 2 is d0 and d1
    // even though those two were inserted last.
    Page<Document> first = repository.findDocuments(Pageable.create(0, 2));
    assertEquals(List.of("d0", "d1"), ids(first));
    assertEquals(5, first.getTotalElements());
    assertEquals(List.of("d2", "d3"), ids(repository.findDocuments(first.nextPageable())));
    assertEquals(List.of("d3", "d4"), ids(repository.findDocumentsByType("order", Pageable.create(0, 10))));
    // d1 sits exactly at BASE plus one hour and is left out, so the lower bound here is exclusive.
    assertEquals(List.of("d2", "d3", "d4"),
        ids(repository.findDocumentsLaterThan(BASE.plusHours(1), Pageable.create(0, 10))));
    // The inclusive range from one to three hours holds d1, d2 and d3 (total 3), so page 1 of size
    // 2 contains only d3.
    Page<Document> between = repository.findDocumentsBetween(BASE.plusHours(1), BASE.plusHours(3), Pageable.create(1, 2));
    assertEquals(List.of("d3"), ids(between));
    assertEquals(3, between.getTotalElements());

    // The search text matches by substring: "rde" occurs in "order" but not in "invoice".
    assertEquals(List.of("order"), repository.findTypes(DocumentTypeSearchParam.create("rde"), Pageable.create(0, 10))
        .getContent().stream().map(Document.Type::id).collect(Collectors.toList()));
    // The type is still referenced by d3 and d4, so it cannot be deleted yet; it can be once both
    // are gone at the end.
    assertThrows(UnsupportedOperationException.class, () -> repository.deleteType("order"));

    Tracker d4 = factory.load("d4").get();
    d4.log("INFO", "gone");
    d4.put("amount", "1");
    // Deleting the document also removes its logs and properties, and a second delete of the same
    // id returns false.
    assertTrue(repository.deleteDocumentByInternalId("d4"));
    assertTrue(repository.findLogs("d4").isEmpty());
    assertTrue(repository.findProperties("d4").isEmpty());
    assertFalse(repository.deleteDocumentByInternalId("d4"));
    // Both bounds are inclusive: d0 at BASE and d1 at BASE plus one hour are removed, which leaves
    // d2 and d3.
    assertEquals(2, repository.deleteDocumentByTimeReceived(millis(BASE), millis(BASE.plusHours(1))));
    assertEquals(List.of("d2", "d3"), ids(repository.findDocuments(Pageable.create(0, 10))));
    assertTrue(repository.deleteDocumentByInternalId("d3"));
    assertTrue(repository.deleteType("order"));
  }

  @Test
  void codecsDecodeGzipWithAndWithoutThePrefixAlsoFromShortReads() throws IOException {
    byte[] prefix = "PFX".getBytes(StandardCharsets.UTF_8);
    // Wraps the GZip codec so that input starting with "PFX" has those bytes removed before
    // decoding.
    PrefixStripperCodec stripper = new PrefixStripperCodec(codec, prefix);
    ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
      gzip.write("payload".getBytes(StandardCharsets.UTF_8));
    }
    ByteArrayOutputStream withPrefix = new ByteArrayOutputStream();
    withPrefix.write(prefix);
    withPrefix.write(gzipped.toByteArray());

    // Prefixed and bare gzip must both decode to "payload", each from an ordinary stream and from
    // one that returns a single byte per read, so decoding cannot rely on a read filling its
    // buffer.
    for (byte[] source : List.of(withPrefix.toByteArray(), gzipped.toByteArray())) {
      for (InputStream in : List.of(new ByteArrayInputStream(source), oneByteAReadOf(source))) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        stripper.decode(in, out);
        assertEquals("payload", out.toString(StandardCharsets.UTF_8));
      }
    }

    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    // Input that is not gzip is copied to the output unchanged.
    codec.decode(new ByteArrayInputStream("not gzip".getBytes(StandardCharsets.UTF_8)), plain);
    assertEquals("not gzip", plain.toString(StandardCharsets.UTF_8));
  }

  /**
   * Caps every bulk read at one byte; single-byte read() already returns one byte through
   * FilterInputStream's delegation.
   */
  static InputStream oneByteAReadOf(byte[] source) {
    return new FilterInputStream(new ByteArrayInputStream(source)) {
      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        return super.read(b, off, Math.min(len, 1));
      }
    };
  }
}
