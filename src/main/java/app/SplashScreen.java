/*
 * Shows a logo and a progress bar for a fixed count of frames, while palette setup runs at two
 * points along it. update adds 5 per frame up to 70. At 10 it extracts pickColors from an
 * off-screen buffer and at 30 it builds the palette. At 70 it exits if either result is missing,
 * and otherwise moves to the title screen.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashScreen extends Board implements Screen {
	int progress;
	Image logo = null;
	Image buffer = null;

	SplashScreen() {
		try {
			logo = Image.createImage("/iglogo1.png");
			buffer = Image.createImage(screenWidth, screenHeight);
		} catch (Exception e) {
			System.out.println("Splash" + e.toString());
		}

	}

	public final void update() {
		try {
			// 70 is reached after 14 frames of +5, when the 70-pixel bar is full.
			if (progress == 70) {
				if (pickColors == null || palette == null) {
					midlet.exit(true);
					return;
				}

				nextScreen = Board.screenTitle;
				pendingKey = UNSET;
				logo = null;
			} else if (progress < 70) {
				progress += 5;
			}

			if (progress == 10) {
				pickColors = extractPalette(buffer, pickColorCount,
						colorStep);
			} else if (progress == 30) {
				initPalette();
			}

		} catch (Exception e) {
			System.out.println("Splash update" + e.toString());
		}
	}

	public final void render(Graphics g) {
		try {
			g.setColor(0, 0, 0);

			g.fillRect(0, 0, screenWidth, screenHeight);
			// The logo shows while setup is pending or has succeeded; once setup has failed past
			// 30, the buffer is shown instead.
			if (!(pickColors == null || palette == null) || progress <= 30)
				g.drawImage(logo, centerX, centerY, Graphics.HCENTER
						| Graphics.VCENTER);
			else
				g.drawImage(buffer, centerX, centerY, Graphics.HCENTER
						| Graphics.VCENTER);
			g.setColor(0xFF0000);
			g.drawRect(centerX - 35, centerY+35, 70, 10);
			g.fillRect(centerX - 35, centerY+35, progress, 10);
		} catch (Exception e) {
			System.out.println("Splash render" + e.toString());

		}

	}

	public final void reset() {
	}

}
