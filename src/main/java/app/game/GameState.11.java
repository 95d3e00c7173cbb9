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
import game.model.Player;
import game.model.Trait;
import game.model.Trigger;
import game.model.Unit;
import game.model.Villager;

import game.unit.Cell;
import game.unit.Character;
import game.unit.FarmPlot;
import game.unit.PlotLink;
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
import ralrarex.android.input.Selector;
import ralrarex.android.storage.RecordStore;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextStyle;
import ralrarex.android.util.Lang;
import ralrarex.android.util.SaveData;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.widget.Widget;

public final class GameState {
   public Plot[] plots = new Plot[0];
   public SpriteSet sprites;
   public Player[] players;
   public Reward[] rewards;
   public Event[] events;
   public Project[] projects;
   public Terrain[] terrains;
   public Stage[] stages;
   public Facility[] facilities;
   public Unit[] units;
   public int[] baseCounts;
   public Policy[] policies;
   public Trigger[] triggers;
   public Mission[] missions;
   public Achievement[] achievements;
   public Crop[] crops;
   public Trait[] traits;
   public Squad squad;
   public Character character;
   public ScoreTable scoreTable;
   public PlotLink plotLink;
   public SaveData saveRecord;
   public SaveData slotData;
   public TileMap tileMap;
   public int[] tileValues;
   public Equipment[] equipment;
   public int[] equipmentCounts;
   public int[] itemCounts;
   public long[][][] history;
   public Vector queue;
   public int titleIndex;
   public Vector choiceList;
   public int[] tableIndexes;
   public Vector pending;
   public Villager[] villagers;
   public Vector visitors;
   public FontSet fontSet;
   public int[][] monthlyStats;
   public long[] monthlyIncome;
   public long[] monthlyExpense;
   public long[] monthlyBalance;
   private int[] rect;
   private int[] position;
   private int[] colorParts;
   private int[] bounds;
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
            Event group = this.events[plot.workerCount];

