/*
 * Runs a full-screen game loop on its own thread that switches between a menu state (1) and a play
 * state (2), drawing into an off-screen image that paint copies to the screen at y 6 between two
 * black bars. Key callbacks set flags that the loop thread reads on its next tick. One-shot flags
 * are cleared after any tick in which no new key press arrived, while the held-direction flags
 * stay set until keyReleased. Progress, rankings and settings live in a six-record store named
 * "manasoft": record 1 is the saved stage, records 2 to 4 are the three ranking entries, record 5
 * is the player stats and record 6 is key codes and volume. The menu must exist before the store
 * is initialised, and startLevel must run before loadScore, because startLevel creates the game
 * object that loadScore fills.
 */
package hello;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable {
	MainMenu menu = null;
	GameWorld game = null;
	private final Bomber midlet;
	/**
	 * Set once by startGameLoop; because that method returns while it is non-null, repeated
	 * showNotify calls never start a second loop thread.
	 */
	private volatile Thread thread = null;
	private final int minRank = 1;
	private final int maxRank = 2;
	private static int screenWidth;
	private static int screenHeight;
	private Image backBuffer = null;
	private Graphics backGraphics = null;
	private boolean active = true;
	private boolean ready = true;
	/**
	 * When true, the loop renders and repaints on every tick; pauseGame clears it and showNotify
	 * sets it again, so nothing is redrawn while the canvas is hidden.
	 */
	public boolean repaintNeeded = false;
	private boolean leftHeld = false;
	private boolean rightHeld = false;
	private boolean upHeld = false;
	private boolean downHeld = false;
	/**
	 * The loop sets this to true at the start of each tick and keyPressed sets it to false, so a
	 * press that lands mid-tick keeps its one-shot flags alive for the next tick instead of being
	 * cleared.
	 */
	private boolean idle = true;
	private boolean leftPressed = false;
	private boolean rightPressed = false;
	private boolean upPressed = false;
	private boolean downPressed = false;
	private boolean fireRequested = false;
	private boolean actionRequested = false;
	private boolean menuRequested = false;
	private boolean placeKeyHit = false;
	private boolean switchKeyHit = false;
	/**
	 * 999 means that no key has been pressed since the last tick in which the one-shot flags were
	 * cleared.
	 */
	private int lastKeyCode = 999;
	/**
	 * While true, paint draws only the loading screen, which covers level starts and resets.
	 */
	private boolean loading = false;
	SoundManager sound = null;
	private boolean pauseMenu = false;
	/**
	 * The selected pause-menu row, kept within 1 to 3 by the wrapping in keyPressed: 1 resumes, 2
	 * toggles sound and 3 returns to the menu.
	 */
	private byte menuSelection = 1;
	private Image pauseImage = null;
	private Image menuImage = null;
	private final short gridWidth = 85;
	private final short gridHeight = 90;
	/**
	 * Row-major gridWidth x gridHeight cells: cell (i, j) is at i + j * gridWidth.
	 */
	short grid[];
	/**
	 * Copied from the menu at each startLevel, so a key rebinding made in the menu takes effect
	 * from the next level start.
	 */
	private int placeKeyCode;
	private int switchKeyCode;
	private boolean confirmPending;
	/**
	 * Together with frameTimeSum and frameCount, this feeds the frames-per-second average that run
	 * computes.
	 */
	private long frameStart;
	private long fps;
	private int tickCounter = 0;
	private int frameTimeSum;
	private int frameCount = 0;
	/**
	 * 1 means the menu is running and 2 means a level is being played; run, renderFrame and paint
	 * all branch on it.
	 */
	public int state;
	/**
	 * drawButton reads entries button and button + 1, so button must stay within 0–7.
	 */
	private static final short spriteOffsets[] = {0, 7, 14, 48, 100, 130, 181, 194, 207};

	public GameCanvas(Bomber bomber) {
		grid = new short[gridWidth * gridHeight];
		confirmPending = false;
		frameStart = 0L;
		fps = 0L;
		frameTimeSum = 0;
		state = 1;
		setFullScreenMode(true);
		midlet = bomber;
		sound = new SoundManager();
		// Must run before initRecordStore, which reads menu.placeKeyCode and menu.switchKeyCode when
		// it rebuilds record 6.
		resetToMenu();
		initRecordStore();
		screenWidth = getWidth();
		screenHeight = getHeight();
		try {
			backBuffer = Image.createImage(screenWidth, screenHeight);
			backGraphics = backBuffer.getGraphics();
			pauseImage = ImageLoader.loadImage("pause.png");
			menuImage = Image.createImage("/menuEx.png");
			// Every grid cell starts at Short.MIN_VALUE.
			for (int i = 0; i < gridWidth; i++) {
				for (int j = 0; j < gridHeight; j++) {
					grid[i + j * gridWidth] = Short.MIN_VALUE;
				}
			}
			System.gc();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	public void requestRepaint() {
		repaintNeeded = true;
	}

	public synchronized void startGameLoop() {
		if (thread != null)
			return;
		thread = new Thread(this);
		thread.start();
		repaintNeeded = true;
	}

	public synchronized void pauseGame() {
		if (state == 2)
			pauseMenu = true;
		repaintNeeded = false;
	}

	/**
	 * Sets loading and forces a synchronous repaint before doing the heavy work, so the loading
	 * screen is on the display while the level is built.
	 */
	private void startLevel(int level) {
		loading = true;
		repaint();
		serviceRepaints();
		placeKeyCode = menu.placeKeyCode;
		switchKeyCode = menu.switchKeyCode;
		System.gc();
		state = 2;
		// The first level creates the world; later calls reuse the same object through loadLevel
		// and prepareStage.
		if (game == null)
			game = new GameWorld(level);
		else {
			game.loadLevel(level);
			game.prepareStage();
		}
		try {
			System.gc();
			Thread.sleep(1L);
		} catch (Exception e) {
		}
		loading = false;
	}

	private void resetToMenu() {
		state = 1;
		if (menu == null)
			menu = new MainMenu();
		// loadGameState returns the saved stage byte, and continuing is offered only when that
		// byte minus 1 is above 0. A freshly built store holds 1, so it cannot continue; a stored
		// 3 lets Continue load level 2.
		if (loadGameState() - 1 <= 0)
			menu.canContinue = false;
		else
			menu.canContinue = true;
		try {
			System.gc();
			Thread.sleep(1L);
		} catch (Exception e) {
		}
	}

	protected void showNotify() {
		startGameLoop();
		repaintNeeded = true;
	}

	protected void hideNotify() {
		pauseGame();
	}

	/**
	 * Each tick first waits until at least 29 ms have passed, then runs the handler for the
	 * current state, clears unused input and renders. It sleeps so that each tick is padded out to
	 * 30 ms; any exception ends the loop.
	 */
	public void run() {
		try {
			frameStart = System.currentTimeMillis();
			frameTimeSum = 0;
			frameCount = 0;
			fps = 0L;
			do {
				// The loop spins here until 29 ms have passed, so the division on the next line
				// never sees a zero divisor.
				if (System.currentTimeMillis() - frameStart >= 29L) {
					// Adds the instant rate for this tick; for example, 33 ms elapsed gives 1000 /
					// 33 = 30.
					frameTimeSum = (int) (frameTimeSum + 1000L / (System.currentTimeMillis() - frameStart));
					frameCount++;
					if (frameCount >= 30) {
						// After 30 ticks, fps becomes the mean of the 30 instant rates and the
						// sums start over.
						fps = frameTimeSum / frameCount;
						frameTimeSum = 0;
						frameCount = 0;
					}
					frameStart = System.currentTimeMillis();
					idle = true;
					switch (state) {
					case 1:
						handleMenuAction();
						break;

					case 2:
						updateGame();
						break;
					}
					// No key arrived during this tick, so every one-shot flag is dropped; the
					// held-direction flags are left alone.
					if (idle) {
						actionRequested = false;
						menuRequested = false;
						fireRequested = false;
						leftPressed = false;
						rightPressed = false;
						upPressed = false;
						downPressed = false;
						placeKeyHit = false;
						switchKeyHit = false;
						lastKeyCode = 999;
					}
					if (repaintNeeded) {
						renderFrame();
						repaint();
						serviceRepaints();
					}
					long elapsed = System.currentTimeMillis() - frameStart;
					// Pads the tick to 30 ms; for example, if 12 ms of work were done, the thread
					// sleeps for 18 ms.
					if (elapsed < 30L)
						Thread.sleep(30L - elapsed);
				}
			} while (true);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Opens or creates the store. If it holds exactly six records it is left untouched; otherwise
	 * it is rebuilt with stage 1, three default rankings, default player stats and the menu's
	 * current keys and volume.
	 */
	public void initRecordStore() {
		try {
			RecordStore recordstore = RecordStore.openRecordStore("manasoft",
					true);
			int count = recordstore.getNumRecords();
			System.out.println("RMS Record number: " + count);
			byte stageRecord[] = new byte[1];
			stageRecord[0] = 1;
			// A store that does not hold exactly six records is wiped and rebuilt with defaults.
			// Record ids are never reused, so the store itself is deleted for the six new
			// records to take ids 1 to 6.
			if (count != 6) {
				recordstore.closeRecordStore();
				RecordStore.deleteRecordStore("manasoft");
				recordstore = RecordStore.openRecordStore("manasoft", true);

				for (int k = 0; k < 6; k++)
					recordstore.addRecord(stageRecord, 0, 1);

				recordstore.setRecord(1, stageRecord, 0, 1);
				saveRankRecord(2, "ZETA", 10000);
				saveRankRecord(3, "ZETA", 5000);
				saveRankRecord(4, "ZETA", 2000);
				// saveRankRecord closed the store; MicroEmulator does not count nested opens.
				recordstore = RecordStore.openRecordStore("manasoft", true);
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
				// Default player record, in the order loadScore reads it: score 0, lives 2, health
				// 80, weapon type 1, weapon level 1, bombs 2 and an item count of 0.
				dataoutputstream.writeInt(0);
				dataoutputstream.writeInt(2);
				dataoutputstream.writeInt(80);
				dataoutputstream.writeInt(1);
				dataoutputstream.writeInt(1);
				dataoutputstream.writeInt(2);
				dataoutputstream.writeInt(0);
				byte playerRecord[] = bytearrayoutputstream.toByteArray();
				recordstore.setRecord(5, playerRecord, 0, playerRecord.length);
				ByteArrayOutputStream bytearrayoutputstream1 = new ByteArrayOutputStream();
				DataOutputStream dataoutputstream1 = new DataOutputStream(bytearrayoutputstream1);
				// Record 6 holds three ints: the place key code, the switch key code and the
				// volume.
				dataoutputstream1.writeInt(menu.placeKeyCode);
				dataoutputstream1.writeInt(menu.switchKeyCode);
				dataoutputstream1.writeInt(MainMenu.volume);
				byte settingsRecord[] = bytearrayoutputstream1.toByteArray();
				recordstore.setRecord(6, settingsRecord, 0, settingsRecord.length);
			}
			recordstore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Init RMS error!");
		}
	}

	/**
	 * Sets the stage back to 1 and record 5 back to the default player stats, leaving the rankings
	 * in records 2 to 4 and the settings in record 6 as they were.
	 */
	public void resetProgress() {
		try {
			RecordStore recordstore = RecordStore.openRecordStore("manasoft",
					true);
			int count = recordstore.getNumRecords();
			System.out.println("RMS Record number: " + count);
			if (count != 6)
				initRecordStore();
			byte stageRecord[] = new byte[1];
			stageRecord[0] = 1;
			recordstore.setRecord(1, stageRecord, 0, 1);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			dataoutputstream.writeInt(0);
			dataoutputstream.writeInt(2);
			dataoutputstream.writeInt(80);
			dataoutputstream.writeInt(1);
			dataoutputstream.writeInt(1);
			dataoutputstream.writeInt(2);
			dataoutputstream.writeInt(0);
			byte playerRecord[] = bytearrayoutputstream.toByteArray();
			recordstore.setRecord(5, playerRecord, 0, playerRecord.length);
			recordstore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Init RMS error!");
		}
	}

	/**
	 * Only ids 2 to 4 are written, as an int score followed by a UTF name, which is the layout
	 * loadRankings reads back.
	 */
	public static void saveRankRecord(int id, String name, int score) {
		if (id < 2 || id > 4)
			return;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		try {
			dataoutputstream.writeInt(score);
			dataoutputstream.writeUTF(name);
		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace();
		}
		try {
			RecordStore recordstore = RecordStore.openRecordStore("manasoft", true);
			byte record[] = bytearrayoutputstream.toByteArray();
			recordstore.setRecord(id, record, 0, record.length);
			recordstore.closeRecordStore();
		} catch (RecordStoreException e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}

	/**
	 * Inserts a score into the three-entry ranking, which is kept in descending order. With 10000,
	 * 5000 and 2000 stored, a new 6000 passes index 0, lands at index 1, pushes 5000 down to index
	 * 2 and drops 2000.
	 */
	public static void addRankEntry(String name, int score) {
		int scores[] = new int[3];
		StringBuffer names[] = new StringBuffer[3];
		names[0] = new StringBuffer(10);
		names[1] = new StringBuffer(10);
		names[2] = new StringBuffer(10);
		loadRankings(names, scores);
		boolean inserted = false;
		for (int j = 0; j < 3; j++) {
			// An equal score does not displace the existing entry, so on a tie the new entry goes
			// below it, or is left out if the tie is at the last place.
			if (scores[j] >= score)
				continue;
			inserted = true;
			// Shifts the lower entries down one place from the bottom up, so each entry is copied
			// before it is overwritten; the last entry falls off.
			for (int k = 2; k > j; k--) {
				scores[k] = scores[k - 1];
				names[k].delete(0, names[k].length() + 1);
				names[k].append(names[k - 1]);
			}

			scores[j] = score;
			names[j].delete(0, names[j].length() + 1);
			names[j].append(name);
			break;
		}

		// The store is written only when the new score made the list; all three records are then
		// rewritten, because any of them may have moved.
		if (inserted) {
			for (int id = 2; id <= 4; id++)
				saveRankRecord(id, names[id - 2].toString(), scores[id - 2]);

		}
	}

	/**
	 * The caller supplies three non-null buffers and an array of three ints; entry n comes from
	 * record n + 2. If a read fails, the remaining entries keep whatever they held before.
	 */
	public static void loadRankings(StringBuffer names[], int scores[]) {
		try {
			RecordStore recordstore = RecordStore.openRecordStore("manasoft",
					true);
			for (int i = 2; i <= 4; i++) {
				byte record[] = new byte[recordstore.getRecordSize(i)];
				recordstore.getRecord(i, record, 0);
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
				DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
				scores[i - 2] = datainputstream.readInt();
				names[i - 2].delete(0, names.length + 1);
				names[i - 2].append(datainputstream.readUTF());
				System.gc();
			}

			recordstore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Load Rank error!");
		}
	}

	/**
	 * Writes the current stage index into record 1 as a single byte; an empty store gets it as a
	 * new record instead.
	 */
	public void saveGameState() {
		try {
			if (game == null)
				return;
			RecordStore recordstore = RecordStore.openRecordStore("manasoft",
					true);
			int count = recordstore.getNumRecords();
			System.out.println("Record number: " + count);
			byte stageRecord[] = new byte[1];
			stageRecord[0] = (byte) game.stage.index;
			if (count == 0)
				recordstore.addRecord(stageRecord, 0, 1);
			else
				recordstore.setRecord(1, stageRecord, 0, 1);
			recordstore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Save Game error!");
		}
	}

	/**
	 * Writes record 5 as six stat ints, then the item count, then the first value of each of those
	 * items; loadScore reads the same layout.
	 */
	public void saveScore() {
		if (game.player.health <= 0)
			return;
		if (game == null)
			return;
		try {
			RecordStore recordstore = RecordStore.openRecordStore("manasoft",
					true);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			dataoutputstream.writeInt(game.score);
			dataoutputstream.writeInt(game.player.lives);
			dataoutputstream.writeInt(game.player.health);
			dataoutputstream.writeInt(game.player.weaponType);
			dataoutputstream.writeInt(game.player.weaponLevel);
			dataoutputstream.writeInt(game.player.bombs);
			dataoutputstream.writeInt(game.player.itemCounts[0]);
			for (int i = 0; i < game.player.itemCounts[0]; i++)
				dataoutputstream.writeInt(game.player.items[i][0]);

			byte record[] = bytearrayoutputstream.toByteArray();
			recordstore.setRecord(5, record, 0, record.length);
			recordstore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Load Score error!");
		}
	}

	/**
	 * Returns the stage byte from record 1. An empty store gives 0, and so does any failure,
	 * because the array starts zeroed.
	 */
	public byte loadGameState() {
		byte stageRecord[] = new byte[1];
		try {
			RecordStore recordstore = RecordStore.openRecordStore("manasoft",
					true);
			if (recordstore.getNumRecords() == 0) {
				recordstore.closeRecordStore();
				return 0;
			}
			recordstore.getRecord(1, stageRecord, 0);
			System.out.println("The Load: " + stageRecord[0]);
			recordstore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Load Game error!");
		}
		return stageRecord[0];
	}

	/**
	 * Fills the existing game object from record 5, narrowing most stats to bytes and re-adding
	 * each saved item through addItem.
	 */
	public void loadScore() {
		try {
			RecordStore recordstore = RecordStore.openRecordStore("manasoft",
					true);
			byte record[] = new byte[recordstore.getRecordSize(5)];
			recordstore.getRecord(5, record, 0);
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);

			DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);

			game.score = datainputstream.readInt();
			game.player.lives = (byte) datainputstream.readInt();
			game.player.health = datainputstream.readInt();
			game.player.weaponType = (byte) datainputstream.readInt();
			game.player.weaponLevel = (byte) datainputstream.readInt();
			game.player.bombs = (byte) datainputstream.readInt();
			int count = datainputstream.readInt();
			for (int j = 0; j < count; j++)
				game.player.addItem(datainputstream.readInt());

			System.gc();
			recordstore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Load Score error!");
		}
	}

	/**
	 * Draws the next frame into the back buffer. During a level, phases below 150 show the
	 * transition; once drawTransition reports true, progress is reset and control returns to the
	 * menu.
	 */
	public void renderFrame() {
		try {
			switch (state) {
			case 1:
				menu.draw(backGraphics);
				break;

			case 2:
				if (game.phase < 150) {
					if (game.drawTransition(backGraphics, 20)) {
						resetProgress();
						resetGame();
					}
				} else {
					MainMenu.drawBackground(backGraphics, true);
					game.draw(backGraphics);
				}
				break;
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Copies the back buffer to the screen, then draws the overlays that are not in it: the info
	 * and credit screens of the menu, the pause panel and the soft-key labels.
	 */
	public void paint(Graphics graphics) {
		try {
			if (loading) {
				graphics.setColor(0, 0, 0);
				// During loading, a fixed black area is drawn with its label, and the method
				// returns before the back buffer is drawn.
				graphics.fillRect(0, 6, 176, 208);
				graphics.setColor(255, 255, 255);
				graphics.drawString("\u8BFB\u53D6\u4E2D...", 65, 95,
						20);
				return;
			}
			if (pauseMenu) {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(40, 50, 136, 150);
			}
			// The back buffer goes 6 pixels down, below the top black bar that is filled at the
			// end of this method.
			graphics.drawImage(backBuffer, 0, 6, Graphics.TOP | Graphics.LEFT);
			if (state == 1) {
				if (menu.screen == 4) {
					Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
					graphics.setFont(font);
					graphics.setColor(250, 250, 250);
					if (menu.page == 0) {
						int yPos = 115;
						graphics.drawString("\u84DD\u6D77\u5BA2\u670D\u7535\u8BDD:", 2, yPos, 20);
						yPos += font.getHeight() + 1;
						graphics.drawString("000-0000000", 2, yPos, 20);
						yPos += font.getHeight() + 1;
						graphics.drawString("\u84DD\u6D77\u5BA2\u670DEMAIL:", 2, yPos, 20);
						yPos += font.getHeight() + 1;
						graphics.drawString("support@publisher.example", 1, yPos, 20);
						yPos += font.getHeight() + 1;
					} else
					if (menu.page == 1) {
						int yPos = 10;
						MainMenu.drawBackground(graphics, true);
						graphics.setColor(250, 250, 250);
						graphics.drawString("\u6e38\u620f\u89c4\u5219: \u8fd9\u662f\u4e00\u6b3e\u52a8", 5, yPos, 20);
						yPos += 18;
						graphics.drawString("\u4f5c\u6e38\u620f, \u4ee5\u7a81\u7834\u654c\u4eba\u9632", 5, yPos, 20);
						yPos += 18;
						graphics.drawString("\u7ebf\u6467\u6bc1\u654c\u4eba\u6700\u7ec8\u5175\u5668\u4e3a", 5, yPos, 20);
						yPos += 18;
						graphics.drawString(
								"\u4e3b\u8981\u76ee\u7684\u3002", 5,
								yPos, 20);
						yPos += 22;
						graphics.drawString(
								"\u6e38\u620f\u63cf\u8ff0: \u6839\u636e\u53ef\u9760\u60c5", 5,
								yPos, 20);
						yPos += 18;
						graphics.drawString(
								"\u62a5, \u654c\u4eba\u6b63\u5728\u8bd5\u9a8c\u4e00\u79cd", 5,
								yPos, 20);
						yPos += 18;
						graphics.drawString(
								"\u5f3a\u5927\u7684\u6218\u7565\u5175\u5668\u3002\u4e3a\u6b64,",
								5, yPos, 20);
						yPos += 18;
						graphics.drawString(
								"\u6211\u65b9\u7279\u79cd\u90e8\u961f\u6df1\u5165\u654c\u9635", 5,
								yPos, 20);
						yPos += 18;
						graphics.drawString(
								"\u6467\u6bc1\u654c\u4eba\u7684\u6218\u7565\u5175\u5668\u3002", 5,
								yPos, 20);
					} else {
						int yPos = 10;
						MainMenu.drawBackground(graphics, true);
						graphics.setColor(250, 250, 250);
						graphics.drawString("\u3000\u3000\u6309\u952e\u63a7\u5236\u8bf4\u660e\u3000\u3000", 5, yPos, 20);
						yPos += 18;
						graphics.drawString("\u3000\u3000\u30002 - \u4e0a\u3000\u3000\u3000\u3000",
								5, yPos, 20);
						yPos += 18;
						graphics.drawString("4 - \u5de6\u3000\u3000\u30006 - \u53f3\u3000",
								5, yPos, 20);
						yPos += 18;
						graphics.drawString("\u3000\u3000\u30008 - \u4e0b\u3000\u3000\u3000\u3000",
								5, yPos, 20);
						yPos += 18;
						graphics.drawString("\u4e5f\u53ef\u4ee5\u7528\u65b9\u5411\u952e\u63a7\u5236\u4e3b",
								5, yPos, 20);
						yPos += 18;
						graphics.drawString("\u89d2\u79fb\u52a8\u3002", 5, yPos, 20);
					}
					int yPos = 202;
					if (menu.page < 2) {
						for (int m = 0; m < 5; m++) {
							// Row m runs from x 1 + m to 1 + m + (4 - m) * 2, so row 0 spans x 1
							// to 9 and row 4 is a single point at x 5: a small triangle pointing
							// down, drawn only on the first two pages.
							graphics.drawLine(1 + m, yPos + m, 1 + m + (5 - m - 1) * 2, yPos + m);
						}
					}
				}
				if (menu.screen == 5) {
					Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
					graphics.setFont(font);
					graphics.setColor(250, 250, 250);
					int yPos = 10;
					int lineGap = 2;
					// Each line of this screen is centred on the 176-pixel width as (176 - text
					// width) / 2.
					graphics.drawString("\u9752\u5C71\u5DE5\u4F5C\u5BA4", (176 - font.stringWidth("\u9752\u5C71\u5DE5\u4F5C\u5BA4")) / 2, yPos, 20);
					yPos += font.getHeight() + lineGap;
					graphics.drawString("\u51FA\u54C1", (176 - font.stringWidth("\u51FA\u54C1")) / 2, yPos, 20);
					yPos += font.getHeight() + lineGap;
					graphics.drawString("www.developer.example", (176 - font.stringWidth("www.developer.example")) / 2, yPos, 20);
					yPos += font.getHeight() + lineGap;
					graphics.drawString("\u00A9 2006 \u9752\u5C71\u5DE5\u4F5C\u5BA4", (176 - font.stringWidth("\u00A9 2006 \u9752\u5C71\u5DE5\u4F5C\u5BA4")) / 2, yPos, 20);
					yPos += font.getHeight() + lineGap;
					yPos += 10;
					graphics.drawString("\u84DD\u6D77\u4EE3\u7406\u53D1\u884C", (176 - font.stringWidth("\u84DD\u6D77\u4EE3\u7406\u53D1\u884C")) / 2, yPos, 20);
					yPos += font.getHeight() + lineGap;
					graphics.drawString("\u53D1\u884C\u5546\u7F51\u7AD9:", (176 - font.stringWidth("\u53D1\u884C\u5546\u7F51\u7AD9:")) / 2, yPos, 20);
					yPos += font.getHeight() + lineGap;
					graphics.drawString("http://www.publisher.example", (176 - font.stringWidth("http://www.publisher.example")) / 2, yPos, 20);
					yPos += font.getHeight() + lineGap;
					graphics.drawString("\u5BA2\u670D\u7535\u8BDD:", (176 - font.stringWidth("\u5BA2\u670D\u7535\u8BDD:")) / 2, yPos, 20);
					yPos += font.getHeight() + lineGap;
					graphics.drawString("000-0000000", (176 - font.stringWidth("000-0000000")) / 2, yPos, 20);
					yPos += font.getHeight() + lineGap;
				}
			}
			if (pauseMenu) {
				graphics.setColor(0, 0, 0);
				MainMenu.drawPanel(graphics, 50, 55, 126, 135);
				// Buttons 2 to 5 are the panel's title and its three row labels; the sprite drawn
				// at 102, 100 shows the sound state, 7 when the volume is 0 and 6 otherwise.
				drawButton(graphics, 72, 60, 2);
				drawButton(graphics, 62, 85, 3);
				drawButton(graphics, 62, 100, 4);
				drawButton(graphics, 62, 115, 5);
				if (MainMenu.volume == 0)
					drawButton(graphics, 102, 100, 7);
				else
					drawButton(graphics, 102, 100, 6);
				// Buttons 0 and 1 are drawn on both sides of the selected row; rows 1, 2 and 3 sit
				// at y 85, 100 and 115.
				switch (menuSelection) {
				case 1:
					drawButton(graphics, 53, 85, 0);
					drawButton(graphics, 117, 85, 1);
					break;

				case 2:
					drawButton(graphics, 53, 100, 0);
					drawButton(graphics, 117, 100, 1);
					break;

				case 3:
					drawButton(graphics, 53, 115, 0);
					drawButton(graphics, 117, 115, 1);
					break;
				}
				// Both soft-key labels are taken from the menu image strip and drawn at y 201.
				MainMenu.drawImageRegion(graphics, menuImage, 3, 201, 0, 0, 23, 13);
				MainMenu.drawImageRegion(graphics, menuImage, 150, 201, 23, 0, 46, 13);
			} else {
				switch (state) {
				case 1:
					if (menu.introTicks <= 150) {
						if (menu.screen == 0) {
							MainMenu.drawImageRegion(graphics, menuImage, 3, 201, 0, 0, 23, 13);
						} else {
							if (menu.screen == 8) {
								MainMenu.drawImageRegion(graphics, menuImage, 3, 201, 0, 0, 23, 13);
								MainMenu.drawImageRegion(graphics, menuImage, 150, 201, 23, 0, 46, 13);
							} else {
								MainMenu.drawImageRegion(graphics, menuImage, 150, 201, 23, 0, 46, 13);
							}
						}
					}
					break;
					
				case 2:
					// During a level, phase 0 shows the label from the third strip region at the
					// right; any other phase shows the first region at the left.
					if (game.phase == 0)
						MainMenu.drawImageRegion(graphics, menuImage, 150, 201, 46, 0, 69, 13);
					else
						MainMenu.drawImageRegion(graphics, menuImage, 3, 201, 0, 0, 23, 13);
					break;
				}
			}
			// Resets the clip to the full 176 by 220 area, so the black bars cover the 6-pixel
			// strips at the top and bottom no matter what clip an earlier draw left behind.
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 176, 6);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 214, 176, 6);
			graphics.setColor(255, 255, 255);

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Passes this tick's input to the menu and acts on the choice it returns: 1 starts level 0
	 * with the score at 0, 2 continues from the saved stage and 6 exits. Any other value does
	 * nothing here.
	 */
	public void handleMenuAction() {
		int choice = menu.handleInput(lastKeyCode, leftPressed, upPressed,
				rightPressed, downPressed, fireRequested, actionRequested,
				menuRequested);
		switch (choice) {
		case 1:
			startLevel(0);
			game.score = 0;
			break;

		case 2:
		{
			// The saved byte is one past the level index, so a stored 2 resumes level 1; a value
			// of 1 or less means there is nothing to continue.
			int level = loadGameState() - 1;
			if (level <= 0)
				return;
			startLevel(level);
			// Must follow startLevel, which creates the game object whose fields this call fills.
			loadScore();
			break;
		}

		case 6:
			midlet.exitGame();
			break;
		}
	}

	/**
	 * While paused, only a fire or action press is handled, and it acts on menuSelection.
	 * Otherwise, phases below 150 advance the world, phases of 240 and above run the stage end,
	 * and phases from 150 to 239 do nothing here.
	 */
	public void updateGame() {
		if ((fireRequested || actionRequested) && pauseMenu) {
			fireRequested = false;
			if (menuSelection == 1)
				pauseMenu = false;
			if (menuSelection == 2) {
				// Mute toggles between 0 and the menu's stored level; the sound manager receives
				// the level times 10.
				if (MainMenu.volume > 0)
					MainMenu.volume = 0;
				else
					MainMenu.volume = MainMenu.volumeLevel;
				SoundManager.setVolume(MainMenu.volume * 10);
			}
			if (menuSelection == 3) {
				menuSelection = 1;
				resetGame();
				return;
			}
		}
		if (pauseMenu)
			return;
		// beginFrame, handleInput and update run in that order on every playing tick, and the held
		// flags, not the one-shot ones, drive the movement.
		if (game.phase < 150) {
			game.beginFrame();
			game.handleInput(leftHeld, upHeld, rightHeld, downHeld, placeKeyHit,
					switchKeyHit);
			game.update();
			if (confirmPending) {
				confirmPending = false;
				if (game.prepareStage()) {
					menu.lastScore = game.score;
					resetGame();
					menu.screen = 0;
					menu.cursor = 0;
				}
			}
		} else if (game.phase >= 240) {
			// When prepareStage returns true, the score is handed to the menu and menu screen 7
			// opens; otherwise the stage and the player record are saved for Continue.
			if (game.prepareStage()) {
				menu.lastScore = game.score;
				resetGame();
				menu.screen = 7;
				menu.cursor = 0;
			} else {
				saveGameState();
				saveScore();
			}
		}
	}

	/**
	 * Shows the loading screen, releases the world and puts the menu back at its first screen. As
	 * in resetToMenu, it then works out from the saved stage whether Continue is offered.
	 */
	protected void resetGame() {
		loading = true;
		repaint();
		serviceRepaints();
		game.release();
		System.gc();
		pauseMenu = false;
		state = 1;
		menu.redraw = true;
		menu.reset();
		menu.introTicks = 0;
		menu.menuLevel = 1;
		menu.screen = 0;
		if (loadGameState() - 1 <= 0)
			menu.canContinue = false;
		else
			menu.canContinue = true;
		try {
			System.gc();
			Thread.sleep(1L);
		} catch (Exception e) {
		}
		loading = false;
	}

	/**
	 * Clears only the held-direction flags; each arrow code and its digit key clear the same flag.
	 */
	protected void keyReleased(int keyCode) {
		switch (keyCode) {
		case -4:
		case KEY_NUM6:
			rightHeld = false;
			break;

		case -3:
		case KEY_NUM4:
			leftHeld = false;
			break;

		case -2:
		case KEY_NUM8:
			downHeld = false;
			break;

		case -1:
		case KEY_NUM2:
			upHeld = false;
			break;

		default:
			break;
		}
	}

	/**
	 * Runs on the event thread: it records the key, marks the tick as not idle so that the loop
	 * sees the flags, and sets the one-shot and held flags for each direction.
	 */
	protected void keyPressed(int keyCode) {
		idle = false;
		lastKeyCode = keyCode;
		if (state == 2) {
			// The place and switch keys are matched only during a level, against the codes copied
			// at startLevel.
			if (keyCode == placeKeyCode)
				placeKeyHit = true;
			if (keyCode == switchKeyCode)
				switchKeyHit = true;
		}
		switch (keyCode) {
		case -7:
			// During a level at phase 0 this key toggles the pause menu and returns at once, so no
			// other flag is set for the press.
			if (state == 2 && game.phase == 0) {
				pauseMenu = !pauseMenu;
				return;
			}
			menuRequested = true;
			break;

		case -6:
			actionRequested = true;
			break;

		case -5:
			fireRequested = true;
			break;

		case -4:
		case KEY_NUM6:
			rightHeld = true;
			rightPressed = true;
			break;

		case -3:
		case KEY_NUM4:
			leftHeld = true;
			leftPressed = true;
			break;

		case -2:
		case KEY_NUM8:
			if (pauseMenu) {
				// While paused, down and up move the selection cyclically: 3 wraps to 1 and 1
				// wraps to 3.
				menuSelection = (byte) (menuSelection + 1);
				if (menuSelection > 3)
					menuSelection = 1;
			}
			downHeld = true;
			downPressed = true;
			break;

		case -1:
		case KEY_NUM2:
			if (pauseMenu) {
				menuSelection = (byte) (menuSelection - 1);
				if (menuSelection < 1)
					menuSelection = 3;
			}
			upHeld = true;
			upPressed = true;
			break;
		}
		if (keyCode == KeyCodes.keyLeftSoft) {
			actionRequested = true;
		}
		if (keyCode == KeyCodes.keyRightSoft) {
			menuRequested = true;
		}
		if (keyCode == KeyCodes.keyUp) {
			menuRequested = true;
		}
		// A second press on an unchanged position skips the current phase
		if (actionRequested && state == 2 && game.phase > 150)
			if (game.lastPosX == (short) (game.posX[0] << 1)
					&& game.lastPosY == (short) (game.posY[0] << 1)
					&& game.lastFrame == (short) (game.frames[0] << 1)) {
				// Phase 300 is above 240, so on the next tick updateGame runs the stage-end step.
				game.phase = 300;
				return;
			} else {
				// The first press stores the current position and frame, each shifted left one bit
				// and cast to short the same way as in the comparison, so the next press can find
				// them unchanged.
				game.lastPosX = (short) (game.posX[0] << 1);
				game.lastPosY = (short) (game.posY[0] << 1);
				game.lastFrame = (short) (game.frames[0] << 1);
				return;
			}
	}

	/**
	 * Button n is taken from pauseImage as the region between spriteOffsets[n] and spriteOffsets[n
	 * + 1] across and 19 pixels down; for example, button 2 spans 14 to 48.
	 */
	private void drawButton(Graphics graphics, int x, int y, int button) {
		MainMenu.drawImageRegion(graphics, pauseImage, x, y, spriteOffsets[button], 0,
				spriteOffsets[button + 1], 19);
	}

}
