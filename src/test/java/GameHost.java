import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet in the host (MicroEmulator, headless, 800x480, records in memory) in
 * this JVM, sends pointer events to its display, and reads the game's static state. The game's
 * classes are loaded by the host's MIDlet class loader, so they are read by reflection.
 */
final class GameHost
{
	private static ClassLoader loader;

	static void start() throws Exception
	{
		Thread host = new Thread(new Runnable()
		{
			public void run()
			{
				org.microemu.app.Headless.main(new String[] { "--resizableDevice", "800", "480", "--rms", "memory", "GameMidlet" });
			}
		});
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == null || display() == null)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new IllegalStateException("the MIDlet did not start");
			}
			Thread.sleep(50);
		}
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		while (!running())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new IllegalStateException("the game loop did not start");
			}
			Thread.sleep(50);
		}
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Object get(String className, String field) throws Exception
	{
		Field f = loader.loadClass(className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	static int screen() throws Exception
	{
		return ((Integer) get("GameCanvas", "screenState")).intValue();
	}

	/** Waits until the game shows the screen, at most the given time; false if it did not. */
	static boolean waitForScreen(int screen, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (screen() != screen)
		{
			if (System.currentTimeMillis() > end || !running())
			{
				System.out.println("waited for screen " + screen + ", still on " + screen() + " (frame " + get("GameCanvas", "frameCounter")
						+ ", stopped " + get("GameCanvas", "engineStopped") + ", loading step " + get("GameCanvas", "comboCount") + ")");
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	static boolean running() throws Exception
	{
		return ((Integer) get("GameCanvas", "lastScreen")).intValue() >= 0;
	}

	/** Waits until the loading screen has run all its steps, so that a tap opens its target. */
	static void waitForLoading(long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (screen() == 4 && !((Boolean) get("GameCanvas", "finished")).booleanValue() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		Thread.sleep(300);
	}

	/** Presses and releases the pointer at a point, a few frames apart, as a finger does. */
	static void tap(int x, int y) throws Exception
	{
		display().pointerPressed(x, y);
		Thread.sleep(150);
		display().pointerReleased(x, y);
		Thread.sleep(150);
	}
}
