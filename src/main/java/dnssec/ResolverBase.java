/*
 * Base resolver that holds one DnssecClient given at construction and hands it back as an
 * AbstractDnsClient.
 */
package dnssec;

import org.minidns.AbstractDnsClient;
import org.minidns.dnssec.DnssecClient;
import org.minidns.iterative.ReliableDnsClient;

public abstract class ResolverBase {
  /**
   * Set once by the constructor; subclasses read it directly.
   */
  public final DnssecClient client;

  static {
    new ReliableDnsClient();
  }

  public ResolverBase(DnssecClient client) {
    this.client = client;
  }

  /**
   * Returns client itself, typed as AbstractDnsClient.
   */
  public final AbstractDnsClient getClient() {
    return this.client;
  }
}
