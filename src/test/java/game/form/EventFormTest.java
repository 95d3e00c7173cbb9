/*
 * Replaces the rows of tables 60 and 61 with FORMS and MESSAGES, starts both as tasks, and taps
 * through every EventForm that opens. Before closing each form it checks the form has drawn text.
 * The form counts, the research points added and the saved slot show each chain ran to its end.
 */
package game.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.farm.FrameLoop;
import app.farm.Phone;
import app.game.GameState;
import app.hud.Dialog;
import app.hud.GameHud;

import ralrarex.android.ui.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventFormTest {
	/** Each form an event row opens, then one that gives research points to show the chain went on; run as tasks 60, 61. */
	private static final int[][] FORMS = {{10, 7}, {13, 9, 0}, {12, 0}, {3, 0}, {56, 1}, {35}, {34}, {33}, {42}, {41}, {45, 6, 1, 100},
			{24}, {7, 50}};
	/**
	 * close counts one form fewer than this table has rows. The two {7, 50} rows together add the
	 * 100 research points checked below.
	 */
	private static final int[][] MESSAGES = {{2, 1}, {4, 0, 1}, {6, 1}, {7, 50}};

	@Test
	public void eachFormShowsItsTextAndATapClosesItAndGoesOnWithTheChain() {
		final Phone phone = new Phone();
		phone.newGame();
		final GameState game = GameState.getInstance();
		final int points = game.slotData.values[17];
		game.tables[60].primary = FORMS;
		game.tables[61].primary = MESSAGES;
		game.startTask(60, "FA", new int[] {0, 0});
		assertEquals("the catalogue's heading too", FORMS.length, close(phone));
		game.startTask(61, "FA", null);
		assertEquals(MESSAGES.length - 1, close(phone));
		assertEquals(points + 100, game.slotData.values[17]);
		// values[7] moves off -1 only once the save question's yes has written slot 2.
		assertTrue("the save question's yes saved slot 2", game.saveRecord.values[7] != -1);
	}

	/** Taps each form shown (on the left: the save question's yes) once it is seen to have text; @return how many */
	private static int close(final Phone phone) {
		int forms = 0;
		// A tap that opens no further EventForm ends the loop.
		while (FrameLoop.getInstance().currentState() instanceof EventForm) {
			// One frame is drawn so the current form is on screen before its pixels are read.
			phone.frames(Phone.FRAME_MS);
			assertTrue("form " + forms + " has text", ink(phone.screen()) > 20);
			// Every form is tapped at (150, 300), the spot where the save question's yes sits.
			phone.tap(150, 300);
			forms++;
		}
		return forms;
	}

	/** @return the dark pixels inside the form's window, at the form's foot in the main panel */
	private static int ink(final Bitmap screen) {
		final Dialog panel = GameHud.mainPanel;
		final EventForm form = (EventForm) FrameLoop.getInstance().currentState();
		final int scale = panel.getScale();
		// Scanning starts at the panel top, plus the header when the view isn't compact, plus the
		// form height less 84 design units scaled by scale/100. For example, at scale 100 and
		// height 200, that is 116 below the panel. It scans 76 units down with 8 units left at
		// each side.
		final int top = (GameView.getInstance().isCompact() ? 0 : GameView.getInstance().getHeaderHeight()) + panel.getY() + (form.getHeight() - 84) * scale / 100;
		int dark = 0;
		for (int y = top; y < top + 76 * scale / 100; y++) {
			// Only the low byte, blue, is tested: below 150 counts as dark.
			for (int x = panel.getX() + 8 * scale / 100; x < panel.getX() + (form.getWidth() - 8) * scale / 100; x++) if ((screen.getPixel(x, y) & 0xFF) < 150) dark++;
		}
		return dark;
	}
}
