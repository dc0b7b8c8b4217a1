import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the real MIDlet boots through loading to the sound question, the title and the main menu. */
public class StartTest
{
	@Test
	public void bootReachesTheMainMenuByTouch() throws Exception
	{
		GameHost.start();
		assertTrue("sound question", GameHost.waitForScreen(3, 60000));
		GameHost.tap(300, 300);
		assertTrue("title", GameHost.waitForScreen(5, 5000));
		GameHost.tap(400, 240);
		assertTrue("main menu", GameHost.waitForScreen(6, 5000));
	}
}
