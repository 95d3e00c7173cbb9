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
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.DataReader;
import ralrarex.android.widget.Container;

/**
 * Single full-screen layer that lays out the two panels and draws the running effects on top of
 * them.
 */
public final class GameHud extends Container{
	protected static GameHud instance;
	protected boolean flipped;
	
	public static Dialog mainPanel;
	public static Action sidePanel;
		
	private GameHud(){}
	
	/**
	 * Runs once; later calls do nothing. flipped records whether the display started out with its
	 * sides swapped against the rotation flag, and layout compares against it.
	 */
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

			// A load failure is swallowed, so both panels are still created and added below.
			try {			
				is = new DataReader(AssetLoader.loadBytes("system.dat"));
				Dialog.load(is);
				Action.load(is);
			} catch (Exception e) {
	
			} finally {
				if (is != null){
					is.close();
				}	
			}
			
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

		
			GameView hud			= GameView.getInstance();
			EffectManager em= EffectManager.getInstance();
			FrameLoop fl	= FrameLoop.getInstance();
			Frame frame = fl.getFrame(0);
			if (!hud.isHeaderReady()){
				hud.getHeaderHeight();
			}
			
			if (!hud.isFooterReady()){
				hud.prepareFooter();
			}
			
			IApplication app = IApplication.getInstance();
			int sWidth	= app.getDisplayWidth();
			int sHeight	= app.getDisplayHeight();
	
			int width	= GameView.getScreenWidth();
			int height	= hud.getScreenHeight();
			
			// the display reports its sides swapped against the layout orientation
			if ((!flipped && (!app.isRotated() ? sWidth > sHeight : sWidth < sHeight))
				|| (flipped && (!app.isRotated() ? sWidth < sHeight : sWidth > sHeight))){
				height			= width;
				int swap		= sWidth;
				sWidth			= sHeight;
				sHeight			= swap;
			}
			
			//keep space for soft keys
			if (sHeight > sWidth){
				sHeight		-= SoftKeys.height();
				height		-= SoftKeys.height();
			}
			
			int scale = app.getScale();
			// At scale 100 this gives 240, so the side panel gets scale 240 * 100 / 320 = 75.
			int sPScale	= (scale * 240) / 100;
			
			
				mainPanel.setScale(scale);
			sidePanel.setScale((sPScale * 100) / 320);
			
			int mpWidth, mpHeight, spWidth, spHeight;
			mpWidth		= mainPanel.getWidth();
			mpHeight	= mainPanel.getHeight();
			spWidth		= sidePanel.getWidth();
			spHeight	= sidePanel.getHeight();
			
			int mRWidth, mRPhysH, mMWidth, sRHeight;
			mRWidth		= mainPanel.getScale();
			int sRScale	= sidePanel.getScale();
			// With a main scale of 100 and a side scale of 75: mRPhysH 240, sRHeight 120, mMWidth
			// 310, ssMWidth 48, ssMinH 30.
			mRPhysH		= (mRWidth * 240) / 100;
			sRHeight	= (sRScale * 160) / 100;
			
			mMWidth		= (mRWidth * 310) / 100;
			
			int ssMWidth= (sRScale * 65) / 100;
			int ssMinH	= (sRScale * 40) / 100;
			
			mainPanel.setMaxSize(mRPhysH, mRPhysH);
			sidePanel.setMaxSize(mainPanel.getWidth(), height);
			
			int distance = sHeight - mainPanel.getHeight();
			
			// Side panel mode: 2 when the space under the main panel is below ssMinH, 1 when it is
			// below the full side height, otherwise the value stored in settings slot 15.
			int k = 0;
			sidePanel.getMode();
			if (distance < ssMinH) {
				k			= 2;
			} else if (distance < sRHeight){
				k			= 1;
			} else {
				if (state.saveRecord != null){
					if (state.saveRecord.values != null){
						k		= state.saveRecord.values[15];
					}
				}
			}
			
				if (k != sidePanel.getMode()){
					sidePanel.setMode(k);
				}
			
			// Mode 1 takes the remaining space minus the header, capped at ssMWidth. Mode 2 hides
			// the side panel by giving it no height.
			if (k != 0){
				if (k == 1){
					sRHeight	= distance - hud.getHeaderHeight();
					if (sRHeight >= ssMWidth)
						sRHeight	= ssMWidth;
				} else sRHeight	= 0;
			}
			
			sidePanel.setHeight(sRHeight);
			
