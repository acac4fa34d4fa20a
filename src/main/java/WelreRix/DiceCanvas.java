package WelreRix;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Defines the canvas methods for this dice application. This class creates a
 * canvas to display, listens for and captures input, and handles the 2D drawing
 * of the dice.
 */
public final class DiceCanvas extends Canvas implements Runnable {
	/**
	 * Instance variable holding the midlet instance
	 */
	private MIDlet midlet = null;

	/**
	 * Instance variable holding the dice image instance
	 */
	private Image diceImage = null;

	/**
	 * Instance variable storing each image path
	 */
	private Vector imagePaths = null;

	/**
	 * Instance variable for display width
	 */
	private int width = 0;

	/**
	 * Instance variable for display height
	 */
	private int height = 0;

	/**
	 * Instance variables for the offset of the image on the displayable region
	 */

	private int offsetY = 0;

	private int offsetX = 0;

	/**
	 * Instance variables for the fade out animation
	 */
	private int brightness = 0x0FA;

	/**
	 * Instance variable controlling when the displaying has completed fading,
	 * after the last dice roll
	 */
	private boolean fadeFinished = false;

	/**
	 * Flag cleared on construction and not otherwise read
	 */
	private boolean ready;

	/**
	 * Defines which die image will be rolled to
	 */
	private int currentIndex = 0;

	/**
	 * Constructor that initializes this canvas based on the passed midlet,
	 * registers the die image paths and performs the first roll.
	 */
	public DiceCanvas(MIDlet callingMidlet) {
		// init variables
		this.ready = false;
		this.midlet = callingMidlet;
		this.imagePaths = new Vector();

		// set canvas properties
		this.setFullScreenMode(true);
		// Read after full-screen mode is set and never updated, so layout uses the full-screen
		// size.
		this.height = this.getHeight();
		this.width = this.getWidth();

		/**
		 * Add each image path to the vector which holds all images
		 */
		imagePaths.addElement("/images/dice1.png");
		imagePaths.addElement("/images/dice2.png");
		imagePaths.addElement("/images/dice3.png");
		imagePaths.addElement("/images/dice4.png");
		imagePaths.addElement("/images/dice5.png");
		imagePaths.addElement("/images/dice6.png");

		// Must come last, because it needs the paths and screen size set above.
		this.rollDice();
	}

	/**
	 * Exits on the right soft key (key code -7); any other key rolls again.
	 * 
	 * @see Canvas
	 */
	protected final void keyPressed(int keyCode) {
		if (keyCode == -7) {
			this.midlet.notifyDestroyed();
		} else {
			rollDice();
		}
	}

	/**
	 * Scales an image to the given width and height by nearest-neighbour
	 * sampling, first column by column, then row by row.
	 */
	private static Image scaleImage(Image src, int res_width, int res_height) {
		int sw, sh, accumulator, increment;

		// Store original image dimensions
		sw = src.getWidth();
		sh = src.getHeight();

		// Return same if no change is needed
		if (sw == res_width && sh == res_height) {
			return src;
		}

		Image tmp = Image.createImage(res_width, sh);
		Graphics g = tmp.getGraphics();
		// Step in 16.16 fixed point. For sw 40 and res_width 80 it is 32768, half a source column
		// per target column. sw must stay below 32768 or the shift overflows.
		accumulator = increment = ((sw << 16) / res_width);
		// Starting half a step in samples near each column's centre rather than its left edge.
		accumulator /= 2;
		for (int x = 0; x < res_width; x++) {
			g.setClip(x, 0, 1, sh);
			// The clip admits one target column, and the source is shifted so that source column
			// (accumulator >> 16) lands on x.
			g.drawImage(src, x - (accumulator >> 16), 0,
					Graphics.LEFT | Graphics.TOP);
			accumulator += increment;
		}

		Image dst = Image.createImage(res_width, res_height);
		g = dst.getGraphics();
		// The same sampling as for columns, applied to the rows of the column-scaled image.
		accumulator = increment = ((sh << 16) / res_height);
		accumulator /= 2;
		for (int y = 0; y < res_height; y++) {
			g.setClip(0, y, res_width, 1);
			g.drawImage(tmp, 0, y - (accumulator >> 16), Graphics.LEFT
					| Graphics.TOP);
			accumulator += increment;
		}

		return dst;
	}

	/**
	 * Rolls the dice, making the result available. The dice is rolled by
	 * sampling a random integer to pick one of the 6 images, and selects it to
	 * use as part of the drawing operations for the next roll.
	 */
	private void rollDice() {
		Image tmp = null;
		this.fadeFinished = false;
		int side = 0;
		// The remainder lies in -5..5, so abs maps it onto a valid index 0..5.
		currentIndex = Math.abs(new Random(System.currentTimeMillis())
				.nextInt() % imagePaths.size());

		try {
			tmp = Image.createImage((String) imagePaths
					.elementAt(currentIndex));
		} catch (IOException e) {
			System.err
					.println("Unable to locate or read .png file");
		}
		// scale the image to a square of the smaller screen dimension
		if (this.width < this.height) {
			side = this.width;
		} else {
			side = this.height;
		}

		this.diceImage = scaleImage(tmp, side, side);
		// This centres the square. On a 240x320 screen the side is 240, offsetY is 40 and offsetX
		// is 0.
		this.offsetY = (this.height - side) / 2;
		this.offsetX = (this.width - side) / 2;
	}

	/**
	 * Repaints the canvas roughly every 25 milliseconds, forever
	 */
	public final void run() {
		for (;;) {
			// Each paint advances the fade by one step, so this loop drives the animation.
			this.repaint();
			try {
				Thread.sleep(25);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * After a roll, paints a grey screen that darkens each frame; once the
	 * fade is done, paints the die image centred on a black background.
	 */
	public final void paint(Graphics g) {
		if (!this.fadeFinished
				&& this.brightness > 100) {
			g.setColor(brightness, brightness, brightness);
			g.fillRect(0, 0, width, height);
			// From 250 the fade reaches 100 after 10 frames, about 250 ms.
			this.brightness -= 15;
			if (this.brightness <= 100) {
				this.fadeFinished = true;
				// This is reset here, not in rollDice, so later fades run 255, 240, ..., 105 and
				// end at 90 after 11 frames.
				this.brightness = 0x0FF;
			}
		} else {
			g.setColor(0x0);
			g.fillRect(0, 0, this.width, this.height);
			if (this.diceImage != null) {
				g.drawImage(this.diceImage, this.offsetX, this.offsetY,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}
}
