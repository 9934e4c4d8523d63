/*
 * Turns raw content into processed output: implementations handle a stream pair, and the default
 * method first copies a Document.State's content into an in-memory buffer of its reported size,
 * then feeds that buffer to the stream-based process as input.
 */
package io.toro.martini.tracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

interface StateContentProcessor {
	void process(InputStream in, OutputStream out);

	default void process(Document.State state, OutputStream out) {
		final long size = state.contentSize();

		// fast fail if content size = 0 (empty file)
		if(size <= 0L) {
			return;
		}

		// The whole content is held in memory at once, sized by contentSize.
		final ByteBuffer buffer = ByteBuffer.allocate((int) size);

		try (final InputStream in = new ByteBufferInputStream(buffer)) {
			// mark before writing and reset after it move the buffer's position back to where the
			// written content starts.
			buffer.mark();
			final OutputStream asOutputStream = new ByteBufferOutputStream(buffer);
			state.writeContent(asOutputStream);
			buffer.reset();

			process(in, out);
		} catch (IOException e) {
			throw new RuntimeException("Failed to write contents of state '" + state.name() + "'" +
					" to sink '" + out + "' due to an i/o exception.", e);
		}
	}
}
