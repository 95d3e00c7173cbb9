package app.game;

import app.farm.FarmScreen;
import game.model.Plot;
import game.model.Player;
import game.model.Villager;
import game.unit.Cell;
import game.unit.FarmPlot;
import game.unit.GridCell;
import game.unit.TileMap;
import game.unit.UnitController;
import java.util.Vector;
import ralrarex.android.easing.Easing;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.SpriteData;
import ralrarex.android.util.SaveData;

// Part of the game state class. This part holds the static colour and text constants,
// the layer fields, and the method that paints each layer's entries onto the map in a loop.
// clamp(int value, int min, int max) and most drawing helpers called here are declared in
// other parts of the class.
public final class GameState {

	public static final int colorDark = Graphics.rgb(79, 79, 79),
			colorGray = Graphics.rgb(143, 143, 143),
			colorRed = Graphics.rgb(234, 52, 52);

	public static final String strGreater = String.valueOf('>'),
			AT_SIGN = String.valueOf('@');

	/** Replacement frame indexes for finished buildings; assigned in another part. */
	public static final int[] altFrameIndex;

	public int params[] = new int[16];

	public SpriteSet sprites;

	public SpriteSet bottomPanel;

	public SaveData slotData;

	public TileMap tileMap;

	public SpriteSet dialogBox;
	public SpriteSet enemySprites;
	public int animTick;

	public Villager[] villagers;

	public Vector visitors;

	public boolean dirty;

	public FarmScreen farmScreen;
	public Plot[] plots = new Plot[0];
	private int[] recordCounts;

	private int[][][] records;

	/**
	 * Removes a unit from the unit list and clears it from the screen's selection and focus.
	 */
	public final void removeUnit(UnitController unit) {
		// Selection and focus are cleared before removal so the screen keeps no reference to a
		// unit that is no longer listed.
		if (farmScreen.selectedUnit == unit) {
			farmScreen.selectedUnit = null;
			farmScreen.selecting = false;
		}
		if (farmScreen.focusUnit == unit) {
			farmScreen.focusUnit = null;
			farmScreen.setFocusMode(0);
		}
		// Units after this one shift down by one position, so layer entries that hold positions
		// into visitors no longer point at the same unit.
		visitors.removeElement(unit);
	}

	public final void showText(String s, int i) {
		addMessage(5, s, 0, i);
	}


