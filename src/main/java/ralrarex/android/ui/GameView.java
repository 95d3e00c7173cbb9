/*
 * Keeps a singleton view whose onDraw lays out the layers once after each layer addition or size
 * change. It then draws every layer shifted below the caption bar, and draws the bar last, over
 * them. A touch in the bar starts a soft-key press that lasts until the next up or cancel. Other
 * touches, and keys, go to the layers from the top one down until one consumes them, in
 * coordinates that exclude the header.
 */
package ralrarex.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import ralrarex.android.util.IndexedList;
import ralrarex.android.widget.Container;

/**
 * The Android view the game shows: it holds the layers, draws them each frame in onDraw, and hands
 * them the touches and keys. A bar with the two soft-key captions (the header) sits above the layers;
 * in compact mode the layers take the whole view and the captions are drawn over their foot (the
 * footer). Touching the left or right half of the bar presses the primary or secondary soft key.
 */
public class GameView extends View {
	private static GameView instance;
	private final IndexedList<Container> layers = new IndexedList<Container>();
	private final Font captionFont = new Font(1, Font.DEFAULT_SIZE);
	/**
	 * -1 means not measured yet: the header is measured lazily on the first getHeaderHeight call,
	 * the footer only by prepareFooter.
	 */
	private int headerHeight = -1;
	private int footerHeight = -1;
	private boolean compact;
	private boolean laidOut;
	/**
	 * Holds the soft key pressed by a touch in the bar, or 0 when none is held, so the rest of
	 * that gesture goes to the key instead of to the layers.
	 */
	private int softKey;

	GameView(final Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/** @return the view, made on first use for the running application */
	public static GameView getInstance() {
		if (instance == null) instance = new GameView(IApplication.getInstance());
		return instance;
	}

	/** Adds a layer on top of the others. */
	public void addLayer(final Container layer) {
		layers.add(layer);
		laidOut = false;
	}

	public boolean isHeaderReady() {
		return headerHeight >= 0;
	}

	/** @return the height of the caption bar above the layers, measured on first call */
	public int getHeaderHeight() {
		// Adds 4 pixels of padding to the bold caption font's line height.
		if (headerHeight < 0) headerHeight = captionFont.getHeight() + 4;
		return headerHeight;
	}

	public boolean isFooterReady() {
		return footerHeight >= 0;
	}

	/** Measures the caption bar drawn over the layers' foot in compact mode. */
	public void prepareFooter() {
		footerHeight = captionFont.getHeight() + 4;
	}

	/** @return the width of the layers' area */
	public static int getScreenWidth() {
		return getInstance().getWidth();
	}

	/** @return the height of the layers' area: the view's, less the header unless compact */
	public int getScreenHeight() {
		// For example, a 400-pixel view with an 18-pixel header leaves 382 pixels for the layers,
		// or all 400 when compact.
		return getHeight() - top();
	}

	public boolean isCompact() {
		return compact;
	}

	public void setCompact(final boolean compact) {
		this.compact = compact;
		invalidate();
	}

	private int top() {
		return compact ? 0 : getHeaderHeight();
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		laidOut = false;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (!laidOut) {
			laidOut = true;
			for (int i = 0; i < layers.size; i++) ((Container) layers.items[i]).layout();
		}
		final Renderer renderer = Renderer.getInstance();
		final Graphics g = new Graphics(canvas);
		renderer.prepare(g);
		canvas.save();
		canvas.translate(0, top());
		for (int i = 0; i < layers.size; i++) ((Container) layers.items[i]).draw(g);
		// Every layer's background is drawn before any foreground, so a lower layer's foreground
		// still shows above the upper layers' backgrounds.
		for (int i = 0; i < layers.size; i++) ((Container) layers.items[i]).drawForeground(g);
		canvas.restore();
		// The bar is drawn after the restore, in untranslated view coordinates, so it covers the
		// layers.
		renderer.prepare(g);
		if (!compact) drawBar(g, 0, getHeaderHeight());
		else if (isFooterReady()) drawBar(g, getHeight() - footerHeight, footerHeight);
		renderer.endFrame();
	}

	private void drawBar(final Graphics g, final int y, final int height) {
		final Renderer renderer = Renderer.getInstance();
		g.setColor(0x202020);
		g.fillRect(0, y, getWidth(), height);
		g.setFont(captionFont);
		g.setColor(0xFFFFFF);
		// Anchor 32 centres a caption vertically on the bar's middle; 4|32 also right-aligns the
		// secondary caption 4 pixels from the right edge.
		g.drawString(renderer.getPrimaryCaption(), 4, y + height / 2, 32);
		g.drawString(renderer.getSecondaryCaption(), getWidth() - 4, y + height / 2, 4 | 32);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final int action = event.getActionMasked();
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final Renderer renderer = Renderer.getInstance();
		if (action == MotionEvent.ACTION_DOWN && inBar(y)) {
			softKey = x < getWidth() / 2 ? Renderer.SOFT1 : Renderer.SOFT2;
			renderer.press(softKey);
		} else if (softKey != 0) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				renderer.release(softKey);
				softKey = 0;
			}
		} else {
			for (int i = layers.size - 1; i >= 0; i--) {
				// Layers see y relative to their own area: for example, a touch at y 30 under an
				// 18-pixel header arrives as 12. The topmost layer that returns true stops the
				// search.
				if (((Container) layers.items[i]).onTouch(action, x, y - top())) break;
			}
		}
		invalidate();
		return true;
	}

	private boolean inBar(final int y) {
		return compact ? isFooterReady() && y >= getHeight() - footerHeight : y < getHeaderHeight();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return key(keyCode, true) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		return key(keyCode, false) || super.onKeyUp(keyCode, event);
	}

	private boolean key(final int keyCode, final boolean down) {
		final int bit = keyBit(keyCode);
		if (bit != 0) {
			if (down) Renderer.getInstance().press(bit);
			else Renderer.getInstance().release(bit);
		}
		// A key that maps to a bit counts as used and is not offered to the layers. Other keys go
		// to the layers top-down until one takes them, and otherwise fall to View's default
		// handling.
		boolean used = bit != 0;
		for (int i = layers.size - 1; i >= 0 && !used; i--) used = ((Container) layers.items[i]).onKey(keyCode, down);
		return used;
	}

	/** @return the key's bit in the Renderer's key state, or 0 for a key the game has no use for */
	private static int keyBit(final int keyCode) {
		// Digit keys map to bits 0 to 9; for example, KEYCODE_5 maps to 1 << 5 = 32.
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) return 1 << (keyCode - KeyEvent.KEYCODE_0);
		switch (keyCode) {
		case KeyEvent.KEYCODE_STAR: return 1 << 10;
		case KeyEvent.KEYCODE_POUND: return 1 << 11;
		case KeyEvent.KEYCODE_DPAD_LEFT: return 1 << 16;
		case KeyEvent.KEYCODE_DPAD_UP: return 1 << 17;
		case KeyEvent.KEYCODE_DPAD_RIGHT: return 1 << 18;
		case KeyEvent.KEYCODE_DPAD_DOWN: return 1 << 19;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER: return 1 << 20;
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SOFT_LEFT: return Renderer.SOFT1;
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_SOFT_RIGHT: return Renderer.SOFT2;
		default: return 0;
		}
	}
}
