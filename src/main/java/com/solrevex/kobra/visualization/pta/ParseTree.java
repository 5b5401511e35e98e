package com.solrevex.kobra.visualization.pta;

import java.util.ArrayList;
import java.util.List;

/**
 * A parse tree read from a labeled bracketing such as "(S (NP (DT the) (NN cat)) (VP (VBZ
 * sleeps)))": a node has a label and children, a word is a node without children.
 */
public class ParseTree implements LabeledBracketingParser {

	/** The label of the node, or the word of a leaf. */
	public String label;

	/** The children of the node, in order. */
	public List<ParseTree> children = new ArrayList<ParseTree>();

	/** The nodes whose brackets are open while the bracketing is read. */
	private List<ParseTree> open;

	public ParseTree(String label) {
		this.label = label;
	}

	/**
	 * Builds the tree of a labeled bracketing.
	 * @param bracketed - the bracketing
	 * @throws Exception if the brackets are not balanced or the text is not one tree
	 */
	public static ParseTree build(String bracketed) throws Exception {
		// A root without a label, holding the top-level trees while the bracketing is read.
		ParseTree builder = new ParseTree(null);
		builder.open = new ArrayList<ParseTree>();
		builder.open.add(builder);
		parse(bracketed, builder);
		// More than one open node means a '(' was never closed.
		if (builder.open.size() != 1)
			throw new Exception("unbalanced brackets: " + bracketed);
		// a bare word is a tree of one node
		if (builder.children.size() != 1)
			throw new Exception("not one tree: " + bracketed);
		return builder.children.get(0);
	}

	/**
	 * Reads a labeled bracketing and reports its brackets and data to the callback: the label of a
	 * bracket is the text right after "(", the data are the other words.
	 */
	public static void parse(String bracketed, LabeledBracketingParser callback) throws Exception {
		// An empty text reports nothing, so build then throws for not being one tree.
		int i = 0;
		int n = bracketed.length();
		while (i < n) {
			char c = bracketed.charAt(i);
			if (c == '(') {
				i++;
				int start = i;
				// A label ends at whitespace or a bracket. "((" gives an empty label.
				while (i < n && !Character.isWhitespace(bracketed.charAt(i)) && bracketed.charAt(i) != '(' && bracketed.charAt(i) != ')')
					i++;
				callback.startBracket(bracketed.substring(start, i));
			} else if (c == ')') {
				callback.endBracket();
				i++;
			} else if (Character.isWhitespace(c)) {
				i++;
			} else {
				int start = i;
				while (i < n && !Character.isWhitespace(bracketed.charAt(i)) && bracketed.charAt(i) != '(' && bracketed.charAt(i) != ')')
					i++;
				callback.data(bracketed.substring(start, i));
			}
		}
	}

	public void startBracket(String label) {
		ParseTree node = new ParseTree(label);
		// The new node becomes a child of the innermost open bracket, and then the innermost open
		// bracket itself.
		open.get(open.size() - 1).children.add(node);
		open.add(node);
	}

	public void data(String s) {
		open.get(open.size() - 1).children.add(new ParseTree(s));
	}

	public void endBracket() {
		// The root is never closed, so a ')' too many is caught here and not as an empty list.
		if (open.size() == 1)
			throw new IllegalArgumentException("unbalanced brackets: too many ')'");
		open.remove(open.size() - 1);
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}
}
