/*
 * Wraps a MaxentTagger and returns any input string as the tagger's tagged text; the empty
 * constructor sets no tagger.
 */
package com.solrevex.kobra.lemma;

import edu.stanford.nlp.tagger.maxent.MaxentTagger;

import java.io.IOException;

public class BaseForm {
	
	MaxentTagger tagger = null;
	
	public BaseForm(){
		
	}
	
	public BaseForm(MaxentTagger tag) throws IOException{
		tagger = tag;
	}
	
	
	
	public String stem (String s){
		
		String base = tagger.tagString(s);
		return base;	
	}

}
