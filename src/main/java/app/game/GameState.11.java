package app.game;

import game.model.Achievement;
import game.model.Crop;
import game.model.Equipment;
import game.model.Event;
import game.model.Facility;
import game.model.Mission;
import game.model.Plot;
import game.model.Policy;
import game.model.Project;
import game.model.Reward;
import game.model.Stage;
import game.model.Terrain;
import game.model.Tile;
import game.model.Trait;
import game.model.Trigger;
import game.model.Unit;
import game.model.Villager;

import game.unit.Cell;
import game.unit.Character;
import game.unit.FarmPlot;
import game.unit.GameScene;
import game.unit.GridCell;
import game.unit.PlotRecord;
import game.unit.ScoreTable;
import game.unit.Squad;
import game.unit.TileMap;
import game.unit.UnitController;
import app.farm.FontSet;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;
import ralrarex.android.actor.Actor;
import ralrarex.android.asset.Storage;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.ui.TextStyle;
import ralrarex.android.ui.Widget;
import ralrarex.android.util.Platform;
import ralrarex.android.util.SaveData;
import ralrarex.android.util.StreamUtil;

public final class GameState {
   public Plot[] items = new Plot[0];
   public SpriteSheet sprites;
   public Tile[] units;
   public Reward[] events;
   public Event[] groups;
   public Project[] buildings;
   public Terrain[] effects;
   public Stage[] discoveries;
   public Facility[] investments;
   public Unit[] equipments;
   public int[] baseCounts;
   public Policy[] animals;
   public Trigger[] enemies;
   public Mission[] portals;
   public Achievement[] fields;
   public Crop[] buildings2;
   public Trait[] accessories;
   public Squad coreData;
   public Character currentPlayer;
   public ScoreTable playerData;
   public GameScene scenario;
   public SaveData clockState;
   public SaveData stats;
   public TileMap mapGrid;
   public int[] monsterHp;
   public Equipment[] actors;
   public int[] costTable;
   public int[] extraFlags;
   public long[][][] accumulators;
   public Vector messages2;
   public int pageIndex;
   public Vector choiceList;
   public int[] nameTable;
   public Vector cardList;
   public Villager[] cells2;
   public Vector buttons;
   public FontSet board;
   public int[][] graph;
   public long[] tickCounts;
   public long[] frameCounts;
   public long[] counters;
   private int[] boxBuffer;
   private int[] positionBuffer;
   private int[] slotBuffer;
   private int[] boundsBuffer;
   public static String[] dataKeys = {"data1", "data2", "data3", "data4", "data5"};
   public static int counter;
   public static final int[][][] rotationTables;
   public static final int[][] cellOffsets;
   public static final int colorDark = Graphics.rgb(79, 79, 79);
   public static final int COLOR_ACCENT = Graphics.rgb(67, 222, 255);

