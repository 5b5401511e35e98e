package com.solrevex.kobra;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;

/**
 * Test helper for the screens (run under Xvfb): runs a process or a main in the background while
 * the test finds the window it opens, fills it in and presses its buttons as a user would.
 */
public class Screens {

	/**
	 * Daemon threads, so a main or process still waiting on a window never keeps the JVM alive
	 * after the tests.
	 */
	private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "process");
		t.setDaemon(true);
		return t;
	});

	/** Runs the process (or a main) in the background; get() waits for its end. */
	public static <T> Future<T> start(Callable<T> work) {
		return BACKGROUND.submit(work);
	}

	public static <T> T finish(Future<T> work) throws Exception {
		// Gives up after 30 seconds with a TimeoutException instead of hanging; a failure of the
		// work comes wrapped in an ExecutionException.
		return work.get(30, TimeUnit.SECONDS);
	}

	/** Waits for a shown window of that class. */
	public static <T extends Window> T window(Class<T> type) throws InterruptedException {
		// Polls every 100 ms up to 300 times, about 30 seconds, because the window opens on
		// another thread.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					return type.cast(w);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " opened");
	}

	/** Waits for a shown window that holds a component of that class. */
	public static Window windowWith(Class<? extends Component> type) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				// Returns the first showing window that holds one, so only one such window should
				// be open.
				if (w.isShowing() && !all(w, type).isEmpty()) {
					return w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window with a " + type.getSimpleName() + " opened");
	}

	/** The components of that class in the container, in tree order. */
	public static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth first: a child comes before its own descendants, and before later siblings.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(all((Container) child, type));
			}
		}
		return found;
	}

	public static <T extends Component> T find(Container c, Class<T> type) {
		// Throws IndexOutOfBoundsException when the container holds none.
		return all(c, type).get(0);
	}

	/** Runs on the event thread and waits for it. */
	public static void edt(Runnable action) throws Exception {
		EventQueue.invokeAndWait(action);
	}

	/** Presses the button with that text. */
	public static void press(Container c, String text) throws Exception {
		for (AbstractButton b : all(c, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				// doClick runs the listeners on the event thread, and press waits for them to
				// return.
				edt(b::doClick);
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Closes the window as its close box does. */
	public static void close(Window w) throws Exception {
		// WINDOW_CLOSING runs the default close operation and the window listeners as the close
		// box does.
		edt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
	}
}
