import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: the shop before a level. A slot with money (the code's own cheat: slot name ZHSNIYLLAS,
 * then three taps at the map's top centre) plays a level from the map: loading opens the guided
 * first visit (42), whose hints advance by their buttons; Skip records the visit (stat 362) and
 * leaves for the shop (41); its Play loads the level (43).
 */
public class ShopTest
{
	@Test
	public void guidedFirstVisitThenShopAndPlay() throws Exception
	{
		GameHost.start();
		assertTrue(GameHost.waitForScreen(3, 60000));
		GameHost.tap(300, 300);
		assertTrue(GameHost.waitForScreen(5, 5000));
		GameHost.tap(400, 240);
		assertTrue(GameHost.waitForScreen(6, 5000));
		GameHost.tap(400, 200); // new game
		assertTrue(GameHost.waitForScreen(35, 3000));
		String name = "ZHSNIYLLAS";
		for (int k = 0; k < name.length(); k++)
		{
			int i = name.charAt(k) - 'A';
			GameHost.tap(130 + i % 10 * 60, 250 + i / 10 * 60);
		}
		GameHost.tap(700, 420);
		assertTrue(GameHost.waitForScreen(13, 5000));
		for (int i = 0; i < 20 && Boolean.TRUE.equals(GameHost.get("GameCanvas", "hideOverlay")); i++)
		{
			Thread.sleep(500);
			GameHost.tap(400, 340); // the first-time hint's pages
		}
		GameHost.tap(70, 35); // map Back
		assertTrue(GameHost.waitForScreen(6, 5000));
		GameHost.tap(400, 260); // continue
		assertTrue(GameHost.waitForScreen(36, 3000));
		GameHost.tap(226, 130); // slot 0
		GameHost.tap(300, 400); // load: the name unlocks the map's tap sequence
		assertTrue(GameHost.waitForScreen(13, 5000));
		Thread.sleep(500);
		for (int i = 0; i < 3; i++)
		{
			GameHost.tap(400, 50);
		}
		assertTrue("money", waitFor("timerTicks", 100000, 2000));
		GameHost.tap(200, 180); // zoom into region 0
		Thread.sleep(1200);
		GameHost.tap(100, 400); // Play
		assertTrue(GameHost.waitForScreen(4, 2000));
		assertEquals("loading target: guided shop", 42, get("gameMode"));
		assertTrue(waitFor("finished", 1, 20000));
		GameHost.tap(400, 240);
		assertTrue("guided shop", GameHost.waitForScreen(42, 5000));
		assertTrue("first hint after the banner dropped in", waitFor("phase", 1, 5000));
		GameHost.tap(400, 420);
		assertTrue("second hint", waitFor("phase", 2, 2000));
		GameHost.tap(400, 183);
		assertTrue("third hint", waitFor("phase", 3, 2000));
		GameHost.tap(697, 453); // skip
		assertTrue("shop", GameHost.waitForScreen(41, 3000));
		assertEquals("visit recorded", 1, ((int[][]) GameHost.get("GameCanvas", "playerStats"))[0][362]);
		GameHost.tap(400, 450); // Play (bufferY, /6 table 2)
		assertTrue(GameHost.waitForScreen(4, 3000));
		assertEquals("loading target: level", 43, get("gameMode"));
		assertEquals("money kept in the slot", 100000, ((int[][]) GameHost.get("GameCanvas", "playerStats"))[0][7]);
		assertTrue(waitFor("finished", 1, 20000));
		GameHost.tap(400, 240);
		assertTrue("level", GameHost.waitForScreen(43, 5000));
	}

	private static int get(String field) throws Exception
	{
		Object v = GameHost.get("GameCanvas", field);
		return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Integer) v).intValue();
	}

	private static boolean waitFor(String field, int value, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (get(field) != value)
		{
			if (System.currentTimeMillis() > end || !GameHost.running())
			{
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}
}
