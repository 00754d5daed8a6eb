package messages;

import codec.ReadInput;

import schema.Descriptor;

/**
 * Decodes values from ReadInput; Writer2 is the encoding counterpart.
 */
public interface Reader2 {
  /**
   * Reads value from {@link ReadInput}.
   *
   * @return Read value
   */
  Object read(ReadInput input);

  Descriptor getDescriptor();
}
