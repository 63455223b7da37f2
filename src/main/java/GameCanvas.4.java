import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// Main game canvas: menus, story screens, high-score entry and the fighting loop.
public final class GameCanvas extends Canvas implements Runnable {
    // Page opened through platformRequest before the game quits.
    private String serverUrl = "http://portal.example/gamecms/go/jpgd";
    private Image backImage;
    private int animTick3 = 0;
    private Image[] spriteImages;
    private static boolean bonusUnlocked;
    private int[] scoreTable;
    private byte stageNumber;
    private static boolean loaded;
    public static Image logoImage;
    public static Image titleImage;
    private Image iconImage;
    private Image arrowImage;
    private Image[] bannerImages;
    private Image menuBackImage;
    private Image frameImage;
    private Image boxImage;
    private Image fadeOut;
    private byte charIndex;
    private int charPos;
    private int popupX;
    private int popupY;
    private int animFrame2;
    private int shakeTimer;
    private int cameraY2;
    private boolean busy;
    private boolean ready;
    private int idleTicks;
    private char[] alphabet = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
            'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    private int pressTicks;
    private boolean firstLetterSet;
    private boolean confirmOpen;
    private boolean hasSelection;
    private boolean enteringName;
    private int cursorRow;
    private int[][] highScoreData = new int[3][5];
    private static Player musicPlayer;
    private int animTick4;
    private static Graphics bufferGraphics;
    public static String[] labels;
    private static byte menuIndex;
    private static byte afterState;
    private static byte gameState;
    private boolean downHeld;
    private boolean downKeyHeld;
    private boolean isPaused;
    private boolean isGameOver;
    private boolean attackRequested;
    public static boolean actionPressed;
    private boolean comboReady;
    private boolean rightTapped;
    private boolean downAction;
    private boolean fullScreen;
    private boolean exiting;
    private byte animFrame;
    private byte animTick2;
    private static int frameDelay;
    public static int screenWidth;
    public static int screenHeight;
    static Random random;
    private static Image splashImage;
    private static Image bgTitle;
    private static Image[] menuIcons;
    private static Image backgroundImage;
    private static Image coverImage;
    static int musicMode;
    static Actor player;
    private static int spriteCount;
    private static int effectCount;
    private static Actor[] actors;
    private static Effect[] effects;
    private int menuScroll;
    public static int lastHitId;
    private int keyHoldTicks;
    private static int globalTick;
    private int combo = 0;
    private static String[] currentText;
    private int endTicks;
    private boolean attacking;
    private int lastKey;
    private int cooldown = 0;
    private static int frameDone;
    public static Particle[] particles;
    static int lineCount;
    private static byte comboCount;
    private static byte bonusCount;
    static byte bonusLevel;
    static boolean debugMode;
    private int comboTimer;
    private int attackPower;
    private int panelX;
    private int panelY;
    private int animTick;

