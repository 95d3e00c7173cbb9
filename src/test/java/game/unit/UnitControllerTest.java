/*
 * Follows one worker and one field: the worker walks to the field, moves it from stage 3 to 4 and
 * then to 5, and then the two drop their links to each other. It also saves a working worker and
 * its plot to bytes, loads them into fresh objects, restores links, and checks that saving again
 * gives the same bytes.
 */
package game.unit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.game.Farm;
import app.game.GameState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnitControllerTest {
	/** A worker walks to the one field that needs hands, tills it on to sowing, sows it, and lets it grow alone. */
	@Test
	public void aWorkerThatReachesAFieldMovesItOn() {
		final GameState g = Farm.newGame();
		// Every field is set to stage 5 first, so field 0 at stage 3 is the only one needing
		// hands.
		for (Object p : g.tileMap.markers) ((FarmPlot) p).setStage(5);
		final FarmPlot field = (FarmPlot) g.tileMap.markers.elementAt(0);
		field.setStage(3);
		final UnitController worker = (UnitController) g.visitors.elementAt(1);
		// The loop ticks until the stage changes, at most 1000 times. The asserts then show the
		// worker stands on the field's cell.
		for (int i = 0; i < 1000 && field.stage == 3; i++) g.tick();
		assertEquals(4, field.stage);
		assertEquals(field.cell.x, worker.tileX);
		assertEquals(field.cell.y, worker.tileY);
		for (int i = 0; i < 1000 && field.stage == 4; i++) g.tick();
		assertEquals(5, field.stage);
		// A field at stage 5 grows alone, so both field.worker and worker.workPlot are cleared.
		assertNull("the growing field lets its worker go", field.worker);
		assertNull(worker.workPlot);
	}

	/** A worker at work and its field save and load back equal. */
	@Test
	public void aWorkerAndItsFieldLoadBackEqual() throws IOException {
		final GameState g = Farm.newGame();
		// After 300 ticks, worker 1 is expected to hold a plot. If workPlot were null, bytes would
		// call save on null.
		Farm.ticks(g, 300);
		final UnitController worker = (UnitController) g.visitors.elementAt(1);
		final UnitController unit = new UnitController();
		unit.load(new ByteArrayInputStream(bytes(worker, null)));
		// Links are restored after load and before the unit is saved again for comparison.
		unit.restoreLinks();
		assertArrayEquals(bytes(worker, null), bytes(unit, null));
		final FarmPlot plot = new FarmPlot();
		plot.load(new ByteArrayInputStream(bytes(null, worker.workPlot)));
		plot.restoreLinks();
		assertArrayEquals(bytes(null, worker.workPlot), bytes(null, plot));
	}

	/**
	 * Only one argument is saved: the unit when it is not null, otherwise the plot.
	 */
	private static byte[] bytes(final UnitController unit, final FarmPlot plot) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (unit != null) unit.save(out);
		else plot.save(out);
		return out.toByteArray();
	}
}
