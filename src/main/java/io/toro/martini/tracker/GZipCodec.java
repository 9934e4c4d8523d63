/*
 * Compresses streams with gzip on a background executor and decompresses them, passing through
 * content that lacks the gzip header. encode returns at once with the read end of a pipe while an
 * executor task writes the gzip form of the source into the write end, so the caller has to read
 * that stream for the task to finish. decode looks at the first two bytes to choose between
 * unzipping and a plain copy. close shuts the executor down and waits up to the configured time
 * for running encodes.
 */
package io.toro.martini.tracker;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PushbackInputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GZipCodec implements Codec, AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(GZipCodec.class);
    /**
     * Unit in which shutdownWaitTime is kept; the constructor and setter convert into it.
     */
    private static final TimeUnit DEFAULT_UNIT = TimeUnit.MILLISECONDS;

    /**
     * Pipe buffer in bytes; stays 0 until set, which makes createPipedInputStream use the
     * PipedInputStream default size.
     */
    private int bufferSize;
    private long shutdownWaitTime;
    private final ExecutorService executorService;

    public GZipCodec() {
        // With one thread, encodes run one at a time, so a later encode's stream gets data only
        // after earlier encode streams are read through or closed.
        this(Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat(GZipCodec.class.getSimpleName() + " io-stream-codec thread-%d")
                .build()));
    }

    public GZipCodec(ExecutorService executorService) {
        this.executorService = Preconditions.checkNotNull(executorService, "null executor service");
        // Defaults to 5 seconds, held as 5000 ms.
        shutdownWaitTime = DEFAULT_UNIT.convert(5, TimeUnit.SECONDS);
    }

    public void setShutdownWaitTime(long shutdownWaitTime, TimeUnit unit) {
        // TimeUnit.convert truncates, so for example 500 microseconds becomes 0 ms.
        this.shutdownWaitTime = DEFAULT_UNIT.convert(shutdownWaitTime, unit);
    }

    public void setBufferSize(int bufferSize) {
        Preconditions.checkArgument(bufferSize > 0, "bufferSize must be >= 0, got '%s'", bufferSize);
        this.bufferSize = bufferSize;
    }

    @Override
    public InputStream encode(InputStream source) {
        PipedOutputStream out = new PipedOutputStream();
        // The pipe is connected before the task starts, so the task can write at once.
        PipedInputStream in = createPipedInputStream(out);

        // Writing runs on the executor because a pipe's reader and writer must be on different
        // threads; writing on the caller's thread would block once the buffer fills.
        Future<?> encoding = executorService.submit(() -> {
            // Closing the gzip stream closes the pipe's write end, which is what lets the reader
            // see end of stream, on failure as well.
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                ByteStreams.copy(source, gzip);
                gzip.finish();
            } catch (IOException e) {
                // Fails the future; checkEncoded then throws an IOException whose cause is this
                // RuntimeException, which in turn holds the original IOException.
                throw new RuntimeException("Failed to encode source stream", e);
            }
        });

        // At end of stream the reader waits for the encoding to end, so a failed encode reaches it
        // as an IOException instead of an end that looks complete.
        return new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                return checkEncoded(super.read());
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return checkEncoded(super.read(b, off, len));
            }

            private int checkEncoded(int read) throws IOException {
                // The task is consulted only at end of stream (-1), so ordinary reads never block
                // on it.
                if (read < 0) {
                    try {
                        // Waits even if the thread is interrupted, so the task's outcome is not
                        // missed.
                        Uninterruptibles.getUninterruptibly(encoding);
                    } catch (ExecutionException e) {
                        throw new IOException(e.getCause());
                    }
                }
                return read;
            }
        };
    }

    private PipedInputStream createPipedInputStream(PipedOutputStream out) {
        try {
            // A bufferSize of 0 means it was never set.
            if (bufferSize > 0) {
                return new PipedInputStream(out, bufferSize);
            } else {
                return new PipedInputStream(out);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to create sink stream pipe", e);
        }
    }

    /**
     * Decodes gZip-formatted input stream to a sink stream. If the content of {@code source} stream is not gZipped,
     * the sink will be filled up with the content of the original stream.
     */
    @Override
    public void decode(InputStream source, OutputStream sink) {
        try {
            // Two bytes are enough to hold the gzip magic number.
            int pbSize = 2;
            PushbackInputStream pbSource = new PushbackInputStream(source, pbSize);
            byte[] header = new byte[pbSize];
            // Reads until both bytes are in or the source ends. Only the bytes actually read are
            // pushed back, so a source shorter than two bytes loses nothing.
            int read = ByteStreams.read(pbSource, header, 0, pbSize);
            if (read > 0) {
                pbSource.unread(header, 0, read);
            }

            // When fewer than two bytes were read, the unfilled slots stay 0 and the header is
            // treated as not gzipped.
            if (isGZipped(header)) {
                // Closing the gzip stream also closes pbSource and with it the caller's source;
                // the sink is left open.
                try (GZIPInputStream gzip = new GZIPInputStream(pbSource)) {
                    ByteStreams.copy(gzip, sink);
                }
            } else {
                logger.debug("The source '{}' is not in gzip. This codec will read the content without decompression",
                        source);
                // The pushed-back bytes are read first, so the copy matches the original byte for
                // byte.
                ByteStreams.copy(pbSource, sink);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to decode source stream", e);
        }
    }

    @Override
    public void close() {
        // No new encodes are accepted after this; ones already running continue while close waits.
        executorService.shutdown();
        try {
            executorService.awaitTermination(shutdownWaitTime, DEFAULT_UNIT);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early; it is logged and close returns without throwing.
            logger.warn("Failed to gracefully finish remaining tasks", e);
        }
    }

    /**
     * Compares against the two gzip magic bytes, 0x1f then 0x8b, taken from the low and high byte
     * of GZIP_MAGIC; a null or shorter array gives false.
     */
    public static boolean isGZipped(byte[] bytes) {
        return bytes != null
                && bytes.length >= 2
                && bytes[0] == (byte) GZIPInputStream.GZIP_MAGIC
                && bytes[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8);
    }
}
