/*
 * Caches a file's date value and refreshes it when a background thread sees the file change. When
 * watching is impossible or has stopped, every get falls back to the superclass lookup. The
 * constructor registers the file's parent directory with a watch service and starts the watching
 * thread only if that worked. The thread re-reads the value on events naming the file and closes
 * the service once the directory key becomes invalid; closing clears the field, which turns get
 * into a direct lookup.
 */
package io.toro.martini.tracker;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class WatchedPathAsDateReference extends PathAsDateReference implements Closeable, Runnable {
    private static final Logger logger = LoggerFactory.getLogger(WatchedPathAsDateReference.class);

    /**
     * Volatile because the watching thread, get and close read it from different threads; null
     * means nothing is being watched.
     */
    private volatile WatchService watchService;
    private final AtomicReference<LocalDateTime> lastModifiedTime = new AtomicReference<>(null);

    WatchedPathAsDateReference(Path path) {
        super(path);
        WatchService ws = null;

        try {
            ws = path.getFileSystem().newWatchService();
            // Watch services observe directories, so the parent is registered and events are
            // filtered by file name later; a path with no parent fails here and takes the
            // fallback.
            path.getParent().register(ws, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.OVERFLOW);
            watchService = ws;
        } catch (Exception e) {
            // Closes a service that was opened before registration failed; watchService stays
            // null, so no thread is started.
            IOUtils.closeQuietly(ws);
            logger.warn("Could not use register file watch on '{}'." +
                    " Fallback on direct last modified time access (slower)", path, e);
        }

        // Without a watch service there is nothing to watch
        if (watchService != null) {
            final Thread thread = new Thread(this, "WatchKey[" + path.getFileName() + "]");
            thread.start();
        }
    }

    @Override
    public void run() {
        // Read once, so a close from another thread makes take throw ClosedWatchServiceException
        // instead of finding the field null.
        final WatchService watchService = this.watchService;
        do {
            try {
                boolean valid;

                do {
                    final WatchKey key = watchService.take();
                    final Path fileName = path.getFileName();

                    // Only events whose context equals the file name count; an OVERFLOW event
                    // carries no path context and never matches.
                    final boolean changed = key.pollEvents().stream().anyMatch(event -> fileName.equals(event.context()));

                    if(changed) {
                        logger.info("Reloading changes in '{}'", fileName);
                        lastModifiedTime.set(super.get());
                    }

                    // reset returns false once the key is no longer valid, such as when the
                    // directory has gone, which ends the inner loop.
                    valid = key.reset();
                } while (valid);

                try {
                    logger.warn("The parent directory of '" + path.getFileName() + "' "
                            + "is no longer accessible, so this will now fallback to checking the file's "
                            + "last modified time per call (slower)");

                    close();
                } catch (IOException ignored) {}
            } catch (InterruptedException e) {
                // An interrupt retries take instead of stopping the thread; only a closed service
                // or an invalid key ends the thread.
                continue;
            } catch (ClosedWatchServiceException ignored) {}

            break;
        } while (true);
    }

    @Override
    public LocalDateTime get() {
        LocalDateTime lmt = this.lastModifiedTime.get();

        // Reads directly and refreshes the cache when not watching or before the first value
        // exists.
        if(watchService == null || lmt == null) {
            lmt = super.get();
            this.lastModifiedTime.set(lmt);
        }

        return lmt;
    }

    @Override
    public void close() throws IOException {
        if(watchService != null) {
            watchService.close();
            // Clearing the field makes every later get read directly.
            watchService = null;
        }
    }
}
