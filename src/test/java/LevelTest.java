import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A level played by touch (extra modes, timed mode: main menu -> 37 -> map -> Play -> 43):
 * intro, play with guests walking in, a guest whose patience runs out leaving, time out to the
 * fail screen, Retry, then Menu to the map.
 */
public class LevelTest
{
	@Test
	public void timedLevelFailsRetriesAndLeavesToTheMap() throws Exception
	{
		toTimedLevel();
		assertTrue("playing", GameHost.waitFor("gameState", 5, 20000));
		Object guest = waitForGuest(10000);
		assertTrue("a guest came in", guest != null);
		// Its patience down to the last heart and that heart's wait run out: it leaves unserved.
		LevelResultsTest.set(guest, "attackPriority", 1);
		LevelResultsTest.set(guest, "cooldownTicks", 1);
		assertTrue("the guest leaves unserved", GameHost.waitFor("enemyCount", 1, 5000));
		assertTrue("fail screen when time is up", GameHost.waitFor("gameState", 8, 30000));
		GameHost.tap(228, 420); // Retry
		assertTrue("level restarts", GameHost.waitFor("gameState", 3, 10000));
		assertEquals(43, GameHost.screen());
		assertEquals(0, ((Integer) GameHost.get("GameCanvas", "counter")).intValue());
		assertTrue("fail screen again", GameHost.waitFor("gameState", 8, 40000));
		GameHost.tap(416, 420); // Menu
		assertTrue("loading", GameHost.waitForScreen(4, 5000));
		assertTrue("world map", GameHost.leaveLoading(13));
	}

	/** Boot, main menu, extra modes, timed mode, map Play (zoom), Play (level), OK, loading. */
	static void toTimedLevel() throws Exception
	{
		toTimedLevelLoading();
		assertTrue("level", GameHost.leaveLoading(43));
	}

	/** As toTimedLevel, up to the level's loading screen. */
	static void toTimedLevelLoading() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.tap(400, 320);
		assertTrue("extra modes", GameHost.waitForScreen(37, 5000));
		GameHost.tap(400, 200);
		assertTrue("map", GameHost.waitForScreen(13, 5000));
		Thread.sleep(500);
		GameHost.tap(114, 404);
		Thread.sleep(1000);
		GameHost.tap(114, 404);
		Thread.sleep(500);
		GameHost.tap(400, 375);
		assertTrue("loading", GameHost.waitForScreen(4, 5000));
	}

	/** The first guest in its waiting slot or at a station (unit state 2, faction 3); null if none came in time. */
	static Object waitForGuest(long millis) throws Exception
	{
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100))
		{
			for (Object u = ((Object[]) GameHost.get("Unit", "units"))[1]; u != null; u = LevelResultsTest.field(u, "nextUnit"))
			{
				if (LevelResultsTest.field(u, "state").equals(2) && LevelResultsTest.field(u, "faction").equals(3))
				{
					return u;
				}
			}
		}
		return null;
	}
}
