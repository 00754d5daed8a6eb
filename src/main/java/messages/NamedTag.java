/*
 * Tag subtype built from an id string, passing 0 as the Tag's second constructor argument.
 */
package messages;

public final class NamedTag extends Tag {
  public NamedTag(String id) {
    super(id, 0);
  }
}
