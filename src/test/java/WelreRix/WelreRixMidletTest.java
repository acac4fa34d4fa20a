package WelreRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet as MicroEmulator's Headless host starts it, by class name,
 * and reads what its canvas paints.
 */
public class WelreRixMidletTest {
	private static final int BLACK = 0xFF000000;

	private static final int WHITE = 0xFFFFFFFF;

	private MIDletAccess access;

	/**
	 * Starts the MIDlet in the host and waits until its canvas is shown.
	 */
	private DiceCanvas start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system",
				"WelreRix.WelreRixMidlet" });
		access = MIDletBridge.getMIDletAccess();
		assertTrue(access.midlet instanceof WelreRixMidlet);
		for (long end = System.currentTimeMillis() + 5000; !(access
				.getDisplayAccess().getCurrent() instanceof DiceCanvas);) {
			assertTrue("no DiceCanvas shown", System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
		return (DiceCanvas) access.getDisplayAccess().getCurrent();
	}

	/**
	 * Ends the MIDlet if a test left it running.
	 */
	@After
	public void end() throws Exception {
		if (access != null && MIDletBridge.getCurrentMIDlet() == access.midlet) {
			access.destroyApp(true);
		}
	}

	/**
	 * Paints one frame on the host's event thread, between its own paints, and
	 * returns its pixels.
	 */
	private int[] frame(final DiceCanvas canvas) throws Exception {
		final int w = canvas.getWidth(), h = canvas.getHeight();
		final Image image = Image.createImage(w, h);
		final CountDownLatch painted = new CountDownLatch(1);
		Display.getDisplay(access.midlet).callSerially(new Runnable() {
			public void run() {
				canvas.paint(image.getGraphics());
				painted.countDown();
			}
		});
		painted.await();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		return rgb;
	}

	/**
	 * Waits for the fade, checks that its grey darkens and ends above 100, then
	 * that the die shows as a white square of the smaller screen side, centred
	 * on black.
	 */
	private void fadeThenDie(DiceCanvas canvas) throws Exception {
		int[] rgb = frame(canvas);
		for (long end = System.currentTimeMillis() + 5000; rgb[0] == BLACK; rgb = frame(canvas)) {
			assertTrue("no fade", System.currentTimeMillis() < end);
		}
		for (int last = 256; rgb[0] != BLACK; rgb = frame(canvas)) {
			int level = rgb[0] & 0xFF;
			assertEquals(BLACK | level * 0x010101, rgb[rgb.length - 1]);
			assertTrue("grey " + level + " after " + last, level < last && level > 100);
			last = level;
		}
		int w = canvas.getWidth(), h = canvas.getHeight(), side = Math.min(w, h);
		int first = -1, lastWhite = -1, white = 0;
		for (int i = 0; i < rgb.length; i++) {
			if (rgb[i] == WHITE) {
				first = first < 0 ? i : first;
				lastWhite = i;
				white++;
			} else {
				assertEquals(BLACK, rgb[i]);
			}
		}
		assertEquals(side * side, white);
		assertEquals((h - side) / 2 * w + (w - side) / 2, first);
		assertEquals(((h + side) / 2 - 1) * w + (w + side) / 2 - 1, lastWhite);
	}

	/**
	 * Waits until the host no longer runs the MIDlet.
	 */
	private void assertEnded() throws Exception {
		for (long end = System.currentTimeMillis() + 5000; MIDletBridge
				.getCurrentMIDlet() == access.midlet;) {
			assertTrue("the MIDlet did not end", System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
	}

	@Test
	public void startShowsFullScreenFadeThenDie() throws Exception {
		DiceCanvas canvas = start();
		assertTrue(access.getDisplayAccess().isFullScreenMode());
		fadeThenDie(canvas);
	}

	@Test
	public void anyOtherKeyRollsAgain() throws Exception {
		DiceCanvas canvas = start();
		fadeThenDie(canvas);
		access.getDisplayAccess().keyPressed(Canvas.KEY_NUM5);
		fadeThenDie(canvas);
	}

	@Test
	public void rightSoftKeyEndsTheMidlet() throws Exception {
		start();
		access.getDisplayAccess().keyPressed(-7);
		assertEnded();
	}

	@Test
	public void resumeAfterPauseEndsTheMidlet() throws Exception {
		start();
		access.pauseApp();
		assertSame(access.midlet, MIDletBridge.getCurrentMIDlet());
		access.startApp();
		assertEnded();
	}

	@Test
	public void destroyAppEndsTheMidlet() throws Exception {
		start();
		access.destroyApp(true);
		assertEnded();
	}

	/**
	 * Scaling samples each target pixel from the source pixel under its
	 * centre: 2x2 quadrants scaled to 4x4 become 2x2 blocks.
	 */
	@Test
	public void scalingMapsEachSourcePixelToItsBlock() throws Exception {
		start();
		int[] quadrants = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, WHITE };
		Method scale = DiceCanvas.class.getDeclaredMethod("scaleImage",
				Image.class, int.class, int.class);
		scale.setAccessible(true);
		Image scaled = (Image) scale.invoke(null,
				Image.createRGBImage(quadrants, 2, 2, false), 4, 4);
		int[] rgb = new int[16];
		scaled.getRGB(rgb, 0, 4, 0, 0, 4, 4);
		for (int i = 0; i < 16; i++) {
			assertEquals(quadrants[i / 8 * 2 + i % 4 / 2], rgb[i]);
		}
	}
}
