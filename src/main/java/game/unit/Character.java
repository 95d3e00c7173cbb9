/*
 * Runs one unit's walk along a row of entries. layout builds the row or reuses the player's stored
 * one. update advances a tick-driven state machine that moves the unit, stops it at entries and
 * animates them. draw renders the backdrop, the entries, fading effects and the unit, reading the
 * same stateTimer thresholds that update uses. The constructor leaves the unit in state 11, which
 * update does nothing in and draw skips, so only an outside state change starts the run. save and
 * load write and read the whole state in one fixed field order.
 */
package game.unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.game.GameState;
import game.model.Player;
import game.model.Plot;
import game.model.Villager;
import ralrarex.android.easing.Easing;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.TextUtil;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

/**
 * Entry types used below: 3 is the start marker (never drawn or matched), 0 is a stop, 2 starts
 * the backdrop scroll (state 5), 4 is drawn only once flip is 1, 5 is the final stop and 6 is the
 * point where state 13 ends.
 */
public final class Character
{
	/**
	 * Ticks since the last setState; every threshold in update and draw is measured against it.
	 */
	public int stateTimer;
	public int posX;
	/**
	 * Added to y in draw; 39 at construction, brought to 0 by state 9 and back to 39 by state 10,
	 * 2 per tick.
	 */
	public int jumpOffset;
	/**
	 * Amount shown above the unit, set at tick 10 of a stop and cleared at tick 30.
	 */
	public int combo;
	/**
	 * Horizontal shift for entries and backdrop: -24 per tick during state 5, ending at -240; the
	 * shown code does not reset it afterwards.
	 */
	public int scrollX;
	public int animTick;
	public int state;
	/**
	 * 0 or 1; picks backdrop layers 0/1 or 2/3 and gates drawing of type-4 entries.
	 */
	public int flip;
	/**
	 * Mode 2 gives three stops and the scroll and finale entries; any other value gives a short
	 * row with one stop.
	 */
	public int mode;
	public UnitController staff;
	public Player crop;
	public GridCell costume;
	public boolean lost;
	/**
	 * May be the player's orders Vector itself (see layout), so changing its entries changes the
	 * player's data.
	 */
	public Vector frames;
	/**
	 * Each effect is int[6] {sprite part, frame, start scale %, end scale %, scale ticks,
	 * remaining ticks}; update removes it when remaining reaches 0.
	 */
	private Vector effects;
	/**
	 * Fetched by the first constructor that runs and shared by all instances.
	 */
	private static GameState game;

	/**
	 * Leaves all ints at 0 and both vectors empty; load then fills them.
	 */
	public Character()
	{
		if (game == null)
		{
			game = GameState.getInstance();
		}
		staff = null;
		costume = null;
		frames = new Vector();
		effects = new Vector();
	}

	/**
	 * layout reads mode and crop, so it must run after they are assigned. State 11 keeps the unit
	 * idle and undrawn, and jumpOffset 39 matches the raised end of states 9 and 10.
	 */
	public Character(int modeArg, Player cropArg, UnitController staffArg, GridCell costumeArg, boolean lostArg)
	{
		if (game == null)
		{
			game = GameState.getInstance();
		}
		mode = modeArg;
		crop = cropArg;
		staff = staffArg;
		costume = costumeArg;
		lost = lostArg;
		stateTimer = 0;

		state = 11;
		jumpOffset = 39;
		flip = 0;
		effects = new Vector();

		layout(lost);
	}

