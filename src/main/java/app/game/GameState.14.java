package app.game;

import java.util.Vector;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.SaveData;
import ralrarex.android.util.Lang;
import game.unit.GridCell;
import game.unit.TileMap;
import game.unit.UnitController;
import game.model.Achievement;
import game.model.Building;
import game.model.Equipment;
import game.model.Facility;
import game.model.Player;
import game.model.Plot;
import game.model.Policy;
import game.model.Project;
import game.model.Table;

import app.farm.Main;

public final class GameState {
	public static final int colorGray = Graphics.rgb(143, 143, 143);
	public static final int colorCream = Graphics.rgb(255, 251, 240);
	public static final int colorYellow = Graphics.rgb(255, 255, 84);
	public static final int colorBlue2 = Graphics.rgb(84, 84, 255);

	public static String[] dataKeys = { "data1", "data2", "data3", "data4", "data5" };

	public static int[] dataOffsets = { 0, 3, 7, 8, 15 };

	public static final String[][] resourceFolders = { { "system", "save1", "save2", }, { "xls", "sound", "title", "com",
			"event", "num", "crop", "chip", "game", "season_chip", "map", "face", "eye", "mouth", "vehicle", "body" } };

	public static final int[] identityOrder = { 0, 1, 2, 3, 4, 5 };

	public static final int[] indexes2 = { 2, 3 };

	public static final String[] weatherNames;

	public static final int[][] moodTable;

	public static final int[][][] eventTable;

	/** クリップ範囲(座標) */
	private static int[] clipBounds;

	public SpriteSet sprites;
	public SpriteSet dialogO;
	public Player[] players;
	public Project[] projects;
	public Facility[] facilities;
	public int[] baseCounts;
	public Policy[] policies;
	public Achievement[] achievements;
	public Building[] buildings;

	public Vector visitors;
	public SpriteSet cursorPanel;
	public SpriteSet infoPanel;

	public SaveData saveRecord;
	public SaveData slotData;
	public TileMap tileMap;

	public int[] params = new int[16];
	public Vector logs = new Vector();
	public Equipment[] equipment;
	public Plot[] plots = new Plot[0];
	public Table[] tables;

	public Vector drawList = new Vector();
	public Vector updateList = new Vector();
	public int[][] monthlyStats;

	private int[] recordCounts;

	private int[][][] records;

	private int[] origin;
	private int[] offset;
	private int[] target;
	private int[] scroll;

	/** フレーム描画 */
	public final void drawFrame(Graphics canvas, int x, int y, int frame) {
		sprites.parts[63].draw(canvas, x, y, sprites.images, frame);
	}

	/** 描画(ゲージ用) */
	public final void drawGauge(Graphics canvas, int x, int y, int value, int max) {
		sprites.draw(canvas, x, y, 126, 0);
		// The fill is scaled to 0..1000. For example, value 3 and max 4 give 750, and anything at
		// or above max gives 1000. max must not be 0.
		drawFrameScaledWidth(canvas, x, y, sprites.parts[127],
				sprites.images, 1, min(value * 1000 / max, 1000));
	}

	public final int[][] getTileData(int tile) {
		// tile / 1000 picks the table and tile % 1000 the index. For example, 4012 returns
		// policies[12].effects. Values of 12000 and above return null.
		int index = tile % 1000;
		if (tile < 1000)
			return tables[index].secondary;
		else if (tile < 2000)
			return projects[index].bonuses;
		else if (tile < 3000)
			return projects[index].rewards;
		else if (tile < 4000)
			return projects[index].bonuses;
		else if (tile < 5000)
			return policies[index].effects;
		else if (tile < 6000)
			return buildings[index].altLayout;
		else if (tile < 7000)
			return equipment[index].costTable;
		else if (tile < 8000)
			return facilities[index].rates;
		else if (tile < 9000)
			return facilities[index].requirements;
		else if (tile < 10000)
			return achievements[index].rewardTable;
		else if (tile < 11000)
			return achievements[index].tierTable;
		else if (tile < 12000)
			return achievements[index].baseTable;
		return null;
	}

