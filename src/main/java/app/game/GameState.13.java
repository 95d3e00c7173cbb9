package app.game;

import game.model.Player;
import game.model.Plot;
import game.model.Project;
import game.model.Table;
import game.unit.Cell;
import game.unit.FarmPlot;
import game.unit.GridCell;
import game.unit.TileMap;
import java.io.IOException;
import java.util.Vector;
import ralrarex.android.easing.Easing;
import ralrarex.android.storage.RecordStore;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteData;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.SaveData;

public final class GameState 
{
	public static final int colorDark = Graphics.rgb(0x4f, 0x4f, 0x4f);
	public static final int colorGray = Graphics.rgb(0x8f, 0x8f, 0x8f);
	public static final int colorBlue = Graphics.rgb(0x19, 0x55, 255);
	public static final int colorRed = Graphics.rgb(234, 52, 52);
 
   public SpriteSet sprites;
   public final void addStepCommand(final int x, final int y, final int dx, final int dy) 
	{
		drawList.addElement(new int[] { 0, 0, x, y, dx, dy });
	}
   
   public final void addScoreCommand(final int x, final int y, final int value) 
	{
		drawList.addElement(new int[] { 2, 0, x, y, value, 0 });
	}
   
   public final void addTimedMarker(final int x, final int y, final int dx) 
	{
		// A timed marker is a step command with dy fixed at 0.
		addStepCommand(x, y, dx, 0);
	}
	
	public final void addBonusCommand(final int x, final int y, final int dx, final int dy) 
	{
		drawList.addElement(new int[] { 11, 0, x, y, dx, dy });
	}
	
	public final void addBlinkCommand(final int x, final int y, final int dx, final int dy, final int dz) 
	{
		drawList.addElement(new int[] { 13, 0, x, y, dx, dy, dz, 0 });
	}
	
	public final void addFlashCommand(final int x, final int y, final int dx, final int dy, final int dz) 
	{
		drawList.addElement(new int[] { 17, 0, x, y, dx, dy, dz, 14 });
	}
	
	public final void addMarkerCommand(final int unitIdx, final int listIdx, final int param) 
	{
		// The last position in targetIds equal to listIdx is used. If none matches, nothing is
		// queued.
		final int[] targetIds = projects[unitIdx].targetIds;
		int id = -1;
		for (int idx = 0; idx < targetIds.length; idx++)
		{
			if (targetIds[idx] == listIdx)
			{
				id = idx;
			}
		}
		
		if (id != -1)
		{
			// Marker commands go into updateList, not into drawList.
			updateList.addElement(new int[] { 20, unitIdx, id, param });
		}
	}
	
