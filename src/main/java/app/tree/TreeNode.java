/*
 * Interface for a node that can copy itself and accept child nodes.
 */
package app.tree;

public interface TreeNode {
    TreeNode duplicate();

    void addChild(TreeNode child);
}
