/*
 * Runs one farm plot that is tied to a map cell and a Player profile and moves through stage
 * values 2 to 7. tick drives the plot each frame: it counts stageTicks and ticks, marks the cell
 * as a stage nears its end, advances stages 5 and 6 once ticks reach getStageTime, and then works
 * the order queue. Four threshold values and a final yield are computed from player levels and the
 * cell's GridCell bonus sums. Outside stage 2 they also include boosts, which queued orders build
 * up a little at a time. advanceState(1) from stage 7 records daily maxima on the player, passes
 * the plot to game.sellHarvest and returns it to stage 2. load and save share one field order, and
 * restoreLinks turns the saved worker indices back into objects after load.
 */
package game.unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.game.GameState;
import game.model.Player;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.TextUtil;

public final class FarmPlot {
  /**
   * Fetched by the first constructor call and shared by every plot; methods here read it without a
   * null check.
   */
  private static GameState game;

  /**
   * Eight entries; the first and the last two are empty, and each of the others goes through
   * TextUtil.convert once when the class loads.
   */
  public static final String[] STAGE_LABELS = {
    "",
    TextUtil.convert("\u8015\u3057\u4e2d"),           // 耕し中
    TextUtil.convert("\u7a2e\u307e\u304d\u4e2d"),       // 種まき中
    TextUtil.convert("\u6c34\u6492\u304d\u4e2d"),       // 水撒き中
    TextUtil.convert("\u89b3\u5bdf\u4e2d"),           // 観察中
    TextUtil.convert("\u53ce\u7a6b\u4e2d"),           // 収穫中
    "",
    ""
  };
  public static final String[] QUALITY_LABELS = {
    TextUtil.convert("<co=0,0,255>\u826f\u3044</co>"), // 良い
    TextUtil.convert("<co=255,0,0>\u60aa\u3044</co>"), // 悪い
    TextUtil.convert("<co=255,0,0>\u60aa\u3044</co>")
  };

  /**
   * Static, so setting it affects every plot: while true, resetAll skips checkHarvest.
   */
  public static boolean frozen;
  /**
   * Boost fields are added only when stage != 2, each to one value: fertilizerBoost to early,
   * waterBoost to mid, weedBoost to late, pestBoost to ripe, growthBoost to the growth limit,
   * careBoost to the final value.
   */
  public int weedBoost;
  public int pestBoost;
  public int growthBoost;
  public int careBoost;
  public int extraBonus;
  public int groupSize;
  /**
   * Cache for hasFlag, refreshed at most once per stageTicks value.
   */
  public int seasonMask;
  public Cell cell;
  /**
   * Raw visitor indices read by load, held until restoreLinks resolves them; -1 means no worker.
   */
  private int workerIndex;
  private int homeWorkerIndex;
  public UnitController worker;
  public UnitController homeWorker;
  /**
   * Read by this class as 2 (resting, boosts excluded) through 7; stageBase and getStageTime index
   * player tables with stage - 3.
   */
  public int stage;
  /**
   * Zeroed by setStage; tick times out stages 3 and 4 at 800 and also keys the hasFlag cache.
   */
  public int stageTicks;
  public int nextAction;
  /**
   * Progress toward getStageTime; advanceState zeroes it on every call.
   */
  public int ticks;
  public Player player;
  /**
   * Bit set read here: bit 2 speeds ticks, bit 8 forces the stage-7 care boost, bits 16 through
   * 2048 pick a percentage in calcThresholdFinal.
   */
  public int conditions;
  /**
   * Fixed on entry to stage 7; currentYield returns it instead of a live value while stage is 7.
   */
  public int expectedYield;
  /**
   * Raised by type-6 orders and subtracted in getNetYield.
   */
  public int spoiled;
  public Vector orders;       // each int[3]: {orderType, amount, ticks}
  public int water;
  /**
   * Cached thresholds; resetAll recomputes only those still 0, so values restored by load survive.
   */
  public int thresholdEarly;
  public int thresholdMid;
  public int thresholdLate;
  public int thresholdRipe;
  public int harvestThreshold;
  public int finalThreshold;
  public int speedFactor;
  public int baseTime;
  public int fertilizerBoost;
  public int waterBoost;
  public int lastChecked;

  /**
   * Differs from the serial of every plot in game.tileMap.markers at construction time, and is the
   * first field save writes.
   */
  public int serial;

  /**
   * Leaves cell and player null, so cell must be assigned before setType, whose resetAll reads
   * both.
   */
  public FarmPlot() {
    lastChecked = -1;
    if (game == null) {
      game = GameState.getInstance();
    }
    if (game.slotData != null) {
      // The plot keeps the counter's current value. The loop then moves the counter on until no
      // plot in game.tileMap.markers holds it.
      serial = game.slotData.values[25];
      // advance the counter until no existing plot uses it
      do {
        // The modulo wraps the counter before it can overflow: Integer.MAX_VALUE - 1 plus 1
        // becomes 0.
        game.slotData.values[25] = (game.slotData.values[25] + 1) % Integer.MAX_VALUE;
        boolean unique = true;
        for (int j = 0; j < game.tileMap.markers.size(); j++) {
          if (((FarmPlot) game.tileMap.markers.elementAt(j)).serial == game.slotData.values[25]) {
            unique = false;
            break;
          }
        }
        if (unique) {
          break;
        }
      } while (true);
    }
    cell = null;
    worker = null;
    homeWorker = null;
    // Stage 2 is the resting stage in which current values leave boosts out.
    stage = 2;
    stageTicks = 0;
    expectedYield = 0;
    orders = new Vector();
    // Starts at 100; the water methods here clamp into 0..200 or a smaller caller range.
    water = 100;
  }

