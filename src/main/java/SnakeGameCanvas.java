/*
 * Runs the screens of a note-timing game on a 176 x 220 MIDP GameCanvas: the sound question,
 * splash, menus, help text, play with curtain and combo effects, results, name entry and two
 * high-score tables kept in record stores. keyPressed only records the newest key. Each run call
 * handles that key, advances the int state machine, updates the GameLogic in state 20, paints into
 * the canvas buffer and flushes it, then starts or stops the single MIDI player to match the
 * state. Most screens draw from shared fields that other methods set. The text layout lives in the
 * static wrappedLines, lineCount, scrollOffset and visibleLines. The font metrics charWidth and
 * lineHeight are overwritten by updateFontMetrics on nearly every draw call, so a layout value
 * depends on the font selected last. Menu states 0 to 6 index the menu text tables, and resetMenu
 * must follow each move into one of them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Also acts as the RecordComparator for its own score stores: compare orders records by their
 * leading int.
 */
public final class SnakeGameCanvas extends GameCanvas implements Runnable, RecordComparator {

	private GameMidlet midlet;

	/**
	 * Cleared by confirming exit (state 23) or by the right soft key on the expired screen (state
	 * 50). The next run call then stops sound, destroys the MIDlet and releases images instead of
	 * running a tick.
	 */
	public boolean running;

	/**
	 * Screen number read by both run and paint. Values 0 to 6 double as the row index into the
	 * menu text tables in resetMenu and drawMenu, so only those states may call resetMenu. The
	 * other values used here are -2 sound question, -1 splash, 10 help text, 12 name entry, 20
	 * play, 21 results, 22 leave confirmation, 23 exit confirmation, 30 resume prompt and 50
	 * expired.
	 */
	public int state;

	private int softKeyLeftX;

	private int softKeyRightX;

	/**
	 * Computed once in the constructor from the bold line height as 220 - (lineHeight + 3), so the
	 * soft-key labels sit along the bottom edge.
	 */
	private int softKeyY;

	/**
	 * Index into splashImages during state -1: it goes 0 then 1, and each image is held for more
	 * than 2000 ms.
	 */
	private int splashStage;

	private Image[] splashImages;

	/**
	 * Time when the current splash image appeared; run compares the clock against it.
	 */
	private long stateStartTime;

	private int lastKey;

	/**
	 * Set by keyPressed on the event thread and cleared by run once lastKey is handled. It is
	 * volatile so the other thread sees the change. Only the newest press since the last run is
	 * kept in lastKey.
	 */
	private volatile boolean keyPending;

	private static Font font;

	/**
	 * Output of wrapText in 150 slots. The help, exit, leave and sound-question texts share it, so
	 * it holds only one text at a time.
	 */
	private static String[] wrappedLines;

	private static int charWidth;

	/**
	 * Set by updateFontMetrics and read by nearly every layout routine, so the value reflects
	 * whichever font was selected last.
	 */
	private static int lineHeight;

	/**
	 * Index of the first wrapped line on screen. It is reset to 0 whenever a new text is wrapped.
	 */
	private static int scrollOffset;

	/**
	 * Recomputed by drawScrollingText on each paint. The DOWN scroll limit in run reads the value
	 * left by the previous paint.
	 */
	private static int visibleLines;

	/**
	 * Number of wrapped lines; it bounds downward scrolling and the down arrow.
	 */
	private static int lineCount;

	/**
	 * In state 6 at most one of showScores and showCombos is true, and it picks which table paint
	 * draws. Leaving the score menu clears both.
	 */
	private boolean showScores = false;

	private boolean showCombos = false;

	/**
	 * 0 is Traditional Chinese, 1 Simplified Chinese and 2 English; the value indexes every
	 * per-language text array.
	 */
	public int language = 2;

	private Image title;

	private int menuLevel;

	/**
	 * Rows are indexed by state 0 to 6: main menu, pause menu, sound levels, languages, play
	 * options, level speeds and score tables. The three tables must keep the same row and item
	 * counts, because a language change in state 3 does not call resetMenu and menuLength stays
	 * from the old language.
	 */
	private String[][] menuTraditionalText;

	private String[][] menuSimplifiedText;

	private String[][] menuEnglishText;

	private String[] aboutText;

	private String[] leaveGameText;

	private String[] exitText;

	private String[] soundOptionText;

	private int menuLength;

	/**
	 * Y of the menu block; row i is drawn (i + 1) line pitches of lineHeight + 1 below it.
	 */
	private int menuTopLeft;

	/**
	 * Cursor in the current menu. UP and DOWN wrap around at both ends.
	 */
	private int menuItem;

	private String[] highScoreName;

	/**
	 * The five-slot tables are kept in descending order. loadScores fills them from the highest
	 * entry down to slot 4, the lowest, which is the slot isHighScore compares against and
	 * saveScore replaces.
	 */
	private int[] highScore;

	private String[] highCombosName;

	private int[] highCombos;

	/**
	 * Both stores are closed after each load or write, so every later use reopens them.
	 */
	private RecordStore recordStore;

	private RecordStore recordStore2;

	/**
	 * Three letters edited with the arrows and number keys in run during state 12. saveScore and
	 * saveCombo store name, not these.
	 */
	private char[] initials;

	/**
	 * Index 0 to 2 into initials; LEFT and RIGHT wrap it.
	 */
	private byte letterSelect;

	/**
	 * Letter groups for keys 2 to 9. The row is the key code minus KEY_NUM2, so KEY_NUM2 gives row
	 * 0 and KEY_NUM9 row 7.
	 */
	private char[][] keypad;

	private Image a1, a2, arrows, line1, line2;

	/**
	 * 0 means sound off; 1 to 3 are the sound-menu rows chosen. Any value of 1 or more lets music
	 * play in states 20 and 21.
	 */
	private int snd;

	/**
	 * 1 after the pause menu opens the sound menu or a name is saved, so Back from the sound or
	 * language menu returns to the pause menu (state 1). 0 sends it to the main menu.
	 */
	private int inGame;

	/**
	 * Index into players of the player last started, or -1 before any start; stopSound acts on it.
	 */
	private int activeSound;

	private Sprite selectorSprite;

	/**
	 * Fifteen falling particles, held in arrays that run parallel by index with glitterY and
	 * glitterImages.
	 */
	private int[] glitterX;

	private int[] glitterY;

	private Image[] glitterImages;

	private Random random;

	private Image harem;

	private Image curtains;

	private Image pinkcurtains;

	private Image dancer;

	private Image dancerSleep;

	private Sprite dancerSprite;

	private Sprite lampSprite;

	private Font comboFrenzyFont;

	/**
	 * Half the 176 px screen width, and also the value slideOffset reaches when the curtains are
	 * fully open.
	 */
	private final static int curtainWidth = 88;

	public int action;

	public static int LevelLoadAction = 1;

	public static int ScoresCalculationAction = 2;

	public static int UpdateScoresScreenAction = 3;

	public static int UpdateCombosScreenAction = 4;

	public static int PlayGameAction = 5;

	private Timer timer;

	/**
	 * Capacity of name; new characters stop being added once six are typed.
	 */
	private static int InitialsLength = 6;

	/**
	 * Turned on when the results screen leads to name entry. keyReleased edits name only while it
	 * is set, and key code 8 clears it once at least one character exists.
	 */
	private boolean initialsActive;

	/**
	 * Space-padded name buffer. Its six characters are shown and saved as typed, including
	 * trailing spaces.
	 */
	private char[] name = new char[] { ' ', ' ', ' ', ' ', ' ', ' ' };

	/**
	 * Number of typed characters and the index of the next one. The right soft key saves the name
	 * only when this is above 0.
	 */
	private int currentLength;

	/**
	 * How many repeat presses of the same key fell inside the timeout; it chooses the letter
	 * within that key's group.
	 */
	private int requestCount;

	/**
	 * Key code of the previous character. It starts at -1, so the first press always starts a new
	 * character.
	 */
	private int lastRequest = -1;

	/**
	 * Deadline in ms before which a repeat of lastRequest replaces the previous character instead
	 * of adding one.
	 */
	private long timeOut;

	private static long DefaultTimeOut = 1000;

	private int lastSoundIndex;

	private VolumeControl vc;

	/**
	 * Ranges from 1 to 3. setVolume applies volume * 30, so the HIGH row gives level 90.
	 */
	private int volume;

	/**
	 * Last non-zero language row chosen. handleSelect uses it for the cursor when language is 1.
	 */
	private int savedLanguage;

	private LayerManager lmgr;

	private GameLogic game;

	private int keyStates;

	/**
	 * Key bits from the previous play tick; isKeyJustPressed compares them with keyStates to
	 * detect new presses.
	 */
	private int previousKeyStates;

	/**
	 * Counts play ticks. Animation rates come from its remainders: the dancer every 5th tick, the
	 * lights, chandelier and lamp every 3rd, and the star moves every 50th.
	 */
	private int frame;

	/**
	 * Incremented on each menu paint and set to 18 on some screens; drawText reads it to choose
	 * the colour of the selected row.
	 */
	private int blink;

	private Font boldFont;

	private Font plainFont;

	/**
	 * Ranges from 1 to 5 and is set as the level-menu row plus 1. It reaches the game only when a
	 * game starts, through resetGame.
	 */
	private int level;

	/**
	 * Static state of randomInt, seeded from the clock in the constructor.
	 */
	private static int seed;