			// Compact when the side panel is hidden, when both panels and the header overflow the
			// height, or while the frame loop is busy.
			boolean compact = false;
			if (k == 2){
				compact		= true;
			} else	if (mainPanel.getHeight() + 
				sRHeight   +
				hud.getHeaderHeight()         > sHeight
					){
				compact = true;
			}
			if (fl.isBusy()){
				compact = true;
			}
			if (compact != hud.isCompact()){
				hud.setCompact(compact);
			}
			
			// Width and height are read again after the compact change. Soft keys are subtracted
			// again because height is a fresh value.
			width	= GameView.getScreenWidth();//we recalc it
			height	= hud.getScreenHeight();
			if (sHeight > sWidth){
				height		-= SoftKeys.height();
			}
			
			if (k == 2){
				mainPanel.setMaxSize(width, height);
				mainPanel.setPosition(0, 0);
			} else {
				mainPanel.setHeight(height - sRHeight);
				// Outside frame mode 2 the main panel height is capped at mMWidth.
				if (frame.getMode() != 2 &&
					mainPanel.getHeight() > mMWidth){
					mainPanel.setHeight(mMWidth);
				} 
				mainPanel.setPosition((width - mainPanel.getWidth()) / 2, 
						height - (sRHeight + mainPanel.getHeight()));
			}
			
			sidePanel.setMaxSize(width, height); 
			// the side panel lies under the main panel, in the room the main panel leaves it
			sidePanel.setPosition((width - sidePanel.getWidth()) / 2, height - sRHeight);
			
			// Keep the main panel from starting above the top edge.
			if (mainPanel.getY() < 0){
				mainPanel.setPosition(mainPanel.getX(), 0);
			}			
			
			// When a panel's size changed, drop its effects so none keep drawing at positions
			// taken from the old size.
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
			GameView	hud 	= GameView.getInstance(); 
			EffectManager em	= EffectManager.getInstance();
			canvas.setColor(0, 0, 0);
			canvas.fillRect(0.0f, 0.0f, hud.getWidth(), hud.getHeight());
			super.draw(canvas);
			
