package app.game;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.Lang;
import ralrarex.android.util.BitUtil;
import game.model.Equipment;
import game.model.Player;
import game.model.Plot;
import game.model.Project;
import game.model.Reward;
import game.unit.FarmPlot;

public final class GameState {
	public static final int colorRed = Graphics.rgb(234, 52, 52);
	public static int[] dataOffsets = {0, 3, 7, 8, 15};
	public SpriteSet dialogA;
	public SpriteSet sprites;
	public SpriteSet digitSprites;
	public SpriteSet cursorPanel;
	public SpriteSet decorSprites;

	public final void drawBorderFrame(Graphics tail, int bound1, int bound2, int bound3, int bound4, int grids, int pix, int fRow) {
		drawPanel(tail, bound1, bound2, bound3, bound4, grids, pix, fRow, -1, -1);
	}

	public final void drawSlot(Graphics tail, int bound1, int bound2, int bound3, int bound4, int grids, int pix, int fRow, int x, int y) {
		drawPanel(tail, bound1, bound2, bound3, bound4, grids, pix, fRow, x, y);
	}

	// --- Equipment sprite ---
	// Each layer row: [1] present unless -1, [2..5] region, [6..7] offset, [8] draw mode.
	public final void drawEquipment(Graphics tail, int px, int py, int fNo, int fNo2, int lift, int fNo3, int fNo4, Reward reward, boolean useGreedIcon) {
		// Rows 1 to 5, 8 and 9 are drawn in that order, and row 0 is drawn last so it sits on top.
		// A layer is skipped when its row is absent or its image index is -1.
		int[][] exl0xVal = cursorPanel.parts[fNo].getFrameParts(fNo2);
		int y = -lift;

		// The same index feeds rows 1, 9 and 0, so a -1 here also hides the base frame.
		int targetIdx = useGreedIcon ? reward.repeat : reward.condition;

		if (exl0xVal[1][1] != -1 && targetIdx != -1) {
			// A nonzero draw mode switches to mode 1 for this layer only and is set back to 0
			// afterwards.
			if (exl0xVal[1][8] != 0) tail.setMode(1);
			tail.drawRegion(dialogA.images[targetIdx], exl0xVal[1][6] + px, exl0xVal[1][7] + py, exl0xVal[1][2], exl0xVal[1][3], exl0xVal[1][4], exl0xVal[1][5]);
			if (exl0xVal[1][8] != 0) tail.setMode(0);
		}

		if (exl0xVal[2][1] != -1 && reward.exp != -1) {
			if (exl0xVal[2][8] != 0) tail.setMode(1);
			tail.drawRegion(dialogA.images[reward.exp], exl0xVal[2][6] + px, exl0xVal[2][7] + py, exl0xVal[2][2], exl0xVal[2][3], exl0xVal[2][4], exl0xVal[2][5]);
			if (exl0xVal[2][8] != 0) tail.setMode(0);
		}

		if (exl0xVal[3][1] != -1 && reward.rank != -1) {
			if (exl0xVal[3][8] != 0) tail.setMode(1);
			tail.drawRegion(dialogA.images[reward.rank], exl0xVal[3][6] + px, exl0xVal[3][7] + py, exl0xVal[3][2], exl0xVal[3][3], exl0xVal[3][4], exl0xVal[3][5]);
			if (exl0xVal[3][8] != 0) tail.setMode(0);
		}

		if (exl0xVal[4][1] != -1 && fNo3 != -1) {
			if (exl0xVal[4][8] != 0) tail.setMode(1);
			tail.drawRegion(cursorPanel.images[fNo3], exl0xVal[4][6] + px, exl0xVal[4][7] + py, exl0xVal[4][2], exl0xVal[4][3], exl0xVal[4][4], exl0xVal[4][5]);
			if (exl0xVal[4][8] != 0) tail.setMode(0);
		}

		// The lift applies only to row 5. Every other layer is drawn at py.
		if (exl0xVal[5][1] != -1 && fNo4 != -1) {
			// these part sets are not lifted
			if (fNo == 28 || fNo == 40 || fNo == 62) y = 0;
			if (exl0xVal[5][8] != 0) tail.setMode(1);
			tail.drawRegion(decorSprites.images[fNo4], exl0xVal[5][6] + px, y + (exl0xVal[5][7] + py), exl0xVal[5][2], exl0xVal[5][3], exl0xVal[5][4], exl0xVal[5][5]);
			if (exl0xVal[5][8] != 0) tail.setMode(0);
		}

		if (exl0xVal[8][1] != -1 && reward.item != -1) {
			if (exl0xVal[8][8] != 0) tail.setMode(1);
			tail.drawRegion(dialogA.images[reward.item], exl0xVal[8][6] + px, exl0xVal[8][7] + py, exl0xVal[8][2], exl0xVal[8][3], exl0xVal[8][4], exl0xVal[8][5]);
			if (exl0xVal[8][8] != 0) tail.setMode(0);
		}

		if (exl0xVal[9][1] != -1 && targetIdx != -1) {
			if (exl0xVal[9][8] != 0) tail.setMode(1);
			tail.drawRegion(dialogA.images[targetIdx], exl0xVal[9][6] + px, exl0xVal[9][7] + py, exl0xVal[9][2], exl0xVal[9][3], exl0xVal[9][4], exl0xVal[9][5]);
			if (exl0xVal[9][8] != 0) tail.setMode(0);
		}

		// base frame drawn on top of the layers
		if (exl0xVal[0][1] != -1 && targetIdx != -1) {
			cursorPanel.parts[fNo].draw(tail, px, py, cursorPanel.images, fNo2, 0);
		}
	}

