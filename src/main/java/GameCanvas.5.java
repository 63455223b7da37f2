import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private String serverUrl = "http://portal.example/gamecms/go/jpgd";
    private Image backImage;
    private int counter = 0;
    private static boolean bonusUnlocked = false;
    private byte blocked;
    private static boolean loaded;
    public static Image logoImage;
    public static Image logoImage2;
    private static Image blinkIcon;
    public static Image flashImage;
    private Image backImage2;
    private Image buttonImage;
    private Image cursorImage;
    private Image overlayImage;
    private Image buttonImage2;
    private Image[] animFrames;
    private Image bgImage;
    private Image titleImage;
    private int scrollX;
    private int animFrame2;
    private int animTick3;
    private boolean busy;
    private boolean ready;
    private int idleTicks;
    private RecordStore recordStore;
    private static int scoreRecordId = 0;
    private char[] alphabet = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
            'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
            'W', 'X', 'Y', 'Z' };
    private int[] hiScores = { 500, 400, 300, 200, 100 };
    private boolean firstLetterSet;
    private boolean confirmOpen;
    private boolean hasSelection;
    private int[][] highScoreData = new int[3][5];
    private static Player bgmPlayer;
    private static boolean musicPlaying;
    private static Graphics bufferGraphics;
    private static byte gameState;
    private boolean downHeld;
    private boolean downKeyHeld;
    private boolean isPaused;
    private boolean isGameOver;
    private boolean transitioning;
    private boolean attackRequested;
    private boolean attackHeld;
    public static boolean actionPressed;
    private boolean comboReady;
    private boolean rightTapped;
    private byte animFrame;
    private byte animTick2;
    private final int[] keySeqA = { 54, 54 };
    private final int[] keySeqB = { -4, -4 };
    private final int[] keySeqC = { 52, 52 };
    private final int[] keySeqD = { -3, -3 };
    private static Font font;
    private static int frameDelay;
    static Loader loader;
    static Loader cacheLoader;
    static Image focusImage;
    private static Image[] barImages;
    private static Image[] loadImages;
    private static Image bigDigitImage;
    private static Image digitImage;
    static Image buttonUp;
    static Image buttonDown;
    private Image buffer;
    static Actor player;
    private static int spriteCount;
    private static int effectCount;
    private static int decalCount;
    private static Actor[] actors;
    private static Item[] items;
    private static Effect[] effects;
    private byte decalSerial;
    private static int cameraX;
    private static int cameraY;
    private static byte imageCount;
    private static byte imageCapacity;
    private static String[] imageKeys;
    private static Image[] cachedImages;
    public static int currentLevel;
    private static int globalTick;
    private static String[] currentText;
    private boolean attacking;
    private int lastKey;
    private static int fadeAlpha;
    private static int bgmVolume;
    public static Particle[] particles;
    private static int cursorX;
    private static int cursorY;
    static boolean debugMode;
    private int keyCode;

    /**
     * Splits text into lines no wider than maxWidth in the current font, breaking at any character
     * and at explicit newlines. An empty input still yields one empty line.
     */
    private static String[] wrapText(String str, int maxWidth) {
        int startIndex = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        // The trailing newline forces the last partial line to be flushed inside the loop, so no
        // separate tail step is needed.
        String text = str + '\n';
        for (int i = 0; i < text.length(); i++) {
            lineWidth += font.charWidth(text.charAt(i));
            // The width already includes the character at i, so a line ends just before the
            // character that reached the limit.
            if (lineWidth >= maxWidth || text.charAt(i) == '\n') {
                lines.addElement(new String(text.substring(startIndex, i)));
                // On a width break, the overflowing character starts the next line. On a newline
                // break, the increment below drops the newline itself.
                startIndex = i;
                if (text.charAt(i) == '\n') {
                    startIndex++;
                }
                lineWidth = 0;
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Record layout is 5 ints of hiScores followed by 3 x 5 ints of highScoreData, 80 bytes in
     * all. loadHiScores reads the same order.
     */
    private void saveHiScores() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i = 0; i < 5; i++) {
                dos.writeInt(hiScores[i]);
                System.out.println(hiScores[i]);
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    dos.writeInt(highScoreData[i][j]);
                }
            }
            recordStore = RecordStore.openRecordStore("HiScore", true);
            byte[] data = baos.toByteArray();
            // setRecord relies on scoreRecordId already set by loadHiScores, which ensures a
            // record exists before any save.
            if (recordStore.getNumRecords() == 0) {
                scoreRecordId = recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(scoreRecordId, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            dos.close();
            baos.close();
        } catch (Exception e) {
            // Closing again here covers failures after the store was opened, so the store is not
            // left open.
            try {
                recordStore.closeRecordStore();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Fills hiScores and highScoreData from the "HiScore" store, creating the record on first run.
     */
    private void loadHiScores() {
        byte[] data = new byte[4];
        for (int i = 0; i < 4; i++) {
            data[i] = 0;
        }
        try {
            recordStore = RecordStore.openRecordStore("HiScore", true);
            // Takes the last issued record ID as the score record, e.g. a next ID of 2 gives
            // record 1.
            if ((scoreRecordId = recordStore.getNextRecordID()) > 0) {
                scoreRecordId--;
            }
            if (recordStore.getNumRecords() != 0) {
                data = recordStore.getRecord(scoreRecordId);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < 5; i++) {
                    hiScores[i] = dis.readInt();
                    if (hiScores[i] == 0) {
                        hiScores[i] = 500;
                        return;
                    }
                    System.out.println("hiScore[" + i + "]" + hiScores[i]);
                }
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 5; j++) {
                        highScoreData[i][j] = dis.readInt();
                    }
                }
                dis.close();
                bais.close();
            } else {
                // On first run a 4-byte zero record is stored only to reserve an ID. saveHiScores
                // then overwrites it with the full data through setRecord.
                scoreRecordId = recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Switches to state 30 and puts every actor except slot 0 into animation 8. The longer
     * frameDelay of 300 slows the loop during this phase.
     */
    public static void resetStage(int type) {
        gameState = 30;
        for (int i = 1; i < spriteCount; i++) {
            if (actors[i] != null && actors[i].animIndex != 8) {
                actors[i].setAnimation(8);
            }
        }
        globalTick = 0;
        frameDelay = 300;
        if (type == 9) {
            bonusUnlocked = true;
            System.out.println("yes");
        }
    }

    /**
     * Resets per-stage state and loads the stage's images, sprites, scripts and dialogue lines for
     * the given level.
     */
    private void loadStage(byte level) {
        hasSelection = false;
        confirmOpen = false;
        firstLetterSet = false;
        bonusUnlocked = false;
        frameDelay = 70;
        scrollX = -20;
        currentLevel = 0;
        animTick3 = 0;
        animFrame2 = 0;
        buttonImage2 = loadImage("/=.png");
        animFrames = new Image[6];
        for (int i = 0; i < animFrames.length; i++) {
            animFrames[i] = loadImage("/dis" + i + ".png");
        }
        logoImage = loadImage("/slash.png");
        logoImage2 = loadImage("/slash1.png");
        titleImage = loadImage("/rightpad.png");
        blinkIcon = loadImage("/x.png");
        flashImage = loadImage("/star.png");
        // These images are static and kept across stages, so they are loaded only once.
        if (bigDigitImage == null) {
            bigDigitImage = loadImage("/number.png");
        }
        if (digitImage == null) {
            digitImage = loadImage("/number1.png");
        }
        if (bgImage == null) {
            bgImage = loadImage("/hits.png");
        }
        musicPlaying = false;
        stopMusic();
        fadeAlpha = 5;
        cursorX = 0;
        cursorY = 0;
        particles = new Particle[4];
        loadImages = new Image[2];
        for (int i = 0; i < loadImages.length; i++) {
            loadImages[i] = loadImage("/load" + i + ".png");
        }
        // Shows the loading screen before the slower pack and sprite loading below, which needs
        // loadImages to be filled just above.
        startLoading("");
        currentText = null;
        loader = new Loader("/m.pak");
        barImages = new Image[4];
        for (int i = 0; i < barImages.length; i++) {
            barImages[i] = loadImage("/hp" + i + ".png");
        }
        if (focusImage == null) {
            focusImage = loadImage("/focus.png");
        }
        loadSprites();
        // The "/m.pak" loader is only needed by loadSprites. The script loader that follows stays
        // open for later use.
        loader.close();
        cacheLoader = new Loader("/co");
        cameraY = 0;
        cameraX = 0;
        // The player survives between stages. Only its slot in actors is refilled, since
        // clearSprites empties the array.
        if (player == null) {
            player = new Actor(0, 0);
            player.initialY = 1;
            actors[spriteCount++] = player;
            player.reset();
            player.animIndex = 0;
        } else {
            actors[spriteCount++] = player;
        }
        loadScript(cacheLoader, "/var.s");
        // Runs the variable script one step per bgmVolume before the level's start script is
        // loaded.
        for (int i = 0; i < bgmVolume; i++) {
            stepScript();
        }
        if (level == 0) {
            loadScript(cacheLoader, "/start.s");
            helpLines[0] = "\u8776\u821e\uff1a\u90d1\u5927\u54e5\uff0c\u4f60\u5728\u641e\u4ec0\u4e48\u9b3c\uff0c\u6211\u662f\u8776\u82b1\u697c\u7684\u8776\u821e\u554a\uff01";
            helpLines[1] = "\u90d1\u4e07\u9e4f\uff1a\u8776\u821e\u59b9\u5b50\uff0c\u4e0d\u77e5\u9053\u53f8\u9a6c\u4e49\u7684\u624b\u4e0b\u5728\u6211\u8eab\u4e0a\u52a8\u4e86\u4ec0\u4e48\u624b\u811a\uff0c\u6211\u7684\u8eab\u4f53\u6839\u672c\u4e0d\u542c\u6211\u4f7f\u5524\u4e86\uff0c\u4f60\u2026\u2026\u4f60\u81ea\u5df1\u5c0f\u5fc3\uff0c\u5c3d\u5feb\u628a\u6211\u51fb\u5012\u5427\uff0c\u5426\u5219\u2026\u2026\u5426\u5219\u6211\u771f\u4e0d\u77e5\u9053\u4f1a\u5e72\u51fa\u4ec0\u4e48\u4e8b\u6765\u2026\u2026";
            helpLines[2] = "\u8776\u821e\uff1a\u53ef\u6076\u7684\u53f8\u9a6c\u4e49\u2026\u2026\u5514\uff0c\u90d1\u5927\u54e5\uff0c\u5bf9\u4e0d\u8d77\u4e86\uff01";
        } else if (level == 1) {
            loadScript(cacheLoader, "/start1.s");
            helpLines[0] = "\u8776\u821e\uff1a\u6bb5\u65e0\u654c\uff0c\u4f60\u8fd9\u7b28\u725b\uff0c\u96be\u9053\u4f60\u73b0\u5728\u8fd8\u6ca1\u770b\u6e05\u695a\u53f8\u9a6c\u4e49\u7684\u771f\u9762\u76ee\u4e48\uff1f\u4ed6\u80fd\u5728\u90d1\u5927\u54e5\u8eab\u4e0a\u52a8\u90a3\u79cd\u624b\u811a\uff0c\u8fd9\u6837\u7684\u4eba\u4f1a\u662f\u597d\u4eba\u4e48\uff1f";
            helpLines[1] = "\u6bb5\u65e0\u654c\uff1a\u53ef\u6076\uff0c\u5927\u4eba\u662f\u4e0d\u4f1a\u8fd9\u4e48\u5bf9\u6211\u7684\uff0c\u6211\u2026\u2026\u6211\u4e00\u5b9a\u4f1a\u8a93\u6b7b\u6548\u5fe0\u523a\u53f2\u5927\u4eba\u7684\u3002";
            helpLines[2] = "\u8776\u821e\uff1a\u4f60\u8fd8\u771f\u662f\u65e0\u53ef\u6551\u836f\u4e86\uff0c\u4e5f\u7f62\uff0c\u80fd\u5bf9\u4eba\u5c3d\u5fe0\u5230\u5e95\uff0c\u5012\u4e5f\u7b97\u662f\u6761\u597d\u6c49\uff0c\u5c31\u8ba9\u4f60\u597d\u597d\u4f11\u606f\u4e00\u4e0b\u5427\u3002";
        } else if (level == 2) {
            loadScript(cacheLoader, "/start2.s");
            helpLines[0] = "\u8776\u821e\uff1a\u53f8\u9a6c\u4e49\uff0c\u73b0\u5728\u4f60\u6ca1\u4e86\u6bb5\u65e0\u654c\uff0c\u6ca1\u4e86\u624b\u4e0b\u7684\u58eb\u5175\uff0c\u6211\u770b\u4f60\u8fd8\u6709\u4ec0\u4e48\u672c\u4e8b\uff01";
            helpLines[1] = "\u53f8\u9a6c\u4e49\uff1a\u5c0f\u4e2b\u5934\uff0c\u83ab\u975e\u4f60\u4ee5\u4e3a\u672c\u5927\u4eba\u80fd\u6709\u5982\u4eca\u7684\u5730\u4f4d\uff0c\u5168\u662f\u4f9d\u9760\u6bb5\u65e0\u654c\u90a3\u83bd\u592b\u4e48\uff1f\u5b9e\u8bdd\u544a\u8bc9\u4f60\uff0c\u6211\u624d\u662f\u519b\u4e2d\u7b2c\u4e00\u9ad8\u624b\uff0c\u6765\u5427\uff0c\u8ba9\u672c\u5927\u4eba\u6765\u597d\u597d\u201c\u62db\u547c\u201d\u4f60\u5427\u3002";
            helpLines[2] = "\u8776\u821e\uff1a\u6015\u4f60\u4e0d\u6210\uff1f\u65e2\u7136\u6562\u6765\uff0c\u5c31\u6ca1\u6307\u671b\u80fd\u8f7b\u677e\u4e86\u4e8b\uff0c\u6765\u5427\uff0c\u8ba9\u6211\u770b\u770b\u4f60\u8fd9\u201c\u7b2c\u4e00\u9ad8\u624b\u201d\u6709\u4f55\u672c\u4e8b\u3002";
        }
        // blocked stores the level shifted by one.
        blocked = (byte) (level + 1);
        restartMusic(0);
        transitioning = false;
    }

    /**
     * Drops actor and cached-image references before System.gc so the memory can be reclaimed. The
     * cache is then recreated empty at imageCapacity.
     */
    private static void clearSprites() {
        for (int i = 0; i < spriteCount; i++) {
            actors[i] = null;
        }
        if (buttonUp != null) {
            buttonUp = null;
        }
        if (buttonDown != null) {
            buttonDown = null;
        }
        spriteCount = 0;
        imageKeys = null;
        cachedImages = null;
        System.gc();
        imageKeys = new String[imageCapacity];
        cachedImages = new Image[imageCapacity];
        imageCount = 0;
    }

    /**
     * Returns the image for path from the cache, loading it on a miss. A miss takes a freed slot
     * if there is one, otherwise it appends and grows imageCount. Appending assumes imageCount is
     * below imageCapacity.
     */
    public static Image getCachedImage(Loader loader, String path) {
        int foundIndex = -1;
        for (int i = 0; i < imageCount; i++) {
            if (path.compareTo(imageKeys[i]) == 0) {
                foundIndex = i;
                break;
            }
        }
        if (foundIndex == -1) {
            // Reuse a freed slot if one exists, otherwise append
            int emptyIndex = -1;
            for (int i = 0; i < imageCount; i++) {
                if (imageKeys[i] == "") {
                    emptyIndex = i;
                }
            }
            int slot = imageCount;
            if (emptyIndex != -1) {
                slot = emptyIndex;
            }
            imageKeys[slot] = path;
            cachedImages[slot] = loadImage(path);
            if (emptyIndex == -1) {
                imageCount++;
                return cachedImages[imageCount - 1];
            } else {
                return cachedImages[slot];
            }
        } else {
            return cachedImages[foundIndex];
        }
    }

    private void clearEffects() {
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
        decalCount = 0;
        decalSerial = 0;
        effectCount = 0;
        buffer = null;
        System.gc();
    }

    // Maps keypad digits and soft keys onto direction/fire codes
    private static int normalizeKeyCode(int keyCode) {
        int gameCode;
        switch (keyCode) {
            case -7:
                gameCode = -7;
                break;
            case -6:
            case -5:
            case 53:
                gameCode = -5;
                break;
            case -4:
            case 54:
                gameCode = -4;
                break;
            case -3:
            case 52:
                gameCode = -3;
                break;
            case -2:
            case 56:
                gameCode = -2;
                break;
            case -1:
            case 50:
                gameCode = -1;
                break;
            default:
                gameCode = -1;
                break;
        }
        return gameCode;
    }

    // Unifies device key codes: game actions, soft keys and QWERTY letters mapped to keypad digits
    private int mapKey(int keyCode) {
        // Codes are made positive first, so the negative soft key codes match the 5/6/7 and
        // 20/21/22 cases below. getGameAction still receives the raw code.
        this.keyCode = Math.abs(keyCode);
        int originalCode = this.keyCode;
        try {
            // Game actions UP, LEFT, RIGHT and DOWN become the direction codes -1, -3, -4 and -2.
            // Devices that reject the code throw, and the catch keeps the plain value.
            switch (getGameAction(keyCode)) {
                case 1:
                    this.keyCode = -1;
                    break;
                case 2:
                    this.keyCode = -3;
                    break;
                case 5:
                    this.keyCode = -4;
                    break;
                case 6:
                    this.keyCode = -2;
                    break;
            }
        } catch (Exception e) {
        }
        switch (this.keyCode) {
            case 5:
            case 8:
            case 20:
                this.keyCode = -5;
                break;
            case 6:
            case 21:
                this.keyCode = -6;
                break;
            case 7:
            case 22:
                this.keyCode = -7;
        }
        // Runs last on the unmapped code, so a keypad digit or its letter equivalent always ends
        // up as the digit code, e.g. 104 gives 54, overriding any game-action result.
        switch (originalCode) {
            case 35:
            case 106:
                this.keyCode = 35;
                break;
            case 42:
            case 117:
                this.keyCode = 42;
                break;
            case 48:
            case 109:
                this.keyCode = 48;
                break;
            case 49:
            case 114:
                this.keyCode = 49;
                break;
            case 50:
            case 116:
                this.keyCode = 50;
                break;
            case 51:
            case 121:
                this.keyCode = 51;
                break;
            case 52:
            case 102:
                this.keyCode = 52;
                break;
            case 53:
            case 103:
                this.keyCode = 53;
                break;
            case 54:
            case 104:
                this.keyCode = 54;
                break;
            case 55:
            case 118:
                this.keyCode = 55;
                break;
            case 56:
            case 98:
                this.keyCode = 56;
                break;
            case 57:
            case 110:
                this.keyCode = 57;
        }
        return this.keyCode;
    }

    public final void keyPressed(int keyCode) {
        int mapped = mapKey(keyCode);
        if (transitioning || debugMode) {
            return;
        }
        attacking = true;
        // -11 is treated as the same key as -7.
        lastKey = mapped == -11 ? -7 : mapped;
        idleTicks = 0;
        // In state 5 any key goes straight to the menu and does not count as an attack press.
        if (gameState == 5) {
            attacking = false;
            loadMenu();
        }
    }

    /**
     * digitImage is one horizontal strip of equal cells: 0-9, then '/' at 10 and '%' at 11. Each
     * character clips to its own cell and shifts the strip left. For "42" with gap 8, the '2' cell
     * is x+8 and the strip is drawn at x+8-16, showing glyph 2.
     */
    private static void drawDigits(Graphics g, String text, Image digitImage, int x, int y, int gap) {
        int height = digitImage.getHeight();
        for (int i = 0; i < text.length(); i++) {
            int digit;
            if (text.charAt(i) == '/') {
                digit = 10;
            } else if (text.charAt(i) == '%') {
                digit = 11;
            } else {
                digit = text.charAt(i) - 48;
            }
            g.setClip(x + i * gap, y, gap, height);
            g.drawImage(digitImage, x + (i - digit) * gap, y, 0);
        }
    }

    /**
     * Every release clears all held-input flags, so a press only lasts until any key is released.
     */
    protected final void keyReleased(int keyCode) {
        int mapped = mapKey(keyCode);
        attacking = false;
        actionPressed = false;
        attackHeld = false;
        attackRequested = false;
        downKeyHeld = false;
        isGameOver = false;
        isPaused = false;
        downHeld = false;
        // Detect a double tap of right or of left
        if (keySeqA[animFrame] == mapped || keySeqB[animFrame] == mapped) {
            animFrame++;
            if (animFrame > 1) {
                rightTapped = true;
                animFrame = 0;
            }
        } else if (keySeqC[animFrame] == mapped || keySeqD[animFrame] == mapped) {
            animFrame++;
            if (animFrame > 1) {
                comboReady = true;
                animFrame = 0;
            }
        } else {
            animFrame = 0;
        }
        // Restarts the tap timer on every release.
        animTick2 = 0;
    }
}
