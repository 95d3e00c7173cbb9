/*
 * Draws on a 40 by 40 transparent Image through its Graphics and reads the backing Bitmap to pin
 * down drawing rules. drawRect's outline spans width + 1 by height + 1, while fillRect covers
 * exactly width by height. Anchored text sits centred above its y, plain text hangs below its y, a
 * clip limits fills until reset, and a weighted blend mixes source and destination.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
	private static final int RED = 0xFFFF0000;
	private static final int WHITE = 0xFFFFFFFF;
	/**
	 * JUnit builds a new instance for each test, so every test draws on a fresh transparent image.
	 */
	private final Image image = Image.create(40, 40);
	private final Bitmap pixels = image.getNativeImage();
	private final Graphics g = image.getGraphics();

	@Test
	public void drawRectCoversBothEndsWhileFillRectStopsShortOfThem() {
		g.setColor(Graphics.rgb(255, 0, 0));
		// drawRect(2, 3, 4, 5) reaches x 2 to 6 and y 3 to 8, one past the width and height, and
		// leaves the inside point (4, 5) empty.
		g.drawRect(2, 3, 4, 5);
		assertEquals(RED, pixels.getPixel(2, 3));
		assertEquals(RED, pixels.getPixel(6, 8));
		assertEquals(0, pixels.getPixel(7, 8));
		assertEquals(0, pixels.getPixel(6, 9));
		assertEquals(0, pixels.getPixel(4, 5));
		// fillRect(20, 3, 4, 5) covers x 20 to 23 and y 3 to 7 only.
		g.fillRect(20, 3, 4, 5);
		assertEquals(RED, pixels.getPixel(23, 7));
		assertEquals(0, pixels.getPixel(24, 7));
		assertEquals(0, pixels.getPixel(23, 8));
	}

	@Test
	public void anchoredStringSitsWithItsBoxCentredAboveTheAnchorPoint() {
		g.setColor(0xFFFFFF);
		final String text = "HH";
		final int w = g.getFont().stringWidth(text);
		final int h = g.getFont().getHeight();
		// With anchor 2 | 64, the test expects ink from about 20 - w/2 to 20 - w/2 + w, ending
		// above y 30 and no higher than 30 - h. A few pixels of slack allow for the glyphs' side
		// bearings.
		g.drawString(text, 20, 30, 2 | 64);
		final int[] box = inkBox();
		assertTrue("ink starts at the box's left", box[0] >= 20 - w / 2 - 1 && box[0] <= 20 - w / 2 + 3);
		assertTrue("ink ends at the box's right", box[2] <= 20 - w / 2 + w && box[2] >= 20 - w / 2 + w - 4);
		assertTrue("ink stays inside the line above y", box[1] >= 30 - h && box[3] < 30 && box[3] >= 30 - h / 2);
	}

	@Test
	public void stringIsDrawnFromTheTopOfItsLine() {
		g.setColor(0xFFFFFF);
		// With no anchor, y is the top of the line: the ink of "H" starts 0 to 4 rows below 10 and
		// ends before 10 plus the font height.
		g.drawString("H", 5, 10);
		final int[] box = inkBox();
		assertTrue("no ink above y", box[1] >= 10 && box[1] <= 14);
		assertTrue("ink within the line", box[3] >= 15 && box[3] < 10 + g.getFont().getHeight());
	}

	@Test
	public void clipStopsDrawingOutsideItUntilReset() {
		g.setColor(0xFFFFFF);
		// The clip 0, 0, 10, 40 lets the full-size fill reach x 9 but not x 10.
		g.setClip(0, 0, 10, 40);
		g.fillRect(0, 0, 40, 40);
		assertEquals(WHITE, pixels.getPixel(9, 20));
		assertEquals(0, pixels.getPixel(10, 20));
		g.resetClip();
		g.fillRect(0, 0, 40, 40);
		assertEquals(WHITE, pixels.getPixel(30, 20));
	}

	@Test
	public void weightedBlendAddsHalfOfEach() {
		g.setColor(Graphics.rgb(100, 100, 100));
		g.fillRect(0, 0, 4, 4);
		// The blend mixes 128/255 of the white source with 128/255 of the grey beneath: (255×128 +
		// 100×128)/255 = 178, so red must be within 2 of 178, and alpha stays 255.
		g.setBlend(1, 128, 128);
		g.setColor(Graphics.rgb(255, 255, 255));
		g.fillRect(0, 0, 4, 4);
		final int red = (pixels.getPixel(1, 1) >> 16) & 0xFF;
		assertTrue("red " + red, Math.abs(red - (255 * 128 + 100 * 128) / 255) <= 2);
		assertEquals(0xFF, pixels.getPixel(1, 1) >>> 24);
	}

	/** @return {left, top, right, bottom} of the pixels drawn, all inclusive */
	private int[] inkBox() {
		// The box starts inverted, so an image with no ink returns {MAX_VALUE, MAX_VALUE, -1, -1}
		// and fails every bound check that uses it.
		final int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
		for (int y = 0; y < pixels.getHeight(); y++) {
			for (int x = 0; x < pixels.getWidth(); x++) {
				// Any pixel other than 0, fully transparent, counts as ink.
				if (pixels.getPixel(x, y) == 0) continue;
				box[0] = Math.min(box[0], x);
				box[1] = Math.min(box[1], y);
				box[2] = Math.max(box[2], x);
				box[3] = Math.max(box[3], y);
			}
		}
		return box;
	}
}
