/*
 * Extracts the body text of content with an Apache Tika parser and writes it as characters to the
 * given output stream, capping how much text is written. A parser is taken from the supplier on
 * each call. Each failure kind becomes a RuntimeException, except empty input, which writes
 * nothing.
 */
package io.toro.martini.tracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.tika.exception.TikaException;
import org.apache.tika.exception.WriteLimitReachedException;
import org.apache.tika.exception.ZeroByteFileException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;
import org.xml.sax.SAXException;

final class TikaStateContentProcessor implements StateContentProcessor {
	private final Supplier<Parser> parser;
	private final int parsedContentLimit;

	TikaStateContentProcessor(Parser parser, int parsedContentLimit) {
		// Wraps a single parser instance, so every call reuses it.
		this(() -> parser, parsedContentLimit);
	}

	TikaStateContentProcessor(Supplier<Parser> parser, int parsedContentLimit) {
		this.parser = Objects.requireNonNull(parser, "null parser supplier");
		this.parsedContentLimit = parsedContentLimit;
	}

	@Override
	public void process(InputStream in, OutputStream out) {
		// Closing the writer at the end of the try also closes the caller's output stream.
		try (final Writer writer = new OutputStreamWriter(out)) {
			// The handler throws once more than parsedContentLimit characters are written;
			// BodyContentHandler passes on only the document body text.
			final WriteOutContentHandler handler = new WriteOutContentHandler(writer, parsedContentLimit);
			final Metadata metadata = new Metadata();
			final ParseContext context = new ParseContext();
			parser.get().parse(in, new BodyContentHandler(handler), metadata, context);
		} catch (IOException e) {
			throw new RuntimeException("Failed to fetch contents from source '" + in + "' due to an i/o exception.", e);
		} catch (ZeroByteFileException zbfe) {
			// write nothing
		} catch (TikaException | SAXException e) {
			// The write-limit case is reported on its own so the message names the configured
			// limit.
			if(WriteLimitReachedException.isWriteLimitReached(e)) {
				throw new RuntimeException("Failed to fetch contents from source '" + in + "'" +
						" due to the parsed content size exceeding the configured limit of '" + parsedContentLimit + "'.", e);
			} else {
				throw new RuntimeException("Failed to fetch contents from source '" + in + "' due to an exception.", e);
			}
		}
	}
}
