package com.solrevex.kobra.visualization.pta;

/**
 * Callback interface for parsing labeled bracketings.
 * 
 *
 */
public interface LabeledBracketingParser {

	/** Called for every opening bracket.
	 * @param label - the (optional) label of the bracket.
	 */
	public void startBracket(String label);

	/** All data within the brackets that has no label
	 * is returned by this method.
	 * @param s - the data.
	 */
	public void data(String s);

	/** Called for every closing bracket. */
	public void endBracket();

}
