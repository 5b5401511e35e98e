/*
 * Two standalone experiments; main calls only test. test2 builds a Weka StringKernel on an empty
 * schema and prints its normalized value for two hard-coded texts. test parses two texts sentence
 * by sentence, prints each parse, gathers every subtree and prints their averaged KernelCollins
 * score.
 */
package com.solrevex.kobra.kernels;

import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.Sentence;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.process.DocumentPreprocessor;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.international.tuebadz.TueBaDZLanguagePack;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import weka.classifiers.functions.supportVector.StringKernel;
import weka.core.Attribute;
import weka.core.Instances;

public class KernelMatrix {


	public void test2() {
		StringKernel ks = new StringKernel();


		String text2 = "1862 dirigierte er die Philharmonischen Konzerte und die Singakademie in Hamburg , \u00c3\u00bcbernahm 1874 die Direktion des Sternschen Gesangvereins in Berlin und war dann in Frankfurt am Main Leiter einer eigenen Gesangschule . Aber wieso weiss keiner.";
		String text = "Dennoch frage ich Dich: Was ist wirklich, die GOtt\u00c3\u00a4hnlichkeit des Menschen oder die Menschen\u00c3\u00a4hnlichkeit GOttes?    Da verdunkelte sich Seine Stirn, und das Licht in der H\u00c3\u00b6he verdunkelte sich, und die Engelchen mit ihren rosa K\u00c3\u00b6pfchen und ihren durchsichtig schimmernden Fl\u00c3\u00bcgelchen schwirrten erregt um die Leiter herum, ganz so, als ob diese in B\u00c3\u00a4lde zusammenst\u00c3\u00bcrzen m\u00c3\u00bc\u00c3\u0178te, und auch ich f\u00c3\u00bcrchtete mich ob meiner Frage.   Die Stimme GOttes aber erhob sich und klang ver\u00c3\u00a4ndert, fast ein wenig kreischend, und sprach: Ob so oder so, was ist es dir, der du weniger bist als der Staub, aus dem Ich den Menschen geschaffen?";
		// The reassignments below override the first two strings, so only the last text and text2
		// values are compared.
		text2 = text;
		text = "Zu den tragenden S\u00c3\u00a4ulen des deutschen Bilanzrechts z\u00c3\u00a4hlt der Einzelbewertungsgrundsatz, wonach Verm\u00c3\u00b6gensgegenst\u00c3\u00a4nde und Schulden am Abschlu\u00c3\u0178stichtag grunds\u00c3\u00a4tzlich einzeln zu bewerten sind.";
		text2 = "Sie m\u00c3\u00bcssen beim \u00c3\u0153bergang auf IFRS im Grundsatz so bilanzieren, als ob sie schon immer nach den am Abschlu\u00c3\u0178stichtag g\u00c3\u00bcltigen IFRS bilanziert h\u00c3\u00a4tten";




		try {
			ArrayList<Attribute> atts = new ArrayList<Attribute>(2);
			ArrayList<String> classVal = new ArrayList<String>();
			classVal.add("A");
			classVal.add("B");
			// Passing a null value list makes Weka create a string attribute, the kind
			// StringKernel works on; the second attribute is nominal with values A and B.
			atts.add(new Attribute("content",(ArrayList<String>) null));
			atts.add(new Attribute("@@class@@", classVal));
			Instances dataRaw = new Instances("TestInstances", atts, 0);

			// Turns off Weka's capability checks, so buildKernel does not test this schema against
			// the kernel's capabilities.
			ks.setChecksTurnedOff(true);

			ks.buildKernel(dataRaw);



		} catch(Exception e) {
			e.printStackTrace();
		}

		// Outside the try block, so this runs even when buildKernel threw, comparing the two texts
		// as char arrays.
		System.out.println(ks.normalizedKernel(text.toCharArray(), text2.toCharArray()));

	}

	public void test()
	{
		// Loads the parser with the same 200-token sentence limit that doWork passes.
		LexicalizedParser lp = LexicalizedParser.loadModel("/home/exampleuser/Downloads/stanford-parser-full-2014-01-04/edu/stanford/nlp/models/lexparser/germanPCFG.ser.gz", "-maxLength", "200");

		new TueBaDZLanguagePack();


		String text2 = "Jeanette sagte das alles sehr sch\u00c3\u00b6n und innig   es war wieder einmal die Stunde, die meine Gro\u00c3\u0178mutter immer damit bezeichnete, da\u00c3\u0178 der Geist \u00c3\u00bcber Jeanette k\u00c3\u00a4me. \u00c3\u0153ber meine Tante Edel aber kam er entschieden nicht, denn sie unterbrach ihre Freundin jetzt geradezu b\u00c3\u00b6se. \u00c2\u00bb Ja, ja \u00c2\u00ab, sagte sie, Jeanettes Ton feindlich nachahmend, \u00c2\u00bb du siehst immer und \u00c3\u00bcberall Wunder, weil du eben die Wirklichkeit der menschlichen Art nicht erkennst!";
		String text = "Wie schnell die zur Hand waren! Unser Oberst kam den Graben entlang, hinter ihm der Bataillonskommandeur, Leutnant Fabian und der Bataillonsadjutant. Ich meldete mich: Als Gefreiter vom Grabendienst, erster Zug, dritte Kompanie!";


		// text2 now equals text, so the two subtree lists built below are identical and the score
		// compares a text with itself.
		text2 = text;



		String[] sent = { text, text2 };
		Tree parse = lp.apply(Sentence.toWordList(sent));

		DocumentPreprocessor dp = new DocumentPreprocessor(new StringReader(text), DocumentPreprocessor.DocType.Plain);

		String text3 = "Wie gehts?";

		dp = new DocumentPreprocessor(new StringReader(text));
		List<Tree> trees = new ArrayList<Tree>();
		// For each sentence: print the tokens, the constituents and the flattened parse, then
		// append every subtree to trees.
		for (List<HasWord> sentence : dp) {
			System.out.println(sentence);
			parse = lp.parse(sentence);

			System.out.println(parse.constituents());
			System.out.println(parse.flatten());
			parse.subTreeList();


			trees.addAll(parse.subTreeList());
		}

		dp = new DocumentPreprocessor(new StringReader(text2));
		List<Tree> trees2 = new ArrayList<Tree>();
		for (List<HasWord> sentence : dp) {

			System.out.println(sentence);
			parse = lp.parse(sentence);


			System.out.println(parse.flatten().toString());

			for (Tree t : parse.subTreeList())
			{
			}
			trees2.addAll(parse.subTreeList());
		}

		// getCollinsDuffy takes arrays, so both lists are copied.
		Tree[] x = new Tree[trees.size()];
		for (int i=0;i<x.length;i++)
		{
			x[i] = trees.get(i);
		}

		Tree[] y = new Tree[trees2.size()];
		for (int i=0;i<y.length;i++)
		{
			y[i] = trees2.get(i);
		}

		// A fresh Parameter supplies lambda, so the score depends on its default value.
		KernelCollins kc = new KernelCollins(new Parameter());

		// Averages over trees.size()·trees2.size() pairs, each needing three top-level kernel
		// calls for normalization: 40 subtrees per side means 1600 pairs and 4800 calls.
		System.out.println(kc.getCollinsDuffy(x, y));

	}

	/**
	 * Runs test only.
	 */
	public static void main(String[] args)
	{
		KernelMatrix m = new KernelMatrix();
		m.test();

	}
}
