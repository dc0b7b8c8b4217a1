import static org.junit.Assert.assertTrue;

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

	/** Starts the game and goes by touch through the sound question and the title to the main menu. */
	static void toMainMenu() throws Exception
	{
		start();
		assertTrue("sound question", waitForScreen(3, 60000));
		tap(300, 300);
		assertTrue("title", waitForScreen(5, 5000));
		tap(400, 240);
		assertTrue("main menu", waitForScreen(6, 5000));
	}

	/** From the main menu: new game, the name typed, the world map and its first-time hint pages. */
	static void newGame(String name) throws Exception
	{
		tap(400, 200);
		assertTrue("name entry", waitForScreen(35, 3000));
		for (int k = 0; k < name.length(); k++)
		{
			int i = name.charAt(k) - 'A';
			tap(130 + i % 10 * 60, 250 + i / 10 * 60);
		}
		tap(700, 420);
		assertTrue("world map", waitForScreen(13, 5000));
		for (int i = 0; i < 20 && Boolean.TRUE.equals(get("GameCanvas", "hideOverlay")); i++)
		{
			Thread.sleep(500);
			tap(400, 340);
		}
	}

	/** A GameCanvas int field, or a boolean field as 1 or 0. */
	static int number(String field) throws Exception
	{
		Object v = get("GameCanvas", field);
		return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Integer) v).intValue();
	}

	/** Sets a GameCanvas int field. */
	static void set(String field, int value) throws Exception
	{
		Field f = loader.loadClass("GameCanvas").getDeclaredField(field);
		f.setAccessible(true);
		f.setInt(null, value);
	}

	/** Waits until a GameCanvas field (see number) holds the value; false if it did not in time. */
	static boolean waitFor(String field, int value, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (number(field) != value)
		{
			if (System.currentTimeMillis() > end || !running())
			{
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	/** Waits until the loading screen has run all its steps, so that a tap opens its target. */
	static void waitForLoading() throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (screen() == 4 && !((Boolean) get("GameCanvas", "finished")).booleanValue() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		Thread.sleep(300);
	}

	/** Loading (already shown) to its end, then a tap; true once the game shows the screen. */
	static boolean leaveLoading(int screen) throws Exception
	{
		waitForLoading();
		tap(400, 240);
		return waitForScreen(screen, 10000);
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
