/*
 * Stand-in for WordCram's Word (the word-cloud library for Processing, not served by a registry):
 * a word with its weight, as WordCramApplet builds them.
 */
package wordcram;

public class Word {

	public final String word;

	public final float weight;

	public Word(String word, float weight) {
		this.word = word;
		this.weight = weight;
	}

}