            for(int i = 0; i < this.projects.length; ++i) {
               if(this.projects[i] != null && this.projects[i].recordId == 1 && this.projects[i].cost == group.index) {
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
    * Returns the shared colorParts, which the next call overwrites, so copy the result if it must
    * be kept. The cell one step along direction, found through cellOffsets, must lie inside
    * tileMap.
    */
   public final int[] computeAdjacentSlot(int cellX, int cellY, int direction, int queueIndex, UnitController controller, int plotIndex) {
      Cell cell = this.tileMap.tiles[cellY][cellX];
      UnitController partner = null;
      FarmPlot farmPlot;
      // The crop's second controller counts only when the plot has a building and the crop's
      // cooldown is not -1. It is then left out of the queue count below.
      if(plotIndex != -1 && this.plots[plotIndex].getBuilding() != null && (farmPlot = cell.unit) != null && farmPlot.player.cooldown != -1) {
         partner = farmPlot.secondCrop;
      }

      // A positive queueIndex is replaced by the number of other controllers waiting on this tile.
      // Controllers facing the same way with a smaller queue position count, and any at position 0
      // always count. The result is never less than 1, so a queued controller never takes slot 0.
      if(queueIndex > 0) {
         int minWait = Integer.MAX_VALUE;
         int minWaitFacing = 0;
         int waiting = 0;

         for(int i = 0; i < this.visitors.size(); ++i) {
            UnitController other = (UnitController)this.visitors.elementAt(i);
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
         plot = this.plots[plotIndex];
      }

      int tableIndex = 0;
      if(plot != null) {
         // Plots with several height entries absorb that many positions first. Example: queueIndex
         // 3 with height.length 3 gives 1. The result never drops below 0.
         queueIndex = max(queueIndex - (plot.height.length - 1), 0);
         tableIndex = plot.range;
      }

      int[][] table = rotationTables[tableIndex];
      int[] origin = this.tileMap.tiles[cellOffsets[direction][1] + cellY][cellOffsets[direction][0] + cellX].getRoute();
      // Positions past the end of the table reuse the last offset.
      int[] offset = table[min(queueIndex, table.length - 1)];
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
      this.colorParts[0] = x;
      this.colorParts[1] = y;
      this.colorParts[2] = 0;
      return this.colorParts;
   }

   /**
    * All divisions truncate. Example: (col1,row1)=(2,1) and (col2,row2)=(4,3) give sum1 4, diff1
    * 0, sum2 10, diff2 1. That yields (1,1) when useSecond is false and (5,2) when true. The
    * result lives in the shared position.
    */
   public final int[] computeCellPosition(int col1, int row1, int col2, int row2, boolean useSecond) {
      int sum1 = row1 * 2 + col1;
      int diff1 = row1 - col1 / 2;
      int sum2 = row2 * 2 + col2;
      int diff2 = row2 - col2 / 2;
      if(useSecond) {
         this.position[0] = sum2 / 2 - diff1;
         this.position[1] = (diff1 + sum2 / 2) / 2;
      } else {
         this.position[0] = sum1 / 2 - diff2;
         this.position[1] = (sum1 / 2 + diff2) / 2;
      }

      return this.position;
   }

   /**
    * The bounds cover the label row one pixel above and one below the text. They come back whether
    * or not it is highlighted. drawLabelBox returns the same bounds, so a call to either
    * method overwrites what the other returned.
    */
   public final int[] drawCenteredLabel(Graphics g, String text, int x, int y, int width, boolean highlighted, boolean withMarker, Selector actor, int frame) {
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
         this.sprites.draw(g, x + width + 0 + 7, y + 6, 0, frame % this.sprites.parts[0].getFrameCount());
      }

      this.bounds[0] = x + 0;
      this.bounds[1] = y - 1;
      this.bounds[2] = width + 0;
      this.bounds[3] = lineHeight + 2;
      return this.bounds;
   }

   /**
    * The box is padded 10 pixels on each side of the text and 1 pixel above and below. Example:
    * 60-pixel text gives an 80-pixel-wide box starting at pos[0] - 10. The bounds are written into
    * the shared bounds.
    */
   public final int[] drawLabelBox(Graphics g, String text, int x, int y, boolean highlighted, boolean withMarker, Selector actor, int frame) {
      int savedColor = g.getColor();
      Font font = g.getFont();
      // The size change is applied to the font object taken from g.
      if(!Lang.isJapanese()) {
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
         this.sprites.draw(g, pos[0] + textWidth + 10 + 7, pos[1] + 6, 0, frame % this.sprites.parts[0].getFrameCount());
      }

      g.setColor(currentColor);
      this.bounds[0] = pos[0] - 10;
      this.bounds[1] = pos[1] - 1;
      this.bounds[2] = textWidth + 20;
      this.bounds[3] = lineHeight + 2;
      return this.bounds;
   }

   /**
    * Only the position moves; width and height are copied unchanged. The result is the shared
    * rect.
    */
   public final int[] offsetBox(Widget widget, int dx, int dy) {
      int[] bounds = widget.getBounds();
      this.rect[0] = bounds[0] + dx;
      this.rect[1] = bounds[1] + dy;
      this.rect[2] = bounds[2];
      this.rect[3] = bounds[3];
      return this.rect;
   }

   /**
    * Each record type goes into a fixed index of slotData.blocks, and a reader must use the same
    * index. The indices are not in write order: achievements go to 30, the player to 17 after the
    * squad at 18, and card records to 20. Exceptions inside are caught and printed, not rethrown.
    * After a failure, titleIndex holds the last step reached.
    */
   public final void writeSaveData(boolean alternate) throws IOException {
      RecordStore storage = null;
      ByteArrayOutputStream out = null;

      try {
         // titleIndex records how far the save has progressed
         this.titleIndex = 0;
         this.slotData.values[20] = 1;
         this.slotData.values[20] = 2;
         this.titleIndex = 10;
         this.slotData.tables[0].values = this.tableIndexes;
         this.titleIndex = 15;
         this.slotData.tables[1].values = this.itemCounts;
         this.titleIndex = 20;
         this.queue = new Vector();
         this.titleIndex = 30;
         out = new ByteArrayOutputStream();
         int i = 0;

         int count;
         // Null entries are skipped with no placeholder, so the block holds only the non-null
         // elements, packed one after another.
         for(count = this.villagers.length; i < count; ++i) {
            if(this.villagers[i] != null) {
               this.villagers[i].writeState(out);
            }
         }

         this.slotData.blocks[0] = out.toByteArray();
         out.close();
         this.titleIndex = 40;
         out = new ByteArrayOutputStream();
         i = 0;

         for(count = this.terrains.length; i < count; ++i) {
            if(this.terrains[i] != null) {
               // Values are cast to short, so anything outside -32768..32767 wraps. The byte casts
               // below keep only the low 8 bits.
               StreamUtil.writeShort(out, (short)this.terrains[i].spare);
            }
         }

         this.slotData.blocks[1] = out.toByteArray();
         out.close();
         this.titleIndex = 50;
         out = new ByteArrayOutputStream();
         i = 0;

         for(count = this.plots.length; i < count; ++i) {
            if(this.plots[i] != null) {
               this.plots[i].writeState(out);
            }
         }

         this.slotData.blocks[2] = out.toByteArray();
         out.close();
         this.titleIndex = 60;
         out = new ByteArrayOutputStream();
         i = 0;

         for(count = this.triggers.length; i < count; ++i) {
            if(this.triggers[i] != null) {
               Trigger trigger = this.triggers[i];
               out.write((byte)trigger.phase);
               StreamUtil.writeBoolean(out, trigger.triggered);
            }
         }

         this.slotData.blocks[3] = out.toByteArray();
         out.close();
         this.titleIndex = 70;
         out = new ByteArrayOutputStream();
         i = 0;

         for(count = this.events.length; i < count; ++i) {
            if(this.events[i] != null) {
               this.events[i].writeState(out);
            }
         }

         this.slotData.blocks[4] = out.toByteArray();
         out.close();
         this.titleIndex = 80;
         out = new ByteArrayOutputStream();
         i = 0;

         for(count = this.crops.length; i < count; ++i) {
            if(this.crops[i] != null) {
               Crop crop = this.crops[i];
               StreamUtil.writeShort(out, (short)crop.progress);
               StreamUtil.writeShort(out, (short)crop.stage);
               StreamUtil.writeBoolean(out, crop.ready);
               StreamUtil.writeShort(out, (short)crop.growth);
               StreamUtil.writeShort(out, (short)crop.maxGrowth);
               StreamUtil.writeShort(out, (short)crop.plantedOn);
               StreamUtil.writeShort(out, (short)crop.wateredOn);
               StreamUtil.writeShort(out, (short)crop.fertilizedOn);
               StreamUtil.writeShort(out, (short)crop.harvestedOn);
               StreamUtil.writeShort(out, (short)crop.diedOn);
               StreamUtil.writeShort(out, (short)crop.lastTended);
               StreamUtil.writeShort(out, (short)crop.firstSprout);
               StreamUtil.writeShort(out, (short)crop.peakDay);
               StreamUtil.writeShort(out, (short)crop.endDay);
            }
         }

         this.slotData.blocks[5] = out.toByteArray();
         out.close();
         this.titleIndex = 90;
         out = new ByteArrayOutputStream();
         i = 0;

         for(count = this.players.length; i < count; ++i) {
            if(this.players[i] != null) {
               this.players[i].writeState(out);
            }
         }

         this.slotData.blocks[6] = out.toByteArray();
         out.close();
         this.titleIndex = 110;
         out = new ByteArrayOutputStream();
         // Blocks from here on start with the array length, which counts null slots as well.
         StreamUtil.writeInt(out, this.equipment.length);
         i = 0;

         for(count = this.equipment.length; i < count; ++i) {
            if(this.equipment[i] != null) {
               Equipment equipment = this.equipment[i];
               StreamUtil.writeInt(out, equipment.maxStock);
               StreamUtil.writeInt(out, equipment.minStock);
               out.write((byte)equipment.useCount);
               StreamUtil.writeBoolean(out, equipment.usedFlag);
               StreamUtil.writeBoolean(out, equipment.ownedFlag);
               StreamUtil.writeInt(out, equipment.discountPercent);
            }
         }

         this.slotData.blocks[7] = out.toByteArray();
         out.close();
         this.titleIndex = 130;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.units.length);
         i = 0;

         for(count = this.units.length; i < count; ++i) {
            if(this.units[i] != null) {
               StreamUtil.writeShort(out, (short)this.units[i].level);
            }
         }

         this.slotData.blocks[8] = out.toByteArray();
         out.close();
         this.titleIndex = 140;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.traits.length);
         i = 0;

         for(count = this.traits.length; i < count; ++i) {
            if(this.traits[i] != null) {
               StreamUtil.writeShort(out, (short)this.traits[i].rank);
            }
         }

         this.slotData.blocks[9] = out.toByteArray();
         out.close();
         this.titleIndex = 150;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.policies.length);
         i = 0;

         for(count = this.policies.length; i < count; ++i) {
            if(this.policies[i] != null) {
               StreamUtil.writeShort(out, (short)this.policies[i].phase);
            }
         }

         this.slotData.blocks[10] = out.toByteArray();
         out.close();
         this.titleIndex = 160;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.missions.length);
         i = 0;