	/**
	 * Builds the row of entries {type, x, variant, animation frame, flags}. Without orders, or
	 * outside mode 2, it builds a fresh row; otherwise it reuses and resets the player's orders.
	 * asLoss selects fixed variants instead of random ones.
	 */
	private void layout(boolean asLoss)
	{
		int x = 20;
		int count;
		if (mode != 2)
			count = 2;
		else
			count = 3;

		Player player = crop;
		if (player.orders == null || player.orders.size() <= 0 || mode != 2)
		{
			int skip = -1;
			if (!asLoss)
			{
				skip = GameState.random(1 + count);
			}
			frames = new Vector();
			frames.addElement(makeFrame(3, 20, -1, 0));
			// For count 2 the step is 210 / 3 = 70, giving x 90 then 160; for count 3 it is 210 /
			// 4 = 52, giving 72, 124 and 176.
			int step = (230 - 20) / (count + 1);
			for (int slot = 0; slot < count; slot++)
			{
				x += step;
				// Outside mode 2 the last slot is not placed. Its x (160) is kept for the type-5
				// entry below, so the row has one stop, and a skip equal to that slot picks
				// nothing.
				if (mode != 2 && slot == count - 1)
				{
					break;
				}
				if (x >= 230)
				{
					x -= 229;
				}
				// The skipped slot gets variant 1 or 2 with flags 1; in update a stop with flag 1
				// ends in state 7 instead of letting the unit walk on.
				if (slot != skip)
				{
					frames.addElement(makeFrame(0, x, 0, 0));
				}
				else
				{
					int choice = GameState.random(2);
					if (choice == 0)
						frames.addElement(makeFrame(0, x, 1, 1));
					if (choice == 1)
						frames.addElement(makeFrame(0, x, 2, 1));
				}
			}
			// The final stop at 360 lies past the first 240-pixel strip. After state 5 leaves
			// scrollX at -240, it is drawn 240 pixels further left.
			if (mode == 2)
			{
				frames.addElement(makeFrame(2, 230, -1, 0));
				frames.addElement(makeFrame(4, 230 + 32, -1, 0));
				if (asLoss)
					frames.addElement(makeFrame(5, 360, 3, 0));
				else
					frames.addElement(makeFrame(5, 360, 5, 1));
			}
			else if (asLoss)
			{
				frames.addElement(makeFrame(5, x, 3, 0));
				frames.addElement(makeFrame(6, 230, 0, 0));
			}
			else
			{
				int choice = GameState.random(2);
				if (choice == 0)
					frames.addElement(makeFrame(5, x, 4, 1));
				if (choice == 1)
					frames.addElement(makeFrame(5, x, 5, 1));
			}
			// With frameAt's +12 offset, posX 20 tests x 32, so the marker at 20 is never matched.
			posX = 20;
		}
		else
		{
			// The player's Vector is used directly, not copied, so every reset below edits the
			// player's orders in place.
			frames = player.orders;
			posX = player.rating;
			// Example: with reputation 0 and rating 100, a stop at 140 moves to 141 while a stop
			// at 90 stays put.
			int limit = player.reputation != 0 ? 230 : posX;
			for (int idx = 0; idx < frames.size(); idx++)
			{
				int[] entry = (int[])frames.elementAt(idx);
				if (entry[0] == 0 && limit < entry[1])
				{
					entry[1]++;
				}
			}
			int total = 0;
			int picked = -1;
			// picked counts type-0 entries in vector order, from 0 to count. With asLoss it stays
			// -1 and no entry is picked.
			if (!asLoss)
			{
				total += count + 1;
				picked = GameState.random(total) + 0;
			}
			int counter = 0;
			for (int idx = 0; idx < frames.size(); idx++)
			{
				int[] entry = (int[])frames.elementAt(idx);
				if (entry[0] == 0)
				{
					counter++;
					// Flag 1 is read before this same iteration rewrites it, so posX follows the
					// stop flagged in the stored orders, not the newly picked one. From x - 16 the
					// first walking step gives posX x - 13 and tests x - 1, which matches that
					// stop at once.
					if (BitUtil.isSet(entry[4], 1))
					{
						posX = entry[1] - 16;
					}
				}
				if (entry[0] == 5 || entry[0] == 0)
				{
					if (entry[0] == 5)
					{
						if (asLoss)
						{
							entry[2] = 3;
							entry[4] = BitUtil.clearBit(entry[4], 1);
							entry[3] = 0;
						}
						else
						{
							entry[2] = 5;
							entry[4] = BitUtil.add(entry[4], 1);
							entry[3] = 0;
						}
					}
					else if (picked == counter - 1)
					{
						int choice = GameState.random(2);
						if (choice == 0)
							entry[2] = 1;
						if (choice == 1)
							entry[2] = 2;
						entry[4] = BitUtil.add(entry[4], 1);
						entry[3] = 0;
					}
					else
					{
						entry[2] = 0;
						entry[4] = BitUtil.clearBit(entry[4], 1);
						entry[3] = 0;
					}
				}
			}
			// From posX 210 the tested x goes 222, 225, 228, 231, so the unit reaches the type-2
			// entry at 230 on its fourth step.
			if (player.reputation == 1)
			{
				for (int idx = 0; idx < frames.size(); idx++)
				{
					int[] entry = (int[])frames.elementAt(idx);
					if (entry[0] == 2)
					{
						entry[4] = 0;
					}
				}
				posX = 210;
				flip = 0;
			}
		}
	}

	// frame entry: {type, x, variant, animation frame, flags}
	private static int[] makeFrame(int type, int x, int variant, int value)
	{
		return new int[]{type, x, variant, 0, value};
	}