	/** 終了した要素を削除 */
	public final void tickEffects() {
		for (int i = logs.size() - 1; i >= 0; i--) {
			Object[] buffer = (Object[]) logs.elementAt(i);
			int[] work = (int[]) buffer[1];
			// Walks backwards so that removing an element does not skip the next one.
			if (work[3] == 100) logs.removeElementAt(i);
		}
	}

	/** 再生中の効果音を止めてから鳴らす */
	public final void playSoundExclusive(int m) {
		// Does nothing if sound m is already in state 2. Otherwise it stops every sound in
		// identityOrder that is in state 2, then plays m.
		if (dialogO.sounds[m].getState() != 2) {
			for (int i = 0; i < identityOrder.length; i++) {
				if (dialogO.sounds[identityOrder[i]].getState() == 2) {
					dialogO.sounds[identityOrder[i]].stop();
				}
			}
			SoundPlayer.getInstance().play(dialogO.sounds[m]);
		}
	}

	/** 割り込みイベント設定(19) */
	public final void queueEvent19( int i, int x, int y ) {
		int[] el = new int[6];			// 割り込みイベント情報
		el[0] = 19;					// ID
		el[1] = 0;					// 管理カウンタ
		el[2] = i;
		el[3] = x;
		el[4] = y;
		el[5] = 0;
		drawList.addElement( el );	// 登録
	}


	/** 描画(Box) */
	public final void drawBox(Graphics screen, int x, int y, int g) {
		sprites.parts[64].draw(screen, x, y, sprites.images, g);
	}

	/** 枠付きパネル描画 */
	public final void drawPanel(Graphics canvas, int x, int y, int w, int h) {
		int x2 = x + w - 1, y2 = y + h - 1;
		int sx = sprites.parts[113].getFrameInfo(0)[2];
		int sy = sprites.parts[113].getFrameInfo(0)[3];
		sprites.parts[113].draw(canvas, x, y, sprites.images, 3);
		sprites.parts[113].draw(canvas, x2 - sx + 1, y, sprites.images, 0);
		sprites.parts[113].draw(canvas, x, y2 - sy + 1, sprites.images, 2);
		sprites.parts[113].draw(canvas, x2 - sx + 1, y2 - sy + 1, sprites.images, 1);

		canvas.setColor(Graphics.rgb(246, 247, 245));
		// Two overlapping fills form a cross that leaves the four corners to the sprites.
		canvas.fillRect(x + sx, y, w - sx * 2, h);
		canvas.fillRect(x, y + sy, w, h - sy * 2);
		canvas.setColor(Graphics.rgb(123, 142, 124));
		canvas.drawLine(x + sx, y, x2 - sx, y);
		canvas.setColor(Graphics.rgb(179, 188, 179));
		canvas.drawLine(x + sx, y2 - 1, x2 - sx, y2 - 1);
		canvas.setColor(Graphics.rgb(123, 142, 124));

		canvas.drawLine(x + sx, y2, x2 - sx, y2);
		canvas.setColor(Graphics.rgb(123, 142, 124));
		canvas.drawLine(x2, y + sy, x2, y2 - sy);
		canvas.setColor(Graphics.rgb(123, 142, 124));
		canvas.drawLine(x, y + sy, x, y2 - sy);

		// Drawn last so that it sits above the fill and the border lines.
		sprites.parts[113].draw(canvas, x, y2 - sy + 1, sprites.images, 4);
	}

	/** 描画(ゲージ・ライン用) */
	public final void drawGaugeAlt(Graphics canvas, int x, int y, int value, int max, int layers) {
		sprites.draw(canvas, x, y, 56, 0);
		drawFrameScaledWidth(canvas, x, y, sprites.parts[55],
				sprites.images, layers, min(value * 1000 / max, 1000));
	}

	/** 点がクリップ範囲内にあるかを判定 */
	public final boolean containsPoint(int x, int y, int range, int px, int py) {
		int[] bounds = getClampedRect(x, y, range);
		// Both edges count as inside.
		return px >= bounds[0] && px <= bounds[2] && py >= bounds[1] && py <= bounds[3];
	}

