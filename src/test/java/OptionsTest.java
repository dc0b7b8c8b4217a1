import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Options screens 8 and 14 from the main menu; the switches' effect on the clips (music on
 * channel 0, effects on channel 1); vibration and volume kept in the settings record.
 */
public class OptionsTest
{
	@Test
	public void togglesAndSettingsRecordSurviveARestart() throws Exception
	{
		GameHost.toMainMenu(); // the sound question's yes: effects and music on
		assertTrue("music on: the title's clip plays on channel 0", started(0, null));
		GameHost.tap(740, 420); // options icon
		assertTrue("options", GameHost.waitForScreen(8, 2000));
		GameHost.tap(400, 210); // music
		assertFalse("music off stops its clip", started(0, null));
		GameHost.tap(400, 150); // sound effects
		Object effect = player(1);
		GameHost.tap(400, 270); // vibration
		assertFalse("effects off: the tap's clip does not start", started(1, effect));
		assertEquals(Boolean.FALSE, get("hintsShown"));
		assertEquals(Boolean.FALSE, get("isInputLocked"));
		assertEquals(Boolean.TRUE, get("hintShown"));
		GameHost.tap(60, 420); // back
		assertTrue("back to the main menu", GameHost.waitForScreen(6, 2000));
		GameHost.tap(740, 420);
		assertTrue(GameHost.waitForScreen(8, 2000));
		GameHost.tap(400, 330); // action 88: second page
		assertTrue("options page 2", GameHost.waitForScreen(14, 2000));
		GameHost.tap(400, 150); // sound effects, under page 2's labels
		assertEquals(Boolean.TRUE, get("hintsShown"));
		assertTrue("effects on: the tap's clip plays on channel 1", started(1, effect));
		GameHost.tap(60, 420);
		assertTrue("back to page 1", GameHost.waitForScreen(8, 2000));
		GameHost.tap(60, 420);
		assertTrue("page 1 back to the main menu", GameHost.waitForScreen(6, 2000));

		// A restart reads the settings record through the game's own loadSettings. The volume is
		// the level the players' volume control reports (the host's MIDI player reports 0).
		Object volume = get("currentLevel2");
		set("hintShown", Boolean.FALSE);
		set("currentLevel2", Integer.valueOf(-1));
		call("loadSettings");
		assertEquals("vibration kept", Boolean.TRUE, get("hintShown"));
		assertEquals("volume kept", volume, get("currentLevel2"));
	}

	private static Object player(int channel) throws Exception
	{
		return ((Object[]) GameHost.get("SoundPlayer", "channelPlayers"))[channel];
	}

	/** Whether the channel comes to hold a started player other than the given one within a second. */
	private static boolean started(int channel, Object other) throws Exception
	{
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			Player p = (Player) player(channel);
			if (p != null && p != other && p.getState() == Player.STARTED)
			{
				return true;
			}
		}
		return false;
	}

	private static Object get(String field) throws Exception
	{
		return GameHost.get("GameCanvas", field);
	}

	private static Class<?> game() throws Exception
	{
		return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
	}

	private static void set(String field, Object value) throws Exception
	{
		Field f = game().getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static void call(String method) throws Exception
	{
		Method m = game().getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(null);
	}
}
