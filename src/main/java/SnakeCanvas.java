/*
 * Runs the whole front end of a rhythm dance game on one full-screen MIDP GameCanvas. A game
 * thread repeats a 50 ms frame: it takes the single pending key press, applies it to the integer
 * screenState, updates that screen, repaints the fixed 128x160 buffer, and keeps one MIDI player
 * in step with the sound setting. Menu screens 0 to 6 also index rows of the three per-language
 * menu tables, so resetMenuCursor, drawMenuItems and run must agree on the same state numbers.
 * Play itself is delegated to ScoreTracker, which is updated and drawn each frame and reads key
 * edges through isKeyJustPressed. Best scores and combos live in two record stores of three
 * entries each; every save rewrites a store whole and reads it back sorted through this class's
 * compare.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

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
 * Implements RecordComparator so the record enumeration in loadRecords can order score records by
 * the int at the front of each record.
 */
public final class SnakeCanvas extends GameCanvas implements Runnable, RecordComparator {

    private GameMidlet midlet;// main midlet class
    /**
     * Cleared by the exit confirmation or the expired screen; the loop then ends, stops the music
     * and destroys the midlet.
     */
    public boolean running; // indicates the game loop is running
    private Thread gameThread;
    // -2 sound prompt, -1 splash, 0 main menu, 1 pause menu, 2 sound menu, 3 language menu,
    // 5 level menu, 6 high scores, 10 help, 12 name entry, 20 playing, 21 results,
    // 22 quit prompt, 23 exit prompt, 30 paused, 50 expired
    public int screenState;
    /**
     * Soft-key label anchors. leftX is fixed at 2, and rightX is recomputed from each right
     * label's estimated width before it is drawn.
     */
    private int leftX;
    private int rightX;
    /**
     * Top of the soft-key row, taken from the bold font height at construction.
     */
    private int bottomY;
    /**
     * Index into splashImages while on the splash screen (-1); it advances every 2 seconds and the
     * menu appears once it reaches 2.
     */
    private int splashStep;
    private Image[] splashImages;
    private long lastTickTime;
    /**
     * lastKeyCode and keyPending are written by keyPressed on the event thread and consumed once
     * per frame by run. If several presses arrive between frames, only the last one is kept.
     */
    private int lastKeyCode;
    private volatile boolean keyPending;
    private static Font titleFont;
    /**
     * These text metrics are static and shared. visibleLines is set by drawWrappedText, lineCount
     * by wrapText, and charWidth and lineHeight by every updateFontMetrics call, so each value
     * reflects whichever call ran last.
     */
    private static int visibleLines;
    private static int lineCount;
    private static String[] wrappedLines; 
    private static int charWidth;
    private static int lineHeight;
    private static int scrollOffset;
    /**
     * On the scores screen (6) these choose which table is drawn below the menu. handleAction sets
     * them and every exit from that screen clears both.
     */
    private boolean showingScores = false; 
    private boolean showingCombos = false; 
    /**
     * Indexes every three-entry text array and picks one of the three menu tables. The language
     * menu writes the cursor straight into it, so the text changes language as the cursor moves.
     */
    public int languageIndex = 2;   // 0->traditional Chinese, 1->simplified Chinese, 2-> English
    private Image titleImage;
    private int menuBase;
    /**
     * Each table has one row per menu screen, indexed by screenState 0 to 6. Row lengths give
     * menuCount, so the three tables must keep matching row counts.
     */
    private String[][] menuTextTraditional;
    private String[][] menuTextSimplified;
    private String[][] menuTextEnglish;
    private String[] introTexts;
    private String[] quitPrompts;
    private String[] exitPrompts;
    private String[] soundPrompts;
    /**
     * Number of items on the current menu, its vertical anchor, and the highlighted row. All three
     * are set by resetMenuCursor; menuCursor is then moved by the arrow keys.
     */
    private int menuCount;
    private int menuTop;
    private int menuCursor;
    /**
     * Three entries per table. After loadRecords, slot 0 holds the highest value and slot 2 the
     * lowest, so slot 2 is the entry a new record replaces.
     */
    private String[] scoreNames;
    private int[] highScores;
    private String[] comboNames;
    private int[] comboScores;

    private RecordStore highScoreStore;
    private RecordStore comboScoreStore;
    /**
     * Arrow-key letter picker for name entry. Up and down cycle the selected slot through A to Z,
     * left and right choose one of the three slots, and a digit key sets the slot to the first
     * letter of its group.
     */
    private char[] letterSlots = new char[] {'A', 'A', 'A'};
    private byte letterIndex = 0;
    /**
     * Rows are indexed by keyCode - KEY_NUM2, so key 2 maps to row 0 (A B C) and key 9 to row 7 (W
     * X Y Z).
     */
    private char[][] letterGroups
            = new char[][]
            {
                {'A', 'B', 'C',},
                {'D', 'E', 'F',},
                {'G', 'H', 'I',},
                {'J', 'K', 'L',},
                {'M', 'N', 'O',},
                {'P', 'Q', 'R', 'S'},
                {'T', 'U', 'V',},
                {'W', 'X', 'Y', 'Z'}
            };
    private Image arrowsImage;
    private Image image2;
    private Image image1;
    private Image lineImage1;
    private Image lineImage2;
    /**
     * On the sound menu this equals the cursor (0 to 3). The opening prompt sets it to 1 for yes
     * and 0 for no.
     */
    private int soundSetting; // sound setting: 0 off, otherwise on
    /**
     * Holds a single player. activeSound is -1 until that player has been started and 0
     * afterwards, and stopSound uses it as the index to stop.
     */
    private Player[] players;
    /**
     * loadSound and changeSound pick one of these three paths with randomInt(3).
     */
    private String[] songPaths = new String[] {"/baladi.mid", "/baladi.mid", "/baladi.mid"};
    private int activeSound;
    /**
     * Set to 1 when the sound or language menu was opened from the pause menu, so the back key
     * returns to the pause menu (1) instead of the main menu (0).
     */
    private int fromPause;
    /**
     * The screen that select on the paused screen (30) restores. hideNotify records it.
     */
    private int screenBeforePause;
    /**
     * Animated 11x10 marker placed to the left of the highlighted menu row. drawText also reads
     * its Y to decide which text line blinks.
     */
    private Sprite selectorSprite;
    /**
     * Fifteen falling glitter images with their positions, drawn only while the combo is above 80.
     */
    private int[] glitterX;
    private int[] glitterY;
    private Image[] glitterImages;
    private Random random;

    private Image haremImage;
    private Image curtainImage;
    private Image pinkCurtainImage;
    private Image dancerImage;
    private Image sleepingDancerImage;

    private Sprite dancerSprite;
    private Sprite[] starSprites;
    private Sprite[] pillarLights;
    private Sprite lampSprite;
    private Sprite chandelierSprite;
    private Sprite curtainSprite;
    /**
     * slideOffset is the curtain displacement in pixels. During play it grows by 2 per frame up to
     * 64, and on results it shrinks by 1 per frame back to 0. lightCount is the number of pillar
     * lights lit so far.
     */
    private int starCount = 5;
    private int slideOffset = 0;
    private int lightCount = 0;

    public int action;
    public static int LevelLoadAction = 1;
    public static int ScoresCalculationAction = 2;
    public static int UpdateScoresScreenAction = 3;
    public static int UpdateCombosScreenAction = 4;
    public static int PlayGameAction = 5;
    /**
     * Matches the length of nameBuffer, which is always drawn as six characters padded with
     * spaces.
     */
    private static int maxNameLength = 6;
    /**
     * Set on entering name entry. While it is true, keyReleased turns digit keys into letters; key
     * code 8 clears it once a character exists.
     */
    private boolean enteringName;
    private char[] nameBuffer = new char[]
            {' ', ' ', ' ', ' ', ' ', ' '};
    private int nameLength = 0;
    /**
     * Multi-tap state. lastDigit is the previous digit key, repeatCount is how many extra presses
     * it has had, and lastKeyTime is a deadline (press time plus keyRepeatMillis) before which a
     * repeat counts as the same letter.
     */
    private int repeatCount;
    private int lastDigit = -1;
    private long lastKeyTime;
    private static long keyRepeatMillis = 1000;
    /**
     * changeSound draws indices until it gets one different from this.
     */
    private int lastSoundIndex;
    private VolumeControl volumeControl;
    /**
     * Volume step 1 to 3. applyVolume sets the level to soundLevel * 30, giving 30, 60 or 90.
     */
    private int soundLevel;
    /**
     * Keeps the last language index of 1 or more chosen on the language menu. handleAction uses it
     * when the cursor would open on 1.
     */
    private int savedLanguage;
    private LayerManager layerManager;
    private ScoreTracker scoreTracker;
    /**
     * GameCanvas key bitmasks for this frame and the previous one. They are compared by
     * isKeyJustPressed.
     */
    private int keyStates;
    private int previousKeyStates;
    /**
     * Counts play frames only. Animation cadences use it: the dancer every 5 frames, lights every
     * 3, and stars repositioned every 50.
     */
    private int frameCount;
    /**
     * Advanced on each paint of menu screens 0 to 5 and read by drawText's blink test. The help
     * and results screens pin it to 18.
     */
    private int textTick = 0;
    /**
     * Colour of the blinking line beside the selector. drawText changes it only on ticks that are
     * multiples of 10 or 18.
     */
    private int blinkColor = 0x89E5FA;

    private Font comboFont;
    private Font boldFont;
    private Font plainFont;
    private int level;

    // RNG seed, taken from the clock at construction.
    private static int seed;

