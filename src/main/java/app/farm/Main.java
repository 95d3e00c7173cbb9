/*
 * Drives the game on Android. onCreate loads the saved record, or starts a fresh state when there
 * is none or reading fails. It then moves the shared GameView into this activity's window and
 * pushes the boot screen only if the frame loop is empty. onResume starts a runnable that reposts
 * itself every FRAME_MS, and onPause stops it. Each frame ticks the frame loop, advances the
 * farm's clock when the farm screen is current, and repaints the view.
 */
package app.farm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import app.game.GameState;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Sound;

/**
 * The Android activity that starts the game: it hands itself to the framework, loads the system
 * record, shows the title and runs a frame every FRAME_MS on the main looper while it is resumed.
 */
public class Main extends IApplication {
	private static final int FRAME_MS = 50;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable frame = new Runnable() {
		public void run() {
			tick();
			// Reposting after the work spaces frames by FRAME_MS plus the tick's own time; the
			// chain runs until onPause removes the pending post.
			handler.postDelayed(this, FRAME_MS);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final GameState game = GameState.getInstance();
		try {
			// A false load and an IOException both end in initState, so the game always has a
			// state before its view is shown.
			if (!game.load()) game.initState();
		} catch (java.io.IOException e) {
			game.initState();
		}
		final GameView view = GameView.getInstance();
		// the game and its view outlive a re-created activity: the view moves to the new window
		if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
		setContentView(view);
		view.requestFocus();
		// Only an empty loop gets the boot screen, so a re-created activity keeps its screen stack
		// and doesn't stack a second boot screen.
		if (FrameLoop.getInstance().getCount() == 0) FrameLoop.getInstance().push(game.bootForm);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.post(frame);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(frame);
		super.onPause();
	}

	/** One frame: the current screen's tick, the farm's clock while the farm is shown, then the paint. */
	private void tick() {
		final GameState game = GameState.getInstance();
		final FrameLoop loop = FrameLoop.getInstance();
		loop.tick();
		// With any other screen current, such as a menu, the farm's clock stands still for that
		// frame.
		if (loop.currentState() == game.farmScreen) game.tick();
		GameView.getInstance().invalidate();
	}

	/** Stops a sound and winds it back, before it is played again. */
	public static void resetSound(final Sound sound) {
		sound.stop();
	}
}
