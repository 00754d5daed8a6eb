/*
 * MiniDnsException subtype that carries only the message string given to its constructor.
 */
package dnssec;

import org.minidns.MiniDnsException;

public final class NamedServer extends MiniDnsException {
  public NamedServer(String helpfulName) {
    super(helpfulName);
  }
}
