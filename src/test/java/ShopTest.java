import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shop before a level. Money comes from the code's own cheat (slot name ZHSNIYLLAS, then
 * three taps at the map's top centre), which stays on for the other slots. Each test starts a new
 * game in a free slot and plays a level from the map: loading opens the guided first visit (42),
 * whose hints advance by their buttons; its end or Skip records the visit (stat 362) and leaves
 * for the shop (41); its Play loads the level (43). Each test leaves the level for the main menu.
 */
public class ShopTest
{
	@BeforeClass
	public static void moneyCheatOn() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.newGame("ZHSNIYLLAS");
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
		assertTrue("money", GameHost.waitFor("money", 100000, 2000));
		GameHost.tap(70, 35);
		assertTrue(GameHost.waitForScreen(6, 5000));
	}

	@Test
	public void guidedFirstVisitThenShopAndPlay() throws Exception
	{
		int slot = toGuidedVisit("SKIPPER");
		GameHost.tap(400, 420);
		assertTrue("second hint", GameHost.waitFor("phase", 2, 2000));
		GameHost.tap(400, 183);
		assertTrue("third hint", GameHost.waitFor("phase", 3, 2000));
		GameHost.tap(697, 453); // skip
		assertTrue("shop", GameHost.waitForScreen(41, 3000));
		assertEquals("visit recorded", 1, stats()[slot][362]);
		GameHost.tap(400, 450); // Play (bufferY, /6 table 2)
		assertTrue(GameHost.waitForScreen(4, 3000));
		assertEquals("loading target: level", 43, GameHost.number("gameMode"));
		assertEquals("money kept in the slot", 100000, stats()[slot][7]);
		toMainMenuFromLevel();
	}

	/**
	 * The guided visit to its end (tab 124, its first row, the hint's button, buying the seat
	 * group's first rank), then the shop: the four tabs, buying a station's upgrade, a second buy
	 * at its top rank refused, and Play saving money and ranks in the slot's record.
	 */
	@Test
	public void guidedVisitBuysThenTabsUpgradeAndPlay() throws Exception
	{
		int slot = toGuidedVisit("BUYER");
		toBuyStep();
		GameHost.tap(440, 398); // the seat group's buy button (/6 table 14)
		assertTrue("price dialog", GameHost.waitFor("phase", 7, 2000));
		GameHost.tap(289, 295); // buy
		assertTrue(GameHost.waitFor("phase", 8, 2000));
		assertEquals("first seat bought", 100000 - 200, GameHost.number("money"));
		assertEquals("seat rank in the slot", 0, stats()[slot][31]);
		assertEquals("visit recorded", 1, stats()[slot][362]);
		Thread.sleep(1200);
		GameHost.tap(400, 426); // the last hint's button
		assertTrue("shop", GameHost.waitForScreen(41, 3000));

		boolean[] tabs = (boolean[]) GameHost.get("Unit", "touchFlags");
		for (int t = 0; t < 4; t++)
		{
			tab(t);
			assertTrue("tab " + t, tabs[t] && GameHost.waitFor("canDrop", 1, 3000));
		}
		tab(0); // stations
		GameHost.tap(190, 160); // first row: the first station's panel (/6 table 11)
		GameHost.tap(380, 398); // its buy button
		Thread.sleep(300);
		assertEquals("price dialog", Boolean.TRUE, GameHost.get("Unit", "menuOpen"));
		GameHost.tap(289, 295); // buy
		Thread.sleep(300);
		assertEquals(99800 - 1000, GameHost.number("money"));
		assertEquals("station rank", 1, stats()[slot][11]);
		GameHost.tap(380, 398); // again, at its top rank
		Thread.sleep(300);
		assertEquals("refused: no dialog", Boolean.FALSE, GameHost.get("Unit", "menuOpen"));
		assertEquals("refused: money kept", 98800, GameHost.number("money"));

		GameHost.tap(400, 450); // Play
		assertTrue(GameHost.waitForScreen(4, 3000));
		assertEquals("money in the slot", 98800, stats()[slot][7]);
		byte[] record = ((byte[][]) GameHost.get("GameCanvas", "levelBytes"))[slot];
		assertEquals("station rank saved", 1, record[11]);
		assertEquals("seat rank saved", 0, record[31]);
		toMainMenuFromLevel();
	}

	/** New game, map Play with the cheat's money, loading, to the guided visit's first hint. */
	private static int toGuidedVisit(String name) throws Exception
	{
		GameHost.newGame(name);
		int slot = GameHost.number("currentLevel3");
		assertTrue("money", GameHost.waitFor("money", 100000, 2000));
		toGuidedShop();
		assertTrue("first hint after the banner dropped in", GameHost.waitFor("phase", 1, 5000));
		return slot;
	}

	/** From the map: zoom into region 0 and Play; loading opens the guided first visit (42). */
	static void toGuidedShop() throws Exception
	{
		GameHost.tap(200, 180); // zoom into region 0
		Thread.sleep(1200);
		GameHost.tap(100, 400); // Play
		assertTrue(GameHost.waitForScreen(4, 2000));
		assertEquals("loading target: guided shop", 42, GameHost.number("gameMode"));
		assertTrue("guided shop", GameHost.leaveLoading(42));
	}

	/** The guided visit from its first hint to its buy step (6): tab 124, its first row, the hint's button. */
	static void toBuyStep() throws Exception
	{
		GameHost.tap(400, 420);
		assertTrue(GameHost.waitFor("phase", 2, 2000));
		GameHost.tap(400, 183);
		assertTrue(GameHost.waitFor("phase", 3, 2000));
		tab(3); // the tab with string 124
		assertTrue("tab chosen", GameHost.waitFor("phase", 4, 3000));
		GameHost.tap(190, 160); // its first row: the seat group's panel
		assertTrue("row chosen", GameHost.waitFor("phase", 5, 2000));
		GameHost.tap(600, 130); // the hint's button
		assertTrue(GameHost.waitFor("phase", 6, 2000));
	}

	/** Taps a shop tab where it stands now (hit box from x - 89, y 69: sprite 13 frame 11). */
	private static void tab(int t) throws Exception
	{
		GameHost.tap(((int[]) GameHost.get("GameCanvas", "comboTimers"))[t] - 13, 97);
		Thread.sleep(300);
	}

	/** Loading into the level, then its pause menu, quit to the main menu, yes. */
	private static void toMainMenuFromLevel() throws Exception
	{
		assertTrue("level", GameHost.leaveLoading(43));
		assertTrue(GameHost.waitFor("gameState", 5, 20000));
		GameHost.tap(40, 40); // pause button
		assertTrue(GameHost.waitForScreen(10, 5000));
		GameHost.tap(400, 420); // quit to the main menu
		assertTrue(GameHost.waitForScreen(40, 5000));
		GameHost.tap(300, 300); // yes
		assertTrue(GameHost.waitForScreen(4, 5000));
		assertTrue("main menu", GameHost.leaveLoading(6));
	}

	private static int[][] stats() throws Exception
	{
		return (int[][]) GameHost.get("GameCanvas", "playerStats");
	}
}