	/** 先頭から最大2件を進め、終了した要素を削除 */
	public final void updateEffects() {
		Object[] buffer = null;
		// Only the first element is always advanced. The second one moves only when the first has
		// el[5] == 1 and has passed its end value el[2] by more than 8.
		for (int i = 0; i < logs.size() && i < 2; i++) {
			if (i > 0 && buffer == null)
				break;
			buffer = (Object[]) logs.elementAt(i);
			int[] el = (int[]) buffer[1];
			// el[4] is a countdown. The position el[0] steps by one only when the countdown
			// reaches 0.
			if (--el[4] <= 0) {
				int pos = ++el[0];
				// el[5] が 1 で終端+8 を越えた場合のみ次の要素も進める
				if (el[5] != 1 || pos <= el[2] + 8)
					buffer = null;
			} else {
				buffer = null;
			}
		}
		for (int i = logs.size() - 1; i >= 0; i--) {
			buffer = (Object[]) logs.elementAt(i);
			int[] work = (int[]) buffer[1];

			// An entry is dropped once its position is more than 16 past its end value el[2].
			if (work[0] > work[2] + 16)
				logs.removeElementAt(i);
		}
	}

	/** SE再生 */
	public final void playSound(int i) {
		SoundPlayer.getInstance().play(dialogO.sounds[i]);
	}

	/** 割り込みイベント設定(14) */
	public final void queueEvent14( int i, int x, int y ) {
		// 割り込みイベント情報
		// * [0]:ID
		// * [1]:管理カウンタ
		int[] el = new int[5];
		el[0] = 14;
		el[1] = 0;
		el[2] = i;
		el[3] = x;
		el[4] = y;
		drawList.addElement(el);
	}

	public final void drawAnimal(Graphics canvas, int x, int y, int which) {
		if (which >= 0 && which < players.length) {
			drawItemIcon(canvas, x, y, players[which]);
		}
	}

	/** 描画(ゲージ用) */
	public final void drawBar(Graphics canvas, int x, int y, int value, int max, int layers) {
		sprites.draw(canvas, x, y, 114, 0);
		drawFrameScaledWidth(canvas, x, y, sprites.parts[115],
				sprites.images, layers, min(value * 1000 / max, 1000));
	}

	/** 再生中の効果音を停止 */
	public final void stopTypeTwoSounds() {
		for (int i = 0; i < identityOrder.length; i++) {
			if (dialogO.sounds[identityOrder[i]].getState() == 2) {
				dialogO.sounds[identityOrder[i]].stop();
			}
		}
	}

	/** SE再生 */
	public final void stopAndPlay(int i) {
		Main.resetSound(dialogO.sounds[i]);
		playSound(i);
	}

	/** 割り込みイベント設定(5) */
	public final void queueEvent5( int i, int x, int y ) {
		int[] el = new int[5];			// 割り込みイベント情報
		el[0] = 5;				// ID
		el[1] = 0;				// 管理カウンタ
		el[2] = i;
		el[3] = x;
		el[4] = y;
		drawList.addElement( el );	// 登録
	}

	public final void drawPortrait(Graphics canvas, int x, int y, int which) {
		if (which >= 0 && which < players.length) {
			drawUnitIcon(canvas, x, y, players[which]);
		}
	}

	/** 座標計算 */
	public final int[] toScreenPos(int x, int y) {
		// Returns a shared scratch array. A caller must copy the values before the next call
		// overwrites them.
		origin[0] = offsetX(x, y);
		origin[1] = offsetY(x, y);
		return origin;
	}

	public final void addFunds(int amount) {
		// The sum is taken in long arithmetic, so adding to a large balance cannot wrap before it
		// is clamped to 0..2147483647. The ledger gets the raw amount, not the clamped change.
		slotData.longValues[4] = clampLong(
				slotData.longValues[4] + amount,
				0L, 2147483647L);
		addToMatrix(0, 6, (long)amount);
	}

	/** 割り込みイベント設定(7) */
	public final void queueEvent7( int i, int x, int y ) {
		int[] el = new int[5];			// 割り込みイベント情報
		el[0] = 7;					// ID
		el[1] = 0;					// 管理カウンタ
		el[2] = i;
		el[3] = x;
		el[4] = y;
		drawList.addElement( el );	// 登録
	}

	public final void drawVehicle(Graphics canvas, int x, int y, int which) {
		if (which >= 0 && which < equipment.length) {
			drawCardIcon(canvas, x, y, equipment[which]);
		}
	}

