/*
 * Holds the game-wide static state that screens share by extending this class: screen and key
 * codes, the pending key, layout measures, the loaded tile textures and the dealt tile list.
 * initBoard loads three textures, builds texture offsets for 42 tile types and fills tileTypes
 * with a random deal whose per-type counts are capped, while matches decides which two tile types
 * pair up. extractPalette measures how many distinct colors an image keeps by drawing a color grid
 * and reading it back. release cancels the timer and drops the shared references, and it needs
 * timer to be non-null.
 */
package app;

import com.mascotcapsule.micro3d.v3.Texture;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Board {
	// init - UNSET
	public static byte UNSET = -100;

	// current pixel buffer pixels
	// current stage
	public static int[] pixels = null;
	public static byte stage = 0x00;
	public static byte phase = 0x01;

	public static int screenWidth = 0x00;
	public static int screenHeight = 0x00;

	public static int centerX = 0x00;
	public static int centerY = 0x00;

	// measures
	public static int marginX = 0x07;
	public static int marginY = 0x12;
	public static int tileSizeX = 0x18;
	public static int tileSizeY = 0x14;
	public static int tileSizeZ = 0x20;
	public static byte wordsPerTile = 87; // command words per tile in the game's draw list
	public static byte gridLayers = UNSET;
	public static byte gridRows = UNSET;
	public static byte gridColumns = UNSET;
	public static int originX = (int) UNSET;
	public static int originY = (int) UNSET;
	public static int originZ = (int) UNSET;

	/**
	 * These kind codes are negative, so they never coincide with the tile type indexes 0..41 that
	 * initBoard deals.
	 */
	public static byte plainKind = (byte) -1;
	public static byte bonusTwo = (byte) -2;
	public static byte bonusThree = (byte) -3;
	public static byte shiftedKind = (byte) -4;

	public static byte flowerA = (byte) -20;
	public static byte flowerB = (byte) -21;

	/**
	 * True for plainKind, bonusTwo, flowerA and shiftedKind; bonusThree, flowerB and every other
	 * value give false.
	 */
	public static final boolean isBonus(byte tile) {
		if (tile == plainKind || tile == bonusTwo
				|| tile == flowerA || tile == shiftedKind) {
			return true;
		}
		return false;
	}

	/**
	 * Half of tileSizeX, 12 with the default 24, is the draw offset for the bonus kinds that use
	 * it; all others get 0.
	 */
	public static final int getBonusShift(byte bonus) {
		if (bonus == bonusTwo || bonus == shiftedKind) {
			return tileSizeX >> 1;
		} else {
			return 0;
		}
	}

	/**
	 * Half of tileSizeZ, 16 with the default 32, applies to flowerA only; every other kind gets 0.
	 */
	public static final int getFlowerShift(byte bonus) {
		if (bonus == flowerA) {
			return tileSizeZ >> 1;
		} else {
			return 0;
		}
	}


	// tile sizes
	public static int tileWidth = 48;
	/**
	 * Size of one cell in the texture atlas; initBoard multiplies these by column and row to get
	 * each tile type's texture offset.
	 */
	public static int tileHeight = 64;

	// Allocating textures
	public static Texture[] textures = null;
	/**
	 * positions[type] holds the x and y texture offset of a tile type, and tileTypes holds the
	 * dealt type of each tile slot.
	 */
	public static int[][] positions = null;


	public static byte[] tileTypes;


	// Allocating objects
	public static Mobile3DevCanvas dialogs = null;
	public static Mobile3DevMIDlet midlet = null;
	public static BrickBreakingScreen session = null;
	public static Screen[] screens = null;


	// selected screen
	// selected option
	// pending screen
	// pending action
	public static byte nextScreen = 0x00;
	public static byte selection = 0x00;
	public static byte pendingState;
	public static byte pendingAction;

	// common purpose 
	public static int row = 0x00;
	public static int col = 0x00;
	public static int index = 0x00;

	public static Timer timer = null;

	// key mappings
	public static byte key0 = 48;
	/**
	 * The values equal the character codes of '0'..'8' and '#', as MIDP reports number-pad keys;
	 * the cmd codes below are negative, so the two sets never collide.
	 */
	public static byte key1 = 49;
	public static byte key2 = 50;
	public static byte key3 = 51;
	public static byte key4 = 52;
	public static byte key5 = 53;
	public static byte key6 = 54;
	public static byte key8 = 56;
	public static byte keyHash = 35;

	public static byte cmdUp = -1;
	public static byte cmdDown = -2;
	public static byte cmdLeft = -3;
	public static byte cmdRight = -4;
	public static byte cmdFire = -5;
	public static byte cmdSoftLeft = -6;
	public static byte cmdSoftRight = -7;

	public static boolean running = false;
	/**
	 * Last key not yet handled; screens compare it with the cmd codes and set it back to UNSET
	 * afterwards.
	 */
	public static int pendingKey = UNSET;

	/**
	 * 0x3E8 is 1000 milliseconds.
	 */
	public static long tickMillis = 0x3E8L;

	// define screen types
	public static byte screenSplash = 0x00;
	public static byte screenTitle = 0x01;
	public static byte screenMenu = 0x02;
	public static byte screenLayouts = 0x03;
	public static byte screenPlay = 0x04;
	public static byte screenControls = 0x05;
	public static byte screenAbout = 0x06;
	public static byte screenHelp = 0x07;
	public static byte screenWon = 0x08;
	public static byte screenGame = 0x09;
	public static byte screenNoMoves = 0x0A;
	public static byte screenRoom = 0x0B;

	public static int[] pickColors;

	/**
	 * timer.cancel is called without a null check, so timer must be set; session is asked to free
	 * its resources before its reference is dropped.
	 */
	public static final void release() {
		timer.cancel();
		timer = null;
		dialogs = null;
		midlet = null;
		if (session != null)
			session.releaseResources();
		session = null;
		screens = null;
	}

	public static final boolean matches(byte tileA, byte tileB) {
		// Example: 9 and 9 match, but 9 and 10 do not, and 9 never matches any of 0..6 or 22,
		// because the later checks need both tiles in the same special group.
		if ((tileA > 6 && tileA != 22)
				&& (tileB > 6 && tileB != 22))
			return (tileA == tileB); // regular tiles match only themselves

		// tiles 0..3 match each other
		if (tileA < 0x04 && tileB < 0x04)
			return true;

		// tiles 4..6 and 22 match each other
		if (((tileA >= 0x04 && tileA < 0x07)
				|| tileA == 0x16)
				&& ((tileB >= 0x04 && tileB < 0x07)
				|| tileB == 0x16))
			return true;

		return false;
	}

	public static final void initBoard(int levelTiles) {
		try {
			// A missing texture is only logged, so the method goes on with whatever entries were
			// created before the failure.
			textures = new Texture[3];
			textures[0] = new Texture("/Mahjongg_3.bmp", true);
			textures[1] = new Texture("/Mahjongg_4.bmp", true);
			textures[2] = new Texture("/Mahjongg_5.bmp", true);
		} catch (Exception ex) {
			System.out.println("Texture(s) Not Found : " + ex);
		}

		// texture coordinates of each tile type
		positions = new int[42][2];
		// The two passes walk the same 5 by 4 grid, so types 0..19 and 20..39 get identical
		// offsets: type 7 (row 1, col 2) and type 27 both get (96, 64).
		index = 0;
		for (row = 0; row < 4; row++) {
			for (col = 0; col < 5; col++) {
				positions[index][0] = tileWidth * col;
				positions[index][1] = tileHeight * row;
				index++;
			}
		}
		for (row = 0; row < 4; row++) {
			for (col = 0; col < 5; col++) {
				positions[index][0] = tileWidth * col;
				positions[index][1] = tileHeight * row;
				index++;
			}
		}

		// Types 40 and 41 reuse the first two cells; a value XORed with itself is 0, so type 41
		// sits at (48, 0).
		positions[40][0] = 0;
		positions[40][1] = 0;
		positions[41][0] = tileWidth;
		positions[41][1] = (positions[41][0] ^ positions[41][0]);

		tileTypes = new byte[levelTiles];

		// determine how many tiles of each type may be placed
		int[] usedCount = new int[42];
		// one each for types 0..6 and 22
		for (row = 0; row < 7; row++) {
			usedCount[row] = 1;
		}
		usedCount[22] = 1;
		// pairs for all other types
		int quotient = (levelTiles - 8) / 68;
		for (row = 7; row < 22; row++) {
			usedCount[row] = quotient << 1;
		}
		for (row = 23; row < 42; row++) {
			usedCount[row] = quotient << 1;
		}
		// Leftover tiles go out as whole pairs to the lowest types first. Example: levelTiles 100
		// gives 92 / 68 = 1 and 92 % 68 = 24, so 12 extra pairs go to types 7..18, and 8 + 68 + 24
		// = 100.
		if (((levelTiles - 8) % 68) != 0) {
			int remainder = (levelTiles - 8) % 68 >> 1;
			// spread the remaining pairs over the first types
			for (row = 7; row < 22; row++) {
				if (remainder <= 0)
					break;
				usedCount[row] += 0x02;
				remainder--;
			}
			for (row = 23; row < 42; row++) {
				if (remainder <= 0)
					break;
				usedCount[row] += 0x02;
				remainder--;
			}
		}

		// randomly fill the tiles
		Random rand = new Random(System.currentTimeMillis());
		int filled = 0;
		// Draws are rejected and retried when a type's count is used up, so the loop ends only if
		// the counts total at least levelTiles, which holds when levelTiles - 8 is even and not
		// negative.
		while (filled < levelTiles) {
			int tile = rand.nextInt(42);
			// not allowing more than the max count per type
			if (usedCount[tile] <= 0)
				continue;

			tileTypes[filled++] = (byte) tile;
			usedCount[tile]--;
		}
	}

	public static int[] palette = null;
	/**
	 * Fills 15 fixed RGB values in order; col stays 0, so index alone picks the slot, and these
	 * locals hide the shared fields of the same names.
	 */
	public static final void initPalette() {
		palette = new int[15];
		int index = 0;
		int col = 0;
		palette[(index++) + col] = 0x00FFFF00;
		palette[(index++) + col] = 0x00FF0000;
		palette[(index++) + col] = 0x00804040;
		palette[(index++) + col] = 0x00800080;
		palette[(index++) + col] = 0x008080C0;
		palette[(index++) + col] = 0x0080FFFF;
		palette[(index++) + col] = 0x000080FF;
		palette[(index++) + col] = 0x00FF80FF;
		palette[(index++) + col] = 0x0080FF00;
		palette[(index++) + col] = 0x00808040;
		palette[(index++) + col] = 0x00FFFF00;
		palette[(index++) + col] = 0x00000000;
		palette[(index++) + col] = 0x00FF8040;
		palette[(index++) + col] = 0x00004080;
		palette[(index++) + col] = 0x00FF8080;
	}

	public static int pickColorCount = 74;
	public static int colorStep = 40;

	// draws a color cube into the image and reads it back to find out
	// how many distinct colors the display keeps
	public static final int[] extractPalette(Image realImage, int prefNumColors, int step) {
		boolean match = false;
		int prefColors = prefNumColors;
		long startTime = System.currentTimeMillis();

		int procWidth = realImage.getWidth();
		int procHeight = realImage.getHeight();

		Graphics procBuffer = realImage.getGraphics();

		int X = 0x00;
		int Y = 0x00;

		// test for unique colors while drawing all colors
		// goes from 0 to 255
		int refIndex = 0;
		int actIndex = 0x00;
		// Each channel runs 0, step, ... up to 256 - step: with step 40 that is 0..200 in 6
		// values, so 216 points are drawn left to right, wrapping to the next row at procWidth.
		int drawColors = 0x100 - step;

		// The white background is painted first, but only the first actIndex pixels, the drawn
		// ones, are scanned later, so background pixels never enter the count.
		procBuffer.setColor(0xff, 0xff, 0xff);
		procBuffer.fillRect(0, 0, procWidth, procHeight);
		for (int r = 0; r <= drawColors; r += step) {
			for (int g = 0; g <= drawColors; g += step) {
				for (int b = 0; b <= drawColors; b += step) {
					refIndex = r << 16 | g << 8 | b | 0xff000000;
					procBuffer.setColor(refIndex);
					procBuffer.drawLine(X, Y, X, Y);
					if (++X >= procWidth) {
						X = 0x00;
						Y += 0x01;
					}
					actIndex++;
				}
			}
		}

		// pixels is allocated once, sized by the first image passed in, and reused by later calls.
		if (pixels == null) {
			pixels = new int[procWidth * procHeight];
		}

		realImage.getRGB(pixels, 00, procWidth, 00, 00, procWidth, procHeight);

		int[] palette = new int[prefColors];
		int index = 0x00; // as found unique colors
		int col;

		// A linear search keeps palette free of duplicates, and each new color is appended at
		// index.
		for (int pixel = 0x00; pixel < actIndex; pixel++) {
			// search for unique pixel in palette
			for (col = 0x00; col < index; col++) {
				if (palette[col] == pixels[pixel])
					break;
			}

			// add unique pixel and proceed
			if (col == index) {
				palette[index++] = pixels[pixel];

				// no more color to be found
				if (index == prefColors) {
					procBuffer.setColor(palette[prefColors - 1]);
					procBuffer.fillRect(0, 0, procWidth, procHeight);

					procBuffer.setColor(0xfc, 0xff, 0xff);
					procBuffer.drawString("Total " + prefColors + " Unique Colors Found.", 5, 25, 20);
					procBuffer.drawString("Total " + pixel + " Iteration.", 5, 50, 20);
					procBuffer.drawString("Checking Result ...", 5, 75, 20);

					X = 00;
					Y = 00;
					for (index = 00; index < prefColors; index++) {
						procBuffer.setColor(palette[index]);
						procBuffer.drawLine(X, Y, X, Y);
						if (++X == procWidth) {
							X = 00;
							Y++;
						}
					}
					realImage.getRGB(pixels, 00, procWidth, 00, 00, procWidth, procHeight);

					for (index = 00; index < prefColors; index++) {
						if (palette[index] != pixels[index]) {
							match = false;
							break;
						}
					}
					if (index == prefColors) {
						match = true;
					}
					if (match) {
						procBuffer.setColor(0xff, 0xff, 0xff);
						procBuffer.drawString("All Colors are recovered", 5, 100, 20);
						procBuffer.drawString("Total Time " + (System.currentTimeMillis() - startTime) + " ms.", 5, 125, 20);
						return palette;
					} else {
						procBuffer.setColor(0xff, 0xff, 0xff);
						procBuffer.drawString("Checking Fail ...", 5, 100, 20);
						procBuffer.drawString("Total Time " + (System.currentTimeMillis() - startTime) + " ms.", 5, 125, 20);
						return null;
					}
				}//if (index == prefColors) 
			}//if (col == index)
		}//for

		// Reached when the drawn pixels hold fewer than prefColors distinct values, for example at
		// most 216 with step 40; the method reports the count and returns null.
		procBuffer.setColor(0x00, 0x00, 0x00);

		procBuffer.drawString("No Support For " + prefColors + " Colors.", 5, 25, 20);
		procBuffer.drawString("Only " + index + " Colors found", 5, 50, 20);
		procBuffer.drawString("Total Time " + (System.currentTimeMillis() - startTime) + " ms.", 5, 75, 20);
		return null;
	}
}
