import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 10, the pause menu's other paths (PauseTest covers resume and quit to the map; one MIDlet per
 * JVM, so a class of its own): help, options, info
 * and quit to the main menu (no, then yes).
 */
public class PausePathsTest
{
	@Test
	public void pauseOpensHelpOptionsInfoAndQuitsToTheMainMenu() throws Exception
	{
		LevelTest.toTimedLevel();
		assertTrue("playing", LevelTest.waitForGameState(5, 20000));
		GameHost.tap(40, 40);
		assertTrue("pause menu", GameHost.waitForScreen(10, 5000));
		GameHost.tap(400, 240); // help: its sprites swap with the level's through loading
		assertTrue("help", leaveLoading(34));
		GameHost.tap(60, 420);
		assertTrue("help back to pause", leaveLoading(10));
		GameHost.tap(400, 180); // options
		assertTrue("options", GameHost.waitForScreen(8, 5000));
		GameHost.tap(60, 420);
		assertTrue("options back to pause", GameHost.waitForScreen(10, 5000));
		GameHost.tap(400, 300); // info
		assertTrue("info", GameHost.waitForScreen(45, 5000));
		GameHost.tap(60, 420);
		assertTrue("info back to pause", GameHost.waitForScreen(10, 5000));
		GameHost.tap(400, 420); // quit to the main menu
		assertTrue("quit to the main menu?", GameHost.waitForScreen(40, 5000));
		GameHost.tap(500, 300); // no
		assertTrue("no: back to pause", GameHost.waitForScreen(10, 5000));
		GameHost.tap(400, 420);
		assertTrue(GameHost.waitForScreen(40, 5000));
		GameHost.tap(300, 300); // yes
		assertTrue("main menu", leaveLoading(6));
	}

	/** Waits for loading (4), then taps until it opens the screen: taps before its end are dropped. */
	private static boolean leaveLoading(int screen) throws Exception
	{
		if (!GameHost.waitForScreen(4, 5000))
		{
			return false;
		}
		long end = System.currentTimeMillis() + 20000;
		while (GameHost.screen() == 4 && System.currentTimeMillis() < end)
		{
			GameHost.tap(700, 240); // beside the pause menu's buttons: a late release lands there
		}
		boolean shown = GameHost.waitForScreen(screen, 5000);
		Thread.sleep(300); // a tap that ends loading late is still let go of
		return shown;
	}
}