	/** 座標計算(オフセット付き) */
	public final int[] toScreenPosOffset(int x, int y) {
		// The offset array is shared and is overwritten on each call. getScreenPos returns
		// the same array.
		offset[0] = offsetX(x, y) + 30;
		offset[1] = offsetY(x, y) + 15;
		return offset;
	}

	/** 得点加算 */
	public final int addResearchPoints(int value) {
		// 加算実行
		addToMatrix( 0, 5, (long)value );
		// ステータスに反映
		slotData.values[17] = clamp(slotData.values[17] + value, 0, 2147483647);
		// 結果を設定
		return slotData.values[17];
	}

	/** カウンタを返す */
	public final long getCounterZero() {
		return saveRecord.longValues[0];
	}

	/** 描画(季節) */
	public final void drawSeasonIcons(Graphics canvas, int x, int y, int count) {
		for (int s = 0; s < 4; s++) {
			// count is a bit mask with one bit per icon. For example, 5 draws icons 0 and 2 with
			// variant 1 and the others with variant 0. The icons are spaced 12 px apart.
			int value = ((1 << s) & count) != 0 ? 1 : 0;
			sprites.parts[151].draw(canvas, x, y, sprites.images, s, value);
			x += 12;
		}
	}

	/** 実際の座標を取得 */
	public final int[] getScreenPos(int x, int y) {
		return toScreenPosOffset(x, y);
	}

	/** クリップ範囲設定 */
	public final int[] getClampedRect(int x, int y, int w) {
		// clipBounds is static, so every instance shares it, and each call overwrites the previous
		// result. For x = 5, y = 5, w = 3 inside the map, the result is [2, 2, 8, 8].
		clipBounds[0] = x - w;
		clipBounds[1] = y - w;
		clipBounds[2] = x + w;
		clipBounds[3] = y + w;
		if (clipBounds[0] < tileMap.minX) clipBounds[0] = tileMap.minX;
		if (clipBounds[1] < tileMap.minY) clipBounds[1] = tileMap.minY;
		if (clipBounds[2] > tileMap.maxX) clipBounds[2] = tileMap.maxX;
		if (clipBounds[3] > tileMap.maxY) clipBounds[3] = tileMap.maxY;
		return clipBounds;
	}

	/** 得点減算 */
	public final int subtractPoints(int value) {
		// 減算実行
		addToMatrix( 1, 5, (long)value );
		// ステータスに反映
		slotData.values[17] = clamp( slotData.values[17] - value, 0, 2147483647 );
		// 結果を設定
		return slotData.values[17];
	}

	/** カウンタを返す */
	public final long getCounterOne() {
		return saveRecord.longValues[1];
	}

	/** 描画(ラベル) */
	public final void drawLabel(Graphics canvas, int value, int x, int y) {
		if (value == 1) {
			sprites.parts[54].draw(canvas, (Lang.isJapanese() ? 0 : 17) + (x - 2) - 0, y - (Lang.isJapanese() ? 0 : 12), sprites.images, 4);
			drawLabeledNumber(canvas, 22, "", value, "", x + 30, y + 1, 4);
			sprites.parts[54].draw(canvas, x + 30, y, sprites.images, 2);
		} else {
			if(Lang.isJapanese()){
				sprites.parts[54].draw(canvas, x, y, sprites.images, 0);}
			drawLabeledNumber(canvas, 22, "", value, "", x + 29, y + 1, 4);
			sprites.parts[54].draw(canvas, x + 30, y, sprites.images, 2);
		}
	}

	/** 座標計算(グリッドを算出) */
	public final int[] toGridPos(int x, int y) {
		// The 3000 and 1500 biases (100 cells of 30 and of 15) keep the numerators positive for
		// coordinates near the origin, so the division rounds down consistently. The extra 100 is
		// taken off after dividing. For example, x = 60, y = 30 gives 3090 and 1515, then cell (1,
		// 0).
		target[0] = y * 30 / 15 + x - 30 + 3000;
		target[1] = y - x * 15 / 30 + 15 + 1500;
		target[0] = (target[0] / 30 - 100) / 2;
		target[1] = (target[1] / 15 - 100) / 2;
		return target;
	}

