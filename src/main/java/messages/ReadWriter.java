/*
 * Combines Reader2 and Writer2 into one type; its single getDescriptor declaration serves both
 * parent interfaces.
 */
package messages;

import kotlinx.serialization.descriptors.SerialDescriptor;

public interface ReadWriter extends Reader2, Writer2 {
  @Override
  SerialDescriptor getDescriptor();
}