  private int currentLate() {
    return calcThresholdLate(stage != 2);
  }

  private int currentRipe() {
    return calcThresholdRipe(stage != 2);
  }

  /**
   * Only thresholds still at 0 are recalculated, so loaded values survive. Boosts, spoiled and
   * cell.stageMark are always cleared. Needs cell and player set.
   */
  private void resetAll() {
    if (thresholdEarly == 0) {
      thresholdEarly = calcThresholdEarly(false);
    }
    if (thresholdMid == 0) {
      thresholdMid = calcThresholdMid(false);
    }
    if (thresholdLate == 0) {
      thresholdLate = calcThresholdLate(false);
    }
    if (thresholdRipe == 0) {
      thresholdRipe = calcThresholdRipe(false);
    }
    if (harvestThreshold == 0) {
      harvestThreshold = calcGrowthLimit(false);
    }
    if (finalThreshold == 0) {
      finalThreshold = calcThresholdFinal(false);
    }
    fertilizerBoost = 0;
    waterBoost = 0;
    weedBoost = 0;
    pestBoost = 0;
    growthBoost = 0;
    careBoost = 0;
    spoiled = 0;
    cell.stageMark = 0;
    player.hasFlag(2);
    if (!frozen) {
      checkHarvest();
    }
  }

  /**
   * Only acts in stages 3 and above and only when the growth limit has risen above
   * harvestThreshold. A rise above player.dailyEnergy queues a cell action and starts task 63 if
   * its slot is free. While values[0] is 0 and values[1] is below 6, the new limit is stored
   * silently. Example: threshold 500, limit 650, dailyEnergy 600 gives a notification and a
   * threshold of 650.
   */
  private void checkHarvest() {
    int limit = growthLimit();
    if (stage == 0 || stage == 1 || stage == 2) {
      return;
    }
    if (limit <= harvestThreshold) {
      return;
    }
    if (limit > player.dailyEnergy) {
      GridCell gridCell = cell.getUnit();
      if (game.slotData.values[0] == 0 && game.slotData.values[1] < 6) {
        harvestThreshold = limit;
        return;
      }
      if (gridCell != null) {
        gridCell.queueAction2();
      }
      if (!game.isSlotFilled(63)) {
        game.startTask(63, null, null);
      }
    }
    harvestThreshold = limit;
  }

  /**
   * Adds a third of the getPercent share above 20 to the water level, raises it by sumQBonus
   * percent and clamps the result to 0..999. Water 40 and percent 50 give 40 + 30/3 = 50; a bonus
   * of 10 makes 55. A bonus of 1 on 50 rounds to 0 and is lifted to 1.
   */
  private int calcThresholdEarly(boolean withExtra) {
    int base = player.getWaterLevel();
    int penalty = getPercent() - 20;
    if (penalty < 0) {
      penalty = 0;
    }
    // getPercent is capped at 100, so this term adds at most 80/3 = 26.
    int value = base + penalty / 3;
    int bonusPct = cell.getUnit().sumQBonus();
    if (bonusPct > 0) {
      int extra = value * bonusPct / 100;
      if (extra <= 0) {
        extra = 1;
      }
      value += extra;
    }
    if (withExtra) {
      value += fertilizerBoost;
    }
    return GameState.clamp(value, 0, 999);
  }

  /**
   * Same formula with the fertilizer level, sumRBonus and waterBoost.
   */
  private int calcThresholdMid(boolean withExtra) {
    int base = player.getFertilizerLevel();
    int penalty = getPercent() - 20;
    if (penalty < 0) {
      penalty = 0;
    }
    int value = base + penalty / 3;
    int bonusPct = cell.getUnit().sumRBonus();
    if (bonusPct > 0) {
      int extra = value * bonusPct / 100;
      if (extra <= 0) {
        extra = 1;
      }
      value += extra;
    }
    if (withExtra) {
      value += waterBoost;
    }
    return GameState.clamp(value, 0, 999);
  }

  /**
   * Same formula with the seed level, sumSBonus and weedBoost.
   */
  private int calcThresholdLate(boolean withExtra) {
    int base = player.getSeedLevel();
    int penalty = getPercent() - 20;
    if (penalty < 0) {
      penalty = 0;
    }
    int value = base + penalty / 3;
    int bonusPct = cell.getUnit().sumSBonus();
    if (bonusPct > 0) {
      int extra = value * bonusPct / 100;
      if (extra <= 0) {
        extra = 1;
      }
      value += extra;
    }
    if (withExtra) {
      value += weedBoost;
    }
    return GameState.clamp(value, 0, 999);
  }

