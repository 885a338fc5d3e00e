/*
 * Walks the quit path of the cover menu. The first confirmation is cancelled with the right soft
 * key and the quit choice is fired again. The left soft key then opens the exit dialog
 * (`menuState` 11), and the right soft key there destroys the MIDlet; the test checks the MIDlet
 * context before and after, and that the canvas ends paused.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quitting asks for confirmation, shows the exit dialog, then destroys the MIDlet. */
public class QuitTest {
	@Test
	public void quitConfirmationThenExitDialogThenTheMidletIsDestroyed() {
		Object main = Menus.coverMenu(false);
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		Menus.await(main, 12);
		Game.press(Game.SOFT_RIGHT);
		// Cancelling keeps the quit item selected, so the next fire reopens the confirmation
		// (`menuState` 12).
		Menus.await(main, 1);
		Game.press(Game.FIRE);
		Menus.await(main, 12);
		MIDlet midlet = (MIDlet) Game.get(Game.type("org.raldedex.Midlet"), "instance");
		Class<?> canvas = Game.type("unnamed.GameCanvas");
		Game.press(Game.SOFT_LEFT);
		Game.await("the exit dialog", () -> Game.getInt(main, "menuState") == 11);
		assertNotNull("not destroyed yet", MIDletBridge.getMIDletContext(midlet));
		Game.press(Game.SOFT_RIGHT);
		Game.await("the MIDlet is destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null);
		assertTrue((Boolean) Game.get(canvas, "paused"));
		assertFalse("no link is asked for", Game.output().contains("publisher.example"));
	}
}
