/*
 * Base for trackers that take each state change as a state plus a content stream: subclasses
 * implement doOnStateChange, and both moveTo overloads turn their input into an InputStream before
 * calling it. A throwable becomes the bytes of its printed stack trace, and a byte array is
 * wrapped as it is.
 */
package io.toro.martini.tracker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.apache.commons.io.input.NullInputStream;

abstract class ContentAwareTracker implements Tracker {

    StateExceptionHandler exceptionHandler;

    ContentAwareTracker() {
        this.exceptionHandler = StateExceptionHandler.Dump.INSTANCE;
    }

    abstract void doOnStateChange(Document.State state, InputStream content);

    public void moveTo(Document.State state, Throwable throwable) {
        // closing the byte array output stream has no effect, only the print stream is closed
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (PrintStream ps = new PrintStream(baos)) {
            throwable.printStackTrace(ps);
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

        doOnStateChange(state, bais);
    }

    public void moveTo(Document.State state, byte[] content) {
        // A null or zero-length array gives an empty stream instead of null, so doOnStateChange
        // receives a stream to read in both overloads.
        InputStream stream = content == null || content.length == 0 ?
                new NullInputStream(0L) : new ByteArrayInputStream(content);
        doOnStateChange(state, stream);
    }
}
