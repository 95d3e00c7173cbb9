/*
 * A single container layer on GameView holds the main Dialog panel and the side Action panel and
 * draws the effects of EffectManager over them. init runs once: it adds the layer, reads both
 * panels' data from "system.dat" and then creates the panels. layout places the panels from the
 * display size, the app scale and the room that is left, picks the side panel's mode and the
 * view's compact state, and drops effects whose panel changed size. draw clears to black, draws
 * the children and then each effect by type, fading it by elapsed time, and removes finished
 * effects.
 */
package app.hud;

import android.graphics.Matrix;

import app.farm.FrameLoop;
import app.game.GameState;
import game.model.Plot;
import game.unit.Cell;
import game.unit.UnitController;

import ralrarex.android.asset.AssetLoader;
import ralrarex.android.frame.Frame;
import ralrarex.android.screen.SoftKeys;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.util.DataReader;
import ralrarex.android.widget.Container;

public final class GameHud extends Container{
	/**
	 * Set once by init. Until then, relayout does nothing.
	 */
	protected static GameHud instance;
	/**
	 * True when, at init, the display's longer side lies across the reported orientation: wider
	 * than tall while not rotated, or taller than wide while rotated. layout checks the display
	 * against this to detect swapped sides.
	 */
	protected boolean flipped;
	
	/**
	 * Both panels are null until init creates them. layout, draw and drawForeground read them
	 * after that.
	 */
	public static Dialog mainPanel;
	public static Action sidePanel;
		
	private GameHud(){}
	
	public static void init(){
		if (instance == null){
			instance		= new GameHud();
			IApplication app = IApplication.getInstance();
			if (!app.isRotated()){
				instance.flipped =  (app.getDisplayWidth() > app.getDisplayHeight());
			} else {
				instance.flipped =  (app.getDisplayWidth() < app.getDisplayHeight());
			}
			
			GameView.getInstance().addLayer(instance);
			DataReader is = null;

			try {			
				is = new DataReader(AssetLoader.loadBytes("system.dat"));
				// Dialog data is read before Action data because both read in turn from the one
				// stream.
				Dialog.load(is);
				Action.load(is);
			} catch (Exception e) {
	
			} finally {
				// The reader is closed even when loading throws, and the panels are still created
				// after a failed load.
				if (is != null){
					is.close();
				}	
			}
			
			// The panels are created only after their data is loaded, and they become children of
			// this layer.
			instance.children.add(mainPanel = Dialog.create());
			instance.children.add(sidePanel 	= Action.create());
		}  
	}
	
	/** Lays the panels out again, as after a change of the side panel's setting (15). */
	public static void relayout(){
		if (instance != null) instance.layout();
	}

