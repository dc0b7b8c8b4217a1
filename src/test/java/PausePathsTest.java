import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pause menu's other paths (PauseTest covers resume and quit to the map; one MIDlet per
 * JVM, so a class of its own): help, options, info
 * and quit to the main menu (no, then yes).
 */
public class PausePathsTest
{
	@Test
	public void pauseOpensHelpOptionsInfoAndQuitsToTheMainMenu() throws Exception
	{
		LevelTest.toTimedLevel();
		assertTrue("playing", GameHost.waitFor("gameState", 5, 20000));
		GameHost.tap(40, 40);
		assertTrue("pause menu", GameHost.waitForScreen(10, 5000));
		GameHost.tap(400, 240); // help: its sprites swap with the level's through loading
		assertTrue(GameHost.waitForScreen(4, 5000));
		assertTrue("help", GameHost.leaveLoading(34));
		GameHost.tap(60, 420);
		assertTrue(GameHost.waitForScreen(4, 5000));
		GameHost.waitForLoading();
		GameHost.tap(700, 240); // beside the pause menu's Help button, where the release lands
		assertTrue("help back to pause", GameHost.waitForScreen(10, 5000));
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
		assertTrue(GameHost.waitForScreen(4, 5000));
		assertTrue("main menu", GameHost.leaveLoading(6));
	}
}