    // Main loop: handles the pending key for the current state, updates that state,
    // repaints and waits until the frame was drawn and the frame time has passed.
    public final void run() {
        while (true) {
            long startTime = System.currentTimeMillis();
            globalTick++;
            stepScript();
            if (attacking) {
                switch (gameState) {
                    case 2:
                        // Select is ignored for the first 15 ticks after entering the menu, so a
                        // key still pressed from the previous screen does not pick an entry.
                        if (globalTick >= 15) {
                            int key = normalizeKeyCode(lastKey);
                            if (key == -5) {
                                switch (combo) {
                                    case 0:
                                        menuIcons = null;
                                        bgTitle = null;
                                        System.gc();
                                        comboCount = 0;
                                        bonusCount = 0;
                                        bannerImages = new Image[3];
                                        bannerImages[0] = loadImage("/h_6.png");
                                        bannerImages[1] = loadImage("/h_7.png");
                                        bannerImages[2] = loadImage("/h_0.png");
                                        charIndex = 0;
                                        charPos = 0;
                                        currentText = wrapText(creditLines[0], screenWidth - 25);
                                        lineCount = currentText.length;
                                        gameState = 105;
                                        break;
                                    case 1:
                                        menuIcons = null;
                                        bgTitle = null;
                                        System.gc();
                                        comboCount = 0;
                                        bonusCount = 0;
                                        // Continue restores the saved stage from panelX and the
                                        // saved score from panelY.
                                        loadStage((byte) panelX);
                                        player.lastAnim = panelY;
                                        break;
                                    case 2:
                                        // Open the download page, then save and quit.
                                        attackPower = 2;
                                        saveHiScores();
                                        try {
                                            ((MIDlet) ARPGMIDlet.instance).platformRequest(serverUrl);
                                        } catch (Exception e) {
                                        }
                                        unloadLevel(true);
                                        resetMusic();
                                        ((MIDlet) ARPGMIDlet.instance).notifyDestroyed();
                                        break;
                                    case 3:
                                        bgTitle = null;
                                        if (backgroundImage == null) {
                                            backgroundImage = loadImage("/red.png");
                                        }
                                        currentText = wrapText(storyLines[0], screenWidth - 25);
                                        cooldown = 45;
                                        gameState = 3;
                                        menuIndex = 3;
                                        break;
                                    case 4:
                                        bgTitle = null;
                                        if (backgroundImage == null) {
                                            backgroundImage = loadImage("/red.png");
                                        }
                                        gameState = 103;
                                        break;
                                    case 5:
                                        bgTitle = null;
                                        if (backgroundImage == null) {
                                            backgroundImage = loadImage("/red.png");
                                        }
                                        bannerImages = new Image[1];
                                        gameState = 40;
                                        break;
                                    case 6:
                                        bgTitle = null;
                                        if (backgroundImage == null) {
                                            backgroundImage = loadImage("/red.png");
                                        }
                                        currentText = wrapText(storyLines[1], screenWidth - 25);
                                        cooldown = 35;
                                        gameState = 44;
                                        break;
                                    case 7:
                                        gameState = 81;
                                        break;
                                }
                            } else {
                                switch (key) {
                                    case -2:
                                    case -4:
                                        if (combo < menuIcons.length - 1) {
                                            combo++;
                                        } else {
                                            combo = 0;
                                        }
                                        // The continue entry is skipped when there is no saved stage.
                                        if (combo == 1) {
                                            if (panelX != 0) {
                                                combo = 1;
                                            } else {
                                                combo = 2;
                                            }
                                        }
                                        break;
                                    case -1:
                                    case -3:
                                        if (combo > 0) {
                                            combo--;
                                        } else {
                                            combo = menuIcons.length - 1;
                                        }
                                        if (combo == 1) {
                                            if (panelX != 0) {
                                                combo = 1;
                                            } else {
                                                combo = 0;
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                        break;
                    case 3:
                    case 44:
                        if (lastKey == -7) {
                            currentText = null;
                            backgroundImage = null;
                            System.gc();
                            gameState = 2;
                            break;
                        }
                        if (lastKey == -2 || lastKey == 56) {
                            downKeyHeld = true;
                        } else if (lastKey == -1 || lastKey == 50) {
                            downHeld = true;
                        }
                        break;
                    case 6:
                        // Keys during the fight only set flags; the update below acts on them.
                        switch (lastKey) {
                            case -7:
                                resetMusic();
                                afterState = 6;
                                gameState = 110;
                                break;
                            case -6:
                                menuIcons = new Image[4];
                                menuIcons[0] = loadImage("/menu6.png");
                                menuIcons[1] = loadImage("/menu2.png");
                                menuIcons[2] = loadImage("/menu1.png");
                                menuIcons[3] = loadImage("/menu7.png");
                                combo = 0;
                                gameState = 11;
                                animTick4 = 0;
                                globalTick = 0;
                                break;
                            case -5:
                            case 53:
                                actionPressed = true;
                                break;
                            case -4:
                            case 54:
                                isGameOver = true;
                                break;
                            case -3:
                            case 52:
                                isPaused = true;
                                break;
                            case -2:
                            case 56:
                                downKeyHeld = true;
                                break;
                            case -1:
                            case 50:
                                downHeld = true;
                                break;
                            case 42:
                                attackRequested = true;
                                break;
                            case 48:
                                exiting = true;
                                break;
                            case 49:
                                downAction = true;
                                break;
                            case 51:
                                fullScreen = true;
                                break;
                        }
                        break;
                    case 8:
                        if (normalizeKeyCode(lastKey) == -5) {
                            if (lineCount > 1) {
                                lineCount--;
                            } else {
                                lineCount = 1;
                                charIndex++;
                                charPos = 0;
                                if (charIndex < helpLines.length) {
                                    currentText = wrapText(helpLines[charIndex], screenWidth - 25);
                                    lineCount = currentText.length;
                                } else {
                                    charIndex = 0;
                                    gameState = 6;
                                }
                            }
                        } else if (lastKey == -7) {
                            gameState = 6;
                        }
                        break;
                    case 11:
                        switch (normalizeKeyCode(lastKey)) {
                            case -7:
                                combo = 0;
                                gameState = 6;
                                break;
                            case -5:
                                switch (combo) {
                                    case 0:
                                        combo = 0;
                                        gameState = 6;
                                        break;
                                    case 1:
                                        // musicMode toggles between 0 and 1. Any other value would
                                        // end up outside that pair.
                                        musicMode = (byte) (1 - musicMode);
                                        if (musicMode == 0) {
                                            resetMusic();
                                        } else if (musicMode == 1) {
                                            restartMusic(0);
                                        }
                                        break;
                                    case 2:
                                        currentText = wrapText(storyLines[0], screenWidth - 25);
                                        cooldown = 2;
                                        gameState = 104;
                                        break;
                                    case 3:
                                        gameState = 107;
                                        break;
                                }
                                break;
                            case -2:
                                combo++;
                                if (combo > 3) {
                                    combo = 0;
                                }
                                animTick4 = 0;
                                break;
                            case -1:
                                combo--;
                                if (combo < 0) {
                                    combo = 3;
                                }
                                animTick4 = 0;
                                break;
                        }
                        break;
                    case 40:
                        // High-score name entry: left/right pick a letter, select stores it
                        // in the next of the three slots.
                        if (normalizeKeyCode(lastKey) == -5) {
                            if (enteringName) {
                                if (!firstLetterSet) {
                                    firstLetterSet = true;
                                    // The three selects fill letters 0, 1 and 2 of the current
                                    // row. Only after the third does select leave name entry, and
                                    // back only saves once entry is over.
                                    highScoreData[0][cursorRow] = pressTicks;
                                } else if (!confirmOpen) {
                                    confirmOpen = true;
                                    highScoreData[1][cursorRow] = pressTicks;
                                } else if (!hasSelection) {
                                    hasSelection = true;
                                    highScoreData[2][cursorRow] = pressTicks;
                                    enteringName = false;
                                }
                                pressTicks = 0;
                            } else {
                                loadMenu();
                                backgroundImage = null;
                            }
                        } else if (lastKey == -7) {
                            if (!enteringName) {
                                saveHiScores();
                                backgroundImage = null;
                                loadMenu();
                            }
                        } else if (normalizeKeyCode(lastKey) == -3) {
                            if (enteringName) {
                                // The letter index wraps around within 0 to 25, matching the 26
                                // letters of alphabet.
                                if (pressTicks == 0) {
                                    pressTicks = 25;
                                } else {
                                    pressTicks--;
                                }
                            }
                        } else if (normalizeKeyCode(lastKey) == -4 && enteringName) {
                            if (pressTicks == 25) {
                                pressTicks = 0;
                            } else {
                                pressTicks++;
                            }
                        }
                        break;
                    case 81:
                        if (normalizeKeyCode(lastKey) == -5) {
                            gameState = 82;
                        }
                        if (normalizeKeyCode(lastKey) == -7) {
                            backImage = null;
                            gameState = 2;
                        }
                        break;
                    case 82:
                        if (normalizeKeyCode(lastKey) == -5) {
                            // Open the download page, then save and quit.
                            attackPower = 2;
                            saveHiScores();
                            try {
                                ((MIDlet) ARPGMIDlet.instance).platformRequest(serverUrl);
                            } catch (Exception e) {
                            }
                            unloadLevel(true);
                            resetMusic();
                            ((MIDlet) ARPGMIDlet.instance).notifyDestroyed();
                        }
                        if (normalizeKeyCode(lastKey) == -7) {
                            saveHiScores();
                            unloadLevel(true);
                            resetMusic();
                            ((MIDlet) ARPGMIDlet.instance).notifyDestroyed();
                        }
                        break;
                    case 88:
                        if (normalizeKeyCode(lastKey) == -5) {
                            // Saving adds the parked score back before storing the stage and
                            // score. Declining only reloads the stage, and the parked score is not
                            // added back.
                            player.lastAnim += cameraY2;
                            panelX = stageNumber;
                            panelY = player.lastAnim;
                            saveLevel();
                            loadStage(stageNumber);
                        }
                        if (normalizeKeyCode(lastKey) == -7) {
                            loadStage(stageNumber);
                        }
                        break;
                    case 102:
                        if (normalizeKeyCode(lastKey) == -5) {
                            musicMode = 1 - musicMode;
                            if (musicMode == 0) {
                                resetMusic();
                            } else {
                                restartMusic(0);
                            }
                        } else if (lastKey == -7) {
                            backgroundImage = null;
                            if (menuIndex == 101) {
                                loadTitle();
                            } else if (menuIndex == 2) {
                                gameState = 2;
                            }
                        }
                        break;
                    case 103:
                        if (normalizeKeyCode(lastKey) == -5) {
                            musicMode = 1 - musicMode;
                            if (musicMode == 0) {
                                resetMusic();
                            } else if (musicMode == 1) {
                                restartMusic(0);
                            }
                        } else if (normalizeKeyCode(lastKey) == -7) {
                            gameState = 2;
                            backgroundImage = null;
                        }
                        break;
                    case 104:
                        if (lastKey == -7) {
                            gameState = 11;
                        } else if (lastKey == -2 || lastKey == 56) {
                            downKeyHeld = true;
                        } else if (lastKey == -1 || lastKey == 50) {
                            downHeld = true;
                        }
                        break;
                    case 105:
                        if (normalizeKeyCode(lastKey) == -5) {
                            if (lineCount > 1) {
                                lineCount--;
                            } else {
                                lineCount = 1;
                                charIndex++;
                                charPos = 0;
                                // After the last credit page the first stage starts. Select first
                                // moves through the wrapped lines of the current page.
                                if (charIndex < creditLines.length) {
                                    currentText = wrapText(creditLines[charIndex], screenWidth - 25);
                                    lineCount = currentText.length;
                                } else {
                                    charIndex = 0;
                                    fadeOut = null;
                                    loadStage((byte) 0);
                                }
                            }
                        } else if (lastKey == -7) {
                            fadeOut = null;
                            backgroundImage = null;
                            loadStage((byte) 0);
                        }
                        break;
                    case 106:
                        if (normalizeKeyCode(lastKey) == -5) {
                            player.jumpTimer = 0;
                            shakeTimer = 0;
                            animFrame2 = 0;
                            backgroundImage = null;
                            player.baseWidth = player.attackRange;
                            player.hitboxX = player.hitboxY;
                            // Clearing a stage restores full health and energy. Without the bonus
                            // unlock it goes to the save prompt; with it, the ending text scrolls
                            // from the bottom of the screen.
                            if (!bonusUnlocked) {
                                gameState = 88;
                            } else {
                                currentText = wrapText(storyLines[2], screenWidth - 10);
                                cooldown = screenHeight;
                                player.lastAnim += cameraY2;
                                gameState = 109;
                            }
                        }
                        break;
                    case 107:
                        if (normalizeKeyCode(lastKey) == -5) {
                            unloadLevel(true);
                            initYPositions();
                            loadMenu();
                        } else if (normalizeKeyCode(lastKey) == -7) {
                            gameState = 11;
                        }
                        break;
                    case 108:
                        if (normalizeKeyCode(lastKey) == -5) {
                            gameState = 2;
                        } else if (normalizeKeyCode(lastKey) == -7) {
                            saveHiScores();
                            unloadLevel(true);
                            ARPGMIDlet.exitGame();
                        }
                        break;
                    case 109:
                        if (normalizeKeyCode(lastKey) == -7) {
                            recordScore();
                            backgroundImage = null;
                            if (enteringName) {
                                bannerImages = new Image[1];
                                gameState = 40;
                            } else {
                                backgroundImage = null;
                                loadMenu();
                            }
                        } else if (lastKey == -2 || lastKey == 56) {
                            downKeyHeld = true;
                        }
                        break;
                    case 110:
                        if (lastKey == -7) {
                            // Resuming returns to the state stored in afterState when the pause
                            // began and restarts the music from the start.
                            gameState = afterState;
                            backgroundImage = null;
                            restartMusic(0);
                        }
                        break;
                    default:
                        break;
                }
                attacking = false;
            }
            switch (gameState) {
                case 1:
                    // After the first splash has shown for more than 160 ticks it is dropped and
                    // the second splash state takes over.
                    if (animTick > 160) {
                        gameState = 101;
                        splashImage = null;
                        animTick = 0;
                        System.gc();
                    }
                    break;
                case 4:
                    if (globalTick > 30) {
                        // This state runs a scripted walk for the player to a column chosen from
                        // the state of particle 2, and only after 30 ticks have passed.
                        if (particles[2].state == 0) {
                            pursue(player, 42, 14, 1);
                        } else if (particles[2].state == 1) {
                            pursue(player, 53, 15, 1);
                        } else if (particles[2].state == 3 || particles[2].state == 4) {
                            pursue(player, 42, 15, 1);
                        } else if (particles[2].state == 5) {
                            pursue(player, 53, 15, 1);
                        } else if (particles[2].state == 7) {
                            pursue(player, 64, 15, 1);
                        } else if (particles[2].state == 8) {
                            pursue(player, 31, 15, 1);
                        }
                    }
                    break;
                case 6:
                case 30:
                    if (!debugMode) {
                        if (globalTick % 31 == 0) {
                            player.hitboxX += 4;
                        }
                        // Test every live effect against every visible actor: shots deal damage,
                        // pickups touched by the player while pressing action are collected.
                        for (int i = 0; i < spriteCount; i++) {
                            if (actors[i].hidden) {
                                continue;
                            }
                            // The nested loops cover every live effect against every visible
                            // actor, so the work per tick is the number of visible actors times
                            // the number of effects.
                            for (int j = 0; j < effectCount; j++) {
                                if (effects[j] == null) {
                                    continue;
                                }
                                Effect arena = effects[j];
                                Actor enemy = actors[i];
                                Effect effect = arena;
                                if (!effect.finished) {
                                    partLoop:
                                    for (int k = 0; k < effect.parts.length; k++) {
                                        int ax = effect.parts[k].x;
                                        int ay = effect.parts[k].y;
                                        if (effect.type < 10) {
                                            int dmg;
                                            // Effect types 3 and 4 hit any active actor, including
                                            // the one that spawned them, and ignore depth. Other
                                            // shots below 10 skip their own source and need the
                                            // actor's offsetY within 10 of the shot's row,
                                            // measured 10 pixels up.
                                            if (effect.sourceId != enemy.spriteIndex && (effect.type != 4
                                                    && effect.type != 3
                                                    && (enemy.containsPoint(ax + effect.width / 2, ay)
                                                    || enemy.containsPoint(ax, ay + effect.height / 2)
                                                    || enemy.containsPoint(ax + effect.width, ay + effect.height / 2)
                                                    || enemy.containsPoint(ax + effect.width / 2, ay + effect.height)
                                                    || enemy.containsPoint(ax + effect.width / 2, ay + effect.height / 2))
                                                    && Math.abs(ay - 10 - enemy.offsetY) < 10 && enemy.active
                                                    || (effect.type == 4 || effect.type == 3)
                                                    && (enemy.containsPoint(ax + effect.width / 2, ay)
                                                    || enemy.containsPoint(ax, ay + effect.height / 2)
                                                    || enemy.containsPoint(ax + effect.width, ay + effect.height / 2)
                                                    || enemy.containsPoint(ax + effect.width / 2, ay + effect.height)
                                                    || enemy.containsPoint(ax + effect.width / 2, ay + effect.height / 2))
                                                    && enemy.active)) {
                                                // Armour is subtracted from the effect's damage.
                                                // When armour absorbs it all, a random hit of 11 to
                                                // 20 is dealt instead; the unsigned shift keeps
                                                // nextInt non-negative before the modulo.
                                                if ((dmg = effect.damage - enemy.maxHeight) <= 0) {
                                                    dmg = ((random.nextInt() >>> 1) % 10 + 11);
                                                }
                                                enemy.baseWidth -= dmg;
                                                // Types 3 and 4 deal 10 extra damage on top of the
                                                // rolled amount.
                                                if (effect.type == 3 || effect.type == 4) {
                                                    enemy.baseWidth -= 10;
                                                }
                                                if (enemy.baseWidth > 0) {
                                                    switch (enemy.kind) {
                                                        case 1:
                                                        case 2:
                                                        case 7:
                                                            // The hit is given back and the part loop is left
                                                            // when the actor is already in animation 6, 7 or 8.
                                                            // A part can therefore not stack damage on an actor
                                                            // that is mid-reaction.
                                                            if (enemy.animIndex != 6 && enemy.animIndex != 7 && enemy.animIndex != 8) {
                                                                enemy.setAnimation(7);
                                                            } else {
                                                                // Already hit or dying: the damage does not count.
                                                                enemy.baseWidth += dmg;
                                                                break partLoop;
                                                            }
                                                            break;
                                                    }
                                                } else {
                                                    switch (enemy.kind) {
                                                        case 1:
                                                        case 2:
                                                        case 7:
                                                        case 8:
                                                        case 9:
                                                            if (enemy.animIndex != 6 && enemy.animIndex != 7 && enemy.animIndex != 8) {
                                                                enemy.setAnimation(8);
                                                                // Kinds 7, 8 and 9 call resetStage on the killing
                                                                // hit. The later baseWidth check calls it again on
                                                                // every tick while the actor stays at zero health.
                                                                if (enemy.kind == 7 || enemy.kind == 8 || enemy.kind == 9) {
                                                                    resetStage(enemy.kind);
                                                                }
                                                            } else {
                                                                enemy.baseWidth += dmg;
                                                                break partLoop;
                                                            }
                                                            break;
                                                    }
                                                }
                                                // Parts of types 3 and 4 are not marked done, so one
                                                // part can keep hitting further actors. Other shots
                                                // are used up by their first hit.
                                                if (effect.type != 4 && effect.type != 3) {
                                                    effect.parts[k].done = true;
                                                }
                                                lastHitId = enemy.spriteIndex;
                                                break;
                                            }
                                        } else if (effect.type < 20
                                                && enemy.spriteIndex == 0
                                                && (enemy.containsPoint(ax + effect.width / 2, ay)
                                                        || enemy.containsPoint(ax + effect.width, ay + effect.height / 2)
                                                        || enemy.containsPoint(ax + effect.width / 2, ay + effect.height)
                                                        || enemy.containsPoint(ax + effect.width / 2, ay + effect.height / 2))
                                                && actionPressed && player.animIndex == 0) {
                                            if (enemy.baseWidth > 0) {
                                                enemy.setAnimation(12);
                                            }
                                            // Types 10, 11 and 12 select ammo type 0, 1 or 2 in
                                            // hitboxSpan. Picking up the same type again while
                                            // ammo is left adds 3; a different type replaces the
                                            // ammo with 3 of the new type.
                                            if (effect.type == 10) {
                                                if (player.hitboxSpan == 0 && player.hitboxOffset > 0) {
                                                    player.hitboxOffset += 3;
                                                } else {
                                                    player.hitboxOffset = 3;
                                                    player.hitboxSpan = 0;
                                                }
                                            } else if (effect.type == 11) {
                                                if (player.hitboxSpan == 1 && player.hitboxOffset > 0) {
                                                    player.hitboxOffset += 3;
                                                } else {
                                                    player.hitboxOffset = 3;
                                                    player.hitboxSpan = 1;
                                                }
                                            } else if (effect.type == 12) {
                                                if (player.hitboxSpan == 2 && player.hitboxOffset > 0) {
                                                    player.hitboxOffset += 3;
                                                } else {
                                                    player.hitboxOffset = 3;
                                                    player.hitboxSpan = 2;
                                                }
                                            } else if (effect.type == 13) {
                                                // The health pickup adds 30 and is capped at
                                                // attackRange. When hitboxX is already at or above
                                                // hitboxY, bonusLevel is set to -1 first.
                                                int hpBar = 30;
                                                if (player.hitboxX >= player.hitboxY) {
                                                    bonusLevel = -1;
                                                }
                                                player.baseWidth += hpBar;
                                                if (player.baseWidth >= player.attackRange) {
                                                    player.baseWidth = player.attackRange;
                                                }
                                            } else if (effect.type == 14) {
                                                int spriteBar = 50;
                                                if (player.hitboxX >= player.hitboxY) {
                                                    bonusLevel = -1;
                                                }
                                                // The energy pickup adds 50 and is capped at
                                                // hitboxY. For example, with hitboxX at 80 and
                                                // hitboxY at 100, the result is 100, not 130.
                                                player.hitboxX += spriteBar;
                                                if (player.hitboxX > player.hitboxY) {
                                                    player.hitboxX = player.hitboxY;
                                                }
                                            } else if (effect.type == 15) {
                                                player.lastAnim += 500;
                                                bonusLevel = -1;
                                                player.jumpTimer++;
                                            }
                                            effect.parts[k].done = true;
                                            break;
                                        }
                                    }
                                }
                                // This check runs once per effect slot for the actor. The
                                // animIndex test lets the kill count, the +100 score and the combo
                                // timer fire only once per death.
                                if (actors[i].baseWidth <= 0) {
                                    if (actors[i].animIndex != 8) {
                                        actors[i].setAnimation(8);
                                        comboCount++;
                                        bonusCount++;
                                        // Each kill lengthens the combo window. After three kills
                                        // comboTimer is set to 54, and the combo then ends once
                                        // comboTimer passes (3+1)*18 = 72, giving 18 ticks of
                                        // grace.
                                        comboTimer = bonusCount * 18;
                                        lastHitId = actors[i].spriteIndex;
                                        player.lastAnim += 100;
                                        actors[i].locked = false;
                                    }
                                    if (actors[i].kind == 7 || actors[i].kind == 8 || actors[i].kind == 9) {
                                        resetStage(actors[i].kind);
                                    }
                                }
                            }
                        }
                        // Player control from the key flags.
                        if (player.baseWidth > 0) {
                            // Only one movement or action flag is handled per tick, in this fixed
                            // order. A flag further down waits until the flags above it are
                            // cleared.
                            if (downHeld) {
                                if (player.animIndex == 2) {
                                    handleMove(1);
                                } else if (player.animIndex == 0) {
                                    player.setAnimation(2);
                                }
                                player.state = 1;
                                if (player.animIndex != 2) {
                                    downHeld = false;
                                    // Animations 13 and 14 are left to run out themselves, so
                                    // interrupting movement does not mark them finished.
                                    if (player.animIndex != 13 && player.animIndex != 14) {
                                        player.animFinished = true;
                                    }
                                }
                            } else if (isGameOver) {
                                if (player.facing < 0 && (player.animIndex == 0 || player.animIndex == 2)) {
                                    player.flip();
                                } else if (player.animIndex == 0) {
                                    player.setAnimation(2);
                                } else if (player.animIndex == 2 || player.animIndex == 3) {
                                    handleMove(4);
                                }
                                if (rightTapped) {
                                    rightTapped = false;
                                    player.setAnimation(3);
                                } else if (player.animIndex == 3 && player.facing > 0) {
                                    handleMove(4);
                                }
                                player.state = 4;
                                if (player.animIndex != 2 && player.animIndex != 3) {
                                    isGameOver = false;
                                    if (player.animIndex != 13 && player.animIndex != 14) {
                                        player.animFinished = true;
                                    }
                                } else if (player.animIndex == 3 && player.facing < 0) {
                                    isGameOver = false;
                                    if (player.animIndex != 13 && player.animIndex != 14) {
                                        player.animFinished = true;
                                    }
                                }
                            } else if (isPaused) {
                                if (player.facing > 0 && (player.animIndex == 0 || player.animIndex == 2)) {
                                    player.flip();
                                } else if (player.animIndex == 0) {
                                    player.setAnimation(2);
                                } else if (player.animIndex == 2 || player.animIndex == 3) {
                                    handleMove(3);
                                }
                                if (comboReady) {
                                    comboReady = false;
                                    player.setAnimation(3);
                                } else if (player.animIndex == 3 && player.facing < 0) {
                                    handleMove(3);
                                }
                                player.state = 3;
                                if (player.animIndex != 2 && player.animIndex != 3) {
                                    isPaused = false;
                                    if (player.animIndex != 13 && player.animIndex != 14) {
                                        player.animFinished = true;
                                    }
                                } else if (player.animIndex == 3 && player.facing > 0) {
                                    isPaused = false;
                                    if (player.animIndex != 13 && player.animIndex != 14) {
                                        player.animFinished = true;
                                    }
                                }
                            } else if (downKeyHeld) {
                                if (player.animIndex == 2) {
                                    handleMove(2);
                                } else if (player.animIndex == 0) {
                                    player.setAnimation(2);
                                }
                                if (player.animIndex != 2) {
                                    downKeyHeld = false;
                                    if (player.animIndex != 13 && player.animIndex != 14) {
                                        player.animFinished = true;
                                    }
                                }
                                player.state = 2;
                            } else if (downAction) {
                                downAction = false;
                                if (player.facing > 0) {
                                    player.flip();
                                }
                                if (player.animIndex == 0) {
                                    player.setAnimation(5);
                                }
                            } else if (fullScreen) {
                                fullScreen = false;
                                if (player.facing < 0) {
                                    player.flip();
                                }
                                if (player.animIndex == 0) {
                                    player.setAnimation(5);
                                }
                            } else if (actionPressed) {
                                if (player.animIndex == 6) {
                                    player.setAnimation(7);
                                } else if (player.animIndex == 0) {
                                    player.setAnimation(8);
                                }
                                actionPressed = false;
                            } else if (attackRequested) {
                                if (player.animIndex == 0) {
                                    player.setAnimation(1);
                                    if (player.hitboxOffset > 0) {
                                        spawnEffect(player.hitboxSpan, player);
                                        player.hitboxOffset--;
                                    }
                                }
                            } else if (exiting) {
                                if (player.animIndex == 0) {
                                    // A full bar (hitboxX at or above hitboxY) gives the strong
                                    // attack 18. At least half the bar, via the shift by one,
                                    // gives 17. Less than half does nothing.
                                    if (player.hitboxX >= player.hitboxY) {
                                        player.setAnimation(18);
                                    } else if (player.hitboxX >= player.hitboxY >> 1) {
                                        player.setAnimation(17);
                                    }
                                }
                                exiting = false;
                            } else if (player.animFinished) {
                                // The checks run in priority order. More than 7 combo kills
                                // trigger animation 10 and set debugMode, which skips this whole
                                // update branch from then on.
                                if (comboCount > 7 && player.animIndex != 10) {
                                    debugMode = true;
                                    player.setAnimation(10);
                                    comboCount = 0;
                                } else if (comboCount > 2 && player.animIndex == 8) {
                                    player.setAnimation(9);
                                } else if (player.animIndex == 3) {
                                    player.setAnimation(11);
                                } else if (player.animIndex != 6) {
                                    // Animations 17 and 18 release their stored attack (effect 3
                                    // or 4) only when they finish. They also set debugMode, so the
                                    // fighting update stops after the release.
                                    if (player.animIndex == 17) {
                                        debugMode = true;
                                        spawnEffect(3, player);
                                    } else if (player.animIndex == 18) {
                                        debugMode = true;
                                        spawnEffect(4, player);
                                    }
                                    player.setAnimation(0);
                                    player.dirty = false;
                                }
                                // After an animation ends, state is set from facing: 1 maps to
                                // state 4, anything else to state 3.
                                player.state = player.facing == 1 ? (byte) 4 : (byte) 3;
                                player.animFinished = false;
                            }
                            if (busy) {
                                busy = false;
                                player.setAnimation(15);
                            } else if (ready) {
                                ready = false;
                                player.setAnimation(16);
                            }
                        }
                        // Idle animations after a while without action.
                        if (player.animIndex == 0 || player.animIndex == 15
                                || player.animIndex == 16) {
                            idleTicks++;
                        }
                        if (idleTicks > 110) {
                            idleTicks = 0;
                            ready = true;
                        } else if (idleTicks > 100) {
                            busy = true;
                        }
                        // The loop below updates each visible actor. updateUnit runs on even ticks
                        // only, so units act at half the frame rate.
                        loaded = false;
                        for (int i = 0; i < spriteCount; i++) {
                            if (!actors[i].hidden) {
                                handleCollision(actors[i]);
                                updateActor(actors[i]);
                                actors[i].touched = false;
                                actors[i].locked = false;
                                if (actors[i].kind > 0 && globalTick % 2 == 0) {
                                    updateUnit(actors[i]);
                                }
                            }
                        }
                        // Move the parts of every active effect; an effect with no part left is finished.
                        for (int j = 0; j < effectCount; j++) {
                            if (effects[j] == null) {
                                continue;
                            }
                            // A finished effect is freed one tick after it is marked, which leaves
                            // the collision pass above time to skip it.
                            if (effects[j].finished) {
                                effects[j] = null;
                                continue;
                            }
                            if (!effects[j].active) {
                                continue;
                            }
                            Effect arena = effects[j];
                            int liveCount = 0;
                            for (int k = 0; k < arena.parts.length; k++) {
                                if (!arena.parts[k].done) {
                                    arena.parts[k].x += arena.parts[k].dx;
                                    arena.parts[k].y += arena.parts[k].dy;
                                    // A part moves on its last tick, when age first exceeds life,
                                    // and still counts as live on that tick. The effect therefore
                                    // finishes one tick later.
                                    if (++arena.parts[k].age > arena.parts[k].life) {
                                        arena.parts[k].done = true;
                                    }
                                    liveCount++;
                                }
                            }
                            if (liveCount == 0) {
                                arena.finished = true;
                                Effect effect = arena;
                                arena.sprite = null;
                                effect.finished = true;
                                System.gc();
                            }
                        }
                        if (player.animIndex == 5 && player.frameIndex > 0 && !player.animFinished) {
                            // The view scrolls when the player is at the edge in the move
                            // direction. Otherwise the player sprite moves within the screen
                            // bounds.
                            if (isInDirection(player.facing == 1 ? 3 : 4)) {
                                if (scrollView(player.facing == 1 ? 3 : 4, 2)) {
                                    player.applyMove(player.facing == 1 ? 3 : 4);
                                } else {
                                    player.move(player.facing == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
                                }
                            } else {
                                player.move(player.facing == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
                            }
                        } else if (player.animIndex == 14 && player.frameIndex > 6) {
                            globalTick = 0;
                            cameraY2 = player.lastAnim;
                            System.out.println("tempScore = " + cameraY2);
                            gameState = 13;
                        } else if (player.animIndex == 10 && player.frameIndex > 0 && !player.animFinished) {
                            player.state = player.facing == 1 ? (byte) 3 : (byte) 4;
                            if (canMove(player)) {
                                if (isInDirection(player.facing == 1 ? 3 : 4)) {
                                    if (scrollView(player.facing == 1 ? 3 : 4, 2)) {
                                        player.applyMove(player.facing == 1 ? 3 : 4);
                                    } else {
                                        player.move(player.facing == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
                                    }
                                } else {
                                    player.move(player.facing == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
                                }
                            }
                        } else if ((player.animIndex == 14 || player.animIndex == 13)
                                && player.frameIndex > 0 && player.frameIndex < 7 && !player.animFinished) {
                            // During animations 13 and 14 the player is pushed away from the
                            // facing direction, which is the reverse of the dash in animations 5
                            // and 10.
                            if (canMove(player)) {
                                if (isInDirection(player.facing == -1 ? 3 : 4)) {
                                    if (scrollView(player.facing == -1 ? 3 : 4, 2)) {
                                        player.applyMove(player.facing == -1 ? 3 : 4);
                                    } else {
                                        player.move(player.facing == -1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
                                    }
                                } else {
                                    player.move(player.facing == -1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
                                }
                            }
                        } else if (player.animIndex == 20) {
                            handleMove(4);
                        }
                        // The combo ends when no kill followed within 18 ticks per counted kill.
                        comboTimer++;
                        // When the window runs out, the kills of the finished combo go to
                        // bonusLevel and all combo counters start over. popupX and popupY are set
                        // to -20.
                        if (comboTimer > (bonusCount + 1) * 18) {
                            bonusLevel = bonusCount;
                            comboTimer = 0;
                            comboCount = 0;
                            bonusCount = 0;
                            popupX = -20;
                            popupY = -20;
                        }
                        animTick2++;
                        if (animTick2 > 7) {
                            animFrame = 0;
                            animTick2 = 0;
                        }
                    }
                    break;
                case 9:
                    endTicks++;
                    break;
                case 46:
                    endTicks++;
                    // endTicks is incremented again right after reaching 50, so exitGame is called
                    // only once.
                    if (endTicks == 50) {
                        endTicks++;
                        ARPGMIDlet.exitGame();
                    }
                    break;
                case 101:
                    if (splashImage == null) {
                        splashImage = loadImage("/sp.png");
                    } else if (animTick > 140) {
                        backgroundImage = loadImage("/red.png");
                        menuIndex = 101;
                        gameState = 102;
                        splashImage = null;
                        System.gc();
                    }
                    break;
                default:
                    break;
            }
            repaint();
            // Waits for the paint routine to set frameDone, so the logic never runs more than one
            // frame ahead of drawing.
            while (frameDone == 0) {
                Thread.yield();
            }
            frameDone = 0;
            // Pads the frame up to frameDelay milliseconds. A frame that runs longer is not made
            // up.
            while (System.currentTimeMillis() - startTime < frameDelay) {
                Thread.yield();
            }
        }
    }

}
