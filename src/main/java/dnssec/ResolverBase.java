package dnssec;

import U4.h_2;

public abstract class ResolverBase {
  public final O4.b_2 client;

  static {
    new h_2(H4.b_2.g);
  }

  public ResolverBase(O4.b_2 client) {
    this.client = client;
  }

  /**
   * Returns client itself, typed as H4.b_2.
   */
  public final H4.b_2 getClient() {
    return this.client;
  }
}
