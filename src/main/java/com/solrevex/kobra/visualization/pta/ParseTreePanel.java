package com.solrevex.kobra.visualization.pta;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Draws a parse tree: the words side by side at the bottom, each node centred above its children
 * and joined to them by lines. A null tree draws nothing.
 */
public class ParseTreePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	static final int GAP = 8;
	static final int LEVEL = 28;
	static final int MARGIN = 4;

	ParseTree tree;

	/** The centre x of each node, set by layout. */
	Map<ParseTree, Integer> xs = new HashMap<ParseTree, Integer>();

	public ParseTreePanel(ParseTree tree) {
		this.tree = tree;
		setOpaque(false);
	}

	/** Places the leaves from x on and the nodes above them; returns the x after the subtree. */
	int layout(ParseTree node, int x, FontMetrics fm) {
		// A missing label takes no width.
		int width = fm.stringWidth(node.label == null ? "" : node.label);
		if (node.isLeaf()) {
			xs.put(node, x + width / 2);
			// A leaf takes its own width plus GAP.
			return x + width + GAP;
		}
		int next = x;
		for (ParseTree child : node.children)
			next = layout(child, next, fm);
		// The node is centred between the centres of its first and last child.
		int centre = (xs.get(node.children.get(0)) + xs.get(node.children.get(node.children.size() - 1))) / 2;
		// When the label would begin left of x, the whole subtree is moved right by the
		// difference.
		int over = x - (centre - width / 2);
		if (over > 0) {
			for (ParseTree child : node.children)
				shift(child, over);
			centre += over;
			next += over;
		}
		xs.put(node, centre);
		// a label wider than its children pushes the following nodes to the right
		return Math.max(next, centre + width / 2 + GAP);
	}

	private void shift(ParseTree node, int dx) {
		xs.put(node, xs.get(node) + dx);
		for (ParseTree child : node.children)
			shift(child, dx);
	}

	int depth(ParseTree node) {
		int d = 0;
		for (ParseTree child : node.children)
			d = Math.max(d, depth(child));
		return d + 1;
	}

	@Override
	public Dimension getPreferredSize() {
		if (tree == null)
			return new Dimension(0, 0);
		FontMetrics fm = getFontMetrics(getFont());
		// Layout is redone on every call, since the font may have changed. Nodes are keyed by
		// identity.
		xs.clear();
		// layout returns x after a trailing GAP. Example: one leaf 30 wide gives 42 - 8 + 4 = 38,
		// that is margin, word, margin.
		int width = layout(tree, MARGIN, fm) - GAP + MARGIN;
		// Levels are LEVEL apart, and the bottom row needs the height of its text. A single word
		// gives the font height plus both margins.
		return new Dimension(width, depth(tree) * LEVEL - LEVEL + fm.getHeight() + 2 * MARGIN);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (tree == null)
			return;
		FontMetrics fm = g.getFontMetrics(getFont());
		xs.clear();
		layout(tree, MARGIN, fm);
		g.setFont(getFont());
		draw(g, tree, 0, depth(tree) - 1, fm);
	}

	/** Draws a node at its level; the leaves all go to the bottom level. */
	void draw(Graphics g, ParseTree node, int level, int bottom, FontMetrics fm) {
		// Leaves go to the bottom level, so all words stand on one line.
		int y = MARGIN + (node.isLeaf() ? bottom : level) * LEVEL;
		int x = xs.get(node);
		String text = node.label == null ? "" : node.label;
		g.setColor(node.isLeaf() ? Color.BLUE.darker() : Color.BLACK);
		g.drawString(text, x - fm.stringWidth(text) / 2, y + fm.getAscent());
		g.setColor(Color.GRAY);
		for (ParseTree child : node.children) {
			int cy = MARGIN + (child.isLeaf() ? bottom : level + 1) * LEVEL;
			// The line runs from under this label to the top of the child's label.
			g.drawLine(x, y + fm.getHeight(), xs.get(child), cy);
			draw(g, child, level + 1, bottom, fm);
		}
	}
}