    /**
     * Construct the game canvas.
     */
    public SnakeCanvas(GameMidlet m) {
        // false keeps keyPressed and keyReleased events coming alongside the polled getKeyStates.
        // The menus depend on those events and play depends on polling.
        super(false);

        menuBase = 0;
        // Menu text, one table per language. Row order follows screenState: main, pause, sound
        // levels, languages, play/level, speeds, score tables.
        menuTextTraditional = new String[][]
                {
                    {"遊戲", "選擇", "分數", "聲音", "語言", "幫助", "退出"},
                    {"重新開始", "聲音", "離開"},
                    {"關",
                        "低", "中",
                        "高"},
                    {"繁體中文",
                        "簡體中文", "英文"
                    } ,
                    {"開始遊戲", "遊戲級別"}
                    ,
                    {"最慢速", "慢速", "中速", "快速", "最快速"},
                    {"最高得分", "最大連擊次數"}
                };
        menuTextSimplified = new String[][]
                {
                    {"游戏", "选择", "分数", "声音", "語言", "帮助", "退出"},
                    {"重新开始", "声音", "离开"},
                    {"关",
                        "低", "中",
                        "高"},
                    {"繁体中文",
                        "简体中文", "英文"
                    },
                    {"开始游戏", "游戏级别"}
                    ,
                    {"最慢速", "慢速", "中速", "快速 ", "最快速"},
                    {"最高得分", "最大连击次数"}
                };
        menuTextEnglish = new String[][]
                {
                    {"GAME", "GAME OPTIONS", "HIGH SCORES", "SOUNDS", "LANGUAGE", "HELP", "EXIT"},
                    {"RESUME", "SOUNDS", "QUIT"},
                    {"OFF", "LOW", "MEDIUM",
                        "HIGH"},
                    {"TRADITIONAL", "SIMPLIFIED",
                        "ENGLISH"
                    },
                    {"PLAY GAME", "GAME LEVEL"}
                    ,
                    {"SLOWEST", "SLOW", "MEDIUM", "FAST", "FASTEST"},
                    {"MAX SCORES", "MAX COMBOS"}
                };

        // Intro Texts
        introTexts = new String[]
                {
                    "介紹～ ~ "
                    + "適當地彈奏您的樂器, 以順利安全地迷住眼鏡蛇王 .~ "
                    + "如何玩 ~ 嘗試按下方向或數字鍵, 讓相應的箭頭完美重疊。",
                    "介绍 ~ 适当地弹奏您的乐器, 以顺利安全地迷住眼镜蛇王.~"
                    + "如何玩 ~ 尝试按下方向或数字键, 让相应的箭头完美重迭。",
                    "INTRODUCTION ~ Stay alert lest you become seduced by the stunning temptress in blue.~ " +
                    "~HOW TO PLAY ~ Try to press the direction or number key when the corresponding arrows overlap perfectly."
                };

        // Quit prompts
        quitPrompts = new String[]
                {
                    "確認離開遊戲?",
                    "确认离开游戏?",
                    "ARE YOU SURE YOU WANT TO QUIT THE GAME?"
                };

        exitPrompts = new String[]
                {
                    "確認退出遊戲?",
                    "确认退出游戏?",
                    "ARE YOU SURE YOU WANT TO EXIT THE GAME?"
                };

        soundPrompts = new String[]
                {
                    "遊戲進行中開聲音?",
                    "游戏进行中开声音?",
                    "DO YOU WANT SOUND IN THE GAME?"
                };


        // The midlet is needed only when the loop ends, to call destroyApp.
        this.midlet = m;
        random = new Random();

        // All layout below assumes the full 128x160 screen, so full-screen mode has to be on
        // before drawing.
        setFullScreenMode(true);

        // Two splash frames: slot 0 is shown first and released after the splash, and slot 1 stays
        // as the menu background.
        splashImages = new Image[2];

        // This must run before updateFontMetrics, because loadImages creates the fonts that
        // updateFontMetrics measures.
        loadImages(1);

        updateFontMetrics(0);
        // Places the soft-key row just above the bottom edge. With a bold font 13 px high, bottomY
        // is 160 - 13 - 3 = 144 and labels are drawn at y 146.
        bottomY = 160 - lineHeight - 1 - 2;
        leftX = 1;
        rightX = 123;
        // Only the low 32 bits of the clock survive the cast. The seed has to be set before
        // loadSound calls randomInt.
        seed = (int) System.currentTimeMillis();
        // level still has its default of 0 here, because it is set to 1 only at the end of the
        // constructor. resetGame applies the chosen level again when a game starts.
        initGame();
        scoreNames = new String[3];
        highScores = new int[3];
        comboNames = new String[3];
        comboScores = new int[3];
        // Opening with create=true makes each store if it is missing. The finally block loads
        // records even if an open failed; loadRecords catches the resulting failure on a null
        // store and leaves the arrays empty.
        try {
            highScoreStore =
                    RecordStore.openRecordStore("HighScoreSnake", true);
            comboScoreStore =
                    RecordStore.openRecordStore("HighCombosSnake", true);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException r) {
            System.out.println("Record Store Exception " + r);
        } finally {
            // loadRecords closes each store after reading it. Saves later delete and reopen the
            // store by name instead of reusing these handles.
            loadRecords("HighScoreSnake", scoreNames, highScores, highScoreStore);
            loadRecords("HighCombosSnake", comboNames, comboScores, comboScoreStore);
        }

        // Wraps the yes/no sound question now, because the first screen (-2) draws from
        // wrappedLines.
        lineCount = wrapText(soundPrompts[languageIndex], 118, 1);
        scrollOffset = 0;
        this.screenState = -2; // sound prompt
        // Prepares the player before the loop starts. Playback itself starts only in play or
        // results when sound is on.
        loadSound();
        // Default difficulty. The level menu opens with its cursor on level - 1.
        level = 1;
    }

    /**
     * Start the game thread. 
     */
    public final void startGameThread() {
        // running is set before start so the new thread's first loop test sees true.
        gameThread = new Thread(this);
        running = true;
        gameThread.start();
    }

    /**
     * Main game loop: this is the run() method invoked in the associated game
     * thread.
     */
    public final void run() {
        long gameTime;
        // The GameCanvas off-screen buffer is fetched once. Everything is drawn into it, and
        // flushGraphics shows it at the end of each frame.
        Graphics g = getGraphics();
        try {
            // Main game loop
            while (running) {
                // Start of this frame, used later to sleep out the rest of the 50 ms.
                gameTime = System.currentTimeMillis();
                // Control user input based on key presses
                if (keyPending) {
                    // Key code -6 is the key labelled on the left of the soft-key row and always
                    // acts as select.
                    if (lastKeyCode == -6) {
                        handleAction();
                    } else if (lastKeyCode == -7) {
                        // Screens 10 and 11 (help and about) skip this chain and fall to the else
                        // below, which returns to the main menu.
                        if (screenState != 10 && screenState != 11) {
                            // The right key during play opens the pause menu instead of leaving
                            // the game.
                            if (screenState == 20) {
                                screenState = 1;
                                resetMenuCursor();
                            } else if (screenState == 12 && nameLength > 0) {
                                fromPause = 1;
                                if (isHighScore(scoreTracker.getScore())) {
                                    saveHighScore(scoreTracker.getScore());
                                }
                                if (isHighCombo(scoreTracker.getMaxCombo())) {
                                    saveHighCombo(scoreTracker.getMaxCombo());
                                }
                                screenState = 6;
                                showingScores = false;
                                showingCombos = false;
                                resetMenuCursor();
                            } else if (screenState == 6) {
                                screenState = 0;
                                showingScores = false;
                                showingCombos = false;
                                resetMenuCursor();
                            } else if (screenState == 50) {
                                this.running = false;
                            } else if (screenState == 22) {
                                screenState = 1;
                                resetMenuCursor();
                            } else if (screenState == 23 || screenState == 4) {
                                screenState = 0;
                                resetMenuCursor();
                            } else if (screenState == -2) {
                                soundSetting = 0; // sound off
                                this.screenState = -1;
                                splashStep = 0;
                                this.lastTickTime = System.currentTimeMillis();
                            } else if (screenState == 2) {
                                if (fromPause == 1) {
                                    screenState = 1;
                                    resetMenuCursor();
                                } else {
                                    screenState = 0;
                                    resetMenuCursor();
                                }
                            } else if (screenState == 3) {
                                if (fromPause == 1) {
                                    screenState = 1;
                                    resetMenuCursor();
                                } else {
                                    screenState = 0;
                                    resetMenuCursor();
                                }
                            } else if (screenState == 21) {
                                changeSound();
                                if (isHighScore(scoreTracker.getScore())
                                        || isHighCombo(scoreTracker.getMaxCombo()))
                                {
                                    letterIndex = 0;
                                    screenState = 12;
                                    // Clears the six name characters so the buffer is drawn as
                                    // blanks; the underscore then sits at the first position.
                                    for (int i = (maxNameLength - 1); i >= 0; i--) {
                                        nameBuffer[i] = ' ';
                                    }
                                    nameLength = 0;
                                    enteringName = true;
                                } else {
                                    screenState = 6;
                                    showingScores = false;
                                    showingCombos = false;
                                    resetMenuCursor();
                                }
                            } else if (screenState == 5) {
                                level = menuCursor + 1;
                                screenState = 0;
                                resetMenuCursor();
                            }

                        }
                        else {
                            screenState = 0;
                            resetMenuCursor();
                        }
                    } else if (screenState == 12 && lastKeyCode >= KEY_NUM2 && lastKeyCode <= KEY_NUM9) {
                        letterSlots[letterIndex] = letterGroups[lastKeyCode - KEY_NUM2][0];
                    } else if (screenState != 20) {
                        switch (getGameAction(lastKeyCode)) {
                            case UP:
                                // Menu cursors wrap around. With menuCount 7, pressing up at row 0
                                // moves to row 6.
                                if (screenState >= 0 && screenState <= 6) {
                                    if (menuCursor <= 0) {
                                        menuCursor = menuCount - 1;
                                    } else {
                                        menuCursor--;
                                    }
                                    // Moving on the sound menu applies the setting at once. Rows 1
                                    // to 3 also become the volume level, while row 0 leaves
                                    // soundLevel as it was.
                                    if (screenState == 2) {
                                        soundSetting = menuCursor; // store the value
                                        if (menuCursor >= 1) {
                                            soundLevel = menuCursor;
                                            applyVolume(0);
                                        }
                                    }
                                    // The language follows the cursor immediately, so the menu
                                    // redraws in the newly highlighted language.
                                    if (screenState == 3) {
                                        languageIndex = menuCursor;
                                        if (menuCursor >= 1) {
                                            savedLanguage = menuCursor;
                                            applyVolume(0);
                                        }

                                    }
                                }
                                // Scrolls the wrapped text up one line until the first line is
                                // visible.
                                if (screenState == 10 || screenState == 11) {
                                    if (scrollOffset > 0) {
                                        scrollOffset--;
                                    }
                                }
                                // Letters wrap, so up from A gives Z.
                                if (screenState == 12) {
                                    if (letterSlots[letterIndex] == 'A') {
                                        letterSlots[letterIndex] = 'Z';
                                    } else {
                                        letterSlots[letterIndex]--;
                                    }
                                }

                                break;
                            case DOWN:
                                // Same wrapping as up. With menuCount 7, pressing down at row 6
                                // returns to row 0.
                                if (screenState >= 0 && screenState <= 6) {
                                    if (menuCursor >= menuCount - 1) {
                                        menuCursor = 0;
                                    } else {
                                        menuCursor++;
                                    }
                                    if (screenState == 2) {
                                        soundSetting = menuCursor; // store the value
                                        if (menuCursor >= 1) {
                                            soundLevel = menuCursor;
                                            applyVolume(0);
                                        }
                                    }
                                    if (screenState == 3) {
                                        languageIndex = menuCursor;
                                        if (menuCursor >= 1) {
                                            savedLanguage = menuCursor;
                                        }
                                    }
                                }
                                if (screenState == 10 || screenState == 11) {
                                    // Scrolls only while lines remain below the window. With 12
                                    // lines and 5 visible, the offset stops at 7.
                                    if ((scrollOffset + visibleLines) < lineCount) {
                                        scrollOffset++;
                                    }
                                }

                                if (screenState == 12) {
                                    if (letterSlots[letterIndex] == 'Z') {
                                        letterSlots[letterIndex] = 'A';
                                    } else {
                                        letterSlots[letterIndex]++;
                                    }
                                }
                                break;

                            // letterIndex is a byte cycling over the three slots. Left from 0
                            // wraps to 2 and right from 2 wraps to 0.
                            case LEFT:
                                if (screenState == 12) {
                                    letterIndex--;
                                    if (letterIndex < 0) {
                                        letterIndex = 2;
                                    }
                                }

                                break;
                            case RIGHT:
                                if (screenState == 12) {
                                    letterIndex++;
                                    if (letterIndex > 2) {
                                        letterIndex = 0;
                                    }
                                }
                                break;
                            // Fire acts as select except during play, name entry and the yes/no
                            // prompts. Those screens are answered only with the soft keys.
                            case FIRE:
                                if (screenState != 20 && screenState != 12
                                        && screenState != 22 && screenState != 23
                                        && screenState != -2) {
                                    handleAction();
                                }
                        } // end switch action
                    } // end else
                    // Cleared after handling so the same press is not processed again next frame.
                    keyPending = false; // nothing to process
                }    // end if
                // Call the state's update function
                switch (screenState) {

                    case -1:
                        // Each splash frame stays for just over 2 seconds. The menu appears after
                        // the second frame, and only then is the first splash image dropped.
                        if ((System.currentTimeMillis() - lastTickTime) > 2000L) {
                            splashStep++;
                            if (splashStep >= 2) {
                                this.screenState = 0;
                                resetMenuCursor();
                                releaseImages(1); // release splash images after done
                            }
                            this.lastTickTime = System.currentTimeMillis();
                        }
                        break;
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // All menu screens only animate the selector here; their input was handled
                        // above.
                        selectorSprite.nextFrame();
                        break;
                    case 20:
                        // The round ends when no notes remain. It also needs at least one note
                        // played, so a freshly reset tracker does not end the game at once.
                        if (scoreTracker.getRemainingNotes() == 0 && scoreTracker.getPlayedNotes() != 0) {
                            screenState = 21;
                        } else {
                            frameCount++;
                            // The previous key states are saved before the new ones are read.
                            // isKeyJustPressed depends on this order to see which keys went down
                            // this frame.
                            previousKeyStates = keyStates;
                            keyStates = getKeyStates();
                            scoreTracker.update();
                        }
                        break;
                }
                // paint is called directly from this thread into the off-screen buffer rather than
                // through repaint.
                paint(g);
                flushGraphics();
                // Music is managed only while the canvas is visible. hideNotify stops it when the
                // canvas is hidden.
                if (isShown()) {
                    if (soundSetting >= 1) {
                        // With sound on, music plays only during play and results. On every other
                        // screen a running player is stopped.
                        if (screenState != 20 && screenState != 21) {
                            if (players[0].getState() == Player.STARTED) // if sound is played then stop it
                            {
                                stopSound();
                            }
                        } else // playing or showing results
                        {
                            if (players[0].getState() != Player.STARTED) {
                                // Stops any other started player before player 0 is restarted.
                                if (activeSound != -1 && activeSound != 0) {
                                    stopSound();
                                }
                                try {
                                    // A player that changeSound has just rebuilt is already
                                    // prefetched; any other non-prefetched player is prefetched
                                    // before start.
                                    if (players[0].getState() != Player.PREFETCHED) {
                                        players[0].prefetch();
                                    }
                                    players[0].start();
                                    activeSound = 0;
                                } catch (Exception ne) {
                                    System.out.println(" Play sound exception " + ne.getMessage());
                                }

                            }

                        }

                    } // end if soundSetting
                } // end check  if shown

                // Stop sound if sound is off
                if (soundSetting == 0) {
                    if (activeSound != -1 && players[0].getState() == Player.STARTED) {
                        stopSound();
                    }
                }

                // sleep for the rest of the 50 ms frame
                int delta = (int) (System.currentTimeMillis() - gameTime);
                // Frames that took 50 ms or more run again at once without sleeping. For example,
                // 18 ms of work gives a 32 ms sleep.
                if (delta <= 50) {
                    try {
                        Thread.sleep(50 - delta);
                    } catch (Exception e) {
                        System.out.println(" Thread Sleep Problem" + e.getMessage());
                    }
                }
            }
            // After the loop ends, music is stopped before the midlet is destroyed.
            // releaseImages(2) then only requests garbage collection.
            stopSound();
            midlet.destroyApp(true);
            releaseImages(2);
        } catch (Exception e) {
            System.out.println(" Exception in the main thread " + e.getMessage());
        }
    }

