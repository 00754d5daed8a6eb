package messages;

import kotlinx.serialization.encoding.Decoder;

import kotlinx.serialization.descriptors.SerialDescriptor;

/**
 * Decodes values from Decoder; Writer2 is the encoding counterpart.
 */
public interface Reader2 {
  /**
   * Reads value from {@link Decoder}.
   *
   * @return Read value
   */
  Object read(Decoder input);

  SerialDescriptor getDescriptor();
}