	/**
	 * Tests x + 12 against each entry's x with a ±1 window. Walking moves 3 per tick, so a walk
	 * passes exactly one matching position per entry, and one step past a stop clears the match.
	 * Example: from posX 20, the stop at 90 is matched at posX 77 (tests 89). Returns the first
	 * match in vector order, or null.
	 */
	private int[] frameAt(int x)
	{
		int target = x + 12;
		int[] found;
		for (int idx = 0; idx < frames.size(); idx++)
		{
			found = (int[])frames.elementAt(idx);
			if (target >= found[1] - 1 && target <= found[1] + 1)
			{
				return found;
			}
		}
		return null;
	}

	public final void update()
	{
		// The modulo turns MAX_VALUE into 0, so the timer wraps to 0 rather than going negative.
		stateTimer = (stateTimer + 1) % Integer.MAX_VALUE;
		// Iterating backwards keeps removeElementAt from skipping the element that follows a
		// removed one.
		for (int idx = effects.size() - 1; idx >= 0; idx--)
		{
			int[] entry = (int[])effects.elementAt(idx);
			entry[5]--;
			if (entry[5] == 0)
			{
				effects.removeElementAt(idx);
			}
		}
		// animTick is frozen during the scroll.
		if (state != 5)
		{
			animTick = (animTick + 1) % Integer.MAX_VALUE;
		}
		if (state != 11)
		{
			if (state == 0)
			{
				if (stateTimer >= 20)
				{
					setState(1);
				}
			}
			else if (state == 1)
			{
				// Walking: a stop starts state 2, a type-2 entry starts the scroll and is marked
				// with flag 2, and the final stop starts state 6.
				posX += 3;
				int[] entry = frameAt(posX);
				if (entry != null)
				{
					if (entry[0] == 0)
					{
						setState(2);
					}
					else if (entry[0] == 2)
					{
						setState(5);
						entry[4] |= 2;
					}
					else if (entry[0] == 5)
					{
						setState(6);
					}
				}
			}
			else if (state == 13)
			{
				posX += 3;
				int[] entry = frameAt(posX);
				if (entry != null && entry[0] == 6)
				{
					setState(10);
				}
			}
			else if (state == 2)
			{
				int[] entry = frameAt(posX);
				if (entry == null)
				{
					setState(1);
				}
				else
				{
					// Variants 2 and 5 run the same sequence 10 ticks earlier and reach frame 6.
					int t1 = 52;
					int t2 = 56;
					int t3 = 60;
					int t4 = 64;
					if (entry[2] == 2 || entry[2] == 5)
					{
						t1 = 42;
						t2 = 46;
						t3 = 50;
						t4 = 54;
					}
					// Later checks overwrite earlier ones, so the highest threshold passed wins.
					// At tick 57, variant 0 ends on frame 4 and variant 2 on frame 6.
					if (stateTimer >= 34)
					{
						entry[3] = 1;
					}
					if (stateTimer >= 36)
					{
						entry[3] = 2;
					}
					if (stateTimer >= 38)
					{
						entry[3] = 3;
					}
					if (stateTimer >= t1)
					{
						entry[3] = 4;
					}
					if (stateTimer >= t2)
					{
						entry[3] = 4;
						if (entry[2] == 2 || entry[2] == 5)
						{
							entry[3] = 5;
						}
					}
					if (stateTimer >= t3)
					{
						entry[3] = 5;
						if (entry[2] == 2 || entry[2] == 5)
						{
							entry[3] = 6;
						}
					}
					if (stateTimer == 10)
					{
						if (mode == 1)
							combo = GameState.random(3) + 1;
						if (mode == 2)
							combo = GameState.random(3) + 3;
						game.addFunds(combo);
					}
					else if (stateTimer == 30)
					{
						combo = 0;
					}
					// A flagged stop leaves for state 7 once its last frame is set: tick 52 for
					// variants 1 and 4, tick 54 for variants 2 and 5.
					if (BitUtil.isSet(entry[4], 1))
					{
						if (entry[2] == 1 || entry[2] == 4)
						{
							if (stateTimer >= t1)
							{
								setState(7);
								entry[4] |= 2;
							}
						}
						else if ((entry[2] == 2 || entry[2] == 5) && stateTimer >= t4)
						{
							setState(7);
							entry[4] |= 2;
						}
					}
					// An unflagged stop resumes walking at 84. Flag 2 marks the entry visited, and
					// draw shows icon frame 1 for it.
					if (stateTimer >= 84)
					{
						setState(1);
						entry[4] |= 2;
					}
				}
			}
			else if (state == 6)
			{
				int[] entry = frameAt(posX);
				if (entry == null)
				{
					setState(7);
				}
				else
				{
					if (stateTimer >= 34)
					{
						entry[3] = 1;
					}
					if (stateTimer >= 36)
					{
						entry[3] = 2;
					}
					if (stateTimer >= 38)
					{
						entry[3] = 3;
					}
					if (stateTimer >= 52)
					{
						entry[3] = 4;
					}
					if (stateTimer >= 56)
					{
						entry[3] = 4;
					}
					// In mode 2 the frame stays at 4 here; the finale below drives it instead.
					if (mode != 2 && stateTimer >= 60)
					{
						entry[3] = 5;
					}
					if (mode == 2 && crop.recordKey == -1)
					{
						// Mode 2 finale: the variant alternates between 3 and 5 every 16 ticks up
						// to 139, every 4 up to 180 and every 2 up to 200. It then holds by
						// lost, and from 214 it settles into a final pose.
						if (stateTimer >= 60 && stateTimer < 214)
						{
							if (stateTimer < 140)
							{
								int elapsed = stateTimer - 60;
								if (elapsed % 16 == 0)
								{
									if (elapsed / 16 % 2 == 0)
									{
										// The effect sprites 34 and 36 are the ones draw uses for
										// variants 3 and 5 (sprite 31 + variant). Each effect
										// lasts 16 ticks, one phase step.
										effects.addElement(new int[]{34, 5, 100, 160, 16, 16});
										entry[3] = 4;
										entry[2] = 3;
									}
									else if (elapsed / 16 % 2 == 1)
									{
										effects.addElement(new int[]{36, 5, 100, 160, 16, 16});
										entry[3] = 4;
										entry[2] = 5;
									}
								}
							}
							else if (stateTimer <= 180)
							{
								// Elapsed restarts from 139, so the first change in this phase is
								// at 143 (variant 5), then at 147 (variant 3).
								int elapsed = stateTimer - 139;
								if (elapsed % 4 == 0)
								{
									if (elapsed / 4 % 2 == 0)
									{
										entry[3] = 4;
										entry[2] = 3;
									}
									else if (elapsed / 4 % 2 == 1)
									{
										entry[3] = 4;
										entry[2] = 5;
									}
								}
							}
							else if (stateTimer <= 200)
							{
								// At 182 the variant becomes 5, at 184 it becomes 3, and so on
								// through 200.
								int elapsed = stateTimer - 180;
								if (elapsed % 2 == 0)
								{
									if (elapsed / 2 % 2 == 0)
									{
										entry[3] = 4;
										entry[2] = 3;
									}
									else if (elapsed / 2 % 2 == 1)
									{
										entry[3] = 4;
										entry[2] = 5;
									}
								}
							}
							else
							{
								if (lost)
								{
									entry[2] = 3;
								}
								else
								{
									entry[2] = 5;
								}
								entry[3] = 4;
							}
						}
						if (stateTimer >= 214)
						{
							if (lost)
							{
								entry[2] = 3;
								if (stateTimer >= 214 && stateTimer < 224)
									entry[3] = 4;
								else
									entry[3] = 5;
							}
							else
							{
								if (stateTimer >= 214 && stateTimer < 222)
								{
									entry[2] = 3;
									entry[3] = 4;
								}
								else if (stateTimer >= 222 && stateTimer < 224)
								{
									entry[2] = 5;
									entry[3] = 4;
								}
								else if (stateTimer >= 224 && stateTimer < 226)
								{
									entry[2] = 5;
									entry[3] = 5;
								}
								else
								{
									entry[2] = 5;
									entry[3] = 6;
								}
							}
						}
					}
					// At 234 the final pose set from 214 has shown for 20 ticks.
					int threshold = mode == 2 && crop.recordKey == -1 ? 234 : 84;
					if (stateTimer >= threshold)
					{
						// Flagged: state 7. Unflagged: mode 2 goes straight to the rise in state
						// 10, and other modes walk on in state 13 to the type-6 entry.
						if (BitUtil.isSet(entry[4], 1))
							setState(7);
						else
						{
							if (mode == 2)
							{
								setState(10);
							}
							else
							{
								setState(13);
							}
							entry[4] |= 2;
						}
					}
				}
			}
			else if (state == 5)
			{
				// scrollX reaches -240 (one strip width) at tick 20, the same tick that returns
				// the unit to walking.
				if (stateTimer >= 10)
				{
					flip = 1;
					scrollX = -24 * (stateTimer - 10);
				}
				if (stateTimer >= 20)
				{
					// setState zeroes the timer, so 12 must be set after it; walking resumes on
					// frame 12, the pose draw shows during state 5.
					setState(1);
					stateTimer = 12;
				}
			}
			else if (state == 7)
			{
				if (stateTimer >= 40)
				{
					setState(10);
				}
			}
			else if (state == 9)
			{
				// From 39, twenty ticks take jumpOffset to -1, which is clamped to 0.
				jumpOffset -= 2;
				if (jumpOffset < 0)
				{
					jumpOffset = 0;
					setState(0);
				}
			}
			else if (state == 10 && stateTimer >= 30)
			{
				jumpOffset += 2;
				if (jumpOffset > 39)
				{
					jumpOffset = 39;
					setState(12);
				}
			}
		}
	}