    /**
     * The GameCanvas paint() override. All drawing on the canvas happens here.
     **/
    public final void paint(Graphics g) {
        // The whole fixed-size screen is cleared to black before each state draws over it.
        g.setColor(0x00000000);
        g.fillRect(0, 0, 128, 160);
        switch (screenState) {

            // The yes/no prompts and the help text share one layout: background, title image,
            // wrapped text and scroll arrows.
            case -2:
            case 10:
            case 22:
            case 23:
                updateFontMetrics(1);
                g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleImage, 0, 5, 0);

                if (screenState != 10 && screenState != 11) {
                    // prompt with yes / no soft keys
                    g.translate(5, 0);
                    // Shifting the origin 5 px right makes x 54 land at 59. The text window height
                    // is 160 - (61 + lineHeight); with lineHeight 13 that is 86 px, which gives 6
                    // visible lines.
                    drawWrappedText(g, 54, 80 - lineHeight, Graphics.TOP | Graphics.HCENTER, 1, 0, 160 - (60 + lineHeight + 1));
                    g.translate(-5, 0);
                    if (languageIndex == 0) {
                        drawSoftKeys(g, "是", "否");
                    } else if (languageIndex == 1) {
                        drawSoftKeys(g, "是", "否");
                    } else {
                        drawSoftKeys(g, "YES", "NO");
                    }
                } else {
                    String title = "";
                    // flicker only if this screen
                    if (this.screenState == 10) {
                        // A tick of 18 is a multiple of 18 but not of 10, so any blink resolves to
                        // the base light blue on this screen.
                        textTick = 18;
                        if (languageIndex == 0) {
                            title = "幫助";
                        } else if (languageIndex == 1) {
                            title = "帮助";
                        } else {
                            title = "HELP";
                        }
                    }
                    if (this.screenState == 11) {
                        if (languageIndex == 0) {
                            title = "關於";
                        } else if (languageIndex == 1) {
                            title = "关于";
                        } else {
                            title = "ABOUT";
                        }
                    }

                    g.translate(5, 0);
                    updateFontMetrics(1);
                    drawText(g, title, 64, 55, Graphics.TOP | Graphics.HCENTER, 0, true);
                    updateFontMetrics(1);
                    drawWrappedText(g, 64, 60 + lineHeight, Graphics.TOP | Graphics.HCENTER, 1, 0, 160 - (70 + lineHeight + 1));
                    g.translate(-5, 0);

                    if (languageIndex == 0) {
                        drawSoftKeys(g, null, "回上頁");
                    } else if (languageIndex == 1) {
                        drawSoftKeys(g, null, "回");
                    } else {
                        drawSoftKeys(g, null, "BACK");
                    }
                }

                // Draw scroll arrows
                if (scrollOffset > 0) {
                    // Each arrow shows one half of the arrows image through a clip. The first
                    // shows the image's right half just left of centre when lines are hidden
                    // above. The second shows its left half just right of centre when lines remain
                    // below.
                    g.setClip(59 - arrowsImage.getWidth() / 2, 160 - arrowsImage.getHeight(), arrowsImage.getWidth() / 2, arrowsImage.getHeight());
                    g.drawImage(arrowsImage, 59, 160 - arrowsImage.getHeight(), Graphics.TOP | Graphics.RIGHT);
                }
                if ((scrollOffset + visibleLines) < lineCount) {
                    g.setClip(69, 160 - arrowsImage.getHeight(), arrowsImage.getWidth() / 2, arrowsImage.getHeight());
                    g.drawImage(arrowsImage, 69, 160 - arrowsImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                // The clip is restored so drawing later in the frame is not cut off.
                g.setClip(0, 0, 128, 160);
                break;

            case -1:
                // The second splash frame also shows the title image on top.
                g.drawImage(splashImages[splashStep], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                if (splashStep == 1) {
                    g.drawImage(titleImage, 0, 5, Graphics.TOP | Graphics.LEFT);
                }

                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Only these menu screens advance textTick, so text blinks only while a menu is
                // displayed.
                textTick++;
                g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleImage, 0, 5, Graphics.TOP | Graphics.LEFT);
                drawMenuItems(g);
                break;
            case 6:
                g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                drawMenuItems(g);
                if (showingScores) {
                    updateFontMetrics(1);
                    // Rows start two lines below menuTop and are spaced lineHeight + 1 apart.
                    // Names are right-aligned at x 54 and scores left-aligned at x 94; entries of
                    // 0, including the default placeholders, are not shown.
                    for (int i2 = 0; i2 < 3; i2++) {
                        if (highScores[i2] > 0) {
                            this.drawText(g, "" + scoreNames[i2], 54, 55 + 2 * lineHeight - 2 + i2 * (lineHeight + 1), Graphics.TOP | Graphics.RIGHT, 1, false);
                            this.drawText(g, "" + highScores[i2], 94, 55 + 2 * lineHeight - 2 + i2 * (lineHeight + 1), Graphics.TOP | Graphics.LEFT, 1, false);
                        }
                    }
                } else if (showingCombos) {
                    drawCombos(g);
                }
                if (languageIndex == 0) {
                    drawSoftKeys(g, "選擇", "回上頁");
                } else if (languageIndex == 1) {
                    drawSoftKeys(g, "选择", "回");
                } else {
                    drawSoftKeys(g, "SELECT", "BACK");
                }
                break;

            case 12:
                g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                this.updateFontMetrics(0); // draw big font
                if (languageIndex == 0) {
                    drawText(g, "選擇繼續並輸入你的名字 ", 64, 80 - 2 * lineHeight, Graphics.TOP | Graphics.HCENTER, 1, true);
                } else if (languageIndex == 1) {
                    drawText(g, "选择继续并输入你的名字 ", 64, 80 - 2 * lineHeight, Graphics.TOP | Graphics.HCENTER, 1, true);
                } else {
                    drawText(g, "ENTER YOUR NAME ", 64, 80 - 2 * lineHeight, Graphics.TOP | Graphics.HCENTER, 0, true);
                }
                // draw the name buffer now
                updateFontMetrics(1);
                // The buffer always draws as six characters centred at x 64. The underscore is
                // moved 3 px right per typed character.
                drawText(g, new String(nameBuffer), 64, 80 - lineHeight / 2, Graphics.TOP | Graphics.HCENTER, 1, false);
                drawText(g, "_", (64) + nameLength * 3, 80 - lineHeight / 2 + 3, Graphics.TOP | Graphics.HCENTER, 1, false);
                g.setClip(0, 0, 128, 160);
                // Soft keys appear only once a character exists, matching run, which ignores the
                // right key on this screen while nameLength is 0.
                if (nameLength > 0) {
                    if (languageIndex == 0) {
                        drawSoftKeys(g, "清除", "下一頁");
                    } else if (languageIndex == 1) {
                        drawSoftKeys(g, "清除", "下一页");
                    } else {
                        drawSoftKeys(g, "CLEAR", "NEXT");
                    }
                }
                break;

            case 20:
                // At game start slideOffset is 0, so the curtains open 2 px per frame and are
                // fully off screen after 32 frames.
                if (slideOffset == 64) {
                    drawGame(g);

                } else {
                    slideOffset += 2;              
                    drawGame(g);
                    drawCurtains(g);
                }
                break;
            case 21:
                // On results the curtains close 1 px per frame. Once they meet, the statistics
                // panel and the continue label are drawn over them.
                if (slideOffset == 0) {
                    drawGame(g);
                    drawCurtains(g);

                    drawStats(g);
                    if (languageIndex == 0) {
                        drawSoftKeys(g, null, "繼續");
                    } else if (languageIndex == 1) {
                        drawSoftKeys(g, null, "继续");
                    } else {
                        drawSoftKeys(g, null, "CONTINUE");
                    }
                } else {
                    slideOffset--;

                    drawGame(g);
                    drawCurtains(g);
                }
                break;
            case 30:
                updateFontMetrics(1);
                g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleImage, 64, 10, Graphics.TOP | Graphics.HCENTER);
                // Paused screen (30): select returns to the screen recorded in screenBeforePause.
                if (languageIndex == 0) {
                    drawText(g, "按選擇鍵繼續遊戲", 54, 80 - lineHeight, Graphics.TOP | Graphics.HCENTER, 1, false);
                    drawSoftKeys(g, "選擇", null);
                } else if (languageIndex == 1) {
                    drawText(g, "按选择键继续游戏", 54, 80 - lineHeight, Graphics.TOP | Graphics.HCENTER, 1, false);
                    drawSoftKeys(g, "选择", null);
                } else {
                    drawText(g, "PRESS SELECT TO", 54, 80 - lineHeight, Graphics.TOP | Graphics.HCENTER, 1, false);
                    drawText(g, "CONTINUE GAME", 54, 80 + lineHeight + 1, Graphics.TOP | Graphics.HCENTER, 1, false);
                    drawSoftKeys(g, "SELECT", null);
                }
                break;
            case 50:
                if (languageIndex == 0) {
                    drawText(g, "遊戲已超過時間", 64, 80, Graphics.TOP | Graphics.HCENTER, 1, false);
                    drawSoftKeys(g, null, "退出");
                } else if (languageIndex == 1) {
                    drawText(g, "游戏已超过时间", 64, 80, Graphics.TOP | Graphics.HCENTER, 1, false);
                    drawSoftKeys(g, null, "退出");
                } else {
                    drawText(g, "GAME EXPIRED", 64, 80, Graphics.TOP | Graphics.HCENTER, 1, false);
                    drawSoftKeys(g, null, "EXIT");
                }
                break;
        }
    }

