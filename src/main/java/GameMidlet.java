import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: creates the canvas on the first start (the canvas shows itself) and starts
 * its loop. A pause and a later start go through the canvas's own pause and resume, and
 * destroying ends its loop.
 */
public final class GameMidlet extends MIDlet
{
	static GameMidlet instance;
	private GameCanvas canvas;

	public GameMidlet()
	{
		instance = this;
	}

	protected void startApp()
	{
		if (canvas == null)
		{
			canvas = new GameCanvas(this, Display.getDisplay(this));
			// The loop starts once the host has shown the canvas, so run() does not ask again.
			Display.getDisplay(this).callSerially(new Runnable()
			{
				public void run()
				{
					canvas.initialize();
				}
			});
		}
		else
		{
			canvas.resumeGame();
		}
	}

	protected void pauseApp()
	{
		GameCanvas.pauseGame();
	}

	protected void destroyApp(boolean unconditional)
	{
		GameCanvas.lastScreen = -1;
	}
}