	public final void addEffectCommand(final int x, final int y, final int dx, final int dy, final int dz) 
	{
		drawList.addElement(new int[] { 22, 0, x, y, dx, dy, dz, 0 });
	}
	
	
	// Draws every queued animation command; cmd[0] is the command type, cmd[1] its frame counter.
	public final void drawCommands(final Graphics canvas, final int offsetX, final int offsetY) 
	{
		for (int idx = 0; idx < drawList.size(); idx++)
		{
			final int[] cmd = (int[])drawList.elementAt(idx);
			
			if ((cmd[0] == 0) || (cmd[0] == 2) || (cmd[0] == 19))
			{
				// This is drawn only while slot 5 is at or below zero. The step command stores dy
				// there.
				if (cmd[5] <= 0)
				{
					// Centering assumes 8 pixels per digit plus 9 for the trailing glyph, and
					// ignores commas. For 250 the width is 33, so x moves 16 pixels left.
					int x = cmd[2] - (String.valueOf(cmd[4]).length() * 8 + 9) / 2 - offsetX;
					final int y = cmd[3] - Easing.interpolate(2, 10, 4, cmd[1], 100) - 2 - offsetY;
					final String str = formatNumber((long)cmd[4]);
					
					int font;

					if (cmd[0] == 2)
					{
						font = 21;
					}
					else if (cmd[0] == 19)
					{
						font = 22;
					}
					else
					{
						font = 20;
					}
					
					boolean flag = false;
					for (int idx2 = 0; idx2 < str.length(); idx2++)
					{
						final char chr = str.charAt(idx2);
						// Commas take no space; the digit after one is drawn with frame 10 two
						// pixels to its left.
						if (chr == ',')
						{
							flag = true;
						}
						else
						{
							// Subtracting 48 maps the characters '0' to '9' to frames 0 to 9.
							digitSprites.parts[font].draw(canvas, x, y, digitSprites.images, chr - 48);
							if (flag)
							{
								digitSprites.parts[font].draw(canvas, x - 2, y, digitSprites.images, 10);
								flag = false;
							}
							x += 8;
						}
					}
					// Frame 14 always closes the number.
					digitSprites.parts[font].draw(canvas, x, y, digitSprites.images, 14);
				}
			}
			else if (cmd[0] == 8)
			{
				final int x = (cmd[2] - offsetX);
				final int y = (cmd[3] - Easing.interpolate(2, 10, 4, cmd[1], 100)) - 2 - offsetY;
				final String str = "";
				drawNumberWithSuffix(canvas, cmd[5], cmd[4], str, x, y, 2);
			}
			else if (cmd[0] == 1)
			{
				final int x = cmd[2] - offsetX;
				final int y = cmd[3] - offsetY;
				// The effect has 12 frames; from tick 12 nothing is drawn.
				if (cmd[1] < 12)
				{
					sprites.parts[60].draw(canvas, x, y, sprites.images, cmd[1]);
				}
			}
			else if (cmd[0] == 4)
			{
				if (cmd[7] <= 0)
				{
					final int quantity = cmd[5];
					final int x = cmd[2] - offsetX;
					final int y = (cmd[3] - offsetY);
					int count = cmd[6];
					int limit = -1;
					// When slot 8 is non-zero, the icons vanish after quantity*3 ticks while the
					// count label stays.
					if ((cmd[0] == 4) && (cmd[8] != 0))
					{
						limit = (cmd[5] + 0) * 3;
					}
							
					for (int n = 0; n < quantity; n++)
					{
				        // Stacked icons appear one every 3 ticks, and each one that has appeared
				        // adds to the count that starts from slot 6. For quantity 3 at tick 4,
				        // icons 0 and 1 count.
				        if (n * 3 <= cmd[1])
				        {
				            count++;
				            if ((limit == -1) || (cmd[1] <= limit))
				            {
				                // Only the newest icon, or one whose successor started less than 6
				                // ticks ago, is drawn. Its lift is capped at 6, which is 18
				                // pixels. At tick 4, icon 0 is lifted 4*3 = 12 pixels.
				                if ((n + 1 >= quantity) || ((cmd[1] - (n + 1) * 3 < 6)))
				                {
				                	int lift = cmd[1] - n * 3;
				                	if (lift > 6)
				                	{
				                		lift = 6;
				                	}
				                	
				                	sprites.parts[51].draw(canvas, x, y - 10 - lift * 3, sprites.images, cmd[4]);
				                }
				            }
				    	}
					}
					
					int adj = 0;
					// The label is nudged up one pixel between tick 6 and tick 6*(quantity-1).
					if ((cmd[1] >= 6) && (cmd[1] < 6 * (quantity - 1)))
					{
						adj = 1;
					}
					
					drawLabeledNumberDefault(canvas, "", count, LETTER_A, x + 16, (y - 25) - adj);
				}
			}
			else if (cmd[0] == 10)
			{
                if (cmd[7] <= 0)
                {
                    final int quantity = cmd[5];
                    final int x = (cmd[2] - offsetX);
                    final int y = (cmd[3] - offsetY);
                    int count = cmd[6];
                    for (int n = 0; n < quantity; n++)
                    {
                        if (n * 3 <= cmd[1])
                        {
                            count++;
                            if (n + 1 >= quantity || cmd[1] - (n + 1) * 3 < 6)
                            {
                                int lift = cmd[1] - n * 3;
                                if (lift > 6)
                                {
                                    lift = 6;
                                }
                                final SpriteData drawable = cursorPanel.parts[46];
                                // Slots 6 and 7 of the frame rect are used as the clip offset, and
                                // slots 4 and 5 as the clip size.
                                final int rect[] = drawable.getPart(lift, drawable.getLayerCount() - 2);
                                final int clipX = rect[6] + x;
                                final int clipY = y + rect[7];
                                canvas.clipRect(clipX, clipY, rect[4], rect[5]);
                                sprites.parts[51].draw(canvas, clipX, clipY, sprites.images, cmd[4]);
                                // The clip is reset after each icon so it does not restrict later
                                // commands.
                                canvas.resetClip();
                            }
                        }
                    }
                    int adj = 0;
                    if (cmd[1] >= 6 && cmd[1] < 6 * (quantity - 1))
                    {
                        adj = 1;
                    }
                    drawLabeledNumberDefault(canvas, "", count, LETTER_A, x + 16, (y - 25) - adj);
                }
			}
            
			else if (cmd[0] == 22)
			{
				if (cmd[7] <= 0)
				{
					final int quantity = cmd[5];
					final int price = cmd[6];
					final int tileX = cmd[2];
					final int tileY = cmd[3];
					// Slots 2 and 3 are tile coordinates here, not pixels. Nothing is drawn unless
					// the cell holds a unit.
					final Cell workers = tileMap.tiles[tileY][tileX];
					if (workers.getUnit() != null)
					{
						if (workers.unit != null)
						{
							final int x = workers.screenX - offsetX - 8 + 30;
							final int y = workers.screenY - offsetY + 15;
							int lift = cmd[1];
							if (lift > 6)
							{
								lift = 6;
							}
							sprites.parts[51].draw(canvas, x, y - 10 - lift * 3, sprites.images, cmd[4]);
							drawLabeledNumberDefault(canvas, "", quantity, LETTER_A, x + 16, y - 10 - lift * 3 + 3);
							final int width = String.valueOf(price).length() * 8 + 9;
							int numX = workers.screenX - offsetX + 30 - width / 2;
							final int numY = y - 10 - lift * 3 - 16;
							final String str1 = formatNumber((long)price);
							boolean flag = false;
							for (int n = 0; n < str1.length(); n++)
							{
								final char c = str1.charAt(n);
								if (c == ',')
								{
									flag = true;
								}
								else
								{
									digitSprites.parts[20].draw(canvas, numX, numY, digitSprites.images, c - 48);
									if (flag)
									{
										digitSprites.parts[20].draw(canvas, numX - 2, numY, digitSprites.images, 10);
										flag = false;
									}
									numX += 8;
								}
							}
							digitSprites.parts[20].draw(canvas, numX, numY, digitSprites.images, 14);
						}
					}
				}
			}
			else if (cmd[0] == 5)
			{
				final int x = cmd[2] - offsetX;
				int y = (cmd[3] - 12 - offsetY);
				int phase = cmd[1];
				int bounce;
                // The bounce rises 6 pixels over the first 5 ticks, then settles back over the
                // next 5.
                if (phase < 5)
                {
                    bounce = 0 - Easing.interpolate(0, 6, 5, phase, 2);
                }
                else
                {
                    phase -= 5;
                    bounce = 0 - Easing.interpolate(6, 0, 5, phase, 2);
                }
                
                drawHeaderFrame(canvas, x - 18, y);
                y += 4;
				drawLabeledNumberDefault(canvas, LESS_THAN, (long)cmd[4], "", x, y + bounce);
			}
			else if (cmd[0] == 6)
			{
				final int x = cmd[2] - offsetX;
				final int y = cmd[3] - offsetY;
				
				if (cmd[1] < 12)
				{
					sprites.parts[60].draw(canvas, x, y, sprites.images, cmd[1]);
				}
			}
			else if (cmd[0] == 7)
			{
				final int x = (cmd[2] - offsetX);
		        final int y = (cmd[3] - Easing.interpolate(0, 10, 10, cmd[1], 100) - offsetY);
		        sprites.parts[51].draw(canvas, x, y, sprites.images, cmd[4]);
			}
			else if (cmd[0] == 9)
			{
				final int x = cmd[2] - offsetX;
				final int y = cmd[3] - offsetY;
				// The frame index wraps, so this animation loops for as long as the command is
				// queued.
				final int frame = cmd[1] % bottomPanel.parts[37].getFrameCount();
				bottomPanel.parts[37].draw(canvas, x, y, bottomPanel.images, frame);
			}
			else if (cmd[0] == 15)
			{
                if (cmd[4] <= 0)
                {
                    final int x = cmd[2] - offsetX;
                    final int y = cmd[3] - offsetY;
                    final int frame = cmd[1] % bottomPanel.parts[27].getFrameCount();
                    bottomPanel.parts[27].draw(canvas, x, y, bottomPanel.images, frame, 0);
                }
			}
			else if (cmd[0] == 21)
			{
                if (cmd[4] <= 0)
                {
                    final int x = cmd[2] - offsetX;
                    final int y = cmd[3] - offsetY;
                    final int frame = cmd[1] % bottomPanel.parts[41].getFrameCount();
                    bottomPanel.parts[41].draw(canvas, x, y, bottomPanel.images, frame, 0);
                }
			}
			else if (cmd[0] == 11)
			{
				// Types 11 and 12 wait 20 ticks before appearing.
				if (cmd[1] >= 20)
				{
					final String str = LETTER_A;
		            final int quantity = cmd[5];
					final int x = cmd[2] - offsetX;
					final int y = (cmd[3] - Easing.interpolate(0, 20, 10, cmd[1] - 20, 100)) - offsetY;
					drawLabeledNumber(canvas, 20, "", quantity, str, x, y + 4, 2);
				}
				
			}
			else if (cmd[0] == 12)
			{
				if (cmd[1] >= 20)
				{
					final int x = cmd[2] - offsetX;
					final int y = cmd[3] - offsetY - Easing.interpolate(0, 20, 16, cmd[1] - 20, 80);
					canvas.setColor(colorBlue);
	                sprites.parts[58].draw(canvas, x - 18, y - 2 - 8, sprites.images, cmd[4]);
	                final String str = LESS_THAN;
	                long quantity = cmd[5];
	                final int textY = y - 8;
	                final int pointWidth = digitSprites.parts[20].getPart(10, 0)[4];
	                final int digitWidth = digitSprites.parts[20].getPart(0, 0)[4];
	                int digits = 1;
	                long divisor = 1L;
	                long rest = quantity;
	                // This counts decimal digits and leaves divisor at the place value of the
	                // leading digit. For 125 that gives 3 digits and a divisor of 100.
	                while (rest / 10L > 0L)
	                {
	                    rest /= 10L;
	                    divisor *= 10L;
	                    digits++;
	                }
	                // At least two digits are drawn, so a single-digit value still gets a leading
	                // zero before the point.
	                if (digits < 2)
	                {
	                    divisor = 10L;
	                    digits = 2;
	                }
	                int extra = 0;
	                if (str.length() > 0)
	                {
	                    extra = 1;
	                }
	                if ("".length() > 0)
	                {
	                    extra++;
	                }
	                final int totalWidth = (extra + digits) * (digitWidth + 0) + 0 + pointWidth;
	                int x4 = BitUtil.isSet(1, 2) ? x - totalWidth / 2
	                        : BitUtil.isSet(1, 4) ? x - totalWidth : x;
	                // The prefix character maps to a digit frame by subtracting '0', so '<' draws
	                // frame 12. Spaces advance the pen without drawing.
	                for (int n = 0; n < str.length(); n++)
	                {
                        final char c = str.charAt(n);
                        if (c != ' ')
                        {
                            digitSprites.parts[20].draw(canvas, x4, textY, digitSprites.images, c - '0');
                        }
                        x4 += digitWidth + 0;
	                }
	                // The value is shown with one decimal place: the point goes after the digit at
	                // index digits-2, and 3 extra pixels are added before the last digit. For
	                // example, 125 draws as 12.5, and 5 is padded to 05 and draws as 0.5.
	                final int pointIndex = digits - 2;
	                int pointX = 0;
	                for (int n = 0; n < digits; n++)
	                {
	                    digitSprites.parts[20].draw(canvas, x4, textY, digitSprites.images, (int)(quantity / divisor));
	                    quantity %= divisor;
						divisor /= 10L;
						
	                    int next = digitWidth + 0 + x4;
	                    if (n == pointIndex)
	                    {
	                        x4 = next + 3;
	                    }
	                    else
	                    {
	                        x4 = next;
	                        next = pointX;
	                    }
	                    pointX = next;
	                }
	                // pointX is only updated on the pass where n equals pointIndex, so frame 18
	                // lands right after the second-to-last digit.
	                digitSprites.parts[20].draw(canvas, pointX, textY, digitSprites.images, 18);
	                for (int n = 0; n < "".length(); n++)
	                {
	                    final char c = "".charAt(n);
	                    if (c != ' ')
	                    {
	                        digitSprites.parts[20].draw(canvas, x4, textY, digitSprites.images, c - '0');
	                    }
	                    x4 = digitWidth + 0 + x4;
	                }
				}
			}
			else if (cmd[0] == 13 || cmd[0] == 17)
			{
				// Slot 7 is a start delay, and nothing draws until it is at or below zero. The
				// flash command is queued with 14 there, the blink command with 0.
				if (cmd[7] <= 0)
				{
					final int timer = cmd[1];
					
					if (timer >= 0)
					{
						final int startX = cmd[2] - offsetX;
						final int startY = cmd[3] - offsetY;
						final int endX = cmd[4] - offsetX;
						final int endY = cmd[5] - offsetY;
						final int kind = cmd[6];
						
						final int step = timer + 0;
						// The position moves linearly from start to end over 20 ticks. With start
						// 0, end 40 and step 5, x is 10.
						final float x5 = (endX - startX) / 20.0f * step + startX;
						final float y5 = startY + step * ((endY - startY) / 20.0f);
						final float scale = scaleFactor(step);
						
						if (step < 20)
						{
							// The figure is raised by scaleFactor(step) while in flight.
							drawAnimal(canvas, (int)x5 - 8, (int)(y5 - scale), kind);
						}
						else if (step < 32)
						{
							// Ticks 20 to 31 play the 12 frames of the landing effect at the end
							// point; after that, nothing is drawn.
							sprites.parts[60].draw(canvas, endX, endY, sprites.images, (step - 20) + 0);
						}
					}
				}
			}
			else if (cmd[0] == 14)
			{
				drawPanelFrame(canvas, cmd[2] - offsetX, cmd[3] - offsetY, cmd[4]);
			}
			else if (cmd[0] == 16)
			{
				final int tileX = cmd[2];
				final int tileY = cmd[3];
				final Cell field = tileMap.tiles[tileY][tileX];
				final GridCell gridCell = field.getUnit();
                if (gridCell != null && field.unit != null)
                {
                	final Vector collected = gridCell.collectConnected();
                    // The reveal clip grows over 24 ticks to a height based on the square root of
                    // the connected plot count. For 9 plots that is 3*29+4 = 91 pixels; the width
                    // stays at 240.
                    canvas.clipRect(0.0f, 0.0f, 240.0f, field.screenY - offsetY + Easing.interpolate(0, (int)Math.sqrt(collected.size()) * 29 + 4, 24, cmd[1], 80));
                    for (int n = 0; n < collected.size(); ++n)
                    {
                        final FarmPlot plot = (FarmPlot)collected.elementAt(n);
                        final int plotX = plot.cell.screenX - offsetX;
                        final int plotY = plot.cell.screenY - offsetY;
                        // An actionLimit of -1 means the plot shows no overlay.
                        if (plot.cell.actionLimit != -1)
                        {
                            bottomPanel.parts[43].draw(canvas, plotX, plotY, bottomPanel.images, plot.cell.actionLimit);
                        }
                    }
                    canvas.resetClip();
                }
			}
			else if (cmd[0] == 18)
			{
				if (cmd[4] <= 0)
				{
					final int tileX = cmd[2];
					final int tileY = cmd[3];
					final Cell tile = tileMap.tiles[tileY][tileX];
					final GridCell gridCell = tile.getUnit();
					if (gridCell != null && gridCell.getType().workerCount != -1)
					{
						final int iconX = tile.screenX - offsetX + 15;
                        // The icon bobs by 1 pixel every 10 ticks of animTick.
                        final int iconY = tile.screenY - offsetY + 15 + 7 - 2 - 26 + animTick / 10 % 2;
                        sprites.parts[40].draw(canvas, iconX, iconY, sprites.images, 0);
					}
				}
			}
			else if (cmd[0] == 20 && cmd[10] <= 0)
                {
                    // Slot 10 gates drawing, so commands of this type need at least 11 slots.
                    final int step = cmd[1];
                    final int fromTileX = cmd[2];
                    final int fromTileY = cmd[3];
                    final int toTileX = cmd[4];
                    final int toTileY = cmd[5];
                    final int kind = cmd[6];
                    final int frame = cmd[7];
                    final int hasTarget = cmd[8];
                    final Cell from = tileMap.tiles[fromTileY][fromTileX];
                    final Cell to = tileMap.tiles[toTileY][toTileX];
                    int x = from.screenX - offsetX + 30 - 8;
                    int fromY = from.screenY - offsetY - from.getHeight() + 15;
                    final int toX = to.screenX - offsetX + 30 - 8;
                    final int toY = to.screenY - offsetY - to.getHeight();
                    int y;
                    // Ticks 0 to 31 rise 15 pixels above the source tile; from tick 32 the item
                    // glides to the target.
                    if (step >= 32)
                    {
                        x = Easing.interpolate(x, toX, 8, step - 32, 70);
                        fromY -= 15;
                        y = Easing.interpolate(fromY, toY, 8, step - 32, 70);
                    }
                    else
                    {
                        y = Easing.interpolate(fromY, fromY - 15, 15, step, 70);
                    }
                    
                    // Ticks 40 to 70 fade the item out with blending.
                    if (step >= 40 && step <= 70)
                    {
                    	final int alpha = Easing.interpolate(255, 0, 8, step - 40, 70);
                    	canvas.setBlend(1, alpha, 255 - alpha);
                    }
                    
                    if (kind == 0)
                    {
                        y += 8;
                        sprites.parts[94].draw(canvas, x, y, sprites.images, 5);
                    }
                    else if (kind == 1)
                    {
                        y += 8;
                        sprites.parts[94].draw(canvas, x, y, sprites.images, 4);
                    }
                    else if (kind == 2)
                    {
                        y += 8;
                        sprites.parts[94].draw(canvas, x, y, sprites.images, 3);
                    }
                    else if (kind == 3)
                    {
                        drawBox(canvas, x, y, 5);
                    }
                    else if (kind == 4)
                    {
                        drawBox(canvas, x, y, 7);
                    }
                    else if (kind == 5)
                    {
                        drawBox(canvas, x, y, 6);
                    }
                    else if (kind == 6)
                    {
                        drawBox(canvas, x, y, 8);
                    }
                    else if (kind == 7)
                    {
                        drawBox(canvas, x, y, 9);
                    }
                    else if (kind == 8)
                    {
                        drawBox(canvas, x, y, 10);
                    }
                    else if (kind == 9)
                    {
                        drawBox(canvas, x, y, 11);
                    }
                    else if (kind == 11)
                    {
                        drawBox(canvas, x, y, 0);
                    }
                    else
                    {
                        sprites.parts[58].draw(canvas, x, y, sprites.images, frame);
                    }
                    
                    // This condition must match the one that set the blend, or later draws stay
                    // faded.
                    if (step >= 40 && step <= 70)
                    {
                        canvas.setBlend(0, 255, 0);
                    }
                    
                    // The target marker shows during ticks 40 to 69, and the 12-frame burst during
                    // ticks 40 to 51.
                    if (hasTarget != 0)
                    {
                        if (step >= 40 && step < 70)
                        {
                            final int markY = Easing.interpolate(toY, toY - 15, 15, step - 40, 70);
                            sprites.parts[128].draw(canvas, toX + 8, markY - 5, sprites.images, 0);
                        }
                        if (step >= 40 && step < 52)
                        {
                            final int effectFrame = step - 40;
                            if (effectFrame < 12)
                            {
                                sprites.parts[60].draw(canvas, toX + 8, toY - 15, sprites.images, effectFrame);
                            }
                        }
                    }
                }
		}
	}
	
