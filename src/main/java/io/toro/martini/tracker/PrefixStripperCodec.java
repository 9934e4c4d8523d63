package io.toro.martini.tracker;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * A {@link Codec} implementation that strips a prefix on decoding
 */
final class PrefixStripperCodec implements Codec {

  private final byte[] prefix;
  private final Codec codec;

  PrefixStripperCodec(Codec codec, byte[] prefix) {
    checkNotNull(codec, "null codec");
    checkNotNull(prefix, "null prefix");
    this.codec = codec;
    this.prefix = prefix;
  }

  @Override
  public InputStream encode(InputStream source) {
    // Encoding passes straight through; no prefix is added.
    return codec.encode(source);
  }

  @Override
  public void decode(InputStream source, OutputStream sink) {
    // The pushback buffer is sized to the prefix, so a header that doesn't match can be pushed
    // back in full.
    PushbackInputStream pbSource = new PushbackInputStream(source, prefix.length);
    byte[] header = new byte[prefix.length];
    try {
      // Reads until the prefix length is in or the source ends. Bytes that don't match the prefix,
      // even a short source, are pushed back so the inner codec sees the stream unchanged.
      int len = ByteStreams.read(pbSource, header, 0, prefix.length);
      // Nothing to push back when the source is already exhausted
      if (len > 0 && !hasPrefix(header)) {
        pbSource.unread(header, 0, len);
      }
    } catch (IOException e) {
      throw new RuntimeException("Failed to strip the prefix from source stream", e);
    }

    codec.decode(pbSource, sink);
  }

  private boolean hasPrefix(byte[] bytes) {
    if (bytes.length < prefix.length) {
      return false;
    }

    // Byte-by-byte comparison over the prefix length only.
    for (int i = 0; i < prefix.length; i++) {
      if (bytes[i] != prefix[i]) {
        return false;
      }
    }

    return true;
  }

}
