import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rating rule a level's results rest on (updateLevelRating), in a new game's slot: the best
 * rating is kept, a level inside a group of five opens the next one, the last level of a group
 * opens the next group (the map shows its dialog until its button is tapped), and the last
 * level opens nothing after it.
 */
public class LevelRatingTest
{
	@Test
	public void bestRatingKeptNextLevelAndGroupOpened() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.newGame("RATER");
		int[] stats = ((int[][]) GameHost.get("GameCanvas", "playerStats"))[GameHost.number("currentLevel3")];
		rate(0, 3);
		rate(0, 2);
		assertEquals("best rating kept", 3, stats[322]);
		assertEquals("next level opened", 1, stats[323]);
		rate(4, 2);
		assertEquals("next group's first level opened", 1, stats[327]);
		assertEquals("the map's region-unlock dialog", 1, GameHost.number("isScreenFlashing"));
		GameHost.tap(400, 390); // its button (blank art: 8x16 at 396,382)
		assertTrue("dialog closed", GameHost.waitFor("isScreenFlashing", 0, 2000));
		int tutorialDone = stats[357]; // the stat after the last level's rating
		rate(34, 4);
		assertEquals(4, stats[356]);
		assertEquals("nothing after the last level", tutorialDone, stats[357]);
	}

	static void rate(int level, int rating) throws Exception
	{
		Class<?> game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
		GameHost.set("currentLevel4", level);
		Method m = game.getDeclaredMethod("updateLevelRating", int.class);
		m.setAccessible(true);
		m.invoke(null, Integer.valueOf(rating));
	}
}