	private int[] size;
	
	/**
	 * This splits start..end into total equal cells with 2-pixel gaps and returns the shared
	 * size array, so a caller must copy it before the next call. For start 0, end 100, total
	 * 3: the gaps take 4, the cell width is 32, and index 1 gives [34, 66]. A total of 0 throws
	 * ArithmeticException.
	 */
	public final int[] computeCellRect(final int start, final int end, final int index, final int total) 
	{
		final int totalGaps = (total - 1) * 2;
		final int availableWidth = end - start - totalGaps;
		int w = availableWidth / total;
		size[0] = start + index * (w + 2);
		size[1] = start + index * (w + 2) + w;
		return size;
	}
	
	public final void drawBar(final Graphics canvas, final int x, final int y, final int value, final int max) 
	{
		// The value is scaled onto 1 to 13 pixels of fill, so a value of 0 still shows 1 pixel.
		// Value 5 with max 10 gives 6. A max of 0 throws ArithmeticException.
		final int w = clamp(value * 13 / max, 1, 13);
		sprites.parts[38].draw(canvas, x, y, sprites.images, 0);
		canvas.clipRect(x + 2, y, w, 50.0f);
		sprites.parts[38].draw(canvas, x, y, sprites.images, 1);
		canvas.resetClip();
	}
	