	public final void paintLayer(Graphics g, int lidx, int tileMask) {

		if (g.getBlendMode() != 0 || g.getAlpha() != 255) {
			int ff[] = slotData.values;
		}


		// Only layer 1 clips building frames to the area below their base line.
		boolean drawSt = lidx == 1;
		int n = recordCounts[lidx];
		int gi[][] = records[lidx];

		// In these map modes every building gets its tile icon, not only type 7 buildings that
		// still have health.
		boolean __attr_debug =
				farmScreen.mode == 1 || farmScreen.mode == 4
				|| farmScreen.mode == 6
				|| farmScreen.mode == 5
				|| farmScreen.mode == 2;

		for (int i = 0; i < n; i++) {

			int g2[] = gi[i];

			// entry layout: [0] type, [1] source index, [3] frame, [4] sub frame,
			// [5] x, [6] y, [7] flags, [8] effect, [9] alpha
			boolean tend = (g2[7] & 0x10) != 0;

			int type = g2[0];

			// A failing entry is printed and skipped, so the rest of the layer still draws.
			try {

				switch (type) {
				case 0:
					// Bit 1 << type of tileMask decides whether entries of that type are drawn in
					// this pass.
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type))
						drawPanelFrame(g, g2[5], g2[6], g2[4]);

					break;

				case 1:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						// g2[1] is a position in visitors, so it is only valid while the unit list
						// is unchanged.
						UnitController uc = (UnitController) visitors
								.elementAt(g2[1]);
						uc.getVillager();

					    // With flag 0x10 set, the entry draws with alpha g2[9] and is restored to
					    // 255 afterwards.
					    if (tend)
					        g.setBlend(0, g2[9], 0);

						uc.draw(g, g2[5], g2[6], g2[3],
								g2[4]);

					    if (tend)
					        g.setBlend(0, 255, 0);

					}
					break;

				case 2:

					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						// g2[1] packs three values as sc * 10000 + y * 100 + state. For example,
						// 30512 gives sc 3, y 5 and state 12. Since tiles is indexed [y][state],
						// both y and state must stay below 100.
						int state = g2[1] % 100;
						int y = g2[1] % 10000 / 100;
						int sc = g2[1] / 10000;
						SpriteSet layout = dialogBox;
						if (plots[sc].rate == 1)
							layout = enemySprites;
						// For -1, integer division truncates toward zero, so sc is 0 and plots[0]
						// still chooses the layout. This path takes its frame from g2[3] % 100 and
						// returns before any tend blending is applied.
						if (g2[1] == -1) {
							if (g2[8] == -1) {
								SpriteData path = layout.parts[g2[3] % 100];

								path.draw(g, g2[5], g2[6], layout.images, g2[4]);
							} else {
								SpriteData path = layout.parts[g2[3] % 100];

								path.drawWithEffect(g, g2[5], g2[6], layout.images, g2[4], g2[8]);
							}
							break;
						}
					    if (tend)
					        g.setBlend(0, g2[9], 0);

							SpriteData path = layout.parts[g2[3]];
							if (drawSt) {
								int b = g2[6] + 15;
								float w = farmScreen.getWidth();
								float h = farmScreen.getHeight() + 25 - b;
								g.clipRect(0.0F, b, w, h);
								path.draw(g, g2[5], g2[6], layout.images,
										g2[4]);
								g.resetClip();
							} else {
								int b = g2[6] + 15;
								Cell c = tileMap.tiles[y][state];
								if (plots[sc].buildingId == -1 || c.building == null) {
									g.clipRect(0.0F, 0.0F, farmScreen.getWidth(), b);
									path.draw(g, g2[5], g2[6],
											layout.images, g2[4]);
									g.resetClip();
								} else {
									// finished buildings use their replacement frame
									if (c.building.getBuildMode() == 1) {
										// Only frames below altFrameIndex.length have a
										// replacement; higher frames keep their own path.
										if (g2[3] < altFrameIndex.length) {
											path = layout.parts[altFrameIndex[g2[3]]];
										}
									}


									path.draw(g, g2[5], g2[6],
											layout.images, g2[4]);

									Player t = c.building.tile;
									if (t.type == Player.TYPE_FACILITY) {
										GridCell h = c.getUnit();
										if (h != null
												&& h.owner.kind == 0) {
											int st = c.getStatus();
											// The three overlays are drawn only for status 3 on a
											// facility whose unit has owner kind 0, and each is
											// skipped when its overlay index is -1.
											if (st == 3) {
												if (t.cost != -1)
													dialogBox.parts[17].draw(g,
															g2[5],
															g2[6],
															layout.images, t.cost);
											}
											if (st == 3) {
												if (t.growthDays != -1)
													dialogBox.parts[9].draw(g,
															g2[5],
															g2[6],
															layout.images, t.growthDays);
											}
											if (st == 3) {
												if (t.sellDays != -1)
													dialogBox.parts[19].draw(g,
															g2[5],
															g2[6],
															layout.images, t.sellDays);
											}

											if ((c.building.type == 7
													&& c.building.getHealth() > 0)
													|| __attr_debug) {

												// animTick / 10 % 2 lifts the icon by one pixel on
												// alternate runs of 10 ticks: ticks 0 to 9 give 0,
												// ticks 10 to 19 give 1.
												drawPlayerIcon(
														g,
														g2[5],
														g2[6]
																- animTick / 10
																% 2, t);
											}
										} else if (__attr_debug) {
											drawPlayerIcon(
													g,
													g2[5],
													g2[6]
															- animTick / 10 % 2,
													t);
										}
									} else if ((c.building.type == 7
											&& c.building.getHealth() > 0)
											|| __attr_debug) {
										drawPlayerIcon(
												g,
												g2[5],
												g2[6]
														- animTick / 10 % 2, t);
									}
								}

							}

						    if (tend)
						        g.setBlend(0, 255, 0);
					}
					break;

