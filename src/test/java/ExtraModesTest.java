import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Extra modes (37) from the main menu. Both open the map on slot 3 ("SYSTEM"): the region
 * challenge (80) asks to play a whole region, the timed mode (79) confirms one level, then plays it.
 */
public class ExtraModesTest
{
	@Test
	public void challengeAndTimedModesOpenTheMapOnTheSystemSlot() throws Exception
	{
		GameHost.toMainMenu();
		// region challenge: region 0 shows its confirm panel; Back twice returns to the main menu
		GameHost.tap(400, 320);
		assertTrue("extra modes", GameHost.waitForScreen(37, 5000));
		GameHost.tap(400, 280);
		assertTrue("map", GameHost.waitForScreen(13, 5000));
		assertEquals(1, get("gameMode2"));
		assertEquals("slot SYSTEM", 3, get("currentLevel3"));
		GameHost.tap(200, 180);
		Thread.sleep(200);
		assertEquals("region confirm", 1, get("animFrames2"));
		GameHost.tap(60, 30);
		assertEquals(0, get("animFrames2"));
		GameHost.tap(60, 30);
		assertTrue("main menu", GameHost.waitForScreen(6, 2000));
		Thread.sleep(200);
		// rule: the main menu ends the extra mode, so a later new game is a normal one
		assertEquals("mode reset", -1, get("gameMode2"));
		// timed mode: region 0, Play, the level confirm's OK, loading, the level
		GameHost.tap(400, 320);
		assertTrue(GameHost.waitForScreen(37, 5000));
		GameHost.tap(400, 200);
		assertTrue(GameHost.waitForScreen(13, 5000));
		assertEquals(0, get("gameMode2"));
		assertEquals(3, get("currentLevel3"));
		GameHost.tap(200, 180);
		Thread.sleep(600);
		GameHost.tap(100, 400);
		Thread.sleep(200);
		assertEquals("level confirm", 2, get("animFrames2"));
		GameHost.tap(400, 375);
		assertTrue("loading", GameHost.waitForScreen(4, 2000));
		assertEquals(43, get("gameMode"));
		assertTrue("level", GameHost.leaveLoading(43));
	}

	private static Object get(String field) throws Exception
	{
		return GameHost.get("GameCanvas", field);
	}
}
