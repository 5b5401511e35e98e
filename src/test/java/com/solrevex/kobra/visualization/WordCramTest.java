/*
 * Runs the word_cram operator and WordCramOperator.main in the background, finds the sketch in its
 * dialog, and checks its groups, its chosen words and the ink in the wordcram.png it writes.
 * user.dir points at the temporary folder for each test and is restored after, so the image lands
 * where inked() reads it. drawn() comes before inked(): it waits for a first frame and closes the
 * dialog so the background work can finish.
 */
package com.solrevex.kobra.visualization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.kobra.ProcessRun;
import com.solrevex.kobra.Screens;

/** The word clouds in their modal dialog; the sketch saves wordcram.png in the working folder. */
public class WordCramTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String workingFolder;

	@Before
	public void workInTmp() {
		workingFolder = System.getProperty("user.dir");
		System.setProperty("user.dir", tmp.getRoot().getPath());
	}

	@After
	public void restore() {
		System.setProperty("user.dir", workingFolder);
	}

	/** Waits until the sketch has drawn, then closes its dialog; returns the sketch. */
	static WordCramApplet drawn(Future<?> work) throws Exception {
		Window dialog = Screens.windowWith(WordCramApplet.class);
		WordCramApplet sketch = Screens.find(dialog, WordCramApplet.class);
		// Polls up to 100 times at 100 ms, about ten seconds, for a first frame; after that the
		// test goes on regardless.
		for (int i = 0; i < 100 && sketch.frameCount < 1; i++) {
			Thread.sleep(100);
		}
		Screens.close(dialog);
		Screens.finish(work);
		return sketch;
	}

	/** The number of pixels of wordcram.png that are not the background. */
	int inked() throws Exception {
		BufferedImage image = null;
		// the sketch may still be writing it
		for (int i = 0; image == null; i++) {
			try {
				image = ImageIO.read(new File(tmp.getRoot(), "wordcram.png"));
			} catch (IOException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		int inked = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				// Alpha is masked off, and any pixel whose colour differs from 0xe6e6e6 counts.
				inked += (image.getRGB(x, y) & 0xffffff) != 0xe6e6e6 ? 1 : 0;
			}
		}
		return inked;
	}

	@Test
	public void drawsOneCloudPerWeightAttribute() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("words.csv",
				"word:string,weight_pets,weight_markets\ncat,0.6,0.1\ndog,0.5,0.1\nstock,0.1,0.7\nprice,0.05,0.6\n");
		WordCramApplet sketch = drawn(Screens.start(() -> run.run("<input id='w' file='words.csv'/>"
				+ "<operator id='c' key='word_cram'><parameter key='top k' value='2'/></operator><connect from='w' to='c.example set'/>")));
		assertEquals(2, sketch.groups);
		// the two heaviest words of each group
		assertEquals("cat dog", sketch.wordObjects[0][0].word + " " + sketch.wordObjects[0][1].word);
		assertEquals(2, sketch.wordObjects[1].length);
		assertEquals("stock price", sketch.wordObjects[1][0].word + " " + sketch.wordObjects[1][1].word);
		// More than 1000 pixels off the background colour shows that words were drawn.
		assertTrue(inked() > 1000);
	}

	@Test
	public void mainShowsTheDemo() throws Exception {
		WordCramApplet sketch = drawn(Screens.start(() -> {
			WordCramOperator.main(new String[0]);
			return null;
		}));
		// The demo's third group holds three words.
		assertEquals(3, sketch.wordObjects[2].length);
		assertTrue(inked() > 1000);
	}
}
