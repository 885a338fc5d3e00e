/*
 * Runs a splash sequence on a 320x240 surface in two states. State 0 shows a title and counts
 * timer up to 25; after that a prompt appears, and one of two keys chooses whether music plays.
 * Either key moves to state 1 with timer reset. State 1 plays a timed logo animation from lazily
 * loaded images, then releases them and switches to MainScreen.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends BaseScreen {
	private int timer = 0;
	int offsetA;
	int offsetB;
	int offsetC;
	private int state;
	Image[] frames;

	public SplashScreen() {
		offsetA = 0;
		offsetB = 1;
		offsetC = 2;
		state = 0;
		// Slot 0 is never loaded; drawScreen fills slots 1 to 16.
		frames = new Image[17];
	}

	protected void renderScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 320, 240);
		this.updateScreen(graphics);
	}

	void updateScreen(Graphics graphics) {
		// Input is checked only while timer equals 25, which in state 0 means after the prompt
		// appears.
		if (timer == 25) {
			if (this.isJustPressed(131072)) {
				MidiPlayer.enabled = true;
				GameCanvas.instance.midiPlayer.play("/sjm.mid");
				state = 1;
				timer = 0;
			} else if (this.isJustPressed(65536)) {
				MidiPlayer.enabled = false;
				state = 1;
				timer = 0;
			}
		}

		this.drawScreen(graphics);
	}

	public void drawScreen(Graphics graphics) {
		// Images load on the first draw and are named /01.png to /016.png; a failed load is
		// printed and leaves that slot null.
		if (frames[1] == null) {
			for (int i = 1; i < this.frames.length; ++i) {
				try {
					this.frames[i] = Image.createImage("/0" + i + ".png");
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		// Fixed shifts that move the logo pieces to the right.
		int offset0 = 32, offset1 = 44;
		switch (this.state) {
			case 0:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 320, 240);
				graphics.drawImage(this.frames[16], 160, 10, Graphics.TOP | Graphics.HCENTER);
				graphics.drawImage(this.frames[2], 160, this.frames[16].getHeight() + 30, Graphics.TOP | Graphics.HCENTER);
				if (this.timer == 25) {
					graphics.drawImage(this.frames[10], 160, 240 - this.frames[10].getHeight(), Graphics.TOP | Graphics.HCENTER);
				} else {
					// timer stops at 25, so the prompt stays drawn from then on.
					++this.timer;
				}
				break;
			case 1:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 320, 240);
				// Phases by timer: 0-14 a still logo, 15-29 cycling pieces, 30-54 the final
				// layout, and from 55 the screen exits.
				if (this.timer < 15) {
					graphics.drawImage(this.frames[1], 120 - this.frames[1].getWidth() / 2 - 4 + offset1, 120 - this.frames[1].getHeight() / 2, 0);
					graphics.drawImage(this.frames[2], 10 + offset0 + offset1, 120 - this.frames[2].getHeight() / 2 + 11, 0);
					graphics.drawImage(this.frames[3], 10 + this.frames[2].getWidth() + 5 + offset0 + offset1, 120 - this.frames[2].getHeight() / 2 + 15, 0);
					graphics.drawImage(this.frames[4], 10 + this.frames[2].getWidth() + this.frames[3].getWidth() + 7 + offset0 + offset1, 120 - this.frames[2].getHeight() / 2 + 15, 0);
				} else if (this.timer >= 15 && this.timer < 30) {
					graphics.drawImage(this.frames[1], 120 - this.frames[1].getWidth() / 2 - 4 + offset1, 120 - this.frames[1].getHeight() / 2, 0);
					graphics.drawImage(this.frames[this.offsetA + 5], 9 + offset0 + offset1, 120 - this.frames[this.offsetA + 5].getHeight() / 2 + 11, 0);
					graphics.drawImage(this.frames[this.offsetB + 5], 8 + this.frames[this.offsetA + 5].getWidth() + 5 + offset0 + offset1, 120 - this.frames[this.offsetA + 5].getHeight() / 2 + 15, 0);
					graphics.drawImage(this.frames[this.offsetC + 5], 7 + this.frames[this.offsetA + 5].getWidth() + this.frames[this.offsetB + 5].getWidth() + 7 + offset0 + offset1, 120 - this.frames[this.offsetA + 5].getHeight() / 2 + 15, 0);
					// The three indexes start at 0, 1 and 2 and each advance by one mod 3, so the
					// slots always show frames 5, 6 and 7 in some rotation, the next being 1, 2,
					// 0.
					this.offsetA = (this.offsetA + 1) % 3;
					this.offsetB = (this.offsetB + 1) % 3;
					this.offsetC = (this.offsetC + 1) % 3;
				} else if (this.timer >= 30 && this.timer < 55) {
					graphics.drawImage(this.frames[1], 120 - this.frames[1].getWidth() / 2 - 4 + offset1, 120 - this.frames[1].getHeight() / 2, 0);
					graphics.drawImage(this.frames[8], 10 + offset0 + offset1, 120 - this.frames[8].getHeight() / 2 + 11, 0);
					graphics.drawImage(this.frames[2], 10 + this.frames[8].getWidth() + offset0 + offset1, 120 - this.frames[8].getHeight() / 2 + 8, 0);
					graphics.drawImage(this.frames[9], 7 + this.frames[8].getWidth() + this.frames[2].getWidth() + 7 + offset0 + offset1, 120 - this.frames[8].getHeight() / 2 + 15, 0);
				} else {
					// Images are dropped before the screen switches; nothing after this branch
					// reads frames.
					for (int k = 0; k < frames.length; ++k)
						frames[k] = null;

					frames = null;
					switchScreen(new MainScreen(0), false);
				}

				++timer;
				// stop is called on every frame from timer 38 on, not once.
				if (timer >= 38) {
					GameCanvas.instance.midiPlayer.stop();
				}
		}

	}
}
