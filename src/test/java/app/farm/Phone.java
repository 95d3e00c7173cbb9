/*
 * Stands in for the device and the player, for Play and the tests. Every input runs the main
 * looper forward in FRAME_MS steps and draws the decor view into one reused bitmap after each
 * step, so screen() always gives the last frame. Key, tap and drag each wait enough frames after
 * they end that the next input reaches the game as a new one. Because FrameLoop is a singleton
 * that outlives a test, the constructor first clears the screens left from before.
 */
package app.farm;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;

/**
 * The device's and the player's part, for the start command and the tests: starts Main, runs its
 * frames on the main looper and draws the screen after each, as a phone's display does, and taps,
 * drags and presses keys. Screen size and graphics mode come from the caller's Robolectric config.
 */
public final class Phone {
	/**
	 * The length of one frame; every wait is cut into steps of this length, and touches wait a
	 * fifth of it.
	 */
	public static final int FRAME_MS = 50;
	public final Main main;
	private final View screen;
	/**
	 * Made on the first frame at the decor view's size, then reused and cleared for every frame
	 * after.
	 */
	private Bitmap display;

	/** Starts Main from the title: the screens an earlier test of the class left go. */
	public Phone() {
		while (FrameLoop.getInstance().getCount() > 0) FrameLoop.getInstance().remove(FrameLoop.getInstance().getScreen(0));
		main = Robolectric.buildActivity(Main.class).setup().get();
		screen = main.getWindow().getDecorView();
		// One frame is drawn here, so screen() and shot have a bitmap as soon as a Phone exists.
		frames(FRAME_MS);
	}

	/** The player's way into a new game: the title's first line, the name FA typed, a tap to start. */
	public void newGame() {
		Farm.tap(this, 100, 37);
		key("F");
		key("A");
		Farm.tap(this, 100, 37);
	}

	/** Runs the game for ms, drawing the screen after each frame. */
	public void frames(final int ms) {
		// The last step is cut short: frames(120) runs the looper for 50, 50 and then 20 ms,
		// drawing after each.
		for (int left = ms; left > 0; left -= FRAME_MS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(FRAME_MS, left)));
			if (display == null) display = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			// Clearing to transparent keeps pixels from the last frame out of areas the view does
			// not paint.
			display.eraseColor(0);
			screen.draw(new Canvas(display));
		}
	}

	public void tap(final int x, final int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(FRAME_MS);
	}

	public void drag(final int x1, final int y1, final int x2, final int y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		// The move goes in eight equal steps with integer division: from x 0 to 80 it passes 10,
		// 20 and so on up to 80.
		for (int i = 1; i <= 8; i++) touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
		touch(MotionEvent.ACTION_UP, x2, y2);
		frames(FRAME_MS);
	}

	/** Presses and lets go a key, by its Android key code name (DPAD_UP, A, ...). */
	public void key(final String name) {
		final int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		frames(FRAME_MS);
		// The key is held for a whole frame so the game sees it down before it is let go.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		// the key state is latched for the frame after the release, so the next press needs one more
		frames(2 * FRAME_MS);
	}

	/** @return the screen as it was last drawn */
	public Bitmap screen() {
		return display;
	}

	public File shot(final String name) throws IOException {
		final File file = new File("target/play/" + name + ".png");
		// target/play is made on first use, and an existing file of the same name is overwritten.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			display.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private void touch(final int action, final int x, final int y) {
		final long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		// Ten ms passes after each touch, so a tap's down and up reach the game at different
		// times.
		frames(FRAME_MS / 5);
	}
}
