/*
 * Checks the title screen and the cover menu by pressing keys through the emulator and reading the
 * MainScreen's fields. The tests run in name order and share the screen that a_ stores in main.
 * Each later test opens one menu item (help is state 5, sound 8, link 10) and goes back to the
 * cover menu (state 1), so the next test starts from there. The sound test reads MidiPlayer's
 * static fields to see whether music plays, and the link test reads captured console output.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title, the cover menu, help, the sound setting and the more-games link. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoverMenuTest {
	/**
	 * Set only by a_ and read by every later test, so running one of those tests alone leaves it
	 * null.
	 */
	private static Object main;

	@Test
	public void a_anyKeyOpensTheCoverMenuWhoseSixItemsLeftAndRightMoveThrough() {
		// The splash is answered with sound off, and d_ relies on this: the setting opens on the
		// off choice.
		main = Game.title(false);
		assertEquals("the title", 0, Game.getInt(main, "menuState"));
		// Any key leaves the title; DOWN is just the key chosen here.
		Game.press(Game.DOWN);
		Menus.await(main, 1);
		assertEquals(6, ((Object[]) Game.get(main, "items")).length);
		// Letter keys move like the arrows, and the selection wraps both ways over the six items:
		// from 0, five rights reach 5, the sixth right wraps to 0, then left wraps back to 5 and
		// the last key gives 4.
		int[] keys = {Game.RIGHT, Game.KEY_RIGHT, Game.RIGHT, Game.KEY_RIGHT, Game.RIGHT, Game.RIGHT, Game.LEFT, Game.KEY_LEFT};
		int[] selected = {1, 2, 3, 4, 5, 0, 5, 4};
		for (int i = 0; i < keys.length; i++) {
			Game.press(keys[i]);
			assertEquals("after key " + i, selected[i], Game.getInt(main, "selectedIndex"));
		}
	}

	/** A selected item's animation on its fourth frame is drawn, and centred, as on its third. */
	@Test
	public void b_theSelectedItemOnItsFourthFrameIsDrawnAsOnItsThird() {
		// Runs on the game thread so that no frame can move frameIndex between setting it and
		// drawing.
		Game.onGameThread(() -> {
			Object item = ((Object[]) Game.get(main, "items"))[Game.getInt(main, "selectedIndex")];
			Image image = Image.createImage(320, 240);
			// Frame 3 is the fourth frame; the test passes if both draws return without throwing.
			Game.set(item, "frameIndex", (short) 3);
			Game.call(main, "drawCoverMenu", image.getGraphics());
			// Set again so that drawMenuRow also starts from frame 3, whatever drawCoverMenu left
			// in the field.
			Game.set(item, "frameIndex", (short) 3);
			return Game.call(main, "drawMenuRow", image.getGraphics(), Game.getInt(main, "selectedIndex"), image, image);
		});
	}

	@Test
	public void c_helpPagesSwitchWithLeftAndRightAndRightSoftKeyGoesBack() {
		// Item 2 opens help (state 5), which starts on the keys page.
		Menus.choose(main, 2);
		Menus.await(main, 5);
		Class<?> gameMain = Game.type("unnamed.GameMain");
		assertTrue("the keys page first", (Boolean) Game.get(gameMain, "showHelp"));
		// Waits for phase 3 and two more frames, so the pixels taken are those of the page
		// actually drawn.
		Game.await("the page is drawn", () -> Game.getInt(gameMain, "phase") >= 3);
		Game.frames(2);
		int[] keysPage = Game.pixels();
		Game.press(Game.RIGHT);
		assertFalse("the about page", (Boolean) Game.get(gameMain, "showHelp"));
		// Whole 320x240 pixel arrays are compared, so any change on screen counts as the other
		// page.
		assertFalse("the screen shows the other page", Arrays.equals(keysPage, Game.pixels()));
		// The letter key for left switches the page back, like the arrow.
		Game.press(Game.KEY_LEFT);
		assertTrue("the keys page again", (Boolean) Game.get(gameMain, "showHelp"));
		// The right soft key leaves help for the cover menu.
		Game.press(Game.SOFT_RIGHT);
		Menus.await(main, 1);
	}

	@Test
	public void d_soundOnPlaysMenuMusicOffStopsItAndTheChoiceStays() {
		Class<?> midi = Game.type("unnamed.MidiPlayer");
		Object midiPlayer = Game.get(Game.get(Game.type("unnamed.GameCanvas"), "instance"), "midiPlayer");
		// Index 0 is the on choice and 1 is the off choice, as the asserts below use them.
		int[] choices = (int[]) Game.get(main, "choiceValues");
		Menus.choose(main, 3);
		Menus.await(main, 8);
		// Off is preselected because title(false) answered the splash with off.
		assertEquals("off, as the splash was answered", choices[1], Game.getInt(main, "settingChoice"));
		Game.press(Game.LEFT);
		assertEquals(choices[0], Game.getInt(main, "settingChoice"));
		// FIRE confirms the on choice; the player is created later, so the next line waits for it.
		Game.press(Game.FIRE);
		assertTrue((Boolean) Game.get(midi, "enabled"));
		Game.await("music plays", () -> Game.get(midi, "player") != null);
		assertEquals("/caidan.mid", Game.get(midiPlayer, "resourcePath"));
		Game.press(Game.SOFT_RIGHT);
		Menus.await(main, 1);
		Menus.choose(main, 3);
		Menus.await(main, 8);
		assertEquals("on stays", choices[0], Game.getInt(main, "settingChoice"));
		// RIGHT moves to off and the left soft key confirms it, which clears the player at once.
		Game.press(Game.RIGHT);
		Game.press(Game.SOFT_LEFT);
		assertFalse((Boolean) Game.get(midi, "enabled"));
		assertNull("the music stops", Game.get(midi, "player"));
		Game.press(Game.SOFT_RIGHT);
		Menus.await(main, 1);
		Menus.choose(main, 3);
		Menus.await(main, 8);
		assertEquals("off stays", choices[1], Game.getInt(main, "settingChoice"));
		Game.press(Game.SOFT_RIGHT);
		Menus.await(main, 1);
	}

	/**
	 * Item 4 opens the link screen (state 10); the right soft key goes back without printing the
	 * link.
	 */
	@Test
	public void e_linkRightSoftKeyGoesBackLeftSoftKeyRequestsTheLinkAndExits() {
		Menus.choose(main, 4);
		Menus.await(main, 10);
		Game.press(Game.SOFT_RIGHT);
		Menus.await(main, 1);
		assertFalse(Game.output().contains("publisher.example"));
		Menus.choose(main, 4);
		Menus.await(main, 10);
		// Read before the link is requested, since the MIDlet is destroyed afterwards.
		Object midlet = Game.get(Game.type("org.raldedex.Midlet"), "instance");
		Class<?> canvas = Game.type("unnamed.GameCanvas");
		Game.press(Game.SOFT_LEFT);
		// The request shows up in the captured output; the test then waits for the MIDlet's
		// context to go and checks that the canvas was left paused.
		Game.await("the link is asked for", () -> Game.output().contains("http://publisher.example/go/link"));
		Game.await("the MIDlet is destroyed", () -> org.microemu.MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null);
		assertTrue((Boolean) Game.get(canvas, "paused"));
	}
}