	public final void drawFarmPlot(Graphics tail, int x, int y, int growPct, FarmPlot plot) {
		sprites.draw(tail, x, y, 97, 0);

		// fill ratio out of 1000
		drawFrameScaledWidth(tail, x, y, sprites.parts[98], sprites.images, 0, min(growPct * 1000 / 100, 1000));

		// two markers on the 48 px bar
		int lA = plot.cropType.bonusB * 48 / 100;
		int lB = (plot.cropType.bonusC > 100 ? 100 : plot.cropType.bonusC) * 48 / 100;
		tail.setColor(Graphics.rgb(255, 0, 0xEA));
		tail.drawLine(x - 24 + lA, y + 2, lA + (x - 24), y + 8);
		tail.drawLine(x - 24 + lB, y + 2, lB + (x - 24), y + 8);
	}

	public final void drawItemIcon(Graphics tail, int bound1, int by, Player item) {
		if (item != null) {
			sprites.parts[51].draw(tail, bound1, by, sprites.images, item.tier);
		}
	}

	public final void drawCardIcon(Graphics tail, int bound1, int by, Equipment card) {
		if (card != null) {
			sprites.parts[43].draw(tail, bound1, by, sprites.images, card.baseCost);
		}
	}

	// --- message box centred at (120, 120) ---
	public final void drawTooltip(Graphics tail, final int bound1, final int by, final String msg) {
		Font font = tail.getFont();
		// dark outline
		tail.setColor(Graphics.rgb(34, 34, 34));
		// The outline is one pixel larger than the body on every side.
		tail.drawRect(120 - bound1 / 2 - 1, 120 - by / 2 - 1 + 0 - 1, bound1 + 1, by + 2);
		// light body
		tail.setColor(Graphics.rgb(179, 179, 179));
		tail.fillRect(120 - bound1 / 2, 120 - by / 2 - 1 + 0, bound1, by + 1);
		// body texture, clipped to the box
		tail.setClip(120 - bound1 / 2 + 1, 120 - by / 2 + 0, bound1 - 2, by - 1);
		sprites.parts[89].drawAt(tail, 0.0F, 0.0F, sprites.images);
		tail.resetClip();
		// title strip, as high as frame 10
		int fH = sprites.parts[10].getFrameInfo(0)[3];
		tail.setClip(120 - bound1 / 2 + 2, 120 - by / 2 + 0, bound1 - 4, fH);
		sprites.parts[10].drawAt(tail, 121.0F, 120 - by / 2 + 0, sprites.images);
		tail.resetClip();
		tail.setColor(Graphics.rgb(84, 39, 40));
		tail.drawString(msg, 120 - font.stringWidth(msg) / 2, 120 - by / 2 - 1 + 0 + 4);
	}