	/**
	 * The setup order matters. splashImages must exist before loadImages(1), and loadImages(1)
	 * creates the fonts that updateFontMetrics(0) reads to place the soft keys.
	 */
	public SnakeGameCanvas(GameMidlet m) {

		// false keeps key events flowing to keyPressed and keyReleased; the play loop still polls
		// getKeyStates.
		super(false);

		menuLevel = 0;

		menuTraditionalText = new String[][] { { "遊戲", "選擇", "分數", "聲音", "語言",
				"幫助", "退出" }, { "重新開始", "聲音", "離開" }, { "關", "低", "中", "高" },
				{ "繁體中文", "簡體中文", "英文" }, { "開始遊戲", "遊戲級別" },
				{ "最慢速", "慢速", "中速", "快速", "最快速" }, { "最高得分", "最大連擊次數" } };

		menuSimplifiedText = new String[][] { { "游戏", "选择", "分数", "声音", "語言",
				"帮助", "退出" }, { "重新开始", "声音", "离开" }, { "关", "低", "中", "高" },
				{ "繁体中文", "简体中文", "英文" }, { "开始游戏", "游戏级别" },
				{ "最慢速", "慢速", "中速", "快速 ", "最快速" }, { "最高得分", "最大连击次数" } };

		menuEnglishText = new String[][] { { "GAME", "GAME OPTIONS",
				"HIGH SCORES", "SOUNDS", "LANGUAGE", "HELP", "EXIT" },
				{ "RESUME", "SOUNDS", "QUIT" }, { "OFF", "LOW", "MEDIUM", "HIGH" },
				{ "TRADITIONAL", "SIMPLIFIED", "ENGLISH" },
				{ "PLAY GAME", "GAME LEVEL" },
				{ "SLOWEST", "SLOW", "MEDIUM", "FAST", "FASTEST" },
				{ "MAX SCORES", "MAX COMBOS" } };

		aboutText = new String[] {
				"介紹～ ~ 適當地彈奏您的樂器, 以順利安全地迷住眼鏡蛇王 .~ 如何玩 ~ 嘗試按下方向或數字鍵, 讓相應的箭頭完美重疊。",
				"介绍 ~ 适当地弹奏您的乐器, 以顺利安全地迷住眼镜蛇王.~如何玩 ~ 尝试按下方向或数字键, 让相应的箭头完美重迭。",
				"INTRODUCTION ~ Stay alert lest you become seduced by the stunning temptress in blue.~ ~HOW TO PLAY ~ Try to press the direction or number key when the corresponding arrows overlap perfectly." };
		leaveGameText = new String[] { "確認離開遊戲?", "确认离开游戏?",
				"ARE YOU SURE YOU WANT TO QUIT THE GAME?" };
		exitText = new String[] { "確認退出遊戲?", "确认退出游戏?",
				"ARE YOU SURE YOU WANT TO EXIT THE GAME?" };
		soundOptionText = new String[] { "遊戲進行中開聲音?", "游戏进行中开声音?",
				"DO YOU WANT SOUND IN THE GAME?" };

		initials = new char[] { 'A', 'A', 'A' };
		letterSelect = 0;

		keypad = new char[][] { { 'A', 'B', 'C' }, { 'D', 'E', 'F' },
				{ 'G', 'H', 'I' }, { 'J', 'K', 'L' }, { 'M', 'N', 'O' },
				{ 'P', 'Q', 'R', 'S' }, { 'T', 'U', 'V' }, { 'W', 'X', 'Y', 'Z' } };

		midlet = m;

		random = new Random();

		// Full-screen mode lets the drawing fill the 176 x 220 area that paint assumes.
		setFullScreenMode(true);

		// Two slots: index 0 is shown only during the splash, and index 1 stays as the background
		// for most screens.
		splashImages = new Image[2];
		loadImages(1);

		updateFontMetrics(0);
		// Uses the bold line height set just before, so the soft-key row is 3 px taller than one
		// bold line.
		softKeyY = 220 - (lineHeight + 3);
		softKeyLeftX = 3;
		softKeyRightX = 170;

		// Initialize RNG.
		seed = (int) System.currentTimeMillis();

		// Runs while level is still 0, so applyLevel(0) sets speed 2 and spawn delay 12. The
		// chosen level is applied later, when a game starts.
		initGame();

		highScoreName = new String[5];
		highScore = new int[5];
		highCombosName = new String[5];
		highCombos = new int[5];

		// Both stores are created if they do not exist. The finally block runs the loads whether
		// or not opening succeeded, and loadScores catches its own failures.
		try {
			recordStore = RecordStore.openRecordStore("HighScoreSnake", true);
			recordStore2 = RecordStore
					.openRecordStore("HighCombosSnake", true);
		}

		catch (RecordStoreNotFoundException recordstorenotfoundexception) {
		}

		catch (RecordStoreException recordstoreexception) {
			System.out.println("Record Store Exception " + recordstoreexception);
		} finally {
			loadScores("HighScoreSnake", highScoreName, highScore, recordStore);
			loadScores("HighCombosSnake", highCombosName, highCombos,
					recordStore2);
		}

		// The first screen is state -2, the sound question, so its text is wrapped here and
		// scrolling starts at the top.
		lineCount = wrapText(soundOptionText[language], 166, 1);
		scrollOffset = 0;
		state = -2;

		loadSound();

		level = 1;
	}

	/**
	 * running is set before scheduling because run shuts the game down whenever it finds it false.
	 * scheduleAtFixedRate fires the task every 50 ms, starting now.
	 */
	public final void startTimer() {
		running = true;
		timer = new Timer();
		timer.scheduleAtFixedRate(new GameTimerTask(this, this), 0, 50);
	}

	/**
	 * One tick: handle at most one pending key, advance the timed states, update the game during
	 * play, paint and flush, then match the music to the state. Any exception is printed and ends
	 * the tick.
	 */
	public final void run() {
		Graphics g = getGraphics();
		try {
			if (running) {

				long currentMillis = System.currentTimeMillis();
				long elapsedMillis = 0;

				if (keyPending) {
					// left soft key
					if (lastKey == -6)
						handleSelect();
					else {
						// right soft key
						if (lastKey == -7) {
							// Right soft key on the help text returns to the main menu.
							if (state == 10 || state == 11) {
								state = 0;
								resetMenu();
							} else if (state == 20) {
								// Right soft key during play pauses into the pause menu; the game
								// is not updated while state is 1.
								state = 1;
								resetMenu();
							} else if (state == 12 && currentLength > 0) {
								// The typed name is stored in each table the result qualifies for.
								// The score menu then opens with no table shown, and inGame is 1
								// for later sound-menu backs.
								inGame = 1;
								if (isHighScore(game.getScore())) {
									saveScore(game.getScore());
								}

								if (isHighCombo(game.getMaxCombo())) {
									saveCombo(game.getMaxCombo());
								}

								// Both table flags are cleared so the score menu opens on its item
								// list.
								state = 6;
								showScores = false;
								showCombos = false;
								resetMenu();
							} else if (state == 6) {
								// Back from the score menu returns to the main menu.
								state = 0;
								showScores = false;
								showCombos = false;
								resetMenu();

							} else if (state == 50) {
								// Ends the loop; the next tick takes the shutdown branch.
								running = false;
							} else if (state == 22) {
								// Declining to leave the game returns to the pause menu.
								state = 1;
								resetMenu();
							} else if (state == 23 || state == 4) {
								// Declining to exit returns to the main menu.
								state = 0;
								resetMenu();
							} else if (state == -2) {
								// sound off
								snd = 0;
								// The splash then starts from its first image, timed from now.
								state = -1;
								splashStage = 0;
								stateStartTime = System.currentTimeMillis();
							} else if (state == 2) {
								// Back from the sound menu returns to whichever menu opened it, as
								// recorded in inGame.
								if (inGame == 1) {
									state = 1;
									resetMenu();

								} else {
									state = 0;
									resetMenu();
								}
							} else if (state == 3) {
								if (inGame == 1) {
									state = 1;
									resetMenu();
								} else {
									state = 0;
									resetMenu();
								}
							} else if (state == 21) {
								// Leaving the results swaps the track. If neither table would take
								// the result, the score menu opens. Otherwise name is cleared and
								// name entry opens with initialsActive set.
								changeSound();
								if (!isHighScore(game.getScore())
										&& !isHighCombo(game.getMaxCombo())) {
									state = 6;
									showScores = false;
									showCombos = false;
									resetMenu();
								} else {

									letterSelect = 0;
									state = 12;
									for (int loop = InitialsLength - 1; loop >= 0; loop--) {
										name[loop] = ' ';
									}

									currentLength = 0;
									initialsActive = true;
								}

							} else if (state == 5) {
								// The level row becomes the level; it takes effect at the next
								// game start.
								level = menuItem + 1;
								state = 0;
								resetMenu();
							}
						} else if (state == 12 && lastKey >= Canvas.KEY_NUM2
								&& lastKey <= Canvas.KEY_NUM9) {
							// Keys 2 to 9 set the selected initial to the first letter of that
							// key's group; KEY_NUM9, for example, gives 'W'.
							initials[letterSelect] = keypad[lastKey
									- Canvas.KEY_NUM2][0];
						} else {
							if (state != 20) { // if not in game

								switch (getGameAction(lastKey)) {

								case Canvas.UP:
									// UP on row 0 lands on the last row. In the sound menu the row
									// becomes snd, and rows 1 to 3 also set the volume at once. In
									// the language menu the row becomes the language, so the text
									// switches immediately.
									if (state >= 0 && state <= 6) {
										if (menuItem <= 0) {
											menuItem = menuLength - 1;
										} else {
											menuItem--;
										}
										if (state == 2) {
											snd = menuItem;
											if (menuItem >= 1) {
												volume = menuItem;
												setVolume(0);
											}
										}
										if (state == 3) {
											language = menuItem;
											if (menuItem >= 1) {
												savedLanguage = menuItem;
												setVolume(0);
											}
										}
									}

									if (state == 10 || state == 11) {
										// scroll text up
										if (scrollOffset > 0)
											scrollOffset--;
									}

									if (state == 12) {
										// The initial letter cycles backwards, with A wrapping to
										// Z.
										if (initials[letterSelect] == 'A')
											initials[letterSelect] = 'Z';
										else
											initials[letterSelect]--;
									}
									break;

								case Canvas.DOWN:
									// Same as UP in reverse: the last row wraps to row 0, and the
									// sound and language menus apply the new row at once.
									if (state >= 0 && state <= 6) {
										if (menuItem >= menuLength - 1) {
											menuItem = 0;
										} else {
											menuItem++;
										}
										if (state == 2) {
											snd = menuItem;
											if (menuItem >= 1) {
												volume = menuItem;
												setVolume(0);
											}
										}
										if (state == 3) {
											language = menuItem;

											if (menuItem >= 1) {
												savedLanguage = menuItem;
											}
										}
									}

									// Scrolling stops once the last wrapped line is in view,
									// judged with visibleLines from the last paint.
									if (state == 10 || state == 11) {
										// scroll text down
										if (scrollOffset + visibleLines < lineCount)
											scrollOffset++;
									}

									if (state == 12) {
										if (initials[letterSelect] == 'Z')
											initials[letterSelect] = 'A';
										else
											initials[letterSelect]++;
									}
									break;

								case Canvas.LEFT:
									if (state == 12) {
										// letterSelect is a byte; it wraps from 0 to 2 and from 2
										// back to 0.
										letterSelect--;
										if (letterSelect < 0)
											letterSelect = 2;
									}
									break;

								case Canvas.RIGHT:
									if (state == 12) {
										letterSelect++;
										if (letterSelect > 2)
											letterSelect = 0;
									}
									break;
								case Canvas.FIRE:
									// FIRE acts like the left soft key except where only the soft
									// keys may answer: play, name entry, the two confirmations and
									// the sound question.
									if (state != 20 && state != 12
											&& state != 22 && state != 23
											&& state != -2) {
										handleSelect();
									}
									break;
								}
							}
						}
					}
					// Cleared after handling, so each recorded press is acted on once.
					keyPending = false;
				}

				switch (state) {
				case -1:
					long elapsedTimeInState = System.currentTimeMillis()
							- stateStartTime;
					// Each splash image stays for more than 2000 ms. After the second, the main
					// menu opens and the first image is freed, while splashImages[1] stays as the
					// menu background.
					if (elapsedTimeInState > 2000) {
						splashStage++;
						if (splashStage >= 2) {
							state = 0;
							resetMenu();
							releaseImages(1);
						}
						stateStartTime = System.currentTimeMillis();
					}
					break;
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					// Only the menu states animate the selector, one frame per tick.
					selectorSprite.nextFrame();
					break;
				case 20:
					// Play ends when no notes remain and at least one note has been played, so a
					// game that has not yet played any note does not end.
					if (game.getRemainingNotes() == 0 && game.getPlayedNotes() != 0) {
						state = 21;
					} else {
						// previousKeyStates is copied before getKeyStates, and both are refreshed
						// before game.update, so isKeyJustPressed sees this tick's edges.
						frame++;
						// previousKeyStates must be copied before getKeyStates overwrites
						// keyStates, because isKeyJustPressed compares the two.
						previousKeyStates = keyStates;
						keyStates = getKeyStates();
						game.update();
					}
					break;
				}

				// paint draws straight into the GameCanvas off-screen buffer, and flushGraphics
				// shows it, all on this thread.
				paint(g);
				flushGraphics();

				// Music plays only while the canvas is shown, sound is on, and the state is play
				// or results; any other state stops it. activeSound holds the index of the started
				// player, or -1 if none.
				if (isShown()) {
					if (snd >= 1) {
						if (state == 20 || state == 21) {

							// A player that is already STARTED is left alone. Another player that
							// is active is stopped before players[0] starts.
							if (players[0].getState() != Player.STARTED) {
								if (activeSound != -1 && activeSound != 0) {
									stopSound();
								}
								try {
									// A stopped player can still be PREFETCHED, so prefetch runs
									// only when it is not.
									if (players[0].getState() != Player.PREFETCHED) {
										players[0].prefetch();
									}
									players[0].start();
									activeSound = 0;
								} catch (Exception ex) {
									System.out.println(" Play sound exception "
											+ ex.getMessage());
								}
							}

						} else {
							if (players[0].getState() == Player.STARTED) {
								stopSound();
							}
						}
					}
				}

				// With sound off, a running player is stopped whatever the state.
				if (snd == 0) {
					if (activeSound != -1) {
						if (players[0].getState() == Player.STARTED) {
							stopSound();
						}
					}
				}
			} else {
				// Shutdown order: stop the music, let the MIDlet tear down, then free the splash
				// image.
				stopSound();
				midlet.destroyApp(true);
				releaseImages(2);
			}
		} catch (Exception e) {
			System.out.println(" Exception in the main thread "
					+ e.getMessage());
		}
		;
	}