	// Checks whether the item can be placed with its bottom-right tile at (tx, ty).
	public final boolean canPlaceAt(final int plotIdx, final int tx, final int ty) 
	{
		// The footprint is anchored at its bottom-right tile. Every covered tile must pass; the
		// first failing tile returns false.
		final Cell[][] tileGrid = tileMap.tiles;
		final Plot plot = plots[plotIdx];
		if (plot == null)
		{
			return false;
		}
		else
		{
			for (int row = 0; row < plot.grid.length; ++row)
			{
				for (int col = 0; col < plot.grid[row].length; ++col)
				{
					// A grid entry of -1 means the tile belongs to the plot itself; any other
					// value indexes plots.
					final Plot tileItem = (plot.grid[row][col] != -1) ? plots[plot.grid[row][col]] : plot;
					// A grid with 2 rows and 3 columns placed at (10, 5) covers x 8..10 and y
					// 4..5.
					final int localX = tx - (plot.grid[row].length - 1) + col;
					final int localY = ty - (plot.grid.length - 1) + row;
					if (!tileMap.inRect(localX, localY))
					{
						return false;
					}
					else
					{
						final Cell tile = tileGrid[localY][localX];
						if (tile.moveStep != -1)
						{
							return false;
						}
						else
						{
							Plot topItem = tile.getTerrain();
							// An owner's power at this tile takes precedence over the terrain when
							// testing the tile.
							if (tile.findOwnerAt() != null)
							{
								topItem = tile.findOwnerAt().getType();
							}
							
							if (topItem == null)
							{
								return false;
							}
							else if (tileItem.hasFlag(1048576))
							{
								if (topItem.category != 7)
								{
									return false;
								}
							}
							else
							{
								if (!topItem.hasFlag(2) || topItem.hasFlag(2048))
								{
									if (topItem.hasFlag(262144))
									{
										return false;
									}
									else if (topItem.category == 7)
									{
										return false;
									}
									else if (plot.hasFlag(2097152))
									{
										if (plot.buildingId != -1 && players[plot.buildingId].recordKey != -1 && tile.unit != null)
										{
											return false;
										}
										
										if (topItem.hasFlag(2097152) && tile.unit != null && tile.unit.player.mode == Player.STATE_NONE && topItem.buildingId != plot.buildingId && tile.unit.stage != 1 && tile.unit.stage != 0)
										{
											// This skips the remaining checks for this tile only;
											// later tiles are still tested.
											continue;
										}
										
										if (!topItem.hasFlag(2048))
										{
											return false;
										}
									}
									if (plot.hasFlag(256) && !topItem.hasFlag(2048))
									{
										return false;
									}
									else if (plot.hasFlag(1024) && topItem.hasFlag(1024))
									{
										return false;
									}
									else if (plot.hasFlag(1024) && topItem.hasFlag(2097152))
									{
										return false;
									}
								}
								else
								{
									return false;
								}
							}
						}
					}
				}
			}
			return true;
		}
	}
    