	@Override
	public final void layout(){
		GameState state= GameState.getInstance();

		
			GameView view			= GameView.getInstance();
			EffectManager em= EffectManager.getInstance();
			FrameLoop fl	= FrameLoop.getInstance();
			Frame frame = fl.getFrame(0);
			// The header and footer are made ready before any screen size is read below.
			if (!view.isHeaderReady()){
				view.getHeaderHeight();
			}
			
			if (!view.isFooterReady()){
				view.prepareFooter();
			}
			
			IApplication app = IApplication.getInstance();
			int sWidth	= app.getDisplayWidth();
			int sHeight	= app.getDisplayHeight();
	
			int width	= GameView.getScreenWidth();
			int height	= view.getScreenHeight();
			
			// the display reports its sides swapped against the layout orientation
			if ((!flipped && (!app.isRotated() ? sWidth > sHeight : sWidth < sHeight))
				|| (flipped && (!app.isRotated() ? sWidth < sHeight : sWidth > sHeight))){
				// With flipped false, no rotation and an 800x480 display, the sides count as
				// swapped: height takes the width, and sWidth and sHeight become 480 and 800.
				height			= width;
				int swap		= sWidth;
				sWidth			= sHeight;
				sHeight			= swap;
			}
			
			//keep space for soft keys
			if (sHeight > sWidth){
				// Only in portrait, after any swap, does the soft key height come off both
				// heights.
				sHeight		-= SoftKeys.height();
				height		-= SoftKeys.height();
			}
			
			int scale = app.getScale();
			int sideWidth	= (scale * 240) / 100;
			
			
				mainPanel.setScale(scale);
			// The side scale is three quarters of the app scale, cut to whole numbers: scale 100
			// gives sideWidth 240 and a side scale of 75.
			sidePanel.setScale((sideWidth * 100) / 320);
			
			int mpWidth, mpHeight, spWidth, spHeight;
			// These are the sizes before this layout. They are checked again at the end to drop
			// effects of a panel whose size changed.
			mpWidth		= mainPanel.getWidth();
			mpHeight	= mainPanel.getHeight();
			spWidth		= sidePanel.getWidth();
			spHeight	= sidePanel.getHeight();
			
			int mainScale, mainSide, mainMaxHeight, sideHeight;
			mainScale		= mainPanel.getScale();
			int sideScale	= sidePanel.getScale();
			// With a main scale of 100 and a side scale of 75: mainSide 240, sideHeight 120, mainMaxHeight
			// 310, compactSideHeight 48, sideMinHeight 30.
			mainSide		= (mainScale * 240) / 100;
			sideHeight	= (sideScale * 160) / 100;
			
			mainMaxHeight		= (mainScale * 310) / 100;
			
			int compactSideHeight= (sideScale * 65) / 100;
			int sideMinHeight	= (sideScale * 40) / 100;
			
			mainPanel.setMaxSize(mainSide, mainSide);
			sidePanel.setMaxSize(mainPanel.getWidth(), height);
			
			// This is the screen height left over beside the main panel's current height, and it
			// picks the side mode below.
			int distance = sHeight - mainPanel.getHeight();
			
			// Side panel mode: 2 when the space under the main panel is below sideMinHeight, 1 when it is
			// below the full side height, otherwise the value stored in settings slot 15.
			int sideMode = 0;
			sidePanel.getMode();
			// With side scale 75, a distance of 25 gives mode 2 and 100 gives mode 1. A distance
			// of 150 takes the saved setting, or 0 when there is no save record or no values.
			if (distance < sideMinHeight) {
				sideMode			= 2;
			} else if (distance < sideHeight){
				sideMode			= 1;
			} else {
				if (state.saveRecord != null){
					if (state.saveRecord.values != null){
						sideMode		= state.saveRecord.values[15];
					}
				}
			}
			
				// setMode is called only when the mode actually changes.
				if (sideMode != sidePanel.getMode()){
					sidePanel.setMode(sideMode);
				}
			
			// Mode 1 takes the remaining space minus the header, capped at compactSideHeight. Mode 2 hides
			// the side panel by giving it no height.
			if (sideMode != 0){
				if (sideMode == 1){
					// A distance of 100 with a header of 40 gives 60, which is capped to a
					// compactSideHeight of 48 at side scale 75.
					sideHeight	= distance - view.getHeaderHeight();
					if (sideHeight >= compactSideHeight)
						sideHeight	= compactSideHeight;
				} else sideHeight	= 0;
			}
			
			sidePanel.setHeight(sideHeight);
			
			// The view goes compact when the side panel is hidden, when the main panel, side panel
			// and header are taller together than the screen, or when the frame loop is busy.
			boolean compact = false;
			if (sideMode == 2){
				compact		= true;
			} else	if (mainPanel.getHeight() + 
				sideHeight   +
				view.getHeaderHeight()         > sHeight
					){
				compact = true;
			}
			if (fl.isBusy()){
				compact = true;
			}
			if (compact != view.isCompact()){
				view.setCompact(compact);
			}
			
			// Width and height are read again after the compact state is set, and in portrait the
			// soft key height is taken off again.
			width	= GameView.getScreenWidth();//we recalc it
			height	= view.getScreenHeight();
			if (sHeight > sWidth){
				height		-= SoftKeys.height();
			}
			
			// In mode 2 the main panel may fill the whole view and starts at the top left.
			if (sideMode == 2){
				mainPanel.setMaxSize(width, height);
				mainPanel.setPosition(0, 0);
			} else {
				// Otherwise the main panel takes the height above the side panel. It is centred
				// across, with its bottom on the side panel's top edge.
				mainPanel.setHeight(height - sideHeight);
				// Outside frame mode 2 the main panel height is capped at mainMaxHeight.
				if (frame.getMode() != 2 &&
					mainPanel.getHeight() > mainMaxHeight){
					mainPanel.setHeight(mainMaxHeight);
				} 
				mainPanel.setPosition((width - mainPanel.getWidth()) / 2, 
						height - (sideHeight + mainPanel.getHeight()));
			}
			
			sidePanel.setMaxSize(width, height); 
			// the side panel lies under the main panel, in the room the main panel leaves it
			sidePanel.setPosition((width - sidePanel.getWidth()) / 2, height - sideHeight);
			
			// A main panel taller than the room would get a negative y, so it is pinned to the
			// top.
			if (mainPanel.getY() < 0){
				mainPanel.setPosition(mainPanel.getX(), 0);
			}			
			
			// Effects are placed in their owner's coordinates and scale, so the effects of a panel
			// whose size changed are removed.
			if (spWidth != sidePanel.getWidth() || 
				spHeight != sidePanel.getHeight()){
				em.removeByOwner(sidePanel);	
			}
			
			if (mpWidth != mainPanel.getWidth() ||
				mpHeight != mainPanel.getHeight()){
				em.removeByOwner(mainPanel);	
			}
	}

	
	@Override
	public final void draw(Graphics canvas){ 
			GameView	view 	= GameView.getInstance(); 
			EffectManager em	= EffectManager.getInstance();
			// The whole view is cleared to black before the children draw over it.
			canvas.setColor(0, 0, 0);
			canvas.fillRect(0.0f, 0.0f, view.getWidth(), view.getHeight());
			super.draw(canvas);
			
			// Effects are drawn over the panels. If one effect throws, it is skipped and the rest
			// still draw.
			for (int i = 0; i < em.effects.size; i++){
				try {
					Effect e	= (Effect)em.effects.items[i];
					// The owner's scale is a percentage, so 75 gives 0.75.
					float scale		= e.owner.getScale() / 100.0f;
					
					// This is the elapsed time in 50 ms steps. Each type lowers its alpha by a
					// fixed amount per step and draws nothing once alpha is no longer above 0.
					int el		= (int) (System.currentTimeMillis() - e.startTime) / 50;

					if (e.type == 0){
						// Type 0 data holds an image and a float array: the drawn width and
						// height, then four source region values that are rounded when drawing.
						Object[] base	= (Object[])e.data;
						Image image		= (Image)base[0];
						float		pos[]	= (float[])base[1];
						// After 200 ms, el is 4 and alpha is 88. At scale 1 the image is drawn 10
						// px larger and moved 5 px up and left, so it grows about its centre. It
						// is gone after el 8.
						int alpha		= 160 - el * 18;
						
						if (alpha > 0){
							float inc		= 2.5f * el * scale;
							float x			= e.owner.getX() + 
											e.x * scale - inc / 2,
								  y			= e.owner.getY() + 
									e.y * scale - inc / 2,
								  w			= pos[0] * scale + inc,
								  h			= pos[1] * scale + inc;
								
							// Each faded draw is followed by setBlend(0, 255, 0), so later drawing
							// does not carry the fade.
							canvas.setBlend(1, alpha, 255 - alpha);

							canvas.drawRegion(image, x, y, w, h, 
									(int)(pos[2] + 
										0.5f), (int)(pos[3] + 0.5f),
									(int)(pos[4] + 
											0.5f), (int)(pos[5] + 0.5f));
									
								
							canvas.setBlend(0, 255, 0);
						}
					}else if (e.type == 1){
						
						GameState.getInstance();
	
				        // Type 1 draws a 66 by 17 box at owner scale, outlined in one colour and
				        // filled with a gradient. It grows 3 px per step and has alpha 0 at el 9.
				        int alpha = 180 - el * 20;
				        
				        if (alpha > 0){
					        float inc = el * 3 * scale;
					        float x	= e.owner.getX() + (e.x + 0.0f) * scale - inc / 2.0f,
					          y	= e.owner.getY() + (e.y + 0.0f) * scale - inc / 2.0f,
					          w	= 66.0f * scale,
					          h	= 17.0f * scale;
							canvas.setBlend(1, alpha, 255 - alpha);

							GameState.drawWithColor(canvas, (int)x, (int)y, (int)(w + inc), (int)(h + inc), 
							                Graphics.rgb(124, 136, 0));
					        
							GameState.drawGradient(canvas, (int)x + 1, (int)y + 1,
									(int)(w + inc) - 2, (int)(h + inc) - 2,
					        		255, 250, 82, 255, 254, 173);
							
							canvas.setBlend(0, 255, 0);
							
							
				        }	
					}else if (e.type == 2){
						GameState	state	= GameState.getInstance();
						
						// Type 2 data is the unit controller to echo.
						UnitController unit	= (UnitController)e.data;
						// Draw only while the controller is ready, still in the unit list, and on
						// the map. It uses the first of its first boundsCount bounds entries whose
						// type is 1, a unit's figure.
						if (unit.isReady() && state.visitors.indexOf(unit) != -1
								&& unit.boundsCount > 0){

							int body[]		= null;
								for (int	j	= 0; j < unit.boundsCount; j++){
									if (unit.bounds[j][0] == 1){
										body	= unit.bounds[j];
										break;
									}
								}
							if (body != null){
								int box[]	= null;
								// Alpha is 8 at el 8 and has run out by el 9.
								int alpha	= 128 - el * 15;
								
								if (alpha > 0 && (box = unit.getFigureBox()) != null){
									// The canvas matrix and filter are saved and then restored in
									// finally, so a failing render does not leave the canvas
									// transformed.
									Matrix saved= canvas.getMatrix();
									boolean canvFilter = canvas.isFilterEnabled();
									
									// The figure starts at twice its size and grows by 0.3 per
									// step. The farm zoom is a percentage.
									float inc  = 2.0f + 
									0.3f * el, 
										zoom	= state.farmScreen.zoom / 100.0f;
									try {
										// The points pass through, in order: owner scale, owner
										// offset, growth around the figure's point (body[5], with
										// body[6] less half the figure box height), farm zoom
										// around the owner's corner, and a downward shift of (1 -
										// zoom) * 25 at owner scale.
										Matrix	matrix	= new Matrix();
										matrix.postScale(scale, scale);
										matrix.postTranslate(e.owner.getX(),
												e.owner.getY());
										matrix.postScale(inc, inc, 
												e.owner.getX() + (int)(body[5] * scale),
												e.owner.getY() + (int)((body[6] - box[3] / 2) * scale));
										matrix.postScale(zoom, zoom, 
												e.owner.getX(), e.owner.getY());
										matrix.postTranslate(0, (1.0f - zoom) * 25 * scale);	
										canvas.setMatrix(matrix);

										canvas.setBlend(1, alpha, 255 - alpha);

										canvas.setFilter(true);
										
										unit.render(canvas, body[5], body[6], body[3], body[4]);
										
										canvas.setBlend(0, 255, 0);
									}finally {
										canvas.setFilter(canvFilter);
										canvas.setMatrix(saved);
									}
								}
							}
						}
						
					}else if (e.type == 3){
						GameState	state	= GameState.getInstance();
	
				        // Holds a tile column and row, an index into state.plots, and a fourth
				        // value that is passed on to drawPieceGrid.
				        int cellData[]= (int[])e.data;
						int x		= cellData[0];
						int y		= cellData[1];
						Plot plot		= state.plots[cellData[2]];
						
						// Tile position on screen, including the farm's scroll offset.
						int sx		= GameState.offsetX(x, y) + state.farmScreen.getOffsetX();
						int sy		= GameState.offsetY(x, y) + state.farmScreen.getOffsetY();
						
						// pivot of the building footprint, used to scale around
						int pivotX	= sx + 30 +
							       (-(plot.getRows() - 1) + 
									(plot.getCols() - 1)) * 30 / 2;
						// A plot of 2 rows and 3 cols gives a pivotX of sx + 45 and a pivotY of sy
						// + 15 - 45 / 2 - spread, which is sy - 7 - spread because integer
						// division truncates.
						int pivotY	= sy + 15 +
						(-(plot.getRows() - 1) - 
							(plot.getCols() - 1)) * 15 / 2
							- plot.spread;
						int	alpha	= 128 - el * 15;
						
						if (alpha > 0){
							
							Matrix saved= canvas.getMatrix();
							boolean canvFilter = canvas.isFilterEnabled();
							
							// This grows more gently than type 2, reaching 1.4 at el 8, the last
							// step drawn.
							float inc  = 1.0f + 
							0.05f * el, 
								zoom	= state.farmScreen.zoom / 100.0f;
							try {
								Matrix	matrix	= new Matrix();
								matrix.postScale(scale, scale);
								matrix.postTranslate(e.owner.getX(),
										e.owner.getY());
								matrix.postScale(inc, inc, 
									(int)(pivotX * scale) + e.owner.getX(),
									(int)(pivotY * scale) + e.owner.getY());
								matrix.postScale(zoom, zoom, 
										e.owner.getX(), e.owner.getY());
								matrix.postTranslate(0, scale * (25 * (1.0f - zoom)));	
								canvas.setMatrix(matrix);
	
								canvas.setBlend(1, alpha, 255 - alpha);

								canvas.setFilter(true);
								
								// The piece grid is drawn raised by the tile's height. A body
								// sprite is then drawn at the cell's screen spot, lifted by the
								// plot's spread.
								state.drawPieceGrid(canvas, plot, sx, 
										sy - state.tileMap.tiles[y][x].getHeight(),
										cellData[3]);
								
								Cell cell	= state.tileMap.tiles[y][x];
								float cellX	= cell.screenX + state.farmScreen.getOffsetX();
								state.bodySprites.draw(canvas, cellX,
										state.farmScreen.getOffsetY() + cell.screenY - plot.spread,
										48, 0);
								
								canvas.setBlend(0, 255, 0);
							}finally {
								canvas.setFilter(canvFilter);
								canvas.setMatrix(saved);
							}							
							
						}	
					}
				}catch (Exception e) {
				}
			}
			
			// Finished effects are removed only after all have drawn, walking backwards, and this
			// frees them for EffectManager.spawn to reuse.
			for (int	j	= em.effects.size - 1; j >= 0; j--){
				if (((Effect)em.effects.items[j]).isFinished()){
					em.effects.removeAt(j);
				}
			}
	}

	@Override
	public final void drawForeground(Graphics canvas){
			// The container's foreground is drawn only while the side panel is active and one of
			// the two panels is animating.
			if (sidePanel.active &&
					(sidePanel.isAnimating()
							|| mainPanel.isAnimating())){
				super.drawForeground(canvas);
			}	
	}
}