	/**
	 * Zeroing the timer makes every threshold relative to entering the new state.
	 */
	public final void setState(int newState)
	{
		state = newState;
		stateTimer = 0;
	}

	/**
	 * Reads the fields in exactly the order save writes them. Entries are appended to the existing
	 * frames and effects, so load into a freshly built Character. staff, crop and costume are
	 * stored as indices into game.visitors, game.players and game.tileMap.objects.
	 */
	public final void load(InputStream stream) throws IOException
	{
		short staffIdx = StreamUtil.readShort(stream);
		staff = (UnitController)game.visitors.elementAt(staffIdx);
		short cropIdx = StreamUtil.readShort(stream);
		crop = game.players[cropIdx];
		short costumeIdx = StreamUtil.readShort(stream);
		costume = (GridCell)game.tileMap.objects.elementAt(costumeIdx);
		lost = StreamUtil.readBoolean(stream);
		animTick = StreamUtil.readInt(stream);
		posX = StreamUtil.readInt(stream);
		scrollX = StreamUtil.readInt(stream);
		jumpOffset = StreamUtil.readInt(stream);
		// Each array is preceded by a one-byte length, read back as a signed byte, so an array
		// must hold at most 127 values to read back intact.
		short frameCount = StreamUtil.readShort(stream);
		for (int frameIdx = 0; frameIdx < frameCount; frameIdx++)
		{
			byte len = StreamUtil.readBytes(stream, 1)[0];
			int[] values = new int[len];
			for (int valIdx = 0; valIdx < len; valIdx++)
			{
				values[valIdx] = StreamUtil.readInt(stream);
			}
			frames.addElement(values);
		}
		stateTimer = StreamUtil.readInt(stream);
		state = StreamUtil.readInt(stream);
		flip = StreamUtil.readInt(stream);
		mode = StreamUtil.readInt(stream);
		combo = StreamUtil.readShort(stream);
		short effectCount = StreamUtil.readShort(stream);
		for (int effIdx = 0; effIdx < effectCount; effIdx++)
		{
			byte len = StreamUtil.readBytes(stream, 1)[0];
			int[] values = new int[len];
			for (int valIdx = 0; valIdx < len; valIdx++)
			{
				values[valIdx] = StreamUtil.readInt(stream);
			}
			effects.addElement(values);
		}
	}

