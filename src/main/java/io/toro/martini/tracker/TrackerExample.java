/*
 * Runs the tracker library end to end from the command line. It tracks each named file by storing
 * its bytes as a Received state in a JDBC repository on a fresh H2 database. It then indexes the
 * repository into an embedded Solr core configured from bundled resources. Finally it searches for
 * the first argument and prints the matches, the facet counts and the completions. The database
 * and the temporary Solr home are removed in the finally block even when a step fails.
 */
package io.toro.martini.tracker;

import io.toro.martini.Facet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.tika.parser.txt.TXTParser;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

/**
 * The library joined as a host program would join it: tracks the given files in a JDBC repository
 * on an in-memory H2 database, indexes them into an embedded Solr, then searches them and completes
 * the query.
 */
public final class TrackerExample {

  private TrackerExample() {
  }

  public static void main(String[] args) throws Exception {
    // A query and at least one file are needed.
    if (args.length < 2) {
      System.out.println("usage: TrackerExample <query> <file> [<file>...]");
      return;
    }
    // A unique name gives each run its own in-memory database, and the schema script runs before
    // any repository call.
    EmbeddedDatabase dataSource = new EmbeddedDatabaseBuilder().generateUniqueName(true)
        .setType(EmbeddedDatabaseType.H2).addScript("io/toro/martini/tracker/tracker-schema.sql").build();
    Path solrHome = Files.createTempDirectory("tracker-solr");
    // Must run before the EmbeddedSolrServer opens, because the server reads its configuration
    // from this directory.
    copySolrConfig(solrHome);

    // Resources close in reverse order: Solr first, then the codec.
    try (GZipCodec codec = new GZipCodec(); EmbeddedSolrServer solr = new EmbeddedSolrServer(solrHome, "tracker")) {
      TrackerRepository repository = new JdbcTrackerRepository(dataSource, codec);
      DocumentTrackerFactory factory = new DocumentTrackerFactory(repository);
      for (String file : Arrays.copyOfRange(args, 1, args.length)) {
        Path path = Paths.get(file);
        String name = path.getFileName().toString();
        // The type is the text after the last dot: report.pdf gives pdf, archive.tar.gz gives gz,
        // and a name without a dot gives file.
        String type = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "file";
        Tracker tracker = factory.create(name, Document.builder()
            .internalId(name)
            .externalId(path.toString())
            .type(Document.Type.create(type, type))
            .senderId("TrackerExample")
            .username(System.getProperty("user.name"))
            .timestamp(System.currentTimeMillis())
            .build());
        // The whole file is read into memory and stored as the content of the new state.
        tracker.moveTo(Document.State.builder().name("Received").timeReceived(System.currentTimeMillis()).build(),
            Files.readAllBytes(path));
        tracker.log("INFO", "Read " + path);
      }

      TrackerRepositorySolrIndexer indexer = new TrackerRepositorySolrIndexer(() -> solr, repository, null, null);
      indexer.setDocumentToSolrInput(new DocumentToSolrInput(new TXTParser(), -1));
      indexer.run();
      // the indexer's commit does not wait for the new searcher
      solr.commit();

      SolrTrackerSearchService service =
          new SolrTrackerSearchService(() -> solr, () -> 100, new SolrTrackerDocumentFacetProvider());
      // The builder defaults ask for page 1 of size 10, while totalResults reports the full count
      // of matches.
      DocumentSearchResult result = service.search(SearchParam.builder().query(args[0]).build());
      System.out.println("documents matching '" + args[0] + "': " + result.documents().totalResults());
      for (Document document : result.documents().items()) {
        System.out.println("  " + document.internalId() + " type=" + document.type().id()
            + " state=" + document.stateName());
      }
      for (Facet facet : result.facets()) {
        System.out.println("facet " + facet.name() + ": " + facet.fields().stream()
            .map(field -> field.name() + "=" + field.count()).collect(Collectors.joining(", ")));
      }
      System.out.println("suggestions for '" + args[0] + "': " + service.autocomplete(args[0]));
    } finally {
      dataSource.shutdown();
      FileUtils.deleteQuietly(solrHome.toFile());
    }
  }

  /**
   * Copies the shipped Solr config into solrHome, so that Solr writes its data there.
   */
  static void copySolrConfig(Path solrHome) throws IOException {
    for (String file : List.of("solr.xml", "tracker/core.properties", "tracker/conf/schema.xml",
        "tracker/conf/solrconfig.xml")) {
      Path target = solrHome.resolve(file);
      Files.createDirectories(target.getParent());
      // A missing resource makes getResourceAsStream return null, and Files.copy then throws;
      // Files.copy also refuses an existing target, which the fresh temporary directory avoids.
      try (InputStream in = TrackerExample.class.getResourceAsStream("/solr/" + file)) {
        Files.copy(in, target);
      }
    }
  }
}
