import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With all 3 slots named, new game shows "all slots used" (47); continue opens the save
 * slots (36): choose a slot, erase one through its confirm (46), an empty slot opens name entry,
 * load one into the world map.
 */
public class SaveSlotsTest
{
	@Test
	public void chooseEraseAndLoadASlot() throws Exception
	{
		GameHost.toMainMenu();
		String[] typed = { "AA", "BB", "CC" };
		for (int s = 0; s < 3; s++)
		{
			GameHost.newGame(typed[s]);
			GameHost.tap(70, 35); // map Back
			assertTrue(GameHost.waitForScreen(6, 5000));
		}
		GameHost.tap(400, 200); // new game
		assertTrue("all slots used", GameHost.waitForScreen(47, 3000));
		GameHost.tap(60, 420); // back
		assertTrue(GameHost.waitForScreen(6, 3000));

		GameHost.tap(400, 260); // continue (moved down 45 once a save exists)
		assertTrue("save slots", GameHost.waitForScreen(36, 3000));
		GameHost.tap(226, 130 + 68); // slot 1
		assertEquals(Integer.valueOf(1), get("currentLevel3"));
		GameHost.tap(500, 400); // erase
		assertTrue("erase confirm", GameHost.waitForScreen(46, 3000));
		GameHost.tap(500, 300); // no
		assertTrue(GameHost.waitForScreen(36, 3000));
		assertEquals("no keeps the slot", "BB", names()[1]);
		GameHost.tap(500, 400);
		assertTrue(GameHost.waitForScreen(46, 3000));
		GameHost.tap(300, 300); // yes
		assertTrue(GameHost.waitForScreen(36, 3000));
		assertEquals("slot 1 erased", "", names()[1]);
		assertEquals("the others kept", "AA", names()[0]);
		assertEquals("CC", names()[2]);

		GameHost.tap(226, 130 + 68); // the empty slot
		assertTrue("an empty slot opens name entry", GameHost.waitForScreen(35, 3000));
		GameHost.tap(60, 420); // back
		assertTrue(GameHost.waitForScreen(36, 3000));
		GameHost.tap(226, 130 + 136); // slot 2
		GameHost.tap(300, 400); // load
		assertTrue("world map", GameHost.waitForScreen(13, 5000));
		assertEquals(Integer.valueOf(2), get("currentLevel3"));
		assertEquals("a normal game", Integer.valueOf(-1), get("gameMode2"));
		assertEquals("slot 2 read back from its record", "CC", names()[2]);
	}

	private static String[] names() throws Exception
	{
		return (String[]) get("slotNames");
	}

	private static Object get(String field) throws Exception
	{
		return GameHost.get("GameCanvas", field);
	}
}