	/**
	 * staff and costume must be in game.visitors and game.tileMap.objects, or indexOf writes -1.
	 * crop.index must equal the player's slot in game.players. combo is stored as a short.
	 */
	public final void save(OutputStream stream) throws IOException
	{
		StreamUtil.writeShort(stream, (short)game.visitors.indexOf(staff));
		StreamUtil.writeShort(stream, (short)crop.index);
		StreamUtil.writeShort(stream, (short)game.tileMap.objects.indexOf(costume));
		StreamUtil.writeBoolean(stream, lost);
		StreamUtil.writeInt(stream, animTick);
		StreamUtil.writeInt(stream, posX);
		StreamUtil.writeInt(stream, scrollX);
		StreamUtil.writeInt(stream, jumpOffset);
		StreamUtil.writeShort(stream, (short)frames.size());
		for (int frameIdx = 0; frameIdx < frames.size(); frameIdx++)
		{
			int[] values = (int[])frames.elementAt(frameIdx);
			stream.write((byte)values.length);
			for (int valIdx = 0; valIdx < values.length; valIdx++)
			{
				StreamUtil.writeInt(stream, values[valIdx]);
			}
		}
		StreamUtil.writeInt(stream, stateTimer);
		StreamUtil.writeInt(stream, state);
		StreamUtil.writeInt(stream, flip);
		StreamUtil.writeInt(stream, mode);
		StreamUtil.writeShort(stream, (short)combo);
		StreamUtil.writeShort(stream, (short)effects.size());
		for (int effIdx = 0; effIdx < effects.size(); effIdx++)
		{
			int[] values = (int[])effects.elementAt(effIdx);
			stream.write((byte)values.length);
			for (int valIdx = 0; valIdx < values.length; valIdx++)
			{
				StreamUtil.writeInt(stream, values[valIdx]);
			}
		}
	}

