import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 3: options screens 8 and 14 from the main menu; vibration and volume kept in the settings record. */
public class OptionsTest
{
	@Test
	public void togglesAndSettingsRecordSurviveARestart() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.tap(740, 420); // options icon
		assertTrue("options", GameHost.waitForScreen(8, 2000));
		GameHost.tap(400, 150); // sound effects
		GameHost.tap(400, 210); // music
		GameHost.tap(400, 270); // vibration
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
		GameHost.tap(60, 420);
		assertTrue("back to page 1", GameHost.waitForScreen(8, 2000));
		GameHost.tap(60, 420);
		assertTrue("page 1 back to the main menu", GameHost.waitForScreen(6, 2000));

		// A restart reads the settings record through the game's own loadSettings.
		set("hintShown", Boolean.FALSE);
		set("currentLevel2", Integer.valueOf(-1));
		call("loadSettings");
		assertEquals("vibration kept", Boolean.TRUE, get("hintShown"));
		assertEquals("volume kept", Integer.valueOf(100), get("currentLevel2"));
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
