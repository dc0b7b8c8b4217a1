import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The world map (13) reached by a new game: first-time hint, drag and fling between the two
 * pages, a locked region, the stats panel with its medals, zoom into region 0, a cleared level
 * chosen again by its icon.
 */
public class WorldMapTest
{
	@Test
	public void newGameMapScrollsZoomsAndPlaysTheTutorial() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.tap(400, 200);
		assertTrue("name entry", GameHost.waitForScreen(35, 5000));
		GameHost.tap(130, 250);
		GameHost.tap(700, 420);
		assertTrue("world map", GameHost.waitForScreen(13, 5000));
		assertEquals("7 regions", 7, get("levelEntryCount"));
		// first-time hint: pages turn with its button; page 1 holds it for a second
		assertEquals(true, get("hideOverlay"));
		for (int i = 0; i < 8 && (Boolean) get("hideOverlay"); i++)
		{
			Thread.sleep(1200);
			GameHost.tap(400, 340);
		}
		assertEquals("hint closed", false, get("hideOverlay"));
		// a drag to the left flings to the second page and rests at its edge, one page back
		drag(600, 100);
		assertTrue("second page", GameHost.waitFor("scrollX", -800, 3000));
		drag(100, 600);
		assertTrue("first page", GameHost.waitFor("scrollX", 0, 3000));
		// region 1 is locked: a tap there zooms nowhere
		GameHost.tap(400, 330);
		Thread.sleep(300);
		assertEquals(0, get("animFrames2"));
		// the stats panel slides in from the right; a medal is picked; Back closes the panel only
		GameHost.tap(730, 30);
		assertTrue("panel open", GameHost.waitFor("bannerY", 100, 3000));
		GameHost.tap(550, 396);
		assertTrue("medal 2 picked", ((boolean[]) get("bombActive"))[2]);
		GameHost.tap(60, 30);
		assertTrue("panel closed", GameHost.waitFor("bannerY", 800, 3000));
		assertEquals(13, GameHost.screen());
		// with level 0 cleared (the game's own rating) and level 1 opened, zoom into region 0 and
		// choose level 0 again by its icon, pressed off its centre: it goes to the tutorial level
		LevelRatingTest.rate(0, 3);
		GameHost.tap(200, 180);
		assertTrue("zoomed", GameHost.waitFor("animFrames2", 1, 1000));
		assertTrue("level 1 revealed as the newest", GameHost.waitFor("currentLevel4", 1, 5000));
		GameHost.tap(252 - 10, 270 + 10); // level 0's icon: radius 100 left of the centre (400, 280)
		assertTrue("loading", GameHost.waitForScreen(4, 2000));
		assertEquals("the chosen level", 0, get("currentLevel4"));
		assertEquals("loading target", 44, get("gameMode"));
		assertEquals("hint seen, saved", 1, ((int[][]) get("playerStats"))[(Integer) get("currentLevel3")][392]);
		assertTrue("tutorial level", GameHost.leaveLoading(44));
	}

	private static Object get(String field) throws Exception
	{
		return GameHost.get("GameCanvas", field);
	}

	/** A quick horizontal swipe at y 240, as a finger flings the map. */
	private static void drag(int x0, int x1) throws Exception
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.pointerPressed(x0, 240);
		Thread.sleep(30);
		for (int i = 1; i <= 10; i++)
		{
			display.pointerDragged(x0 + (x1 - x0) * i / 10, 240);
			Thread.sleep(30);
		}
		display.pointerReleased(x1, 240);
	}
}
