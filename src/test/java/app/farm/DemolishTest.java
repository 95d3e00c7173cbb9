/*
 * A Robolectric test that clears a cell through its menu in three ways. It stops a build under
 * way, removes a field a worker is on, and removes an idle field. After each it checks the map's
 * objects and markers, the cell's FarmPlot and terrain, and that the worker lets go of its target.
 */
package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import app.game.GameState;
import game.unit.Cell;
import game.unit.FarmPlot;
import game.unit.GridCell;
import game.unit.UnitController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemolishTest {
	/** A field under way is stopped (中止, line 3) and the grass comes back; a worked field is removed (外す) with its FarmPlot and its worker freed; an idle one leaves grass. */
	@Test
	public void aBuildIsStoppedAndAnObjectRemovedFromTheCellMenu() {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		final Cell grass = Farm.free(4);
		// Kept so that each cleared cell can be checked for this same grass terrain.
		final int terrain = grass.getTerrainId();
		// place selects the radish plot for placing directly, without going through the build
		// list.
		game.farmScreen.place(4);
		Farm.tap(phone, grass);
		final GridCell field = grass.getUnit();
		Farm.softKey(phone, 2);
		Farm.tap(phone, grass);
		Farm.line(phone, 2);
		assertNull(grass.getUnit());
		assertFalse(game.tileMap.objects.contains(field));
		assertEquals(terrain, grass.getTerrainId());
		UnitController worker = null;
		// Takes the last visitor that has a target as the worker whose field will be removed.
		for (int i = 0; i < game.visitors.size(); i++) {
			if (((UnitController) game.visitors.elementAt(i)).target != null) worker = (UnitController) game.visitors.elementAt(i);
		}
		final GridCell worked = worker.target;
		final FarmPlot plot = worked.getTile().farmPlot;
		Farm.open(phone, worked.getTile());
		Farm.line(phone, 2);
		phone.frames(1000);
		assertFalse(game.tileMap.objects.contains(worked));
		assertFalse(game.tileMap.markers.contains(plot));
		assertNull(worked.getTile().farmPlot);
		// The worker must have let go of both the removed object and its plot.
		assertNotSame(worked, worker.target);
		assertNotSame(plot, worker.workPlot);
		FarmPlot idle = null;
		// The last marker with no worker is the idle field to remove.
		for (int i = 0; i < game.tileMap.markers.size(); i++) {
			if (((FarmPlot) game.tileMap.markers.elementAt(i)).worker == null) idle = (FarmPlot) game.tileMap.markers.elementAt(i);
		}
		final Cell land = idle.cell;
		Farm.open(phone, land);
		Farm.line(phone, 2);
		phone.frames(1000);
		assertFalse(game.tileMap.markers.contains(idle));
		assertNull(land.farmPlot);
		assertNull(land.getUnit());
		// Removing the idle field also brings back the grass terrain.
		assertEquals(terrain, land.getTerrainId());
	}
}
