package app;

import core.BitmapFont;
import core.TextPager;

import javax.microedition.lcdui.Graphics;

/**
 * Shows the about text in a scrolling pager; the fire key or the right soft key leaves the screen.
 */
final class AboutScreen2 extends Board implements Screen {

	TextPager view;

	// method for displaying About the application information.
	String title = BitmapFont.getTranslation(14);

	AboutScreen2() {
		try {
			// prepare for showing About Information.
			String drawMessage = BitmapFont.getTranslation(9);
			// The pager is inset by the margin on each side. Example: width 240 with marginX 7
			// gives 226.
			view = new TextPager(title, marginX, marginY, (screenWidth - (marginX << 1)), (screenHeight - (marginY << 1)), "", drawMessage, 0);
			view.setBackground(dialogs.insidePageImage);
		} catch (Exception e) {
			System.out.println("About image :" + e.toString());
		}
	}//AboutScreen2

	@Override
	public final void update() {
		if (pendingKey == cmdFire || pendingKey == cmdSoftRight) { //exit about
			// Returns to whichever screen selection names. Any other selection leaves nextScreen
			// as it is.
			if (selection == screenMenu) {
				nextScreen = screenMenu;
				dialogs.menu.reset(dialogs.mainMenuItems,
						dialogs.insidePageImage,
						BitmapFont.getTranslation(10),
						"");
			} else if (selection == screenGame) {
				nextScreen = screenGame;
				dialogs.menu.reset(dialogs.subMenuItems,
						dialogs.insidePageImage,
						BitmapFont.getTranslation(10),
						"");
			}
		} else if (pendingKey == cmdUp) { //scroll up
			view.scrollUp();
		} else if (pendingKey == cmdDown) { //scroll down
			view.scrollDown();
		}

		// Clears the key so that one press is handled only once.
		pendingKey = UNSET;
	}//update

	@Override
	public final void render(Graphics g) {
		try {
			// Render the text value. This may be called multiple times to render
			// successive pages.
			view.paint(g);
		} catch (Exception e) {
			System.out.println("About render : " + e.toString());
		}
	}//render

	@Override
	public final void reset() {
	}//reset
}
