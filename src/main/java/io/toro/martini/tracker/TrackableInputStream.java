/*
 * Copies every byte read from a source stream into a branch output stream. Its close closes both
 * streams and then blocks on a latch until its count reaches zero.
 */
package io.toro.martini.tracker;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.input.TeeInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TrackableInputStream extends TeeInputStream {
    private static final Logger logger = LoggerFactory.getLogger(TrackableInputStream.class);

    private final CountDownLatch latch;
    private final OutputStream branch;

    TrackableInputStream(InputStream input, OutputStream branch, CountDownLatch latch) {
        // Passing true makes the superclass close the branch as well when this stream closes.
        super(input, branch, true);
        this.branch = branch;
        this.latch = Preconditions.checkNotNull(latch, "null latch");
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            try {
                // Waiting sits in finally, so it happens even when closing a stream failed; an
                // interrupt is logged and close then returns without waiting further.
                latch.await();
            } catch (InterruptedException e) {
                logger.warn("Latch was interrupted for source '{}' and branch '{}'", in, branch, e);
            }
        }
    }
}