	public final boolean load() throws IOException
	{
		boolean loaded = false;
		RecordStore store = null;
		try
		{
			store = RecordStore.open(0);
			if (store.getRecordCount() == 0)
			{
				// An empty store returns false and leaves the current data untouched; the finally
				// block still closes the store.
				return loaded;
			}
			final byte[] data = RecordStore.read(0, 0);
			// The data is reset before decoding so the record is applied to a fresh state.
			initState();
			saveRecord.load(data);
		}
		finally
		{
			if (store != null)
			{
				RecordStore.close();
			}
		}
		return true;
	}
	
	public final void save() throws IOException
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.open(0);
			store.write(0, saveRecord.pack());
		}
		finally
		{
			// flush runs even when write throws, and close runs only if open succeeded.
			RecordStore.flush();
			if (store != null)
			{
				RecordStore.close();
			}
		}
	}
    
	public final void refresh() throws IOException
	{
		writeSaveData(false);
	}
	
	public final void addToStat(final long amount) 
	{
		slotData.values[1] = (int)clampLong(slotData.values[1] + amount, 0L, 9223372036854775807L);
	}
	
	public final void drawSprite(final Graphics canvas, final int x, final int y, final int index, final int frame) 
	{
		sprites.parts[index].draw(canvas, x, y, sprites.images, frame);
	}
	
	public final void drawProgress(final Graphics canvas, final int x, final int y, final int value) 
	{
		// The value is a percentage scaled to 0..1000, so 45 gives 450. At 100 or more the sprite
		// switches to frame 1.
		final int c = (value >= 100) ? 1 : 0;
		sprites.draw(canvas, x, y, 74, c);
		drawFrameScaledWidth(canvas, x, y, sprites.parts[75], sprites.images, c, min(value * 1000 / 100, 1000));
	}
	
	public final void drawPlayerIcon(final Graphics canvas, final int x, final int y, final Player player) 
	{
		if (player != null)
		{
			sprites.parts[51].draw(canvas, x + 22, y - 6, sprites.images, player.tier);
		}
	}

	public SpriteSet digitSprites;
	public SpriteSet cursorPanel;
	public SpriteSet bottomPanel;
	
	public final void drawCountdown(final Graphics canvas, final int x, final int y, final int timer) 
	{
		sprites.draw(canvas, x, y, 97, 0);
		// 24 ticks map to the full 1000, so a timer of 12 gives 500.
		drawFrameScaledWidth(canvas, x, y, sprites.parts[98], sprites.images, 0, min(timer * 1000 / 24, 1000));
	}

	public int[] tableIndexes;
	
	public final boolean isSlotFilled(final int idx) 
	{
		// An index that is negative or not below tables.length gives false. Otherwise the slot
		// counts as filled when its tableIndexes entry is positive.
		return idx >= 0 && tables.length > idx && tableIndexes[idx] > 0;
	}

	public int[] params = new int[16];
	public Plot[] plots = new Plot[0];
	public static final String LESS_THAN = String.valueOf('<');
	public static final String LETTER_A = String.valueOf('A');
	public static final String[] stringTable;
	
	public Vector drawList = new Vector();
	public Vector updateList = new Vector();
	
	public SaveData saveRecord;
	public SaveData slotData;
	
	public TileMap tileMap;
	
	public int animTick;
	
	public Player[] players;
	public Project[] projects;
	
	public Table[] tables;
}