  /**
   * Same formula with the tool level, sumXBonus and pestBoost.
   */
  private int calcThresholdRipe(boolean withExtra) {
    int base = player.getToolLevel();
    int penalty = getPercent() - 20;
    if (penalty < 0) {
      penalty = 0;
    }
    int value = base + penalty / 3;
    int bonusPct = cell.getUnit().sumXBonus();
    if (bonusPct > 0) {
      int extra = value * bonusPct / 100;
      if (extra <= 0) {
        extra = 1;
      }
      value += extra;
    }
    if (withExtra) {
      value += pestBoost;
    }
    return GameState.clamp(value, 0, 999);
  }

  /**
   * Each percentage share is taken from energy, with minimums of 2 (1 for extraBonus), and energy
   * itself is added last. Energy 100, sumOBonus 10, percent 50, season 20, extraBonus 2, bit 32:
   * 10 + 30 + 20 + 10 + 10 + 100 = 180.
   */
  private int calcThresholdFinal(boolean withExtra) {
    int energy = player.getEnergy();
    int base = player.getEnergy();
    int cellBonus = cell.getUnit().sumOBonus();
    int value = base * cellBonus / 100;
    // A positive bonus is worth at least 2: energy 10 with bonus 10 computes 1, raised to 2.
    if (cellBonus > 0 && value < 2) {
      value = 2;
    }
    int percent = getPercent() - 20;
    if (percent > 0) {
      int amt = percent * base / 100;
      if (amt < 2) {
        amt = 2;
      }
      // Only the percent and season steps cap the running total at 999; the extraBonus and flag
      // shares are added uncapped until the final clamp.
      value = GameState.min(value + amt, 999);
    }
    GridCell gridCell = cell.getUnit();
    int dayBonus = 0;
    // game.phase() picks one of four seasonal bonus sums; any other phase adds nothing.
    int season = game.phase();
    if (season == 0) {
      dayBonus = gridCell.sumTBonus();
    } else if (season == 1) {
      dayBonus = gridCell.sumUBonus();
    } else if (season == 2) {
      dayBonus = gridCell.sumVBonus();
    } else if (season == 3) {
      dayBonus = gridCell.sumWBonus();
    }
    if (dayBonus > 0) {
      // The season share is capped at 100 percent, so it adds at most one more energy.
      int cap = dayBonus;
      if (cap > 100) {
        cap = 100;
      }
      int seasonAmount = base * cap / 100;
      if (cap > 0 && seasonAmount < 2) {
        seasonAmount = 2;
      }
      value = GameState.min(value + seasonAmount, 999);
    }
    // extraBonus counts only from 2 upward, at 5 percent of energy per point.
    if (extraBonus > 1) {
      int extraAmount = base * 5 * extraBonus / 100;
      if (extraAmount <= 0) {
        extraAmount = 1;
      }
      value += extraAmount;
    }
    int flagBonus = 0;
    // The lowest set bit from 16 upward wins: with 16 and 2048 both set, only 5 percent applies.
    if (BitUtil.isSet(conditions, 16)) {
      flagBonus = 5;
    } else if (BitUtil.isSet(conditions, 32)) {
      flagBonus = 10;
    } else if (BitUtil.isSet(conditions, 64)) {
      flagBonus = 15;
    } else if (BitUtil.isSet(conditions, 128)) {
      flagBonus = 20;
    } else if (BitUtil.isSet(conditions, 256)) {
      flagBonus = 25;
    } else if (BitUtil.isSet(conditions, 512)) {
      flagBonus = 30;
    } else if (BitUtil.isSet(conditions, 1024)) {
      flagBonus = 35;
    } else if (BitUtil.isSet(conditions, 2048)) {
      flagBonus = 40;
    }
    if (flagBonus > 0) {
      int flagAmount = base * flagBonus / 100;
      if (flagAmount < 2) {
        flagAmount = 2;
      }
      value += flagAmount;
    }
    // Energy is added in full on top of all the percentage shares.
    value += energy;
    if (withExtra) {
      value += careBoost;
    }
    return GameState.clamp(value, 0, 999);
  }

  public static void initStatics() {
  }

  /**
   * Sum of projectedMoney and computeBonus, with a 0..99999 range instead of the 999 used by the
   * other values.
   */
  public final int calcGrowthLimit(boolean withExtra) {
    int base = player.projectedMoney() + computeBonus();
    if (withExtra) {
      base += growthBoost;
    }
    return GameState.clamp(base, 0, 99999);
  }

  /**
   * Resolves indices saved by load; call after game.visitors is filled. -1, which save writes for a
   * missing worker, leaves the field unchanged.
   */
  public final void restoreLinks() {
    if (workerIndex != -1) {
      worker = (UnitController) game.visitors.elementAt(workerIndex);
    }
    if (homeWorkerIndex != -1) {
      homeWorker = (UnitController) game.visitors.elementAt(homeWorkerIndex);
    }
  }

