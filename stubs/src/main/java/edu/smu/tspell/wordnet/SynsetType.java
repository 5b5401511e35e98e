/*
 * Stand-in for JAWS's SynsetType (edu.smu.tspell.wordnet, not served): the part of speech of a
 * synset with WordNet's numeric code, which toString() gives.
 */
package edu.smu.tspell.wordnet;

import edu.mit.jwi.item.POS;

public class SynsetType {

	public static final SynsetType NOUN = new SynsetType(1, POS.NOUN);
	public static final SynsetType VERB = new SynsetType(2, POS.VERB);
	public static final SynsetType ADJECTIVE = new SynsetType(3, POS.ADJECTIVE);
	public static final SynsetType ADVERB = new SynsetType(4, POS.ADVERB);
	/**
	 * Package-private in this stub, unlike JAWS, where ADJECTIVE_SATELLITE is public.
	 */
	static final SynsetType ADJECTIVE_SATELLITE = new SynsetType(5, POS.ADJECTIVE);

	private static final SynsetType[] TYPES = { NOUN, VERB, ADJECTIVE, ADVERB, ADJECTIVE_SATELLITE };

	private final int code;
	final POS pos;

	private SynsetType(int code, POS pos) {
		this.code = code;
		this.pos = pos;
	}

	public int getCode() {
		return code;
	}

	public static SynsetType forCode(int code) {
		return TYPES[code - 1];
	}

	@Override
	public String toString() {
		return String.valueOf(code);
	}
}
