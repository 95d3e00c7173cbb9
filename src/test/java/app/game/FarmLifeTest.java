/*
 * Plays a new game forward with GameState.tick and checks the farm's running life: staff harvest
 * and sell, a request is filled from a nearby field, an applicant applies, a tour visits, and a
 * field by the well forms a spot. Visitors 0 and 1 are the truck and the first worker, and the
 * map's markers are its FarmPlot fields. Outcomes are read from slot values, draw commands, field
 * stages and triggers.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.farm.FrameLoop;
import game.form.EventForm;
import game.model.Project;
import game.unit.FarmPlot;
import game.unit.Squad;
import game.unit.UnitController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FarmLifeTest {
	/** J10, J13, J26, J30: the staff on hand harvests the ripe fields; each harvest sells over its field and the truck takes it off. */
	@Test
	public void theStaffHarvestsAndTheHarvestIsSold() {
		final GameState g = Farm.newGame();
		// The visitors list holds the truck at index 0 and the starting worker at index 1, and the
		// name check below pins that order.
		final UnitController truck = (UnitController) g.visitors.elementAt(0);
		final UnitController worker = (UnitController) g.visitors.elementAt(1);
		assertEquals("佐藤", worker.getName());
		boolean floated = false, driven = false;
		for (int i = 0; i < 1500; i++) {
			g.tick();
			// Draw command 22 is the floating quantity and price of a sale.
			for (Object cmd : g.drawList) floated |= ((int[]) cmd)[0] == 22;
			// The truck counts as driven once its tile differs from its home cell on any frame.
			driven |= truck.tileX != truck.homeCell.posX || truck.tileY != truck.homeCell.posY;
		}
		int harvested = 0;
		// A field no longer at stage 7 counts as harvested. The request test below shows a harvest
		// taking a field from 7 to 2.
		for (Object p : g.tileMap.markers) if (((FarmPlot) p).stage != 7) harvested++;
		assertTrue(harvested > 0);
		assertTrue(g.slotData.longValues[0] > 500000L);
		assertTrue("pieces shipped this month", g.monthlyBalance[11] > 0);
		assertTrue("quantity and price floated", floated);
		assertTrue("the truck drove off", driven);
		assertTrue("tomatoes got a sales rank", g.achievements[1].rank < 100);
	}

	/** J16: a taken request gets the harvest of a field by its requester, delivered days later; at its last month it ends. */
	@Test
	public void aTakenRequestGetsTheHarvestNearItsRequester() {
		final GameState g = Farm.newGame();
		final Project request = g.projects[1];
		// The request is marked taken in April (month 3) of year 0, with nothing done and its
		// target counts copied as the amounts required.
		request.started = true;
		request.startYear = 0;
		request.startMonth = 3;
		request.done = new int[2];
		request.required = request.targetCounts.clone();
		g.takenRequests.addElement(request);
		// Every existing field is held at stage 5, so the only ripe field is the new one placed at
		// (14, 10).
		for (Object p : g.tileMap.markers) ((FarmPlot) p).setStage(5);
		final FarmPlot field = g.tileMap.addMarker(5, g.tileMap.placeTile(5, 14, 10, true, 0));
		field.setStage(7);
		// The loop waits up to 1500 ticks for the new field to be harvested.
		for (int i = 0; i < 1500 && field.stage == 7; i++) g.tick();
		assertEquals(2, field.stage);
		// Harvesting alone delivers nothing. The count rises only after request.duration midnights
		// have passed.
		assertEquals(0, request.done[0]);
		for (int day = 0; day < request.duration; day++) Farm.toMidnight(g);
		assertTrue("tomatoes delivered", request.done[0] > 0);
		while (g.slotData.values[1] < 7) Farm.toMidnight(g);
		assertFalse(g.takenRequests.contains(request));
	}

	/** J15, J18: July's applicant asks for work (form 70) and can be hired; expected tourists come as a tour that arrives, visits and leaves. */
	@Test
	public void anApplicantAppliesAndATourVisits() {
		final GameState g = Farm.newGame();
		// Month 6 (July) plus 160 ticks is enough for villager 0's application form to open.
		g.slotData.values[1] = 6;
		Farm.ticks(g, 160);
		boolean asked = false;
		for (int i = 0; i < FrameLoop.getInstance().getCount(); i++) {
			final Object form = FrameLoop.getInstance().getScreen(i);
			asked |= form instanceof EventForm && ((EventForm) form).villager == g.villagers[0];
		}
		assertTrue(asked);
		assertTrue(g.idleVillagers().contains(g.villagers[0]));
		final int staff = g.countStaff();
		g.hire(g.villagers[0]);
		assertEquals(staff + 1, g.countStaff());
		// Task 8 expects tourists. With values[35] at 100, the next midnight sets g.squad.
		g.startTask(8, null, null);
		g.slotData.values[35] = 100;
		Farm.toMidnight(g);
		final Squad tour = g.squad;
		// The tour is kept in a local because g.squad becomes null when it leaves. Phase 1 and a
		// non-empty visit log then show it arrived and visited first.
		for (int i = 0; i < 5000 && g.squad != null; i++) g.tick();
		assertNull(g.squad);
		assertEquals("arrived", 1, tour.phase);
		assertFalse("visited", tour.visitLog.isEmpty());
	}

	/** J20: a radish field finished by the well forms a spot (trigger 0), which is announced. */
	@Test
	public void aFieldByTheWellFormsASpot() {
		final GameState g = Farm.newGame();
		// Setting tile (4, 16) to 22 and ticking 400 times must move trigger 0 to phase 1.
		g.tileMap.setTile(4, 16, 22);
		Farm.ticks(g, 400);
		assertEquals(1, g.triggers[0].phase);
	}
}