  /**
   * Sets the stage and zeroes stageTicks before the branch work, and always ends with
   * advanceState(0), which zeroes ticks and nextAction without changing stage, since only action 1
   * does that.
   */
  public final void setStage(int newStage) {
    stage = newStage;
    stageTicks = 0;
    if (stage == 2) {
      removeWorker();
      advanceState(0);
      resetAll();
    } else if (stage == 3) {
      resetAll();
      if (!hasFlag(game.phase())) {
      }
    } else if (stage == 4) {
      // Counts entries into stage 4 for inactive players in values[31], capped at
      // Integer.MAX_VALUE.
      if (!player.isActive()) {
        game.slotData.values[31] = GameState.clamp(game.slotData.values[31] + 1, 0, Integer.MAX_VALUE);
      }
    } else if (stage == 7) {
      // Out-of-range water without bit 8 halves the yield: final 180 loses 90. A penalty that
      // rounds to 0 becomes 2, and the result never drops below 1, so a final of 1 gives 1.
      if (getWaterStatus() != 0 && !BitUtil.isSet(conditions, 8)) {
        expectedYield = calcThresholdFinal(true);
        int penalty = expectedYield * 50 / 100;
        if (penalty <= 0) {
          penalty = 2;
        }
        expectedYield -= penalty;
        if (expectedYield <= 0) {
          expectedYield = 1;
        }
        player.boostStat(3);
      } else {
        int roll = GameState.randomBelow(player.difficulty);
        // Bit 8 or a roll of 0 adds max(energy, 5) to careBoost before the yield is computed, so
        // the yield includes it. Clearing bit 8 means it counts once.
        if (BitUtil.isSet(conditions, 8) || roll == 0) {
          int energy = player.getEnergy();
          if (energy < 5) {
            energy = 5;
          }
          addCareBoost(energy);
          if (game.slotData.values[0] != 0 || game.slotData.values[1] >= 8) {
            // A type-8 order never pays a boost; processOrders drops it once its counter reaches
            // 40.
            orders.addElement(new int[] {
              8,
              0,
              1
            });
            if (!game.isSlotFilled(14)) {
              game.startTask(14, player.getName(), null);
            }
          }
          conditions = BitUtil.clearBit(conditions, 8);
          player.boostStat(2);
        }
        expectedYield = calcThresholdFinal(true);
      }
      checkHarvest();
    }
    advanceState(0);
  }

  /**
   * queueAction12 fires only when water crosses back into range from below waterLow or above
   * waterHigh, and only with player flag 2.
   */
  public final void adjustWater(int delta, int max) {
    int previous = water;
    // The ceiling is up to the caller; applyWeather passes 200.
    water = GameState.clamp(water + delta, 0, max);
    if (player.hasFlag(2) && previous < player.waterLow && water >= player.waterLow) {
      cell.getUnit().queueAction12();
    } else if (player.hasFlag(2) && previous > player.waterHigh && water <= player.waterHigh) {
      cell.getUnit().queueAction12();
    }
  }

  /**
   * cell must already be set, since resetAll reads it.
   */
  public final void setType(Player newPlayer) {
    player = newPlayer;
    resetAll();
  }

  public final void setWorker(UnitController newWorker) {
    worker = newWorker;
  }

  /**
   * Reads fields in the same order and widths as save; stage and nextAction are one signed byte
   * each, and orders are appended to the current list.
   */
  public final void load(InputStream stream) throws IOException {
    serial = StreamUtil.readInt(stream);
    stageTicks = StreamUtil.readInt(stream);
    stage = StreamUtil.readBytes(stream, 1)[0];
    nextAction = StreamUtil.readBytes(stream, 1)[0];
    ticks = StreamUtil.readInt(stream);
    short cellX = StreamUtil.readShort(stream);
    short cellY = StreamUtil.readShort(stream);
    // Coordinates of -1 leave cell unchanged; otherwise the tile is looked up row first, as
    // tiles[y][x].
    if (cellX != -1 && cellY != -1) {
      cell = game.tileMap.tiles[cellY][cellX];
    }
    conditions = StreamUtil.readInt(stream);
    expectedYield = StreamUtil.readShort(stream);
    spoiled = StreamUtil.readShort(stream);
    water = StreamUtil.readShort(stream);
    int playerIndex = StreamUtil.readInt(stream);
    if (playerIndex != -1) {
      player = game.players[playerIndex];
    }
    // Kept as indices because restoreLinks resolves them later against game.visitors.
    workerIndex = StreamUtil.readShort(stream);
    homeWorkerIndex = StreamUtil.readShort(stream);
    short orderCount = StreamUtil.readShort(stream);
    for (int i = 0; i < orderCount; i++) {
      byte len = StreamUtil.readBytes(stream, 1)[0];
      int[] values = new int[len];
      for (int j = 0; j < len; j++) {
        values[j] = StreamUtil.readInt(stream);
      }
      orders.addElement(values);
    }
    thresholdEarly = StreamUtil.readShort(stream);
    thresholdMid = StreamUtil.readShort(stream);
    thresholdLate = StreamUtil.readShort(stream);
    thresholdRipe = StreamUtil.readShort(stream);
    harvestThreshold = StreamUtil.readInt(stream);
    finalThreshold = StreamUtil.readShort(stream);
    speedFactor = StreamUtil.readInt(stream);
    baseTime = StreamUtil.readInt(stream);
    fertilizerBoost = StreamUtil.readShort(stream);
    waterBoost = StreamUtil.readShort(stream);
    weedBoost = StreamUtil.readShort(stream);
    pestBoost = StreamUtil.readShort(stream);
    growthBoost = StreamUtil.readInt(stream);
    careBoost = StreamUtil.readShort(stream);
    extraBonus = StreamUtil.readShort(stream);
  }

