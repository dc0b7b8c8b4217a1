import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The ending (48) after the last level. Once the level's guest has come in, the level
 * number is set to the last level (34) by reflection (the level data are the same for every level;
 * set earlier, the spawn would look for level 34's guest sprites, which were not loaded); the
 * level is then finished by touch (its score set to the four-star mark): results, OK, loading,
 * the ending, its button, loading, main menu.
 */
public class EndingTest
{
	@Test
	public void lastLevelFinishedOpensTheEnding() throws Exception
	{
		LevelResultsTest.toLevelWithGuest();
		GameHost.set("currentLevel4", 34);
		GameHost.set("counter", GameHost.number("cursorX") * GameHost.number("bonusCount2") * 120 / 100); // the top band's mark
		LevelResultsTest.serveGuest();
		assertTrue("results", GameHost.waitFor("gameState", 9, 20000));
		Thread.sleep(500);
		assertEquals("last level rated, top band", 4, ((int[][]) GameHost.get("GameCanvas", "playerStats"))[GameHost.number("currentLevel3")][322 + 34]);
		GameHost.tap(400, 450); // OK
		assertTrue("loading", GameHost.waitForScreen(4, 5000));
		assertEquals("to the ending", 48, GameHost.number("gameMode"));
		assertTrue("ending", GameHost.leaveLoading(48));
		Thread.sleep(500);
		GameHost.tap(400, 400); // its button (action 294)
		assertTrue(GameHost.waitForScreen(4, 5000));
		assertTrue("main menu", GameHost.leaveLoading(6));
	}
}
