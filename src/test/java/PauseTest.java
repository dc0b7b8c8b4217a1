/*
 * Starts a timed level, pauses it with the top-left button and checks that the value in
 * creditsLineCount does not change for a second while paused. It then resumes to the level (43),
 * pauses again and quits to the map through its confirm screen (39) and loading (4).
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level's pause button opens the pause menu; resume returns; quit to map leaves. */
public class PauseTest
{
	@Test
	public void pauseResumesAndQuitsToTheMap() throws Exception
	{
		LevelTest.toTimedLevel();
		assertTrue("playing", GameHost.waitFor("gameState", 5, 20000));
		GameHost.tap(40, 40); // pause button
		assertTrue("pause menu", GameHost.waitForScreen(10, 5000));
		int time = ((Integer) GameHost.get("GameCanvas", "creditsLineCount")).intValue();
		Thread.sleep(1000);
		assertTrue("clock stopped", time == ((Integer) GameHost.get("GameCanvas", "creditsLineCount")).intValue());
		GameHost.tap(400, 120); // resume
		assertTrue("back in the level", GameHost.waitForScreen(43, 5000));
		assertFalse((Boolean) GameHost.get("GameCanvas", "exitRequested"));
		GameHost.tap(40, 40);
		assertTrue(GameHost.waitForScreen(10, 5000));
		GameHost.tap(400, 360); // quit to map
		assertTrue("quit to map?", GameHost.waitForScreen(39, 5000));
		GameHost.tap(300, 300); // yes
		// Leaving the level goes through loading before the map.
		assertTrue("loading", GameHost.waitForScreen(4, 5000));
		assertTrue("world map", GameHost.leaveLoading(13));
	}
}