  /**
   * cell must be non-null. A null or unknown worker is written as -1 through Vector.indexOf.
   */
  public final void save(OutputStream stream) throws IOException {
    StreamUtil.writeInt(stream, serial);
    StreamUtil.writeInt(stream, stageTicks);
    stream.write((byte) stage);
    stream.write((byte) nextAction);
    StreamUtil.writeInt(stream, ticks);
    StreamUtil.writeShort(stream, (short) cell.x);
    StreamUtil.writeShort(stream, (short) cell.y);
    StreamUtil.writeInt(stream, conditions);
    StreamUtil.writeShort(stream, (short) expectedYield);
    StreamUtil.writeShort(stream, (short) spoiled);
    StreamUtil.writeShort(stream, (short) water);
    if (player == null) {
      StreamUtil.writeInt(stream, -1);
    } else {
      StreamUtil.writeInt(stream, player.index);
    }
    // indexOf gives -1 for a null or absent worker, which load and restoreLinks treat as no
    // worker.
    StreamUtil.writeShort(stream, (short) game.visitors.indexOf(worker));
    StreamUtil.writeShort(stream, (short) game.visitors.indexOf(homeWorker));
    StreamUtil.writeShort(stream, (short) orders.size());
    for (int i = 0; i < orders.size(); i++) {
      int[] values = (int[]) orders.elementAt(i);
      stream.write((byte) values.length);
      for (int j = 0; j < values.length; j++) {
        StreamUtil.writeInt(stream, values[j]);
      }
    }
    StreamUtil.writeShort(stream, (short) thresholdEarly);
    StreamUtil.writeShort(stream, (short) thresholdMid);
    StreamUtil.writeShort(stream, (short) thresholdLate);
    StreamUtil.writeShort(stream, (short) thresholdRipe);
    StreamUtil.writeInt(stream, harvestThreshold);
    StreamUtil.writeShort(stream, (short) finalThreshold);
    StreamUtil.writeInt(stream, speedFactor);
    StreamUtil.writeInt(stream, baseTime);
    StreamUtil.writeShort(stream, (short) fertilizerBoost);
    StreamUtil.writeShort(stream, (short) waterBoost);
    StreamUtil.writeShort(stream, (short) weedBoost);
    StreamUtil.writeShort(stream, (short) pestBoost);
    StreamUtil.writeInt(stream, growthBoost);
    StreamUtil.writeShort(stream, (short) careBoost);
    StreamUtil.writeShort(stream, (short) extraBonus);
  }

  /**
   * Unlinks the worker from its target, clears status bits 0x5000, stops its animation and tells its
   * workPlot. worker ends null even when it already was.
   */
  public final void removeWorker() {
    if (worker != null) {
      if (worker.target != null) {
        worker.target.linkedObjects.removeUnit(worker);
      }
      worker.target = null;
      worker.resetTargetState();
      worker.clearState();
      worker.setMode(0);
      worker.statusFlags = BitUtil.clearBit(worker.statusFlags, 20480); // 0x5000
      worker.refreshState();
      if (worker.route != null) {
        worker.route.clear();
      }
      if (worker.workPlot != null) {
        worker.workPlot.detachWorker(worker);
      }
    }
    worker = null;
  }

  /**
   * Only kind 0 has an effect. A gain is capped at 200; a loss stops at the cell's sumMBonus.
   */
  public final void applyWeather(int kind) {
    if (kind == 0) {
      // The delta sums two GameState tables, one indexed by level and one by phase; a zero delta
      // changes nothing.
      int delta = GameState.weatherTempDelta[game.currentLevel()] + GameState.moodDelta[game.phase()];
      if (delta > 0) {
        adjustWater(delta, 200);
      } else if (delta < 0) {
        // Losses stop at the cell's sumMBonus: water 100, delta -5 and bonus 20 give 95.
        reduceWater(-delta, cell.getUnit().sumMBonus());
      }
    }
  }

