/*
 * Starts the task whose applicant appears on the staff list, then hires that applicant from the
 * list. It checks the applicant and the average row before hiring, and the message and the staff
 * row after.
 */
package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.farm.Lists.*;

import app.game.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StaffListTest {
	@Test
	public void anApplicantIsHiredFromTheStaffList() throws Exception {
		final Phone phone = newGame();
		GameState.getInstance().startTask(3, null, null);
		// The tap at (150, 300) comes before the list is opened, as in RobotTest.
		phone.tap(150, 300);
		final ListForm list = open(phone, ListForm.STAFF);
		assertTrue(seen(list).contains("田中\t応募中"));
		assertTrue("the average of 佐藤 alone, the truck left out", seen(list).contains("平均\t力1 速1 知1"));
		// Row 1 is the applicant; act picks it and then hires.
		act(phone, 1);
		assertTrue(seen(list).contains("田中を雇いました"));
		assertTrue(seen(list).contains("田中\t力"));
	}
}
