/*
 * Keeps the effects that are running and a pool of Effect objects for reuse. spawn hands out a
 * pooled effect that is not running, or makes a new one and adds it to the pool.
 */
package app.hud;

import ralrarex.android.util.IndexedList;
import ralrarex.android.widget.Listener;
import ralrarex.android.widget.Widget;

public final class EffectManager {
	protected static EffectManager instance;

	public IndexedList<Effect> effects = new IndexedList<Effect>();
	private IndexedList<Effect> pool =  new IndexedList<Effect>();

    /**
     * Singleton instance
     */
    public static EffectManager getInstance(){
    	if (instance != null){
    		return instance;
    	}
    	instance		= new EffectManager();
        return instance;
    }
	
	private EffectManager(){
	}
	
	public final Effect spawn(Widget owner, int type, float x, float y, Listener listener,
			Object data){
		Effect e	= null;
		int k;
		
		// reuse a pooled effect that is not running
		for (k = 0; k < pool.size; k++){
			e	= (Effect)pool.items[k];
			// An effect still in effects is running. It becomes free once GameHud.draw or
			// removeByOwner takes it out of that list.
			if (!effects.contains(e)){
				break;
			} else e	= null;
		}
		// e is still null only when every pooled effect is running, so the pool grows by one.
		if (e == null){
			pool.add(e = new Effect());
		}
		e.set(owner, type, x, y, listener, data);
		effects.add(e);
		
		return e;
	}
	
	public final void removeByOwner(Widget owner){

		// Walking backwards means removeAt never shifts an entry that has not been checked yet.
		for (int	i	= effects.size - 1; i >= 0; i--){
			Effect e	= (Effect)effects.items[i];
			if (e.owner == owner){				
				effects.removeAt(i);
			}
		}
	}
}
