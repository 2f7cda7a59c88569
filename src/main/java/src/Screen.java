/**
 * Methods a screen supplies; GameCanvas drives tick, render, onKey, pause and resume on the
 * current one.
 */
public interface Screen {
	
	public abstract void init();
	
	public abstract void reset();
	
	public abstract void pause();
	
	public abstract void resume();
	
	public abstract void tick();
	
	public abstract void onKey(int key);
	
	public abstract void render(Graphics2 g);

}
