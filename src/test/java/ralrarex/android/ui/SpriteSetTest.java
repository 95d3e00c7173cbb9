/*
 * Builds a 4 by 4 blue source with a red 2 by 2 square at its top right, parses a one-part sheet
 * from text, and draws that part at (10, 10) on a blank image. It then checks where the red lands.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteSetTest {
	@Test
	public void sheetPartIsCutFromItsSourceRectangleAndDrawnAtItsOffset() {
		final Image source = Image.create(4, 4);
		source.getNativeImage().eraseColor(0xFF0000FF);
		final Graphics sg = source.getGraphics();
		sg.setColor(0xFF0000);
		sg.fillRect(2, 0, 2, 2);
		// The part takes the red 2 by 2 as its source rectangle, with offset (3, 4) from the draw
		// point. Drawn at (10, 10), it covers x 13 to 14 and y 14 to 15, and nothing at x 12, x 15
		// or y 16.
		final SpriteSet sheet = SpriteSet.parse("test", "# one part\nanim 1\nframe\npart 0 0 2 0 2 2 3 4 0\n");

		final Image screen = Image.create(20, 20);
		// The parsed part is parts[1]; parts[0] has no frames, as the last check shows.
		sheet.parts[1].draw(screen.getGraphics(), 10, 10, new Image[] {source}, 0);
		final Bitmap pixels = screen.getNativeImage();
		assertEquals(0xFFFF0000, pixels.getPixel(13, 14));
		assertEquals(0xFFFF0000, pixels.getPixel(14, 15));
		assertEquals(0, pixels.getPixel(12, 14));
		assertEquals(0, pixels.getPixel(15, 14));
		assertEquals(0, pixels.getPixel(13, 16));
		assertEquals(0, sheet.parts[0].getFrameCount());
	}
}
