/*
 * Runs TrackerExample's main method with standard output captured, using two files written to a
 * temp directory, and checks the printed matches, facet counts, suggestions and usage line.
 */
package io.toro.martini.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackerExampleTest {

  @TempDir
  Path dir;

  /**
   * Redirects System.out while main runs and restores it in finally, so a failing run does not
   * leave later output captured.
   */
  String run(String... args) throws Exception {
    PrintStream original = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      TrackerExample.main(args);
    } finally {
      System.setOut(original);
    }
    return out.toString();
  }

  @Test
  void exampleFindsTheFileHoldingTheWordAndCompletesIt() throws Exception {
    String arrival = Files.writeString(dir.resolve("arrival.txt"), "The shipment arrived.").toString();
    String billing = Files.writeString(dir.resolve("billing.md"), "Invoice for the maintenance.").toString();

    String found = run("shipment", arrival, billing);
    // The document type is taken from the file extension; only arrival.txt contains "shipment",
    // which gives the counts txt=1 and md=0.
    assertTrue(found.contains("arrival.txt type=txt state=Received"), found);
    assertFalse(found.contains("billing.md type"), found);
    assertTrue(found.contains("facet documentTypeId: txt=1, md=0"), found);

    String completed = run("maint", arrival, billing);
    // "maint" matches no whole word, so no document is found, yet autocomplete still completes it
    // to "maintenance".
    assertTrue(completed.contains("documents matching 'maint': 0"), completed);
    assertTrue(completed.contains("suggestions for 'maint': [maintenance]"), completed);

    // Called with no arguments, main prints only the usage line.
    assertEquals("usage: TrackerExample <query> <file> [<file>...]", run().trim());
  }
}
