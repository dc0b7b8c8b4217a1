import org.junit.Test;

/** The real MIDlet boots through loading to the sound question, the title and the main menu. */
public class StartTest
{
	@Test
	public void bootReachesTheMainMenuByTouch() throws Exception
	{
		GameHost.toMainMenu();
	}
}