  /**
   * queueAction11 fires only when water leaves the range, and event 66 shows only if not yet
   * seen.
   */
  public final void reduceWater(int amount, int min) {
    int previous = water;
    // Because the lower bound is min, a reduction raises water that was already below min: water
    // 10 with min 20 becomes 20.
    water = GameState.clamp(water - amount, min, 200);
    boolean notify = false;
    if (player.hasFlag(2) && previous >= player.waterLow && water < player.waterLow) {
      cell.getUnit().queueAction11();
      notify = true;
    } else if (player.hasFlag(2) && previous <= player.waterHigh && water > player.waterHigh) {
      cell.getUnit().queueAction11();
      notify = true;
    }
    if (notify && !game.isSlotFilled(66)) {
      game.startTask(66, null, null);
    }
  }

  /**
   * Clears the two links only, without the cleanup removeWorker does.
   */
  public final void detachWorker(UnitController unit) {
    unit.workPlot = null;
    worker = null;
  }

  /**
   * Kinds 0, 1 and 2 pick early, mid and late; every other kind, negatives included, gives ripe.
   */
  public final int currentValue(int kind) {
    return kind == 0
      ? currentEarly()
      : kind == 1
        ? currentMid()
        : kind == 2
          ? currentLate()
          : currentRipe();
  }

  public final void tick() {
    // The 800-tick timeout in stages 3 and 4 is checked before stageTicks moves, so the plot
    // returns to stage 2 on the call that finds 800.
    if (stage == 3 || stage == 4) {
      if (stageTicks >= 800) {
        setStage(2);
        return;
      }
    }
    // The modulo wraps the counter to 0 instead of letting it overflow.
    stageTicks = (stageTicks + 1) % Integer.MAX_VALUE;
    if (stage == 5 || stage == 6) {
      // ticks grow on weatherChance out of every 100 stageTicks; a table value of 60 advances 60
      // of each 100. Bit 2 adds 3 more each time.
      if (stageTicks % 100 < GameState.weatherChance[game.currentLevel()]) {
        ticks++;
        if (BitUtil.isSet(conditions, 2)) {
          ticks += 3;
        }
      }
    }
    if (stage >= 3) {
      if (stage <= 7) {
        int stageTime = getStageTime();
        // Within 30 ticks of the stage time, cell.stageMark marks stage 4, 5 or 6 as 1, 2 or 3. The !=
        // checks make stage 6's effect and popup play once.
        if (ticks >= stageTime - 30 && stage != 2 && stage != 3) {
          if (stage == 4) {
            if (cell.stageMark != 1) {
              cell.stageMark = 1;
            }
          } else if (stage == 5) {
            if (cell.stageMark != 2) {
              cell.stageMark = 2;
            }
          } else if (stage == 6) {
            if (cell.stageMark != 3) {
              cell.stageMark = 3;
              int screenX = cell.screenX;
              int screenY = cell.screenY;
              // The effect and rising icon are placed at fixed pixel offsets from the cell's
              // screen position.
              game.queueEvent6(screenX + 30, screenY + 15 - 8);
              game.queueRisingIcon(screenX + 30 - 8, screenY + 15 - 10, player.tier);
            }
          }
        }
        // Only stages 5 and 6 advance on their own here; other stages need an outside
        // advanceState(1) or, for 3 and 4, the timeout.
        if (ticks >= stageTime && (stage == 5 || stage == 6)) {
          advanceState(1);
        }
      }
    }
    // The order queue runs on every tick, whatever the stage.
    processOrders();
  }

  /**
   * Only the head order advances. Boost types 0–5 first pay once the counter reaches 21, then
   * reset it to 20, so they pay on every later call. Each payment is a fifth of what is left, or
   * at least ±1. An amount of 10 pays 2 then 1 eight times. Once the rest is 0, the counter climbs
   * to 40 and the order is dropped.
   */
  public final void processOrders() {
    if (orders.size() == 0) {
      return;
    }
    int[] order = (int[]) orders.firstElement();
    order[2]++;
    if (order[0] == 6) {
      // Type-6 counters start at 1 and are at least 2 here, so spoiled rises at 4, 7, 10 and so
      // on. With removal at amount * 3 + 1, an amount of n adds exactly n; 0 or less is dropped on
      // the first call.
      if ((order[2] - 1) % 3 == 0) {
        spoiled++;
      }
    } else if (order[0] != 7 && order[0] != 8 && order[2] >= 21 && order[1] != 0) {
      int amount = order[1] / 5;
      if (amount == 0) {
        if (order[1] > 0) {
          amount = GameState.min(1, order[1]);
        }
        if (order[1] < 0) {
          amount = GameState.max(-1, order[1]);
        }
      }
      order[1] -= amount;
      order[2] = 20;
      if (order[0] == 0) {
        // A negative amount lowers the boost, floored at 0.
        fertilizerBoost = GameState.max(amount + fertilizerBoost, 0);
        fertilizerBoost = GameState.min(fertilizerBoost, 999);
      } else if (order[0] == 1) {
        waterBoost = GameState.max(amount + waterBoost, 0);
        waterBoost = GameState.min(waterBoost, 999);
      } else if (order[0] == 2) {
        weedBoost = GameState.max(amount + weedBoost, 0);
        weedBoost = GameState.min(weedBoost, 999);
      } else if (order[0] == 3) {
        pestBoost = GameState.max(amount + pestBoost, 0);
        pestBoost = GameState.min(pestBoost, 999);
      } else if (order[0] == 4) {
        growthBoost = GameState.max(amount + growthBoost, 0);
        growthBoost = GameState.min(growthBoost, 99999);
      } else if (order[0] == 5) {
        careBoost = GameState.max(amount + careBoost, 0);
        careBoost = GameState.min(careBoost, 999);
      }
    }
    if (order[0] == 6) {
      if (order[2] >= order[1] * 3 + 1) {
        orders.removeElementAt(0);
      }
    } else if (order[2] >= 40) {
      orders.removeElementAt(0);
    }
  }