	/** カウンタを返す */
	public final long getCounterTwo() {
		return saveRecord.longValues[2];
	}

	/** 座標計算(グリッドを算出) */
	public final int[] toCellIndex(int x, int y) {
		// For example, x = 2, y = 1 gives [4, 0].
		scroll[0] = y * 2 + x;
		scroll[1] = y - x / 2;
		return scroll;
	}

	public final int getValue(int id1, int id2) {
		return findCellBonus(id1, id2, null);
	}

	/** カウンタを返す */
	public final long getCounterThree() {
		return saveRecord.longValues[3];
	}

	/** カウンタのクリア */
	public final void clearFlag(int i) {
		recordCounts[i] = 0;
	}

	public final UnitController findPage(int id) {
		for (int i = 0; i < visitors.size(); i++) {
			UnitController page = (UnitController) visitors.elementAt(i);
			// Returns the first page whose owner3 matches, or null when there is none.
			if (page.owner3 == id)
				return page;
		}
		return null;
	}

	/** 管理カウンタを更新し、終了したものを削除 */
	public final void expireEvents(int id) {
		// Walks backwards so that removing an element does not shift the ones still to be visited.
		for (int i = drawList.size() - 1; i >= 0; i--) {
			int[] el = (int[]) drawList.elementAt(i);

			// id is a bit mask of event IDs. For example, (1 << 5) | (1 << 14) processes only IDs
			// 5 and 14.
			if (((1 << el[0]) & id) != 0) {
				// 待ち時間が残っていれば減らすだけ
				if (el[0] == 4 || el[0] == 10) {
					if (el[7] > 0) {
						el[7]--;
						continue;
					}
				} else if (el[0] == 12) {
					if (el[6] > 0) {
						el[6]--;
						continue;
					}
				} else if (el[0] == 0 || el[0] == 2 || el[0] == 19) {
					if (el[5] > 0) {
						el[5]--;
						continue;
					}
				} else if (el[0] == 13 || el[0] == 17) {
					if (el[7] > 0) {
						el[7]--;
						continue;
					}
				} else if (el[0] == 18 || el[0] == 15 || el[0] == 21) {
					if (el[4] > 0) {
						el[4]--;
						continue;
					}
				} else if (el[0] == 20) {
					if (el[10] > 0) {
						el[10]--;
						continue;
					}
				} else if (el[0] == 22) {
					if (el[7] > 0) {
						el[6]--;
						continue;
					}
				}
				el[1]++;
				// The default lifetime is 30. For IDs 4 and 10 it is el[5] * 3 + 20, so el[5] = 4
				// gives 32. An event is removed once el[1] goes past the end value, which is end +
				// 1 counted ticks after its wait.
				int end = 30;
				if (el[0] == 4 || el[0] == 10)
					end = el[5] * 3 + 20;
				else if (el[0] == 6)
					end = 15;
				else if (el[0] == 9)
					end = 59;
				else if (el[0] == 11)
					end = 60;
				else if (el[0] == 12)
					end = 60;
				else if (el[0] == 13 || el[0] == 17)
					end = 29;
				else if (el[0] == 14) {
					end = 30;
				} else if (el[0] == 15) {
					end = 39;
				} else if (el[0] == 16) {
					end = 19;
				} else if (el[0] == 18) {
					end = 99;
				} else if (el[0] == 20) {
					end = 70;
				}

				if (el[1] > end)
					drawList.removeElementAt(i);
			}
		}
	}

	/** 割り込みイベント設定(6) */
	public final void queueEvent6( int i, int x ) {
		int[] el = new int[4];			// 割り込みイベント情報
		el[0] = 6;					// ID
		el[1] = 0;					// 管理カウンタ
		el[2] = i;
		el[3] = x;
		drawList.addElement( el );	// 登録
	}

	/** 割り込みイベント設定(9) */
	public final void queueEvent9( int i, int x ) {
		int[] el = new int[4];			// 割り込みイベント情報
		el[0] = 9;				// ID
		el[1] = 0;				// 管理カウンタ
		el[2] = i;
		el[3] = x;
		drawList.addElement( el );	// 登録
	}

