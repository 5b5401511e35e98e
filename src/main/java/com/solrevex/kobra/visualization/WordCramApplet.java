package com.solrevex.kobra.visualization;

import gnu.trove.list.array.TIntArrayList;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Random;

import processing.core.PApplet;

import wordcram.Word;
import wordcram.WordCram;

/** A word cloud visualization applet
 * 
 */
public class WordCramApplet extends PApplet {

	/** String arrays containing words (e.g. "Dog") that will be plotted
	 * for each group.
	 */
	public String[][] words = null;
	
	/** An array of the words weights. This is used to scale the words. */
	public float[][] weights = null;
	
	/** The number of groups */
	public int groups = 1;
	
	/** Internal storage for WordCram */
	Word[][] wordObjects = null;
	
	/** Simple word cloud applet that contains WordCram
	 * @param words - The words to plot
	 * @param weights - weights to determine word sizes
	 * @param groups - the number of plots to be drawn
	 */
	public WordCramApplet(String[][] words, float[][] weights, int groups){
		this.words = words;
		this.weights = weights;
		this.groups = groups;
		if ((words != null) && (weights != null)){
			// Sized by groups but filled by words.length, so groups must be at least words.length
			// or the loop throws.
			wordObjects = new Word[groups][];
			for (int i = 0; i < words.length; i++){
				wordObjects[i] = new Word[words[i].length];
				for (int j = 0; j < words[i].length; j++){
					wordObjects[i][j] = new Word(words[i][j], weights[i][j]);
				}
			}
		}		
	}
	
	Random rn = null;
	String path = "";
	
	
	/** Better applet that can use a local seed for generating the (totaly
	 * random) word placing.
	 * @param words
	 * @param weights
	 * @param groups
	 * @param locSeed
	 * @param seed
	 */
	public WordCramApplet(String[][] words, float[][] weights, int groups, int topK,
			  boolean locSeed, int seed, String path){
		this.path = path;
		// Seeding both the local Random and the applet's own generator makes the colour choices
		// from random() repeat between runs with the same seed.
		if (locSeed){
			rn = new Random(seed);
			randomSeed(seed);
		} else {
			rn = new Random();
		}
		this.words = words;
		this.weights = weights;
		this.groups = groups;
		if ((words != null) && (weights != null)){
			wordObjects = new Word[groups][];
			for (int i = 0; i < words.length; i++){
				// An empty group still gets one placeholder word so drawing it has something to
				// place.
				if (words[i].length == 0){
					wordObjects[i] = new Word[1];
					wordObjects[i][0] = new Word("none", 1.0f);
				} else if (words[i].length == 1) {
					wordObjects[i] = new Word[1];
					wordObjects[i][0] = new Word(words[i][0], weights[i][0]);
				} else {
					// Caps the cut at the number of words; with 5 words and topK 10 it becomes 5, so
					// the threshold is the smallest weight.
					int tmptopK = (topK < words[i].length) ? topK : words[i].length; 
					double[] tmpWeights = new double[words[i].length];
					for (int j = 0; j < words[i].length; j++){
						tmpWeights[j] = weights[i][j];
					}
					java.util.Arrays.sort(tmpWeights);
					System.out.println(tmpWeights.length + " " + tmptopK + " " + words[i].length);
					// Threshold is the k-th largest weight: 5 sorted weights with tmptopK 2 give
					// index 3. Ties at this value are kept too.
					double minWeight = tmpWeights[tmpWeights.length - tmptopK];
					TIntArrayList ids = new TIntArrayList();
					for (int j = 0; j < words[i].length; j++){
						if (minWeight <= weights[i][j])
							ids.add(j);
					}
					wordObjects[i] = new Word[ids.size()];
					for (int j = 0; j < ids.size(); j++){					
						wordObjects[i][j] = new Word(words[i][ids.get(j)], weights[i][ids.get(j)]);
					}
				}
			}
		}		
	}
	
	@Override
	public void setup(){
		size(700, 400);
		smooth();
		colorMode(HSB);
		try {
			initWordCram();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void initWordCram() throws FileNotFoundException{
		background(100);
		size(700, 400);
		smooth();
		colorMode(HSB);
		background(230);
		if (groups == 0) {
			return;
		}
		wordcram = new WordCram(this);
		   wordcram.fromWords(wordObjects[next])
		           .withColors(color(30), color(110), color(random(255), 240, 200))
		           .sizedByWeight(5, 120)
		           .withFont("Copse")
		           .drawAll();
	    save("wordcram.png");
	}	
	
	private void finishUp() {
	    save("wordcram.png");
	    noLoop();

	}
	
	int next = 0;
	
	public WordCram wordcram;
	
	@Override
	public void draw(){
		size(700, 400);
		smooth();
		if (groups == 0) {
			noLoop();
			return;
		}
		// Advances before drawing, so the first draw shows group 1 and group 0 only comes after a
		// full cycle; zero groups draw nothing. The canvas is cleared so one cloud shows at a time.
		next  = (next + 1) % groups;
		background(230);
		wordcram = new WordCram(this);
		    wordcram.fromWords(wordObjects[next])
		            .withColors(color(30), color(110), color(random(255), 240, 200))
		            .sizedByWeight(5, 120)
		            .withFont("Copse")
		            .drawAll();
		   boolean allAtOnce = true;
		    if (allAtOnce) {
		      wordcram.drawAll();
		      // Stops the draw loop after one complete cloud; a mouse click restarts it with
		      // loop().
		      finishUp();
		    }
		    else {
		      // speed of wordcram
		      int wordsPerFrame = 1;
		      while (wordcram.hasMore() && wordsPerFrame-- > 0) {
		        wordcram.drawNext();
		      }
		      if (!wordcram.hasMore()) {
		        finishUp();
		      }
		    }
	}
	  
	  @Override
	  public void mouseClicked() {
	    try {
			initWordCram();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	    loop();
	  }
	  
	  @Override
	  public void keyPressed() {
		  // space bar saves the current frame
		  if(keyCode == 32) {
		    saveFrame(path + "wordcram-##.png");
		  }
	}
	
		  

	public static void main(String[] args) {
	}

}
