import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class UfoMIDlet extends MIDlet
{
	public static UfoMIDlet instance = null;
	public static Display display = null;
	
	public void startApp()
	{
		if (display == null)
		{
			display = Display.getDisplay(this);
		}
		
		// Resuming after pauseApp keeps the running game.
		if (instance != null)
		{
			return;
		}
		instance = this;
		
		Game game = new Game();
		// Keeps setting the game canvas until the display reports it as current, so loadImages() only
		// runs once the canvas is shown.
		while (display.getCurrent() != game) 
		{
			display.setCurrent(game);
		}
		game.loadImages();
	}

	
	public void destroyApp(boolean unconditional)
	{
		 // Stops and releases the running player before the MIDlet reports itself destroyed.
		 SoundManager.stop();
		 notifyDestroyed();
	}

	
	public void pauseApp()
	{
	}
}