	/** 設置物の値を合計 */
	public final int count() {
		int count = 0;
		for (int i = 0; i < tileMap.objects.size(); i++) {
			GridCell auto = (GridCell) tileMap.objects.elementAt( i );

			if ( auto.getTile().ownerId == -1 ){
				Plot plot = auto.getTypeEntry();
				// Cells with no owner are counted. Category 19 is skipped only while the cell has
				// flag 4 set.
				if ( plot.category != 19 || !BitUtil.isSet( auto.flags, 4 ) ) {
					count += plot.decay;
				}
			}
		}
		return count;
	}

	/** 指定月の各週の状態を抽選 */
	public final void advance(int gridY) {
		int count = 0;
		for (int ac = 0; ac < 4; ac++, count = 0) {
			int r = randomBelow(100);
			// 重み付きで抽選
			for (int i = 0; i < eventTable[gridY].length; i++) {
				// Each entry's weight is its table weight plus the current mood row's adjustment.
				// Zero weights are skipped. With weights 30, 0 and 70 and r = 45, the third entry
				// is chosen. If the weights never add up past r, that week keeps its old value.
				int mod = eventTable[gridY][i][0] + moodTable[slotData.values[30]][i];
				if (mod != 0) {
					count += mod;
					if (r < count) {
						monthlyStats[gridY][ac] = eventTable[gridY][i][1];
						break;
					}
				}
			}

			if (gridY == 10 && ac == 3)
				monthlyStats[gridY][3] = 3;
		}

		if (slotData.values[0] == 3 && gridY == 5) {
			for (int ac = 0; ac < monthlyStats[gridY].length; ac++) {
				monthlyStats[gridY][ac] = 2;
			}
			monthlyStats[gridY][3] = 4;
		} else if (slotData.values[0] == 5 && gridY == 11) {
			for (int ac = 0; ac < monthlyStats[gridY].length; ac++) {
				monthlyStats[gridY][ac] = 3;
			}
			monthlyStats[gridY][3] = 5;
		} else if (slotData.values[0] > 5) {
			// 直近8か月に 4 か 5 があれば抽選しない
			boolean check = false;
			for (int diff = 0; diff < 8; diff++) {
				// Looks back over this month and the 7 before it, wrapping past row 0. With 12
				// rows, gridY 2 checks rows 2, 1, 0, 11, 10, 9, 8 and 7. The current row was just
				// drawn above, so its own result counts.
				int cy = (gridY - diff + monthlyStats.length) % monthlyStats.length;
				for (int s = 0; s < monthlyStats[cy].length; s++) {
					if (monthlyStats[cy][s] == 4
							|| monthlyStats[cy][s] == 5) {
						check = true;
						break;
					}
				}
			}
			if (check == false) {
				// Each special pattern has a 1 in 10 chance once slotData.values[0] is above 15, and
				// 1 in 16 before that. Even then it applies only in the months each branch allows.
				int diff = randomBelow(slotData.values[0] > 15 ? 10 : 16);
				if (diff == 0) {
					if (gridY >= 4 && gridY <= 9) {
						for (int i = 0; i < monthlyStats[gridY].length; i++)
							monthlyStats[gridY][i] = 2;
						monthlyStats[gridY][3] = 4;
					}
				} else if (diff == 1) {
					if (gridY == 11 || gridY == 0 || gridY == 1) {
						for (int i = 0; i < monthlyStats[gridY].length; i++)
							monthlyStats[gridY][i] = 3;
						monthlyStats[gridY][0] = 5;
					}
				}
			}
		}

		// The mood index is changed only after month 0 has been drawn, so the new value affects
		// draws from the next call on. A slotData.values[0] of 5 falls to the random branch.
		if (gridY == 0) {
			if (slotData.values[0] < 4) {
				slotData.values[30] = 0;
			} else if (slotData.values[0] == 4) {
				slotData.values[30] = 1;
			} else if (slotData.values[0] == 6) {
				slotData.values[30] = 2;
			} else {
				int weather = randomBelow(3);
				slotData.values[30] = weather;
			}
		}

		for (int i = 0; i < monthlyStats[gridY].length; i++)
			System.out.println(gridY + 1 + "月" + (i + 1) + "週" + weatherNames[monthlyStats[gridY][i]] + ",");
	}

