/*
 * Per-cell record of the terrain plot and variant, the occupying object and the footprint anchor;
 * the other cells of a footprint point through anchorX and anchorY to the cell holding anchorUnit.
 */
package game.unit;

import game.model.Plot;

/**
 * What stands on one Cell: its terrain plot and variant, the object on it, and the anchor cell of
 * the footprint the cell belongs to.
 */
public final class Occupancy {
	public Plot plot;
	public int variant;
	public GridCell unit;
	/**
	 * The footprint's anchor cell; -1 on the anchor cell itself and on a cell of no footprint.
	 */
	public int anchorX = -1;
	public int anchorY = -1;
	/**
	 * Set on the anchor cell only: the object whose footprint it anchors.
	 */
	public GridCell anchorUnit;
}