	public final void draw(Graphics canvas, int viewX, int y, int width)
	{
		if (state != 11 && state != 12)
		{
			int drawY = y + jumpOffset;
			// The clip ends at y while the scene is drawn at y + jumpOffset, so jumpOffset moves
			// the scene relative to that edge.
			canvas.setClip((float)viewX, 0.0F, (float)width, (float)y);
			int lo = 0, hi = 1;
			if (flip == 1)
			{
				lo = 2;
				hi = 3;
			}
			// Centres the 240-pixel strip: with width 320, baseX is viewX + 40, and extra tiles
			// fill any gap left or right.
			int baseX = viewX + (width - 240) / 2;
			int camX;
			if (state == 5)
			{
				// The old layers 0/1 are drawn at camX and the new layers 2/3 at camX + 240. At
				// scrollX -240 the new strip sits at baseX, where the other branch draws layers
				// 2/3 once flip is 1.
				camX = baseX + scrollX;
				game.fieldSprites.parts[30].draw(canvas, camX, drawY, game.fieldSprites.images, 0);
				game.fieldSprites.parts[30].draw(canvas, camX, drawY, game.fieldSprites.images, 1);
				if (camX > viewX)
				{
					game.fieldSprites.parts[30].draw(canvas, camX - 240, drawY, game.fieldSprites.images, 0);
					game.fieldSprites.parts[30].draw(canvas, camX - 240, drawY, game.fieldSprites.images, 1);
				}
				game.fieldSprites.parts[30].draw(canvas, camX + 240, drawY, game.fieldSprites.images, 2);
				game.fieldSprites.parts[30].draw(canvas, camX + 240, drawY, game.fieldSprites.images, 3);
				if (camX + 240 < viewX + width)
				{
					if (camX < viewX)
					{
						game.fieldSprites.parts[30].draw(canvas, camX + 240, drawY, game.fieldSprites.images, 2);
						game.fieldSprites.parts[30].draw(canvas, camX + 240, drawY, game.fieldSprites.images, 3);
					}
					else
					{
						game.fieldSprites.parts[30].draw(canvas, camX + 240, drawY, game.fieldSprites.images, 0);
						game.fieldSprites.parts[30].draw(canvas, camX + 240, drawY, game.fieldSprites.images, 1);
					}
				}
				canvas.setBlend(1, 92, 255);
				game.fieldSprites.parts[30].draw(canvas, camX + 240, drawY, game.fieldSprites.images, 4);
				canvas.setBlend(0, 255, 0);
			}
			else
			{
				game.fieldSprites.parts[30].draw(canvas, baseX, drawY, game.fieldSprites.images, lo);
				game.fieldSprites.parts[30].draw(canvas, baseX, drawY, game.fieldSprites.images, hi);
				if (baseX > viewX)
				{
					game.fieldSprites.parts[30].draw(canvas, baseX - 240, drawY, game.fieldSprites.images, lo);
					game.fieldSprites.parts[30].draw(canvas, baseX - 240, drawY, game.fieldSprites.images, hi);
				}
				if (baseX + 240 < viewX + width)
				{
					game.fieldSprites.parts[30].draw(canvas, baseX + 240, drawY, game.fieldSprites.images, lo);
					game.fieldSprites.parts[30].draw(canvas, baseX + 240, drawY, game.fieldSprites.images, hi);
				}
				if (flip == 1)
				{
					canvas.setBlend(1, 92, 255);
					game.fieldSprites.parts[30].draw(canvas, baseX, drawY, game.fieldSprites.images, 4);
					canvas.setBlend(0, 255, 0);
				}
				// camX includes scrollX, so after the scroll all entries and the unit stay drawn
				// 240 pixels left.
				camX = scrollX + baseX;
			}
			for (int idx = 0; idx < frames.size(); idx++)
			{
				int[] entry = (int[])frames.elementAt(idx);
				if (entry[0] != 3)
				{
					if (entry[0] == 0 || entry[0] == 5)
					{
						if (crop.recordKey == -1)
						{
							// Variant v selects sprite 31 + v, from 31 for variant 0 up to 36 for
							// variant 5.
							int spriteId = 31;
							if (entry[2] == 1)
								spriteId = 32;
							if (entry[2] == 2)
								spriteId = 33;
							if (entry[2] == 3)
								spriteId = 34;
							if (entry[2] == 4)
								spriteId = 35;
							if (entry[2] == 5)
								spriteId = 36;
							game.fieldSprites.parts[spriteId].draw(canvas, entry[1] + camX, drawY, game.fieldSprites.images, entry[3]);
							// Every effect is drawn over each stop. Scale percent is eased from
							// start to end over the scale ticks, with effT = 20 minus the
							// remaining ticks; cells with image -1 are skipped.
							for (int effIdx = 0; effIdx < effects.size(); effIdx++)
							{
								int[] effect = (int[])effects.elementAt(effIdx);
								int effType = effect[0];
								int effFrame = effect[1];
								int scaleFrom = effect[2];
								int scaleTo = effect[3];
								int scaleTicks = effect[4];
								int effT = 20 - effect[5];
								int scaleX = Easing.interpolate(scaleFrom, scaleTo, scaleTicks, effT, 80);
								int scaleY = Easing.interpolate(scaleFrom, scaleTo, scaleTicks, effT, 80);
								int[][] cells = game.fieldSprites.parts[effType].getFrameParts(effFrame);
								for (int ci = 0; ci < cells.length; ci++)
								{
									int[] cell = cells[ci];
									if (cell[1] == -1)
										continue;
									Image region = game.fieldSprites.images[cell[1]];
									int dw = cell[4] * scaleX / 100;
									int dh = cell[5] * scaleY / 100;
									int alpha = Easing.interpolate(0, 128, 18, effT, 80);
									canvas.setBlend(1, alpha, 255 - alpha);
									// dx centres the scaled cell and dy keeps its bottom edge
									// fixed. Example: a 20x20 cell at 160% gives dw = dh = 32, dx
									// = -6 and dy = -12, so it grows upward.
									int dx = (cell[4] - dw) / 2;
									int dy = (cell[5] - dh) / 1;
									canvas.drawRegion(region, dx + (entry[1] + camX + cell[6]), dy + (cell[7] + drawY), dw, dh, cell[2], cell[3], cell[4], cell[5]);
									canvas.setBlend(0, 255, 0);
								}
							}
						}
						else
						{
							Villager villager = crop.getAnimal();
							game.drawSpriteParts(canvas, entry[1] + camX + 8, drawY - 9, 54, 0, villager.offsetY, villager.charm, villager.intellect, -1, -1);
							int yShift;
							if (villager.stage == 3 || villager.stage == 4 || villager.stage == 5)
								yShift = -6;
							else
								yShift = 0;
							if ((state == 7 || state == 10) && BitUtil.isSet(entry[4], 1))
							{
								// animTick / 10 % 2 bobs the icon by one pixel every 10
								// frames. Body types 3 to 5 lift it 6 more pixels.
								game.sprites.parts[61].draw(canvas, entry[1] + camX - 4, yShift + (drawY - 46) + game.animTick / 10 % 2, game.sprites.images, 2);
							}
							else if (BitUtil.isSet(entry[4], 2))
							{
								game.sprites.parts[61].draw(canvas, entry[1] + camX - 4, yShift + (drawY - 46) + game.animTick / 10 % 2, game.sprites.images, 1);
							}
						}
					}
					else if (entry[0] == 4)
					{
						// Type 4 appears only after the scroll has set flip to 1.
						if (flip == 1)
						{
							game.sprites.parts[95].draw(canvas, entry[1] + camX, drawY - 6, game.sprites.images, animTick % game.sprites.parts[95].getFrameCount());
						}
					}
				}
			}
			// Picks the unit's sprite sheet, frame, variant and overlay from the state; states
			// without a branch use sheet 21 frame 0.
			int sheet = 21;
			int animFrame = 0;
			int variant;
			int overlay = -1;
			if (state == 1)
			{
				sheet = 1;
				animFrame = stateTimer % game.sprites.parts[1].getFrameCount();
				variant = -1;
			}
			else if (state == 13)
			{
				sheet = 1;
				animFrame = stateTimer % game.sprites.parts[1].getFrameCount();
				variant = 2;
			}
			else if (state == 5)
			{
				sheet = 1;
				animFrame = 12 % game.sprites.parts[1].getFrameCount();
				variant = -1;
			}
			else if (state == 2 || state == 6)
			{
				sheet = 21;
				animFrame = stateTimer;
				// At a stop the frame follows stateTimer and holds on part 43's last frame.
				if (animFrame >= game.sprites.parts[43].getFrameCount())
				{
					animFrame = game.sprites.parts[43].getFrameCount() - 1;
				}
				if (crop.recordKey != -1)
				{
					sheet = 51;
					animFrame = stateTimer % game.sprites.parts[51].getFrameCount();
				}
				else
				{
					sheet = 43;
				}
				if (mode == 2 && crop.recordKey == -1 && stateTimer >= 150 && stateTimer < 220 && state == 6)
				{
					// In the mode-2 finale, sheet 51 cycles at 5 frames per tick up to 180 and 10
					// per tick up to 199, then holds frame 0 until 220.
					if (stateTimer > 180)
						animFrame = stateTimer < 200 ? stateTimer * 10 % game.sprites.parts[51].getFrameCount() : 0;
					else
						animFrame = stateTimer * 5 % game.sprites.parts[51].getFrameCount();
					sheet = 51;
					variant = 0;
				}
				else
				{
					variant = -1;
				}
				int[] target = frameAt(this.posX);
				// At stops with variant 0 or 3, part 60 plays frames 0 to 11 during ticks 52 to
				// 63.
				if (target != null && target[0] == 0 && (target[2] == 0 || target[2] == 3) && stateTimer >= 52 && stateTimer < 64)
				{
					game.sprites.parts[60].draw(canvas, this.posX + camX + 20, drawY - 28, game.sprites.images, stateTimer - 52);
				}
				if (mode == 2 && crop.recordKey == -1 && stateTimer >= 220 && state == 6 && lost && stateTimer >= 220 && stateTimer < 232)
				{
					game.sprites.parts[60].draw(canvas, this.posX + camX + 20, drawY - 28, game.sprites.images, stateTimer - 220);
				}
			}
			else if (state == 7)
			{
				sheet = 44;
				animFrame = stateTimer % game.sprites.parts[44].getFrameCount();
				overlay = 0;
				variant = 0;
			}
			else if (state == 10 && lost)
			{
				variant = 2;
			}
			else
			{
				variant = -1;
			}
			// The unit is drawn with the staff member's villager appearance values.
			Villager villager = staff.getVillager();
			game.drawSpriteParts(canvas, this.posX + camX, drawY - 6, sheet, animFrame, villager.offsetY, villager.charm, villager.intellect, variant, overlay);
			if (combo > 0)
			{
				int labelX = camX + this.posX;
				int labelY = drawY - 34;
				// The label's vertical shake is eased over the ticks from 10 onward, when combo is
				// set.
				int shake = 0 - Easing.interpolate(0, 10, 10, stateTimer - 10, 2);
				game.drawHeaderFrame(canvas, labelX - 18, labelY + 4 + shake - 6);
				game.drawNumber(canvas, GameState.numberFont, combo, labelX, labelY + 4 + shake);
			}
			// The icon bobs by one pixel every 10 ticks of animTick.
			if (state == 7)
			{
				game.sprites.parts[19].draw(canvas, this.posX + camX, drawY - 34 + animTick / 10 % 2, game.sprites.images, 0);
			}
			else if ((state == 10 || state == 13) && lost)
			{
				game.drawSprite(canvas, this.posX + camX, drawY - 34 + animTick / 10 % 2, 91, 0);
			}
			canvas.resetClip();
		}
	}