  public final void addCareBoost(int amount) {
    careBoost = GameState.clamp(careBoost + amount, 0, 999);
  }
  public final int totalValue() {
    return currentEarly() + currentMid() + currentLate() + currentRipe();
  }

  /**
   * Queued boosts arrive in steps on later ticks, starting 20 processOrders calls after the order
   * reaches the head of the queue.
   */
  public final void queueFertilizerBoost(int amount) {
    orders.addElement(new int[] { 0, amount, 1 });
  }
  public final int earlyValue() {
    return currentEarly();
  }

  public final void queueWaterBoost(int amount) {
    orders.addElement(new int[] { 1, amount, 1 });
  }
  public final int midValue() {
    return currentMid();
  }

  public final void queueWeedBoost(int amount) {
    orders.addElement(new int[] { 2, amount, 1 });
  }
  public final int lateValue() {
    return currentLate();
  }

  public final void queuePestBoost(int amount) {
    orders.addElement(new int[] { 3, amount, 1 });
  }
  public final int ripeValue() {
    return currentRipe();
  }

  public final void queueCareBoost(int amount) {
    orders.addElement(new int[] { 5, amount, 1 });
  }
  public final int growthLimit() {
    return calcGrowthLimit(stage != 2);
  }

  /**
   * Adds amount to spoiled, one point every three calls while it is the head order.
   */
  public final void queueDelay(int amount) {
    orders.addElement(new int[] { 6, amount, 1 });
  }
  /**
   * Adds sumPBonus percent of projectedMoney, plus a share scaled by where the average value
   * lies between baseAvg and maxAvg. Max 200, base 100, average 150, money 1000: 50% gives 500.
   * maxAvg must differ from baseAvg.
   */
  public final int computeBonus() {
    int bonus = player.projectedMoney() * cell.getUnit().sumPBonus() / 100;
    int growth = (currentEarly() + currentMid() + currentLate() + currentRipe()) / 4;
    int maxAvg = (player.maxWater + player.maxFertilizer + player.maxSeed + player.maxTool) / 4;
    int baseAvg = (player.baseWater + player.baseFertilizer + player.baseSeed + player.baseTool) / 4;
    int capped = growth > maxAvg ? maxAvg : growth;
    // Simplifies to capped - baseAvg, floored at 0.
    int rawBonus = maxAvg - (maxAvg - capped) - baseAvg;
    if (rawBonus < 0) {
      rawBonus = 0;
    }
    // The share is truncated to a whole percent before it scales projectedMoney.
    int scaled = rawBonus * 100 / (maxAvg - baseAvg) * player.projectedMoney() / 100;
    return bonus + scaled;
  }

  /**
   * getSeasonMask is cached per stageTicks value; lastChecked starting at -1 forces the first read.
   * Java masks the shift to its low 5 bits.
   */
  public final boolean hasFlag(int flag) {
    if (stageTicks != lastChecked) {
      seasonMask = getSeasonMask();
      lastChecked = stageTicks;
    }
    // When sumNBonus is positive, flags 0–3 all read true because the mask is 15.
    return (seasonMask & (1 << flag)) == 0 ? false : true;
  }

  private int currentEarly() {
    return calcThresholdEarly(stage != 2);
  }

  private int currentMid() {
    return calcThresholdMid(stage != 2);
  }
  /**
   * Stage 7 returns the yield fixed at its start; other stages compute it live, with boosts
   * outside stage 2.
   */
  public final int currentYield() {
    return stage == 7 ? expectedYield : calcThresholdFinal(stage != 2);
  }

  /**
   * Zeroes ticks before acting. A stage change ends inside setStage with advanceState(0), so
   * nextAction reads 0 afterward.
   */
  public final void advanceState(int action) {
    nextAction = action;
    ticks = 0;
    if (nextAction == 1) {
      if (stage == 2) {
        setStage(3);
      } else if (stage == 3) {
        setStage(4);
      } else if (stage == 4) {
        setStage(5);
      } else if (stage == 5) {
        setStage(6);
      } else if (stage == 6) {
        setStage(7);
        // Cleared after setStage(7), so the faster tick rate from bit 2 ends with stage 6.
        conditions = BitUtil.clearBit(conditions, 2);
      } else {
        // Any stage outside 2–6 harvests. The values are read before setStage(2) clears the
        // boosts, so the daily maxima include them.
        int early = currentEarly();
        int mid = currentMid();
        int late = currentLate();
        int ripe = currentRipe();
        int growth = growthLimit();
        if (early > player.dailyWater) {
          player.dailyWater = early;
        }
        if (mid > player.dailyFertilizer) {
          player.dailyFertilizer = mid;
        }
        if (late > player.dailySeed) {
          player.dailySeed = late;
        }
        if (ripe > player.dailyTool) {
          player.dailyTool = ripe;
        }
        if (growth > player.dailyEnergy) {
          player.dailyEnergy = growth;
        }
        game.sellHarvest(this);
        setStage(2);
      }
    }
  }

