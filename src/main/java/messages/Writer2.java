package messages;

import kotlinx.serialization.encoding.Encoder;

import kotlinx.serialization.descriptors.SerialDescriptor;

/**
 * Encodes values to Encoder; Reader2 is the decoding counterpart.
 */
public interface Writer2 {
  /** Writes the given value to the output. */
  void write(Encoder output, Object value);

  SerialDescriptor getDescriptor();
}
