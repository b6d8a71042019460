/*
 * Shows a spinning 3D room with the session's bonus cells drawn from its shared command list, and
 * animates those cells one at a time. reset sets the camera and each cell's active flag, then
 * starts the path search timer. Each tick of that timer finds the next loaded bonus cell, copies
 * that cell's commands into commandBuffer and starts the move timer, whose 25 ms ticks slide the
 * copy between offset level 10 and the cell's floor. Both timer threads change cursor2,
 * commandBuffer and the cells' active flags while update and render read them every frame. When
 * the search runs out of cells it hands returnToMenu to Board.timer.
 */
package app;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Vector3D;

import core.Camera;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class RoomScene extends Board implements Screen {
	/**
	 * mode is compared with Board.stage and Board.phase: stage makes the bonus cells appear one by
	 * one, phase makes them disappear one by one.
	 */
	byte mode = UNSET;
	core.ModelInstance roomModel;
	FigureLayout layout = null;
	int offsetX, offsetY, offsetZ, pitch, yaw, roll, frame;
	Camera camera = null;
	Timer renderTimer = null;
	Timer moveTimer= null;
	boolean paused = false;
	int menuIndex = 0;

	/**
	 * Private command list for the cell being moved: header word, then the copied words, then the
	 * end marker; render draws it with textures[variant].
	 */
	int[] commandBuffer;
	int variant = 0;
	/**
	 * stepIndex walks odd positions of session.layoutIndices up to stepLimit; cursor2 is the
	 * current offset level of the moving cell and goal the level where its move stops.
	 */
	int stepLimit;
	int stepIndex;
	int cursor2;
	int goal;
	/**
	 * Floor, row and column of the cell being moved, cast to byte, so each must fit in a byte.
	 */
	byte cellFloor;
	byte cellRow;
	byte cellCol;

	public final void startMove() {
		moveTimer = new Timer();
		moveTimer.scheduleAtFixedRate(new TimerTask() {
			private final RoomScene room;

			{
				room = RoomScene.this;
			}

			public final void run() {
				// A dialogs pause also sets the room's own paused flag, so the room's pause menu
				// is up when the dialogs resume; until then the task skips its step and the move
				// keeps its place.
				if (room.paused || Board.dialogs.paused) {
					room.pause();
					return;
				}
				room.applyProgress(Board.tileSizeY * room.cursor2);
				// In stage mode with floor 2 the offsets applied are tileSizeY times 10, 9, ... 3
				// and the task stops when cursor2 reaches 2; in phase mode it applies 2 up to 9
				// and stops at 10.
				if (room.mode == Board.stage)
					room.cursor2--;
				else
					room.cursor2++;
				if (room.cursor2 == room.goal) {
					// A stage cell becomes active only when its move ends, so from then on render
					// draws it in its texture pass.
					if (room.mode == Board.stage)
						Board.session.cells[room.cellFloor][room.cellRow][room.cellCol].active = true;
					// Only this task ends here; the next startMove or cancelTimers, on the other
					// threads, stops moveTimer itself.
					cancel();
				}
			}

		}, 0, 25);
	}

	/**
	 * Callers must check moveTimer for null first, as startPathSearch does.
	 */
	public final void stopMove() {
		moveTimer.cancel();
		moveTimer = null;
	}

	public final void startPathSearch() {
		// Only the odd positions 1, 3, ... below rowCount * 2 are visited, rowCount entries in
		// all; for rowCount 6 these are 1 to 11.
		stepLimit = session.rowCount << 1;
		stepIndex = 1;
		// Writes the same two words that reset writes near the end of the shared list.
		session.commandBufferA[session.commandBufferA.length-15] = 0x8100000D;
		session.commandBufferA[session.commandBufferA.length-15 - 14] = 0x8100000D;
		renderTimer = new Timer();
		// First tick after 500 ms, then one every 300 ms; each tick starts at most one move.
		renderTimer.scheduleAtFixedRate(new TimerTask() {
			private final RoomScene room;

			{
				room = RoomScene.this;
			}

			public final void run() {
				if (room.paused || Board.dialogs.paused) {
					room.pause();
					return;
				}
				int cellIndex;
				// Entries that are not loaded bonus cells are skipped within the same tick; the
				// first match ends the tick with stepIndex already past it, so the next tick
				// resumes after it.
				while (room.stepIndex < room.stepLimit) {
					// Phase mode reads from the end: stepIndex 1 reads the last entry, 3 the third
					// from last.
					if (room.mode == Board.stage)
						cellIndex = Board.session.layoutIndices[room.stepIndex];
					else
						cellIndex = Board.session.layoutIndices[Board.session.layoutIndices.length- room.stepIndex];
					// Splits a flat index into floor, row and column, for example with gridRows = 4
					// and gridColumns = 5, index 27 gives floor 1, row 1, column 2.
					int floor = cellIndex / (Board.gridRows * Board.gridColumns);
					cellIndex -= floor * Board.gridRows * Board.gridColumns;
					int rowIndex = cellIndex / Board.gridColumns;
					cellIndex -= rowIndex * Board.gridColumns;
					int colIndex = cellIndex;
					if (Board.session.cells[floor][rowIndex][colIndex].loaded 
							&& Board.isBonus(Board.session.cells[floor][rowIndex][colIndex].kind)) {
						if(room.mode == Board.phase)
							Board.session.cells[floor][rowIndex][colIndex].active = false;
						room.cellFloor = (byte)floor;
						room.cellRow = (byte)rowIndex;
						room.cellCol = (byte)colIndex;
						// A move still running is stopped before the next one starts, since
						// prepareMoveCommands and startMove reuse commandBuffer and moveTimer.
						if(room.moveTimer != null)
							room.stopMove();
						if (room.mode == Board.stage) {
							room.cursor2 = 10;
							room.goal = floor;
						} else {
							room.cursor2 = floor;
							room.goal = 10;
						}
						room.prepareMoveCommands();
						// variant picks the texture for the moving copy: state below 20 uses
						// texture 0, 40 or 41 texture 2, any other state texture 1.
						if (Board.session.cells[floor][rowIndex][colIndex].state < 20)
							room.variant = 0;
						else if (Board.session.cells[floor][rowIndex][colIndex].state == 40
								|| Board.session.cells[floor][rowIndex][colIndex].state == 41)
							room.variant = 2;
						else
							room.variant = 1;
						room.stepIndex += 2;
						return;
					}
					room.stepIndex += 2;
				}
				// The return runs on the frame timer's thread, so that it does not clear the
				// camera or release the session while update or render uses them.
				cancel();
				Board.timer.schedule(new TimerTask() {
					public final void run() {
						room.returnToMenu();
					}
				}, 0);
			}

		}, 500, 300);
	}

	public final void update() {
		// While dialogs are paused, update returns before clearing pendingKey, so a key pressed
		// then is handled once they resume.
		if (paused || dialogs.paused) {
			if (dialogs.paused)
				return;
			if (paused) {
				if (pendingKey == cmdRight) {
					menuIndex++;
				} else if (pendingKey == cmdLeft) {
					menuIndex--;
				}
				// Left and right wrap over the four pause items: left from 0 goes to 3, right from
				// 3 to 0.
				if (menuIndex == -1)
					menuIndex = 3;
				else if (menuIndex == 4) 
					menuIndex = 0;
				if (pendingKey == cmdFire || pendingKey == key5)
					selectMenuItem();
			}
		} else {
			// Fire, soft left or 5 skip the rest of the sequence: the timers stop, stage mode
			// starts the game timer and goes to play, and phase mode reopens the layout list at
			// its kept position, as returnToMenu does but without releasing the session.
			if (pendingKey == cmdSoftLeft || pendingKey == cmdFire || pendingKey == key5) {
				cancelTimers();
				if (mode == stage) {
					session.startGameTimer();
					nextScreen = screenPlay;
				} else {
					nextScreen = screenLayouts;
					dialogs.menu.reset(dialogs.infoItems,
							dialogs.insidePageImage, core.BitmapFont.getTranslation(10),
							core.BitmapFont.getTranslation(9));
					dialogs.menu.scrollOffset = pendingAction;
					dialogs.menu.selectedIndex = pendingState;
				}
				
				paused = false;
				menuIndex = 0;
				pendingKey = UNSET;
				return;
			} else if (pendingKey == cmdSoftRight) {
				paused = true;
			}
			// frame grows by one per update and goes to camera.setAngleY, then the model's pose is
			// updated from the camera transform and the current time.
			frame++;
			camera.setAngleY(frame);
			roomModel.updatePose(camera.getTransform(), System.currentTimeMillis());
		}
		pendingKey = UNSET;
	}

	/**
	 * Called from Board.timer once the search has no cells left; unlike the skip in update, phase
	 * mode also releases the session's resources here.
	 */
	public final void returnToMenu() {
		cancelTimers();
		if (mode == stage) {
			session.startGameTimer();
			nextScreen = Board.screenPlay;
		} else {
			session.releaseResources();
			nextScreen = Board.screenLayouts;
			dialogs.menu.reset(dialogs.infoItems, dialogs.insidePageImage,
					core.BitmapFont.getTranslation(10),	core.BitmapFont.getTranslation(9));
			dialogs.menu.scrollOffset = pendingAction;
			dialogs.menu.selectedIndex = pendingState;
		}
		paused = false;
		menuIndex = 0;
		pendingKey = UNSET;
	}

	public final void reset() {
		// The camera's second vector is the exact negation of its position (0, 65, 380), and its
		// up vector is 1 << 12 = 4096 on Y.
		camera = new Camera(new Vector3D(0, 65, 380),
				new Vector3D(0, -65, -380), new Vector3D(0, 1 << 12, 0));
		menuIndex = 0;
		paused = false;
		offsetX = 0;
		offsetY = -10;
		offsetZ = 0;
		pitch = -90;
		yaw = 0;
		roll = 0;
		frame = 0;
		roomModel.setAngleX(pitch);
		roomModel.setAngleY(yaw);
		roomModel.setAngleZ(roll);
		roomModel.setOffsetY(offsetY);
		roomModel.setOffsetX(offsetX);
		roomModel.setOffsetZ(offsetZ);
		roomModel.setCell(200, 200, 200);

		int cellIndex;
		int floor, rowIndex, colIndex;

		// col and row are not locals; they serve here as the loop limit and counter, as they do in
		// render.
		col = session.rowCount << 1;
		session.commandBufferA[session.commandBufferA.length-15] = 0x8100000D;
		session.commandBufferA[session.commandBufferA.length-15 - 14] = 0x8100000D;
		// Every loaded bonus cell's slot gets the value render writes to cells it does not draw in
		// a pass; stage mode then starts all of them inactive so they appear as their moves end,
		// phase mode starts them active so they vanish as the search reaches them.
		if (mode == stage) {
			for (row = 1; row < col; row += 2) {
				cellIndex = session.layoutIndices[row];
				floor = cellIndex / (gridRows * gridColumns);
				cellIndex -= floor * gridRows * gridColumns;
				rowIndex = cellIndex / gridColumns;
				cellIndex -= rowIndex * gridColumns;
				colIndex = cellIndex;
				if (session.cells[floor][rowIndex][colIndex].loaded
						&& isBonus(session.cells[floor][rowIndex][colIndex].kind)) {
					session.commandBufferA[session.cells[floor][rowIndex][colIndex].commandIndex]= 0x81000000
							| wordsPerTile - 1;
					session.cells[floor][rowIndex][colIndex].active = false;
				}
			}
		} else {
			for (row = 1; row < col; row += 2) {
				cellIndex = session.layoutIndices[row];
				floor = cellIndex / (gridRows * gridColumns);
				cellIndex -= floor * gridRows * gridColumns;
				rowIndex = cellIndex / gridColumns;
				cellIndex -= rowIndex * gridColumns;
				colIndex = cellIndex;
				if (session.cells[floor][rowIndex][colIndex].loaded
						&& isBonus(session.cells[floor][rowIndex][colIndex].kind)) {
					session.commandBufferA[session.cells[floor][rowIndex][colIndex].commandIndex]= 0x81000000
							| wordsPerTile - 1;
					session.cells[floor][rowIndex][colIndex].active = true;
				}
			}
		}
		// Leaves commandBuffer as header plus end marker, so the moving copy has no entries until
		// prepareMoveCommands fills it.
		commandBuffer[0] = 0xFE000001;
		commandBuffer[1] = Integer.MIN_VALUE;
		// Must run last, because the search timer reads the active flags and command slots set
		// above.
		startPathSearch();
	}

	public RoomScene() {
		try {
			// If loading throws, the exception is dropped and roomModel and layout stay null.
			roomModel = new core.ModelInstance("/room.mbac", "/room.bmp", null, 0);
			roomModel.setPerspective(10, 32500, 512);
			roomModel.setCenter(Board.centerX, Board.centerY);
			layout = new FigureLayout();
			layout.setCenter(Board.centerX, Board.centerY+40);
		} catch (Exception ee) {
		}
		// Sized for the header, the wordsPerTile copied entries and the end marker, which is the
		// layout prepareMoveCommands relies on.
		commandBuffer = new int[2 + wordsPerTile];
		commandBuffer[0] = 0xFE000001;
		commandBuffer[1] = Integer.MIN_VALUE;
	}

	public final void render(Graphics gc) {
		// While dialogs are paused nothing is drawn, not even the black background.
		if (dialogs.paused)
			return;
		dialogs.backGraphics.setColor(0, 0, 0);
		dialogs.backGraphics.fillRect(0, 0, screenWidth, screenHeight);
		dialogs.graphics3D.bind(gc);
		roomModel.render(dialogs.graphics3D, 0, 0, dialogs.effect3D);

		AffineTrans scaleTransform = null;
		// Builds scale times a translation of -tileSizeY * gridLayers on Y, then puts the camera
		// transform in front; the matrix values are in 4096-based fixed point.
		scaleTransform = new core.TransformFactory().createTransform(5632,
				5632, 5632);
		AffineTrans affineTrans = new AffineTrans();
		int affMatrix[][] = new int[3][4];
		affMatrix[0][0] = 4096;
		affMatrix[0][1] = 0;
		affMatrix[0][2] = 0;
		affMatrix[0][3] = 0;
		affMatrix[1][0] = 0;
		affMatrix[1][1] = 4096;
		affMatrix[1][2] = 0;
		affMatrix[1][3] = -tileSizeY*gridLayers;
		affMatrix[2][0] = 0;
		affMatrix[2][1] = 0;
		affMatrix[2][2] = 4096;
		affMatrix[2][3] = 0;
		affineTrans.set(affMatrix);
		affineTrans.mul(affineTrans, scaleTransform);
		affineTrans.mul(camera.getTransform(), affineTrans);
		layout.setAffineTrans(affineTrans);
		col = session.rowCount << 1;
		int cellIndex;
		int floor;
		int rowIndex;
		int colIndex;
		for (row = 1; row < col; row += 2) {
			cellIndex = session.layoutIndices[row];
			floor = cellIndex / (gridRows * gridColumns);
			cellIndex -= floor * gridRows * gridColumns;
			rowIndex = cellIndex / gridColumns;
			cellIndex -= rowIndex * gridColumns;
			colIndex = cellIndex;
			if (session.cells[floor][rowIndex][colIndex].loaded 
					&& isBonus(session.cells[floor][rowIndex][colIndex].kind)) {
				// In each pass only highlighted cells matching that pass's texture keep 67186688
				// in their slot; all other slots get the value that reset also writes. The first
				// pass also hides the cells that are no longer highlighted.
				if (session.cells[floor][rowIndex][colIndex].active
						&& session.cells[floor][rowIndex][colIndex].state < 20)
					session.commandBufferA[session.cells[floor][rowIndex][colIndex].commandIndex]= 67186688;
				else
					session.commandBufferA[session.cells[floor][rowIndex][colIndex].commandIndex]= 0x81000000
							| wordsPerTile - 1;
			}
		}
		// Each drawCommandList call draws the whole shared list with one texture, so the slot
		// values written just before it decide which cells show in that pass.
		dialogs.graphics3D.drawCommandList(textures[0], 0, 0, layout,
				dialogs.effect3D, session.commandBufferA);
		for (row = 1; row < col; row += 2) {
			cellIndex = session.layoutIndices[row];
			floor = cellIndex / (gridRows * gridColumns);
			cellIndex -= floor * gridRows * gridColumns;
			rowIndex = cellIndex / gridColumns;
			cellIndex -= rowIndex * gridColumns;
			colIndex = cellIndex;
			if (session.cells[floor][rowIndex][colIndex].loaded
					&& isBonus(session.cells[floor][rowIndex][colIndex].kind) 
					&& session.cells[floor][rowIndex][colIndex].active ) {
				if (session.cells[floor][rowIndex][colIndex].state >= 20
						&& session.cells[floor][rowIndex][colIndex].state <= 39)
					session.commandBufferA[session.cells[floor][rowIndex][colIndex].commandIndex]= 67186688;
				else
					session.commandBufferA[session.cells[floor][rowIndex][colIndex].commandIndex]= 0x81000000
							| wordsPerTile - 1;
			}
		}
		dialogs.graphics3D.drawCommandList(textures[1], 0, 0, layout,
				dialogs.effect3D, session.commandBufferA);
		for (row = 1; row < col; row += 2) {
			cellIndex = session.layoutIndices[row];
			floor = cellIndex / (gridRows * gridColumns);
			cellIndex -= floor * gridRows * gridColumns;
			rowIndex = cellIndex / gridColumns;
			cellIndex -= rowIndex * gridColumns;
			colIndex = cellIndex;
			if (session.cells[floor][rowIndex][colIndex].loaded
					&& isBonus(session.cells[floor][rowIndex][colIndex].kind) 
					&& session.cells[floor][rowIndex][colIndex].active ) {
				if (session.cells[floor][rowIndex][colIndex].state == 40
						|| session.cells[floor][rowIndex][colIndex].state == 41)
					session.commandBufferA[session.cells[floor][rowIndex][colIndex].commandIndex]= 67186688;
				else
					session.commandBufferA[session.cells[floor][rowIndex][colIndex].commandIndex]= 0x81000000
							| wordsPerTile - 1;
			}
		}
		dialogs.graphics3D.drawCommandList(textures[2], 0, 0, layout,
				dialogs.effect3D, session.commandBufferA);

		// The moving copy is drawn last, with the texture the search chose for its cell.
		dialogs.graphics3D.drawCommandList(textures[variant], 0, 0, layout,
				dialogs.effect3D, commandBuffer);
		dialogs.graphics3D.flush();
		dialogs.graphics3D.release(gc);

		// The soft-left label is drawn bottom left in every case; the pause overlay follows.
		core.BitmapFont.drawLocalizedText(core.BitmapFont.getTranslation(41), Board.marginX, Board.screenHeight
				- Board.marginY, 2, gc);
		if (paused) {
			core.BitmapFont.drawLocalizedText(
					core.BitmapFont.getTranslation(48), Board.centerX
							- core.BitmapFont.measureWidth(core.BitmapFont.getTranslation(48)) / 2, Board.marginY,
					1, gc);
			String option = "";
			switch (menuIndex) {
			case 0:
				option = "_  " + core.BitmapFont.getTranslation(17) + "  ^";
				break;
			case 1:
				option = "_  " + core.BitmapFont.getTranslation(2) + "  ^";
				break;
			case 2:
				option = "_  " + core.BitmapFont.getTranslation(47) + "  ^";
				break;
			case 3:
				option = "_  " + core.BitmapFont.getTranslation(23) + "  ^";
			}
			// Black box behind the item: with centerX 120, centerY 160, an item 60 wide and
			// lineHeight 12 it covers x 87 to 150 and y 157 to 172.
			int x = Board.centerX - core.BitmapFont.measureWidth(option) / 2 - 3;
			int y = Board.centerY - core.BitmapFont.lineHeight / 2 + 3;
			int w = core.BitmapFont.measureWidth(option) + 3;
			int h = core.BitmapFont.lineHeight + 3;
			gc.setColor(0, 0, 0);
			gc.fillRect(x, y, w, h);
			core.BitmapFont.drawLocalizedText(option, Board.centerX
					- core.BitmapFont.measureWidth(option) / 2, Board.centerY,
					2, gc);
		}
	}

	/**
	 * Copies wordsPerTile entries that follow the cell's commandIndex in the shared list into slots
	 * 2 onward, then puts the end marker at index wordsPerTile + 1.
	 */
	public final void prepareMoveCommands() {
		// Index 1 gets the value render writes into the slot of a cell it draws, replacing the end
		// marker that reset left there.
		commandBuffer[1] = 67186688;
		int j;
		for (j = 1; j <= wordsPerTile; j++) {
			commandBuffer[j + 1] = session.commandBufferA[session.cells[cellFloor][cellRow][cellCol].commandIndex
					+ j];
		}
		commandBuffer[j] = Integer.MIN_VALUE;
		// The move starts only after the copy is in place, because applyProgress writes into it.
		startMove();
	}

	// Writes the animation offset into the move command list.
	public final void applyProgress(int t) {
		// Every third slot from 3 to 81 gets the offset t or t minus one tile height; with
		// tileSizeY 20 and cursor2 5, t is 100 and the other slots get 80. Index 81 needs
		// wordsPerTile to be at least 80.
		commandBuffer[3] = t;
		commandBuffer[6] = t;
		commandBuffer[9] = t;
		commandBuffer[12] = t;
		commandBuffer[24] = t - tileSizeY;
		commandBuffer[27] = t - tileSizeY;
		commandBuffer[30] = t - tileSizeY;
		commandBuffer[33] = t - tileSizeY;
		commandBuffer[36] = t - tileSizeY;
		commandBuffer[39] = t - tileSizeY;
		commandBuffer[42] = t;
		commandBuffer[45] = t;
		commandBuffer[48] = t - tileSizeY;
		commandBuffer[51] = t - tileSizeY;
		commandBuffer[54] = t;
		commandBuffer[57] = t;
		commandBuffer[60] = t - tileSizeY;
		commandBuffer[63] = t - tileSizeY;
		commandBuffer[66] = t;
		commandBuffer[69] = t;
		commandBuffer[72] = t - tileSizeY;
		commandBuffer[75] = t - tileSizeY;
		commandBuffer[78] = t;
		commandBuffer[81] = t;
	}

	/**
	 * Only sets the flag; both timers keep firing and skip their work while it is set.
	 */
	public final void pause() {
		paused = true;
	}

	/**
	 * Items: 0 resumes, 1 goes to the score screen, 2 goes to the main menu and cancels the
	 * timers, 3 opens the confirmation page of the main menu with screenRoom as its origin.
	 */
	public final void selectMenuItem() {
		switch (menuIndex) {
		case 0:
			// Resuming only clears the flag; the timers, which kept firing, carry on from where
			// they were.
			paused = false;
			menuIndex = 0;
			break;
		case 1:
			menuIndex = 0;
			nextScreen = Board.screenControls;
			selection = Board.screenRoom;
			break;
		case 2:
			menuIndex = 0;
			// Going to the menu stops both timers and clears the camera, so reset has to run
			// before the room is shown again.
			cancelTimers();
			selection = Board.screenRoom;
			nextScreen = Board.screenMenu;
			dialogs.menu.reset(dialogs.mainMenuItems,
					dialogs.insidePageImage, core.BitmapFont.getTranslation(10), "");
			dialogs.menu.scrollOffset = 0;
			dialogs.menu.selectedIndex = 0;
			break;
		case 3:
			menuIndex = 0;
			nextScreen = Board.screenMenu;
			// With screenRoom as origin, the confirmation page's soft left cancels these timers
			// and its soft right comes back here with paused still set.
			selection = Board.screenRoom;
			((MainMenuScreen)screens[screenMenu]).showingInfo = true;
			break;
		}
	}

	/**
	 * Either timer may be null; afterwards both timer fields and camera are null.
	 */
	public final void cancelTimers() {
		if(renderTimer != null)
			renderTimer.cancel();
		if(moveTimer != null)
			moveTimer.cancel();
		moveTimer = null;
		camera = null;
		renderTimer = null;
	}
}
