/*
 * Draws the frame loop's screens inside the panel's box at getScale()/100 magnification. It
 * forwards key events, and it forwards touches that began inside the box after converting them to
 * design pixels. Padding and background are static and set by load, so load must run before the
 * first draw. create replaces the one shared panel that getInstance returns.
 */
package app.hud;

import android.graphics.Matrix;
import android.view.MotionEvent;

import app.farm.FrameLoop;

import java.io.IOException;

import ralrarex.android.ui.Graphics;
import ralrarex.android.util.DataReader;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.widget.Widget;

/**
 * The HUD's main panel: it shows the frame loop's screens, drawn in design pixels at the panel's
 * scale, and hands them the touches and keys it takes. Its layout, read from system.dat, is the
 * padding around the 240-pixel-wide picture and the background colour.
 */
public final class Dialog extends Widget {
	/**
	 * The one shared panel: the last create call wins, and it is null until create first runs.
	 */
	private static Dialog instance;
	private static int padding;
	private static int background;
	/** Whether a touch that went down on the panel is still going on. */
	private boolean touching;

	private Dialog() {
	}

	/** Reads the main panel's layout: the padding and the background colour (0xRRGGBB), two ints. */
	public static void load(final DataReader in) throws IOException {
		// Read order matches the file: padding first, then the background colour.
		padding = StreamUtil.readInt(in);
		background = StreamUtil.readInt(in);
	}

	public static Dialog create() {
		return instance = new Dialog();
	}

	public static Dialog getInstance() {
		return instance;
	}

	public int getPadding() {
		return padding;
	}

	/** Takes the whole size it is allowed: the HUD gives the main panel its room as its maximum size. */
	@Override
	public void setMaxSize(final int w, final int h) {
		super.setMaxSize(w, h);
		// Filling the maximum at once means every later setMaxSize also resizes the panel.
		setSize(w, h);
	}

	/** The HUD's room above the side panel: the main panel grows from its square to it. */
	@Override
	public void setHeight(final int h) {
		// Keeps the current width and goes through setMaxSize so the size follows as well.
		setMaxSize(getWidth(), h);
	}

	@Override
	public void draw(final Graphics g) {
		final int scale = getScale();
		// Scale is a percentage: a 480-pixel-wide panel at scale 200 gives a 240-pixel-wide design
		// area, and integer division drops any remainder.
		final int w = getWidth() * 100 / scale, h = getHeight() * 100 / scale;
		// saved is put back at the end so the caller's transform is restored after the screens
		// draw.
		final Matrix saved = g.getMatrix();
		final Matrix m = g.getMatrix();
		// With translate applied before scale, a design point is scaled first and then moved:
		// design x 10 at scale 200 lands 20 screen pixels right of getX().
		m.preTranslate(getX(), getY());
		m.preScale(scale / 100f, scale / 100f);
		g.setMatrix(m);
		g.setClip(0, 0, w, h);
		// the screens' resetClip goes back to the panel, so the map stays inside it
		g.keepClip(true);
		g.setColor(background);
		g.fillRect(0, 0, w, h);
		FrameLoop.getInstance().paint(g, w, h);
		// Setup is undone in reverse order: clip keeping, then the clip, then the transform.
		g.keepClip(false);
		g.resetClip();
		g.setMatrix(saved);
	}

	/** A touch that goes down on the panel goes, with what follows it, to the current screen. */
	@Override
	public boolean onTouch(final int action, final int x, final int y) {
		if (action == MotionEvent.ACTION_DOWN) {
			// Only ACTION_DOWN decides the capture, so a touch that began outside is ignored even
			// when it later moves into the panel.
			touching = x >= getX() && y >= getY() && x < getX() + getWidth() && y < getY() + getHeight();
		}
		if (!touching) return false;
		// Cleared before forwarding, so the up or cancel itself still reaches the screen.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) touching = false;
		final int scale = getScale();
		// The inverse of draw's mapping: a touch 60 screen pixels right of getX() at scale 200
		// arrives as design x 30.
		FrameLoop.getInstance().touch(action, (x - getX()) * 100 / scale, (y - getY()) * 100 / scale);
		return true;
	}

	@Override
	public boolean onKey(final int keyCode, final boolean down) {
		// Keys are not filtered by touch state, and the frame loop's answer tells whether the key
		// was used.
		return FrameLoop.getInstance().key(keyCode, down);
	}
}
