/*
 * Encodes streams into readable streams and decodes streams into sinks.
 */
package io.toro.martini.tracker;

import java.io.InputStream;
import java.io.OutputStream;

interface Codec {

    InputStream encode(InputStream source);
    void decode(InputStream source, OutputStream sink);
}