    /**
     * KeyPressed override for GameCanvas.
     */
    protected final void keyPressed(int keyCode) {
        // Runs on the event thread and only records the press. The volatile flag makes the stored
        // code visible to the game thread, which acts on it in its next frame.
        lastKeyCode = keyCode;
        keyPending = true;
    }

    /**
     * KeyReleased override for GameCanvas. Handles multi-tap name entry.
     */
    protected final void keyReleased(int keyCode) {
        // Multi-tap name input works on key release and is ignored during play. It changes
        // nameBuffer while enteringName is true.
        if (screenState != 20) {
            if (enteringName) {
                // Keys 1 to 9 (codes 49 to 57) enter characters. A second press of the same key
                // before the deadline replaces the last letter with the next one on that key
                // instead of adding a letter.
                if ((keyCode >= KEY_NUM1) && (keyCode <= KEY_NUM9)) {
                    // A repeat needs the same digit, arrival before the deadline, and an existing
                    // character. The last character is then removed and replaced with the next
                    // letter on that key.
                    if ((lastDigit == keyCode) && (lastKeyTime > System.currentTimeMillis()) && nameLength > 0) {
                        // same key pressed again in time: cycle the last letter
                        nameLength--;
                        repeatCount++;

                        // Each repeat pushes the deadline 1 second past now, so a steady run of
                        // presses keeps cycling.
                        lastKeyTime = System.currentTimeMillis() + keyRepeatMillis;
                        lastDigit = keyCode;
                        switch (keyCode) {
                            case KEY_NUM9:
                                // Key 9 cycles W, X, Y, Z, then the digit itself on the fourth
                                // repeat, and back to W on the fifth.
                                if (repeatCount < 4) {
                                    nameBuffer[nameLength] = (char) (('W') + (repeatCount));
                                    nameLength++;
                                } else if (repeatCount == 4) {
                                    nameBuffer[nameLength] = (char) (keyCode);
                                    nameLength++;
                                } else {
                                    repeatCount = 0;
                                    nameBuffer[nameLength] = ('W');
                                    nameLength++;
                                }
                                break;
                            case KEY_NUM7:
                                if (repeatCount < 4)
                                {
                                    // For key 7 (code 55) the base is 70 + 10 = 80, giving P, Q,
                                    // R, S as repeats 0 to 3, then the digit '7'.
                                    nameBuffer[nameLength] = (char) ((keyCode + 15) + (2 * (keyCode - KEY_NUM2)) + (repeatCount));
                                    nameLength++;
                                } else if (repeatCount == 4) {
                                    nameBuffer[nameLength] = (char) (keyCode);
                                    nameLength++;
                                } else {
                                    repeatCount = 0;
                                    nameBuffer[nameLength] = (char) ((keyCode + 15) + (2 * (keyCode - KEY_NUM2)));
                                    nameLength++;
                                }
                                break;
                            case KEY_NUM8:
                                // Key 8 cycles T, U, V, then the digit '8', then back to T.
                                if (repeatCount < 3) {
                                    nameBuffer[nameLength] = (char) (('T') + (repeatCount));
                                    nameLength++;
                                } else if (repeatCount == 3) {
                                    nameBuffer[nameLength] = (char) (keyCode);
                                    nameLength++;
                                } else {
                                    repeatCount = 0;
                                    nameBuffer[nameLength] = ('T');
                                    nameLength++;
                                }
                                break;

                            default:
                                if (repeatCount < 3) {
                                    // For three-letter keys the base is (keyCode + 15) + 2 *
                                    // (keyCode - KEY_NUM2). Key 2 (code 50) gives 65 = A, key 3
                                    // gives 68 = D, key 6 gives 77 = M; repeats add 1 or 2, the
                                    // third repeat gives the digit, and the fourth restarts the
                                    // cycle.
                                    nameBuffer[nameLength] = (char) ((keyCode + 15) + (2 * (keyCode - KEY_NUM2)) + (repeatCount));
                                    nameLength++;
                                } else if (repeatCount == 3) {
                                    nameBuffer[nameLength] = (char) (keyCode);
                                    nameLength++;
                                } else {
                                    repeatCount = 0;
                                    nameBuffer[nameLength] = (char) ((keyCode + 15) + (2 * (keyCode - KEY_NUM2)));
                                    nameLength++;
                                }
                        }
                    } else if (nameLength < maxNameLength) {
                        repeatCount = 0;
                        lastKeyTime = System.currentTimeMillis() + keyRepeatMillis;
                        lastDigit = keyCode;
                        switch (keyCode) {
                            case KEY_NUM1:
                                // Key 1 enters a dash as its first character.
                                nameBuffer[nameLength] = '-';
                                nameLength++;
                                break;
                            case KEY_NUM8:
                                nameBuffer[nameLength] = 'T';
                                nameLength++;
                                break;
                            case KEY_NUM9:
                                nameBuffer[nameLength] = 'W';
                                nameLength++;
                                break;
                            default:
                                nameBuffer[nameLength] = (char) ((keyCode + 15) + (2 * (keyCode - KEY_NUM2)));
                                nameLength++;
                        }


                    }
                } else if ((keyCode == -8 || keyCode == -6) && nameLength > 0) {
                    nameLength--;
                    nameBuffer[nameLength] = ' ';
                    lastKeyTime = System.currentTimeMillis();
                } else if (keyCode == -4) {
                    lastKeyTime = System.currentTimeMillis();
                } else if (keyCode == 8) {
                    if (nameLength >= 1) {

                        enteringName = false;
                    }
                }

            } // end if enteringName
        } // end if screenState
    }

    /**
     * ShowNotify override for GameCanvas. Refreshes the pause menu.
     */
    protected final void showNotify() {
        // Reapplies the pause menu layout when the canvas is shown again on that menu.
        if (screenState == 1) {
            resetMenuCursor();
        }
    }

    /**
     * HideNotify override for GameCanvas. Stops the sound and pauses the game.
     */
    protected final void hideNotify() {
        // Music stops as soon as the canvas is hidden.
        stopSound();
        // A hidden game goes to the pause menu. Any other screen except the pause menu and the
        // paused screen is parked on screen 30 and remembered for restore.
        if (screenState == 20) {
            screenState = 1;
            resetMenuCursor();
        } else if (screenState != 30 && screenState != 1) {
            screenBeforePause = screenState;
            screenState = 30;
        }
    }

    /**
     * Load splash screen images.
     */
    private void loadImages(int stage) {
        try {
            switch (stage) {
                case 1:
                    // The splash images are reloaded each time this stage runs. The other images
                    // are loaded only while still null, so repeated calls keep the existing ones.
                    splashImages[0] = Image.createImage("/rz2.png");
                    splashImages[1] = Image.createImage("/splashscreen.png");

                    if (haremImage == null) {
                        haremImage = Image.createImage("/harem.png");
                    }
                    if (titleImage == null) {
                        // The title image has its own catch, so failing to load it does not skip
                        // the rest of the stage. A failure anywhere else jumps to the outer catch
                        // and leaves the remaining images unloaded.
                        try {
                            titleImage = Image.createImage("/title_e.png");
                        } catch (Exception error) {
                            System.out.println("Exception in loading images " + error.getMessage());
                        }

                    }

                    if (arrowsImage == null) {
                        arrowsImage = Image.createImage("/arrows.png");
                    }

                    if (image2 == null) {
                        image2 = Image.createImage("/a2.png");
                    }
                    if (image1 == null) {
                        image1 = Image.createImage("/a1.png");
                    }

                    if (selectorSprite == null) {
                        // The selector image is cut into 11x10 frames, which nextFrame cycles on
                        // menu screens.
                        selectorSprite = new Sprite(Image.createImage("/selector.png"), 11, 10);
                    }


                    try {
                        // Background pieces for the results statistics panel.
                        lineImage1 = Image.createImage("/line1.png");
                        lineImage2 = Image.createImage("/line2.png");
                    } catch (Exception eh) {
                        System.out.println("Error opening font image");
                    }
                    // Fonts for text drawing
                    titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    // updateFontMetrics and drawText use these two fonts, so they must exist
                    // before any text is measured or drawn.
                    boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

                    break;

                // Stage 2, requested when a game starts, loads nothing here.
                default:

                    break;


            }
        } catch (Exception e) {
            System.out.println("Exception in loading images " + e.getMessage() + " in state " + stage);
        }
    }

    // Release images as appropriate
    private void releaseImages(int stage) {
        try {
            switch (stage) {
                case 1:  // release now
                    // Only the first splash frame is dropped. Slot 1 stays because it is the
                    // background of the menus and prompts.
                    splashImages[0] = null;

                    break;

                default:

                    break;
            }
            // Requests a collection so the dropped image can be reclaimed.
            System.gc();
        } catch (Exception e) {
            System.out.println("Exception in loading images " + e.getMessage() + " in state " + stage);
        }
    }

