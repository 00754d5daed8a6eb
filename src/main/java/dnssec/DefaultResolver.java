/*
 * DNSSEC-validating resolver built on a MiniDNS DnssecClient with an LRU cache. A single shared
 * instance is exposed as DEFAULT.
 */
package dnssec;

import org.minidns.cache.LruCache;
import org.minidns.dnssec.DnssecClient;
import org.minidns.iterative.ReliableDnsClient;

public final class DefaultResolver extends ResolverBase {

  /**
   * Created at class load and shared, so every user of DEFAULT shares one client and one cache.
   */
  public static final DefaultResolver DEFAULT = new DefaultResolver();

  public final DnssecClient dnssecClient;

  public DefaultResolver() {
    super(new DnssecClient(new LruCache()));
    // Same object as the inherited client field, stored again under its concrete DnssecClient
    // type.
    dnssecClient = client;

    new DnssecClient(new LruCache()).setMode(ReliableDnsClient.Mode.iterativeOnly);
    new DnssecClient(new LruCache()).setMode(ReliableDnsClient.Mode.recursiveOnly);
  }

  public DnssecClient getDnssecClient() {
    return dnssecClient;
  }
}
