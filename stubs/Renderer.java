import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the in-game promotion-page service, an outside service that is not part of this
 * game and is not rebuilt here. It answers that it is not supported: no page is ever active,
 * nothing is drawn or unlocked, and pointer events are ignored.
 */
final class Renderer
{
	static void init(MIDlet midlet, Canvas canvas, int width, int height)
	{
	}

	static boolean isSupported()
	{
		return false;
	}

	static boolean isActive()
	{
		return false;
	}

	static void showDefaultPage()
	{
	}

	static void showPage(String name, int index)
	{
	}

	static boolean canUnlock(int id)
	{
		return false;
	}

	static void render(Graphics graphics)
	{
	}

	static void setPaused(boolean paused)
	{
	}

	static void onPointerPressed(int x, int y)
	{
	}

	static void onPointerDragged(int x, int y)
	{
	}

	static void onPointerReleased(int x, int y)
	{
	}

	static boolean drawImage(Graphics graphics, Image image, int x, int y, int anchor)
	{
		return false;
	}
}
