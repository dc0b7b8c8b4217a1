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
		GameHost.toMainMenu();
		GameHost.tap(400, 260); // quick start (305 shifted up 45)
		assertTrue("loading done", GameHost.waitFor("finished", 1, 20000));
		GameHost.tap(400, 240);
		assertTrue("tutorial level", GameHost.waitForScreen(44, 5000));
		assertTrue("first hint once the cook has walked in", GameHost.waitFor("phase", 1, 10000));
		GameHost.tap(697, 453); // the help button is not taken at the first hint
		assertEquals(44, GameHost.screen());
		assertEquals(1, GameHost.number("phase"));
		GameHost.tap(400, 420); // the hint's button
		assertTrue("next hint", GameHost.waitFor("phase", 2, 5000));
		assertNotNull("first customer", GameHost.get("GameCanvas", "playerActor"));
		GameHost.tap(697, 453); // help button: skip
		assertTrue("level", GameHost.waitForScreen(43, 5000));
		int state = GameHost.number("gameState");
		assertTrue("level started: " + state, state == 1 || state == 3);
		assertEquals("tutorial done in the slot", 1, ((int[][]) GameHost.get("GameCanvas", "playerStats"))[0][357]);
	}
}
