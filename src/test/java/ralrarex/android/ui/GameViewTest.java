/*
 * Builds a 200 by 300 GameView with one layer that fills a red 10 by 10 square. It checks that
 * layers draw below the soft-key bar and that a touch on the bar's left half sets Renderer's
 * primary soft-key flag until a frame after release.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.widget.Container;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameViewTest {
	public static class Host extends IApplication {
	}

	private GameView view;

	@Before
	public void showView() {
		Robolectric.buildActivity(Host.class).setup();
		view = new GameView(IApplication.getInstance());
		view.addLayer(new Container() {
			@Override
			public void draw(final Graphics g) {
				g.setColor(0xFF0000);
				g.fillRect(0, 0, 10, 10);
			}
		});
		// The view is measured and laid out at exactly 200 by 300 so it matches the bitmaps drawn
		// into.
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 300);
	}

	@Test
	public void layersAreDrawnBelowTheSoftKeyBar() {
		final Bitmap screen = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		final int top = view.getHeaderHeight();
		// The row just above the header height belongs to the bar, and the layer's origin sits at
		// y = top.
		assertEquals(0xFF202020, screen.getPixel(100, top - 1));
		assertEquals(0xFFFF0000, screen.getPixel(5, top));
		assertEquals(0xFFFF0000, screen.getPixel(9, top + 9));
		// fillRect(0, 0, 10, 10) covers rows top to top + 9 only, so top + 10 stays transparent.
		assertEquals(0, screen.getPixel(5, top + 10));
		// The height left for layers is the view's 300 less the bar.
		assertEquals(300 - top, view.getScreenHeight());
	}

	@Test
	public void touchOnTheBarsLeftHalfHoldsThePrimarySoftKey() {
		// The touch at x 20 of 200 is in the left half, and y 2 is inside the bar. It sets bit 21
		// and leaves bit 22 unset.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 2, 0));
		assertTrue(Renderer.getInstance().hasFlag(1 << 21));
		assertFalse(Renderer.getInstance().hasFlag(1 << 22));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 2, 0));
		// A frame is drawn after the release, and by then bit 21 is clear.
		view.draw(new Canvas(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888)));
		assertFalse(Renderer.getInstance().hasFlag(1 << 21));
	}
}
