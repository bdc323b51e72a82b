/*
 * Represents one node of a binary tree over the time span start to end, where a node has either
 * both children or neither, and renders its subtree as indented text. toString starts appendTree
 * at depth zero; appendTree recurses into each left child and then loops on the right child, so
 * both children print one step (two spaces) below their parent.
 */
package app.range;

import fuel.calc.IntervalSample.IntervalSampleBuilder;

class IntervalNode extends IntervalSampleBuilder { 
  final long start;
  final long end;
  
  final IntervalNode left;
  final IntervalNode right;
  
  final int nodeIndex;

  public IntervalNode(long start, long end, IntervalNode left, IntervalNode right, int nodeIndex) {
    this.start = start;
    this.end = end;
    this.left = left;
    this.right = right;
    this.nodeIndex = nodeIndex;
  }
  
  private void appendTree(StringBuilder sb, int depth) {
    // recursively print the subtree below.
    IntervalNode node = this;
    while (true) {
      // begin the current node's line.
      for (int i = 0; i < depth; i++) {
        sb.append("  ");
      }
    
      if (node.left == null) {
        assert(node.right == null);
        sb.append("leaf: " + node.start + " to " + node.end);
      } else {
        sb.append("node: " + node.start + " to " + node.end);
      }
      sb.append('\n');
      
      // Recursively add the children if they exist; the right child continues one level deeper.
      if (node.left != null) {
        assert(node.right != null);
        depth++;
        node.left.appendTree(sb, depth);
        // Looping on the right child instead of recursing keeps stack depth tied to left-branch
        // nesting only, and depth was already raised, so the right child lines up with the left.
        node = node.right;
      } else {
        // No children.
        return;
      }
    }
  }
  
  public String toString() {
    StringBuilder sb = new StringBuilder();
    appendTree(sb, 0);
    return sb.toString();
  }
}
