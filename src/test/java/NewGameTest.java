/*
 * Drives the main menu's new-game flow by touch through GameHost and checks the result in
 * GameCanvas fields read by reflection. The first test finds the first unnamed slot, types a name
 * and corrects it with backspace, then checks the slot's name, the current slot and the game mode
 * once the map opens. The second test checks that an empty or taken name keeps name entry open and
 * that a name stops at ten letters. Each test ends back on the main menu (6), where the class
 * setup put it, so they can run in either order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game from the main menu, name entry (35) into a free slot, then the world map (13). */
public class NewGameTest
{
	@BeforeClass
	public static void toMainMenu() throws Exception
	{
		GameHost.toMainMenu();
	}

	@Test
	public void typedNameGoesIntoAFreeSlotAndOpensTheMap() throws Exception
	{
		// The first empty name is the slot the new game should take; it is found before the tap so
		// the new name is not counted.
		int free = 0;
		while (names()[free].length() > 0)
		{
			free++;
		}
		GameHost.tap(400, 200); // new game
		assertTrue("name entry", GameHost.waitForScreen(35, 3000));
		type("SAMX");
		GameHost.tap(740, 60); // backspace
		assertEquals("SAM", get("currentDialogue"));
		GameHost.tap(700, 420); // start
		assertTrue("world map", GameHost.waitForScreen(13, 5000));
		assertEquals("SAM", names()[free]);
		assertEquals("the game is played in that slot", Integer.valueOf(free), get("currentLevel3"));
		assertEquals("a normal game, not an extra mode", Integer.valueOf(-1), get("gameMode2"));
		toMenuFromMap();
	}

	@Test
	public void emptyNameCannotStartAndATakenNameWarns() throws Exception
	{
		GameHost.tap(400, 200);
		assertTrue(GameHost.waitForScreen(35, 3000));
		GameHost.tap(700, 420); // start with no name
		Thread.sleep(300);
		assertEquals("an empty name cannot start", 35, GameHost.screen());
		// The second test names its own slot here, so the taken-name check below does not depend
		// on the other test.
		type("ABCDEFGHIJK"); // 11 letters
		assertEquals("at most 10 letters", "ABCDEFGHIJ", get("currentDialogue"));
		GameHost.tap(700, 420);
		assertTrue(GameHost.waitForScreen(13, 5000));
		toMenuFromMap();
		GameHost.tap(400, 200);
		assertTrue(GameHost.waitForScreen(35, 3000));
		type("ABCDEFGHIJ");
		Thread.sleep(200);
		assertEquals("duplicate-name warning", Boolean.TRUE, get("isAnimating"));
		GameHost.tap(700, 420);
		Thread.sleep(300);
		assertEquals("a taken name cannot start", 35, GameHost.screen());
		GameHost.tap(740, 60);
		Thread.sleep(200);
		assertEquals("warning gone once the name differs", Boolean.FALSE, get("isAnimating"));
		GameHost.tap(60, 420); // back
		assertTrue(GameHost.waitForScreen(6, 3000));
	}

	private static void type(String name) throws Exception
	{
		for (int k = 0; k < name.length(); k++)
		{
			// The keys are laid out ten per row from (130, 250), 60 pixels apart: 'S' is 18,
			// column 8 of row 1, a tap at (610, 310).
			int i = name.charAt(k) - 'A';
			GameHost.tap(130 + i % 10 * 60, 250 + i / 10 * 60);
		}
	}

	/** Pages through the new game's first-time hint, then the map's Back. */
	private static void toMenuFromMap() throws Exception
	{
		// Taps on while the hint shows, for at most 20 pages, before the map's Back can be used.
		for (int i = 0; i < 20 && Boolean.TRUE.equals(get("hideOverlay")); i++)
		{
			Thread.sleep(500);
			GameHost.tap(400, 340);
		}
		GameHost.tap(70, 35);
		assertTrue("back to the main menu", GameHost.waitForScreen(6, 5000));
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
