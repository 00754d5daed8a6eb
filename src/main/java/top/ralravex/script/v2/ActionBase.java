/*
 * Empty abstract base type with no members or behaviour of its own.
 */
package top.ralravex.script.v2;

public abstract class ActionBase {
}