         for(count = this.missions.length; i < count; ++i) {
            if(this.missions[i] != null) {
               Mission mission = this.missions[i];
               StreamUtil.writeShort(out, (short)mission.level);
               StreamUtil.writeShort(out, (short)mission.progress);
            }
         }

         this.slotData.blocks[11] = out.toByteArray();
         out.close();
         this.titleIndex = 170;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.achievements.length);
         i = 0;

         for(count = this.achievements.length; i < count; ++i) {
            if(this.achievements[i] != null) {
               Achievement achievement = this.achievements[i];
               StreamUtil.writeShort(out, (short)achievement.lastRank);
               StreamUtil.writeShort(out, (short)achievement.rank);
               StreamUtil.writeShort(out, (short)achievement.flags2);
            }
         }

         // Achievements are stored in block 30, not 12. Block 12 receives the buildings next.
         this.slotData.blocks[30] = out.toByteArray();
         out.close();
         this.titleIndex = 175;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.projects.length);
         i = 0;

         for(count = this.projects.length; i < count; ++i) {
            if(this.projects[i] != null) {
               this.projects[i].writeState(out);
            }
         }

         this.slotData.blocks[12] = out.toByteArray();
         out.close();
         this.titleIndex = 175;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.stages.length);
         i = 0;

         for(count = this.stages.length; i < count; ++i) {
            if(this.stages[i] != null) {
               Stage stage = this.stages[i];
               StreamUtil.writeShort(out, (short)stage.first);
               StreamUtil.writeInt(out, stage.second);
            }
         }

         this.slotData.blocks[13] = out.toByteArray();
         out.close();
         this.titleIndex = 180;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.facilities.length);
         i = 0;

         for(count = this.facilities.length; i < count; ++i) {
            if(this.facilities[i] != null) {
               this.facilities[i].writeState(out);
            }
         }

         this.slotData.blocks[14] = out.toByteArray();
         out.close();
         this.titleIndex = 185;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.rewards.length);
         i = 0;

         for(count = this.rewards.length; i < count; ++i) {
            if(this.rewards[i] != null) {
               StreamUtil.writeShort(out, (short)this.rewards[i].count);
            }
         }

         this.slotData.blocks[15] = out.toByteArray();
         out.close();
         this.titleIndex = 190;
         out = new ByteArrayOutputStream();
         this.writeObjectList(out, this.visitors);
         this.slotData.blocks[16] = out.toByteArray();
         out.close();
         this.titleIndex = 200;
         out = new ByteArrayOutputStream();
         if(this.squad != null) {
            this.squad.save(out);
            this.slotData.blocks[18] = out.toByteArray();
         } else {
            this.slotData.blocks[18] = new byte[0];
         }

         out.close();
         this.titleIndex = 210;
         out = new ByteArrayOutputStream();
         if(this.character != null) {
            this.character.save(out);
            this.slotData.blocks[17] = out.toByteArray();
         } else {
            this.slotData.blocks[17] = new byte[0];
         }

         out.close();
         this.titleIndex = 220;
         out = new ByteArrayOutputStream();
         this.scoreTable.writeTo(out);
         this.slotData.blocks[19] = out.toByteArray();
         out.close();
         this.titleIndex = 225;
         out = new ByteArrayOutputStream();
         this.tileMap.save(out);
         this.slotData.blocks[22] = out.toByteArray();
         out.close();
         this.titleIndex = 230;
         out = new ByteArrayOutputStream();
         this.writeSparseArray(out, this.equipmentCounts);
         this.slotData.blocks[23] = out.toByteArray();
         out.close();
         this.titleIndex = 240;
         this.slotData.blocks[21] = this.toBytes(this.tileValues);
         this.titleIndex = 250;
         out = new ByteArrayOutputStream();
         this.writeIntMatrix(out, this.monthlyStats);
         this.slotData.blocks[24] = out.toByteArray();
         out.close();
         this.titleIndex = 260;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.pending.size());
         i = 0;

         // Every element of pending must be a PlotRecord, or the cast throws and the save stops
         // here.
         for(count = this.pending.size(); i < count; ++i) {
            ((PlotRecord)this.pending.elementAt(i)).save(out);
         }

         this.slotData.blocks[20] = out.toByteArray();
         out.close();
         this.titleIndex = 270;
         out = new ByteArrayOutputStream();
         // The three nested levels are written with no lengths. A reader must already know every
         // dimension of history.
         i = 0;
         count = this.history.length;

         while(true) {
            if(i < count) {
               int j = 0;

               int k;
               for(int rowCount = this.history[i].length; j < rowCount; ++j) {
                  k = 0;

                  for(int valueCount = this.history[i][j].length; k < valueCount; ++k) {
                     StreamUtil.writeLong(out, this.history[i][j][k]);
                  }
               }

               ++i;
               continue;
            }

            this.slotData.blocks[25] = out.toByteArray();
            out.close();
            this.titleIndex = 280;
            out = new ByteArrayOutputStream();
            StreamUtil.writeInt(out, this.queue.size());
            i = 0;

            for(count = this.queue.size(); i < count; ++i) {
               StreamUtil.writeString(out, (String)this.queue.elementAt(i));
            }

            this.slotData.blocks[26] = out.toByteArray();
            out.close();
            this.titleIndex = 285;
            out = new ByteArrayOutputStream();
            if(this.plotLink != null) {
               this.plotLink.save(out);
               this.slotData.blocks[27] = out.toByteArray();
            } else {
               this.slotData.blocks[27] = new byte[0];
            }

            out.close();
            this.titleIndex = 290;
            out = new ByteArrayOutputStream();
            this.writeSparseArray(out, this.baseCounts);
            this.slotData.blocks[28] = out.toByteArray();
            out.close();
            this.titleIndex = 295;
            out = new ByteArrayOutputStream();
            StreamUtil.writeInt(out, this.choiceList.size());
            i = 0;

            for(count = this.choiceList.size(); i < count; ++i) {
               // Every element of choiceList must be a Project; only its index is stored, as a
               // short.
               StreamUtil.writeShort(out, (short)((Project)this.choiceList.elementAt(i)).index);
            }

            this.slotData.blocks[29] = out.toByteArray();
            out.close();
            this.titleIndex = 300;
            out = new ByteArrayOutputStream();
            StreamUtil.writeInt(out, this.monthlyBalance.length);
            i = 0;

            for(count = this.monthlyBalance.length; i < count; ++i) {
               StreamUtil.writeLong(out, this.monthlyBalance[i]);
            }

            this.slotData.blocks[31] = out.toByteArray();
            out.close();
            this.titleIndex = 301;
            out = new ByteArrayOutputStream();
            StreamUtil.writeInt(out, this.monthlyIncome.length);
            i = 0;

            for(count = this.monthlyIncome.length; i < count; ++i) {
               StreamUtil.writeLong(out, this.monthlyIncome[i]);
            }

            this.slotData.blocks[32] = out.toByteArray();
            out.close();
            this.titleIndex = 302;
            out = new ByteArrayOutputStream();
            StreamUtil.writeInt(out, this.monthlyExpense.length);

            for(i = 0; i < this.monthlyExpense.length; ++i) {
               StreamUtil.writeLong(out, this.monthlyExpense[i]);
            }

            this.slotData.blocks[33] = out.toByteArray();
            out.close();
            this.titleIndex = 303;

            // Every entry of slotData.blocks must be non-null here, including indices this method
            // never fills, or reading length throws.
            for(i = 0; i < this.slotData.blocks.length; ++i) {
               System.out.println(i + "\t" + this.slotData.blocks[i].length);
            }

            this.titleIndex = 305;
            storage = RecordStore.open(0);
            // The storage slot depends on the static counter. An alternate save goes two slots
            // above a normal one.
            storage.write(counter + (alternate?3:1), this.slotData.pack());
            this.titleIndex = 310;
            // Packs the first three values as base-100 digits. Example: 3, 4, 5 become 30405. Each
            // field after the first must stay below 100 for the value to read back unambiguously.
            this.saveRecord.values[counter + (alternate?8:6)] = this.slotData.values[0] * 100 * 100 + this.slotData.values[1] * 100 + this.slotData.values[2];
            this.saveRecord.names[counter + (alternate?8:4)] = String.valueOf(this.slotData.longValues[0]);
            this.saveRecord.names[counter + (alternate?6:2)] = this.slotData.names[0];
            this.titleIndex = 315;
            this.save();
            this.titleIndex = 320;
            this.titleIndex = 330;

            // The blocks are emptied once the packed data has been written, so the serialized
            // bytes are not kept alive between saves.
            for(i = 0; i < this.slotData.blocks.length; ++i) {
               this.slotData.blocks[i] = new byte[0];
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

         // The store is flushed every time but closed only when it was opened, which happens
         // only after every block has been built.
         RecordStore.flush();
         if(storage != null) {
            RecordStore.close();
         }

      }

   }
}
