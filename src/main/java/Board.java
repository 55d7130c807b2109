/*
 * Runs one level of a game in which items fall toward one or two racers. The constructor sets the
 * level and, through initialize and setupRound, picks the level's target kinds and fills a
 * 100-entry queue of item kinds. After that, update is called each tick and paint each frame.
 * update spawns items from the queue on a timer and moves them. Items that collide with a racer go
 * through applyItem, which changes the racer, the shared GameCanvas.score and a combo code matched
 * against pattern tables. Timed events chosen by difficulty add a deadly item, a sideways push
 * effect or a flashing row.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Board {
	/**
	 * Replaced in the constructor by game.getTriIcons(). Index 0 is drawn with foodCells and index
	 * 1 with iconCells.
	 */
	public Image[] images = new Image[3];
	public Random random;
	public Racer player;
	public Racer player2;
	public GameCanvas game;
	/**
	 * Each row holds four values that are passed as the source region to GameCanvas.drawRegion.
	 */
	public short[][] foodCells;
	public short[][] iconCells;
	/**
	 * update spawns the next queued item once GameCanvas.totalTime has moved more than
	 * spawnInterval past this value.
	 */
	public long lastSpawnTime;
	public int spawnInterval = 1500;
	/**
	 * update calls spawnByDifficulty once GameCanvas.totalTime has moved more than effectInterval
	 * past this value.
	 */
	public long lastEffectTime;
	public byte[] slotFlags = new byte[4];
	private int effectInterval = 20000;
	/**
	 * Set by chooseDifficulty to a value from 0 to 3. At 0, spawnByDifficulty does nothing.
	 */
	private int difficulty;
	/**
	 * Set by spawnByDifficulty and cleared on the next update, which spawns one kind-25 item.
	 */
	private boolean spawnOne;
	private boolean showEffect;
	/**
	 * Counts down once per update from the 50 set in startEffect. Items inside the effect's
	 * vertical band are pushed sideways while it is above 0.
	 */
	private int effectTimer;
	private int effectX;
	private int effectY;
	private int startX = 0;
	private int altX = 128;
	private boolean pending;
	private int pendingTimer;
	private int cooldown = 50;
	private int threshold = 100;
	public boolean showTimer;
	/**
	 * Passed to addInvulnTicks when a racer takes a kind-17 item.
	 */
	public int centerLine = 15;
	public static int digitCell = 25;
	public static int countMarkCell = 35;
	public static int chainLinkCell = 37;
	public static int chainEndCell = 36;
	/**
	 * Static, so every Board shares it. drawStripe reads it as a row of iconCells.
	 */
	public static int stripeCell;
	private int spareCount = 5;
	/**
	 * Together with flashPhase and flashCounter, drives the row animation in paint. Phase 1 slides
	 * in, 0 holds and -1 slides out.
	 */
	private boolean flashing = false;
	private int flashPhase = 0;
	private int flashCounter = 0;
	public int frameCount;
	/**
	 * One to four distinct target kinds, drawn by setupRound. chosenCounts is indexed in parallel
	 * with it.
	 */
	public int[] chosenTypes;
	public int[] chosenCounts;
	private boolean extraMode;
	private int multiplier = 1;
	private int scoreFlag = 0;
	private int animFrame = 0;
	private int bubbleFrame = 0;
	public boolean fastMode;
	public boolean wildMode;
	public boolean calmMode;
	public int[] bonusIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	public int bonusId = 0;
	public int characterSprite;
	public boolean blink;
	public int[][] colorPairs = { { 0xbbfdff, 0xfdb8e6 }, { 0xfffe8c, 0xfeeaaa },
			{ 0xfffe8c, 0xccffcc }, { 0x0874, 0x8a93b0 } };
	public int backgroundColor;
	public int gridColor;

	/**
	 * level must be stored before initialize runs, because setupRound and chooseModes switch on
	 * it. random is only created inside initialize, so the count loop below has to come after that
	 * call.
	 */
	public Board(GameCanvas parent, int level) {
		this.level = level;
		game = parent;
		initialize();
		images = game.getTriIcons();
		foodCells = game.foodCells;
		iconCells = game.iconCells;
		chooseDifficulty();
		fallenItems = new Vector(10);
		extraMode = false;
		// Only the counts at indices below chosenTypes.length are shown or decremented.
		if (level > 9) {
			extraMode = true;
		}
		// Each count is four plus a random remainder of division by 3. For example, a remainder of
		// 2 gives 6.
		chosenCounts = new int[4];
		for (int i = 0; i < 4; i++)
			chosenCounts[i] = 4 + Math.abs(random.nextInt()) % 3;
	}

	/**
	 * Creates the racers, then builds itemTypes. Each target kind fills ten random slots, and
	 * every slot left at 0 gets a random kind from 1 to 21. At level 5, for example, two targets
	 * take 20 slots and 80 slots are random. The random slots can repeat a target or hold a kind
	 * that is never a target.
	 */
	public void setupRound() {
		frameCount++;
		player = new Racer(this, 1, false);

		// player2 stays null in one-player games, and update, paint and collidePlayers test for
		// that.
		if (game.twoPlayer)
			player2 = new Racer(this, 2, true);

		chooseModes();
		itemTypes = new int[100];
		int[] itemBuffer = new int[100];
		boolean[] usedSlot = new boolean[100];

		for (int i = 0; i < itemBuffer.length; i++) {
			itemBuffer[i] = 0;
			usedSlot[i] = false;
		}

		// Levels 1-3 get one target, 4-6 get two and 7-9 get three. Every other level, including 0
		// and negative levels, gets four. Each do-while redraws until the kind differs from the
		// earlier picks and isTrapType rejects it.
		switch (level) {
			case 1:
			case 2:
			case 3:
				chosenTypes = new int[1];
				do {
					chosenTypes[0] = (Math.abs(random.nextInt()) % 15) + 1;
				} while (isTrapType(chosenTypes[0]));
				scatterTypes(chosenTypes, itemBuffer, usedSlot);
				break;
			case 4:
			case 5:
			case 6:
				chosenTypes = new int[2];
				do {
					chosenTypes[0] = (Math.abs(random.nextInt()) % 15) + 1;
				} while (isTrapType(chosenTypes[0]));
				do {
					chosenTypes[1] = (Math.abs(random.nextInt()) % 15) + 1;
				} while (chosenTypes[1] == chosenTypes[0] || isTrapType(chosenTypes[1]));
				scatterTypes(chosenTypes, itemBuffer, usedSlot);
				break;
			case 7:
			case 8:
			case 9:
				chosenTypes = new int[3];
				do {
					chosenTypes[0] = (Math.abs(random.nextInt()) % 15) + 1;
				} while (isTrapType(chosenTypes[0]));
				do {
					chosenTypes[1] = (Math.abs(random.nextInt()) % 15) + 1;
				} while (chosenTypes[1] == chosenTypes[0] || isTrapType(chosenTypes[1]));
				do {
					chosenTypes[2] = (Math.abs(random.nextInt()) % 15) + 1;
				} while (chosenTypes[2] == chosenTypes[0]
						|| chosenTypes[2] == chosenTypes[1] || isTrapType(chosenTypes[2]));
				scatterTypes(chosenTypes, itemBuffer, usedSlot);
				break;
			default:
				chosenTypes = new int[4];
				do {
					chosenTypes[0] = (Math.abs(random.nextInt()) % 15) + 1;
				} while (isTrapType(chosenTypes[0]));
				do {
					chosenTypes[1] = (Math.abs(random.nextInt()) % 15) + 1;
				} while (chosenTypes[1] == chosenTypes[0] || isTrapType(chosenTypes[1]));
				do {
					chosenTypes[2] = (Math.abs(random.nextInt()) % 15) + 1;
				} while (chosenTypes[2] == chosenTypes[0]
						|| chosenTypes[2] == chosenTypes[1] || isTrapType(chosenTypes[2]));
				do {
					chosenTypes[3] = (Math.abs(random.nextInt()) % 15) + 1;
				} while (chosenTypes[3] == chosenTypes[0]
						|| chosenTypes[3] == chosenTypes[1] || chosenTypes[3] == chosenTypes[2]
						|| isTrapType(chosenTypes[3]));
				scatterTypes(chosenTypes, itemBuffer, usedSlot);
				break;
		}

		// Targets are never 0, so a 0 here marks a slot that scatterTypes left free.
		for (int i = 0; i < 100; i++) {
			if (itemBuffer[i] != 0) {
				itemTypes[i] = itemBuffer[i];
			} else {
				itemTypes[i] = (Math.abs(random.nextInt()) % 21) + 1;
			}
		}

	}

	/**
	 * Kinds 6, 9 and 13 are never picked as targets.
	 */
	private boolean isTrapType(int i) {
		if (i == 6 || i == 9 || i == 13) {
			return true;
		}
		return false;
	}

	/**
	 * bonusId counts from 1, so its row in bonusTable is bonusId - 1. Nothing is drawn for id 0.
	 */
	public void drawBonus(Image img, short[][] bonusTable, int x, int y) {
		if (this.bonusActive && this.bonusId >= 1) {
			GameCanvas.drawRegion(img, bonusTable[this.bonusId - 1][0],
					bonusTable[this.bonusId - 1][1], bonusTable[this.bonusId - 1][2],
					bonusTable[this.bonusId - 1][3], x, y, 0);
		}
	}

	// places each chosen type into ten random free slots
	public void scatterTypes(int[] src, int[] out, boolean[] slotUsed) {
		// Retries random slots until a free one turns up. src may hold at most ten kinds; with
		// more, the 100 slots fill and the while never ends. Taking % before Math.abs keeps slot
		// in 0..99.
		for (int i = 0; i < src.length; i++) {
			for (int k = 0; k < 10; k++) {
				int slot = Math.abs(random.nextInt() % 100);
				while (slotUsed[slot]) {
					slot = Math.abs(random.nextInt() % 100);
				}
				out[slot] = src[i];
				slotUsed[slot] = true;
			}
		}
	}

	/**
	 * paint draws timeLeft only while it is above 0.
	 */
	public void startTimer() {
		game.timeLeft = 150000;
		showTimer = true;
	}

	/**
	 * Levels 3-5 get fast mode, 6-9 wild and 10-13 calm. Above 13, a roll from 0 to 100 decides:
	 * for example, 60 gives wild, while 0-24 and 100 give no mode. At most one flag ends up set.
	 */
	public void chooseModes() {
		this.fastMode = false;
		this.calmMode = false;
		this.wildMode = false;
		if ((3 <= level) && (level <= 5))
			this.fastMode = true;
		if ((6 <= level) && (level <= 9))
			this.wildMode = true;
		if ((10 <= level) && (level <= 13))
			this.calmMode = true;
		if (level > 13) {
			roll = Math.abs(random.nextInt() % 101);
			if ((25 <= roll) && (roll < 50))
				this.fastMode = true;
			if ((50 <= roll) && (roll < 75))
				this.wildMode = true;
			if ((75 <= roll) && (roll < 100))
				this.calmMode = true;
		}

	}

	/**
	 * Target kinds are distinct, so at most one count drops, and a count never goes below 0.
	 */
	private void decrementRemaining(int k) {
		for (int i = 0; i < chosenTypes.length; i++) {
			if (chosenTypes[i] == k && chosenCounts[i] >= 1)
				chosenCounts[i]--;
		}
	}

	public void initialize() {
		comboCode = 0;
		activeItems = new Vector(10);
		this.itemCursor = 0;
		// random must exist before setupRound runs. setupRound must run before selectStripeCell,
		// because it sets the mode flags that method reads.
		this.random = new Random();
		setupRound();
		Board.setStripeCell(Math.abs(this.random.nextInt() % 5));
		this.startTimer();
		selectStripeCell();
		characterSprite = Math.abs(random.nextInt()) % 4;
	}

	/**
	 * The default is cell 15. Only one mode flag can be set, so the order of the tests has no
	 * effect.
	 */
	public void selectStripeCell() {
		stripeCell = 15;
		if (this.calmMode)
			stripeCell = 17;
		if (this.wildMode)
			stripeCell = 15;
		if (this.fastMode)
			stripeCell = 16;
	}

	public void reset() {
	}

	private int level;
	/**
	 * Maps an item kind to its frame: kind k uses frame k - 1, so kind 25 uses frame 24.
	 */
	private int[] itemFrames = { 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
			14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24 };
	private int[] itemSpeeds = { 0, 4, 4, 4, 2, 4, 4, 2, 6, 6, 2, 4, 4, 4, 2, 4, 4, 4, 6, 2, 6,
			2, 4, 1, 1, 1, 1, 1, 1 };
	/**
	 * Base points by kind. Kinds 18 to 21 subtract from the score.
	 */
	private int[] itemPoints = { 0, 70, 65, 85, 150, 90, 110, 50, 200, 180,
			167, 60, 80, 95, 110, 55, 50, 100, -100, -50, -150, -200, 0, 0, 0,
			0, 0, 0, 0 };
	/**
	 * Indexed as [own kind][other kind] in collidePlayers. Racer kinds outside 0..2 would index
	 * past the table.
	 */
	private int[][] fightTable = { { 5, 10, 15 }, { 5, 5, 10 }, { 5, 5, 5 } };
	private int index;
	private int ticks;
	private int roll;
	private int lastRoll;
	private int tableIndex;
	private int probeCount;
	private int[] pairBuf = new int[2];
	private int[] pairCounts = new int[2];
	private int[] slots = new int[2];
	private int[] itemTypes;
	private int itemCursor;
	private int comboCode;
	/**
	 * Combo codes are compared as nibbles of comboCode, with the latest eaten kind in the lowest
	 * four bits.
	 */
	public int[] shortCombos = { 245, 95, 51 };
	public int[] mediumCombos = { 1092, 700, 715, 2860, 3010, 3250, 3115, 2303, 4088,
			3983 };
	public int[] longCombos = { 61098, 60138, 44718, 43758 };
	private int[] trapCodes = { 18, 33, 52, 67, 86, 101, 120, 135, 154, 169 };
	private Vector fallenItems;
	public Vector activeItems;
	/**
	 * Used as the per-step dxs and dys for racers of kind 2. The arrays are shared rather than
	 * copied, so every missile set from them refers to the same arrays.
	 */
	private int[] riseOffsets = { 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0 };
	private int[] fallOffsets = { 0, 0, 0, -2, -2, -3, -3, -4, -4, -3, -1, -1, -1, 0, 0, 0 };
	private int[] sinkOffsets = { -1, -1, -1, -2, -2, -2, -2, -4, -4, -4, -4, -4, -5, -5, -5,
			-5, -5 };
	private boolean bonusActive;
	private boolean trapped;
	private Missile currentItem;

	/**
	 * Always returns 1, so the switches in update take case 1, which does nothing.
	 */
	public int evaluateItem(Missile item) {
		return 1;
	}

	/**
	 * Speed is the kind's itemSpeeds entry plus 0 below level 5, 1 for levels 5-9, 2 for 10-13 and 3 from
	 * 14. For example, kind 8 at level 12 gets 6 + 2 = 8.
	 */
	private void applyLevelOffset(Missile item) {
		if (level < 5)
			item.setSpeed(itemSpeeds[item.getKind()]);
		if ((5 <= level) && (level < 10))
			item.setSpeed(itemSpeeds[item.getKind()] + 1);
		if ((10 <= level) && (level < 14))
			item.setSpeed(itemSpeeds[item.getKind()] + 2);
		if (14 <= level)
			item.setSpeed(itemSpeeds[item.getKind()] + 3);
	}

	/**
	 * The cursor wraps at 100, so the queue built in setupRound repeats in the same order.
	 */
	public void spawnItem() {
		if (itemCursor >= itemTypes.length)
			itemCursor = 0;

		currentItem = new Missile(itemTypes[itemCursor]);
		currentItem.setFrame(itemFrames[currentItem.getKind()]);
		applyLevelOffset(currentItem);
		currentItem.setPoints(itemPoints[currentItem.getKind()]);
		// One of five lanes: a remainder of 3, for example, gives 10 + 57 = 67.
		currentItem.setX(10 + (19 * Math.abs(random.nextInt() % 5)));
		activeItems.addElement(currentItem);
		currentItem = null;
		frameCount++;
		itemCursor++;
	}

	/**
	 * Kind 25 gets no points. It sets the racer's dead flag in applyItem, and eatItems ignores it.
	 */
	public void spawnBonus(int index) {
		currentItem = new Missile(25);
		currentItem.setFrame(itemFrames[currentItem.getKind()]);
		applyLevelOffset(currentItem);
		// The lane step is 35, so a remainder of 2 gives x = 80.
		currentItem.setX(10 + (35 * Math.abs(random.nextInt() % 5)));
		activeItems.addElement(currentItem);
		currentItem = null;
		frameCount++;
	}

	/**
	 * Fills the 128 by 128 area and draws a checkerboard of 10-pixel squares, shifting odd rows by
	 * 10. Seven columns 20 px apart cover x up to 130.
	 */
	public void drawBackground(Graphics g) {
		g.setColor(backgroundColor);
		g.setClip(0, 0, 128, 128);
		g.fillRect(0, 0, 128, 128);
		g.setColor(gridColor);
		for (int x = 0; x <= 6; x++) {
			for (int y = 0; y <= 12; y++) {
				if (y % 2 == 0) {
					g.fillRect(x * 20, y * 10, 10, 10);
				} else {
					g.fillRect((x * 20) + 10, y * 10, 10, 10);
				}
			}
		}
	}

	/**
	 * Draws six 24-px tiles from column characterSprite of img. blink flips before each tile, so
	 * alternate tiles sit at y 0 and raised (−24 for sprites 1 and 2, −12 otherwise). Six flips
	 * leave blink as it was, so each call draws the same pattern.
	 */
	public void drawCharacter(Image img) {
		for (int i = 0; i <= 5; i++) {
			blink = !blink;
			if (!blink) {
				if (characterSprite == 2 || characterSprite == 1) {
					GameCanvas.drawRegion(img, characterSprite * 24, 0, 24,
							img.getHeight(), i * 24, -24, 0);
				} else {
					GameCanvas.drawRegion(img, characterSprite * 24, 0, 24,
							img.getHeight(), i * 24, -12, 0);
				}

			} else {
				GameCanvas.drawRegion(img, characterSprite * 24, 0, 24,
						img.getHeight(), i * 24, 0, 0);
			}
		}
	}

	/**
	 * Drawing order sets the layers: background, timer, stripe, effect bubble, ground items,
	 * racers, falling items, flash rows, target panel, score, then the bottom bar. forMenu skips
	 * the game objects and the timer.
	 */
	public void paint(Graphics g, boolean forMenu) {

		drawBackground(g);
		if (game.timeLeft > 0 && !forMenu)
			GameCanvas.drawNumber(images[0], foodCells, game.timeLeft, 54, 10, 3, 5);

		drawStripe(images[1], iconCells, 0, 98, 128, g);
		// The bubble's row follows the effect's side, so effectX 0 draws row 1 and effectX 128
		// draws row 2.
		if (showEffect) {
			if (effectX < 64) {
				GameCanvas.hazardSprite.drawFrame(1, ++bubbleFrame % 3, effectX, effectY, g);
			} else {
				GameCanvas.hazardSprite.drawFrame(2, ++bubbleFrame % 3, effectX, effectY, g);
			}
		}

		if (!forMenu) {
			for (index = 0; index < fallenItems.size(); index++) {
				((Missile) fallenItems.elementAt(index)).draw(images[0], foodCells);
				((Missile) fallenItems.elementAt(index)).drawDebug(g);
			}
		}

		if (!forMenu)
			player.draw(g, game.playerSprite);
		if (!forMenu && player2 != null)
			player2.draw(g, game.opponentSprite);

		if (!forMenu) {
			for (index = 0; index < activeItems.size(); index++) {
				((Missile) activeItems.elementAt(index)).draw(images[0], foodCells);
				((Missile) activeItems.elementAt(index)).drawDebug(g);
			}
		}
		if (!forMenu) {
			// The three phase tests run one after another, so on the frame a phase ends, the next
			// phase's block runs too. Phase 1 takes 32 frames to reach 64; phase 0 holds until the
			// counter passes 170; phase -1 starts at 64 and counts down by 2 until below 0.
			if (flashing) {
				if (this.flashPhase == 1) {
					drawRow(images[1], game.iconCells, -64 + flashCounter - 10, 20);
					drawRow(images[1], game.iconCells, 128 - flashCounter, 20);
					flashCounter += 2;
					if (flashCounter >= 64)
						flashPhase = 0;
				}
				if (flashPhase == 0) {
					drawRow(images[1], game.iconCells, -10, 20);
					drawRow(images[1], game.iconCells, 64, 20);
					flashCounter += 1;
					if (flashCounter > 170) {
						flashPhase = -1;
						flashCounter = 64;
					}
				}
				if (flashPhase == -1) {
					drawRow(images[1], game.iconCells, -64 + flashCounter - 10, 20);
					drawRow(images[1], game.iconCells, 128 - flashCounter, 20);
					flashCounter -= 2;
					if (flashCounter < 0) {
						flashing = false;
					}
				}
			}
		}

		g.setColor(0x000000);
		g.setClip(0, 0, 128, 128);
		for (index = 0; index < chosenTypes.length; index++) {
			// Chosen kinds start at 1, hence the -1 when indexing iconCells.
			GameCanvas.drawRegion(images[1], iconCells[chosenTypes[index] - 1][0],
					iconCells[chosenTypes[index] - 1][1], iconCells[chosenTypes[index] - 1][2],
					iconCells[chosenTypes[index] - 1][3], 0, 5 + index * 15, 0);
			GameCanvas.drawRegion(images[0], foodCells[countMarkCell][0],
					foodCells[countMarkCell][1], foodCells[countMarkCell][2],
					foodCells[countMarkCell][3], 20, 7 + index * 15, 0);
			GameCanvas.drawNumber(images[0], foodCells, chosenCounts[index] * 100000, 27,
					7 + index * 15, 1, 7);
		}

		GameCanvas.drawNumber(images[0], foodCells, GameCanvas.score, 95, 10, 6, 5);

		// The bottom bar is clipped to its own 20-px strip before the border tiles are drawn, and
		// the full clip is restored afterwards.
		g.setClip(0, 108, 128, 20);
		g.setColor(0xffe669);
		g.fillRect(0, 108, 128, 20);

		g.setClip(0, 108, 128, 20);
		drawBorder(images[1], game.iconCells, 18, 0, 108, 128, 20);
		g.setClip(0, 0, 128, 128);

		GameCanvas.drawRegion(images[1], game.iconCells[21][0], game.iconCells[21][1],
				game.iconCells[21][2], game.iconCells[21][3], 19, 111, 0);

		// Life icons are hidden once the player's dead flag is set.
		if (!player.dead)
			this.drawLives(images[1], game.iconCells, 34, 116);
		drawBonus(game.images[4], game.chainCells, 64, 64);
		GameCanvas.drawRegion(images[1], game.iconCells[31][0], game.iconCells[31][1],
				game.iconCells[31][2], game.iconCells[31][3], 5, 125
						- game.iconCells[30][3], 0);
		if (GameCanvas.screenState == 15)
			GameCanvas.drawRegion(images[1], game.iconCells[30][0], game.iconCells[30][1],
					game.iconCells[30][2], game.iconCells[30][3], 128
							- game.iconCells[30][2] - 5, 125 - game.iconCells[30][3], 0);

	}

	/**
	 * Draws one icon per level the player holds, taking cells 22 onward. Level 3, for example,
	 * draws cells 22, 23 and 24 side by side, each offset by its cell's width.
	 */
	public void drawLives(Image img, short[][] cells, int x, int y) {
		for (index = 0; index < this.player.getLevel(); index++) {
			GameCanvas.drawRegion(img, cells[index + 22][0], cells[index + 22][1],
					cells[index + 22][2], cells[index + 22][3], x + index
							* cells[index + 22][2], y, 0);
		}
	}

	/**
	 * Draws four copies of cell 20, 20 px apart, starting at x.
	 */
	public void drawRow(Image img, short[][] cells, int x, int y) {
		index = 0;
		while (index <= 3) {
			GameCanvas.drawRegion(img, cells[20][0], cells[20][1], cells[20][2],
					cells[20][3], x + index * 20, y, 0);
			index++;
		}
	}

	private void drawStripe(Image img, short[][] cells, int x, int y, int width,
			Graphics g) {
		if (this.wildMode) {
			g.setClip(0, 0, 128, 128);
			// The pre-increment and modulo cycle the frame through 0, 1 and 2.
			animFrame = ++animFrame % 3;
			game.stripeSprite.drawFrame(0, animFrame, 60, y + 10, g);
		} else {
			// Tiles come from the static Board.stripeCell. width / tile width + 1 tiles cover the
			// width, for example 128 / 20 + 1 = 7 tiles spanning 140 px.
			for (int k = 0; k <= (width / (cells)[Board.stripeCell][2]); k++) {
				GameCanvas.drawRegion(img, cells[Board.stripeCell][0],
						cells[Board.stripeCell][1], cells[Board.stripeCell][2],
						cells[Board.stripeCell][3], x + k
								* (cells)[Board.stripeCell][2], y, 0);
			}
		}

	}

	/**
	 * For each byte of 1 or more, draws cell value - 1 at x 140 in rows 30 px apart, then writes
	 * the byte's value beside it.
	 */
	public void drawDebugBytes(Graphics g, Image img, short[][] cells, byte[] arr) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] >= 1) {
				GameCanvas.drawRegion(img, cells[arr[i] - 1][0], cells[arr[i] - 1][1],
						cells[arr[i] - 1][2], cells[arr[i] - 1][3], 140, 10 + 30 * i,
						0);
			}
			g.setClip(0, 0, 176, 208);
			g.setColor(0x000000);
			g.drawString("k=" + arr[i], 140, 10 + i * 30, Graphics.TOP
					| Graphics.LEFT);
		}
	}

	// pressed holds the keys new this frame and held the keys down, as key bit masks
	public void handleKeys(int pressed, int held) {
		if (pressed == GameCanvas.keyBitLeft || held == GameCanvas.keyBitLeft) {
			player.setState(Racer.STATE_TURNING, Racer.DIR_LEFT);
		}

		if (pressed == GameCanvas.keyBitRight || held == GameCanvas.keyBitRight) {
			player.setState(Racer.STATE_TURNING, Racer.DIR_RIGHT);
		}

		// The up key first starts any reachable items moving away, then puts the racer into its
		// accelerate state.
		if (pressed == GameCanvas.keyBitUp || held == GameCanvas.keyBitUp) {
			eatItems(player);
			player.setState(Racer.STATE_ACCEL, Racer.DIR_STRAIGHT);
		}
		if (pressed == GameCanvas.keyBitDown || held == GameCanvas.keyBitDown) {
			player.setState(Racer.STATE_JUMP, Racer.DIR_LEFT);
		}

		// Only a new press can start the flash, and only once game.cheatUnlocked is set.
		if (pressed == GameCanvas.keyBitNum1) {
			if (game.cheatUnlocked) {
				flashing = true;
				flashPhase = 1;
				flashCounter = 0;
				bonusActive = true;
			}
		}
	}

	/**
	 * Affects items more than 20 px above the racer and less than 20 px to either side that are
	 * not already moving. Each such item gets per-step offsets that depend on the racer's kind.
	 */
	private void eatItems(Racer racer) {
		for (int i = 0; i < activeItems.size(); i++) {
			if (((Missile) activeItems.elementAt(i)).getY() < racer.yPos - 20) {
				if (((Missile) activeItems.elementAt(i)).getX() < racer.xPos + 20
						&& ((Missile) activeItems.elementAt(i)).getX() > racer.xPos
								- 20) {
					if (!((Missile) activeItems.elementAt(i)).moving && ((Missile) activeItems.elementAt(i)).getKind() != 25) {
						((Missile) activeItems.elementAt(i)).moving = true;
						// Kinds 0 and 1 move the item for 20 or 40 steps. Each step falls by the
						// item's speed and drifts half that speed away from the racer's side.
						// Speed 5, for example, gives dx 2 or −2, because integer division
						// truncates. Index 0 of each array stays 0.
						switch (racer.getKind()) {
							case 0:
								((Missile) activeItems.elementAt(i)).frameIndex = 20;

								((Missile) activeItems.elementAt(i)).dxs = new int[21];
								((Missile) activeItems.elementAt(i)).dys = new int[21];

								for (int n = 1; n <= 20; n++) {
									((Missile) activeItems.elementAt(i)).dys[n] = ((Missile) activeItems.elementAt(i))
											.getSpeed();
								}
								if (((Missile) activeItems.elementAt(i)).getX()
										- racer.xPos >= 0) {
									for (int n = 1; n <= 20; n++) {
										((Missile) activeItems.elementAt(i)).dxs[n] = ((Missile) activeItems.elementAt(i)).getSpeed() / 2;
									}
								} else {
									for (int n = 1; n <= 20; n++) {
										((Missile) activeItems.elementAt(i)).dxs[n] = -((Missile) activeItems.elementAt(i)).getSpeed() / 2;
									}
								}

								break;
							case 1:

								((Missile) activeItems.elementAt(i)).frameIndex = 40;

								((Missile) activeItems.elementAt(i)).dxs = new int[41];
								((Missile) activeItems.elementAt(i)).dys = new int[41];

								for (int n = 1; n <= 40; n++) {
									((Missile) activeItems.elementAt(i)).dys[n] = ((Missile) activeItems.elementAt(i))
											.getSpeed();
								}

								if (((Missile) activeItems.elementAt(i)).getX()
										- racer.xPos >= 0) {
									for (int n = 1; n <= 40; n++) {
										((Missile) activeItems.elementAt(i)).dxs[n] = (((Missile) activeItems
												.elementAt(i)).getSpeed()) / 2;
									}
								} else {
									for (int n = 1; n <= 40; n++) {
										((Missile) activeItems.elementAt(i)).dxs[n] = (-((Missile) activeItems
												.elementAt(i)).getSpeed()) / 2;
									}
								}
								break;
							// An item at or left of the racer takes fallOffsets, and one to the
							// right takes riseOffsets.
							case 2:
								((Missile) activeItems.elementAt(i)).frameIndex = 12;
								if (((Missile) activeItems.elementAt(i)).getX() <= racer.xPos) {
									((Missile) activeItems.elementAt(i)).dxs = fallOffsets;
								} else {
									((Missile) activeItems.elementAt(i)).dxs = riseOffsets;
								}
								((Missile) activeItems.elementAt(i)).dys = sinkOffsets;
								break;
							default:
								System.out.println("Blow error");
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * The order within a tick matters. Racers collide first, then timed events and the push effect
	 * run. player is tested against items before player2, so player wins an item both touch. After
	 * that, at most one item passing the player is grounded, a new item may spawn, and finally
	 * every item moves.
	 */
	public void update() {
		if (player2 != null) {
			collidePlayers(player, player2);
		}
		if (GameCanvas.totalTime - lastEffectTime > effectInterval) {
			spawnByDifficulty();
			lastEffectTime = GameCanvas.totalTime;
		}
		if (this.spawnOne) {
			spawnBonus(25);
			this.spawnOne = false;
		}
		// effectX is 0 or 128 from startEffect, so a left-side effect pushes items right by 3 and
		// a right-side effect pushes them left.
		if (effectTimer > 0) {
			effectTimer--;
			if (effectTimer < 2) {
				showEffect = false;
			}
			for (int k = 0; k < activeItems.size(); k++) {
				if ((effectY - 5 <= ((Missile) activeItems.elementAt(k)).getY())
						&& (((Missile) activeItems.elementAt(k)).getY() <= effectY + 10)) {
					if (effectX < 100) {
						((Missile) activeItems.elementAt(k)).shiftX(3);
					} else {
						((Missile) activeItems.elementAt(k)).shiftX(-3);
					}

				}
			}
		}
		if (pendingTimer > 0) {
			pendingTimer--;
			if (pendingTimer < 2) {
				pending = false;
			}
		}
		// The counter does not advance after a removal, because the next item has shifted into the
		// same index.
		roll = 0;
		while (roll < activeItems.size()) {
			if (((Missile) activeItems.elementAt(roll)).collidesWith(player)) {
				applyItem(player, ((Missile) activeItems.elementAt(roll)));
				switch (evaluateItem(((Missile) activeItems.elementAt(roll)))) {
					case 0:
						break;
					case 1:
						break;
					case 2:
						break;
					default:
						System.out.println("fault food level");
						break;
				}
				activeItems.removeElementAt(roll);
			} else
				roll++;
		}

		if (player2 != null) {
			roll = 0;
			while (roll < activeItems.size()) {
				if (((Missile) activeItems.elementAt(roll)).collidesWith(player2)) {
					applyItem(player2, ((Missile) activeItems.elementAt(roll)));
					switch (evaluateItem(((Missile) activeItems.elementAt(roll)))) {
						case 0:
							break;
						case 1:
							break;
						case 2:
							break;
						default:
							System.out.println("fault food level");
							break;
					}
					activeItems.removeElementAt(roll);
				} else
					roll++;
			}
		}

		// The break grounds at most one item per tick. Any others past the player wait for later
		// ticks.
		roll = 0;
		while (roll < activeItems.size()) {
			if (((Missile) activeItems.elementAt(roll)).getY() > player.yPos - 5) {
				dropItem(((Missile) activeItems.elementAt(roll)));
				activeItems.removeElementAt(roll);
				break;
			}
			roll += 1;
		}

		if ((GameCanvas.totalTime - lastSpawnTime) > spawnInterval) {
			spawnItem();
			lastSpawnTime = GameCanvas.totalTime;
		}

		roll = 0;
		while (roll < activeItems.size()) {
			((Missile) activeItems.elementAt(roll)).move();
			roll++;
		}

		if (wildMode) {
			if (fallenItems.size() > 0) {
				roll = 0;
				while (roll < fallenItems.size()) {
					((Missile) fallenItems.elementAt(roll)).x = drift(((Missile) fallenItems
							.elementAt(roll)).x);

					// In wild mode, each ground item drifts toward the centre, and about one tick
					// in ten removes one of them.
					if (random.nextInt() % 10 == 0) {
						fallenItems.removeElementAt(roll);
						break;
					}
					roll++;
				}

			}
		}

		// Past five ground items, the one at index 2 is removed. Only one is removed per tick.
		if (fallenItems.size() > 5) {
			fallenItems.removeElementAt(2);
		}
		if (wildMode) {
			if (player.state == Racer.STATE_NORMAL || player.state == Racer.STATE_ACCEL || player.state == Racer.STATE_SLIDE) {
				player.xPos = drift(player.xPos);
			}
		}
		player.update();
		if (player2 != null) {
			if (wildMode) {
				if (player2.state == Racer.STATE_NORMAL || player2.state == Racer.STATE_ACCEL || player2.state == Racer.STATE_SLIDE) {
					player2.xPos = drift(player2.xPos);
				}
			}
			player2.update();
		}

	}

	/**
	 * Moves val one GameCanvas.driftStep step toward GameCanvas.driftCentre, leaving values within 4 of
	 * it alone. With centre 60 and speed 2, 50 becomes 52 and 62 stays 62.
	 */
	public int drift(int val) {
		if (val < GameCanvas.driftCentre - 4)
			val += GameCanvas.driftStep;

		if (val > GameCanvas.driftCentre + 4)
			val -= GameCanvas.driftStep;
		return val;
	}

	// a missed regular item turns into one of the kinds 21..24 and stays on the ground
	private void dropItem(Missile missile) {
		// Only items of kinds 1 to 15 become ground items, picking a kind from 21 to 24. Other
		// kinds simply disappear. The frame is set straight from the new kind, not through
		// itemFrames. x shifts by a remainder from −9 to 9.
		if (missile.getKind() <= 15) {
			missile.setKind(21 + Math.abs(random.nextInt() % 4));
			missile.setFrame(missile.getKind());
			missile.setX(missile.getX() + random.nextInt() % 10);
			fallenItems.addElement(missile);
		}
	}

	/**
	 * Only human racers lower the target counts and extend comboCode. Kind 17 grants
	 * invulnerability, 25 sets dead, 16 drops four levels, and 18 to 21 drop one level and spin
	 * for 10 turns.
	 */
	private void applyItem(Racer racer, Missile item) {
		if (!racer.isComputer)
			decrementRemaining(item.getKind());

		if (item.getKind() == 17) {
			racer.addInvulnTicks(centerLine);
		}

		if (item.getKind() == 25) {
			racer.dead = true;
		}
		if (item.getKind() == 16) {
			int i = 0;
			while (i < 4) {
				racer.prevLevel();
				i++;
			}
		}
		if (item.getKind() < 22 && item.getKind() > 17) {
			racer.prevLevel();
			racer.setState(Racer.STATE_SPIN, 0);
			racer.turnsLeft = 10;

		}

		// Regular kinds raise the level and add their points to the shared score, then look for
		// patterns in this order: long, medium, short, trap. The first match returns, so a later
		// table is checked only if no earlier one matched. Eating 3 then 5, for example, leaves
		// 0x35 = 53 in the low byte.
		if (item.getKind() < 16 && item.getKind() > 0) {
			racer.nextLevel();

			// each eaten kind is appended to the combo code as a 4-bit nibble
			if (!racer.isComputer)
				comboCode = (comboCode << 4) | item.getKind();
			bonusActive = false;
			trapped = false;
			// The item's points are added to the score, for example 200 for kind 8. A matched
			// pattern below adds a multiple of that on top.
			GameCanvas.score = GameCanvas.score + item.getPoints();
			probeCount = 0;
			if (!racer.isComputer) {
				tableIndex = 0;
				// Compares the whole code. Every appended kind is a nonzero nibble, so a value up
				// to 0xFFFF is possible only when at most four kinds have been eaten since
				// comboCode was last 0. A match adds twice the points.
				while (tableIndex < longCombos.length) {
					probeCount++;

					if (comboCode == longCombos[tableIndex]) {
						GameCanvas.score += (item.getPoints() * 2);
						comboCode = 0;
						bonusActive = true;
						this.bonusId = bonusIds[1];

						return;
					}
					tableIndex++;
				}

				tableIndex = 0;
				while (tableIndex < mediumCombos.length) {
					probeCount++;

					// Masks to the last three kinds and adds three times the points. The table
					// position picks bonusId 2, 3 or 4.
					if (((comboCode) & 0x00000fff) == mediumCombos[tableIndex]) {
						GameCanvas.score += (item.getPoints() * 3);
						comboCode = 0;
						bonusActive = true;

						if (tableIndex == 0) {
							this.bonusId = bonusIds[2];
						}
						if ((1 <= tableIndex) && tableIndex <= 6) {
							this.bonusId = bonusIds[3];
						}
						if ((7 <= tableIndex) && tableIndex <= 9) {
							this.bonusId = bonusIds[4];
						}

						return;
					}
					tableIndex++;
				}

				tableIndex = 0;
				while (tableIndex < shortCombos.length) {
					probeCount++;

					// Masks to the last two kinds and adds four times the points. With kind 8, for
					// example, that is 800 on top of the base 200.
					if (((comboCode) & 0x000000ff) == shortCombos[tableIndex]) {
						GameCanvas.score += (item.getPoints() * 4);
						comboCode = 0;
						bonusActive = true;

						if (tableIndex == 0 || tableIndex == 1) {
							this.bonusId = bonusIds[5];
						}
						if (tableIndex == 2) {
							this.bonusId = bonusIds[6];
						}
						return;
					}
					tableIndex++;
				}
			}

			probeCount = 0;
			tableIndex = 0;

			// Computer racers skip the pattern tables but still reach this check, which reads the
			// comboCode built from the human's items. A match spins the racer for 25 turns and
			// leaves comboCode unchanged.
			while (tableIndex < trapCodes.length) {
				probeCount++;
				if (((comboCode) & 0x000000ff) == trapCodes[tableIndex]) {
					racer.setState(Racer.STATE_SPIN, 0);
					racer.turnsLeft = 25;
					trapped = true;
					return;
				}
				tableIndex++;
			}

		}

	}

	public static void setStripeCell(int i) {
		Board.stripeCell = i;
	}

	/**
	 * Runs only when neither racer is invulnerable and they are less than 30 px apart. Each is
	 * knocked away from the other's side. For kinds 0 against 2, for example, ra crashes by
	 * fightTable[0][2] = 15 and gets 15 * 3 / 2 = 22 invulnerable ticks, while rb crashes by 5 and
	 * gets 7.
	 */
	private void collidePlayers(Racer ra, Racer rb) {
		if (ra.invulnTicks <= 0 && rb.invulnTicks <= 0) {
			if (Math.abs(ra.xPos - rb.xPos) < 30) {
				if (ra.xPos <= rb.xPos) {
					ra.direction = Racer.DIR_LEFT;
					rb.direction = Racer.DIR_RIGHT;
				} else {
					rb.direction = Racer.DIR_LEFT;
					ra.direction = Racer.DIR_RIGHT;
				}
				ra.crash(fightTable[ra.getKind()][rb.getKind()]);
				rb.crash(fightTable[rb.getKind()][ra.getKind()]);
				ra.addInvulnTicks(fightTable[ra.getKind()][rb.getKind()] * 3 / 2);
				rb.addInvulnTicks(fightTable[rb.getKind()][ra.getKind()] * 3 / 2);
			}
		}
	}

	/**
	 * Levels 1-2 give 0, 3-5 give 1 and 6-8 give 2. Every other level, including 9 and above,
	 * gives 3.
	 */
	public void chooseDifficulty() {
		switch (level) {
			case 1:
			case 2:
				this.difficulty = 0;
				break;
			case 3:
			case 4:
			case 5:
				this.difficulty = 1;
				break;
			case 6:
			case 7:
			case 8:
				this.difficulty = 2;
				break;
			default:
				this.difficulty = 3;
				break;
		}
	}

	/**
	 * A remainder above 0 comes from a positive random int, so startX and altX are each chosen
	 * about half the time.
	 */
	private void startEffect() {
		effectTimer = 50;
		if (random.nextInt() % 100 > 0) {
			effectX = startX;
		} else {
			effectX = altX;
		}
		// One of five rows 88/7 apart, truncated. For example, a draw of 3 gives 3 * 88 / 7 = 37.
		effectY = ((Math.abs(random.nextInt()) % 5) + 1) * 88 / 7;
	}

	public void drawBorder(Image img, short[][] cells, int edgeCell, int x, int y,
			int w, int h) {
		index = 0;
		// Top and bottom edges use cell edgeCell, and left and right use the next cell. Each
		// side draws length / cell size + 1 tiles, so the last tile may overhang.
		while (index <= (w / cells[edgeCell][2])) {
			GameCanvas.drawRegion(img, cells[edgeCell][0], cells[edgeCell][1],
					cells[edgeCell][2], cells[edgeCell][3], x + index
							* cells[edgeCell][2], y, 0);
			GameCanvas.drawRegion(img, cells[edgeCell][0], cells[edgeCell][1],
					cells[edgeCell][2], cells[edgeCell][3], x + index
							* cells[edgeCell][2], y + h + 1, 0);
			index++;
		}
		index = 0;
		while (index <= (h / cells[edgeCell + 1][3])) {
			GameCanvas.drawRegion(img, cells[edgeCell + 1][0],
					cells[edgeCell + 1][1], cells[edgeCell + 1][2],
					cells[edgeCell + 1][3], x, y + index
							* cells[edgeCell + 1][3], 0);
			GameCanvas.drawRegion(img, cells[edgeCell + 1][0],
					cells[edgeCell + 1][1], cells[edgeCell + 1][2],
					cells[edgeCell + 1][3], x + w + 1, y + index
							* cells[edgeCell + 1][3], 0);
			index++;
		}
	}

	/**
	 * Called every effectInterval by update. Difficulty 1 always queues a deadly item. Difficulty
	 * 2 compares a remainder with threshold to choose between that and the push effect.
	 */
	public void spawnByDifficulty() {
		if (this.difficulty == 1) {
			spawnOne = true;
		}
		if (this.difficulty == 2) {
			if (random.nextInt() % 100 > this.threshold) {
				spawnOne = true;
			} else {
				showEffect = true;
				startEffect();
			}
		}
		// For difficulty 3, r above 70 starts the flash and returns. If the flash is already
		// running, it falls through and nothing else happens. For example, r = 50 starts only the
		// push effect, and r = 20 queues only the deadly item.
		if (this.difficulty == 3) {
			int r = Math.abs(random.nextInt() % 100);

			if (r > 70) {
				if (!flashing) {
					flashing = true;
					flashPhase = 1;
					flashCounter = 0;
					return;
				}
			}
			if (35 <= r && r <= 70) {
				showEffect = true;
				startEffect();
			}
			if (0 <= r && r <= 35) {
				spawnOne = true;
			}
		}
	}

}