			for (int i = 0; i < em.effects.size; i++){
				try {
					Effect e	= (Effect)em.effects.items[i];
					float r		= (float)e.owner.getScale() / 100.0f;
					
					// el counts 50 ms steps since the effect started; every fade below is a
					// function of it.
					int el		= (int) (System.currentTimeMillis() - e.startTime) / 50;

					if (e.type == 0){
						Object[] base	= (Object[])e.data;
						Image c		= (Image)base[0];
						float		pos[]	= (float[])base[1];
						// 160 - 18 * el stays positive for el 0..8 (el 8 gives 16), so the effect
						// shows for about 450 ms. inc grows the rectangle and is halved on x and y
						// to keep it centred.
						int alpha		= 160 - el * 18;
						
						if (alpha > 0){
							float inc		= 2.5f * el * r;
							float x			= e.owner.getX() + 
											e.x * r - inc / 2,
								  y			= e.owner.getY() + 
									e.y * r - inc / 2,
								  w			= pos[0] * r + inc,
								  h			= pos[1] * r + inc;
								
							canvas.setBlend(1, alpha, 255 - alpha);

							canvas.drawRegion(c, x, y, w, h, 
									(int)(pos[2] + 
										0.5f), (int)(pos[3] + 0.5f),
									(int)(pos[4] + 
											0.5f), (int)(pos[5] + 0.5f));
									
								
							// Reset blending so later drawing is not faded.
							canvas.setBlend(0, 255, 0);
						}
					}else if (e.type == 1){
						
						GameState.getInstance();
	
				        // Positive for el 0..8; el 9 gives 0.
				        int alpha = 180 - el * 20;
				        
				        if (alpha > 0){
					        float inc = el * 3 * r;
					        float x	= e.owner.getX() + (e.x + 0.0f) * r - inc / 2.0f,
					          y	= e.owner.getY() + (e.y + 0.0f) * r - inc / 2.0f,
					          w	= 66.0f * r,
					          h	= 17.0f * r;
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
						
						UnitController c	= (UnitController)e.data;
						// Draw only while the controller is ready, still in the unit list, and on
						// the map. It uses the first of its first maxHp bounds entries whose
						// type is 1, a unit's figure.
						if (c.isReady() && state.visitors.indexOf(c) != -1
								&& c.maxHp > 0){

							int body[]		= null;
								for (int	j	= 0; j < c.maxHp; j++){
									if (c.bounds[j][0] == 1){
										body	= c.bounds[j];
										break;
									}
								}
							if (body != null){
								int qrs[]	= null;
								int alpha	= 128 - el * 15;
								
								if (alpha > 0 && (qrs = c.getAbilities()) != null){
									Matrix m= canvas.getMatrix();
									boolean canvFilter = canvas.isFilterEnabled();
									
									float inc  = 2.0f + 
									0.3f * el, 
										bChange	= (float)state.farmScreen.zoom / 100.0f;
									// Matrix and filter are restored in finally, so a throwing
									// render leaves the canvas unchanged.
									try {
										Matrix	m2	= new Matrix();
										m2.postScale(r, r);
										m2.postTranslate(e.owner.getX(),
												e.owner.getY());
										m2.postScale(inc, inc, 
												e.owner.getX() + (int)(body[5] * r),
												e.owner.getY() + (int)((body[6] - qrs[3] / 2) * r));
										m2.postScale(bChange, bChange, 
												e.owner.getX(), e.owner.getY());
										m2.postTranslate(0, (1.0f - bChange) * 25 * r);	
										canvas.setMatrix(m2);

										int x, y;
										
										x		= body[5];
										y		= body[6];
										
										canvas.setBlend(1, alpha, 255 - alpha);

										canvas.setFilter(true);
										
										c.render(canvas, x, y, body[3], body[4]);
										
										canvas.setBlend(0, 255, 0);
									}finally {
										canvas.setFilter(canvFilter);
										canvas.setMatrix(m);
									}
								}
							}
						}
						
					}else if (e.type == 3){
						GameState	state	= GameState.getInstance();
	
				        int cellData[]= (int[])e.data;
						int x		= cellData[0];
						int y		= cellData[1];
						Plot pl		= state.plots[cellData[2]];
						
						int wX		= GameState.offsetX(x, y) + state.farmScreen.getOffsetX();
						int sZ		= GameState.offsetY(x, y) + state.farmScreen.getOffsetY();
						
						// pivot of the building footprint, used to scale around
						int pivotX	= wX + 30 +
							       (-(pl.getRows() - 1) + 
									(pl.getCols() - 1)) * 30 / 2;
						int pivotY	= sZ + 15 +
						(-(pl.getRows() - 1) - 
							(pl.getCols() - 1)) * 15 / 2
							- pl.spread;
						int	alpha	= 128 - el * 15;
						
						if (alpha > 0){
							
							Matrix m= canvas.getMatrix();
							boolean canvFilter = canvas.isFilterEnabled();
							
							float inc  = 1.0f + 
							0.05f * el, 
								bChange	= (float)state.farmScreen.zoom / 100.0f;
							try {
								Matrix	m2	= new Matrix();
								m2.postScale(r, r);
								m2.postTranslate(e.owner.getX(),
										e.owner.getY());
								m2.postScale(inc, inc, 
									(int)(pivotX * r) + e.owner.getX(),
									(int)(pivotY * r) + e.owner.getY());
								m2.postScale(bChange, bChange, 
										e.owner.getX(), e.owner.getY());
								m2.postTranslate(0, r * (25 * (1.0f - bChange)));	
								canvas.setMatrix(m2);
	
								canvas.setBlend(1, alpha, 255 - alpha);

								canvas.setFilter(true);
								
								state.drawPieceGrid(canvas, pl, wX, 
										sZ - state.tileMap.tiles[y][x].getHeight(),
										cellData[3]);
								
								Cell cell	= state.tileMap.tiles[y][x];
								SpriteSet marker	= state.bodySprites;
								float cellX	= cell.screenX + state.farmScreen.getOffsetX();
								int cellY	= cell.screenY;
								marker.draw(canvas, cellX,
										state.farmScreen.getOffsetY() + cellY - pl.spread,
										48, 0);
								
								canvas.setBlend(0, 255, 0);
							}finally {
								canvas.setFilter(canvFilter);
								canvas.setMatrix(m);
							}							
							
						}	
					}
				}catch (Exception e) {
				}
			}
			
			// Iterate backwards so removeAt does not skip the next entry.
			for (int	j	= em.effects.size - 1; j >= 0; j--){
				if (((Effect)em.effects.items[j]).isFinished()){
					em.effects.removeAt(j);
				}
			}
	}

	@Override
	public final void drawForeground(Graphics canvas){
			// Foreground is drawn only while the side panel is active and one of the panels is
			// animating.
			if (sidePanel.active &&
					(sidePanel.isAnimating()
							|| mainPanel.isAnimating())){
				super.drawForeground(canvas);
			}	
	}
}