   /**
    * True when the plot on this grid cell has a worker group and some building with recordId 1 has
    * a cost equal to that group's index. A null cell, a cell with no plot, or workerCount -1 all
    * give false.
    */
   public final boolean getDirectionCode(GridCell gridCell) {
      if(gridCell != null) {
         Plot plot = gridCell.getType();
         if(plot != null && plot.workerCount != -1) {
            Event group = this.groups[plot.workerCount];

            for(int i = 0; i < this.buildings.length; ++i) {
               if(this.buildings[i] != null && this.buildings[i].recordId == 1 && this.buildings[i].cost == group.index) {
                  return true;
               }
            }

            return false;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * An empty array gives true. Checking stops at the first row that fails, so rows after it are
    * never evaluated.
    */
   public final boolean allRowsValid(int[][] rows) {
      boolean valid = true;

      for(int row = 0; row < rows.length; ++row) {
         valid = this.evaluateCondition(rows[row]);
         if(!valid) {
            break;
         }
      }

      return valid;
   }

   /**
    * Returns the shared slotBuffer, which the next call overwrites, so copy the result if it must
    * be kept. The cell one step along direction, found through cellOffsets, must lie inside
    * mapGrid.
    */
   public final int[] computeAdjacentSlot(int cellX, int cellY, int direction, int queueIndex, UnitController controller, int plotIndex) {
      Cell cell = this.mapGrid.cells[cellY][cellX];
      UnitController partner = null;
      FarmPlot farmPlot;
      // The crop's second controller counts only when the plot has a building and the crop's
      // cooldown is not -1. It is then left out of the queue count below.
      if(plotIndex != -1 && this.items[plotIndex].getBuilding() != null && (farmPlot = cell.unit) != null && farmPlot.cropType.cooldown != -1) {
         partner = farmPlot.secondCrop;
      }

      // A positive queueIndex is replaced by the number of other controllers waiting on this tile.
      // Controllers facing the same way with a smaller queue position count, and any at position 0
      // always count. The result is never less than 1, so a queued controller never takes slot 0.
      if(queueIndex > 0) {
         int minWait = Integer.MAX_VALUE;
         int minWaitFacing = 0;
         int waiting = 0;

         for(int i = 0; i < this.buttons.size(); ++i) {
            UnitController other = (UnitController)this.buttons.elementAt(i);
            if(other != controller && (partner == null || partner != other) && other.tileX != -1 && other.tileX == cellX && other.tileY == cellY && other.cachedTypeE != -1) {
               if(other.cachedTypeE < minWait) {
                  minWait = other.cachedTypeE;
                  minWaitFacing = other.facing;
               }

               if(other.facing == direction && other.cachedTypeE < queueIndex || other.cachedTypeE == 0) {
                  ++waiting;
               }
            }
         }

         if(waiting == 0 && minWait <= 1 && minWaitFacing != direction) {
            waiting = 1;
         }

         if(waiting == 0 && queueIndex != 0) {
            waiting = 1;
         }

         queueIndex = waiting;
      }

      Plot plot = null;
      if(plotIndex >= 0) {
         plot = this.items[plotIndex];
      }

      int tableIndex = 0;
      if(plot != null) {
         // Plots with several height entries absorb that many positions first. Example: queueIndex
         // 3 with height.length 3 gives 1. The result never drops below 0.
         queueIndex = maxValue(queueIndex - (plot.height.length - 1), 0);
         tableIndex = plot.range;
      }

      int[][] table = rotationTables[tableIndex];
      int[] origin = this.mapGrid.cells[cellOffsets[direction][1] + cellY][cellOffsets[direction][0] + cellX].getRoute();
      // Positions past the end of the table reuse the last offset.
      int[] offset = table[minValue(queueIndex, table.length - 1)];
      // rotate the table offset to face the given direction
      int dx;
      int dy;
      // Each direction is a further quarter turn of the table offset. Example: offset (1,0) gives
      // (1,0), (0,1), (-1,0) and (0,-1) for directions 0 to 3. Any direction above 2 is treated as
      // 3.
      if(direction == 0) {
         dx = offset[0];
         dy = offset[1];
      } else if(direction == 1) {
         dx = -offset[1];
         dy = offset[0];
      } else if(direction == 2) {
         dx = -offset[0];
         dy = -offset[1];
      } else {
         dx = offset[1];
         dy = -offset[0];
      }

      // Projects the grid offset onto the screen as a 4-by-2 diamond. Example: dx 1, dy 0 moves
      // (+4,+2), and dx 0, dy 1 moves (-4,+2). The third slot is always 0.
      int x = origin[0] + dx * 4 - dy * 4;
      int y = origin[1] + dx * 2 + dy * 2;
      this.slotBuffer[0] = x;
      this.slotBuffer[1] = y;
      this.slotBuffer[2] = 0;
      return this.slotBuffer;
   }

   /**
    * All divisions truncate. Example: (col1,row1)=(2,1) and (col2,row2)=(4,3) give sum1 4, diff1
    * 0, sum2 10, diff2 1. That yields (1,1) when useSecond is false and (5,2) when true. The
    * result lives in the shared positionBuffer.
    */
   public final int[] computeCellPosition(int col1, int row1, int col2, int row2, boolean useSecond) {
      int sum1 = row1 * 2 + col1;
      int diff1 = row1 - col1 / 2;
      int sum2 = row2 * 2 + col2;
      int diff2 = row2 - col2 / 2;
      if(useSecond) {
         this.positionBuffer[0] = sum2 / 2 - diff1;
         this.positionBuffer[1] = (diff1 + sum2 / 2) / 2;
      } else {
         this.positionBuffer[0] = sum1 / 2 - diff2;
         this.positionBuffer[1] = (sum1 / 2 + diff2) / 2;
      }

      return this.positionBuffer;
   }

   /**
    * The bounds cover the label row one pixel above and one below the text. They come back whether
    * or not it is highlighted. drawLabelBox returns the same boundsBuffer, so a call to either
    * method overwrites what the other returned.
    */
   public final int[] drawCenteredLabel(Graphics g, String text, int x, int y, int width, boolean highlighted, boolean withMarker, Actor actor, int frame) {
      int lineHeight = g.getFont().getHeight();
      int centerX = width / 2 + x;
      int color = g.getColor();
      if(highlighted) {
         g.setColor(COLOR_ACCENT);
         g.fillRect(x + 0, y - 1, width + 0, lineHeight + 2);
      }

      // The caller's colour is restored before the text, so only the highlight bar uses the accent
      // colour.
      g.setColor(color);
      g.drawString(text, centerX, y, 2);
      if(withMarker && this.isActive(actor)) {
         // The marker sits 7 pixels right of the label's right edge. Its animation frame wraps
         // with frame modulo the sheet's frame count.
         this.sprites.draw(g, x + width + 0 + 7, y + 6, 0, frame % this.sprites.images[0].getFrameCount());
      }

      this.boundsBuffer[0] = x + 0;
      this.boundsBuffer[1] = y - 1;
      this.boundsBuffer[2] = width + 0;
      this.boundsBuffer[3] = lineHeight + 2;
      return this.boundsBuffer;
   }

   /**
    * The box is padded 10 pixels on each side of the text and 1 pixel above and below. Example:
    * 60-pixel text gives an 80-pixel-wide box starting at pos[0] - 10. The bounds are written into
    * the shared boundsBuffer.
    */
   public final int[] drawLabelBox(Graphics g, String text, int x, int y, boolean highlighted, boolean withMarker, Actor actor, int frame) {
      int savedColor = g.getColor();
      Font font = g.getFont();
      // The size change is applied to the font object taken from g.
      if(!Platform.isDefaultFont()) {
         font.setSize(10);
      }

      int textWidth = font.stringWidth(text);
      int lineHeight = font.getHeight();
      int[] pos = Graphics.alignBox(x, y, textWidth, lineHeight, 2);
      int currentColor = g.getColor();
      if(highlighted) {
         g.setColor(COLOR_ACCENT);
         g.fillRect(pos[0] - 10, pos[1] - 1, textWidth + 20, lineHeight + 2);
      }

      if(highlighted) {
         g.setColor(savedColor);
      } else {
         g.setColor(currentColor);
      }

      g.drawStyledString(TextStyle.parse("10,,"), text, pos[0], pos[1]);
      if(withMarker && this.isActive(actor)) {
         // The marker's x adds the 10-pixel right padding, then the same 7-pixel gap used by
         // drawCenteredLabel.
         this.sprites.draw(g, pos[0] + textWidth + 10 + 7, pos[1] + 6, 0, frame % this.sprites.images[0].getFrameCount());
      }

      g.setColor(currentColor);
      this.boundsBuffer[0] = pos[0] - 10;
      this.boundsBuffer[1] = pos[1] - 1;
      this.boundsBuffer[2] = textWidth + 20;
      this.boundsBuffer[3] = lineHeight + 2;
      return this.boundsBuffer;
   }

   /**
    * Only the position moves; width and height are copied unchanged. The result is the shared
    * boxBuffer.
    */
   public final int[] offsetBox(Widget widget, int dx, int dy) {
      int[] bounds = widget.getBounds();
      this.boxBuffer[0] = bounds[0] + dx;
      this.boxBuffer[1] = bounds[1] + dy;
      this.boxBuffer[2] = bounds[2];
      this.boxBuffer[3] = bounds[3];
      return this.boxBuffer;
   }

   /**
    * Each record type goes into a fixed index of stats.blocks, and a reader must use the same
    * index. The indices are not in write order: achievements go to 30, the player to 17 after the
    * squad at 18, and card records to 20. Exceptions inside are caught and printed, not rethrown.
    * After a failure, pageIndex holds the last step reached.
    */
   public final void writeSaveData(boolean alternate) throws IOException {
      Storage storage = null;
      ByteArrayOutputStream out = null;

      try {
         // pageIndex records how far the save has progressed
         this.pageIndex = 0;
         this.stats.header[20] = 1;
         this.stats.header[20] = 2;
         this.pageIndex = 10;
         this.stats.tables[0].values = this.nameTable;
         this.pageIndex = 15;
         this.stats.tables[1].values = this.extraFlags;
         this.pageIndex = 20;
         this.messages2 = new Vector();
         this.pageIndex = 30;
         out = new ByteArrayOutputStream();
         int i = 0;

         int count;
         // Null entries are skipped with no placeholder, so the block holds only the non-null
         // elements, packed one after another.
         for(count = this.cells2.length; i < count; ++i) {
            if(this.cells2[i] != null) {
               this.cells2[i].writeState(out);
            }
         }

         this.stats.blocks[0] = out.toByteArray();
         out.close();
         this.pageIndex = 40;
         out = new ByteArrayOutputStream();
         i = 0;

         for(count = this.effects.length; i < count; ++i) {
            if(this.effects[i] != null) {
               // Values are cast to short, so anything outside -32768..32767 wraps. The byte casts
               // below keep only the low 8 bits.
               StreamUtil.write(out, (short)this.effects[i].state);
            }
         }

         this.stats.blocks[1] = out.toByteArray();
         out.close();
         this.pageIndex = 50;
         out = new ByteArrayOutputStream();
         i = 0;

         for(count = this.items.length; i < count; ++i) {
            if(this.items[i] != null) {
               this.items[i].writeState(out);
            }
         }

         this.stats.blocks[2] = out.toByteArray();
         out.close();
         this.pageIndex = 60;
         out = new ByteArrayOutputStream();
         i = 0;

         for(count = this.enemies.length; i < count; ++i) {
            if(this.enemies[i] != null) {
               Trigger trigger = this.enemies[i];
               out.write((byte)trigger.phase);
               StreamUtil.write(out, trigger.triggered);
            }
         }

         this.stats.blocks[3] = out.toByteArray();
         out.close();
         this.pageIndex = 70;
         out = new ByteArrayOutputStream();
         i = 0;

         for(count = this.groups.length; i < count; ++i) {
            if(this.groups[i] != null) {
               this.groups[i].writeState(out);
            }
         }

         this.stats.blocks[4] = out.toByteArray();
         out.close();
         this.pageIndex = 80;
         out = new ByteArrayOutputStream();
         i = 0;

         for(count = this.buildings2.length; i < count; ++i) {
            if(this.buildings2[i] != null) {
               Crop crop = this.buildings2[i];
               StreamUtil.write(out, (short)crop.progress);
               StreamUtil.write(out, (short)crop.stage);
               StreamUtil.write(out, crop.ready);
               StreamUtil.write(out, (short)crop.growth);
               StreamUtil.write(out, (short)crop.maxGrowth);
               StreamUtil.write(out, (short)crop.plantedOn);
               StreamUtil.write(out, (short)crop.wateredOn);
               StreamUtil.write(out, (short)crop.fertilizedOn);
               StreamUtil.write(out, (short)crop.harvestedOn);
               StreamUtil.write(out, (short)crop.diedOn);
               StreamUtil.write(out, (short)crop.lastTended);
               StreamUtil.write(out, (short)crop.firstSprout);
               StreamUtil.write(out, (short)crop.peakDay);
               StreamUtil.write(out, (short)crop.endDay);
            }
         }

         this.stats.blocks[5] = out.toByteArray();
         out.close();
         this.pageIndex = 90;
         out = new ByteArrayOutputStream();
         i = 0;

         for(count = this.units.length; i < count; ++i) {
            if(this.units[i] != null) {
               this.units[i].writeState(out);
            }
         }

         this.stats.blocks[6] = out.toByteArray();
         out.close();
         this.pageIndex = 110;
         out = new ByteArrayOutputStream();
         // Blocks from here on start with the array length, which counts null slots as well.
         StreamUtil.write(out, this.actors.length);
         i = 0;

         for(count = this.actors.length; i < count; ++i) {
            if(this.actors[i] != null) {
               Equipment equipment = this.actors[i];
               StreamUtil.write(out, equipment.maxStock);
               StreamUtil.write(out, equipment.minStock);
               out.write((byte)equipment.useCount);
               StreamUtil.write(out, equipment.usedFlag);
               StreamUtil.write(out, equipment.ownedFlag);
               StreamUtil.write(out, equipment.discountPercent);
            }
         }

         this.stats.blocks[7] = out.toByteArray();
         out.close();
         this.pageIndex = 130;
         out = new ByteArrayOutputStream();
         StreamUtil.write(out, this.equipments.length);
         i = 0;

         for(count = this.equipments.length; i < count; ++i) {
            if(this.equipments[i] != null) {
               StreamUtil.write(out, (short)this.equipments[i].level);
            }
         }

         this.stats.blocks[8] = out.toByteArray();
         out.close();
         this.pageIndex = 140;
         out = new ByteArrayOutputStream();
         StreamUtil.write(out, this.accessories.length);
         i = 0;

         for(count = this.accessories.length; i < count; ++i) {
            if(this.accessories[i] != null) {
               StreamUtil.write(out, (short)this.accessories[i].rank);
            }
         }

         this.stats.blocks[9] = out.toByteArray();
         out.close();
         this.pageIndex = 150;
         out = new ByteArrayOutputStream();
         StreamUtil.write(out, this.animals.length);
         i = 0;

         for(count = this.animals.length; i < count; ++i) {
            if(this.animals[i] != null) {
               StreamUtil.write(out, (short)this.animals[i].phase);
            }
         }

         this.stats.blocks[10] = out.toByteArray();
         out.close();
         this.pageIndex = 160;
         out = new ByteArrayOutputStream();
         StreamUtil.write(out, this.portals.length);
         i = 0;

         for(count = this.portals.length; i < count; ++i) {
            if(this.portals[i] != null) {
               Mission mission = this.portals[i];
               StreamUtil.write(out, (short)mission.level);
               StreamUtil.write(out, (short)mission.progress);
            }
         }

         this.stats.blocks[11] = out.toByteArray();
         out.close();
         this.pageIndex = 170;
         out = new ByteArrayOutputStream();
         StreamUtil.write(out, this.fields.length);
         i = 0;

         for(count = this.fields.length; i < count; ++i) {
            if(this.fields[i] != null) {
               Achievement achievement = this.fields[i];
               StreamUtil.write(out, (short)achievement.lastRank);
               StreamUtil.write(out, (short)achievement.rank);
               StreamUtil.write(out, (short)achievement.flags2);
            }
         }

         // Achievements are stored in block 30, not 12. Block 12 receives the buildings next.
         this.stats.blocks[30] = out.toByteArray();
         out.close();
         this.pageIndex = 175;
         out = new ByteArrayOutputStream();
         StreamUtil.write(out, this.buildings.length);
         i = 0;

         for(count = this.buildings.length; i < count; ++i) {
            if(this.buildings[i] != null) {
               this.buildings[i].writeState(out);
            }
         }

         this.stats.blocks[12] = out.toByteArray();
         out.close();
         this.pageIndex = 175;
         out = new ByteArrayOutputStream();
         StreamUtil.write(out, this.discoveries.length);
         i = 0;

         for(count = this.discoveries.length; i < count; ++i) {
            if(this.discoveries[i] != null) {
               Stage stage = this.discoveries[i];
               StreamUtil.write(out, (short)stage.first);
               StreamUtil.write(out, stage.second);
            }
         }

         this.stats.blocks[13] = out.toByteArray();
         out.close();
         this.pageIndex = 180;
         out = new ByteArrayOutputStream();
         StreamUtil.write(out, this.investments.length);
         i = 0;

         for(count = this.investments.length; i < count; ++i) {
            if(this.investments[i] != null) {
               this.investments[i].writeState(out);
            }
         }

         this.stats.blocks[14] = out.toByteArray();
         out.close();
         this.pageIndex = 185;
         out = new ByteArrayOutputStream();
         StreamUtil.write(out, this.events.length);
         i = 0;

         for(count = this.events.length; i < count; ++i) {
            if(this.events[i] != null) {
               StreamUtil.write(out, (short)this.events[i].count);
            }
         }

         this.stats.blocks[15] = out.toByteArray();
         out.close();
         this.pageIndex = 190;
         out = new ByteArrayOutputStream();
         this.writeObjectList(out, this.buttons);
         this.stats.blocks[16] = out.toByteArray();
         out.close();
         this.pageIndex = 200;
         out = new ByteArrayOutputStream();
         if(this.coreData != null) {
            this.coreData.save(out);
            this.stats.blocks[18] = out.toByteArray();
         } else {
            this.stats.blocks[18] = new byte[0];
         }

         out.close();
         this.pageIndex = 210;
         out = new ByteArrayOutputStream();
         if(this.currentPlayer != null) {
            this.currentPlayer.save(out);
            this.stats.blocks[17] = out.toByteArray();
         } else {
            this.stats.blocks[17] = new byte[0];
         }

         out.close();
         this.pageIndex = 220;
         out = new ByteArrayOutputStream();
         this.playerData.writeTo(out);
         this.stats.blocks[19] = out.toByteArray();
         out.close();
         this.pageIndex = 225;
         out = new ByteArrayOutputStream();
         this.mapGrid.save(out);
         this.stats.blocks[22] = out.toByteArray();
         out.close();
         this.pageIndex = 230;
         out = new ByteArrayOutputStream();
         this.writeSparseArray(out, this.costTable);
         this.stats.blocks[23] = out.toByteArray();
         out.close();
         this.pageIndex = 240;
         this.stats.blocks[21] = this.toBytes(this.monsterHp);
         this.pageIndex = 250;
         out = new ByteArrayOutputStream();
         this.writeIntMatrix(out, this.graph);
         this.stats.blocks[24] = out.toByteArray();
         out.close();
         this.pageIndex = 260;
         out = new ByteArrayOutputStream();
         StreamUtil.write(out, this.cardList.size());
         i = 0;

         // Every element of cardList must be a PlotRecord, or the cast throws and the save stops
         // here.
         for(count = this.cardList.size(); i < count; ++i) {
            ((PlotRecord)this.cardList.elementAt(i)).save(out);
         }

         this.stats.blocks[20] = out.toByteArray();
         out.close();
         this.pageIndex = 270;
         out = new ByteArrayOutputStream();
         // The three nested levels are written with no lengths. A reader must already know every
         // dimension of accumulators.
         i = 0;
         count = this.accumulators.length;

         while(true) {
            if(i < count) {
               int j = 0;

               int k;
               for(int rowCount = this.accumulators[i].length; j < rowCount; ++j) {
                  k = 0;

                  for(int valueCount = this.accumulators[i][j].length; k < valueCount; ++k) {
                     StreamUtil.write(out, this.accumulators[i][j][k]);
                  }
               }

               ++i;
               continue;
            }

            this.stats.blocks[25] = out.toByteArray();
            out.close();
            this.pageIndex = 280;
            out = new ByteArrayOutputStream();
            StreamUtil.write(out, this.messages2.size());
            i = 0;

            for(count = this.messages2.size(); i < count; ++i) {
               StreamUtil.write(out, (String)this.messages2.elementAt(i));
            }

            this.stats.blocks[26] = out.toByteArray();
            out.close();
            this.pageIndex = 285;
            out = new ByteArrayOutputStream();
            if(this.scenario != null) {
               this.scenario.writeState(out);
               this.stats.blocks[27] = out.toByteArray();
            } else {
               this.stats.blocks[27] = new byte[0];
            }

            out.close();
            this.pageIndex = 290;
            out = new ByteArrayOutputStream();
            this.writeIntArray(out, this.baseCounts);
            this.stats.blocks[28] = out.toByteArray();
            out.close();
            this.pageIndex = 295;
            out = new ByteArrayOutputStream();
            StreamUtil.write(out, this.choiceList.size());
            i = 0;

            for(count = this.choiceList.size(); i < count; ++i) {
               // Every element of choiceList must be a Project; only its index is stored, as a
               // short.
               StreamUtil.write(out, (short)((Project)this.choiceList.elementAt(i)).index);
            }

            this.stats.blocks[29] = out.toByteArray();
            out.close();
            this.pageIndex = 300;
            out = new ByteArrayOutputStream();
            StreamUtil.write(out, this.counters.length);
            i = 0;

            for(count = this.counters.length; i < count; ++i) {
               StreamUtil.write(out, this.counters[i]);
            }

            this.stats.blocks[31] = out.toByteArray();
            out.close();
            this.pageIndex = 301;
            out = new ByteArrayOutputStream();
            StreamUtil.write(out, this.tickCounts.length);
            i = 0;

            for(count = this.tickCounts.length; i < count; ++i) {
               StreamUtil.write(out, this.tickCounts[i]);
            }

            this.stats.blocks[32] = out.toByteArray();
            out.close();
            this.pageIndex = 302;
            out = new ByteArrayOutputStream();
            StreamUtil.write(out, this.frameCounts.length);

            for(i = 0; i < this.frameCounts.length; ++i) {
               StreamUtil.write(out, this.frameCounts[i]);
            }

            this.stats.blocks[33] = out.toByteArray();
            out.close();
            this.pageIndex = 303;

            // Every entry of stats.blocks must be non-null here, including indices this method
            // never fills, or reading length throws.
            for(i = 0; i < this.stats.blocks.length; ++i) {
               System.out.println(i + "\t" + this.stats.blocks[i].length);
            }

            this.pageIndex = 305;
            storage = Storage.open(0);
            // The storage slot depends on the static counter. An alternate save goes two slots
            // above a normal one.
            storage.write(counter + (alternate?3:1), this.stats.pack());
            this.pageIndex = 310;
            // Packs three header fields as base-100 digits. Example: 3, 4, 5 become 30405. Each
            // field after the first must stay below 100 for the value to read back unambiguously.
            this.clockState.header[counter + (alternate?8:6)] = this.stats.header[0] * 100 * 100 + this.stats.header[1] * 100 + this.stats.header[2];
            this.clockState.names[counter + (alternate?8:4)] = String.valueOf(this.stats.numbers[0]);
            this.clockState.names[counter + (alternate?6:2)] = this.stats.names[0];
            this.pageIndex = 315;
            this.saveData();
            this.pageIndex = 320;
            this.pageIndex = 330;

            // The blocks are emptied once the packed data has been written, so the serialized
            // bytes are not kept alive between saves.
            for(i = 0; i < this.stats.blocks.length; ++i) {
               this.stats.blocks[i] = new byte[0];
            }

            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // Runs on both the success and failure paths. A ByteArrayOutputStream ignores a second
         // close.
         if(out != null) {
            out.close();
         }

         // Storage is released every time but committed only when it was opened, which happens
         // only after every block has been built.
         Storage.release();
         if(storage != null) {
            Storage.commit();
         }

      }

   }
}
