/*
 * Builds a sprite sheet from its folder's sheet.txt: load reads the bytes and parse walks the
 * lines, keeping the current animation and frame as state, so anim must come before its frame
 * lines and frame before its part lines. Images load at once and a missing one aborts the whole
 * sheet, while a sound only keeps its path and opens when first played. The constructor turns the
 * nested lists into arrays and gives each animation a SpriteData that points back to this sheet.
 */
package ralrarex.android.ui;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import ralrarex.android.asset.AssetLoader;

/**
 * A sprite sheet: its images, its animations ({@link SpriteData}) and its sounds, loaded from one
 * asset folder (one of GameState.resourceFolders) by {@link #load}. The folder holds the images and
 * sounds and a plain text file {@code sheet.txt} (UTF-8), one entry a line, words split by blanks;
 * blank lines and lines starting with # are skipped:
 * <pre>
 * image FILE          the next image (index 0, 1, ...): FILE in the same folder (PNG)
 * sound FILE          the next sound (index 0, 1, ...): FILE in the same folder (WAV, OGG...)
 * anim N              starts animation N; indexes not given are animations with no frames
 * frame               starts the next frame (0, 1, ...) of the current animation
 * part C I SX SY W H OX OY M
 *                     the next part of the current frame: C unused (0), I image index (-1: not
 *                     drawn), SX SY W H the region of the image, OX OY its offset from the draw
 *                     point, M draw mode (0 normal, 1 additive)
 * </pre>
 */
public final class SpriteSet {
	public final Image[] images;
	/**
	 * Indexed by the anim number in sheet.txt; numbers skipped there hold animations with no
	 * frames.
	 */
	public final SpriteData[] parts;
	public final Sound[] sounds;

	private SpriteSet(final Image[] images, final ArrayList<ArrayList<ArrayList<int[]>>> animations, final Sound[] sounds) {
		this.images = images;
		this.sounds = sounds;
		parts = new SpriteData[animations.size()];
		for (int i = 0; i < parts.length; i++) {
			final ArrayList<ArrayList<int[]>> frames = animations.get(i);
			// A null entry, left by a skipped anim number, becomes an animation with zero frames.
			final int[][][] rows = new int[frames == null ? 0 : frames.size()][][];
			for (int f = 0; f < rows.length; f++) rows[f] = frames.get(f).toArray(new int[0][]);
			parts[i] = new SpriteData(this, rows);
		}
	}

	/** Draws frame {@code frame} of animation {@code index} at (x, y). */
	public void draw(final Graphics g, final float x, final float y, final int index, final int frame) {
		parts[index].draw(g, x, y, images, frame);
	}

	/** @return the sheet described by folder/sheet.txt */
	public static SpriteSet load(final String folder) {
		// A null result is taken as a missing sheet.
		final byte[] text = AssetLoader.loadBytes(folder + "/sheet.txt");
		if (text == null) throw new IllegalArgumentException("no sprite sheet " + folder + "/sheet.txt");
		return parse(folder, new String(text, StandardCharsets.UTF_8));
	}

	/** @return the sheet that text, a sheet.txt of folder, describes */
	static SpriteSet parse(final String folder, final String text) {
		final ArrayList<Image> images = new ArrayList<Image>();
		final ArrayList<Sound> sounds = new ArrayList<Sound>();
		final ArrayList<ArrayList<ArrayList<int[]>>> animations = new ArrayList<ArrayList<ArrayList<int[]>>>();
		ArrayList<ArrayList<int[]>> frames = null;
		ArrayList<int[]> parts = null;
		// Lines are split only at \n; a trailing \r is removed by the trim below.
		for (final String line : text.split("\n")) {
			final String[] words = line.trim().split("\\s+");
			// A blank line trims to "" and splits to one empty word, so both blank and # lines are
			// skipped here.
			if (words[0].length() == 0 || words[0].startsWith("#")) continue;
			switch (words[0]) {
			case "image":
				final Image image = Image.load(folder + "/" + words[1]);
				if (image == null) throw new IllegalArgumentException("no image " + folder + "/" + words[1]);
				images.add(image);
				break;
			case "sound":
				sounds.add(new Sound(folder + "/" + words[1]));
				break;
			case "anim":
				// A non-numeric index throws NumberFormatException.
				final int index = Integer.parseInt(words[1]);
				while (animations.size() <= index) animations.add(null);
				// Example: "anim 3" as the first entry pads to [null, null, null, frames]. Naming
				// an anim number again replaces its earlier frames, and later frame lines go to
				// the new list.
				animations.set(index, frames = new ArrayList<ArrayList<int[]>>());
				break;
			case "frame":
				// A frame line before any anim line throws NullPointerException, since frames is
				// still null.
				frames.add(parts = new ArrayList<int[]>());
				break;
			case "part":
				final int[] row = new int[9];
				// Nine numbers must follow "part": fewer throws ArrayIndexOutOfBoundsException and
				// a non-number throws NumberFormatException; C is kept in row[0].
				for (int i = 0; i < 9; i++) row[i] = Integer.parseInt(words[i + 1]);
				parts.add(row);
				break;
			default:
				// An unknown keyword rejects the whole sheet, and the message quotes the line.
				throw new IllegalArgumentException(folder + "/sheet.txt: " + line);
			}
		}
		return new SpriteSet(images.toArray(new Image[0]), animations, sounds.toArray(new Sound[0]));
	}
}
