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
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the game as a phone would, and plays a script of player input.
 * Run with {@code mvn -B test -Dtest=Play [-Dscript=FILE]}; see the README. Each line of the script:
 * {@code tap X Y}, {@code drag X1 Y1 X2 Y2}, {@code key NAME} (an Android key code name, as DPAD_UP),
 * {@code wait MS}, {@code shot NAME} (the screen into target/play/NAME.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	private static final int FRAME_MS = 50;
	private View screen;
	private Bitmap display;

	@Test
	public void play() throws Exception {
		screen = Robolectric.buildActivity(Main.class).setup().get().getWindow().getDecorView();
		final String script = System.getProperty("script");
		if (script == null) {
			step("wait 3000");
			step("shot start");
			return;
		}
		for (String line : Files.readAllLines(new File(script).toPath())) {
			if (line.trim().length() > 0 && !line.startsWith("#")) step(line.trim());
		}
	}

	private void step(final String line) throws Exception {
		final String[] a = line.split("\\s+");
		switch (a[0]) {
		case "tap":
			touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
			touch(MotionEvent.ACTION_UP, a[1], a[2]);
			break;
		case "drag":
			touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
			for (int i = 1; i <= 8; i++) {
				touch(MotionEvent.ACTION_MOVE, String.valueOf(between(a[1], a[3], i)), String.valueOf(between(a[2], a[4], i)));
			}
			touch(MotionEvent.ACTION_UP, a[3], a[4]);
			break;
		case "key":
			final int code = KeyEvent.keyCodeFromString("KEYCODE_" + a[1]);
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			frames(FRAME_MS);
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			break;
		case "wait":
			frames(Integer.parseInt(a[1]));
			break;
		case "shot":
			final Bitmap bitmap = display.copy(Bitmap.Config.ARGB_8888, false);
			final File file = new File("target/play/" + a[1] + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("shot: " + file.getAbsolutePath());
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + line);
		}
		frames(FRAME_MS);
	}

	private static int between(final String from, final String to, final int i) {
		final int a = Integer.parseInt(from);
		return a + (Integer.parseInt(to) - a) * i / 8;
	}

	private void touch(final int action, final String x, final String y) {
		final long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, action, Float.parseFloat(x), Float.parseFloat(y), 0));
		frames(FRAME_MS / 5);
	}

	/** Runs the main looper for ms, and draws the screen after each frame, as the phone's display does. */
	private void frames(final int ms) {
		for (int left = ms; left > 0; left -= FRAME_MS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(FRAME_MS, left)));
			if (display == null) display = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			display.eraseColor(0);
			screen.draw(new Canvas(display));
		}
	}
}
