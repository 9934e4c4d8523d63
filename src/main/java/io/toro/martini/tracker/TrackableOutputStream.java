/*
 * Writes every byte to both a main and a branch output stream. Its close closes them and then
 * blocks until the latch reaches zero.
 */
package io.toro.martini.tracker;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.output.TeeOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TrackableOutputStream extends TeeOutputStream {
    private static final Logger logger = LoggerFactory.getLogger(TrackableOutputStream.class);

    private final CountDownLatch latch;

    TrackableOutputStream(OutputStream out, OutputStream branch, CountDownLatch latch) {
        super(out, branch);
        // No branch field is declared in this class, so this assigns the one inherited from
        // TeeOutputStream, which the interrupt log message below reads.
        this.branch = branch;
        this.latch = Preconditions.checkNotNull(latch, "null latch");
    }

    @Override
    public void close() throws IOException {
        try {
            // Waiting follows in finally, so it happens even when closing a stream failed.
            super.close();
        } finally {
            try {
                latch.await();
            } catch (InterruptedException e) {
                logger.warn("Latch was interrupted for sink '{}' and branch '{}'", out, branch, e);
            }
        }
    }
}
