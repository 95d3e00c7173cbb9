/*
 * Holds one tap-feedback effect's owner, type, position, data and start time. set restarts it from
 * the current clock, and isFinished reports when nine 50 ms steps, 450 ms in all, have passed.
 */
package app.hud;

import ralrarex.android.widget.Listener;
import ralrarex.android.widget.Widget;

/**
 * One running HUD effect, a tap's feedback that GameHud draws: the panel it belongs to, its type
 * (0 a flashing image, 1 a box, 2 a unit's glow, 3 a building's pop), its place in the panel's
 * design pixels, its data and its start; each fades out over nine steps of 50 ms.
 */
public final class Effect {
	private static final int STEPS = 9, STEP_MS = 50;
	public Widget owner;
	public int type;
	public float x;
	public float y;
	public Object data;
	public long startTime;

	/** Starts the effect now; the listener is not kept, for nothing listens to an effect. */
	public void set(final Widget owner, final int type, final float x, final float y, final Listener listener, final Object data) {
		this.owner = owner;
		this.type = type;
		this.x = x;
		this.y = y;
		this.data = data;
		startTime = System.currentTimeMillis();
	}

	public boolean isFinished() {
		// Whole steps only: at 449 ms the step is 8 and the effect still runs; at 450 ms it is 9
		// and finished.
		return (System.currentTimeMillis() - startTime) / STEP_MS >= STEPS;
	}
}
