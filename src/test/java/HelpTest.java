import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help (34, 12 pages), the info page (45) and the promotion buttons from the main menu. */
public class HelpTest
{
	@Test
	public void helpPagesInfoAndBackToTheMainMenu() throws Exception
	{
		GameHost.toMainMenu();
		// The promotion pages (actions 26 and 83) are hidden while the service is not supported.
		GameHost.tap(400, 380);
		GameHost.tap(400, 425);
		assertEquals("no promotion page", 6, GameHost.screen());
		GameHost.tap(60, 420); // help icon
		assertTrue("help", GameHost.waitForScreen(34, 2000));
		GameHost.tap(600, 420);
		assertEquals(Integer.valueOf(1), GameHost.get("GameCanvas", "bonusCount"));
		GameHost.tap(200, 420);
		GameHost.tap(200, 420);
		assertEquals("wraps to the last page", Integer.valueOf(11), GameHost.get("GameCanvas", "bonusCount"));
		GameHost.tap(60, 420);
		assertTrue("help back to the main menu", GameHost.waitForScreen(6, 2000));
		GameHost.tap(140, 420); // info icon
		assertTrue("info", GameHost.waitForScreen(45, 2000));
		GameHost.tap(60, 420);
		assertTrue("info back to the main menu", GameHost.waitForScreen(6, 2000));
	}
}
