package game.unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.game.GameState;
import game.model.Crop;
import ralrarex.android.util.StreamUtil;

/**
 * Ties a Crop to a FarmPlot with a phase; 2 marks it ready.
 */
public final class PlotLink {
  private static GameState game;

  public FarmPlot plot;
  public Crop land;
  public int phase;
  public UnitController crop;

  public PlotLink() {
    if (game == null) {
      game = GameState.getInstance();
    }
  }

  public PlotLink(Crop land, FarmPlot plot) {
    if (game == null) {
      game = GameState.getInstance();
    }
    this.land = land;
    this.plot = plot;
    phase = 0;
  }

  public final void markReady() {
    phase = 2;
  }

  /**
   * Load after the farm plots, since the plot index resolves against game.tileMap.markers. All three
   * shorts are read; a plot index of -1 or past the end leaves plot unchanged, a land index of -1 or
   * past the end leaves land and phase unchanged.
   */
  public final void load(InputStream stream) throws IOException {
    short plotIndex = StreamUtil.readShort(stream);
    short landIndex = StreamUtil.readShort(stream);
    short savedPhase = StreamUtil.readShort(stream);
    if (plotIndex < game.tileMap.markers.size() && plotIndex != -1) {
      plot = (FarmPlot) game.tileMap.markers.elementAt(plotIndex);
    }
    if (landIndex >= game.crops.length || landIndex == -1) {
      return;
    }
    land = game.crops[landIndex];
    phase = savedPhase;
  }
  /**
   * land must be non-null. A plot missing from the list is written as -1.
   */
  public final void save(OutputStream stream) throws IOException {
    StreamUtil.writeShort(stream, (short) game.tileMap.markers.indexOf(plot));
    StreamUtil.writeShort(stream, (short) land.index);
    StreamUtil.writeShort(stream, (short) phase);
  }
  public final GridCell getCell() {
    return plot.cell.getUnit();
  }
}
