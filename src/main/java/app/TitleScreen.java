/*
 * Shows the title logo with a blinking prompt, and any key moves to the main menu. The blink uses
 * the canvas frame time sampled in each update, toggling once more than tickMillis has passed
 * since the last toggle.
 */
package app;

import core.BitmapFont;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TitleScreen extends Board implements Screen {

	Image logo = null;
	long blinkStart, currentTime;
	boolean blinking;

	TitleScreen() {
		try {
			logo = Image.createImage("/Mahajongg .png");
		} catch (Exception e) {
			System.out.println("Title Constructor" + e.toString());

		}
		currentTime = 0L;
		blinkStart = 0L;
		blinking = true;
	}

	public final void update() {

		try {
			// A blinkStart of 0 means the timer has not started, so it starts from this frame.
			if (blinkStart == 0L) {
				blinkStart = dialogs.lastUpdateTime;
			}

			currentTime = dialogs.lastUpdateTime;

			if ((currentTime - blinkStart) > tickMillis) {
				blinking = !blinking;
				blinkStart = currentTime;
				currentTime = 0L;
			}

			// Any key still pending counts. The splash clears pendingKey when it hands over, so a
			// key pressed during the splash is not taken here.
			if (pendingKey != Board.UNSET) {
				nextScreen = Board.screenMenu;
				pendingKey = Board.UNSET;
			}

		} catch (Exception e) {
			System.out.println("Title update" + e.toString());
		}
	}

	public final void render(Graphics g) {
		 
		g.setColor(0, 0, 0);
		// The black fill clears everything outside the logo each frame.
		g.fillRect(0, 0, Board.screenWidth, Board.screenHeight);
		try {

			g.drawImage(logo ,centerX , centerY, Graphics.HCENTER | Graphics.VCENTER);
			if (blinking) {
				BitmapFont
						.drawLocalizedText(
								BitmapFont.getTranslation(13),
								Board.centerX
										- (BitmapFont
												.measureWidth(BitmapFont
														.getTranslation(13)) / 2),
								Board.screenHeight - Board.marginY,
								2, g);
			}
		} catch (Exception e) {
			System.out.println("Title Render" + e.toString());

		}

	}

	public final void reset() {
	}

}