	/** 割り込みイベント設定(15) */
	public final void advanceBy( int i, int x ) {
		int[] el = new int[5];				// 割り込みイベント情報
		el[0] = 15;					// ID
		el[1] = 0;					// 管理カウンタ
		el[2] = i;
		el[3] = x;
		// The 14 in el[4] is the wait that expireEvents counts down before el[1] starts to
		// advance.
		el[4] = 14;
		drawList.addElement( el );	// 登録
	}

	public final int getDay() {
		return slotData.values[9];
	}

	/** 指定ビットを持つアイテムを探す */
	public final Vector findItemsByTag(int tag) {
		Vector items = new Vector();
		for (int i = 0; i < this.plots.length; i++) {
			if (this.plots[i] != null && BitUtil.isSet(this.plots[i].slots, tag)) {
				items.addElement(this.plots[i]);
			}
		}
		return items;
	}

	/** 割り込みイベント設定(16) */
	public final void queueEvent16( int i, int x ) {
		int[] el = new int[4];				// 割り込みイベント情報
		el[0] = 16;						// ID
		el[1] = 0;						// 管理カウンタ
		el[2] = i;
		el[3] = x;
		drawList.addElement( el );	// 登録
	}

	/** 現在の時間を返す(秒単位) */
	public final int getTime() {
		return slotData.values[3];
	}

	/** 割り込みイベント設定(18) */
	public final void queueEvent18( int i, int x ) {
		int[] el = new int[5];
		el[0] = 18;
		el[1] = 0;
		el[2] = i;
		el[3] = x;
		// Waits 30 ticks before its lifetime counter starts.
		el[4] = 30;
		drawList.addElement( el );
	}

	/** 割り込みイベント設定(21) */
	public final void queueEvent21( int i, int x ) {
		int[] el = new int[5];			// 割り込みイベント情報
		el[0] = 21;					// ID
		el[1] = 0;					// 管理カウンタ
		el[2] = i;
		el[3] = x;
		el[4] = 0;
		drawList.addElement( el );	// 登録
	}

	/** 夜かどうかを判定 */
	public final boolean isNight() {
		int h = getTime() / 3600;
		// getTime() is in seconds. 72000 is hour 20 and 21599 is hour 5, so both count as night.
		return h < 6 || 20 <= h;
	}

	public final boolean isEventActive(int no) {
		// True only while slotData.values[41] is positive and no matches slotData.values[39].
		return slotData.values[41] > 0 && no == slotData.values[39];
	}
	/** 状態を取得 */
	public final int getOutcome( int month, int week ) { return monthlyStats[month][week]; }

	public final void tickTimers() {
		// Sorts only when the counter is positive, over the first recordCounts[0] rows of
		// records[0].
		if (recordCounts[0] > 0) {
			sortByKey(records[0], 0, recordCounts[0] - 1);
		}
	}

	/** 条件を満たし、確率に当たれば slotData.values[40] を 0 に戻す */
	public final void maybeEndEvent(int i) {
		// i is compared with randomBelow(100), so a larger i makes the reset more likely. It
		// happens only if all the stat conditions hold.
		if ( (slotData.values[44] != 0 || slotData.values[45] < 4)
				&& slotData.values[41]==0 && slotData.values[42]>1
				&& (slotData.values[40]==1 || slotData.values[40]==2) && randomBelow( 100 )<i ) {
			slotData.values[40] = 0;
		}
	}

	/** 状態0の件数を取得 */
	public final int countOpenPages() {
		int count = 0;
		for (int i = 0; i < visitors.size(); i++) {
			UnitController pg = (UnitController) visitors.elementAt(i);
			if (pg.mode2 == 0
					&& !BitUtil.isSet(pg.statusFlags, 512))
				count++;
		}
		return count;
	}

	/** 指定種別の施設を検索 */
	public final Vector findFieldsOfType(int l) {
		Vector fields = new Vector();
		for (int i = 0; i < facilities.length; i++) {
			if (facilities[i] == null)
				continue;
			// Null entries are skipped, and only states 1 and 2 qualify.
			if ((facilities[i].state == 1 || facilities[i].state == 2) &&
					facilities[i].growth == l) {
				fields.addElement(facilities[i]);
			}
		}
		return fields;
	}