    /**
     * Handle the currently-pressed menu item.
     */
    private void handleAction() {

        // Select on the paused screen restores the earlier screen as it was; the menu cursor and
        // layout are not recomputed.
        if (screenState == 30) {
            screenState = screenBeforePause;
            return;
        }
        if (screenState == 0) {
            switch (menuCursor) {
                case  0:
                    // Starting a game picks a new song and resets the tracker to the chosen level.
                    // slideOffset is reset so the curtains open again.
                    changeSound();
                    loadImages(2);
                    resetGame();
                    scoreTracker.start();
                    screenState = 20;

                    slideOffset = 0; // reset slideOffset
                    break;
                case 1:
                    screenState = 5;
                    resetMenuCursor();
                    // Opens the level menu with the current level highlighted; level 3 puts the
                    // cursor on row 2.
                    menuCursor = level - 1;
                    break;
                case 2:
                    fromPause = 0;
                    screenState = 6;
                    resetMenuCursor();
                    break;
                case 3:
                    screenState = 2;
                    resetMenuCursor();
                    fromPause = 0;    
                    // The cursor opens on the stored sound setting. A setting of 1 is replaced by
                    // soundLevel, the last volume step chosen.
                    menuCursor = soundSetting;
                    if (menuCursor == 1) // level is not set
                    {
                        menuCursor = soundLevel;
                    }
                    break;
                case 4:
                    screenState = 3;
                    resetMenuCursor();
                    fromPause = 0;
                    // Same rule as the sound menu: a language index of 1 opens on savedLanguage
                    // instead.
                    menuCursor = languageIndex;   
                    if (menuCursor == 1)
                    {
                        menuCursor = savedLanguage;
                    }
                    break;

                case 5:
                    // Help text is wrapped fresh in the current language and shown from its first
                    // line.
                    lineCount = wrapText(introTexts[languageIndex], 118, 1);
                    scrollOffset = 0;
                    screenState = 10;
                    break;
                case 6:
                    // Exit is confirmed on a prompt first; yes on that prompt stops the loop.
                    lineCount = wrapText(exitPrompts[languageIndex], 118, 1);
                    scrollOffset = 0;
                    screenState = 23;
                    break;
            }
        }
        else if (screenState == 1) {
            switch (menuCursor) {
                case 0:
                    // Resuming goes straight back to play. slideOffset is untouched, so curtains
                    // that have already opened stay open.
                    screenState = 20;
                    break;

                case 1:  // enter pause sound menu
                    screenState = 2;
                    resetMenuCursor();
                    menuCursor = soundSetting;
                    if (menuCursor == 1) // level is not set
                    {
                        menuCursor = soundLevel;
                    }
                    
                    // Set after resetMenuCursor so back from this sound menu returns to the pause
                    // menu.
                    fromPause = 1;
                    break;

                case 2:
                    // Quitting a game is confirmed on prompt 22. Yes there returns to the main
                    // menu, no returns to the pause menu.
                    lineCount = wrapText(quitPrompts[languageIndex], 118, 1);
                    scrollOffset = 0;
                    screenState = 22;
                    break;
            }
        } else if (screenState != 4) {
            // Yes to quit abandons the game and shows the main menu; the score is not recorded.
            if (screenState == 22) {
                screenState = 0;
                resetMenuCursor();
            } else if (screenState == 23) {
                this.running = false;
            }
            else if (screenState == -2) {
                // Yes to the sound question turns sound on, with soundLevel already 1 from
                // loadSound, and starts the splash timer.
                soundSetting = 1; // sound on
                this.screenState = -1;
                splashStep = 0;
                this.lastTickTime = System.currentTimeMillis();
            } else if (screenState == 6) {
                // Row 0 shows the score table and row 1 the combo table. Only one flag is true at
                // a time.
                if (menuCursor == 0) {
                    showingScores = true;
                    showingCombos = false;
                } else if (menuCursor == 1) {
                    showingScores = false;
                    showingCombos = true;
                }
            }
        }
    }

    /**
     * Update the font metrics values.
     */
    private void updateFontMetrics(int fontType) {
        // Type 0 measures the bold font and type 1 the plain font; any other value leaves the
        // metrics unchanged. charWidth is one sample character's width, 'B' for English or a CJK
        // character otherwise, and is used as a fixed width per character.
        if (fontType == 0) {
            if (languageIndex == 2) {
                charWidth = boldFont.charWidth('B');
            }
            else {
                charWidth = boldFont.charWidth('回');
            }
            lineHeight = boldFont.getHeight();
        } else if (fontType == 1) {
            lineHeight = plainFont.getHeight();
            if (languageIndex == 2) {
                charWidth = plainFont.charWidth('B');
            }
            else {
                charWidth = plainFont.charWidth('回');
            }
        }
    }

    /**
     * Wrap some input text so that it will fit in a window 118 pixels wide.
     */
    private int wrapText(String text, int width, int fontType) {
        // Lines are measured by character count, each character taking charWidth + 1 px. With
        // charWidth 5, a line reaches the 118 px limit at its 20th character (120 px).
        updateFontMetrics(1);
        String line = "";
        // A new 150-line buffer replaces the previous text, so slots past the returned count are
        // null.
        wrappedLines = new String[150];
        int item = 0;
        int lastItemPlace = 0;
        int lineLength = 0, lastWordLength = 0;
        for (int i = 0; i < text.length(); i++) {
            char currentChar = text.charAt((i));
            lineLength++;
            line += text.charAt((i));

            int lineWidth = line.length() * (charWidth + 1);
            // Remembers the latest break point. The line can later be cut just after it, and
            // scanning resumes from there.
            if (currentChar == ' ' || currentChar == '.' || currentChar == '!' || currentChar == '?' || currentChar == ',' || currentChar == '-' || currentChar == '=') {
                lastItemPlace = i;
                lastWordLength = lineLength;
            }
            // A tilde forces a line break and is itself dropped from the line. A tilde directly
            // after another break adds no line.
            if (currentChar == '~') {
                if (lineLength != 1) {
                    if (line.length() > 0) {
                        wrappedLines[item] = line.substring(0, line.length() - 1);
                    } else {
                        wrappedLines[item] = "";
                    }
                    item++;
                }
                line = "";
                lineLength = 0;
                lastWordLength = 0;
            }

            // Acts when the line is full or the last character has been read. A line that still
            // fits at the end of the text is stored, and the line count is returned.
            if (lineWidth >= 118 || i >= text.length() - 1) {
                if (lastWordLength <= 0) {
                    if (lineWidth < 118) {
                        wrappedLines[item] = line.substring(0, line.length());
                        return item + 1;
                    } else {
                        if (line.length() > 0) {
                            wrappedLines[item] = line.substring(0, line.length() - 1);
                        } else {
                            wrappedLines[item] = "";
                        }
                        // With no break point the line is cut before its last character. Stepping
                        // i back makes the loop read that character again on the next line.
                        i--;
                        item++;
                        line = "";
                        lineLength = 0;
                        lastWordLength = 0;
                    }
                } else {
                    if (lineWidth < 118) {
                        wrappedLines[item] = line.substring(0, line.length());
                        return item + 1;
                    } else {
                        // The line is cut just after the last break point. Setting i to that
                        // position makes the loop continue with the character after it.
                        wrappedLines[item] = line.substring(0, lastWordLength);
                        i = lastItemPlace;
                        item++;
                        line = "";
                        lineLength = 0;
                        lastWordLength = 0;
                    }
                }
            }
        }
        // Returns only when the text ends on a forced or full line break.
        return item;
    }

    /**
     * Draw wrapped lines in the Y region specified.
     */
    private void drawWrappedText(Graphics g, int x, int y,
            int anchor, int fontType, int cliptop,
            int paintHeight) {
        updateFontMetrics(1);
        g.setFont(plainFont);
        final int step = lineHeight;
        // The window fits paintHeight / lineHeight whole lines. scrollOffset plus that count must
        // stay within the 150-slot buffer.
        visibleLines = paintHeight / step;  // number of lines
        for (int i = scrollOffset; i < scrollOffset + visibleLines; i++) {
            if (wrappedLines[i] != null) {
                // Four black passes, each offset 1 px diagonally, form an outline. The final pass
                // draws the line in its normal colour on top.
                drawText(g, wrappedLines[i], x + 1, y + ((i - scrollOffset) * step) + 1, Graphics.TOP | Graphics.HCENTER, 1, true);
                drawText(g, wrappedLines[i], x + 1, y + ((i - scrollOffset) * step) - 1, Graphics.TOP | Graphics.HCENTER, 1, true);
                drawText(g, wrappedLines[i], x - 1, y + ((i - scrollOffset) * step) - 1, Graphics.TOP | Graphics.HCENTER, 1, true);
                drawText(g, wrappedLines[i], x - 1, y + ((i - scrollOffset) * step) + 1, Graphics.TOP | Graphics.HCENTER, 1, true);
                drawText(g, wrappedLines[i], x, y + ((i - scrollOffset) * step), Graphics.TOP | Graphics.HCENTER, 1, false);
            }
        }
    }

