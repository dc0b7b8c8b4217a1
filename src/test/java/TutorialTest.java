import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Quick start (main menu, no save yet) into the tutorial level 44, its hints followed by
 * touch to the end: two guests served at stations A (640,120, no mini-game), B (640,360, the
 * picture mini-game) and C (520,120), paid at the desk (720,200), the boost machine (200,400)
 * started with its item; the last hint's button opens level 43 with the tutorial recorded as done.
 * The skip button is taken in LevelResultsTest.
 */
public class TutorialTest
{
	@Test
	public void quickStartTutorialHintsToTheLevel() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.tap(400, 260); // quick start (305 shifted up 45)
		assertTrue(GameHost.waitForScreen(4, 5000));
		assertTrue("tutorial level", GameHost.leaveLoading(44));
		assertTrue("first hint once the cook has walked in", GameHost.waitFor("phase", 1, 10000));
		GameHost.tap(697, 453); // the help button is not taken at the first hint
		assertEquals(44, GameHost.screen());
		assertEquals(1, GameHost.number("phase"));
		GameHost.tap(400, 420); // the hint's button: the first guest comes
		hint(2, 5000);

		dragGuestTo(640, 120); // A, the only station the hint lets through
		hint(3, 3000);
		GameHost.tap(652, 108);
		hint(4, 15000);
		dragGuestTo(640, 360); // B
		hint(5, 3000);
		GameHost.tap(652, 348);
		hint(6, 15000);
		assertEquals("picture mini-game", 6, GameHost.number("audioLoopCount"));
		solveMiniGame();
		hint(7, 10000);
		hint(8, 30000); // the guest queues at the desk
		GameHost.tap(728, 190);
		hint(9, 20000); // paid and gone; the second guest comes

		dragGuestTo(640, 360);
		hint(10, 3000);
		GameHost.tap(210, 392); // the boost machine opens its item panel
		for (long end = System.currentTimeMillis() + 5000; unit("gaugeFill") != 56 || unit("panelLift") != unit("gaugeMax"); Thread.sleep(50))
		{
			assertTrue("item panel", System.currentTimeMillis() < end);
		}
		GameHost.tap(120, 400 - unit("panelLift")); // its item
		hint(11, 5000);
		GameHost.tap(178, 180); // the hint's button
		hint(12, 3000);
		GameHost.tap(652, 348);
		hint(13, 15000);
		solveMiniGame();
		hint(14, 10000);
		dragGuestTo(520, 120); // C
		hint(15, 3000);
		GameHost.tap(532, 108);
		hint(16, 30000);
		GameHost.tap(728, 190);
		hint(17, 20000);
		GameHost.tap(400, 420); // the last hint's button
		assertTrue("level", GameHost.waitForScreen(43, 5000));
		assertEquals("tutorial done in the slot", 1, ((int[][]) GameHost.get("GameCanvas", "playerStats"))[0][357]);
	}

	private static void hint(int phase, long millis) throws Exception
	{
		assertTrue("hint " + phase, GameHost.waitFor("phase", phase, millis));
	}

	private static int unit(String field) throws Exception
	{
		return ((Integer) GameHost.get("Unit", field)).intValue();
	}

	/** Waits until the hint's guest stands still, then drops it on the station. */
	private static void dragGuestTo(int x, int y) throws Exception
	{
		Object guest = GameHost.get("GameCanvas", "playerActor");
		for (long end = System.currentTimeMillis() + 20000; LevelResultsTest.field(guest, "action").equals(0); Thread.sleep(50))
		{
			assertTrue("the guest waits", System.currentTimeMillis() < end);
		}
		Thread.sleep(300);
		LevelResultsTest.dragGuest(guest, x, y);
	}

	/** Steps the second picture (right arrow) until it matches the first, then confirms. */
	private static void solveMiniGame() throws Exception
	{
		Thread.sleep(1000);
		for (int k = 0; k < 12 && GameHost.number("audioPanY") != GameHost.number("audioPanX"); k++)
		{
			GameHost.tap(600, 200);
			Thread.sleep(200);
		}
		Thread.sleep(300);
		GameHost.tap(400, 426); // confirm
	}
}
