package dnssec;

import U4.g_2;

public final class DefaultResolver extends ResolverBase {

  public static final DefaultResolver DEFAULT = new DefaultResolver();

  public final O4.b_2 dnssecClient;

  public DefaultResolver() {
    super(new O4.b_2(new I4.b_2()));
    // dnssecClient is the same instance as the inherited client field.
    dnssecClient = client;

    new O4.b_2(new I4.b_2()).setMode(g_2.iterativeOnly);
    new O4.b_2(new I4.b_2()).setMode(g_2.recursiveOnly);
  }

  public O4.b_2 getDnssecClient() {
    return dnssecClient;
  }
}
