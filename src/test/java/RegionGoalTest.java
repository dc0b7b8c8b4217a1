import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A region's goal at a level's end. Region 4's (its five levels at four stars) is met when
 * its first level (20) ends with the top score and the region's four other levels already have
 * four stars; the level, as in EndingTest, is set once its guest has come in.
 */
public class RegionGoalTest
{
	@Test
	public void firstLevelOfRegionCompletesItsGoal() throws Exception
	{
		LevelResultsTest.toLevelWithGuest();
		GameHost.set("currentLevel4", 20);
		GameHost.set("levelIndex", 4);
		GameHost.set("counter", GameHost.number("cursorX") * GameHost.number("bonusCount2") * 120 / 100);
		int[] stats = ((int[][]) GameHost.get("GameCanvas", "playerStats"))[GameHost.number("currentLevel3")];
		for (int level = 21; level < 25; level++)
		{
			stats[322 + level] = 4;
		}
		LevelResultsTest.serveGuest();
		assertTrue("results", GameHost.waitFor("gameState", 9, 20000));
		assertTrue("region 4's goal", ((boolean[]) GameHost.get("GameCanvas", "achieved"))[4]);
		assertEquals("recorded in the slot", 1, stats[386]);
	}
}
