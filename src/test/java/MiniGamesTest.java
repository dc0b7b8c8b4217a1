import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Mini-games 7, 8 and 9 played by touch in a level whose data hold their stations (timed
 * mode; the level number is set to 20 while the level loads). A guest's wishes are random, so the
 * waiting guest is given the wanted station's list entry by reflection; then it is dragged to the
 * station, the station tapped, and the mini-game played: 7 (drag the row that holds 0 into the
 * box) and 9 (left and right in the shown order, confirm) to a win, 8 (the arrows, confirm) to a
 * loss on an entry beside the marked one. The guest's pose tells the result: 0 won, 2 lost.
 */
public class MiniGamesTest
{
	@Test
	public void miniGamesWonAndLost() throws Exception
	{
		LevelTest.toTimedLevelLoading();
		GameHost.set("currentLevel4", 20);
		assertTrue("level", GameHost.leaveLoading(43));
		assertTrue("playing", GameHost.waitFor("gameState", 5, 20000));

		assertEquals("won", 0, play(7, true));
		assertEquals("lost", 2, play(8, false));
		assertEquals("won", 0, play(9, true));
	}

	/** Gives a waiting guest the wish of the station in unit state {@code stage}, serves it there and plays; returns the guest's pose. */
	private static int play(int stage, boolean win) throws Exception
	{
		Object station = null;
		Object guest = null;
		for (long end = System.currentTimeMillis() + 30000; guest == null; Thread.sleep(100))
		{
			assertTrue("a guest waits and the station is free", System.currentTimeMillis() < end);
			for (Object u = ((Object[]) GameHost.get("Unit", "units"))[1]; u != null; u = f(u, "nextUnit"))
			{
				if (f(u, "state").equals(stage) && f(u, "faction").equals(0))
				{
					station = u;
				}
				else if (f(u, "state").equals(2) && f(u, "faction").equals(3) && f(u, "action").equals(1))
				{
					guest = u;
				}
			}
			guest = station != null && f(station, "linkedUnit") == null ? guest : null;
		}
		int[] list = (int[]) GameHost.get("Unit", "listEntries");
		int entry = -1;
		for (int i = list.length / 5 - 1; i >= 0; i--)
		{
			if (list[i * 5] == stage - 5 && (list[i * 5 + 2] == 1 || stage == 9))
			{
				entry = i;
			}
		}
		assertTrue("a list entry with a mini-game at station " + stage, entry >= 0);
		LevelResultsTest.set(guest, "lastTileX", entry);
		LevelResultsTest.set(guest, "subtype", list[entry * 5 + 2]);
		LevelResultsTest.set(guest, "idle", Boolean.TRUE);
		Method mode = guest.getClass().getDeclaredMethod("setMode", int.class);
		mode.setAccessible(true);
		mode.invoke(guest, stage);

		int x = ((Integer) f(station, "posX")).intValue();
		int y = ((Integer) f(station, "posY")).intValue();
		LevelResultsTest.dragGuest(guest, x, y);
		GameHost.tap(x + 12, y - 12); // the station: the cook walks there
		assertTrue("mini-game " + stage, GameHost.waitFor("dialogActive", 1, 15000));
		assertEquals(stage, GameHost.number("audioLoopCount"));
		Thread.sleep(800);
		if (stage == 7)
		{
			LevelResultsTest.drag(646, 95 + 70 * GameHost.number("audioFadeTimer"), 480, 300);
		}
		else if (stage == 8)
		{
			DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
			int target = win ? GameHost.number("optionCount") : (GameHost.number("optionCount") + 1) % 5;
			for (int k = 0; k < 30 && GameHost.number("listCursor") != target; k++)
			{
				// A held arrow moves the cursor one entry a frame.
				int cursor = GameHost.number("listCursor");
				int arrowY = cursor < target ? 155 : 300;
				d.pointerPressed(650, arrowY);
				for (long end = System.currentTimeMillis() + 600; System.currentTimeMillis() < end && GameHost.number("listCursor") == cursor; Thread.sleep(1))
				{
				}
				for (long end = System.currentTimeMillis() + 600; System.currentTimeMillis() < end && GameHost.number("listCursor") != target
						&& (GameHost.number("listCursor") < target) == (cursor < target); Thread.sleep(1))
				{
				}
				d.pointerReleased(650, arrowY);
				Thread.sleep(200);
			}
			GameHost.tap(400, 426);
		}
		else
		{
			int[] order = (int[]) GameHost.get("GameCanvas", "eventQueue");
			for (int k = 0; k < order.length; k++)
			{
				GameHost.tap(order[k] == 0 ? 278 : 521, 294); // left or right
				Thread.sleep(150);
			}
			GameHost.tap(400, 426);
		}
		assertTrue("mini-game over", GameHost.waitFor("dialogActive", 0, 6000));
		return ((Integer) f(guest, "dragOffset")).intValue();
	}

	private static Object f(Object o, String name) throws Exception
	{
		return LevelResultsTest.field(o, name);
	}
}
