import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * A normal-mode level (quick start, tutorial skipped) played by touch: the guest who comes
 * in is dragged from the waiting slot to the station it wants, the station is tapped so the cook
 * walks there and serves, and the guest queues at the door and pays when the cash desk is
 * tapped. With the guest served the level ends in the results (game state 9), the rating is
 * written into the slot, and OK leads to the map, whose Play opens the next level's shop with its
 * info dialog, where the money is too little to buy, and that level with its story panel.
 */
public class LevelResultsTest
{
	@Test
	public void guestServedLevelRatedThenNextLevelShopAndStory() throws Exception
	{
		toLevelAfterTutorial();
		serveGuest();
		assertTrue("results", GameHost.waitFor("gameState", 9, 20000));
		assertEquals("the guest was served", 1, GameHost.number("bitPos"));
		assertTrue("score", GameHost.number("counter") > 0);
		Thread.sleep(500);
		int[] stats = ((int[][]) GameHost.get("GameCanvas", "playerStats"))[GameHost.number("currentLevel3")];
		assertEquals("two stars for a score under the good mark", 2, stats[322]);
		assertEquals("next level open", 1, stats[323]);
		GameHost.tap(400, 450); // OK
		assertTrue("loading", GameHost.waitForScreen(4, 5000));
		assertEquals(13, GameHost.number("gameMode"));
		assertTrue("world map", GameHost.leaveLoading(13));

		// The next level (its data introduces an item) opens the shop's info dialog over the
		// guided visit; its OK button closes it.
		Thread.sleep(500);
		ShopTest.toGuidedShop();
		assertEquals("level 2", 1, GameHost.number("currentLevel4"));
		assertTrue("info dialog", GameHost.waitFor("extraFlag", 1, 5000) && GameHost.number("hasTargetY") == 1);
		GameHost.tap(400, 420); // OK (/6 table 10)
		assertTrue("info dialog closed", GameHost.waitFor("hasTargetY", 0, 2000));

		// The guided visit to its buy step: the money of one level is short of the first seat's
		// 200, so the buy button is refused.
		int money = GameHost.number("money");
		assertTrue(money > 0 && money < 200);
		ShopTest.toBuyStep();
		GameHost.tap(440, 398); // buy
		Thread.sleep(300);
		assertEquals("not enough money: no price dialog", Boolean.FALSE, GameHost.get("Unit", "menuOpen"));
		assertEquals("the visit waits at the buy step", 6, GameHost.number("phase"));
		assertEquals(money, GameHost.number("money"));

		// Skip, the shop's Play: the level opens with its story panel, closed by its button.
		GameHost.tap(697, 453);
		assertTrue("shop", GameHost.waitForScreen(41, 3000));
		GameHost.tap(400, 450);
		assertTrue(GameHost.waitForScreen(4, 3000));
		assertTrue("level 2", GameHost.leaveLoading(43));
		assertTrue("story panel", GameHost.waitFor("gameState", 3, 5000) && GameHost.waitFor("gameOver", 1, 5000));
		GameHost.tap(400, 420); // its button (/6 table 10)
		assertTrue("story closed", GameHost.waitFor("gameOver", 0, 3000));
	}

	/** Boot, quick start, the tutorial's first hint, then its skip button: level 43 in normal mode. */
	static void toLevelAfterTutorial() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.tap(400, 260); // quick start
		assertTrue(GameHost.waitForScreen(4, 5000));
		assertTrue("tutorial", GameHost.leaveLoading(44));
		assertTrue(GameHost.waitFor("phase", 1, 15000));
		GameHost.tap(400, 420);
		assertTrue(GameHost.waitFor("phase", 2, 5000));
		GameHost.tap(697, 453); // skip
		assertTrue("level", GameHost.waitForScreen(43, 5000));
		assertEquals("tutorial done in the slot", 1, ((int[][]) GameHost.get("GameCanvas", "playerStats"))[0][357]);
		assertTrue("playing", GameHost.waitFor("gameState", 5, 20000));
	}

	/**
	 * As toLevelAfterTutorial, until the level's first guest has come in (the level's guest
	 * sprites are loaded; a test may then set the level number or the score).
	 */
	static void toLevelWithGuest() throws Exception
	{
		toLevelAfterTutorial();
		for (long end = System.currentTimeMillis() + 30000; GameHost.number("shotCount") == 0; Thread.sleep(50))
		{
			assertTrue("a guest comes in", System.currentTimeMillis() < end);
		}
	}

	/**
	 * Serves the level's first guest by touch. After a skip at the tutorial's second hint the
	 * game keeps that hint's rule, so the guest wants station A, which serves without a
	 * mini-game. Presses land a few pixels off the units' centres (their touch boxes are the
	 * placeholder frames: guests 60x60, stations and the desk 80x80).
	 */
	static void serveGuest() throws Exception
	{
		Object guest = LevelTest.waitForGuest(30000);
		assertTrue("a guest waits", guest != null);
		assertEquals("station A", 5, field(guest, "mode"));
		dragGuest(guest, 640, 120);
		assertEquals("seated at the station", 130, field(guest, "posY"));
		GameHost.tap(652, 108); // the station: the cook walks there and serves
		for (long end = System.currentTimeMillis() + 20000; !(field(guest, "faction").equals(11) && field(guest, "action").equals(7)); Thread.sleep(100))
		{
			assertTrue("the guest queues to pay", System.currentTimeMillis() < end);
		}
		GameHost.tap(728, 190); // the cash desk
	}

	/**
	 * Presses a guest 10 px above its centre (guests in the waiting slots stand 40 px apart, and
	 * their boxes overlap sideways) and drops it a few px off the station at x, y.
	 */
	static void dragGuest(Object guest, int x, int y) throws Exception
	{
		drag((Integer) field(guest, "posX"), (Integer) field(guest, "posY") - 10, x + 18, y + 4);
	}

	static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Object o, String name, Object value) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** Press, move in steps, release: a finger dragging a unit. */
	static void drag(int x0, int y0, int x1, int y1) throws Exception
	{
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		d.pointerPressed(x0, y0);
		Thread.sleep(300);
		for (int i = 1; i <= 10; i++)
		{
			d.pointerDragged(x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
			Thread.sleep(60);
		}
		Thread.sleep(100);
		d.pointerReleased(x1, y1);
		Thread.sleep(300);
	}
}
