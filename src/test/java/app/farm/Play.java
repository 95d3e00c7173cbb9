/*
 * Runs the game on a portrait phone and, given the script system property, plays the file one line
 * at a time, each line being a step and its arguments separated by whitespace. Without a script it
 * only runs three seconds from the title and saves a shot called start.
 */
package app.farm;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the game on a portrait phone and plays a script of player input.
 * Run with {@code mvn -B test -Dtest=Play [-Dscript=FILE]}; the README gives the script's steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	@Test
	public void play() throws Exception {
		final Phone phone = new Phone();
		final String script = System.getProperty("script");
		if (script == null) {
			phone.frames(3000);
			System.out.println("shot: " + phone.shot("start"));
			return;
		}
		for (String line : Files.readAllLines(new File(script).toPath())) {
			// A blank line splits into one empty string, which the check below skips along with #
			// comments.
			final String[] a = line.trim().split("\\s+");
			if (a[0].isEmpty() || a[0].startsWith("#")) continue;
			switch (a[0]) {
			case "tap": phone.tap(Integer.parseInt(a[1]), Integer.parseInt(a[2])); break;
			case "drag": phone.drag(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])); break;
			case "key": phone.key(a[1]); break;
			case "wait": phone.frames(Integer.parseInt(a[1])); break;
			case "shot": System.out.println("shot: " + phone.shot(a[1])); break;
			// Stopping on an unknown step, rather than going on, keeps a typo from running the
			// rest of the script out of step.
			default: throw new IllegalArgumentException("unknown step: " + line);
			}
		}
	}
}
