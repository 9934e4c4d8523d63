/*
 * Tests Solr indexing and search of tracked documents against one embedded Solr server that the
 * whole class shares, whose home directory is filled by TrackerExample.copySolrConfig. Each test
 * clears the index, tracks documents in an in-memory repository backed by a per-test temp
 * directory, runs TrackerRepositorySolrIndexer over a time range, and then queries
 * SolrTrackerSearchService. The tests cover batched indexing with progress reporting, the fields
 * each indexed document carries, parameter filters, facets and paging, behaviour when Solr cannot
 * be reached, and autocomplete.
 */
package io.toro.martini.tracker;

import static io.toro.martini.tracker.InMemoryTrackerTest.BASE;
import static io.toro.martini.tracker.InMemoryTrackerTest.millis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.common.data.Pageable;
import io.toro.martini.Facet;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.impl.Http2SolrClient;
import org.apache.tika.parser.txt.TXTParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SolrTrackerSearchTest {

  @TempDir
  static Path solrHome;

  /**
   * Static and shared by every test, so setUp has to empty it before each test.
   */
  static EmbeddedSolrServer solr;

  @TempDir
  Path contentDir;

  InMemoryTrackerRepository repository;
  DocumentTrackerFactory factory;
  SolrTrackerSearchService service;

  @BeforeAll
  static void startSolr() throws Exception {
    TrackerExample.copySolrConfig(solrHome);
    solr = new EmbeddedSolrServer(solrHome, "tracker");
  }

  @AfterAll
  static void stopSolr() throws Exception {
    solr.close();
  }

  @BeforeEach
  void setUp() throws Exception {
    // Deletes and commits so that documents indexed by an earlier test are gone before this test
    // searches.
    solr.deleteByQuery("*:*");
    solr.commit();
    repository = new InMemoryTrackerRepository(contentDir);
    factory = new DocumentTrackerFactory(repository);
    service = new SolrTrackerSearchService(() -> solr, () -> 100, new SolrTrackerDocumentFacetProvider());
  }

  /**
   * Uses the type string as both the type's id and its name, sets a fixed username, and moves the
   * new tracker into one state whose content is the given text; the tracker is returned so tests
   * can add further states, logs and properties.
   */
  Tracker track(String id, String type, String sender, LocalDateTime time, String state, String content) {
    Tracker tracker = factory.create(id, Document.builder()
        .internalId(id)
        .type(Document.Type.create(type, type))
        .senderId(sender)
        .username("user")
        .timestamp(millis(time))
        .build());
    tracker.moveTo(InMemoryTrackerTest.state(state, millis(time)), content.getBytes(StandardCharsets.UTF_8));
    return tracker;
  }

  /**
   * Indexes the repository documents whose time falls in the range; listened receives the
   * processed count after each batch, and the returned list holds the final processed and total
   * values passed to run's callback.
   */
  List<Long> index(LocalDateTime start, LocalDateTime end, int batchSize, List<Long> listened) throws Exception {
    TrackerRepositorySolrIndexer indexer = new TrackerRepositorySolrIndexer(() -> solr, repository, start, end);
    indexer.setDocumentToSolrInput(new DocumentToSolrInput(new TXTParser(), -1));
    indexer.setBatchSize(batchSize);
    indexer.addListener((processed, total) -> listened.add(processed));
    List<Long> callback = new ArrayList<>();
    indexer.run((processed, total) -> {
      callback.add(processed);
      callback.add(total);
    });
    // the indexer's commit does not wait for the new searcher
    solr.commit();
    return callback;
  }

  /**
   * Sorted because these assertions do not depend on the order of the search hits.
   */
  static List<String> ids(DocumentSearchResult result) {
    return result.documents().items().stream().map(Document::internalId).sorted().collect(Collectors.toList());
  }

  /**
   * Takes the first facet with the given name; get() throws if the result has no such facet.
   */
  static Map<String, Long> counts(DocumentSearchResult result, String facet) {
    return result.facets().stream().filter(f -> f.name().equals(facet)).findFirst().get().fields().stream()
        .collect(Collectors.toMap(Facet.Field::name, Facet.Field::count));
  }

  @Test
  void indexerIndexesTheDocumentsInItsRangeInBatches() throws Exception {
    for (int i = 0; i < 4; i++) {
      track("d" + i, "invoice", "acme", BASE.plusDays(i), "Received", "text " + i);
    }
    List<Long> listened = new ArrayList<>();

    // d0 to d2 fall in the inclusive two-day range and d3 does not; with batch size 2 the listener
    // sees 2 and then 3, and the callback sees 3 processed out of 3.
    assertEquals(List.of(3L, 3L), index(BASE, BASE.plusDays(2), 2, listened));
    assertEquals(List.of(2L, 3L), listened);
    // A null query matches every indexed document.
    assertEquals(List.of("d0", "d1", "d2"), ids(service.search((String) null, Pageable.create(0, 10))));

    // No document is in a range a year later, so the indexer reports 0 processed out of 0.
    assertEquals(List.of(0L, 0L), index(BASE.plusYears(1), BASE.plusYears(2), 2, listened));
  }

  @Test
  void indexedDocumentsCarryTheirStatesLogsDatesPropertiesAndText() throws Exception {
    Tracker tracker = track("a", "invoice", "acme", BASE, "Received", "the quick brown fox");
    tracker.moveTo(InMemoryTrackerTest.state("Sent", millis(BASE.plusMinutes(5))),
        "jumps over".getBytes(StandardCharsets.UTF_8));
    // Moved last but given an earlier time and indexed(false), so its content must not be
    // searchable.
    tracker.moveTo(Document.State.builder().name("Hidden").timeReceived(millis(BASE.plusMinutes(1)))
        .indexed(false).build(), "secretword".getBytes(StandardCharsets.UTF_8));
    tracker.log("INFO", "routed to billing");
    tracker.put("amount", "42");
    tracker.put("currency", "EUR");
    // Null bounds index every document in the repository.
    index(null, null, 10, new ArrayList<>());

    Document found = service.search("fox", Pageable.create(0, 10)).documents().items().get(0);
    // "Sent" is reported as the current state, not the "Hidden" state that was moved to last.
    assertEquals("Sent", found.stateName());
    assertEquals("invoice", found.type().name());
    assertEquals(millis(BASE), found.timestamp());
    assertEquals(Map.of("amount", "42", "currency", "EUR"), found.properties().stream()
        .collect(Collectors.toMap(Document.Property::key, Document.Property::value)));
    assertEquals(List.of("a"), ids(service.search("jumps", Pageable.create(0, 10))));
    assertEquals(List.of("a"), ids(service.search("logMessages:billing", Pageable.create(0, 10))));
    // BASE falls on 10 March 2024, so the date fields year, month and day match it, and the
    // numeric property is searchable under an intProp_ prefix.
    assertEquals(List.of("a"), ids(service.search("intProp_amount:42 AND month:Mar AND day:10 AND year:2024",
        Pageable.create(0, 10))));
    assertEquals(List.of("a"), ids(service.search(
        DocumentToSolrInput.getPropertyKey(Document.Property.create("amount", "42")) + ":42", Pageable.create(0, 10))));
    // Text from the state built with indexed(false) stays out of the index.
    assertTrue(ids(service.search("secretword", Pageable.create(0, 10))).isEmpty());
  }

  @Test
  void searchWithParametersFiltersFacetsAndPages() throws Exception {
    track("a", "invoice", "acme", BASE, "Received", "alpha");
    track("b", "invoice", "globex", BASE.plusDays(1), "Received", "beta");
    track("c", "order", "acme", BASE.plusDays(40), "Sent", "gamma");
    track("d", "invoice", "acme", BASE.plusYears(1), "Received", "delta");
    index(null, null, 10, new ArrayList<>());

    assertEquals(List.of("a", "b", "d"), ids(service.search(param().documentTypeIds(List.of("invoice")).build())));
    assertEquals(List.of("a", "c", "d"), ids(service.search(param().senderIds(List.of("acme")).build())));
    assertEquals(List.of("c"), ids(service.search(param().stateNames(List.of("Sent")).build())));
    // Year, month and day filters combine, so only b, dated 11 March 2024, remains.
    assertEquals(List.of("b"), ids(service.search(param().years(List.of(2024)).months(List.of(Month.MARCH))
        .days(List.of(11)).build())));
    // Both dates are inclusive: b sits exactly at the start and c exactly at the end.
    assertEquals(List.of("b", "c"), ids(service.search(param().startDate(date(BASE.plusDays(1)))
        .endDate(date(BASE.plusDays(40))).build())));

    DocumentSearchResult all = service.search(param().years(List.of(2024)).months(List.of(Month.MARCH)).build());
    // c falls in April, so the order facet value is still listed with count 0, and the day facet
    // lists only days 10 and 11.
    assertEquals(Map.of("invoice", 2L, "order", 0L), counts(all, "documentTypeId"));
    assertEquals(Map.of("10", 1L, "11", 1L), counts(all, "day"));

    // Four hits in pages of three give two pages, and the second holds the single remaining
    // document, so pageNumber counts from 1 here.
    DocumentSearchResult second = service.search(param().pageNumber(2).pageSize(3).build());
    assertEquals(List.of("a"), ids(second));
    assertEquals(4, second.documents().totalResults());
    assertEquals(2, second.documents().totalPages());
  }

  @Test
  void searchByQueryWithFacetsAndWithAnUnreachableSolr() throws Exception {
    track("a", "invoice", "acme", BASE, "Received", "alpha beta");
    track("b", "order", "acme", BASE, "Received", "beta");
    index(null, null, 10, new ArrayList<>());

    // Naming a facet limits the result to that facet alone.
    DocumentSearchResult result = service.search("beta", Pageable.create(0, 10), "documentTypeId");
    assertEquals(List.of("a", "b"), ids(result));
    assertEquals(Map.of("invoice", 1L, "order", 1L), counts(result, "documentTypeId"));
    assertEquals(1, result.facets().size());
    // The hit order is not asserted, so pages 0 and 1 of size 1 are joined and sorted before
    // comparing.
    DocumentSearchResult second = service.search("beta", Pageable.create(1, 1));
    List<String> both = new ArrayList<>(ids(service.search("beta", Pageable.create(0, 1))));
    both.addAll(ids(second));
    assertEquals(List.of("a", "b"), both.stream().sorted().collect(Collectors.toList()));
    assertEquals(2, second.documents().totalPages());

    int port;
    // Opening and closing a socket on port 0 yields a free port on which nothing is listening, so
    // the client cannot connect.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    try (SolrClient closed = new Http2SolrClient.Builder("http://127.0.0.1:" + port + "/solr/tracker").build()) {
      SolrTrackerSearchService unreachable =
          new SolrTrackerSearchService(() -> closed, () -> 100, new SolrTrackerDocumentFacetProvider());
      // A failure during a query search yields an empty result, whereas the parameter search
      // throws and autocomplete returns an empty collection.
      assertEquals(0, unreachable.search("beta", Pageable.create(0, 10)).documents().totalResults());
      assertThrows(RuntimeException.class, () -> unreachable.search(param().build()));
      assertTrue(unreachable.autocomplete("bet").isEmpty());
    }
  }

  @Test
  void autocompleteCompletesAnIndexedWord() throws Exception {
    track("a", "invoice", "acme", BASE, "Received", "shipment arrived");
    index(null, null, 10, new ArrayList<>());

    // The prefix "ship" completes to the one indexed word that begins with it.
    assertEquals(List.of("shipment"), List.copyOf(service.autocomplete("ship")));
    assertFalse(service.autocomplete("zzz").contains("shipment"));
  }

  static SearchParam.Builder param() {
    return SearchParam.builder();
  }

  static Date date(LocalDateTime time) {
    // Converts using the system default time zone.
    return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
  }
}