	/** 指定位置から周囲3以内のセルを検索 */
	public final GridCell findNearbyTile(int x, int y) {
		Vector lis = connectedLinks();
		for (int i = 0; i < lis.size(); i++) {
			GridCell auto = (GridCell) lis.elementAt(i);
			if (!auto.isBuilding()) {
				int dx = Math.abs( x - auto.posX );
				int dy = Math.abs( y - auto.posY );
				// セルとの距離が範囲内であれば
				if( dx <= 3 && dy <= 3 ){ return auto; }
			}
		}
		return null;
	}

	/** 状態3の件数を取得 */
	public final int countClosedPages() {
		int count = 0;
		for (int i = 0; i < visitors.size(); i++) {
			UnitController pg = (UnitController) visitors.elementAt(i);
			if (pg.mode2 == 3
					&& !BitUtil.isSet(pg.statusFlags, 512))
				count++;
		}
		return count;
	}

	/** 指定IDの件数を数える */
	public final int countPagesWithItem(int i) {
		int n = 0;
		for (int j = 0; j < visitors.size(); j++) {
			UnitController pg = (UnitController) visitors.elementAt(j);
			if (pg.abilityIds == null)
				continue;
			for (int k = 0; k < pg.abilityIds.length; k++) {
				// Repeats within a single page are each counted.
				if (pg.abilityIds[k] == i)
					n++;
			}
		}
		return baseCounts[i] + n;
	}

	/** 条件を満たすセル上のアイテムを種類ごとに返す */
	public final Vector getReadyItems() {
		Vector items = new Vector();
		int[] item = new int[this.plots.length];
		for (int i = 0; i < tileMap.objects.size(); i++) {
			GridCell auto = (GridCell) tileMap.objects.elementAt(i);
			if (auto.getTile().ownerId == -1) {
				Plot drop = auto.getType();
				if (drop != null && drop.hasFlag(1024) && drop.built != 0
						&& drop.hasFlag(524288) && drop.hasFlag(32768)) {
					// drop.index must be below plots.length. Each Plot is returned once, in index
					// order, however many cells it is on.
					item[drop.index] += 1;
				}
			}
		}
		for (int i = 0; i < this.plots.length; i++) {
			Plot drop = this.plots[i];
			if (item[i] != 0)
				items.addElement(drop);
		}
		return items;
	}

	/** 条件を満たすセル上のアイテムを typeId 順に返す */
	public final Vector getSortedReadyItems() {
		Vector items = new Vector();
		int[] item = new int[this.plots.length];
		for (int i = 0; i < tileMap.objects.size(); i++) {
			GridCell auto = (GridCell) tileMap.objects.elementAt(i);
			if (auto.getTile().ownerId == -1) {
				Plot drop = auto.getType();
				if (drop != null && drop.built != 0 && drop.hasFlag(524288)) {
					item[drop.index] += 1;
				}
			}
		}
		for (int i = 0; i < this.plots.length; i++) {
			Plot drop = this.plots[i];
			if (item[i] != 0) {
				boolean added = false;
				for (int j = 0; j < items.size(); j++) {
					Plot itemInfo = (Plot) items.elementAt(j);
					// The strict comparison keeps Plots with equal typeId in index order.
					if (drop.typeId < itemInfo.typeId) {
						items.insertElementAt(drop, j);
						added = true;
						break;
					}
				}
				if (!added)
					items.addElement(drop);
			}
		}
		return items;
	}

	/** 先頭の値を減らし、0以下になったものを削除 */
	public final void decrementTimers() {
		for (int i = updateList.size() - 1; i >= 0; i--) {
			int[] el = (int[]) updateList.elementAt(i);

			// The value is reduced before the test, so an entry holding 1 is removed on this tick.
			// Walks backwards so removals keep the remaining indices valid.
			el[0]--;
			if (el[0] <= 0)
				updateList.removeElementAt(i);
		}
	}

	/** 例外をそのまま送出する */
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The generic cast is erased, so any Throwable leaves without being declared. The return
		// type lets a caller write "throw rethrow$(e)".
		throw (T) thrown;
	}

}