  /**
   * Sums the cell's L bonus, 0 without a GridCell, and clamps it to 0..100.
   */
  public final int getPercent() {
    GridCell gridCell = cell.getUnit();
    int result = 0;
    if (gridCell != null) {
      result += gridCell.sumLBonus();
    }
    return GameState.clamp(result, 0, 100);
  }

  /**
   * Returns 0 when the cell has no GridCell.
   */
  public final int getSkillValue(int kind) {
    GridCell gridCell = cell.getUnit();
    return gridCell == null ? 0 : gridCell.getYBonus(kind);
  }
  public final int getGrowthLimit() {
    return growthLimit();
  }

  public final void clearCrop() {
    // Player flag 32 blocks clearing entirely. In stages 3–7, setStage(2) already removes the
    // worker, so the block below acts only in other stages.
    if (!player.hasFlag(32)) {
      if (stage >= 3) {
        if (stage <= 7) {
          cell.stageMark = 0;
          advanceState(0);
          setStage(2);
        }
      }
      if (worker != null) {
        if (worker.target != null) {
          worker.target.linkedObjects.removeUnit(worker);
        }
        worker.target = null;
        worker.resetTargetState();
        worker.clearState();
        worker.setMode(0);
        worker.statusFlags = BitUtil.clearBit(worker.statusFlags, 20480); // 0x5000
        worker.refreshState();
        if (worker.route != null) {
          worker.route.clear();
        }
        if (worker.workPlot != null) {
          worker.workPlot.detachWorker(worker);
        }
      }
      worker = null;
    }
  }
  public final int getSeasonMask() {
    int result = player.getSeasonMask();
    GridCell gridCell = cell.getUnit();
    boolean flagged = false;
    if (gridCell.sumNBonus() > 0) {
      flagged = true;
    }
    if (flagged) {
      // Any positive sumNBonus replaces the season mask with 15, setting bits 0–3.
      result = 15;
    }
    return result;
  }
  public final GridCell getCell() {
    return cell.getUnit();
  }
  public final int getWaterStatus() {
    // Uses water plus the cell's sumMBonus: 1 below waterLow, 2 above waterHigh, 0 within.
    int level = getWaterLevel();
    if (level < player.waterLow) {
      return 1;
    } else if (level > player.waterHigh) {
      return 2;
    } else {
      return 0;
    }
  }
  /**
   * Capped at 200 above but not clamped below.
   */
  public final int getWaterLevel() {
    GridCell gridCell = cell.getUnit();
    int current = water;
    int bonus = gridCell.sumMBonus();
    return GameState.min(current + bonus, 200);
  }
  /**
   * Stages 3 to 7 read player.stageTimes entries 0 to 4; stages 0 to 2 give 0.
   */
  private int stageBase() {
    int stageNow = stage;
    int result = 0;
    if (stageNow != 0 && stageNow != 1 && stageNow != 2) {
      result = player.stageTimes[stageNow - 3];
    }
    return result;
  }
  public final int getStageTime() {
    int stageNow = stage;
    int floor = 0;
    if (stageNow != 0 && stageNow != 1 && stageNow != 2) {
      floor = player.minStageTimes[stageNow - 3];
    }
    int time = stageBase();
    if (stage == 7) {
      if (worker != null) {
        // Worker agility pulls the time toward floor: base 300, floor 100, agility 499 gives 100 +
        // 200 * 500 / 999 = 200.
        time = floor + (time - floor) * (999 - worker.getAgility()) / 999;
      }
      // Rounds up to a multiple of the animation frame count: 200 with 30 frames becomes 210.
      int step = game.animations.parts[8].getFrameCount();
      if (time % step > 0) {
        time += step - time % step;
      }
    } else if (stage == 4) {
      time = stageBase();
    } else if (stage == 3) {
      int step = game.animations.parts[6].getFrameCount();
      if (time % step > 0) {
        time += step - time % step;
      }
      // Stage 3 gets the same rounding with part 6 plus 20 ticks: 200 with 30 frames gives 230.
      time += 20;
    }
    return time;
  }
  /**
   * Can be negative when spoiled exceeds expectedYield.
   */
  public final int getNetYield() {
    return expectedYield - spoiled;
  }
  public final int getQualityLevel() {
    // Passes the same four-value sum as totalValue to GameState.findIndex.
    return GameState.findIndex(player, currentEarly() + currentMid() + currentLate() + currentRipe());
  }
}