	/**
	 * Clears the 176 x 220 screen to black and draws the current state; the fixed coordinates
	 * assume that size.
	 */
	public final void paint(Graphics g) {

		g.setColor(0x000000);

		g.fillRect(0, 0, 176, 220);

		switch (state) {

		// Text screens: the sound question, help and the two confirmations share the splash
		// background and title. States 10 and 11 get a heading and a Back key; the others get Yes
		// and No keys.
		case -2:
		case 10:
		case 22:
		case 23:

			// The plain font is selected first because the wrapped text and arrow checks below use
			// its metrics.
			updateFontMetrics(1);

			g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(title, 0, 5, Graphics.TOP | Graphics.LEFT);

			if ((state == 10 || state == 11)) {
				String textToDisplay = "";
				// help or about title
				if (state == 10) {
					// Fixing blink at 18 keeps the colour of the selected-row band steady on this
					// screen; see drawText.
					blink = 18;
					if (language == 0) {
						textToDisplay = "幫助";
					} else if (language == 1) {
						textToDisplay = "帮助";
					} else {
						textToDisplay = "HELP";
					}
				}
				if (state == 11) {
					if (language == 0) {
						textToDisplay = "關於";
					} else if (language == 1) {
						textToDisplay = "关于";
					} else {
						textToDisplay = "ABOUT";
					}
				}

				// The 5 px shift moves text right of centre and is undone before the soft keys are
				// drawn.
				g.translate(5, 0);
				updateFontMetrics(0);
				drawText(g, textToDisplay, 88, 95,
						Graphics.TOP | Graphics.HCENTER, 0, true);
				// The metrics return to the plain font because the wrapped lines were sized with
				// it. The scroll area ends 3 px above the soft keys: with a 14 px line height it
				// spans 220 - 117 = 103 px, so 7 lines show.
				updateFontMetrics(1);
				// help text
				drawScrollingText(g, 88, 110 + lineHeight, Graphics.TOP
						| Graphics.HCENTER, 1, 0, (220 - (100 + lineHeight + 3)));
				g.translate(-5, 0);
				if (language == 0) {
					drawSoftKeys(g, null, "回上頁");
				} else if (language == 1) {
					drawSoftKeys(g, null, "回");
				} else {
					drawSoftKeys(g, null, "BACK");
				}
			} else {
				g.translate(5, 0);
				// question text
				drawScrollingText(g, 88, (110 - lineHeight),
						Graphics.TOP | Graphics.HCENTER, 1, 0,
						(220 - (85 + lineHeight + 3)));
				g.translate(-5, 0);
				if (language == 0) {
					drawSoftKeys(g, "是", "否");
				} else if (language == 1) {
					drawSoftKeys(g, "是", "否");
				} else {
					drawSoftKeys(g, "YES", "NO");
				}
			}

			// Half of the arrows image is shown each time: its right half ending at x 83 when
			// lines are scrolled off the top, and its left half starting at x 93 when more lines
			// lie below.
			if (scrollOffset > 0) {
				g.setClip(83 - arrows.getWidth() / 2, 220
						- arrows.getHeight(), arrows.getWidth() / 2,
						arrows.getHeight());
				g.drawImage(arrows, 83, 220 - arrows.getHeight(),
						Graphics.TOP | Graphics.RIGHT);
			}
			if (scrollOffset + visibleLines < lineCount) {
				g.setClip(93, 220 - arrows.getHeight(), arrows.getWidth() / 2,
						arrows.getHeight());
				g.drawImage(arrows, 93, 220 - arrows.getHeight(),
						Graphics.TOP | Graphics.LEFT);
			}
			// Resets the clip so later drawing is not limited to the arrow area.
			g.setClip(0, 0, 176, 220);
			break;

		case -1:
			g.drawImage(splashImages[splashStage], 88, 110, Graphics.VCENTER
					| Graphics.HCENTER);
			// The title overlays only the second splash image.
			if (splashStage == 1) {
				g.drawImage(title, 0, 5, Graphics.TOP | Graphics.LEFT);
			}
			break;

		// Resume prompt shown after the canvas was hidden. The left soft key returns to savedState
		// through handleSelect.
		case 30:
			updateFontMetrics(1);
			g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
			if (language == 0) {
				drawText(g, "按選擇鍵繼續遊戲", 88, 110 - (lineHeight), Graphics.TOP
						| Graphics.HCENTER, 1, false);
				drawSoftKeys(g, "選擇", null);
			} else if (language == 1) {
				drawText(g, "按选择键继续游戏", 88, 110 - (lineHeight), Graphics.TOP
						| Graphics.HCENTER, 1, false);
				drawSoftKeys(g, "选择", null);
			} else {
				drawText(g, "PRESS SELECT TO", 88, 110 - (lineHeight),
						Graphics.TOP | Graphics.HCENTER, 1, false);
				drawText(g, "CONTINUE GAME", 88, (110 + lineHeight + 1),
						Graphics.TOP | Graphics.HCENTER, 1, false);
				drawSoftKeys(g, "SELECT", null);
			}
			break;

		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			// blink advances once per menu paint and drives the colour of the selected row in
			// drawText.
			blink++;
			g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(title, 0, 5, Graphics.TOP | Graphics.LEFT);
			drawMenu(g);

			break;

		case 6:
			g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
			drawMenu(g);
			if (showScores) {
				updateFontMetrics(1);
				for (int k = 0; k < highScore.length; k++) {
					// Only positive scores are listed, so reset entries of 0 stay hidden. Row k
					// sits k * (lineHeight + 1) below the first row; names are right-aligned to x
					// 78 and scores start at x 118.
					if (highScore[k] > 0) {
						drawText(g, highScoreName[k] + "", 78,
								(65 + (3 * lineHeight) - 3)
										+ k * (lineHeight + 1),
								Graphics.TOP | Graphics.RIGHT, 1, false);
						drawText(g, highScore[k] + "", 118,
								(65 + (3 * lineHeight) - 3)
										+ k * (lineHeight + 1),
								Graphics.TOP | Graphics.LEFT, 1, false);
					}
				}
			} else if (showCombos) {
				drawCombos(g);
			}
			if (language == 0) {
				drawSoftKeys(g, "選擇", "回上頁");
			} else if (language == 1) {
				drawSoftKeys(g, "选择", "回");
			} else {
				drawSoftKeys(g, "SELECT", "BACK");
			}

			break;

		case 20:
			// The curtains open 2 px per tick, starting from slideOffset 0 (set when a game
			// starts), until slideOffset equals curtainWidth, which takes 44 ticks. Because this is
			// an equality check, slideOffset must be even here so the steps land on 88 exactly.
			if (slideOffset == curtainWidth) {
				drawGameScreen(g);
			} else {
				slideOffset += 2;
				drawGameScreen(g);
				drawCurtains(g);
			}
			break;

		case 21:
			// The results first close the curtains by 1 px per tick from where the opening left
			// them (88 ticks from fully open). Then the score box is drawn over the closed
			// curtains.
			if (slideOffset == 0) {
				drawGameScreen(g);
				drawCurtains(g);

				drawScoreScreen(g);

				if (language == 0) {
					drawSoftKeys(g, null, "繼續");
				} else if (language == 1) {
					drawSoftKeys(g, null, "继续");
				} else {
					drawSoftKeys(g, null, "CONTINUE");
				}
			} else {
				// Closing at 1 px per tick reaches 0 exactly from any starting value, so the
				// equality check above always ends the slide.
				slideOffset--;
				drawGameScreen(g);
				drawCurtains(g);
			}
			break;

		case 50:
			if (language == 0) {
				drawText(g, "遊戲已超過時間", 88, 110, Graphics.TOP
						| Graphics.HCENTER, 0, false);
				drawSoftKeys(g, null, "退出");
			} else if (language == 1) {
				drawText(g, "游戏已超过时间", 88, 110, Graphics.TOP
						| Graphics.HCENTER, 0, false);
				drawSoftKeys(g, null, "退出");
			} else {
				drawText(g, "GAME EXPIRED", 88, 110, Graphics.TOP
						| Graphics.HCENTER, 0, false);
				drawSoftKeys(g, null, "EXIT");
			}
			break;

		case 12:

			g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);

			// draw title
			updateFontMetrics(0);

			if (language == 0) {
				drawText(g, "選擇繼續並輸入你的名字 ", 88, 110 - 3 * lineHeight,
						Graphics.TOP | Graphics.HCENTER, 0, true);
			} else if (language == 1) {
				drawText(g, "选择继续并输入你的名字 ", 88, 110 - 3 * lineHeight,
						Graphics.TOP | Graphics.HCENTER, 0, true);
			} else {
				drawText(g, "ENTER NAME ", 88, 110 - 3 * lineHeight,
						Graphics.TOP | Graphics.HCENTER, 0, true);
			}
			updateFontMetrics(1);

			drawText(g, new String(name), 88, 110 - lineHeight / 2,
					Graphics.TOP | Graphics.HCENTER, 1, false);
			// The underscore moves 3 px right per typed character from the centre, a rough mark of
			// where the centred name ends.
			drawText(g, "_", 88 + currentLength * 3, 110 - lineHeight / 2 + 3,
					Graphics.TOP | Graphics.HCENTER, 1, false);

			g.setClip(0, 0, 176, 220);

			// The Clear and Next labels appear only once a character exists, matching the right
			// soft key's currentLength check.
			if (currentLength > 0) {
				if (language == 0) {
					drawSoftKeys(g, "清除", "下一頁");
				} else if (language == 1) {
					drawSoftKeys(g, "清除", "下一页");
				} else {
					drawSoftKeys(g, "CLEAR", "NEXT");
				}
			}
		}
	}

	/**
	 * Only records the key; all handling happens on the next run call.
	 */
	protected final void keyPressed(int key) {
		lastKey = key;
		keyPending = true;
	}

	/**
	 * Multi-tap name entry acts on key release. MIDP number keys use their ASCII codes, and keys 2
	 * to 7 start at code + 15 + 2 * (code - KEY_NUM2); KEY_NUM3 (51), for example, gives 51 + 15 +
	 * 2 = 68, 'D'. Keys 8 and 9 are set directly to 'T' and 'W', and key 1 gives '-'.
	 */
	protected final void keyReleased(int code) {
		if (state != 20) {
			if (initialsActive) {
				// keys 1 to 9
				if (code >= Canvas.KEY_NUM1 && code <= Canvas.KEY_NUM9) {
					// if this code = last keyed in and the timeout has not
					// expired and
					// we are not at the start of the string
					if (lastRequest == code && timeOut > System.currentTimeMillis()
							&& currentLength > 0) {
						// replace the previous character
						currentLength--;

						// A repeat within the timeout steps to the next letter of the group. For a
						// three-letter key, presses 1 to 3 give its letters, the fourth gives the
						// digit itself and the fifth wraps to the first letter. Pressing 2 five
						// times yields A, B, C, '2', A, each replacing the previous character.
						requestCount++;

						// Each repeat extends the window by another 1000 ms from now.
						timeOut = System.currentTimeMillis() + DefaultTimeOut;
						lastRequest = code;
						// add another character
						switch (code) {
						default:
							// Adding requestCount to the group's first letter picks the second and
							// third letters.
							if (requestCount < 3) {
								name[currentLength] = (char) (code + 15 + 2 * (code - Canvas.KEY_NUM2) + requestCount);
								currentLength++;
							}
							// if the request count = number of letters
							else if (requestCount == 3) {
								name[currentLength] = (char) code;
								currentLength++;
							} else {
								requestCount = 0;
								name[currentLength] = (char) (code + 15 + 2 * (code - Canvas.KEY_NUM2));
								currentLength++;
							}
							break;
						// Key 8's group starts at 'T', which the shared formula does not give (it
						// yields 56 + 15 + 12 = 83, 'S'), so its letters are 'T' + requestCount.
						case Canvas.KEY_NUM8:
							if (requestCount < 3) {
								name[currentLength] = (char) ('T' + requestCount);
								currentLength++;
							}
							// if the request count = number of letters
							else if (requestCount == 3) {
								name[currentLength] = (char) code;
								currentLength++;
							} else {
								requestCount = 0;
								name[currentLength] = 'T';
								currentLength++;
							}
							break;
						case Canvas.KEY_NUM9:
							// Key 9 has four letters, W to Z, so the digit comes on the fifth
							// press.
							if (requestCount < 4) {
								name[currentLength] = (char) ('W' + requestCount);
								currentLength++;
							}
							// if the request count = number of letters
							else if (requestCount == 4) {
								name[currentLength] = (char) code;
								currentLength++;
							} else {
								requestCount = 0;
								name[currentLength] = 'W';
								currentLength++;
							}
							break;
						case Canvas.KEY_NUM7:
							// Key 7 has four letters, so it allows one more repeat before the
							// digit than the three-letter keys.
							if (requestCount < 4) {
								name[currentLength] = (char) (code + 15 + 2 * (code - Canvas.KEY_NUM2) + requestCount);
								currentLength++;
							}
							// if the request count = number of letters
							else if (requestCount == 4) {
								name[currentLength] = (char) code;
								currentLength++;
							} else {
								requestCount = 0;
								name[currentLength] = (char) (code + 15 + 2 * (code - Canvas.KEY_NUM2));
								currentLength++;
							}
							break;
						}
					} else {
						// new character
						if (currentLength < InitialsLength) {
							// A new character needs free room. After six characters the press is
							// ignored and the timing state is left as it was.
							requestCount = 0;

							timeOut = System.currentTimeMillis() + DefaultTimeOut;
							lastRequest = code;

							switch (code) {
							default:
								name[currentLength] = (char) (code + 15 + 2 * (code - Canvas.KEY_NUM2));
								currentLength++;
								break;
							case Canvas.KEY_NUM1:
								// Key 1 gives '-' as a separator.
								name[currentLength] = '-';
								currentLength++;
								break;
							case Canvas.KEY_NUM8:
								name[currentLength] = 'T';
								currentLength++;
								break;
							case Canvas.KEY_NUM9:
								name[currentLength] = 'W';
								currentLength++;
								break;
							}
						}
					}
				} else {
					if ((code == -8 || code == -6) && currentLength > 0) {
						// backspace
						currentLength--;
						name[currentLength] = ' ';
						// Removing a character also ends the timeout window, so the next number
						// key adds a new character instead of replacing one.
						timeOut = System.currentTimeMillis();
					} else if (code == -4) {
						// escape
						timeOut = System.currentTimeMillis();
					} else if (code == 8 && currentLength >= 1) {
						// enter
						initialsActive = false;
					}
				}
			}
		}
	}

	/**
	 * On return to the screen, the pause menu's layout is rebuilt from the current language.
	 */
	protected final void showNotify() {
		if (state == 1) {
			resetMenu();
		}
	}

	/**
	 * When the canvas is hidden the music stops. A running game drops to the pause menu. Any other
	 * screen except the pause menu and the resume prompt is parked behind state 30.
	 */
	protected final void hideNotify() {
		stopSound();
		if (state == 20) {
			state = 1;
			resetMenu();
		} else {
			if (state != 30) {
				if (state != 1) {
					// savedState remembers the screen so handleSelect can restore it without
					// resetMenu; the cursor and layout stay as they were.
					savedState = state;
					state = 30;
				}
			}
		}
	}

	private int savedState;

	/**
	 * Only stage 1 loads anything. The null checks keep later calls from reloading most images,
	 * but the splash and line images are reloaded each time. A failure is printed and the images
	 * after it in the same try stay unloaded.
	 */
	private void loadImages(int i) {
		try {
			switch (i) {
			case 1:
				splashImages[0] = Image.createImage("/rz2.png");
				splashImages[1] = Image.createImage("/splashscreen.png");
				// Images already held are kept; only missing ones are created.
				if (harem == null) {
					harem = Image.createImage("/harem.png");
				}
				if (title == null) {
					try {
						title = Image.createImage("/title_e.png");
					} catch (Exception ex) {
						System.out.println("Exception in loading images "
								+ ex.getMessage());
					}
				}
				if (arrows == null) {
					arrows = Image.createImage("/arrows.png");
				}
				if (a2 == null) {
					a2 = Image.createImage("/a2.png");
				}
				if (a1 == null) {
					a1 = Image.createImage("/a1.png");
				}
				if (selectorSprite == null) {
					selectorSprite = new Sprite(Image.createImage("/selector.png"), 15,
							14);
				}
				try {
					line1 = Image.createImage("/line1.png");
					line2 = Image.createImage("/line2.png");
				} catch (Exception e) {
					System.out.println("Error opening font image");
				}

				// font and plainFont use the same specification. All three fonts must exist before
				// any call to updateFontMetrics.
				font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
				plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				break;

			}
		} catch (Exception e) {
			System.out.println("Exception in loading images " + e.getMessage()
					+ " in state " + i);
		}
	}

	/**
	 * Stage 1 drops only the first splash image. System.gc is then requested for any stage.
	 */
	private void releaseImages(int i) {
		try {
			switch (i) {
			case 1:

				splashImages[0] = null;
				break;

			}
			System.gc();
		} catch (Exception e) {
			System.out.println("Exception in loading images " + e.getMessage()
					+ " in state " + i);
		}
	}

	/**
	 * Handles the left soft key, and FIRE on most screens, according to the current state.
	 */
	private void handleSelect() {

		// The resume prompt goes back to the parked screen and skips the rest.
		if (state == 30) {
			state = savedState;
			return;
		}

		if (state == 0) {
			// main menu
			switch (menuItem) {
			case 0:
				// Starting a game picks a new track, reapplies the level, and resets slideOffset to
				// 0 so paint opens the curtains.
				changeSound();
				// A game start picks a new track, reapplies the level and resets the game before
				// game.start.
				loadImages(2);
				resetGame();
				game.start();

				state = 20;
				// Curtains start closed; paint opens them 2 px per tick.
				slideOffset = 0;
				break;

			case 1:
				state = 5;
				resetMenu();
				// resetMenu puts the cursor on row 0, so the current level's row is set after it.
				menuItem = level - 1;
				break;

			case 2:
				inGame = 0;
				state = 6;
				resetMenu();
				break;
			case 3:
				state = 2;
				resetMenu();
				inGame = 0;
				// snd 1 is replaced by volume so that the cursor lands on the stored volume row.
				menuItem = snd;
				if (menuItem == 1) {
					menuItem = volume;
				}
				break;
			case 5:
				// Wrapping the current language's text resets lineCount for the scroll limits, and
				// scrolling starts at the top.
				lineCount = wrapText(aboutText[language], 166, 1);
				scrollOffset = 0;
				state = 10;
				break;
			case 6:
				// The exit question reuses the text-screen layout; state 23 draws Yes and No keys.
				lineCount = wrapText(exitText[language], 166, 1);
				scrollOffset = 0;
				state = 23;
				break;
			case 4:
				state = 3;

				resetMenu();
				inGame = 0;
				menuItem = language;
				if (menuItem == 1) {
					menuItem = savedLanguage;
				}
				break;
			}

		} else if (state == 1) {
			// resume menu
			switch (menuItem) {
			case 0:
				// Resuming keeps slideOffset, so the curtains stay where they were.
				state = 20;
				break;

			case 1:
				state = 2;
				resetMenu();
				menuItem = snd;
				if (menuItem == 1) {
					menuItem = volume;
				}
				inGame = 1;
				break;
			case 2:
				lineCount = wrapText(leaveGameText[language], 166, 1);
				scrollOffset = 0;
				state = 22;
				break;
			}
		} else if (state == 4) {

		} else if (state == 22) {
			// Confirming leave returns to the main menu; the next game start resets the game.
			state = 0;
			resetMenu();

		} else if (state == 23) {
			// Confirming exit ends the loop.
			running = false;
		} else if (state == -2) {
			// sound option is on
			snd = 1;
			state = -1;
			splashStage = 0;
			stateStartTime = System.currentTimeMillis();
		} else if (state == 6) {
			// The score menu's rows toggle which table paint shows.
			if (menuItem == 0) {
				showScores = true;
				showCombos = false;
			} else if (menuItem == 1) {
				showScores = false;
				showCombos = true;
			}
		}
	}

	/**
	 * Sets the shared charWidth and lineHeight: 0 selects boldFont, 1 selects plainFont, and any
	 * other value leaves them unchanged. Width is measured on 'B' in English and on a CJK
	 * glyph otherwise. The fonts are created in loadImages(1), so that call must come first.
	 */
	private void updateFontMetrics(int fontType) {
		if (fontType == 0) {
			if (language == 2) {
				charWidth = boldFont.charWidth('B');
			} else {
				charWidth = boldFont.charWidth('回');
			}
			lineHeight = boldFont.getHeight();
		} else {
			if (fontType == 1) {
				lineHeight = plainFont.getHeight();
				if (language == 2) {
					charWidth = plainFont.charWidth('B');
				} else {
					charWidth = plainFont.charWidth('回');
				}
			}
		}
	}

	/**
	 * Breaks text into wrappedLines and returns the line count. Width is estimated as the number
	 * of characters times (charWidth + 1) of the plain font, and a line is cut once that reaches
	 * 166 px. A cut falls after the last space or punctuation mark on the line if there is one,
	 * otherwise before the character that overflowed; '~' forces a break.
	 */
	private int wrapText(String text, int span, int type) {
		updateFontMetrics(1);

		String letters = "";

		// A fresh array on each call. Slots past the returned count stay null, and
		// drawScrollingText skips them.
		wrappedLines = new String[150];

		int lineCount = 0;
		int letterPixelSpan = 0;
		int lastLetterPos = 0;
		int lastLetterLineLength = 0;
		int letterCount = 0;

		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);

			letterCount++;
			letters += text.charAt(i);

			// With charWidth 6 each character counts 7 px, so the 24th character (168 px) triggers
			// a cut.
			letterPixelSpan = letters.length() * (charWidth + 1);

			// These characters are allowed break points; the cut keeps the break character on the
			// line it ends.
			if (ch == ' ' || ch == '.' || ch == '!' || ch == '?' || ch == ','
					|| ch == '-' || ch == '=') {
				lastLetterPos = i;
				lastLetterLineLength = letterCount;
			}

			if (ch == '~') {
				// '~' ends the current line without keeping the '~'. A '~' that is the first
				// character of a line adds nothing, so '~ ~' yields one line holding a single
				// space, which shows as a blank line.
				if (letterCount != 1) {
					if (letters.length() > 0) {
						wrappedLines[lineCount] = letters.substring(0, letters
								.length() - 1);
					} else {
						wrappedLines[lineCount] = "";
					}

					lineCount++;
				}
				letters = "";
				letterCount = 0;
				lastLetterLineLength = 0;
			}

			if (letterPixelSpan >= 166 || i >= (text.length() - 1)) {
				// With a break point seen: if the text ended without overflowing, the rest becomes
				// the last line. Otherwise the line keeps everything through the break character,
				// and scanning resumes after it because the loop increments i.
				if (lastLetterLineLength > 0) {
					if (letterPixelSpan < 166) {
						wrappedLines[lineCount] = letters.substring(0, letters
								.length());
						return lineCount + 1;
					}
					wrappedLines[lineCount] = letters.substring(0,
							lastLetterLineLength);
					i = lastLetterPos;
					lineCount++;
					letters = "";
					letterCount = 0;
					lastLetterLineLength = 0;
				} else {
					// With no break point, text that ends within the width is returned whole as
					// the last line.
					if (letterPixelSpan < 166) {
						wrappedLines[lineCount] = letters.substring(0, letters
								.length());

						return lineCount + 1;
					}
					if (letters.length() > 0) {
						wrappedLines[lineCount] = letters.substring(0, letters
								.length() - 1);
					} else {
						wrappedLines[lineCount] = "";
					}

					// The overflowing character is left off this line, and i-- makes the loop read
					// it again as the first character of the next line.
					i--;
					lineCount++;
					letters = "";
					letterCount = 0;
					lastLetterLineLength = 0;
				}
			}

		}

		return lineCount;
	}

	/**
	 * Draws only the visible window of wrappedLines, one lineHeight apart. Each line gets four
	 * black copies offset by 1 px diagonally before the final coloured copy, which forms an
	 * outline.
	 */
	private void drawScrollingText(Graphics g, int x, int y, int anchor,
			int theme, int spanx, int spany) {
		updateFontMetrics(1);

		g.setFont(plainFont);
		int y2 = lineHeight;
		// Integer division drops a partial last line, so only whole lines are drawn.
		visibleLines = spany / y2;

		for (int i = scrollOffset; i < scrollOffset + visibleLines; i++) {
			if (wrappedLines[i] != null) {
				// Row positions are relative to scrollOffset, so the first visible line is always
				// drawn at y.
				drawText(g, wrappedLines[i], 89, y + (i - scrollOffset) * y2
						+ 1, Graphics.TOP | Graphics.HCENTER, 1, true);
				drawText(g, wrappedLines[i], 89, y + (i - scrollOffset) * y2
						- 1, Graphics.TOP | Graphics.HCENTER, 1, true);
				drawText(g, wrappedLines[i], 87, y + (i - scrollOffset) * y2
						- 1, Graphics.TOP | Graphics.HCENTER, 1, true);
				drawText(g, wrappedLines[i], 87, y + (i - scrollOffset) * y2
						+ 1, Graphics.TOP | Graphics.HCENTER, 1, true);
				drawText(g, wrappedLines[i], 88, y + (i - scrollOffset) * y2,
						Graphics.TOP | Graphics.HCENTER, 1, false);
			}
		}
	}

	private void drawGlitter(Graphics g) {
		for (int i = 0; i < 15; i++) {
			if (glitterImages[i] != null) {
				g.drawImage(glitterImages[i], glitterX[i], glitterY[i], Graphics.TOP
						| Graphics.LEFT);
			}
		}
	}

	/**
	 * Moves each particle down by 4 to 18 px per call: nextInt() % 15 ranges from -14 to 14, so
	 * its absolute value is 0 to 14.
	 */
	private void updateGlitter() {
		for (int i = 0; i < 15; i++) {

			// All glitterY values start at 0, so every particle begins at the top edge.
			int incr = 4 + Math.abs(random.nextInt() % 15);
			glitterY[i] += incr;

			// Once a particle is below the screen by more than its height, it restarts at y -10 at
			// a new random x.
			if (glitterY[i] > 220 + glitterImages[i].getHeight()) {
				glitterY[i] = -10;
				glitterX[i] = Math.abs(random.nextInt() % 176 - glitterImages[i].getWidth());
			}
		}
	}

	/**
	 * One 88 px wide sprite, painted twice per frame, once mirrored and once not.
	 */
	private Sprite pinkcurtainSprite;

	/**
	 * slideOffset is how far each half has slid outward. At 0 the two 88 px halves, the left one
	 * mirrored, cover the full width; at 88 both are fully off screen.
	 */
	private void drawCurtains(Graphics g) {
		pinkcurtainSprite.setTransform(Sprite.TRANS_MIRROR);
		pinkcurtainSprite.setPosition(0 - slideOffset, 0);
		pinkcurtainSprite.paint(g);
		pinkcurtainSprite.setTransform(Sprite.TRANS_NONE);
		pinkcurtainSprite.setPosition(curtainWidth + slideOffset, 0);
		pinkcurtainSprite.paint(g);
	}

	/**
	 * Theme 0 uses the bold font: four dark red copies around the point, then the final yellow
	 * copy. Theme 1 uses plainFont. Outline passes draw in black. A normal row near the selector's
	 * y blinks: white when blink is a multiple of 10, cyan when it is a multiple of 18, and
	 * otherwise the colour from the last match.
	 */
	private void drawText(Graphics g, String text, int x, int y, int v,
			int theme, boolean showOutline) {
		updateFontMetrics(theme);
		if (theme == 0) {
			g.setFont(boldFont);
			g.setColor(0x8c0f09);
			g.drawString(text, x + 1, y + 1, v);
			g.drawString(text, x + 1, y - 1, v);
			g.drawString(text, x - 1, y - 1, v);
			g.drawString(text, x - 1, y + 1, v);
			g.setColor(0xFDD000);
		} else {
			g.setFont(plainFont);
			if (!showOutline) {
				// The band runs from 2 px above the selector's y to its width below it, which
				// covers the row the selector is beside.
				if (y > (selectorSprite.getY() - 2)
						&& y < (selectorSprite.getY() + selectorSprite.getWidth())) {
					if (blink % 10 == 0) {
						color = 0xffffff;
					} else if (blink % 18 == 0) {
						color = 0x89e5fa;
					}
					g.setColor(color);
				} else {
					g.setColor(0x89e5fa);
				}
			} else {
				g.setColor(0);
			}
		}

		g.drawString(text, x, y, v);
	}

	private int color = 0x89e5fa;

	/**
	 * Must run only in states 0 to 6, because state indexes the menu tables. It centres the block
	 * on y 110: theight is (items - 1) * lineHeight, and English menus move down 10 px. With 7
	 * items and a 14 px line height, theight is 84 and menuTopLeft is 110 - 42 + 10 = 78. The
	 * cursor returns to row 0.
	 */
	private void resetMenu() {
		if (language == 0) {
			menuLength = menuTraditionalText[state].length;
		} else if (language == 1) {
			menuLength = menuSimplifiedText[state].length;
		} else {
			menuLength = menuEnglishText[state].length;
		}
		updateFontMetrics(1);
		// Computed with the plain font's height, the same font drawMenu uses for the rows.
		int theight = (menuLength - 1) * lineHeight;
		if (language == 2) {
			menuTopLeft = 110 - theight / 2 + 10;
		} else {
			menuTopLeft = 110 - theight / 2;
		}
		menuItem = 0;
	}

	/**
	 * The right label is right-aligned by an estimate: 176 - length * charWidth - 5. Metrics are
	 * left on boldFont when this returns.
	 */
	private void drawSoftKeys(Graphics g, String s1, String s2) {
		updateFontMetrics(1);
		g.setFont(plainFont);

		if (s1 != null) {
			// The left label is drawn with theme 0, which switches the metrics to boldFont. So
			// when both labels are drawn, the right one's width estimate uses the bold charWidth.
			softKeyLeftX = 2;
			drawText(g, s1, softKeyLeftX, softKeyY + 2, Graphics.TOP
					| Graphics.LEFT, 0, false);
		}
		if (s2 != null) {
			// For "BACK" with a charWidth of 7, x = 176 - 28 - 5 = 143.
			softKeyRightX = 176 - s2.length() * charWidth - 5;
			drawText(g, s2, softKeyRightX, softKeyY + 2, Graphics.TOP
					| Graphics.LEFT, 0, false);
		}
		updateFontMetrics(0);
	}

	/**
	 * Draws the rows of the current menu, the selector sprite beside the highlighted row, any
	 * heading and the soft keys.
	 */
	private void drawMenu(Graphics g) {
		int saveTop = menuTopLeft;
		updateFontMetrics(0);

		// States 2 and 3 push menuTopLeft down by a heading height while drawing and restore it at
		// the end, so the shift does not build up across paints.
		if (state == 2) {

			String ss[] = { "聲音", "声音", "SOUNDS" };
			drawText(g, ss[language], 88, menuTopLeft + 7, Graphics.TOP
					| Graphics.HCENTER, 0, true);
			saveTop = menuTopLeft;
			menuTopLeft = menuTopLeft + lineHeight + 5;
			updateFontMetrics(1);

		}

		if (state == 3) {
			String ss[] = { "語言", "語言", "LANGUAGE" };
			drawText(g, ss[language], 88, menuTopLeft, Graphics.TOP
					| Graphics.HCENTER, 0, true);

			saveTop = menuTopLeft;
			menuTopLeft = menuTopLeft + lineHeight + 5;
			updateFontMetrics(1);

		}

		if (state == 5) {
			String ss[] = { "選擇", "选择", "GAME OPTIONS" };
			drawText(g, ss[language], 88, menuTopLeft, Graphics.TOP
					| Graphics.HCENTER, 0, true);
			updateFontMetrics(1);
		}

		if (state == 6) {
			String ss[] = { "分數", "分数", "HIGH SCORE" };
			// The score-menu heading sits two lines plus 10 px above the block, and the rows are
			// drawn higher by the same two lines.
			drawText(g, ss[language], 88, menuTopLeft - 2 * lineHeight - 10,
					Graphics.TOP | Graphics.HCENTER, 0, true);
			if (showScores) {
				if (language == 0) {
					drawText(g, menuTraditionalText[state][0], 88, menuTopLeft
							+ 7 - 2 * lineHeight, Graphics.TOP
							| Graphics.HCENTER, 1, false);
				} else if (language == 1) {
					drawText(g, menuSimplifiedText[state][0], 88, menuTopLeft
							+ 7 - 2 * lineHeight, Graphics.TOP
							| Graphics.HCENTER, 1, false);
				} else {
					drawText(g, menuEnglishText[state][0], 88, menuTopLeft + 7
							- 2 * lineHeight, Graphics.TOP
							| Graphics.HCENTER, 1, false);
				}
			}

			// While a table is shown the rows are hidden, and the selector is painted where it
			// last stood.
			for (int i = 0; i < menuLength; i++) {
				if (showScores) {
					if (i == menuItem) {
						selectorSprite.paint(g);
					}
				} else {
					if (i == menuItem) {
						if (language == 0) {
							selectorSprite.setPosition(88
									- (menuTraditionalText[state][i].length()
											* charWidth / 2) - 18, menuTopLeft
									+ 7 - 2 * lineHeight + i * (lineHeight + 1));
						} else if (language == 1) {
							selectorSprite.setPosition(88
									- (menuSimplifiedText[state][i].length()
											* charWidth / 2) - 18, menuTopLeft
									+ 7 - 2 * lineHeight + i * (lineHeight + 1));
						} else {
							selectorSprite.setPosition(88
									- (menuEnglishText[state][i].length()
											* charWidth / 2) - 18, menuTopLeft
									+ 7 - 2 * lineHeight + i * (lineHeight + 1));
						}
						selectorSprite.paint(g);
						if (language == 0) {
							drawText(g, menuTraditionalText[state][i], 88,
									menuTopLeft + 7 - 2 * lineHeight + i
											* (lineHeight + 1),
									Graphics.TOP | Graphics.HCENTER, 1,
									false);
						} else if (language == 1) {
							drawText(g, menuSimplifiedText[state][i], 88,
									menuTopLeft + 7 - 2 * lineHeight + i
											* (lineHeight + 1),
									Graphics.TOP | Graphics.HCENTER, 1,
									false);
						} else {
							drawText(g, menuEnglishText[state][i], 88,
									menuTopLeft + 7 - 2 * lineHeight + i
											* (lineHeight + 1),
									Graphics.TOP | Graphics.HCENTER, 1,
									false);
						}
					} else {
						if (language == 0) {
							drawText(g, menuTraditionalText[state][i], 88,
									menuTopLeft + 7 - 2 * lineHeight + i
											* (lineHeight + 1),
									Graphics.TOP | Graphics.HCENTER, 1,
									false);
						} else if (language == 1) {
							drawText(g, menuSimplifiedText[state][i], 88,
									menuTopLeft + 7 - 2 * lineHeight + i
											* (lineHeight + 1),
									Graphics.TOP | Graphics.HCENTER, 1,
									false);
						} else {
							drawText(g, menuEnglishText[state][i], 88,
									menuTopLeft + 7 - 2 * lineHeight + i
											* (lineHeight + 1),
									Graphics.TOP | Graphics.HCENTER, 1,
									false);
						}
					}
				}

			}
		} else {

			for (int i = 0; i < menuLength; i++) {

				if (i == menuItem) {
					// selector
					if (language == 0) {
						// The selector sits 18 px left of the centred label's estimated left edge.
						// For a 4-character label and a charWidth of 7, x = 88 - 14 - 18 = 56.
						selectorSprite.setPosition(88
								- (menuTraditionalText[state][i].length()
										* charWidth / 2) - 18, menuTopLeft
								+ (i + 1) * (lineHeight + 1));
					} else if (language == 1) {
						selectorSprite.setPosition(88
								- (menuSimplifiedText[state][i].length()
										* charWidth / 2) - 18, menuTopLeft
								+ (i + 1) * (lineHeight + 1));
					} else {
						selectorSprite.setPosition(88
								- (menuEnglishText[state][i].length()
										* charWidth / 2) - 18, menuTopLeft
								+ (i + 1) * (lineHeight + 1));
					}
					selectorSprite.paint(g);

				}

				if (language == 0) {
					drawText(g, menuTraditionalText[state][i], 88, menuTopLeft
							+ (i + 1) * (lineHeight + 1), Graphics.TOP
							| Graphics.HCENTER, 1, false);
				} else if (language == 1) {
					drawText(g, menuSimplifiedText[state][i], 88, menuTopLeft
							+ (i + 1) * (lineHeight + 1), Graphics.TOP
							| Graphics.HCENTER, 1, false);
				} else {
					// English rows get a black outline from four copies offset by 1 px before the
					// final copy; Chinese rows are drawn once.
					drawText(g, menuEnglishText[state][i], 87, menuTopLeft + (i + 1)
							* (lineHeight + 1) - 1, Graphics.TOP
							| Graphics.HCENTER, 1, true);
					drawText(g, menuEnglishText[state][i], 87, menuTopLeft + (i + 1)
							* (lineHeight + 1) + 1, Graphics.TOP
							| Graphics.HCENTER, 1, true);
					drawText(g, menuEnglishText[state][i], 89, menuTopLeft + (i + 1)
							* (lineHeight + 1) - 1, Graphics.TOP
							| Graphics.HCENTER, 1, true);
					drawText(g, menuEnglishText[state][i], 89, menuTopLeft + (i + 1)
							* (lineHeight + 1) + 1, Graphics.TOP
							| Graphics.HCENTER, 1, true);
					drawText(g, menuEnglishText[state][i], 88, menuTopLeft + (i + 1)
							* (lineHeight + 1), Graphics.TOP
							| Graphics.HCENTER, 1, false);
				}
			}
		}

		// The main and pause menus show only Select; the sub-menus show Back, and state 4 shows
		// both.
		if (state == 0 || state == 1) {
			if (language == 0) {
				drawSoftKeys(g, "選擇", null);
			} else if (language == 1) {
				drawSoftKeys(g, "选择", null);
			} else {
				drawSoftKeys(g, "SELECT", null);
			}
		} else if (state == 4) {
			if (language == 0) {
				drawSoftKeys(g, "選擇", "回上頁");
			} else if (language == 1) {
				drawSoftKeys(g, "选择", "回");
			} else {
				drawSoftKeys(g, "SELECT", "BACK");
			}
		} else {
			if (language == 0) {
				drawSoftKeys(g, null, "回上頁");
			} else if (language == 1) {
				drawSoftKeys(g, null, "回");
			} else {
				drawSoftKeys(g, null, "BACK");
			}
		}
		// Restores the base position moved for the heading of states 2 and 3.
		if (state == 2 || state == 3) {
			menuTopLeft = saveTop;
		}
	}

	/**
	 * An empty store is seeded with five zero entries named XXX. Otherwise records come out in
	 * ascending score order through compare and fill the arrays from slot 4 down, so slot 0 ends
	 * with the highest. The store is closed on both paths.
	 */
	private void loadScores(String scoreName, String[] names,
			int[] scores, RecordStore recordStore) {
		try {
			if (recordStore.getNumRecords() == 0) {
				writeScores(true, scoreName, names, scores,
						recordStore);
			} else {
				RecordEnumeration recordenum = recordStore.enumerateRecords(
						null, this, false);

				// Each record fills one slot going down from 4, so the store must hold at most
				// five records.
				int i = 4;
				ByteArrayInputStream bytearrayinputstream = null;
				DataInputStream datainputstream = null;

				while (recordenum.hasNextElement()) {
					byte data[] = recordenum.nextRecord();
					bytearrayinputstream = new ByteArrayInputStream(data, 0,
							data.length);
					datainputstream = new DataInputStream(
							bytearrayinputstream);
					// Record layout: a score int followed by a UTF name, matching writeScores.
					scores[i] = datainputstream.readInt();
					names[i] = datainputstream.readUTF();
					datainputstream.close();
					i--;
				}
				recordenum.destroy();
				// The enumeration is destroyed before the store closes; callers reopen the store
				// before the next write.
				recordStore.closeRecordStore();

			}
		} catch (Exception ex) {
			System.out.println("Record Store problem " + ex);
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * With resetScores, the arrays are overwritten with zero entries named XXX and appended to the
	 * given store, which is empty. Without it, the named store is deleted and reopened empty
	 * first, so exactly the current five entries remain. The reopened handle is local to this
	 * method, and the store is closed at the end.
	 */
	private static void writeScores(boolean resetScores, String scoreName,
			String[] names, int[] scores, RecordStore recordStore) {
		try {
			if (!resetScores) {
				// Deleting before rewriting stops old records from adding up beside the new five.
				RecordStore.deleteRecordStore(scoreName);
				recordStore = RecordStore.openRecordStore(scoreName, true);
			}

			for (int i = 0; i < scores.length; i++) {
				if (resetScores) {
					names[i] = "XXX";
					scores[i] = 0;
				}
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();

				DataOutputStream dataoutputstream = new DataOutputStream(
						bytearrayoutputstream);

				dataoutputstream.writeInt(scores[i]);
				dataoutputstream.writeUTF(names[i]);
				dataoutputstream.close();

				byte data[] = bytearrayoutputstream.toByteArray();

				recordStore.addRecord(data, 0, data.length);

			}
			recordStore.closeRecordStore();

		} catch (Exception e) {

			System.out.println("Record Store Writing exception " + e);
		}
	}

	/**
	 * Orders two score records by their leading int, ascending. A record too short to read counts
	 * as 0.
	 */
	public final int compare(byte data0[], byte data1[]) {

		ByteArrayInputStream bytearrayinputstream0 = new ByteArrayInputStream(
				data0);
		DataInputStream datainputstream0 = new DataInputStream(
				bytearrayinputstream0);

		ByteArrayInputStream bytearrayinputstream1 = new ByteArrayInputStream(
				data1);
		DataInputStream datainputstream1 = new DataInputStream(
				bytearrayinputstream1);

		// Both stay 0 if reading fails, so a damaged record compares as a score of 0.
		int rec = 0;
		int rec2 = 0;
		try {
			rec = datainputstream0.readInt();
			rec2 = datainputstream1.readInt();
		} catch (EOFException e) {
			System.out.println(e);
			e.printStackTrace();
		} catch (IOException ee) {
			System.out.println(ee);
			ee.printStackTrace();
		}

		if (rec == rec2)
			return RecordComparator.EQUIVALENT;
		else if (rec < rec2)
			return RecordComparator.PRECEDES;
		else
			return RecordComparator.FOLLOWS;
	}

	/**
	 * Ties with the lowest stored score qualify; 20, for example, enters a table whose lowest
	 * entry is 20.
	 */
	private boolean isHighScore(int score) {
		if (score >= highScore[4])
			return true;
		else
			return false;
	}

	/**
	 * A combo of 0 never qualifies, even when the table still holds zero entries.
	 */
	private boolean isHighCombo(int combo) {
		if (combo == 0)
			return false;
		if (combo >= highCombos[4])
			return true;
		else
			return false;
	}

	/**
	 * The new entry replaces slot 4, the lowest. All five are rewritten and reloaded, and the
	 * reload re-sorts them: scores 50, 40, 30, 20, 10 plus a new 25 become 50, 40, 30, 25, 20.
	 */
	private void saveScore(int score) {
		highScore[4] = score;
		highScoreName[4] = new String(name);
		try {
			writeScores(false, "HighScoreSnake", highScoreName, highScore,
					recordStore);
			// writeScores closes its own handle, so the field is reopened here for loadScores.
			recordStore = RecordStore.openRecordStore("HighScoreSnake", true);
			loadScores("HighScoreSnake", highScoreName, highScore, recordStore);
		} catch (Exception e) {
			System.out.println(" Exception at record store " + e.getMessage());
		}
	}

	/**
	 * Same steps as saveScore, on the combo table and its store.
	 */
	private void saveCombo(int combo) {
		highCombos[4] = combo;
		highCombosName[4] = new String(name);
		try {
			writeScores(false, "HighCombosSnake", highCombosName, highCombos,
					recordStore2);
			recordStore2 = RecordStore.openRecordStore("HighCombosSnake", true);
			loadScores("HighCombosSnake", highCombosName, highCombos,
					recordStore2);
		} catch (Exception e) {
			System.out.println(" Exception at record store " + e.getMessage());
		}
	}

	/**
	 * Anchor 0 is treated by Graphics as TOP | LEFT. Entries of 0 are skipped.
	 */
	private void drawCombos(Graphics g) {
		updateFontMetrics(1);
		// Both tables have five slots, so the score array's length also bounds the combo loop.
		for (int k = 0; k < highScore.length; k++) {
			if (highCombos[k] > 0) {
				drawText(g, highCombosName[k] + "", 58, (65 + (4 * lineHeight)
						+ k * (lineHeight + 1)), 0, 1, false);
				drawText(g, highCombos[k] + "", 118, (65 + (4 * lineHeight)
						+ k * (lineHeight + 1)), 0, 1, false);
			}
		}
	}

	// Sound part
	private Player[] players;

	/**
	 * changeSound and loadSound pick an index into this array at random.
	 */
	private String[] songPaths = { "/baladi.mid", "/baladi.mid", "/baladi.mid" };

	/**
	 * Builds the single player players[0] from a randomly chosen track, realized and prefetched
	 * before the first start. activeSound -1 marks that nothing has started yet, and volume 1 gives
	 * level 30.
	 */
	private void loadSound() {

		int soundIndex = randomInt(songPaths.length);
		try {
			InputStream is;
			players = new Player[1];
			for (int i = 0; i < 1; i++) {
				is = getClass().getResourceAsStream(songPaths[soundIndex]);
				players[i] = Manager.createPlayer(is, "audio/midi");
				players[i].realize();
				players[i].prefetch();
			}
			activeSound = -1;
			volume = 1;
			setVolume(0);

		} catch (Exception e) {
			System.out.println(" Exception at loading sound " + e.getMessage());
		}
		lastSoundIndex = soundIndex;
	}

	/**
	 * Redraws randomInt until the index differs from the last one, then replaces players[0] with a
	 * new realized and prefetched player at the current volume.
	 */
	private void changeSound() {
		int soundIndex = randomInt(songPaths.length);

		// The array has three entries, so this loop always finds a different index.
		while (soundIndex == lastSoundIndex) {
			soundIndex = randomInt(songPaths.length);
		}

		try {
			// The old player is stopped and closed before its slot is reused.
			players[0].stop();
			players[0].close();

			InputStream is = getClass().getResourceAsStream(
					songPaths[soundIndex]);
			players[0] = Manager.createPlayer(is, "audio/midi");

			players[0].realize();
			players[0].prefetch();
			setVolume(0);

		} catch (Exception e) {
			System.out
					.println(" Exception in reinitialising sounds "
							+ e.getMessage());
		}

		lastSoundIndex = soundIndex;
	}

	/**
	 * Does nothing when volume is 0; otherwise sets the VolumeControl level, which runs from 0 to
	 * 100, to volume * 30.
	 */
	private void setVolume(int index) {
		if (volume != 0) {
			vc = (VolumeControl) players[0].getControl("VolumeControl");
			vc.setLevel(volume * 30);
		}
	}

	/**
	 * Only a player that was started (activeSound != -1) and is not closed gets stopped.
	 */
	private void stopSound() {
		try {

			if (activeSound != -1) {
				if (players[activeSound].getState() != Player.CLOSED) {
					players[activeSound].stop();
				}
			}

		} catch (Exception e) {
			System.out.println(" Stop sound exception " + e.getMessage());
		}
	}

	/**
	 * Builds the GameLogic, the layer manager, and the sprites and images used during play. A
	 * failure is printed, and the objects after it stay null.
	 */
	private void initGame() {
		try {

			lmgr = new LayerManager();
			game = new GameLogic(this);

			applyLevel(level);
			game.init();

			dancer = Image.createImage("/dancer_allsteps.png");

			// The dancer sheet is cut into 76 x 149 frames, which drawGameScreen advances every
			// 5th tick.
			dancerSprite = new Sprite(dancer, 76, 149);

			// dancer stands near the bottom right of the screen
			dancerSprite.setPosition(176 - dancerSprite.getWidth() - 10,
					220 - dancerSprite.getHeight() - 35);

			// stars

			starCount = 5;
			// Five 12 x 11 star sprites share one image; drawGameEffects moves and animates them
			// once the combo passes 30.
			starSprites = new Sprite[starCount];
			Image tempImage = Image.createImage("/star.png");

			for (int i = 0; i < starCount; i++) {
				starSprites[i] = new Sprite(tempImage, 12, 11);
			}

			curtains = Image.createImage("/curtain.png");

			pinkcurtains = Image.createImage("/pinkcurtain.png");

			dancerSleep = Image.createImage("/dancer_sleeping.png");

			// Frame width curtainWidth lets the same sprite cover half the screen on each side.
			pinkcurtainSprite = new Sprite(pinkcurtains, curtainWidth, 220);

			// glitter

			glitterImages = new Image[15];
			glitterY = new int[15];
			glitterX = new int[15];

			frame = 0;

			// x is the absolute value of a random offset within the screen width minus the image
			// width.
			for (int i = 0; i < 15; i++) {
				glitterImages[i] = Image.createImage("/glitter.png");
				glitterX[i] = Math.abs(random.nextInt() % 176 - glitterImages[i].getWidth());
			}

			// Large bold italic font reserved for the combo counter.
			comboFrenzyFont = Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);

			resetGame();
		} catch (Exception e) {
			System.err.println(e);
			e.printStackTrace();
		}
	}

	/**
	 * Reapplies level before game.reset. previousKeyStates set to 0 and keyStates read now mean a
	 * key held at the start becomes the previous state on the first update, so it does not count
	 * as just pressed.
	 */
	private void resetGame() {
		applyLevel(level);
		game.reset();
		previousKeyStates = 0;
		keyStates = getKeyStates();
	}

	/**
	 * Level 1 gives speed 3 and spawn delay 12 - 2 = 10; level 5 gives speed 7 and spawn delay 2.
	 * Each game has 100 notes.
	 */
	private void applyLevel(int _level) {
		game.setNoteCount(100);
		game.setSpeed(_level + 2);
		game.setSpawnDelay(12 - (_level << 1));
	}

	/**
	 * Linear congruential step: seed = (seed * -554899859 + 11) & 0xffffff. maxValue must be
	 * positive. A masked seed of 0x012345, for example, gives 0x123 = 291, and 291 % 3 = 0.
	 */
	public static int randomInt(int _maxValue) {
		seed *= -554899859;
		seed += 11;

		// The 24-bit mask keeps seed non-negative, so seed >>> 8 is 0 to 65535 and the result
		// falls in 0 to maxValue - 1.
		seed &= 0xffffff;

		return (int) (seed >>> 8) % _maxValue;
	}

	/**
	 * Layers in order: background, curtain frame, dancer (or the sleeping dancer on results),
	 * combo effects and counter, the game itself, the layer manager, then the soft keys.
	 */
	private void drawGameScreen(Graphics g) {
		g.drawImage(harem, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(curtains, 0, 0, Graphics.TOP | Graphics.LEFT);

		// sleeping dancer on the score screen
		if (state == 21)
			g.drawImage(dancerSleep, -40, 90, Graphics.TOP | Graphics.LEFT);

		// draw dancer
		if (state != 21) {
			// During play the dancer steps one frame every 5th tick.
			if (frame % 5 == 0)
				dancerSprite.nextFrame();
			dancerSprite.paint(g);
		}
		// only draw when required

		if (state != 21) {

			// Effects and the counter appear from a combo of 5 upward.
			if (game.combo >= 5) {

				drawGameEffects(g);

				randomInt(3);

				int myColor;

				// Colour rises with the combo: grey below 10, lighter grey below 20, white below
				// 30, soft green below 40, bright green after.
				if (game.combo < 10) {
					myColor = 0x888888;
				} else if (game.combo < 20) {
					myColor = 0xaaaaaa;
				} else if (game.combo < 30) {
					myColor = 0xffffff;
				} else if (game.combo < 40) {

					myColor = 0x55cc55;
				} else {
					myColor = 0x00ff00;
				}

				// The font and colour are put back so that later text keeps its usual look.
				Font f = g.getFont();
				g.setColor(myColor);
				g.setFont(comboFrenzyFont);

				if (language == 0) {
					g.drawString("組合: " + game.combo, 30, 110, 0);

				} else if (language == 1) {
					g.drawString("组合: " + game.combo, 30, 110, 0);

				} else {

					g.drawString("Combo: " + game.combo, 30, 110, 0);
				}

				g.setFont(f);
				g.setColor(0xffffff);
			}

		}

		// draw the game
		if (state != 21) {
			game.draw(g);
		}
		// The layer manager is painted over the game at the screen origin.
		lmgr.paint(g, 0, 0);

		if (state == 21) {
			if (language == 0) {
				drawSoftKeys(g, null, "繼續");
			} else if (language == 1) {
				drawSoftKeys(g, null, "继续");
			} else {
				drawSoftKeys(g, null, "CONTINUE");
			}

		} else {
			if (language == 0) {
				drawSoftKeys(g, null, "暫停");
			} else if (language == 1) {
				drawSoftKeys(g, null, "暂停");
			} else {
				drawSoftKeys(g, null, "PAUSE");
			}
		}
	}

	/**
	 * Setting blink to 18 makes rows inside the selector's band draw cyan (18 is not a multiple of
	 * 10 but is a multiple of 18) instead of white.
	 */
	private void drawScoreScreen(Graphics g) {
		blink = 18;
		// draw the display box
		g.drawImage(line1, 0, 188, Graphics.TOP | Graphics.LEFT);
		// line2 is drawn every other row from y 73 to 187, filling the box between the line1 edges
		// at 72 and 188.
		for (int i = 1; i < 116; i = i + 2) {
			g.drawImage(line2, 0, i + 72, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(line1, 0, 72, Graphics.TOP | Graphics.LEFT);

		if (language == 0) {
			drawText(g, "分數: " + game.getScore(), 88, 79, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " 自 " + game.getMaxScore() + ".", 88, 94, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, "最大連擊次數 :", 88, 105, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " " + game.getMaxCombo(), 148, 105, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, "完美  :", 85, 118, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " " + game.getPerfects(), 148, 118, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, "太棒    :", 88, 132, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " " + game.getGreats(), 148, 132, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, "不錯     :", 85, 146, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " " + game.getGoods(), 148, 146, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, "普通     :", 88, 160, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " " + game.getOkays(), 148, 160, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, "沒中    :", 85, 174, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " " + game.getMisses(), 148, 174, Graphics.TOP
					| Graphics.HCENTER, 1, false);
		} else if (language == 1) {
			drawText(g, "分数: " + game.getScore(), 88, 79, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " 自 " + game.getMaxScore() + ".", 88, 94, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, "最大连击次数 :", 88, 105, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " " + game.getMaxCombo(), 148, 105, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, "完美  :", 85, 118, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " " + game.getPerfects(), 148, 118, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, "太棒    :", 88, 132, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " " + game.getGreats(), 148, 132, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, "不错     :", 85, 146, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " " + game.getGoods(), 148, 146, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, "普通     :", 88, 160, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " " + game.getOkays(), 148, 160, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, "没中    :", 85, 174, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " " + game.getMisses(), 148, 174, Graphics.TOP
					| Graphics.HCENTER, 1, false);
		} else {
			drawText(g, "SCORE: " + game.getScore(), 88, 81, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " FROM " + game.getMaxScore() + ".", 88, 97, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, "MAX COMBO :", 88, 109, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " " + game.getMaxCombo(), 148, 109, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, "PERFECTS  :", 85, 122, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " " + game.getPerfects(), 148, 122, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, "GREATS    :", 88, 135, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " " + game.getGreats(), 148, 135, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, "GOODS     :", 85, 148, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " " + game.getGoods(), 148, 148, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, "OKAYS     :", 88, 162, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " " + game.getOkays(), 148, 162, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, "MISSES    :", 85, 175, Graphics.TOP
					| Graphics.HCENTER, 1, false);
			drawText(g, " " + game.getMisses(), 148, 175, Graphics.TOP
					| Graphics.HCENTER, 1, false);
		}
	}

	private int lightCount;

	private Sprite[] pillarLights;

	private Sprite chandelierSprite;

	/**
	 * Adds effects by combo threshold: pillar lights above 15, chandelier above 50, lamp above 5,
	 * stars above 30 and glitter above 80. It is called only at combos of 5 or more.
	 */
	private void drawGameEffects(Graphics g) {
		int combo = game.combo;

		if (combo > 15) {
			// pillar lights
			// load the light sprites on first use
			if (pillarLights == null) {
				// The light sprites are created on first use. That first call paints none, because
				// lightCount is still 0.
				pillarLights = new Sprite[4];
				for (int i = 0; i < pillarLights.length; i++) {
					try {
						pillarLights[i] = new Sprite(Image.createImage("/light.png"),
								13, 12);

					} catch (Exception ex) {
						System.out.println("cannot create pillar light");
					}
				}

				// light positions
				pillarLights[0].setPosition(26 - pillarLights[0].getWidth() / 2, 46
						- pillarLights[0].getHeight());
				pillarLights[1].setPosition(61 - pillarLights[0].getWidth() / 2, 46
						- pillarLights[0].getHeight());
				pillarLights[2].setPosition(110 - pillarLights[0].getWidth() / 2, 46
						- pillarLights[0].getHeight());
				pillarLights[3].setPosition(146 - pillarLights[0].getWidth() / 2, 46
						- pillarLights[0].getHeight());

			} else {
				// light up one more light now and then
				if (lightCount < pillarLights.length) {
					// lightCount rises by one on ticks whose frame is divisible by 4, until all
					// four lights are lit.
					if (frame % pillarLights.length == 0) {
						lightCount++;
					}
				}
			}

			// animate the lights
			for (int i = 0; i < pillarLights.length; i++) {
				// Every third tick, each light steps one animation frame.
				if (frame % 3 == 0) {
					pillarLights[i].nextFrame();
				}
			}

			for (int i = 0; i < lightCount; i++) {
				pillarLights[i].paint(g);
			}

			// The dancer is painted again so she stays in front of the lights.
			dancerSprite.paint(g);

		} else {
			// Falling back to 15 or below turns all lights off, so they light up one by one again
			// next time.
			lightCount = 0;
		}

		// chandelier
		if (combo > 50) {
			// The chandelier is loaded once and centred at the top edge.
			if (chandelierSprite == null) {
				try {
					chandelierSprite = new Sprite(Image.createImage("/chandelier.png"),
							45, 30);
					chandelierSprite.setPosition(88 - (chandelierSprite.getWidth() / 2), 0);
				} catch (Exception ex) {
					System.out.println("cannot create lamp sprite");
				}
			}
			chandelierSprite.paint(g);
			if (frame % 3 == 0)
				chandelierSprite.nextFrame();
		}

		// torch
		if (combo > 5) {
			// The lamp is loaded once and placed 5 px from the left, 30 px above the bottom.
			if (lampSprite == null) {
				try {
					lampSprite = new Sprite(Image.createImage("/lamp.png"), 18,
							41);
					lampSprite.setPosition(5, 220 - lampSprite.getHeight() - 30);
				} catch (Exception ex) {
					System.out.println("cannot create lamp sprite");
				}
			}
			lampSprite.paint(g);

			if (frame % 3 == 0)
				lampSprite.nextFrame();
		}

		// stars
		if (combo > 30) {
			// Every third tick, two random picks advance stars. abs(nextInt() % 4) is 0 to 3, and
			// 0 is skipped, so only stars 1 to 3 animate.
			if (frame % 3 == 0)
				for (int i = 0; i < starCount / 2; i++) {
					int pos = (Math.abs(random.nextInt() % (starCount - 1)));
					if (pos != 0)
						starSprites[pos].nextFrame();
				}
			// Every 50th tick all stars jump to new spots: x within the screen width, y from 2 to
			// 61.
			if (frame % 50 == 0)
				for (int i = 0; i < starCount; i++)
					starSprites[i].setPosition(Math.abs((random.nextInt() % 176)
							- starSprites[i].getWidth()), 2 + Math.abs((random.nextInt()
							% 60)));
			for (int i = 0; i < starCount; i++)
				starSprites[i].paint(g);
			// The curtain frame is redrawn over the stars so they appear only in the open area.
			g.drawImage(curtains, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		// glitter
		if (combo > 80) {
			// Glitter moves and is drawn only while the combo stays above 80.
			updateGlitter();
			drawGlitter(g);
		}

	}

	private Sprite[] starSprites;

	private int starCount;

	/**
	 * 0 means the curtains are closed, curtainWidth that they are fully open.
	 */
	private int slideOffset;

	/**
	 * Hands out the layer manager that drawGameScreen paints after the game.
	 */
	public final LayerManager getLayers() {
		return lmgr;
	}

	/**
	 * True only on the tick a key's bit goes from clear to set. keyCode is a GameCanvas key mask
	 * such as UP_PRESSED.
	 */
	public final boolean isKeyJustPressed(int keyCode) {
		if (((keyStates & keyCode) != 0)
				&& ((previousKeyStates & keyCode) == 0)) {
			return true;
		} else {
			return false;
		}
	}
}
