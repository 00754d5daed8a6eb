package messages;

import codec.WriteOutput;

import schema.Descriptor;

/**
 * Encodes values to WriteOutput; Reader2 is the decoding counterpart.
 */
public interface Writer2 {
  /** Writes the given value to the output. */
  void write(WriteOutput output, Object value);

  Descriptor getDescriptor();
}
