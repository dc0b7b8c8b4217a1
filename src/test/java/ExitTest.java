import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's back soft key opens the exit confirm (11); yes ends the MIDlet. */
public class ExitTest
{
	@Test
	public void backOnTheMainMenuAsksThenExits() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.tap(780, 460); // bottom-right corner = back soft key
		assertTrue("exit confirm", GameHost.waitForScreen(11, 3000));
		GameHost.tap(500, 300); // no
		assertTrue("no returns to the main menu", GameHost.waitForScreen(6, 3000));
		GameHost.tap(780, 460);
		assertTrue(GameHost.waitForScreen(11, 3000));
		GameHost.tap(300, 300); // yes
		long end = System.currentTimeMillis() + 3000;
		while (GameHost.running() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		assertFalse("the game loop ended", GameHost.running());
		Thread.sleep(500);
		Object current = MIDletBridge.getCurrentMIDlet(); // the host's launcher once the game is destroyed
		assertFalse("the MIDlet destroyed", current != null && current.getClass().getName().equals("GameMidlet"));
	}
}