    /**
     * Draw the falling glitter.
     */
    private void drawGlitter(Graphics g) {
        for (int i = 0; i < 15; i++) {
            if (glitterImages[i] != null) {
                g.drawImage(glitterImages[i], glitterX[i], glitterY[i], Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    private void updateGlitter() {
        for (int i = 0; i < 15; i++) {
            // Each flake falls 4 to 18 px per frame, because the absolute value of nextInt() % 15
            // ranges over 0 to 14.
            int z = 4 + (Math.abs(random.nextInt() % 15));
            glitterY[i] += z;
            // A flake that passes the bottom edge by its own height restarts at y -10 with a fresh
            // random x.
            if (glitterY[i] > (160 + glitterImages[i].getHeight())) {
                glitterY[i] = -10;
                // nextInt() % 128 lies in -127..127, so after subtracting the width and taking the
                // absolute value, x lies between 0 and 127 plus the image width.
                glitterX[i] = Math.abs(random.nextInt() % 128 - glitterImages[i].getWidth());
            }
        }
    }

    private void drawCurtains(Graphics g) {
       
        // The same 64 px curtain sprite is drawn mirrored as the left half and plain as the right
        // half. Each position is set after its transform, because setTransform can move the sprite
        // around its reference pixel.
        curtainSprite.setTransform(Sprite.TRANS_MIRROR);
        // At slideOffset 64 the left half sits at -64 and the right half at 128, so both are fully
        // off screen.
        curtainSprite.setPosition(0 - slideOffset, 0);
        curtainSprite.paint(g);
        curtainSprite.setTransform(Sprite.TRANS_NONE);
        curtainSprite.setPosition(64 + slideOffset, 0);
        curtainSprite.paint(g);

    }

    /**
     * Main helper function for drawing text.
     */
    private void drawText(Graphics g, String text,
            int x, int y, int anchor, int fontType,
            boolean border) {
        // This changes the shared charWidth and lineHeight as a side effect, so callers that
        // measure after drawing get this font's metrics.
        updateFontMetrics(fontType);
        if (fontType == 0) {
            // Bold text gets a dark red outline from four diagonal 1 px offsets, then gold text on
            // top.
            g.setFont(boldFont);
            g.setColor(0x8C0F09);
            g.drawString(text, x + 1, y + 1, anchor);
            g.drawString(text, x + 1, y - 1, anchor);
            g.drawString(text, x - 1, y - 1, anchor);
            g.drawString(text, x - 1, y + 1, anchor);
            g.setColor(0xFDD000);
        } else {
            g.setFont(plainFont);
            if (!border) {
                // blink the line next to the selector
                if ((y > selectorSprite.getY() - 2) && (y < selectorSprite.getY() + selectorSprite.getWidth())) {
                    // On ticks that are multiples of 10 the colour becomes white, and on other
                    // multiples of 18 it returns to light blue. It is kept between those ticks, so
                    // ticks 10, 18, 20 and 36 give white, blue, white, blue.
                    if (textTick % 10 == 0) {
                        blinkColor = 0xFFFFFF;
                    } else if (textTick % 18 == 0) {
                        blinkColor = 0x89E5FA;
                    }
                    g.setColor(blinkColor);

                } else {
                    g.setColor(0x89E5FA);
                }
            } else {
                // Bordered plain text is the black outline pass used by drawWrappedText.
                g.setColor(0x000000);
            }
        }
        g.drawString(text, x, y, anchor);
    }

    /**
     * Reset our menu cursor when beginning a menu state.
     */
    private void resetMenuCursor() {
        // screenState must be one of the menu screens 0 to 6 here, because it indexes a table row.
        if (languageIndex == 0) {
            menuCount = menuTextTraditional[screenState].length;
        } else if (languageIndex == 1) {
            menuCount = menuTextSimplified[screenState].length;
        } else {
            menuCount = menuTextEnglish[screenState].length;
        }
        updateFontMetrics(1);
        // The menu is centred on y 80. With 7 items and lineHeight 13, the total is 78 and menuTop
        // is 41 in English; Chinese menus sit 5 px higher.
        int totalHeight = (menuCount - 1) * lineHeight;
        if (languageIndex == 2) {
            menuTop = 80 - totalHeight / 2;
        } else {
            menuTop = 80 - totalHeight / 2 - 5;
        }
        menuCursor = 0;
    }

    /**
     * Draw the soft key labels along the bottom of the screen.
     */
    private void drawSoftKeys(Graphics g, String left, String right) {
        updateFontMetrics(1);
        g.setFont(plainFont);
        if (left != null) {
            leftX = 2;
            this.drawText(g, left, leftX, bottomY + 2, Graphics.TOP | Graphics.LEFT, 0, false);
        }
        if (right != null) {
            // Right labels are right-aligned using charWidth * length plus a 5 px margin; "BACK"
            // with charWidth 6 gives x 99. charWidth here is from the bold font if a left label
            // was just drawn, otherwise from the plain font set above.
            rightX = 128 - (charWidth * right.length()) - 5;
            this.drawText(g, right, rightX, bottomY + 2, Graphics.TOP | Graphics.LEFT, 0, false);
        }
        // Later drawing in the frame relies on bold metrics being current.
        updateFontMetrics(0); // restore big font metrics
    }

    /**
     * Draw menu item choices for the current menu item.
     */
    private void drawMenuItems(Graphics g) {
        int actualTop = menuTop;
        updateFontMetrics(0);
        // Sound menu: a header is drawn and menuTop is temporarily moved down by a line plus 5 px.
        // It is restored at the end so the stored layout is unchanged.
        if (screenState == 2) {
            String s[] = {
                    "聲音",
                    "声音",
                    "SOUNDS"
                };
            String txt = s[languageIndex];
            drawText(g, txt, 64, menuTop + 5, Graphics.TOP | Graphics.HCENTER, 0, true);
            actualTop = menuTop;
            menuTop += lineHeight + 5;
            updateFontMetrics(1);
        }

        if (screenState == 3) {    
            String s[] = {
                    "語言",
                    "語言",  
                    "LANGUAGE"
                };
            String txt = s[languageIndex];
            // The language header is drawn at four 1 px offsets and then once more on top, giving
            // a thicker outline.
            drawText(g, txt, 65, menuTop + 1, Graphics.TOP | Graphics.HCENTER, 0, false);
            drawText(g, txt, 65, menuTop - 1, Graphics.TOP | Graphics.HCENTER, 0, false);
            drawText(g, txt, 63, menuTop - 1, Graphics.TOP | Graphics.HCENTER, 0, false);
            drawText(g, txt, 63, menuTop + 1, Graphics.TOP | Graphics.HCENTER, 0, false);
            drawText(g, txt, 64, menuTop, Graphics.TOP | Graphics.HCENTER, 0, true);
            actualTop = menuTop;
            menuTop += lineHeight + 5;
            updateFontMetrics(1);
        }
        if (screenState == 5) 
        { 
            String s[] = {
                    "選擇",
                    "选择",
                    "GAME OPTIONS"
                };
            String txt = s[languageIndex];
            drawText(g, txt, 64, menuTop, Graphics.TOP | Graphics.HCENTER, 0, true);
            updateFontMetrics(1);
        }
        if (screenState == 6) {
            String s1[] = {
                    "分數",
                    "分数",
                    "HIGH SCORE"
                };
            // The scores screen title sits two lines plus about 10 px above menuTop.
            drawText(g, s1[languageIndex], 64, 1 - (2 * lineHeight) + menuTop - 10, Graphics.TOP | Graphics.HCENTER, 0, true);
            // draw only if showing high scores
            if (showingScores) {
                if (languageIndex == 0) {
                    drawText(g, menuTextTraditional[screenState][0], 64, 6 - (2 * lineHeight) + menuTop, Graphics.TOP | Graphics.HCENTER, 1, false);
                } else if (languageIndex == 1) {
                    drawText(g, menuTextSimplified[screenState][0], 64, 6 - (2 * lineHeight) + menuTop, Graphics.TOP | Graphics.HCENTER, 1, false);
                } else {
                    drawText(g, menuTextEnglish[screenState][0], 64, 6 - (2 * lineHeight) + menuTop, Graphics.TOP | Graphics.HCENTER, 1, false);
                }
            }
            // The two table choices sit two lines above menuTop, spaced lineHeight + 1 apart.
            for (int i = 0; i < menuCount; i++) {
                if (showingScores) {
                    if (i == menuCursor) {
                        selectorSprite.paint(g);
                    }
                }       
                else {
                    if (i == menuCursor) {
                        if (languageIndex == 0) {
                            // The selector goes left of the text, using an estimated text width of
                            // characters times charWidth. For 6 characters at charWidth 5, x is 57
                            // - 15 - 5 = 37.
                            selectorSprite.setPosition(57 - ((menuTextTraditional[screenState][i].length() * charWidth) / 2) - 5, (6 - (2 * lineHeight)) + menuTop + i * (lineHeight + 1));
                        } else if (languageIndex == 1) {
                            selectorSprite.setPosition(57 - ((menuTextSimplified[screenState][i].length() * charWidth) / 2) - 5, (6 - (2 * lineHeight)) + menuTop + i * (lineHeight + 1));
                        } else {
                            selectorSprite.setPosition(57 - ((menuTextEnglish[screenState][i].length() * charWidth) / 2) - 5, (6 - (2 * lineHeight)) + menuTop + i * (lineHeight + 1));
                        }

                        selectorSprite.paint(g);
                        if (languageIndex == 0) {
                            drawText(g, menuTextTraditional[screenState][i], 64, 5 - (2 * lineHeight) + menuTop + i * (lineHeight + 1), Graphics.TOP | Graphics.HCENTER, 1, false);
                        } else if (languageIndex == 1) {
                            drawText(g, menuTextSimplified[screenState][i], 64, 5 - (2 * lineHeight) + menuTop + i * (lineHeight + 1), Graphics.TOP | Graphics.HCENTER, 1, false);
                        } else {
                            drawText(g, menuTextEnglish[screenState][i], 64, 5 - (2 * lineHeight) + menuTop + i * (lineHeight + 1), Graphics.TOP | Graphics.HCENTER, 1, false);
                        }
                    } else {
                        if (languageIndex == 0) {
                            drawText(g, menuTextTraditional[screenState][i], 64, 5 - (2 * lineHeight) + menuTop + i * (lineHeight + 1), Graphics.TOP | Graphics.HCENTER, 1, false);
                        } else if (languageIndex == 1) {
                            drawText(g, menuTextSimplified[screenState][i], 64, 5 - (2 * lineHeight) + menuTop + i * (lineHeight + 1), Graphics.TOP | Graphics.HCENTER, 1, false);
                        } else {
                            drawText(g, menuTextEnglish[screenState][i], 64, 5 - (2 * lineHeight) + menuTop + i * (lineHeight + 1), Graphics.TOP | Graphics.HCENTER, 1, false);
                        }
                    }
                }
            }// end for
        } else {
            // On other menus, item i is drawn at menuTop + (i + 1) * (lineHeight + 1), so the
            // first item sits one row below menuTop.
            for (int i = 0; i < menuCount; i++) {
                if (i == menuCursor) {
                    if (languageIndex == 0) {
                        selectorSprite.setPosition(57 - ((menuTextTraditional[screenState][i].length() * charWidth) / 2) - 5, menuTop + (i + 1) * (lineHeight + 1));
                    } else if (languageIndex == 1) {
                        selectorSprite.setPosition(57 - ((menuTextSimplified[screenState][i].length() * charWidth) / 2) - 5, menuTop + (i + 1) * (lineHeight + 1));
                    } else {
                        selectorSprite.setPosition(57 - ((menuTextEnglish[screenState][i].length() * charWidth) / 2) - 5, menuTop + (i + 1) * (lineHeight + 1));
                    }
                    selectorSprite.paint(g);
                }
                if (languageIndex == 0) {
                    drawText(g, menuTextTraditional[screenState][i], 64,
                            menuTop + (i + 1) * (lineHeight + 1),
                            Graphics.TOP | Graphics.HCENTER, 1, false);
                } else if (languageIndex == 1) {
                    drawText(g, menuTextSimplified[screenState][i], 64,
                            menuTop + (i + 1) * (lineHeight + 1),
                            Graphics.TOP | Graphics.HCENTER, 1, false);
                } else {
                    drawText(g, menuTextEnglish[screenState][i], 64,
                            menuTop + (i + 1) * (lineHeight + 1),
                            Graphics.TOP | Graphics.HCENTER, 1, false);
                }
            }
        }
        // Draw soft-key labels.  Differ based on screen state.
        if (screenState == 0 || screenState == 1) {
            if (languageIndex == 0) {
                drawSoftKeys(g, "選擇", null);
            } else if (languageIndex == 1) {
                drawSoftKeys(g, "选择", null);
            } else {
                drawSoftKeys(g, "SELECT", null);
            }
        } else if (screenState == 4) {
            if (languageIndex == 0) {
                drawSoftKeys(g, "選擇", "回上頁");
            } else if (languageIndex == 1) {
                drawSoftKeys(g, "选择", "回");
            } else {
                drawSoftKeys(g, "SELECT", "BACK");
            }
        } else {
            if (languageIndex == 0) {
                drawSoftKeys(g, null, "回上頁");
            } else if (languageIndex == 1) {
                drawSoftKeys(g, null, "回");
            } else {
                drawSoftKeys(g, null, "BACK");
            }
        }
        // Undoes the header shift applied for the sound and language menus.
        if (screenState == 2 || screenState == 3) {
            menuTop = actualTop;
        }
    }

    /**
     * Fills the parallel arrays from a store and closes it. An empty store is first filled with
     * three default entries.
     */
    private void loadRecords(String name, String[] names, int[] scores, RecordStore store) {
        try {
            DataInputStream dataStream;
            ByteArrayInputStream byteStream;
            byte[] byteData;
            int j = 2;
            // writeRecords writes "XXX"/0 defaults into both the store and the arrays, and closes
            // the store.
            if (store.getNumRecords() == 0) {
                writeRecords(true, name, names, scores, store);    
            } else {
                // records come sorted ascending, so fill from the last slot
                RecordEnumeration recordOut = store.enumerateRecords(null, this, false);
                while (recordOut.hasNextElement()) {
                    byteData = recordOut.nextRecord();
                    byteStream = new ByteArrayInputStream(byteData, 0, byteData.length);
                    dataStream = new DataInputStream(byteStream);
                    // Each record is an int score followed by a UTF name, the same order
                    // writeRecords uses.
                    scores[j] = dataStream.readInt();
                    names[j] = dataStream.readUTF();
                    dataStream.close();
                    j--;
                }
                recordOut.destroy();
                store.closeRecordStore();
            }
        } catch (Exception ne) {
            // A null or failed store leaves the arrays partly filled. Closing is still attempted
            // so the store is not left open.
            System.out.println("Record Store problem " + ne);
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes exactly three records, one per array slot. The store parameter is a local copy, so
     * callers reopen their own handle by name afterwards.
     */
    private static void writeRecords(boolean firstTime, String name, String[] names, int[] scores, RecordStore store) {
        try {
            // Unless filling in defaults, delete the existing record store
            // and write everything to a new one
            if (!firstTime) {
                // Deleting and recreating the store keeps it at exactly three records instead of
                // adding three more.
                RecordStore.deleteRecordStore(name);
                store = RecordStore.openRecordStore(name, true);
            }

            ByteArrayOutputStream byteArrayOutput;  //use a byte array and a data stream
            DataOutputStream dataStream;            //to write data(ints and strings!)

            //both the high scores and names are recorded with same index,
            for (int i = 0; i < 3; i++) {
                // First-time writes reset the arrays to placeholders so memory and store agree.
                if (firstTime) {
                    names[i] = "XXX";
                    scores[i] = 0;
                }
                //create the output streams
                byteArrayOutput = new ByteArrayOutputStream();       //store data in a byte array
                dataStream = new DataOutputStream(byteArrayOutput);  //write datatypes to the byte array

                //write these high scores on the data stream
                dataStream.writeInt(scores[i]);
                dataStream.writeUTF(names[i]);

                dataStream.close();
                byte[] recordOut = byteArrayOutput.toByteArray();
                //push these bytes into a storage record
                store.addRecord(recordOut, 0, recordOut.length);

            }
            // Both paths leave the store closed.
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Record Store Writing exception " + e);
        }
    }           //end writeRecords

    private boolean isHighScore(int score) {
        // Slot 2 holds the lowest kept score, so ties qualify. While the placeholders of 0 remain,
        // any score qualifies.
        if (score >= highScores[2]) {
            return true;
        } else {
            return false;
        }
    } //end highScore

    private boolean isHighCombo(int combo) {
        // A combo of 0 never qualifies, even against placeholder entries of 0.
        if (combo == 0) {
            return false;
        }
        if (combo >= comboScores[2]) {
            return true;
        } else {
            return false;
        }
    } //end highCombo

    private void saveHighScore(int score) {
        // replace the last entry, then rewrite and reload the sorted store
        highScores[2] = score;
        // The whole six-character buffer is stored, padding spaces included.
        scoreNames[2] = new String(nameBuffer);
        try {
            writeRecords(false, "HighScoreSnake", scoreNames, highScores, highScoreStore);
            // writeRecords closed its own handle, so the field is reopened by name for loadRecords
            // to read and close.
            highScoreStore = RecordStore.openRecordStore("HighScoreSnake", true);
            loadRecords("HighScoreSnake", scoreNames, highScores, highScoreStore);

        } catch (Exception ne) {
            System.out.println(" Exception at record store " + ne.getMessage());
        }

    } // end save high score

    /**
     * Same replace, rewrite and reload cycle as saveHighScore, applied to the combo table.
     */
    private void saveHighCombo(int combo) {
        // replace the last entry, then rewrite and reload the sorted store
        comboScores[2] = combo;
        comboNames[2] = new String(nameBuffer);
        try {
            writeRecords(false, "HighCombosSnake", comboNames, comboScores, comboScoreStore);
            comboScoreStore = RecordStore.openRecordStore("HighCombosSnake", true);
            loadRecords("HighCombosSnake", comboNames, comboScores, comboScoreStore);
        } catch (Exception ne) {
            System.out.println(" Exception at record store " + ne.getMessage());
        }

    } // end save high Combo

    private void drawCombos(Graphics g) {
        this.updateFontMetrics(1);
        for (int i = 0; i < 3; i++) {
            if (comboScores[i] > 0) {
                // Combo rows sit 2 * lineHeight + 1 px below the score table rows and use the same
                // columns. Entries of 0 are hidden.
                this.drawText(g, "" + comboNames[i], 54, 55 + 4 * lineHeight - 1 + i * (lineHeight + 1), Graphics.TOP | Graphics.RIGHT, 1, false);
                this.drawText(g, "" + comboScores[i], 94, 55 + 4 * lineHeight - 1 + i * (lineHeight + 1), Graphics.TOP | Graphics.LEFT, 1, false);
            }
        }
    } // end drawCombos

    /**
     * Orders records by the int at the start of each one, lowest first. If a read fails, that
     * value stays 0.
     */
    public final int compare(byte[] o1, byte[] o2) {
        ByteArrayInputStream bais = new ByteArrayInputStream(o1);
        DataInputStream dis = new DataInputStream(bais);
        ByteArrayInputStream bais2 = new ByteArrayInputStream(o2);
        DataInputStream dis2 = new DataInputStream(bais2);

        int scr1 = 0;
        int scr2 = 0;
        try {
            scr1 = dis.readInt();
            scr2 = dis2.readInt();
        } catch (EOFException een) {
            System.out.println(een);
            een.printStackTrace();
        } catch (IOException ine) {
            System.out.println(ine);
            ine.printStackTrace();
        }
        if (scr1 == scr2) {
            return RecordComparator.EQUIVALENT;
        } else if (scr1 < scr2) {
            return RecordComparator.PRECEDES;
        } else {
            return RecordComparator.FOLLOWS;
        }
    }           //end compare

    /**
     * Load a randomly chosen music player.
     */
    private void loadSound() {

        // randomInt(3) picks one of the three song paths.
        int soundIndex = randomInt(3);
        InputStream inputStream;
        try {
            players = new Player[1];
            for (int counter = 0; counter < 1; counter++) {
                inputStream = this.getClass().getResourceAsStream(songPaths[soundIndex]);
                // Builds a player from the MIDI resource and prefetches it so the first start is
                // quick.
                players[0] = Manager.createPlayer(inputStream, "audio/midi");
                players[0].realize();
                players[0].prefetch();
            }
            // -1 marks that nothing has been started yet, so stopSound does nothing. Volume starts
            // at step 1 (level 30).
            activeSound = -1;
            soundLevel = 1;
            applyVolume(0);
        } catch (Exception ne) {
            System.out.println(" Exception at loading sound " + ne.getMessage());
        }
        lastSoundIndex = soundIndex;
    }

    private void changeSound() {
        int soundIndex = randomInt(3);
        // Draws again until the index differs from the one used last.
        while (soundIndex == lastSoundIndex) {
            soundIndex = randomInt(3);
        }
        InputStream inputStream;
        try {
            // The old player is stopped and closed before being replaced, and the new one is
            // prefetched with the current volume.
            players[0].stop();
            players[0].close();

            inputStream = this.getClass().getResourceAsStream(songPaths[soundIndex]);
            players[0] = Manager.createPlayer(inputStream, "audio/midi");
            players[0].realize();
            players[0].prefetch();
            applyVolume(0);
        } catch (Exception ne) {
            System.out.println(" Exception in reinitialising sounds " + ne.getMessage());
        }
        lastSoundIndex = soundIndex;
    }

    /*Control volume*/
    private void applyVolume(int soundType) {
        // Volume steps 1 to 3 give levels 30, 60 and 90 on the VolumeControl scale of 0 to 100.
        if (soundLevel != 0) {
            volumeControl = (VolumeControl) players[0].getControl("VolumeControl");
            volumeControl.setLevel(soundLevel * 30);
        }
    }
    /*Stop sound*/
    private void stopSound() {
        try {
            // Skips the stop when no player has been started yet or the current one is already
            // closed.
            if (activeSound != (-1) && players[activeSound].getState() != Player.CLOSED) {
                players[activeSound].stop();
            }
        } catch (Exception ne) {
            System.out.println(" Stop sound exception " + ne.getMessage());
        }
    }

    /**
     * Initialize the game.
     * 
     */
    private void initGame() {
        try {
            // The tracker is given this canvas so it can draw into the LayerManager and read key
            // edges through the public accessors.
            layerManager = new LayerManager();
            scoreTracker = new ScoreTracker(this);
            setLevel(level);
            scoreTracker.init();

            dancerImage = Image.createImage("/dancer_allsteps.png");
            // The dancer sheet is cut into 46x89 frames and placed 8 px from the right and 12 px
            // from the bottom.
            dancerSprite = new Sprite(dancerImage, 46, 89);
            dancerSprite.setPosition(getWidth() - dancerSprite.getWidth() - 8, getHeight() - dancerSprite.getHeight() - 12);
            starSprites = new Sprite[starCount];
            Image starImage = Image.createImage("/star.png");
            for (int i = 0; i < starCount; i++) {
                // All five stars share one image cut into 9x8 frames; drawStage gives them
                // positions later.
                starSprites[i] = new Sprite(starImage, 9, 8);
            }

            curtainImage = Image.createImage("/curtain.png");
            pinkCurtainImage = Image.createImage("/pinkcurtain.png");
            sleepingDancerImage = Image.createImage("/dancer_sleeping.png");         
            // The curtain sprite is one 64x160 half of the screen. drawCurtains mirrors it to make
            // the left half.
            curtainSprite = new Sprite(pinkCurtainImage, 64, 160);

            glitterImages = new Image[15];
            glitterY = new int[15];
            glitterX = new int[15];

            frameCount = 0;
            // Flakes start at y 0 with a random x. The same image is loaded once per flake.
            for (int i = 0; i < 15; i++) {
                glitterImages[i] = Image.createImage("/glitter.png");
                glitterX[i] = Math.abs(random.nextInt() % 128 - glitterImages[i].getWidth());
            }


            // A large bold italic font reserved for the combo counter.
            comboFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);


            resetGame();  
        } catch (Exception ex) {
            System.err.println(ex);
            ex.printStackTrace();
        } 
    }

    private void resetGame() {
        // Applies the current level and resets the tracker's round state.
        setLevel(level);
        scoreTracker.reset();
        // Zeroing the previous state and reading the current one means keys already held at game
        // start do not count as newly pressed.
        previousKeyStates = 0;
        keyStates = getKeyStates();
    }

    private void setLevel(int i) {   
        // Levels 1 to 5 give speed 2 to 6 and spawn delay 11 to 7. Example: level 3 gives speed 4
        // and spawn delay 9.
        scoreTracker.setNoteCount(100);
        scoreTracker.setSpeed(i + 1);
        scoreTracker.setSpawnDelay(12 - i);
    }

    /**
     * Minimalist RNG. 
     */
    public static int randomInt(int range) {
        // Linear congruential step kept to 24 bits by the mask. The result is the upper 16 of
        // those bits modulo range, so it lies in 0 to range-1 and is never negative; range must be
        // positive.
        seed = (seed * -554899859) + 11;
        seed &= (-1 >>> 8); // 0x00FFFFFF
        return (seed >>> 8) % range;
    }


    private void drawGame(Graphics g) {
        // The layers are drawn back to front: background, curtain frame, dancer, stage effects,
        // combo text, tracker graphics, layer manager, and soft keys.
        g.drawImage(haremImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(curtainImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (screenState == 21) {
            // On the results screen a sleeping dancer image is shown instead of the animated
            // sprite.
            g.drawImage(sleepingDancerImage, -10, 65, Graphics.TOP | Graphics.LEFT);
        }

        if (screenState != 21) {
            // The dancer animates at one frame per 5 play frames.
            if (frameCount % 5 == 0) {
                dancerSprite.nextFrame();
            }
            dancerSprite.paint(g);
        }

        if (screenState != 21) {
            // Stage effects and the combo counter appear from a combo of 5.
            if (scoreTracker.combo >= 5) {
                drawStage(g);
                randomInt(3);

                // define comboColor Values
                int comboColor = 0x000000;
                // The colour brightens with the combo: grey for 5 to 9, lighter grey for 10 to 19,
                // white for 20 to 29, soft green for 30 to 39, and pure green from 40.
                if (scoreTracker.combo < 10) {
                    comboColor = 0x888888;
                } else if (scoreTracker.combo < 20) {
                    comboColor = 0xAAAAAA;
                } else if (scoreTracker.combo < 30) {
                    comboColor = 0xFFFFFF;
                } else if (scoreTracker.combo < 40) {
                    comboColor = 0x55CC55;
                } else {
                    comboColor = 0x00FF00;
                }

                // The current font is saved and restored so text drawn afterwards keeps its font.
                Font tempFt = g.getFont();            
                g.setColor(comboColor);
                g.setFont(comboFont);
                if (languageIndex == 0) {
                    g.drawString("組合: " + scoreTracker.combo, 7, 80, 0);
                }
                else if (languageIndex == 1) {
                    g.drawString("组合: " + scoreTracker.combo, 7, 80, 0);
                }
                else {
                    g.drawString("Combo: " + scoreTracker.combo, 7, 80, 0);
                }
                g.setFont(tempFt);
                g.setColor(0xFFFFFF);
            }
        }

        if (screenState != 21) {
            scoreTracker.draw(g);
        }
        if (screenState != 21) {
            layerManager.paint(g, 0, 0);
        }

        // The right soft key reads continue on results and pause during play. run handles both as
        // the -7 key.
        if(screenState == 21)
        { if(languageIndex == 0)
            drawSoftKeys(g, null, "繼續");
            else if (languageIndex == 1)
            drawSoftKeys(g, null, "继续");
            else
                drawSoftKeys(g, null, "CONTINUE");
        }
        else
         { if(languageIndex == 0)
            drawSoftKeys(g, null, "暫停");
            else if (languageIndex == 1)
            drawSoftKeys(g, null, "暂停");
            else
                drawSoftKeys(g, null, "PAUSE");
         }
    }
    private void drawStats(Graphics g) {
        // A tick of 18 sets the blink colour to the base light blue before the statistics are
        // drawn.
        textTick = 18;
        g.drawImage(lineImage1, 0, 142, 0);
        // Horizontal strips every 2 px from y 51 to 141 fill the panel between the top and bottom
        // border lines.
        for (int i = 1; i < 92; i += 2) {
            g.drawImage(lineImage2, 0, i + 50, 0);
        }
        g.drawImage(lineImage1, 0, 50, 0);
        if (languageIndex == 0) {
            // Labels are centred near x 51 to 54 and values at x 107, with about 10 px between
            // rows.
            drawText(g, "分數: " + scoreTracker.getScore(), 54, 53, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " 自 " + scoreTracker.getMaxScore() + ".", 54, 63, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "最大連擊次數:", 54, 77, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + scoreTracker.getMaxCombo(), 107, 77, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "完美 :", 51, 88, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + scoreTracker.getPerfects(), 107, 88, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "太棒   :", 54, 98, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + scoreTracker.getGreats(), 107, 98, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "不錯    :", 51, 109, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + scoreTracker.getGoods(), 107, 109, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "普通    :", 54, 120, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + scoreTracker.getOkays(), 107, 120, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "沒中   :", 51, 130, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + scoreTracker.getMisses(), 107, 130, Graphics.TOP | Graphics.HCENTER, 1, false);
        }
        else if (languageIndex == 1) {
            drawText(g, "分数: " + scoreTracker.getScore(), 54, 53, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " 自 " + scoreTracker.getMaxScore() + ".", 54, 63, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "最大连击次数:", 54, 77, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + scoreTracker.getMaxCombo(), 107, 77, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "完美 :", 51, 88, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + scoreTracker.getPerfects(), 107, 88, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "太棒   :", 54, 98, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + scoreTracker.getGreats(), 107, 98, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "不错    :", 51, 109, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + scoreTracker.getGoods(), 107, 109, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "普通    :", 54, 120, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + scoreTracker.getOkays(), 107, 120, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "没中   :", 51, 130, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + scoreTracker.getMisses(), 107, 130, Graphics.TOP | Graphics.HCENTER, 1, false);
        }
        else {
            drawText(g, "SCORE: " + scoreTracker.getScore(), 54, 56, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " FROM " + scoreTracker.getMaxScore() + ".", 54, 66, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "MAX COMBO:", 54, 75, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + scoreTracker.getMaxCombo(), 107, 75, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "PERFECTS :", 51, 85, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + scoreTracker.getPerfects(), 107, 85, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "GREATS   :", 54, 95, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + scoreTracker.getGreats(), 107, 95, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "GOODS    :", 51, 105, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + scoreTracker.getGoods(), 107, 105, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "OKAYS    :", 54, 115, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + scoreTracker.getOkays(), 107, 115, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, "MISSES   :", 51, 125, Graphics.TOP | Graphics.HCENTER, 1, false);
            drawText(g, " " + scoreTracker.getMisses(), 107, 125, Graphics.TOP | Graphics.HCENTER, 1, false);
        }

    }

    /**
     * Stage effects build up with the combo: lamp above 5, pillar lights above 15, stars above 30,
     * chandelier above 50, and glitter above 80.
     */
    private void drawStage(Graphics g) {
        int combo = scoreTracker.combo;
        if (combo > 15) {
            // The first time a combo exceeds 15, five lights are created. They are centred at x
            // 14, 38, 60, 92 and 116, with their bottoms at y 30.
            if (pillarLights == null) {
                pillarLights = new Sprite[5];
                for (int i = 0; i < pillarLights.length; i++) {
                    try {
                        pillarLights[i] = new Sprite(Image.createImage("/light.png"), 9, 10);
                    } catch (Exception ex) {
                        System.out.println("cannot create pillar light");
                    }
                }
                pillarLights[0].setPosition(14 - pillarLights[0].getWidth() / 2, 30 - pillarLights[0].getHeight());
                pillarLights[1].setPosition(38 - pillarLights[0].getWidth() / 2, 30 - pillarLights[0].getHeight());
                pillarLights[2].setPosition(60 - pillarLights[0].getWidth() / 2, 30 - pillarLights[0].getHeight());
                pillarLights[3].setPosition(92 - pillarLights[0].getWidth() / 2, 30 - pillarLights[0].getHeight());
                pillarLights[4].setPosition(116 - pillarLights[0].getWidth() / 2, 30 - pillarLights[0].getHeight());
            }
            else {
                // After creation, one more light is lit on each play frame that is a multiple of
                // 5, until all five show.
                if (lightCount < pillarLights.length && frameCount % pillarLights.length == 0) {
                    lightCount++;
                }
            }
            for (int i = 0; i < pillarLights.length; i++) {
                if (frameCount % 3 == 0) {
                    pillarLights[i].nextFrame();
                }
            }
            for (int i = 0; i < lightCount; i++) {
                pillarLights[i].paint(g);
            }
            // The dancer is painted again so it appears in front of the lights.
            dancerSprite.paint(g);
        }
        else {
            // Dropping to 15 or below resets the count, so the lights come on one by one again
            // next time.
            lightCount = 0;
        }
        if (combo > 50) {
            if (chandelierSprite == null) {
                try {
                    chandelierSprite = new Sprite(Image.createImage("/chandelier.png"), 25, 19);
                    chandelierSprite.setPosition(64 - chandelierSprite.getWidth() / 2, 0);
                } catch (Exception ex) {
                    System.out.println("cannot create lamp sprite");
                }

            }
            // The chandelier is centred at the top and animates every third frame.
            chandelierSprite.paint(g);
            if (frameCount % 3 == 0) {
                chandelierSprite.nextFrame();
            }
        }
        if (combo > 5) {
            if (lampSprite == null) {
                try {
                    lampSprite = new Sprite(Image.createImage("/lamp.png"), 11, 25);
                    // The lamp sits 5 px from the left, with its bottom 20 px above the screen's
                    // bottom edge.
                    lampSprite.setPosition(5, 160 - lampSprite.getHeight() - 20);
                } catch (Exception ex) {
                    System.out.println("cannot create lamp sprite");
                }
            }
            lampSprite.paint(g);
            if (frameCount % 3 == 0) {
                lampSprite.nextFrame();
            }
        }
        if (combo > 30) {
            if (frameCount % 3 == 0) {
                // On every third frame two random picks from 0 to 3 each advance one star's
                // animation. Index 0 is skipped, so only stars 1 to 3 twinkle this way.
                for (int i = 0; i < starCount / 2; i++) {
                    int x = Math.abs(random.nextInt() % (starCount - 1));
                    if (x != 0) {
                        starSprites[x].nextFrame();
                    }
                }
            }
            // Every 50 frames all stars jump to new random spots in a band from y 2 to 41.
            if (frameCount % 50 == 0) {
                for (int i = 0; i < starCount; i++) {
                    starSprites[i].setPosition(Math.abs(random.nextInt() % 128 - starSprites[i].getWidth()), 2 + Math.abs(random.nextInt() % 40));
                }
            }
            for (int i = 0; i < starCount; i++) {
                starSprites[i].paint(g);
            }
            // The curtain image is redrawn over the stars so they appear behind it.
            g.drawImage(curtainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (combo > 80) {
            // Glitter moves and draws only while the combo stays above 80.
            updateGlitter();
            drawGlitter(g);
        }
    }

    /**
     * Lets the tracker reach the same LayerManager this canvas paints in drawGame.
     */
    public final LayerManager getLayerManager() {
        return layerManager;
    }

    /**
     * Check if a specified key was just hit.
     */
    public final boolean isKeyJustPressed(int keyCode) {
        // keyCode is a GameCanvas key-state bit. The result is true only in the frame where that
        // bit changes from clear to set, because run saves the old state before reading the new
        // one.
        if (((keyStates & keyCode) != 0) && ((previousKeyStates & keyCode) == 0)) {
            return true;
        }
        return false;
    }

}