				case 3:

					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

					    if (tend)
					        g.setBlend(0, g2[9], 0);

						if (g2[8] == -1) {
							bottomPanel.parts[g2[3]].draw(g, g2[5],
									g2[6], bottomPanel.images,
									g2[4]);
						} else {
							bottomPanel.parts[g2[3]].drawWithEffect(g, g2[5],
									g2[6], bottomPanel.images,
									g2[4], g2[8]);
						}

					    if (tend)
					        g.setBlend(0, 255, 0);
					}
					break;

				case 4:

					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

					    if (tend)
					        g.setBlend(0, g2[9], 0);

						sprites.parts[g2[3]].draw(g, g2[5], g2[6],
								sprites.images, g2[4]);

					    if (tend)
					        g.setBlend(0, 255, 0);

					}

					break;

				case 5:

					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)
							&& g2[1] != -1) {

						int x = g2[5];
						int y = g2[6];
						int frIdx = g2[3];
						int ii = g2[4];

						if (dirty) {
							SpriteSet layout = dialogBox;

							// The glow appears only once slotData.values[15] reaches 17. Alpha is
							// clamp(v - 17, 0, 3) * 255 / 3, so 17 gives 0, 18 gives 85, 19 gives
							// 170, and 20 or more gives 255.
							if (slotData.values[15] >= 17) {
								int index = frIdx;
								SpriteData path = layout.parts[index];

								int hbox[] = path
										.getPart(ii, 0);
								// Only a part with hbox[1] == -1 and a nonzero hbox[4] gets the
								// glow, centred at the part's offset hbox[6], hbox[7] from the
								// entry.
								if (hbox[1] == -1
										&& hbox[4] != 0) {
									int ox = hbox[6] + x;
									int oy = hbox[7] + y;
									// glow fades in as slotData.values[15] rises from 17 to 20
									g.setBlend(
											1,
											clamp(
													(clamp(slotData.values[15] - 17, 0, 3) * 255) / 3,
													0, 255),
											0xff);
									// Five ovals share the centre ox, oy, with radii 3, 4, 6, 10
									// and 12, painted smallest first and darker toward the
									// outside.
									g.setColor(Graphics.rgb(0x30, 0x30, 0x20));
									g.fillOval(ox - 3, oy - 3, 6.0F, 6.0F);
									g.setColor(Graphics.rgb(0x20, 0x20, 0x18));
									g.fillOval(ox - 4, oy - 4, 8.0F, 8.0F);
									g.setColor(Graphics.rgb(0x18, 0x18, 0x12));
									g.fillOval(ox - 6, oy - 6, 12.0F, 12.0F);
									g.setColor(Graphics.rgb(0x18, 0x18, 0x12));
									g.fillOval(ox - 10, oy - 10, 20.0F, 20.0F);
									g.setColor(Graphics.rgb(0x0c, 0x0c, 0x08));
									g.fillOval(ox - 12, oy - 12, 24.0F, 24.0F);
                                    // The blend must be reset here, or the glow mode would carry
                                    // over to every later entry.
                                    g.setBlend(0, 255, 0);
								}
							}
						}

					}

					break;

				case 6:

					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {


						UnitController uc = (UnitController) visitors
								.elementAt(g2[1]);
						uc.getVillager();

						sprites.parts[116].draw(g, g2[5], g2[6] + 4,
								sprites.images,
								sprites.parts[116].getFrameCount() - 1);

						drawFrame(g, g2[5] - 18 - 2,
								g2[6] - 44 - 1, uc.rank);

						drawLabel(
								g,
								20,
								"",
								uc.getRankName(uc.rank),
								"",
								g2[5] + 8,
								g2[6] - 57 + 15 - 1,
								2);

						if (uc.value > 0)
							drawNumberWithSuffix(g, 21,
									uc.value,
									"",
									g2[5] + 24,
									g2[6] - 57 + 15 - 1, 1);
					}

					break;

				case 7:

					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						UnitController uc = (UnitController) visitors
								.elementAt(g2[1]);

						int dr = g2[4];
						int offs = 0;

						// the number rises over five steps, then falls back
						if (dr < 5) {
							offs = Easing.interpolate(0, 6, 5, dr, 2);
						} else {
							offs = Easing.interpolate(6, 0,
									5, dr -= 5, 2);
						}

						offs = 0 - offs;

						drawHeaderFrame(
								g,
								g2[5] - 18,
								g2[6] - 42);

						if (uc.value != 0)
							drawNumberWithSuffix(
									g,
									21,
									uc.value,
									"",
									g2[5],
									g2[6] - 37
											+ offs, 1);

					}

					break;

				case 8:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						UnitController uc = (UnitController) visitors
								.elementAt(g2[1]);

						drawSprite(g, g2[5] - 8,
								g2[6], uc.status, uc.getStatusFrame());

					}
					break;

				case 9:
				case 11:
				case 25:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						UnitController uc = (UnitController) visitors
								.elementAt(g2[1]);

						Villager v = uc.getVillager();
						// Type 9 shows the villager's percent; types 11 and 25 always show a full
						// meter. The number uses style 1 for type 11 and style 2 for the other
						// two.
						if (type == 9) {

							drawProgress(
									g,
									g2[5],
									g2[6] - 28, v.percent);

						} else {
							drawProgress(
									g,
									g2[5],
									g2[6] - 28, 100);
						}
						if (uc.value != 0)
							if (type == 11) {
								drawNumberWithSuffix(g, 21, uc.value, "",
										g2[5], g2[6] - 38, 1);
							} else {
								drawNumberWithSuffix(g, 21,
										uc.value,
										"",
										g2[5],
										g2[6] - 38, 2);
							}
					}
					break;

				case 10:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						int sz = g2[1] / 10000;
						SpriteSet layout = dialogBox;
						if (plots[sz].rate == 1)
							layout = enemySprites;
						SpriteData path = layout.parts[g2[3]];
						path.draw(g, g2[5], g2[6],
								layout.images, g2[4]);
					}
					break;

				case 12:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						// Alpha 0xff needs no blend change, but the blend is always reset after
						// drawing.
						if (g2[9] != 0xff)
					        g.setBlend(1, 255, g2[9]);

						tileMap.markers.elementAt(g2[1]);

						g.setColor(colorRed);

						fillBar(g, g2[5] - 8, g2[6], g2[4] + 8);

						sprites.parts[123].draw(g,
								g2[5], g2[6] + 14, sprites.images,
								2);

						g.setBlend(0, 255, 0);

					}
					break;

				case 13:

					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						if (g2[9] != 0xff)

					        g.setBlend(1, 255, g2[9]);
						int amount = g2[3];
						sprites.parts[70].draw(g,
								g2[5], g2[6], sprites.images, 1);
						FarmPlot rc = (FarmPlot) tileMap.markers
								.elementAt(g2[1]);

						int signAt = 22;

						// A negative amount uses number style 22, otherwise 21. An amount of 0
						// draws only the total from the plot.
						if (amount < 0) {
							signAt = 22;
						} else {
							signAt = 21;
						}
						drawNumber(g, 20,
								(long) rc.getAmount(), g2[5]+4, g2[6]+4);
						if (amount != 0)
							drawNumberWithSuffix(g, signAt, amount, "",
									g2[5]+32, g2[6]+4, 1);

						g.setBlend(0, 255, 0);
					}
					break;

				case 14:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						if (g2[9] != 0xff)

					        g.setBlend(1, 255, g2[9]);
						fillBar(g, g2[5] - 8, g2[6], 5);
						sprites.parts[123].draw(g,
								g2[5], g2[6] + 14, sprites.images,
								2);

						g.setBlend(0, 255, 0);
					}
					break;

				case 15:
				case 16:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						int sc = g2[1] / 10000;
						SpriteSet layout = dialogBox;
						if (plots[sc].rate == 1)
							layout = enemySprites;
						SpriteData path = layout.parts[g2[3]];

					    if (tend)
					        g.setBlend(0, g2[9], 0);

						path.draw(g, g2[5], g2[6],
								layout.images, g2[4]);

					    if (tend)
					        g.setBlend(0, 255, 0);
					}
					break;

				case 17:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						// g2[1] packs max * 10000 + cur, so cur must stay below 10000. For
						// example, 40003 gives max 4 and cur 3.
						int max = g2[1] / 10000;
						int cur = g2[1] % 10000;
						if (g2[3] == 115) {
							drawBar(g, g2[5], g2[6], cur, max, g2[4]);
							break;
						}
						if (g2[3] == 55) {
							drawGaugeAlt(g, g2[5], g2[6], cur, max, g2[4]);
							break;
						}
						int x = g2[5];
						int y = g2[6];
						sprites.draw(g, x, y, 68, 0);
						// fill each part of the meter from the bottom up by cur / max
						int parts[][] = sprites.parts[67].getFrameParts(0);
						for (int j = 0; j < parts.length; j++) {
							int part[] = parts[j];
							int pw = part[4];
							// max must be nonzero, because this division runs before the cur >=
							// max check. Example: part height 20, cur 3, max 4 gives ph 15 and
							// skip 5, so only the bottom 15 rows are drawn. Once cur reaches max,
							// the part is filled to its full height.
							int ph = part[5] * cur / max;
							if (cur >= max)
								ph = part[5];
							int skip = part[5] - ph;
							if (ph > 0)
								g.drawRegion(sprites.images[part[1]], part[6] + x,
										part[7] + y + skip, part[2], skip + part[3],
										pw, ph);
						}
						drawIcon(g, g2[5] - 3, g2[6] - 3, 62, 0, 0, -1,
								villagers[g2[4]].icon);
					}
					break;

				case 18:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						Villager v = villagers[g2[1]];

					    if (tend)
					        g.setBlend(0, g2[9], 0);

						v.draw(g, g2[5], g2[6], g2[3], g2[4]);

					    if (tend)
					        g.setBlend(0, 255, 0);
					}
					break;

				case 19:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						if (g2[9] != 0xff)
					        g.setBlend(1, 255, g2[9]);

						int amount = g2[3];
						fillBar(g, g2[5] - 18, g2[6], g2[4] + 8);
						int d = 0;
						if (amount < 0)
							d = 1;
						sprites.parts[123].draw(g, g2[5], g2[6],
								sprites.images, d);

						g.setBlend(0, 255, 0);

					}
					break;

				case 20:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						if (g2[9] != 0xff)
					        g.setBlend(1, 255, g2[9]);
						final int am = g2[3];
						sprites.parts[70].draw(
								g,
								g2[5],
								g2[6],
								sprites.images,
								1);
						int signAt = 21;
						if (am < 0) {
							signAt = 22;
						}
						if (am != 0)
							drawNumberWithSuffix(g, signAt,
									am,
									strGreater,
									g2[5]+4, g2[6]+4, 1);

						g.setBlend(0, 255, 0);
					}
					break;

				case 21:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						if (g2[9] != 0xff)
					        g.setBlend(1, 255, g2[9]);
						final int am = g2[3];
						sprites.parts[70].draw(
								g,
								g2[5],
								g2[6] - 6,
								sprites.images,
								2);
						int d = 0;
						if (am < 0)
							d = 1;
						// For a negative amount the marker uses frame 1 and moves 2 pixels left.
						sprites.parts[123].draw(g,
								g2[5] - 2 + 5 + 8 - d * 2, g2[6]
										+ 4 - 8, sprites.images, d);

						g.setBlend(0, 255, 0);
					}
					break;

				case 22:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						if (g2[9] != 0xff)
					        g.setBlend(1, 255, g2[9]);
						final int am = g2[3];
						sprites.parts[70].draw(
								g,
								g2[5],
								g2[6] - 6,
								sprites.images,
								3);
						int d = 0;
						if (am < 0)
							d = 1;
						sprites.parts[123].draw(g,
								g2[5] - 2 + 5 - d * 2, g2[6]
										+ 4 - 8, sprites.images, d);

						g.setBlend(0, 255, 0);
					}
					break;

				case 23:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						if (g2[9] != 0xff)
					        g.setBlend(1, 255, g2[9]);
						final int am = g2[3];
						sprites.parts[70].draw(
								g,
								g2[5],
								g2[6] - 6,
								sprites.images,
								4);
						int d = 0;
						if (am < 0)
							d = 1;
						sprites.parts[123].draw(g,
								g2[5] - 2 + 5 - d * 2, g2[6]
										+ 4 - 8, sprites.images, d);

						g.setBlend(0, 255, 0);
					}
					break;

				case 24:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						if (g2[9] != 0xff)
					        g.setBlend(1, 255, g2[9]);
						final int am = g2[3];
						// Steps below 10 play the effect animation; from step 10 on, the amount is
						// shown with the at-sign prefix.
						if (g2[4] < 10) {
							bottomPanel.parts[27].drawWithEffect(g,
									g2[5] - 30, g2[6] + 20,
									bottomPanel.images, g2[4], 0);
						} else {
							sprites.parts[70].draw(
									g,
									g2[5],
									g2[6],
									sprites.images,
									2);
							int signAt = 21;
							if (am < 0) {
								signAt = 22;
							}
							if (am != 0)
								drawNumberWithSuffix(g, signAt,
										am,
										AT_SIGN,
										g2[5]+4, g2[6]+4, 1);
						}

						g.setBlend(0, 255, 0);
					}
					break;

				case 26:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						int sc = g2[1] / 10000;
						SpriteSet layout = dialogBox;
						if (plots[sc].rate == 1)
							layout = enemySprites;
						SpriteData path = layout.parts[g2[3]];

						// Unlike the other types, this one always switches to blend mode 1, even
						// when g2[9] is 0xff.
						g.setBlend(1, 255, g2[9]);
						path.draw(g, g2[5], g2[6],
								layout.images, g2[4]);
						g.setBlend(0, 255, 0);
					}
					break;

				case 27:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						if (g2[9] != 0xff)
					        g.setBlend(1, 255, g2[9]);
						sprites.parts[58].draw(g,
								g2[5] - 16, g2[6], sprites.images, g2[4]);
						sprites.parts[123].draw(g,
								g2[5], g2[6], sprites.images, 0);

						g.setBlend(0, 255, 0);
					}
					break;
				}
			} catch (Exception ex) {

				  ex.printStackTrace();
			}
		}
	}

	/**
	 * Draws prefix, text and suffix as digit-font cells, as drawLabeledNumber does with a number.
	 */
	public final void drawLabel(Graphics g, int font, String prefix, String text, String suffix, int x, int y, int anchor) {
		drawText(g, font, prefix + text + suffix, x, y, anchor);
	}

	/**
	 * Fills a bar w wide in the current colour; its height of 14 ends where the callers draw the
	 * marker sprite below it.
	 */
	public final void fillBar(Graphics g, int x, int y, int w) {
		g.fillRect(x, y, w, 14);
	}

	/**
	 * Draws a portrait part set as drawSpriteParts does, without the info and panel layers.
	 */
	public final void drawIcon(Graphics g, int x, int y, int spriteId, int frame, int offsetY, int mainFrame, int effectFrame) {
		drawSpriteParts(g, x, y, spriteId, frame, offsetY, mainFrame, effectFrame, -1, -1);
	}
}
