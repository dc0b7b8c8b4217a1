import org.junit.Test;

/** Job 1: the real MIDlet boots through loading to the sound question, the title and the main menu. */
public class StartTest
{
	@Test
	public void bootReachesTheMainMenuByTouch() throws Exception
	{
		GameHost.toMainMenu();
	}
}
