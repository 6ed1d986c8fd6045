/*
 * Runs the game's front-end screens on one Canvas: a timed intro, the main menu, a new-game
 * confirmation, key-binding options, scrolling instructions and credits, a level loader, and the
 * victory and final-score screens. The integer screenState picks the branch paint() draws and
 * decides how keyPressed() reacts. A thread started by the constructor runs run() every 100 ms to
 * advance timed screens, scroll text and repaint. Input handlers never repaint themselves; they
 * set redrawNeeded and pendingAction, and run() repaints and then hands control to Game to start,
 * continue or retry a level. Key bindings are edited in static working copies and written back to
 * GameScreen only by the Save command.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * All text layout uses this font's height as the row pitch, so row n is drawn n font heights
	 * from the top, plus scrollOffset on the scrolling screens.
	 */
	Font font = Font.getDefaultFont();

	public static Image downButtonImage;
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command saveCommand = new Command("Save", Command.SCREEN, 1);
	public static boolean introActive = true;

	/**
	 * Selects the current screen: 1 main menu, 2 or 7 scrolling credits, 3 instructions, 4
	 * new-game confirmation, 5 victory, 6 key options, 9 level loader, 10 notice, 12 title, 13
	 * final score. Any value without its own branch in paint() draws the main menu.
	 */
	public static int screenState;
	/**
	 * Selected row, with a range that depends on the screen: 0 to 6 on the main menu, 0 to 8 on
	 * key options, and 0 (Yes) or 1 (No) on the confirmation.
	 */
	public byte menuCursor = 0;
	/**
	 * Number typed in the level loader, built up one decimal digit at a time; 0 means nothing has
	 * been entered yet.
	 */
	public int levelInput = 0;
	/**
	 * Set by UP or DOWN on the instructions screen and cleared by any key release, so run() keeps
	 * scrolling for as long as the key is held.
	 */
	public boolean downHeld;
	public boolean upHeld;
	public boolean finished = false;

	/**
	 * Masked millisecond time at which the current timed screen began; 0 makes run() take a fresh
	 * reading.
	 */
	public int timerBase;

	public Image logoImage;
	public static Image upButtonImage;
	public static Image bombImage;
	public Game game;
	/**
	 * Work for run() to do after its next repaint: 1 starts Game.level, 2 continues (starting a
	 * level only if none is playing), 3 retries the level, and 0 means none.
	 */
	public int pendingAction = 0;

	/**
	 * Vertical shift for the scrolling screens. The instructions screen clamps it, the credits
	 * screen keeps lowering it, and the key options screen reuses it to keep the cursor row in
	 * view.
	 */
	public short scrollOffset = 24;
	/**
	 * Left edge for menu rows; labels start 24 px to the right of it and the bomb cursor 8 px to
	 * the right of it.
	 */
	public short menuX = 12;
	/**
	 * Set by input handlers and timers; run() repaints only when it is set, except on the credits,
	 * which repaint on every tick.
	 */
	public boolean redrawNeeded = false;
	/**
	 * -1 shows the options list, 0 to 8 names the row waiting for a new key, and -2 shows the
	 * unassigned-keys error box.
	 */
	public byte keyEditIndex = -1;
	/**
	 * Set to true once any options row has been edited; without it, Save leaves GameScreen
	 * unchanged.
	 */
	public boolean saveKeys;
	/**
	 * Level that Yes on the confirmation screen starts; New Game sets it to 1.
	 */
	public static int startLevel;

	/**
	 * Each text array packs several strings back to back, and callers draw slices by start and
	 * length. Editing any text therefore means updating every offset that slices it; for example,
	 * New Game is 0..8 and Restart Level is 49..62.
	 */
	public static final char[] menuItems = "New GameContinue GameOptionsInstructionsAboutExitRestart Level"
			.toCharArray();

	public static final char[] confirmText = "This action willerase your savedfile.  Continue?YesNo"
			.toCharArray();

	/**
	 * Options labels as slices: the title is 0..12, Set Bomb 12..20, Drop Bomb 20..29, Pause
	 * 29..34, Pickup Bomb 38..49, Fire 49..53, Climb Up 53..61, Climb Down 61..71, Move Left
	 * 71..80 and Move Right 80..90.
	 */
	public static final char[] keyConfigText = "Change Keys:Set BombDrop BombPauseBackPickup BombFireClimb UpClimb DownMove LeftMove Right"
			.toCharArray();

	public static final char[] copyrightText = "Copyright (c) 2006,2007by Sample, Inc.All Rights Reserved\"Tactical Destruction\"is a trademark ofSample, Inc."
			.toCharArray();
	public static final char[] objectiveText = "Your objectiveis to Destroy:While protecting:Bombs:Enemies:Barricades:"
			.toCharArray();
	public static final char[] creditsText = "Version 1.01Credits:Programmers:Producers:Game Design:Level Design:Art:Tools:QA:.....Demo....."
			.toCharArray();
	public static final char[] siteText = "www.gamestudios.example"
			.toCharArray();
	public static final char[] creditNames = "Alex SmithChris JonesPat NorthbridgeJamie PorterLee HarperKitTom AshcroftRobin FisherKen Holloway"
			.toCharArray();

	public static final char[] titleText = "Tactical Destruction"
			.toCharArray();

	public static final char[] subtitleText = "Mobile Edition".toCharArray();

	public static final char[] victoryText = "Congratulations!You survived...This time!ACMEDEVsalutes you.We'll be back!Press the fire key"
			.toCharArray();
	public static final char[] levelLoadText = "Load level:Press * to load.AllLvls"
			.toCharArray();
	public static final char[] pressKeyText = "Press any key toassign the action to.ERROR, please assignkeys to all actions."
			.toCharArray();
	public static final char[] keyNames = "FIREUNKNOWNUPDOWNLEFTRIGHT"
			.toCharArray();
	public static final char[] presentsText = "ACMEDEV presents:".toCharArray();
	public static final char[] highScoreText = "A new high score!Good job!"
			.toCharArray();
	public static final char[] contactText = "info@dev.example".toCharArray();
	public static final char[] demoNoticeText = "---Notice---This is a demoversion notintended forretail sale.Have fun playing!"
			.toCharArray();
	/**
	 * When set, run() calls game.returnToGame() as the notice screen gives way to the title
	 * screen, and clears the flag first so this happens once.
	 */
	public static boolean pendingSave = false;
	/**
	 * Working copies of the nine bindings while the options screen is open, with 0 meaning
	 * unbound. Each belongs to one on-screen row: keyBombDrop to Set Bomb, keyBombPause to Drop
	 * Bomb, keyBombFire to Pickup Bomb, keyPickup to Fire, keyClimb to Climb Up, keyClimbUp to
	 * Climb Down, keyMoveDown to Move Left, keyMoveLeft to Move Right and keyMoveRight to Pause.
	 */
	public static int keyBombPause, keyBombFire, keyBombDrop, keyMoveRight,
			keyPickup, keyClimb, keyClimbUp, keyMoveDown, keyMoveLeft;

	/**
	 * Resets the per-instance flags, loads the images and starts the run() thread. screenState is
	 * set to 1, but the static introActive still decides what is drawn first.
	 */
	public MainCanvas(Game game) {
		pendingSave = false;
		redrawNeeded = false;
		pendingAction = 0;
		levelInput = 0;
		screenState = 1;
		try {
			this.game = game;

			// Each image load has its own try block, so a missing resource leaves only that image
			// null instead of failing the constructor.
			try {
				logoImage = Image.createImage("/logo.png");
			}
		
			catch (Exception e) {
				logoImage = null;

			}
			try {
				bombImage = Image.createImage("/bomb.png");
			}
		
			catch (Exception e) {
				bombImage = null;

			}
			// The two button images are loaded in one try block, so if either fails, both are left
			// null.
			try {
				downButtonImage = Image.createImage("/dwnbtn.png");
				upButtonImage = Image.createImage("/upbtn.png");
			
			}  catch (Exception e1) {
				downButtonImage = null;
				upButtonImage = null;

			}
			finished = false;
			this.setCommandListener(this);
			// The thread is started last, so run() begins only once game, the listener and the
			// images are in place.
			new Thread(this).start();
		} catch (Exception e) {
			Game.showError(e.getMessage());
		}

	}

	/**
	 * Centres a slice horizontally on row ln, shifted by scrollOffset, for screens whose text
	 * scrolls. Example: a width of 240, a slice 80 px wide, font height 16, ln 3 and scrollOffset
	 * 24 give x 80 and y 72.
	 */
	private void drawCenteredChars(Graphics g, char[] text, int start, int len,
			int ln) {
		g.drawChars(text, start, len, (getWidth() >> 1)
				- (font.charsWidth(text, start, len) >> 1), scrollOffset
				+ (font.getHeight() * ln), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Centres a slice the same way as drawCenteredChars but ignores scrollOffset, so row ln stays
	 * fixed at ln font heights from the top.
	 */
	private void drawCenteredCharsAt(Graphics g, char[] text, int start,
			int len, int ln) {
		int x = (getWidth() >> 1) - (font.charsWidth(text, start, len) >> 1);

		int y = font.getHeight() * ln;

		g.drawChars(text, start, len, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the name of a binding. It draws nothing for 0 (unbound) and the character itself for
	 * digits, '#' and '*'. Codes equal to GameScreen's device direction or fire keys get a slice
	 * of keyNames, and any other code is shown as UNKNOWN.
	 */
	private static void drawKeyLabel(Graphics g, int keyCode, int x, int y) {
		if (keyCode == 0)
			return;
		if ((keyCode >= '0' && keyCode <= '9') || keyCode == '#'
				|| keyCode == '*') {
			g.drawChar((char) keyCode, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			if (keyCode == GameScreen.deviceUpKey)
				g.drawChars(keyNames, 11, 2, x, y, Graphics.TOP | Graphics.LEFT);
			else if (keyCode == GameScreen.deviceDownKey) {
				g.drawChars(keyNames, 13, 4, x, y, Graphics.TOP | Graphics.LEFT);
			} else if (keyCode == GameScreen.deviceLeftKey) {
				g.drawChars(keyNames, 17, 4, x, y, Graphics.TOP | Graphics.LEFT);
			} else if (keyCode == GameScreen.deviceRightKey) {
				g.drawChars(keyNames, 21, 5, x, y, Graphics.TOP | Graphics.LEFT);
			} else if (keyCode == GameScreen.deviceFireKey) {
				g.drawChars(keyNames, 0, 4, x, y, Graphics.TOP | Graphics.LEFT);
			} else
				g.drawChars(keyNames, 4, 7, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Clears the screen to dark blue, then draws one screen, chosen first by introActive and then
	 * by screenState; the final else draws the main menu.
	 */
	public final void paint(Graphics g) {
		g.setColor(0x2f);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (introActive) {
			g.setColor(0xffffff);
			drawCenteredCharsAt(g, copyrightText, 0, 23, 0);
			drawCenteredCharsAt(g, copyrightText, 23, 15, 1);
			drawCenteredCharsAt(g, copyrightText, 38, 19, 2);
			drawCenteredCharsAt(g, copyrightText, 57, 22, 3);
			drawCenteredCharsAt(g, copyrightText, 79, 17, 4);
			drawCenteredCharsAt(g, copyrightText, 96, 12, 5);
		} else if (screenState == 12) {
			// Title screen: the centred logo with the fixed text rows 1, 4 and 5 over it.
			if (logoImage != null) {
				g.drawImage(logoImage, (getWidth() >> 1)
						- (logoImage.getWidth() >> 1), (getHeight() >> 1)
						- (logoImage.getHeight() >> 1),
						Graphics.TOP | Graphics.LEFT);
			}

			g.setColor(0xffffff);
			drawCenteredCharsAt(g, presentsText, 0, presentsText.length, 1);
			drawCenteredCharsAt(g, titleText, 0, titleText.length, 4);
			drawCenteredCharsAt(g, subtitleText, 0, subtitleText.length, 5);
		} else if (screenState == 10) {
			g.setColor(0xffffff);
			drawCenteredCharsAt(g, demoNoticeText, 0, 12, 1);
			drawCenteredCharsAt(g, demoNoticeText, 12, 14, 2);
			drawCenteredCharsAt(g, demoNoticeText, 26, 11, 3);
			drawCenteredCharsAt(g, demoNoticeText, 37, 12, 4);
			drawCenteredCharsAt(g, demoNoticeText, 49, 12, 5);
			drawCenteredCharsAt(g, demoNoticeText, 61, 17, 7);
		} else if (screenState == 9) {
			// The typed number is drawn on row 3, and the AllLvls marker on row 7 appears only
			// once Game.allLevelsUnlocked is set.
			String ls = String.valueOf(levelInput);
			g.setColor(0xffffff);
			drawCenteredCharsAt(g, levelLoadText, 0, 11, 1);
			drawCenteredCharsAt(g, ls.toCharArray(), 0, ls.length(), 3);
			drawCenteredCharsAt(g, levelLoadText, 11, 16, 5);

			if (Game.allLevelsUnlocked) {
				drawCenteredCharsAt(g, levelLoadText, 27, 7, 7);
			}

		} else if (screenState == 5) {
			if (logoImage != null) {
				g.drawImage(logoImage, (getWidth() >> 1)
						- (logoImage.getWidth() >> 1), (getHeight() >> 1)
						- (logoImage.getHeight() >> 1),
						Graphics.TOP | Graphics.LEFT);
			}

			g.setColor(0xffffff);

			drawCenteredCharsAt(g, victoryText, 0, 16, 0);
			drawCenteredCharsAt(g, victoryText, 16, 15, 1);

			drawCenteredCharsAt(g, victoryText, 31, 10, 2);
			drawCenteredCharsAt(g, victoryText, 41, 7, 3);
			drawCenteredCharsAt(g, victoryText, 48, 12, 4);
			drawCenteredCharsAt(g, victoryText, 60, 14, 5);
			drawCenteredCharsAt(g, victoryText, 74, 18, 7);

		} else if (screenState == 13) {
			// The scores are built as Strings, unlike the char slices used elsewhere; the two-line
			// record message appears only when Game.newRecord is set.
			if (logoImage != null) {
				g.drawImage(logoImage, (getWidth() >> 1)
						- (logoImage.getWidth() >> 1), (getHeight() >> 1)
						- (logoImage.getHeight() >> 1),
						Graphics.TOP | Graphics.LEFT);
			}

			g.setColor(0xffffff);
			String fs = "Final Score: " + String.valueOf(Game.score);

			g.drawString(fs, (getWidth() >> 1) - (font.stringWidth(fs) >> 1),
					font.getHeight() * 1, Graphics.TOP | Graphics.LEFT);

			String hs = "High score: " + String.valueOf(Game.bestScore);

			g.drawString(hs, (getWidth() >> 1) - (font.stringWidth(hs) >> 1),
					font.getHeight() * 3, Graphics.TOP | Graphics.LEFT);
			if (Game.newRecord) {
				drawCenteredCharsAt(g, highScoreText, 0, 17, 5);
				drawCenteredCharsAt(g, highScoreText, 17, 9, 6);

			}
			drawCenteredCharsAt(g, victoryText, 74, 18, 7);

		} else if (screenState == 3) {
			// Instructions screen: scrolling text and sample sprites. The down button image sits
			// just left of the centre line and the up button image just right of it, both fixed at
			// the bottom.
			g.setColor(0xffffff);
			if (downButtonImage != null) {
				g.drawImage(downButtonImage, (getWidth() >> 1)
						- (downButtonImage.getWidth()), getHeight()
						- downButtonImage.getHeight(), Graphics.TOP
						| Graphics.LEFT);
			}
			if (upButtonImage != null) {
				g.drawImage(upButtonImage, (getWidth() >> 1), getHeight()
						- upButtonImage.getHeight(), Graphics.TOP
						| Graphics.LEFT);
			}

			g.drawChars(objectiveText, 0, 14, (getWidth() >> 1)
					- (font.charsWidth(objectiveText, 0, 14) >> 1),
					scrollOffset + (font.getHeight() * 2), Graphics.TOP
							| Graphics.LEFT);
			g.drawChars(objectiveText, 14, 14, (getWidth() >> 1)
					- (font.charsWidth(objectiveText, 14, 14) >> 1),
					scrollOffset + (font.getHeight() * 3), Graphics.TOP
							| Graphics.LEFT);
			// Clips to one cell of the EnemyBase image so that only its first frame shows. The
			// clip height stops above the button images so scrolled content never covers them, and
			// the next setClip restores the full width with the same bottom limit.
			g.setClip((getWidth() >> 1) - EnemyBase.baseOffsetX, 0,
					EnemyBase.size,
					getHeight() - downButtonImage.getHeight());
			g.drawImage(EnemyBase.enemyImages[0],
					(getWidth() >> 1) - EnemyBase.baseOffsetX, scrollOffset
							+ (font.getHeight() * 4), Graphics.TOP
							| Graphics.LEFT);
			g.setClip(0, 0, getWidth(), getHeight()
					- downButtonImage.getHeight());

			g.drawChars(objectiveText, 28, 17, (getWidth() >> 1)
					- (font.charsWidth(objectiveText, 28, 17) >> 1),
					scrollOffset + (font.getHeight() * 6), Graphics.TOP
							| Graphics.LEFT);
			g.setClip((getWidth() >> 1) - EnemyBase.offsetX, 0,
					EnemyBase.cellWidth,
					getHeight() - downButtonImage.getHeight());

			g.drawImage(EnemyBase.enemyImages[1],
					(getWidth() >> 1) - EnemyBase.offsetX, scrollOffset
							+ (font.getHeight() * 7), Graphics.TOP
							| Graphics.LEFT);
			g.setClip(0, 0, getWidth(), getHeight()
					- downButtonImage.getHeight());
			g.drawChars(objectiveText, 45, 6, (getWidth() >> 1)
					- (font.charsWidth(objectiveText, 45, 6) >> 1),
					scrollOffset + (font.getHeight() * 9), Graphics.TOP
							| Graphics.LEFT);

			// Draws three bomb images side by side, centred on the screen, each spriteSize wide.
			// With a width of 240 and spriteSize 16, their x values are 96, 112 and 128.
			g.drawImage(BombSprite.bombImages[0], (getWidth() >> 1)
					- (BombSprite.spriteSize + (BombSprite.spriteSize >> 1)),
					scrollOffset + (BombSprite.spriteSize >> 1)
							+ (font.getHeight() * 10), Graphics.TOP
							| Graphics.LEFT);
			g.drawImage(BombSprite.bombImages[1], (getWidth() >> 1)
					- (BombSprite.spriteSize >> 1), scrollOffset
					+ (BombSprite.spriteSize >> 1) + (font.getHeight() * 10),
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(BombSprite.bombImages[2], (getWidth() >> 1)
					+ (BombSprite.spriteSize >> 1), scrollOffset
					+ (BombSprite.spriteSize >> 1) + (font.getHeight() * 10),
					Graphics.TOP | Graphics.LEFT);

			g.drawChars(objectiveText, 51, 8, (getWidth() >> 1)
					- (font.charsWidth(objectiveText, 51, 8) >> 1),
					scrollOffset + (font.getHeight() * 12), Graphics.TOP
							| Graphics.LEFT);

			// Builds the first frame of each of the two enemy kinds from its parts. Each entry of
			// frameParts[k][0].data indexes both an image and that image's x,y offset. The first
			// kind sits Enemy.size left of centre, and the second starts at the centre.
			for (int i = 0; i < Enemy.frameParts[0][0].data.length; i++) {
				g.drawImage(Enemy.enemyImages[0]
						[Enemy.frameParts[0][0].data[i]],
						(getWidth() >> 1)
								- Enemy.size
								+ Enemy.frameOffsets[0][Enemy.frameParts[0][0].data[i]][0],
						scrollOffset
								+ (font.getHeight() * 13)
								+ Enemy.frameOffsets[0][Enemy.frameParts[0][0].data[i]][1],
						Graphics.TOP | Graphics.LEFT);

			}

			for (int i = 0; i < Enemy.frameParts[1][0].data.length; i++) {
				g.drawImage(Enemy.enemyImages[1]
						[Enemy.frameParts[1][0].data[i]],
						(getWidth() >> 1)
								+ Enemy.frameOffsets[1][Enemy.frameParts[1][0].data[i]][0],
						scrollOffset
								+ (font.getHeight() * 13)
								+ Enemy.frameOffsets[1][Enemy.frameParts[1][0].data[i]][1],
						Graphics.TOP | Graphics.LEFT);

			}

			g.drawChars(objectiveText, 59, 11,
					(getWidth() >> 1)
							- (font.charsWidth(objectiveText, 59, 11) >> 1),
					scrollOffset + (font.getHeight() * 15), Graphics.TOP
							| Graphics.LEFT);
			g.drawImage(Barricade.barricadeImage,
					(getWidth() >> 1)
							- (Barricade.blockSize + (Barricade.blockSize >> 1)),
					scrollOffset + (font.getHeight() * 16), Graphics.TOP
							| Graphics.LEFT);

		} else if (screenState == 2 || screenState == 7) {
			g.setColor(0xffffff);

			// Clips the scrolling body to begin at row 4, so it slides under the fixed header rows
			// 0 to 3, which are drawn afterwards once the clip is reset.
			g.setClip(0, font.getHeight() * 4, getWidth(), getHeight());
			drawCenteredChars(g, copyrightText, 0, 23, 4);
			drawCenteredChars(g, copyrightText, 23, 15, 5);
			drawCenteredChars(g, copyrightText, 38, 19, 6);
			drawCenteredChars(g, contactText, 0, 16, 8);

			// Headings are drawn in blue (0xC8) and entries in white. Every row here is placed
			// relative to scrollOffset, which run() keeps lowering.
			g.setColor(0xC8);
			drawCenteredChars(g, creditsText, 12, 8, 10);
			drawCenteredChars(g, creditsText, 20, 12, 13);
			g.setColor(0xffffff);
			drawCenteredChars(g, creditNames, 0, 10, 14);
			drawCenteredChars(g, creditNames, 10, 11, 15);
			drawCenteredChars(g, creditNames, 36, 12, 16);
			drawCenteredChars(g, creditNames, 58, 3, 17);
			g.setColor(0xC8);
			drawCenteredChars(g, creditsText, 32, 10, 19);
			g.setColor(0xffffff);
			drawCenteredChars(g, creditNames, 10, 11, 20);
			drawCenteredChars(g, creditNames, 0, 10, 21);
			g.setColor(0xC8);
			drawCenteredChars(g, creditsText, 42, 12, 23);
			g.setColor(0xffffff);
			drawCenteredChars(g, creditNames, 10, 11, 24);
			drawCenteredChars(g, creditNames, 0, 10, 25);
			drawCenteredChars(g, creditNames, 36, 12, 26);
			g.setColor(0xC8);
			drawCenteredChars(g, creditsText, 54, 13, 28);
			g.setColor(0xffffff);
			drawCenteredChars(g, creditNames, 36, 12, 29);
			drawCenteredChars(g, creditNames, 0, 10, 30);
			drawCenteredChars(g, creditNames, 10, 11, 31);
			drawCenteredChars(g, creditNames, 21, 15, 32);
			drawCenteredChars(g, creditNames, 48, 10, 33);
			drawCenteredChars(g, creditNames, 58, 3, 34);
			g.setColor(0xC8);
			drawCenteredChars(g, creditsText, 67, 4, 36);
			g.setColor(0xffffff);
			drawCenteredChars(g, creditNames, 48, 10, 37);
			drawCenteredChars(g, creditNames, 0, 10, 38);
			drawCenteredChars(g, creditNames, 21, 15, 39);
			drawCenteredChars(g, creditNames, 10, 11, 40);
			g.setColor(0xC8);
			drawCenteredChars(g, creditsText, 71, 6, 42);
			g.setColor(0xffffff);
			drawCenteredChars(g, creditNames, 10, 11, 43);
			drawCenteredChars(g, creditNames, 21, 15, 44);
			g.setColor(0xC8);
			drawCenteredChars(g, creditsText, 77, 3, 46);
			g.setColor(0xffffff);
			drawCenteredChars(g, creditNames, 0, 10, 47);
			drawCenteredChars(g, creditNames, 36, 12, 48);
			drawCenteredChars(g, creditNames, 10, 11, 49);
			drawCenteredChars(g, creditNames, 21, 15, 50);
			drawCenteredChars(g, creditNames, 48, 10, 51);
			drawCenteredChars(g, creditNames, 58, 3, 52);
			drawCenteredChars(g, creditNames, 61, 12, 53);
			drawCenteredChars(g, creditNames, 73, 12, 54);
			drawCenteredChars(g, creditNames, 85, 12, 55);

			g.setClip(0, 0, getWidth(), getHeight());
			drawCenteredCharsAt(g, titleText, 0, 20, 0);
			drawCenteredCharsAt(g, creditsText, 0, 12, 1);

			g.setColor(0xff0000);
			drawCenteredCharsAt(g, creditsText, 80, 14, 2);
			// When the site text is wider than the screen, a shorter slice of contactText is drawn
			// in its place.
			if (font.charsWidth(siteText, 0, 23) > getWidth())
				drawCenteredCharsAt(g, contactText, 5, 11, 3);
			else
				drawCenteredCharsAt(g, siteText, 0, 23, 3);

		} else if (screenState == 4) {
			// New-game confirmation: a warning that the save will be erased, Yes on row 6 and No
			// on row 7, with the cursor image beside row menuCursor + 6.
			if (logoImage != null) {
				g.drawImage(logoImage, (getWidth() >> 1)
						- (logoImage.getWidth() >> 1), (getHeight() >> 1)
						- (logoImage.getHeight() >> 1),
						Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(0xffffff);

			drawCenteredCharsAt(g, menuItems, 0, 8, 0);

			drawCenteredCharsAt(g, confirmText, 0, 16, 2);
			drawCenteredCharsAt(g, confirmText, 16, 16, 3);
			drawCenteredCharsAt(g, confirmText, 32, 16, 4);

			g.drawChars(confirmText, 48, 3, menuX + 24, font.getHeight() * 6,
					Graphics.TOP | Graphics.LEFT);
			g.drawChars(confirmText, 51, 2, menuX + 24, font.getHeight() * 7,
					Graphics.TOP | Graphics.LEFT);
			if (bombImage != null) {
				g.drawImage(bombImage, menuX + 8, (font.getHeight()
						* (menuCursor + 6) - 8 + (font.getHeight() >> 1)),
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(bombImage, menuX + 8, (font.getHeight()
						* (menuCursor + 6) - 8 + (font.getHeight() >> 1)),
						Graphics.TOP | Graphics.LEFT);
			}

		} else if (screenState == 6) {
			if (logoImage != null) {
				g.drawImage(logoImage, (getWidth() >> 1)
						- (logoImage.getWidth() >> 1), (getHeight() >> 1)
						- (logoImage.getHeight() >> 1),
						Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(0xffffff);
			// A value of -2 shows the unassigned-keys error, and 0 to 8 shows the prompt for the
			// key to assign. Both boxes are drawn over the lower half of the screen.
			if (keyEditIndex == -2) {
				g.setColor(0x888888);
				g.fillRect(0, (getHeight() >> 1), getWidth() - 1,
						font.getHeight() * 4);
				g.setColor(0);
				g.drawRect(0, (getHeight() >> 1), getWidth() - 1,
						font.getHeight() * 4);

				g.drawChars(pressKeyText, 37, 20,
						(getWidth() >> 1)
								- (font.charsWidth(pressKeyText, 37, 20) >> 1),
						(getHeight() >> 1) + font.getHeight(), Graphics.TOP
								| Graphics.LEFT);
				g.drawChars(pressKeyText, 57, 20,
						(getWidth() >> 1)
								- (font.charsWidth(pressKeyText, 57, 20) >> 1),
						(getHeight() >> 1) + font.getHeight() * 2,
						Graphics.TOP | Graphics.LEFT);
			} else if (keyEditIndex != -1) {
				g.setColor(0x888888);
				g.fillRect(0, (getHeight() >> 1), getWidth() - 1,
						font.getHeight() * 4);
				g.setColor(0);
				g.drawRect(0, (getHeight() >> 1), getWidth() - 1,
						font.getHeight() * 4);

				g.drawChars(pressKeyText, 0, 16,
						(getWidth() >> 1)
								- (font.charsWidth(pressKeyText, 0, 16) >> 1),
						(getHeight() >> 1) + font.getHeight(), Graphics.TOP
								| Graphics.LEFT);
				g.drawChars(pressKeyText, 16, 21,
						(getWidth() >> 1)
								- (font.charsWidth(pressKeyText, 16, 21) >> 1),
						(getHeight() >> 1) + font.getHeight() * 2,
						Graphics.TOP | Graphics.LEFT);

			} else {
				drawCenteredCharsAt(g, keyConfigText, 0, 12, 0);
				g.setClip(0, font.getHeight() * 1, getWidth(), getHeight()
						- (font.getHeight() * 1));
				// Scrolls the list once the cursor passes row 4: with the cursor on row 7 and font
				// height 16, rows shift up by 48 px. The clip set just above keeps shifted rows
				// out of the title row.
				scrollOffset = (menuCursor > 4) ? (short) ((menuCursor - 4) * font
						.getHeight()) : 0;
				// Labels start just right of the bomb cursor. Key names start 3 px beyond the
				// width of the Pickup Bomb label, measured from the label column.
				int x = 0 + bombImage.getWidth() + 3;
				int y = x + font.charsWidth(keyConfigText, 38, 11) + 3;
				// Rows run in menuCursor order, which is the order keyPressed() uses for
				// keyEditIndex, so row k+1 shows the binding that case k assigns.
				g.drawChars(keyConfigText, 12, 8, x, font.getHeight() * 1
						- scrollOffset, Graphics.TOP | Graphics.LEFT);
				drawKeyLabel(g, keyBombDrop, y, font.getHeight() * 1
						- scrollOffset);

				g.drawChars(keyConfigText, 20, 9, x, font.getHeight() * 2
						- scrollOffset, Graphics.TOP | Graphics.LEFT);
				drawKeyLabel(g, keyBombPause, y, font.getHeight() * 2
						- scrollOffset);

				g.drawChars(keyConfigText, 38, 11, x, font.getHeight() * 3
						- scrollOffset, Graphics.TOP | Graphics.LEFT);
				drawKeyLabel(g, keyBombFire, y, font.getHeight() * 3
						- scrollOffset);

				g.drawChars(keyConfigText, 49, 4, x, font.getHeight() * 4
						- scrollOffset, Graphics.TOP | Graphics.LEFT);
				drawKeyLabel(g, keyPickup, y, font.getHeight() * 4
						- scrollOffset);

				g.drawChars(keyConfigText, 53, 8, x, font.getHeight() * 5
						- scrollOffset, Graphics.TOP | Graphics.LEFT);
				drawKeyLabel(g, keyClimb, y, font.getHeight() * 5
						- scrollOffset);

				g.drawChars(keyConfigText, 61, 10, x, font.getHeight() * 6
						- scrollOffset, Graphics.TOP | Graphics.LEFT);
				drawKeyLabel(g, keyClimbUp, y, font.getHeight() * 6
						- scrollOffset);

				g.drawChars(keyConfigText, 71, 9, x, font.getHeight() * 7
						- scrollOffset, Graphics.TOP | Graphics.LEFT);
				drawKeyLabel(g, keyMoveDown, y, font.getHeight() * 7
						- scrollOffset);

				g.drawChars(keyConfigText, 80, 10, x, font.getHeight() * 8
						- scrollOffset, Graphics.TOP | Graphics.LEFT);
				drawKeyLabel(g, keyMoveLeft, y, font.getHeight() * 8
						- scrollOffset);

				g.drawChars(keyConfigText, 29, 5, x, font.getHeight() * 9
						- scrollOffset, Graphics.TOP | Graphics.LEFT);
				drawKeyLabel(g, keyMoveRight, y, font.getHeight() * 9
						- scrollOffset);

				// Draws the cursor 8 px above the middle of row 1 + menuCursor, applying the same
				// scroll shift as the rows.
				if (bombImage != null && menuCursor >= 0
						&& menuCursor < 9) {
					g.drawImage(bombImage, 0, (font.getHeight()
							* (1 + menuCursor) - scrollOffset - 8 + (font
							.getHeight() >> 1)),
							Graphics.TOP | Graphics.LEFT);
				}
			}

		} else {

			// Main menu: the title in yellow on row 0, then seven items on rows 1 to 7 in cursor
			// order: New Game, Continue Game, Restart Level, Options, Instructions, About, Exit.
			// Because of this order, the slices are not taken from menuItems in array order.
			if (logoImage != null) {
				g.drawImage(logoImage, (getWidth() >> 1)
						- (logoImage.getWidth() >> 1), (getHeight() >> 1)
						- (logoImage.getHeight() >> 1),
						Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(0xefef2f);

			g.drawChars(titleText, 0, titleText.length,
					(getWidth() >> 1)
							- (font.charsWidth(titleText, 0, titleText.length) >> 1),
					0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffffff);

			g.drawChars(menuItems, 0, 8, menuX + 24, font.getHeight(),
					Graphics.TOP | Graphics.LEFT);
			g.drawChars(menuItems, 8, 13, menuX + 24, font.getHeight() * 2,
					Graphics.TOP | Graphics.LEFT);
			g.drawChars(menuItems, 49, 13, menuX + 24, font.getHeight() * 3,
					Graphics.TOP | Graphics.LEFT);
			g.drawChars(menuItems, 21, 7, menuX + 24, font.getHeight() * 4,
					Graphics.TOP | Graphics.LEFT);
			g.drawChars(menuItems, 28, 12, menuX + 24, font.getHeight() * 5,
					Graphics.TOP | Graphics.LEFT);
			g.drawChars(menuItems, 40, 5, menuX + 24, font.getHeight() * 6,
					Graphics.TOP | Graphics.LEFT);
			g.drawChars(menuItems, 45, 4, menuX + 24, font.getHeight() * 7,
					Graphics.TOP | Graphics.LEFT);
			// The bomb cursor sits 8 px above the vertical middle of row menuCursor + 1, which is
			// the row of the selected item.
			if (bombImage != null)
				g.drawImage(bombImage, menuX + 8,
						(font.getHeight() * (menuCursor + 1) - 8 + (font
								.getHeight() >> 1)), Graphics.TOP
								| Graphics.LEFT);

		}
	}

	/**
	 * Loops in 100 ms ticks until finished. Each tick advances the timed intro, notice and title
	 * screens, scrolls the instructions and credits, repaints when asked, and then carries out
	 * pendingAction. Times are masked to non-negative values so they fit in timerBase.
	 */
	public final void run() {
		while (!finished) {
			if (timerBase == 0) {
				timerBase = (int) (System.currentTimeMillis() & 0x7fffffff);
			}

			// timerBase is reset when the intro ends but not when the notice ends, so both later
			// limits count from the end of the intro. The intro runs from 0 to 3 s after start,
			// the notice until 8 s and the title until 11 s.
			if (introActive
					&& (System.currentTimeMillis() & 0x7fffffff) - timerBase > 3000L) {
				introActive = false;
				screenState = 10;
				timerBase = (int) (System.currentTimeMillis() & 0x7fffffff);
				redrawNeeded = true;
			} else if (screenState == 10
					&& (System.currentTimeMillis() & 0x7fffffff) - timerBase > 5000L) {
				screenState = 12;
				menuCursor = 0;
				redrawNeeded = true;
				if (pendingSave) {
					pendingSave = false;
					game.returnToGame();
					
				}

			} else if (screenState == 12
					&& (System.currentTimeMillis() & 0x7fffffff) - timerBase > 8000L) {
				screenState = 1;
				redrawNeeded = true;
			}
			// Each tick while a key is held moves the text by half a font height. With font height
			// 16 that is 8 px per 100 ms, kept between -192 and 32.
			if (screenState == 3) {
				if (downHeld) {

					scrollOffset -= (font.getHeight() >> 1);
					if (scrollOffset < (font.getHeight() * -12)) {

						scrollOffset = (short) (font.getHeight() * -12);

					}
					redrawNeeded = true;
				} else if (upHeld) {
					scrollOffset += (font.getHeight() >> 1);
					if (scrollOffset > (font.getHeight() * 2)) {

						scrollOffset = (short) (font.getHeight() * 2);

					}

					redrawNeeded = true;
				}
			}
			// The credits move up an eighth of a font height per tick (2 px with height 16) and
			// repaint on every tick, whatever redrawNeeded says.
			if (screenState == 2 || screenState == 7) {
				scrollOffset -= (font.getHeight() >> 3);
				repaint();
				this.serviceRepaints();
			}
			// pendingAction is handled only after the repaint has been serviced, and it is then
			// cleared, so each request is acted on once.
			if (redrawNeeded) {
				repaint();
				this.serviceRepaints();
				redrawNeeded = false;
				if (pendingAction == 1) {
					game.returnToGame();
					game.startLevel(Game.level);
					pendingAction = 0;
				} else if (pendingAction == 2) {
					game.returnToGame();
					if (!Game.playing)
						game.startLevel(Game.level);

					pendingAction = 0;

				} else if (pendingAction == 3) {
					game.returnToGame();
					Game.retryLevel();
					pendingAction = 0;
				}
			}
			// An interrupted sleep ends the loop and is reported through Game.showError.
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
				Game.showError(e.getMessage());
				finished = true;
			}

		}
	}

	/**
	 * Handles a key in this order: ignored on timed screens, then the error box, then key capture
	 * for an options row, then '*' and digits for the level loader, and finally game actions for
	 * the menus. Each path only changes state and sets redrawNeeded or pendingAction for run().
	 */
	protected final void keyPressed(int keyCode) {

		if (introActive || screenState == 12 || screenState == 10)
			return;
		int gameAction = getGameAction(keyCode);
		// While the error box is open, only FIRE closes it; any other key just causes a redraw.
		if (keyEditIndex == -2) {
			if (gameAction == Canvas.FIRE) {
				keyEditIndex = -1;
			}
			redrawNeeded = true;
			return;
		}
		// Captures a key for row keyEditIndex. The pressed code is first cleared from the first
		// other row found holding it, which leaves that row at 0, and is then stored for this row.
		// A row left at 0 later blocks Save until it is assigned again.
		if (keyEditIndex >= 0) {

			switch (keyEditIndex) {
			case 0:
				if (keyCode == keyBombPause)
					keyBombPause = 0;
				else if (keyCode == keyBombFire)
					keyBombFire = 0;
				else if (keyCode == keyPickup)
					keyPickup = 0;
				else if (keyCode == keyMoveRight)
					keyMoveRight = 0;
				else if (keyCode == keyClimb)
					keyClimb = 0;
				else if (keyCode == keyClimbUp)
					keyClimbUp = 0;
				else if (keyCode == keyMoveDown)
					keyMoveDown = 0;
				else if (keyCode == keyMoveLeft)
					keyMoveLeft = 0;

				keyBombDrop = keyCode;
				keyEditIndex = -1;
				break;
			case 1:
				if (keyCode == keyBombDrop)
					keyBombDrop = 0;
				else if (keyCode == keyBombFire)
					keyBombFire = 0;
				else if (keyCode == keyPickup)
					keyPickup = 0;
				else if (keyCode == keyMoveRight)
					keyMoveRight = 0;
				else if (keyCode == keyClimb)
					keyClimb = 0;
				else if (keyCode == keyClimbUp)
					keyClimbUp = 0;
				else if (keyCode == keyMoveDown)
					keyMoveDown = 0;
				else if (keyCode == keyMoveLeft)
					keyMoveLeft = 0;

				keyBombPause = keyCode;
				keyEditIndex = -1;
				break;
			case 2:
				if (keyCode == keyBombDrop)
					keyBombDrop = 0;
				else if (keyCode == keyBombPause)
					keyBombPause = 0;
				else if (keyCode == keyPickup)
					keyPickup = 0;
				else if (keyCode == keyMoveRight)
					keyMoveRight = 0;
				else if (keyCode == keyClimb)
					keyClimb = 0;
				else if (keyCode == keyClimbUp)
					keyClimbUp = 0;
				else if (keyCode == keyMoveDown)
					keyMoveDown = 0;
				else if (keyCode == keyMoveLeft)
					keyMoveLeft = 0;

				keyBombFire = keyCode;
				keyEditIndex = -1;
				break;
			case 3:
				if (keyCode == keyBombDrop)
					keyBombDrop = 0;
				else if (keyCode == keyBombPause)
					keyBombPause = 0;
				else if (keyCode == keyBombFire)
					keyBombFire = 0;
				else if (keyCode == keyMoveRight)
					keyMoveRight = 0;
				else if (keyCode == keyClimb)
					keyClimb = 0;
				else if (keyCode == keyClimbUp)
					keyClimbUp = 0;
				else if (keyCode == keyMoveDown)
					keyMoveDown = 0;
				else if (keyCode == keyMoveLeft)
					keyMoveLeft = 0;

				keyPickup = keyCode;
				keyEditIndex = -1;
				break;
			case 4:
				if (keyCode == keyBombDrop)
					keyBombDrop = 0;
				else if (keyCode == keyBombPause)
					keyBombPause = 0;
				else if (keyCode == keyBombFire)
					keyBombFire = 0;
				else if (keyCode == keyPickup)
					keyPickup = 0;
				else if (keyCode == keyMoveRight)
					keyMoveRight = 0;
				else if (keyCode == keyClimbUp)
					keyClimbUp = 0;
				else if (keyCode == keyMoveDown)
					keyMoveDown = 0;
				else if (keyCode == keyMoveLeft)
					keyMoveLeft = 0;

				keyClimb = keyCode;
				keyEditIndex = -1;
				break;
			case 5:
				if (keyCode == keyBombDrop)
					keyBombDrop = 0;
				else if (keyCode == keyBombPause)
					keyBombPause = 0;
				else if (keyCode == keyBombFire)
					keyBombFire = 0;
				else if (keyCode == keyPickup)
					keyPickup = 0;
				else if (keyCode == keyMoveRight)
					keyMoveRight = 0;
				else if (keyCode == keyClimb)
					keyClimb = 0;
				else if (keyCode == keyMoveDown)
					keyMoveDown = 0;
				else if (keyCode == keyMoveLeft)
					keyMoveLeft = 0;

				keyClimbUp = keyCode;
				keyEditIndex = -1;
				break;
			case 6:
				if (keyCode == keyBombDrop)
					keyBombDrop = 0;
				else if (keyCode == keyBombPause)
					keyBombPause = 0;
				else if (keyCode == keyBombFire)
					keyBombFire = 0;
				else if (keyCode == keyPickup)
					keyPickup = 0;
				else if (keyCode == keyMoveRight)
					keyMoveRight = 0;
				else if (keyCode == keyClimb)
					keyClimb = 0;
				else if (keyCode == keyClimbUp)
					keyClimbUp = 0;
				else if (keyCode == keyMoveLeft)
					keyMoveLeft = 0;

				keyMoveDown = keyCode;
				keyEditIndex = -1;
				break;
			case 7:
				if (keyCode == keyBombDrop)
					keyBombDrop = 0;
				else if (keyCode == keyBombPause)
					keyBombPause = 0;
				else if (keyCode == keyBombFire)
					keyBombFire = 0;
				else if (keyCode == keyPickup)
					keyPickup = 0;
				else if (keyCode == keyMoveRight)
					keyMoveRight = 0;
				else if (keyCode == keyClimb)
					keyClimb = 0;
				else if (keyCode == keyClimbUp)
					keyClimbUp = 0;
				else if (keyCode == keyMoveDown)
					keyMoveDown = 0;

				keyMoveLeft = keyCode;
				keyEditIndex = -1;
				break;
			case 8:
				if (keyCode == keyBombDrop)
					keyBombDrop = 0;
				else if (keyCode == keyBombPause)
					keyBombPause = 0;
				else if (keyCode == keyBombFire)
					keyBombFire = 0;
				else if (keyCode == keyPickup)
					keyPickup = 0;
				else if (keyCode == keyClimb)
					keyClimb = 0;
				else if (keyCode == keyClimbUp)
					keyClimbUp = 0;
				else if (keyCode == keyMoveDown)
					keyMoveDown = 0;
				else if (keyCode == keyMoveLeft)
					keyMoveLeft = 0;

				keyMoveRight = keyCode;
				keyEditIndex = -1;
				break;

			}
			redrawNeeded = true;
			return;
		}

		// The '*' check comes before the digit switch, so '*' never adds a digit. Entering 0
		// cancels. Levels of 100 and up are accepted only while Game.allLevelsUnlocked is set.
		// Any other value leaves the loader.
		if (keyCode == '*') {
			// On any other screen, '*' opens the loader with Back enabled and an empty number; on
			// the loader itself, it submits the number.
			if (screenState != 9) {
				addCommand(backCommand);
				screenState = 9;
				levelInput = 0;
				redrawNeeded = true;
			} else {
				if (levelInput != 0) {

					// Worked example: typing 4 then 2 gives 42, which is under 100, so Game.level
					// becomes 42, the score resets and pendingAction 1 makes run() start that
					// level.
					if (levelInput < 100 || Game.allLevelsUnlocked) {
						pendingAction = 1;

						Game.level = levelInput;
						Game.score = 0;

					} else {
						// this code unlocks loading of levels from 100 up
						if (levelInput == 2555857)
							Game.allLevelsUnlocked = true;
						goBack();
					}

				} else
					goBack();

			}
		}

		// Key codes 48 to 57 are the characters '0' to '9', and each is appended as the next
		// decimal digit, so 1 then 2 gives 12. Other keys leave the number unchanged but still
		// cause a redraw.
		if (screenState == 9) {
			switch (keyCode) {
			case 48:
				levelInput *= 10;
				break;
			case 49:
				levelInput *= 10;
				levelInput += 1;
				break;
			case 50:
				levelInput *= 10;
				levelInput += 2;
				break;
			case 51:
				levelInput *= 10;
				levelInput += 3;
				break;
			case 52:
				levelInput *= 10;
				levelInput += 4;
				break;
			case 53:
				levelInput *= 10;
				levelInput += 5;
				break;
			case 54:
				levelInput *= 10;
				levelInput += 6;
				break;
			case 55:
				levelInput *= 10;
				levelInput += 7;
				break;
			case 56:
				levelInput *= 10;
				levelInput += 8;
				break;
			case 57:
				levelInput *= 10;
				levelInput += 9;
				break;

			}
			redrawNeeded = true;

		}

		switch (gameAction) {
		case FIRE:

			// On the main menu, menuCursor selects an item in drawn order, as listed in paint().
			if (screenState == 1) {
				redrawNeeded = true;
				switch (menuCursor) {
				case 0:
					// When Game.playing is set or Game.level is not 1, the player is asked to
					// confirm, with the cursor starting on No; otherwise level 1 starts at once
					// with a zero score.
					if (Game.playing || Game.level != 1) {
						screenState = 4;
						menuCursor = 1;
						startLevel = 1;
						redrawNeeded = true;
						addCommand(backCommand);
					} else {
						Game.score = 0;
						pendingAction = 1;
						redrawNeeded = true;
					}

					break;
				case 1:

					pendingAction = 2;
					break;

				case 2:
					// Retry works only while a level is playing. It costs 100 points from the
					// score the level began with, never going below 0: 350 gives 250, and 80 gives
					// 0.
					if (Game.playing) {
						pendingAction = 3;
						Game.score = (Game.levelStartScore > 100) ? Game.levelStartScore - 100
								: 0;
					}

					break;
				case 3:
					// Options copies the current GameScreen bindings into the working copies.
					// Nothing is written back unless Save succeeds after at least one edit.
					screenState = 6;
					saveKeys = false;
					menuCursor = 0;
					keyEditIndex = -1;
					keyBombDrop = GameScreen.setBombKey;
					keyBombPause = GameScreen.dropBombKey;
					keyBombFire = GameScreen.pickupBombKey;
					keyPickup = GameScreen.fireKey;
					keyMoveRight = GameScreen.pauseKey;
					keyClimb = GameScreen.upKey;
					keyClimbUp = GameScreen.downKey;
					keyMoveDown = GameScreen.leftKey;
					keyMoveLeft = GameScreen.rightKey;
					addCommand(backCommand);
					addCommand(saveCommand);
					break;
				case 4:
					screenState = 3;
					scrollOffset = 0;
					addCommand(backCommand);
					break;
				case 5:
					screenState = 2;

					// The credits start a quarter of the screen height down, and run() scrolls
					// them up from there.
					scrollOffset = (short) (getHeight() >> 2);
					addCommand(backCommand);
					break;
				case 6:
					try {
						game.destroyApp(true);
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				}

			} else if (screenState == 6) {
				// FIRE on an options row opens key capture for that row and marks the bindings as
				// changed.
				saveKeys = true;
				keyEditIndex = menuCursor;
				redrawNeeded = true;
			} else if (screenState == 4) {
				if (menuCursor == 0) {
					Game.level = startLevel;
					Game.score = 0;
					pendingAction = 1;
					redrawNeeded = true;

				} else

					goBack();
			} else if (screenState == 5) {
				// FIRE moves from the victory screen to the final score, and from the final score
				// to the credits.
				screenState = 13;
				redrawNeeded = true;
			} else if (screenState == 13) {
				scrollOffset = (short) (getHeight() >> 2);
				screenState = 2;
				addCommand(backCommand);
			}

			break;
		// On the instructions screen UP sets upHeld, which run() turns into a larger
		// scrollOffset. DOWN does the opposite, so the text moves like a list.
		case UP:
			redrawNeeded = true;
			if (screenState == 3) {
				upHeld = true;
			} else if (screenState == 6) {
				// The cursor wraps: UP from row 0 goes to row 8 in options and to row 6 on the
				// main menu, while the confirmation simply toggles between its two rows.
				menuCursor = (menuCursor - 1 < 0) ? 8 : (byte) (menuCursor - 1);
			} else if (screenState == 4) {
				menuCursor = (menuCursor == 1) ? (byte) 0 : (byte) 1;

			} else {

				menuCursor = (menuCursor - 1 < 0) ? 6 : (byte) (menuCursor - 1);
			}
			break;

		case DOWN:
			redrawNeeded = true;
			if (screenState == 3) {
				downHeld = true;
			} else if (screenState == 6) {
				menuCursor = (menuCursor + 1 > 8) ? 0 : (byte) (menuCursor + 1);
			} else if (screenState == 4) {
				menuCursor = (menuCursor == 1) ? (byte) 0 : (byte) 1;

			} else {

				menuCursor = (menuCursor + 1 > 6) ? 0 : (byte) (menuCursor + 1);
			}
			break;

		}
	}

	/**
	 * Save handler. It does nothing during key capture or while the error box is open. If any row
	 * is unbound, it opens the error box and stays on the screen. Otherwise it copies edited
	 * bindings to GameScreen row by row, stores them with Game.writeSaveData(), and restores the
	 * main menu.
	 */
	private void confirmKeyBindings() {
		if (screenState == 6 && keyEditIndex == -1) {
			if (keyBombDrop == 0 || keyBombPause == 0 || keyBombFire == 0
					|| keyPickup == 0 || keyMoveRight == 0 || keyClimb == 0
					|| keyClimbUp == 0 || keyMoveDown == 0 || keyMoveLeft == 0) {
				keyEditIndex = -2;

			} else {
				if (saveKeys) {

					GameScreen.setBombKey = keyBombDrop;
					GameScreen.dropBombKey = keyBombPause;
					GameScreen.pickupBombKey = keyBombFire;
					GameScreen.fireKey = keyPickup;
					GameScreen.pauseKey = keyMoveRight;
					GameScreen.upKey = keyClimb;
					GameScreen.downKey = keyClimbUp;
					GameScreen.leftKey = keyMoveDown;
					GameScreen.rightKey = keyMoveLeft;
					Game.writeSaveData();
				}

				screenState = 1;
				keyEditIndex = -1;
				menuCursor = 0;
				removeCommand(backCommand);
				removeCommand(saveCommand);

			}
			redrawNeeded = true;
		}
	}

	/**
	 * Back handler, also called when the loader submits 0 or a refused number. On options it first
	 * cancels a key capture or the error box, and leaves only from the list. Other screens return
	 * to the main menu with the cursor on About, Instructions or New Game as matches the screen.
	 */
	private void goBack() {
		if (screenState == 6) {
			if (keyEditIndex == -1) {
				screenState = 1;
				menuCursor = 0;
				removeCommand(backCommand);
				removeCommand(saveCommand);
			}
			keyEditIndex = -1;
			redrawNeeded = true;

		} else if (screenState == 2 || screenState == 7) {
			screenState = 1;
			menuCursor = 5;
			redrawNeeded = true;
			removeCommand(backCommand);
		} else if (screenState == 3) {
			screenState = 1;
			menuCursor = 4;
			redrawNeeded = true;
			removeCommand(backCommand);
		} else if (screenState == 4 || screenState == 9) {
			screenState = 1;
			menuCursor = 0;
			redrawNeeded = true;
			removeCommand(backCommand);
		}
	}

	/**
	 * Any key release stops the instructions from scrolling, whichever key it was.
	 */
	protected final void keyReleased(int keyCode) {
		downHeld = false;
		upHeld = false;
	}

	protected final void keyRepeated(int keyCode) {

	}

	protected final void pointerDragged(int x, int y) {

	}

	protected final void pointerPressed(int x, int y) {

	}

	protected final void pointerReleased(int x, int y) {

	}

	/**
	 * Routes the two soft commands: Back goes to goBack() and Save goes to confirmKeyBindings().
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			goBack();
		} else if (command == saveCommand) {
			confirmKeyBindings();
		}
	}

}
