/*
 * Runs the main menu and a confirmation page that share one screen: update reads pendingKey once
 * per frame and either moves or picks in the shared dialogs.menu or, while showingInfo is set,
 * leaves or goes back to the screen recorded in selection. render draws whichever of the two views
 * is active. Other screens open the page by setting showingInfo and selection before switching
 * here, so selection names the screen the page was opened from.
 */
package app;

import javax.microedition.lcdui.Graphics;

/**
 * Main menu screen; while showingInfo is set it shows a confirmation page
 * whose left soft key leaves the current game or exits.
 */
final class MainMenuScreen extends Board implements Screen {

	boolean showingInfo = false;

	MainMenuScreen() {
	}

	public final void update() {
		try {
			if (showingInfo) {
				// Soft left leaves: a room origin cancels the room's timers, a play origin
				// releases the brick game's resources, and both come back to this menu at its
				// first item; any other origin, including the menu itself, exits the MIDlet.
				if (pendingKey == cmdSoftLeft) {
					if(selection == screenRoom) { 
						((RoomScene) screens[screenRoom]).cancelTimers();
						showingInfo = false;
		    			selection = screenMenu;
						nextScreen = Board.screenMenu;
						dialogs.menu.reset(dialogs.mainMenuItems, dialogs.insidePageImage, core.BitmapFont.getTranslation(10), "");
						dialogs.menu.scrollOffset = 0;
						dialogs.menu.selectedIndex = 0;
		    		}
					else if(selection == screenPlay) { 
						((BrickBreakingScreen)screens[screenPlay]).releaseResources();
						showingInfo = false;
		    			selection = screenMenu;
						nextScreen = Board.screenMenu;
						dialogs.menu.reset(dialogs.mainMenuItems, dialogs.insidePageImage, core.BitmapFont.getTranslation(10), "");
						dialogs.menu.scrollOffset = 0;
						dialogs.menu.selectedIndex = 0;
		    		}
					else
						midlet.exit(true);
				} else if (pendingKey == cmdSoftRight) {
					showingInfo = false;
					if(selection == screenRoom) {
		    			selection = screenMenu;
						nextScreen = screenRoom;
		    		}
		    		else if( selection == screenPlay ) {
		    			selection = screenMenu;
						nextScreen = screenPlay;
		    		} else if(selection==screenMenu) {
		    			selection = screenMenu;
						nextScreen = screenMenu;
						dialogs.menu.reset(dialogs.mainMenuItems, dialogs.insidePageImage, core.BitmapFont.getTranslation(10), "");
		    		}
				}
			} else {
				// Menu navigation
				if (pendingKey == cmdUp || pendingKey == key2)
					dialogs.menu.moveUp();
				if (pendingKey == cmdDown || pendingKey == key8)
					dialogs.menu.moveDown();
	
				// Fire, soft left and 5 all pick the highlighted item; items 1 to 3 scroll their
				// text screen back to its first line before switching, and item 4 opens the
				// confirmation page with the menu as origin, so its soft left exits.
				if (pendingKey == cmdFire || pendingKey == cmdSoftLeft || pendingKey == key5) {
					switch (dialogs.menu.getSelectedIndex()) {
					case 0:
						selection = screenMenu;
						nextScreen = Board.screenLayouts;
						dialogs.menu.reset(dialogs.infoItems, dialogs.insidePageImage, core.BitmapFont.getTranslation(10), core.BitmapFont.getTranslation(9));
						// The layout list gets back the scroll offset and selection kept in
						// pendingAction and pendingState, the same values RoomScene restores when
						// it returns there.
						dialogs.menu.scrollOffset = pendingAction;
						dialogs.menu.selectedIndex = pendingState;
						break;
					case 1:
						selection = screenMenu;
						((HelpScreen)screens[screenHelp]).panel.firstLine = 0;
						nextScreen = Board.screenHelp;
						break;
					case 2:
						selection = screenMenu;
						((AboutScreen)screens[screenControls]).panel.firstLine = 0;
						nextScreen = Board.screenControls;
						break;
					case 3:
						selection = screenMenu;
						((AboutScreen2)screens[screenAbout]).view.firstLine = 0;
						nextScreen = Board.screenAbout;
						break;
					case 4:
						selection = screenMenu;
						showingInfo = true;
						break;
					}
				} 
			}
			// Clearing the key makes each press act once, since update runs every frame.
			pendingKey = UNSET;
		} catch (Exception ex) {
			System.out.println("Main Menu update"+ex.toString());
		}
	}

	public final void render(Graphics gc) {
		try {
		if (showingInfo) {
			gc.drawImage(dialogs.insidePageImage, Board.centerX, Board.centerY, Graphics.VCENTER
					| Graphics.HCENTER);
			// Text is centred by subtracting half its measured width from centerX.
			core.BitmapFont.drawLocalizedText(core.BitmapFont.getTranslation(11), Board.centerX
					- core.BitmapFont.measureWidth(core.BitmapFont.getTranslation(11)) / 2, Board.centerY,
					1, gc);

			core.BitmapFont.drawLocalizedText(core.BitmapFont.getTranslation(24), Board.marginX, Board.screenHeight
					- Board.marginY, 2,
					gc);
			// The right label is right-aligned: with a screen width of 240, a margin of 5 and a
			// label 30 wide it starts at x = 205.
			core.BitmapFont.drawLocalizedText(core.BitmapFont.getTranslation(25), Board.screenWidth
					- Board.marginX - core.BitmapFont.measureWidth(core.BitmapFont.getTranslation(25)),
					Board.screenHeight - Board.marginY,
					2, gc);
		} else {
			dialogs.menu.paint(gc);
		}
		
		} catch (Exception ex) {
			System.out.println("Main menu Render"+ex.toString());
		}
	}

	public final void reset() {
	}
}