	public final void onMaxIncreased()
	{
		Plot plot = game.findPlotFor(crop);
		if (mode == 1)
		{
			int limit = GameState.countLimit(crop);
			// Adds 3 to this plot's max count, capped at GameState.countLimit for the player.
			// Only mode 1 has any effect.
			game.plotMaxCounts[plot.index] = GameState.min(game.plotMaxCounts[plot.index] + 3, limit);
			StringUtil.format("<0>", plot.name);
			game.startTask(30, plot.name, new int[]{staff.unitId});
			game.addMessage(0, StringUtil.format(TextUtil.convert("<0>の最大数が3個増えました"), plot.name));
		}
	}

	public final void recordScore()
	{
		// Example: the first call sees counter 0 and starts task 56; the second sees 1, starts 56,
		// and after raising the counter to 2 starts 106 if that slot is empty. Task 56 runs on the
		// first six calls only.
		game.startTask(33, staff.getName() + "\t" + crop.name, new int[]{staff.unitId});
		if (game.slotData.values[33] <= 5)
		{
			game.startTask(56, null, null);
		}
		game.slotData.values[33] = GameState.clamp(game.slotData.values[33] + 1, 0, Integer.MAX_VALUE);
		if (game.slotData.values[33] == 2 && !game.isSlotFilled(106))
		{
			game.startTask(106, null, null);
		}
	}

	/**
	 * Only state 11 counts as not alive; state 12 is alive but not drawn.
	 */
	public final boolean isAlive()
	{
		return state != 11;
	}
}
