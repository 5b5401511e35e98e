/*
 * Token processor that replaces every token of a document with the output of a Stanford
 * part-of-speech tagger run on that token's text. Each doWork call picks a model from the language
 * and model-file parameters and loads a fresh MaxentTagger. It wraps the tagger in a BaseForm,
 * maps the token sequence through it and keeps the new tokens in their original order.
 */
package com.solrevex.kobra.lemma;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.text.Document;
import com.solrevex.operator.text.Token;
import com.solrevex.operator.text.io.AbstractTokenProcessor;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import edu.stanford.nlp.tagger.maxent.MaxentTagger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BaseFormToken extends AbstractTokenProcessor {
	
	public static final String PARAMETER_FILE="file";
	public static String PARAMETER_MODEL_FILE ="model";
	
	public static String PARAMETER_LANGUAGE ="language";
	public static String[] LANGUAGES = {"german","english"};
	/**
	 * GERMAN and ENGLISH are indices into LANGUAGES and must keep its order, since the language
	 * parameter yields the chosen position.
	 */
	public static int GERMAN = 0;
	public static int ENGLISH = 1;
	
	public static String PARAMETER_TEXT_ATTRIBUTE = "text attribute";
	
	/**
	 * Loaded in doWork from the user's language and model parameters.
	 */
	MaxentTagger tagger = null;
	
	public BaseFormToken(OperatorDescription description) {
		super(description);
	}

	@Override
	protected Document doWork(Document textObject)
			throws OperatorException {
		// Defaults to 1 (English) when the language parameter cannot be read; the error is only
		// printed.
		int l = 1;
		try {
			l = getParameterAsInt(PARAMETER_LANGUAGE);
		} catch (UndefinedParameterError e) {
			e.printStackTrace();
		}
		File file = null;
		try {
			// Stays null when reading the file parameter fails, which sends control to the default
			// models below.
			file = getParameterAsFile(PARAMETER_MODEL_FILE);
		} catch (UserError e) {
			e.printStackTrace();
		}
		
		// fall back to the default models if no usable model file is given
		if(file == null || !file.exists()){
			// Any index other than GERMAN, including ENGLISH, selects the English model.
			if(l==GERMAN)
				tagger = new MaxentTagger("/home/jdoe/work/Libraries/stanford-postagger-full-2014-01-04/models/german-fast.tagger");
			else
				tagger = new MaxentTagger("/home/jdoe/work/Libraries/stanford-postagger-full-2014-01-04/models/english-bidirectional-distsim.tagger");
		}
		else{
			String f = file.getAbsolutePath();
			tagger = new MaxentTagger(f);				
		}

		BaseForm bf = null;
		try {
			bf = new BaseForm(tagger);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Each new token is built from the tagged text and the old token, so the sequence keeps
		// its length and order.
		List<Token> newSequence = new ArrayList<Token>(textObject.getTokenSequence().size());
		for (Token token : textObject.getTokenSequence()) {
			newSequence.add(new Token(bf.stem(token.getToken()), token));
		}
		textObject.setTokenSequence(newSequence);
		return textObject;
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Default index 0 makes German the preset language.
		types.add(new ParameterTypeCategory(PARAMETER_LANGUAGE, "Specify language for the parser.",LANGUAGES,0));
		types.add(new ParameterTypeString(PARAMETER_TEXT_ATTRIBUTE,"Attribute name of text columns of interest.",""));
		types.add(new ParameterTypeFile(PARAMETER_MODEL_FILE, "Choose File", ".tagger", "/home/jdoe/work/Libraries/stanford-postagger-full-2014-01-04/models/german-fast.tagger"));
		return types;
	}

}
