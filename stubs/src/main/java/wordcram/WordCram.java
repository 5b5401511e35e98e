/*
 * Stand-in for WordCram (the word-cloud library for Processing, not served by a registry): draws
 * the words on the sketch, the heaviest first, sized by weight between the given sizes, in one of
 * the given colours, each placed on a spiral from the centre where it overlaps no word drawn
 * before; a word that finds no such place is skipped. A font name that is not installed falls back
 * to SansSerif.
 */
package wordcram;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import processing.core.PApplet;
import processing.core.PFont;

public class WordCram {

	private final PApplet sketch;

	private Word[] words = new Word[0];

	private int[] colors = { 0xff000000 };

	private float minSize = 10;

	private float maxSize = 60;

	private String fontName = "SansSerif";

	private PFont font;

	private int next = 0;

	private float maxWeight;

	/** The boxes of the words drawn so far: x, y, width, height. */
	private final List<float[]> placed = new ArrayList<float[]>();

	public WordCram(PApplet sketch) {
		this.sketch = sketch;
	}

	public WordCram fromWords(Word[] words) {
		this.words = words == null ? new Word[0] : words.clone();
		Arrays.sort(this.words, new Comparator<Word>() {
			public int compare(Word a, Word b) {
				return Float.compare(b.weight, a.weight);
			}
		});
		maxWeight = 0;
		for (Word w : this.words) {
			maxWeight = Math.max(maxWeight, w.weight);
		}
		return this;
	}

	public WordCram withColors(int... colors) {
		if (colors.length > 0) {
			this.colors = colors;
		}
		return this;
	}

	public WordCram sizedByWeight(int minSize, int maxSize) {
		this.minSize = minSize;
		this.maxSize = maxSize;
		return this;
	}

	public WordCram withFont(String name) {
		fontName = name;
		return this;
	}

	public boolean hasMore() {
		return next < words.length;
	}

	public void drawAll() {
		while (hasMore()) {
			drawNext();
		}
	}

	/** The size of a word: its share of the heaviest weight between the smallest and largest size. */
	float sizeOf(Word word) {
		float share = maxWeight > 0 ? Math.max(0, word.weight) / maxWeight : 1;
		return minSize + (maxSize - minSize) * share;
	}

	public void drawNext() {
		if (!hasMore()) {
			return;
		}
		Word word = words[next++];
		if (font == null) {
			boolean installed = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()).contains(fontName);
			font = sketch.createFont(installed ? fontName : "SansSerif", 32, true);
		}
		sketch.textFont(font);
		sketch.textSize(sizeOf(word));
		float w = sketch.textWidth(word.word);
		float ascent = sketch.textAscent();
		float h = ascent + sketch.textDescent();
		float cx = sketch.width / 2f;
		float cy = sketch.height / 2f;
		// an Archimedean spiral from the centre, tried until the word runs off the sketch
		double maxRadius = Math.hypot(sketch.width, sketch.height) / 2;
		for (double t = 0; t * 2 < maxRadius; t += 0.05) {
			float x = (float) (cx + t * 2 * Math.cos(t) - w / 2);
			float y = (float) (cy + t * 2 * Math.sin(t) - h / 2);
			float[] box = { x, y, w, h };
			if (inside(box) && free(box)) {
				placed.add(box);
				sketch.fill(colors[(int) sketch.random(colors.length) % colors.length]);
				sketch.text(word.word, x, y + ascent);
				return;
			}
		}
	}

	private boolean inside(float[] box) {
		return box[0] >= 0 && box[1] >= 0 && box[0] + box[2] <= sketch.width && box[1] + box[3] <= sketch.height;
	}

	private boolean free(float[] box) {
		for (float[] other : placed) {
			if (box[0] < other[0] + other[2] && other[0] < box[0] + box[2] && box[1] < other[1] + other[3] && other[1] < box[1] + box[3]) {
				return false;
			}
		}
		return true;
	}
}
