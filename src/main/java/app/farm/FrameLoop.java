/*
 * Keeps a single list of screens and one Frame for the host to drive each frame through tick,
 * paint, touch and key. All four act on currentState: the screen at index 1 when there is one,
 * otherwise index 0. Screens pushed later wait behind index 1 until it is removed, so at most two
 * are painted. tick remembers the screen it ran last, so a change of top screen clears the main
 * panel's effects and the new GameForm's released bits.
 */
package app.farm;

import app.hud.EffectManager;
import app.hud.GameHud;

import java.util.Vector;

import ralrarex.android.frame.Frame;
import ralrarex.android.screen.Screen;
import ralrarex.android.ui.Graphics;

/**
 * The running screens: the first is the base (the title or the farm); those pushed after it wait
 * their turn and show one at a time over it, in the order they came. The current screen is ticked,
 * painted and given the input. The one frame gives the HUD its layout mode.
 */
public final class FrameLoop {
	private static FrameLoop instance;
	/**
	 * Order matters: index 0 is the base and index 1 the top; removing index 1 moves the next
	 * waiting screen up into its place.
	 */
	private final Vector screens = new Vector();
	/**
	 * Only one Frame, numbered 0, is ever created here.
	 */
	private final Vector frames = new Vector();
	/** The screen ticked last. */
	private Screen ticked;

	private FrameLoop() {
		frames.addElement(new Frame(0));
	}

	public static FrameLoop getInstance() {
		if (instance == null) instance = new FrameLoop();
		return instance;
	}

	/** Adds a screen after those already there. */
	public void push(final Screen screen) {
		screens.addElement(screen);
	}

	public void remove(final Screen screen) {
		screens.removeElement(screen);
	}

	public int getCount() {
		return screens.size();
	}

	public Screen getScreen(final int i) {
		return (Screen) screens.elementAt(i);
	}

	/** @return the screen shown on top, which takes the input: the first after the base, else the base; null with none */
	public Screen currentState() {
		// With three screens, index 1 is current and index 2 waits; ListForm.giveWay moves a list
		// to the end so that forms it opened come first.
		return screens.isEmpty() ? null : getScreen(screens.size() > 1 ? 1 : 0);
	}

	/** @return the screen pushed last, null with none */
	public Screen getLastSubState() {
		return screens.isEmpty() ? null : (Screen) screens.lastElement();
	}

	public boolean matches(final Object state, final Screen screen) {
		// Compares by identity, not by equals.
		return state == screen;
	}

	public Frame getFrame(final int i) {
		return (Frame) frames.elementAt(i);
	}

	/** @return whether screens wait over the base; the HUD then gives the main panel the whole view */
	public boolean isBusy() {
		return screens.size() > 1;
	}

	/**
	 * One frame: the current screen's tick; a screen that has just come on top takes no key still
	 * held, and the effects of the one it replaced (the main panel's) end with it.
	 */
	public void tick() {
		final Screen screen = currentState();
		// This also runs on the first tick, when ticked is still null.
		if (screen != ticked) EffectManager.getInstance().removeByOwner(GameHud.mainPanel);
		if (screen instanceof GameForm) {
			// Clearing released makes keys held as the screen arrived need a release before
			// pressed counts them.
			if (screen != ticked) ((GameForm) screen).released = 0;
			((GameForm) screen).tick();
		}
		ticked = screen;
	}

	/** Paints the base screen and over it the current one, each sized w x h (design pixels). */
	public void paint(final Graphics g, final int w, final int h) {
		final Screen top = currentState();
		if (top == null) return;
		final Screen base = getScreen(0);
		// Each screen is sized before it draws, since GameForm takes the whole size it is allowed
		// in setMaxSize.
		base.setMaxSize(w, h);
		base.draw(g);
		if (top != base) {
			top.setMaxSize(w, h);
			top.draw(g);
		}
	}

	/** Gives a touch, in the screens' design pixels, to the current screen. */
	public boolean touch(final int action, final int x, final int y) {
		final Screen screen = currentState();
		// With no screen the touch is reported as not taken.
		return screen != null && screen.onTouch(action, x, y);
	}

	/** Gives a key (an Android key code) to the current screen. */
	public boolean key(final int keyCode, final boolean down) {
		final Screen screen = currentState();
		return screen != null && screen.onKey(keyCode, down);
	}
}
