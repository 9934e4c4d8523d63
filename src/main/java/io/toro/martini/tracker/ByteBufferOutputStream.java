package io.toro.martini.tracker;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes into the given buffer itself, at its position, moving its position.
 */
final class ByteBufferOutputStream extends OutputStream {

  private final ByteBuffer buffer;

  ByteBufferOutputStream(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  @Override
  public void write(int b) {
    buffer.put((byte) b);
  }

  @Override
  public void write(byte[] bytes, int offset, int length) {
    buffer.put(bytes, offset, length);
  }
}
