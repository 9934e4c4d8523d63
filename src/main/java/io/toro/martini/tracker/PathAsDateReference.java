package io.toro.martini.tracker;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.nio.file.Files.exists;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores a date reference as the last modified time of a file.
 */
class PathAsDateReference implements DateReference {

  private static final Logger logger = LoggerFactory.getLogger(
      PathAsDateReference.class);

  final Path path;

  PathAsDateReference(Path path) {
    this.path = checkNotNull(path, "null path");
    // Only a directory is rejected here. The file itself may not exist until the first set.
    checkArgument(!Files.isDirectory(path), "must not be a directory: %s", path);
  }

  @Override
  public LocalDateTime get() {
    // No stored reference yet, so fall back to the default date
    if (!exists(path)) {
      return DEFAULT_DATE;
    }

    // If file exists we read the last modified time
    try {
      FileTime lmt = Files.getLastModifiedTime(path);
      // Converted in the system default zone, mirroring how set stores the value.
      return LocalDateTime.ofInstant(lmt.toInstant(), ZoneId.systemDefault());
    } catch (IOException e) {
      logger.warn("An exception occurred while attempting to read the last modified "
              + "time of '{}'. As a result, this will return null",
          path,
          e);
    }

    // Reached only after a read failure, so callers can receive null as well as DEFAULT_DATE.
    return null;
  }

  @Override
  public void set(LocalDateTime localDateTime) {
    // Null clears the reference by deleting the file, so the next get returns DEFAULT_DATE.
    if (localDateTime == null) {
      try {
        Files.deleteIfExists(path);
        return;
      } catch (IOException e) {
        throw new RuntimeException("Could not set date ref to null", e);
      }
    }

    // Uses the zone offset in effect at localDateTime, so get returns the same local time even
    // across a daylight-saving change.
    FileTime ft = FileTime.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());

    try {
      if (!exists(path)) {
        if (path.getParent() != null) {
          Files.createDirectories(path.getParent());
        }
        // The file stays empty; only its last-modified time carries the value.
        Files.createFile(path);
      }
      Files.setLastModifiedTime(path, ft);
    } catch (IOException e) {
      throw new RuntimeException("Could not set last modified time to: " + localDateTime, e);
    }
  }

}
