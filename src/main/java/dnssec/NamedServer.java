package dnssec;

import H4.h_2;

public final class NamedServer extends h_2 {
  public NamedServer(String helpfulName) {
    // The name is passed unchanged to the superclass.
    super(helpfulName);
  }
}
