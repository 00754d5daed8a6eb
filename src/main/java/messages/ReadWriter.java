package messages;

import schema.Descriptor;

/**
 * Combines Reader2 and Writer2; one getDescriptor satisfies both parents.
 */
public interface ReadWriter extends Reader2, Writer2 {
  @Override
  Descriptor getDescriptor();
}
