import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: quick start (main menu, no save yet) into the tutorial level 44; its first hint waits for
 * a tap, which brings the first customer; the help button (from step 2 on) ends the tutorial
 * into the level 43 at game state 1, with the tutorial recorded as done in the slot.
 */
public class TutorialTest
{
	@Test
	public void quickStartTutorialHintsAndSkip() throws Exception
	{
		GameHost.start();
		assertTrue("sound question", GameHost.waitForScreen(3, 60000));
		GameHost.tap(300, 300);
		assertTrue("title", GameHost.waitForScreen(5, 5000));
		GameHost.tap(400, 240);
		assertTrue("main menu", GameHost.waitForScreen(6, 5000));
		GameHost.tap(400, 260); // quick start (305 shifted up 45)
		assertTrue("loading done", waitFor("finished", 1, 20000));
		GameHost.tap(400, 240);
		assertTrue("tutorial level", GameHost.waitForScreen(44, 5000));
		assertTrue("first hint once the cook has walked in", waitFor("phase", 1, 10000));
		GameHost.tap(697, 453); // the help button is not taken at the first hint
		assertEquals(44, GameHost.screen());
		assertEquals(1, get("phase"));
		GameHost.tap(400, 420); // the hint's button
		assertTrue("next hint", waitFor("phase", 2, 5000));
		assertNotNull("first customer", GameHost.get("GameCanvas", "playerActor"));
		GameHost.tap(697, 453); // help button: skip
		assertTrue("level", GameHost.waitForScreen(43, 5000));
		int state = get("gameState");
		assertTrue("level started: " + state, state == 1 || state == 3);
		assertEquals("tutorial done in the slot", 1, ((int[][]) GameHost.get("GameCanvas", "playerStats"))[0][357]);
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
