/*
 * Shows the scrollable help text and returns to the main menu or the in-game menu on fire or right
 * soft key. Its construction mirrors the other text page: a TextPager inset by the Board margins
 * over the inside-page image. update consumes the shared pendingKey each frame, either scrolling
 * or switching nextScreen. render adds a centred heading above the first line.
 */
package app;

import core.BitmapFont;
import core.TextPager;

import javax.microedition.lcdui.Graphics;

final class HelpScreen extends Board implements Screen {
	TextPager panel;

	String text = BitmapFont.getTranslation(16);

	HelpScreen() {
		try {

			panel = new TextPager(text, Board.marginX, Board.marginY,
					Board.screenWidth - 2 * Board.marginX, Board.screenHeight
							- 2 * Board.marginY, "", BitmapFont
							.getTranslation(9), 1);
			panel.setBackground(Board.dialogs.insidePageImage);
		} catch (Exception e) {
			System.out.println("Help constructor:" + e.toString());
		}
	}

	public final void update() {
		if (Board.pendingKey == Board.cmdUp)
			panel.scrollUp();

		else if (Board.pendingKey == Board.cmdDown)
			panel.scrollDown();

		else if ((Board.pendingKey == Board.cmdFire
				|| Board.pendingKey == Board.cmdSoftRight)) {
			if (selection == Board.screenMenu) {

				nextScreen = Board.screenMenu;
				dialogs.menu.reset(dialogs.mainMenuItems,
						dialogs.insidePageImage, BitmapFont.getTranslation(10),
						"");
				// Index 1 of the main list holds the same translation as this page's heading, so
				// the cursor lands back on that entry.
				dialogs.menu.selectedIndex = 1;

			} else if (selection == Board.screenGame) {

				nextScreen = Board.screenGame;
				dialogs.menu.reset(dialogs.subMenuItems,
						dialogs.insidePageImage, BitmapFont.getTranslation(10),
						"");
				dialogs.menu.selectedIndex = 1;

			}
		}
		// Clearing here also drops any key that no branch handled.
		Board.pendingKey = Board.UNSET;
	}

	public final void render(Graphics g) {
		try {
			panel.paint(g);
			if (panel.firstLine == 0)
				BitmapFont.drawLocalizedText(BitmapFont.getTranslation(1),
						centerX - (BitmapFont.measureWidth(BitmapFont
								.getTranslation(1)) / 2), 10,
						1, g);

		} catch (Exception e) {
			System.out.println("Help render" + e.toString());

		}

	}

	public final void reset() {
	}

}