	// --- value between min and max at cp tenths, drawn with digit sprites ---
	public final void drawNumber(Graphics tail, int fNo, String str1, long min, long max, String str2, int bound1, int by, int cp) {
		// cp is capped at 10 from above only. For example, min 0, max 1234 and cp 5 give 617.
		if (cp > 10) cp = 10;
		// The separator width comes from cell 10, the glyph drawn as the separator. Ordinary digit
		// width comes from cell 0.
		int fch = digitSprites.parts[fNo].getPart(10, 0)[4];
		int fcw = digitSprites.parts[fNo].getPart(0, 0)[4];
		long range = max - min;
		long rest = range % 1;
		long ll = min + ((long) (range * (cp / 10.0f)) / 1 * 1 + rest);
		int f = 1;
		int nd = 1;
		// f ends as the highest power of ten in ll. For example, 12345 gives f = 10000 and nd = 5.
		long len = ll;
		while (len / 10 > 0) {
			len = len / 10;
			f *= 10;
			nd++;
		}
		int affixes = 0;
		if (str1.length() > 0) {
			affixes = 1;
		}
		// Each non-empty affix is counted as one cell of width. The (nd - 1) / 3 term adds one
		// separator per group of three. For example, nd = 5 gives 5 cells plus 1 separator.
		int total = ((str2.length() > 0 ? affixes + 1 : affixes) + nd) * (0 + fcw) + 0 + (nd - 1) / 3 * fch;

		// Mode 2 centres the whole string on bound1. Mode 4 makes it end at bound1. Otherwise it
		// starts at bound1.
		if (BitUtil.isSet(4, 2)) {
			bound1 -= total / 2;
		} else if (BitUtil.isSet(4, 4)) {
			bound1 -= total;
		}

		for (int i = 0; i < str1.length(); i++) {
			char c = str1.charAt(i);
			// Affix characters are drawn as digit cells at c - '0'. A space draws nothing but
			// still takes up a cell.
			if (c != ' ') digitSprites.parts[fNo].draw(tail, bound1, by, digitSprites.images, c - '0');
			bound1 += 0 + fcw;
		}

		// a separator follows every third digit from the right
		int wNumWork = nd - (nd - 1) / 3 * 3 - 1;
		for (int i = 0; i < nd; i++) {
			digitSprites.parts[fNo].draw(tail, bound1, by, digitSprites.images, (int) (ll / f));
			ll %= f;
			f = f / 10;
			bound1 += 0 + fcw;
			if (i == wNumWork && i < nd - 1) {
				digitSprites.parts[fNo].draw(tail, bound1, by, digitSprites.images, 10);
				wNumWork += 3;
				bound1 += 0 + fch;
			}
		}

		for (int i = 0; i < str2.length(); i++) {
			char c = str2.charAt(i);
			if (c != ' ') digitSprites.parts[fNo].draw(tail, bound1, by, digitSprites.images, c - '0');
			bound1 += 0 + fcw;
		}
	}

	public final void drawUnit(Graphics tail, Plot u1, int bound1, int by) {
		// A negative tier falls back to frame 0.
		int fHp = max(u1.tier, 0);
		int offsets = u1.state;
		drawPieceGrid(tail, u1, bound1, by, fHp);
	}

	public final void drawUnitWithFrame(Graphics tail, Plot u1, int bound1, int by, int frame) {
		int offsets = u1.state;
		drawPieceGrid(tail, u1, bound1, by, frame);
	}

	public final void drawProjectStats(Graphics tail, Project project, int startX, int startY) {
		int cyan = Graphics.rgb(0, 175, 255);
		int green = Graphics.rgb(131, 255, 0);
		int[] counts = project.targetIds;
		int[] qtys = project.targetCounts;
		// Columns are 57 px apart, and targetIds and targetCounts are read index by index.
		for (int i = 0; i < counts.length; i++) {
			drawPortrait(tail, i * 57 + startX, startY, counts[i]);
			int r = qtys[i] - project.done[i]; // remaining quantity
			// Overshoot is clamped, so no count is shown once the target is met.
			if (r < 0) r = 0;
			int basePosX = i * 57 + startX;
			int barY = startY + 14;
			int barX = basePosX + 20;
			tail.setColor(cyan);
			tail.fillRectF(barX, barY, 35.0F, 2.0F);
			// Each targetCounts entry must be nonzero. The 35 px green fill is proportional to
			// done over count.
			int hpW = project.done[i] * 35 / qtys[i];
			tail.setColor(green);
			tail.fillRectF(barX, barY, hpW, 2.0F);
			if (r > 0) {
				if (!Lang.isJapanese() && r >= 100) {
					drawLabeledNumber(tail, 21, "", r, "", basePosX + 33 - (Lang.isJapanese() ? 0 : 13), startY + 3, 1);
				} else {
					drawLabeledNumber(tail, 21, "", r, "", basePosX + 33 - (Lang.isJapanese() ? 0 : 13), startY + 3, 1);
					sprites.parts[54].draw(tail, (Lang.isJapanese() ? 0 : 19) + (basePosX + 16 + 2), startY + 2, sprites.images, 0);
				}
			} else {
				// target reached
				sprites.parts[82].draw(tail, basePosX + 16 + 2 + 9, startY - 2, sprites.images, 0);
			}
		}
	}
}
