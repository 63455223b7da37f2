/*
 * Runs a J2ME side-scrolling fighting game on one Canvas, driven by its own thread. run repeats a
 * single frame: stepScript executes one script line, the pending key is handled for the current
 * gameState, that state's update runs, then the loop repaints and waits until paint sets painted
 * and frameDelay has passed. Nearly all game data is static and shared: the actors, effects and
 * items arrays, the camera, the map buffers, and the script lines and variables. Text scripts read
 * through Loader set up each area by dispatching commands in executeCommand. The "level" and
 * "HiScore" record stores keep the saved stage, the score and the ranking.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画布类
 */
public final class GameCanvas extends Canvas implements Runnable{
    // 服务器请求地址
    private String serverUrl = "http://portal.example/gamecms/go/jpgd";
    /**
     * Optional picture for the exit screens 80, 82 and 84. Paint loads it on first use and draws
     * nothing when loading fails. State 81 drops it when the player backs out to the main menu.
     */
    private Image exitImage;
    /**
     * Number of passes made by the four-argument wrapText in its last call, which equals the
     * number of lines it produced. It is reset to 0 at the start of each call.
     */
    private static int wrapLineCount;
    private int counter=0;
    /**
     * Four dialogue portraits, loaded from /s0.png to /s3.png in the constructor. Paint states 8
     * and 105 pick one by dialogueIndex, and state 8 also uses stageNumber. A failed load leaves a
     * null slot.
     */
    private Image[] speakerImages;
    /**
     * Set by startStageClear when the defeated actor is kind 9, and cleared by loadStage. After
     * the stage results (state 106) it sends the player to the ending text (109) instead of the
     * save prompt (88).
     */
    private static boolean finalBossKilled ;
    /**
     * Horizontal positions of the pause menu highlight, one per entry. initMenuSlideX starts them
     * past the right edge. Paint state 11 moves the first four left by 10 each frame until they
     * reach 70 or less.
     */
    private int[]menuSlideX;
    /**
     * One more than the level passed to loadStage, so it is 1 to 3 for levels 0 to 2. State 88
     * saves it and calls loadStage(stageNumber), which therefore starts the following level. State
     * 8 also uses it to choose a portrait.
     */
    private byte stageNumber;
    /**
     * True only in a fighting tick where the player's light attack (animations 8 to 11) struck
     * some actor. run clears it before the collision pass and handleCollision sets it. updateActor
     * combines it with the player's animation 10 to push the struck actors back.
     */
    private static boolean lightAttackLanded ;
    /**
     * Loaded by loadStage from /slash.png. Because it is public and static, other classes can
     * reach it without an instance.
     */
    public static Image heroSlashImage;
    /**
     * Loaded by loadStage from /slash1.png, together with heroSlashImage.
     */
    public static Image enemySlashImage;
    private static Image blinkIcon; // 闪烁提示图标

    public static Image flashImage; // 特效闪光图
    /**
     * Drawn on the sound prompt screens and in the pause menu when musicMode is 1, and loaded
     * lazily by paint. The off picture is also placed using this image's height.
     */
    private Image soundOnImage;
    /**
     * Shown instead of soundOnImage when musicMode is 0. Paint loads it lazily.
     */
    private Image soundOffImage;
    /**
     * Confirm-side picture drawn at the bottom left of the pause menu, the sound prompts and the
     * ranking screen.
     */
    private Image yesImage;
    /**
     * Back-side picture drawn at the bottom right of most text and menu screens. Each paint state
     * loads it if it is still null.
     */
    private Image noImage;
    /**
     * Portraits for the HUD and the ranking screen. Slot 0 is always the player's. drawHud picks
     * the other slots by an actor's kind, which is why loadHudImages sizes the array and fills
     * scattered slots for each area. The opening dialogue and the ranking screen replace the whole
     * array.
     */
    private Image[] headImages;
    /**
     * Small icon drawn between the ammo picture and the ammo count, both in the HUD and on the
     * results screen.
     */
    private Image stockIcon;
    /**
     * Six pictures, /dis0.png to /dis5.png. The HUD shows entry ammoType. spawnEffect uses entries
     * 0 to 5 as the images of thrown items and pickups.
     */
    private Image[] itemImages;
    /**
     * Combo banner drawn at the bottom left beside the combo digits. It shows while comboCount is
     * above 1 and, after a combo ends, while bonusLevel is above 1.
     */
    private Image hitBanner;
    /**
     * Continue prompt drawn at the bottom left in dialogue states 8 and 105.
     */
    private Image continueImage;
    /**
     * Strip drawn at the very bottom of the HUD, 3 pixels above the screen edge, before the rest
     * of the HUD.
     */
    private Image rightPadImage;
/**
 * Background picture of the opening dialogue (state 105). It is loaded on the first paint and
 * dropped when that dialogue ends or is skipped.
 */
private Image storyImage;
    /**
     * Which entry of openingDialogue (state 105) or stageDialogue (state 8) is on screen. Confirm
     * advances it after the entry's last wrapped line, and paint maps it to a speaker portrait.
     */
    private byte dialogueIndex;
    /**
     * Frames the current dialogue entry has been shown. Paint adds one per frame, and every change
     * of entry resets it to 0.
     */
    private int dialogTicks;
    /**
     * X position of the combo digits. It moves right 5 pixels per painted frame while comboCount
     * is above 1 and jumps back to -20 once it passes 10. The end of a combo also resets it to
     * -20.
     */
    private int hitDigitsX;
    /**
     * X offset of the combo banner. It moves with hitDigitsX but never wraps, so once it reaches 0
     * the banner stays fixed at x 24.
     */
    private int hitBannerX;
    /**
     * Largest bonusCount that drawHud has seen during the stage. The results screen (106) pays 500
     * for every full 5 of it, and confirming that screen resets it to 0.
     */
    private int maxCombo;
    /**
     * Slide offset of the bonus score in drawHud. It grows by 10 per frame until half the screen
     * width, which moves the digits in from the right. The results screen also multiplies it by
     * 100 for its third line, and confirming that screen resets it.
     */
    private int bonusSlideX;
    /**
     * Score carried between screens. The results screen stores the bonus total here and state 88
     * adds it to the score. The defeat path and the ending copy the score into it so recordScore
     * can rank it.
     */
    private int pendingScore;
    /**
     * Set when idleTicks passes 100. The next fighting tick plays animation 15 on the player and
     * clears the flag.
     */
    private boolean idleAnim15Due;
    /**
     * Set when idleTicks passes 110, which also restarts the count. The next fighting tick plays
     * animation 16.
     */
    private boolean idleAnim16Due;
    /**
     * Fighting ticks spent in animations 0, 15 or 16. Every key press resets it, so the idle
     * animations start only after a quiet spell.
     */
    private int idleTicks;
    private int cursorIndex;
    /**
     * Handle to the "HiScore" store. Each load or save opens and closes it, and the error paths
     * try to close it again and ignore any failure.
     */
    private RecordStore recordStore;
    /**
     * Record id of the ranking record. loadHiScores sets it to the next free id minus one, which
     * is the newest record. saveHiScores overwrites that record, or on an empty store keeps the id
     * that addRecord returns.
     */
    private static int scoreRecordId = 0;
    
    /**
     * Letters for name entry. currentLetter and hiScoreNames hold indexes 0 to 25 into this array.
     */
    private char[] alphabet = new char[]{'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};
    /**
     * Five ranking scores, highest first. loadHiScores replaces these defaults with the stored
     * values, and recordScore inserts a new score by shifting the lower rows down.
     */
    private int[]hiScores = new int[] { 500, 400, 300, 200, 100 };

    /**
     * Index of the letter being chosen during name entry, 0 to 25. Left and right wrap at the
     * ends, and each confirm resets it to 0.
     */
    private int currentLetter;
    /**
     * Frames painted on the ranking screen. The letter being chosen is drawn only when this is a
     * multiple of 4, which makes it blink.
     */
    private int blinkTicks;
    /**
     * Name entry progress. The three flags become true in order as each letter of the cursorRow
     * entry is confirmed, and loadStage clears them for the next ranking.
     */
    private boolean firstLetterSet;
    private boolean secondLetterSet;
    private boolean thirdLetterSet;
    /**
     * True from the moment recordScore finds a ranking place until the third letter is confirmed.
     * While it is true the ranking screen takes letter input and key -7 cannot leave it.
     */
    private boolean enteringName;

    /**
     * Ranking row that receives the new name. recordScore sets it to the rank the score took.
     */
    private int cursorRow;

    
    /**
     * The three letters of each name in the hiScores table: hiScoreNames[letter][rank] is an index
     * into alphabet.
     */
    private int[][] hiScoreNames = new int[3][5];
    
    // 背景音乐播放器
   private static Player bgmPlayer;
    private static boolean musicPlaying; // 音乐是否正在播放

    /**
     * Frame counter for the pause menu's focus animation. Moving the selection resets it, so the
     * highlight animation replays on each move.
     */
    private int menuTicks;
    /**
     * Off-screen map buffer, with one column and one row more than viewCols and viewRows. It is
     * created on the first map load in 16-pixel cells and reused by later maps until unloadLevel
     * drops it.
     */
    private static Image mapImage ;
    /**
     * One tile row of the map buffer. redraw copies rows through it to shift the buffer by a tile
     * without drawing the buffer onto itself.
     */
    private static Image stripImage;
    /**
     * Both Graphics references are static, so every instance draws through the same map and
     * strip contexts.
     */
    private static Graphics mapGraphics;
    private static Graphics stripGraphics;
    /**
     * Long texts: help (0), about (1) and ending (2). Each is wrapped with the two-argument
     * wrapText before it is shown.
     */
    private static String[] storyLines = 
    {
        "故事背景：\n" + 
        "西晋末年，凉州刺史司马义，为人残暴好杀，对朝廷命令阳奉阴违，俨然成了凉州地面上的土皇帝。面对日渐严苛的苛捐杂税，由江湖人士组建的蝶花楼也走上了与司马义对抗的道路，经过数年的苦心经营，蝶花楼终于成功的拉拢了司马义手下大将段无敌的亲兵队长郑万鹏。一场大战看来在所难免。\n" +
        "按键帮助：\n" +
        "【方向键】:控制主角上下左右行走\n" + 
        "快速两次按下左右键或者4键6键:跑步\n" +
        "【左软键】:确定;游戏中调用系统菜单\n" + 
        "【右软键】:取消;\n" +
        "【确定键和5键】：攻击。\n" +
        "【1键】:左斜跳攻击\n" +
        "【3键】:右斜跳攻击\n" +
        "【0 键】:游戏中主角释放技能\n" + 
        "【* 键】：游戏中主角释放道具\n",
        "示例工作室为暗杀部落之女猎的软件著作权人，示例工作室授权样例网络在中国大陆从事本游戏的商业运营。样例网络同时负责处理本游戏运营的相关客户服务及技术支持。\n" +
        "游戏名称： 暗杀部落之女猎手\n" +
        "样例网络公司\n" +
        "客服电话：4000000000\n" +
        "客服邮箱：service@support.example",
		"经过一番苦战，蝶舞终于打败了司马义，司马义在凉州如同土皇帝一般的统治终于结束了，经此一事，段无敌幡然醒悟，不再替司马义卖命，从此以后，凉州之地，虽然地处西陲，却没有了贪官污吏的横征暴敛，在蝶花楼和段无敌的管理下，呈现出一派安定繁荣的景象。\n" +
		"感谢您参与游戏！"
    };
    
    /**
     * Seven lines of the opening scene, shown in order in state 105. After the last one, or when
     * the scene is skipped with -7, level 0 is loaded.
     */
    private static String[] openingDialogue = {"段无敌：万鹏，你跟随我已有十余年了吧，没想到你居然会是蝶花楼的密探，今天，我就要拿你的人头回去，向刺史大人请罪！",//0 
    		"郑万鹏：无敌，我们相交十余载，难道你还不知道我的为人么？司马义在凉州的所作所为，早已天怒人怨，你又何必为这种人卖命呢？",   //1
    		"段无敌：士为知己者死，我从一个小小兵卒到如今成为手握重兵的大将，全赖刺史大人提拔，废话少说，我绝不会背叛大人的，如果你能老实说出蝶花楼的所在地，我便当这事没发生过。",   //2
    		"蝶舞：与其问他，你为何不来问我？我便是蝶花楼的人，司马义所为人心自有公论，莫非你还觉得他贤明无比？",   //3
    		"段无敌：废话少说，只要我还在凉州一天，你们就休想得逞。",   //4
    		"蝶舞：罢了，我原本也没有指望能说服你这笨牛，快把郑大哥放了，否则我就不客气了！",   //5
    		"段无敌：不客气？你这丫头年纪不大，口气却不小，我倒要看看你如何的不客气，我先带这叛徒回营，你就先和我手下的大军慢慢玩吧。",   //6

			};
    
    /**
     * Three dialogue entries shown in state 8 during a stage. loadStage replaces all three for
     * levels 0 to 2; other levels keep whatever is already stored.
     */
    private static String[] stageDialogue = {
        "舞：听雨阁右使听令,见了堂主还不立刻伏下",   //0
        "殇：堂主，我被煞施了心智大法，已经无法控制自己，堂主赶紧把我打倒。自己当心",   //1
        "舞：可恨的煞，可怜的殇…"   //2
         
        };
    
    // 标签数组
    public static String[] labels;
    // 各类角色的图片文件名
    public static String[] spriteFiles;
    // 进入声音设置前的游戏状态
     private static byte originState;
    // 操作完成后应返回的游戏状态
    private static byte afterState;
    // 当前游戏状态
    private static byte gameState;

    // 上方向键按住标志
    private boolean upHeld;
    // 下方键持续触发标志
    private boolean downKeyHeld;
    // 左方向键按住标志
    private boolean leftHeld;
    // 右方向键按住标志
    private boolean rightHeld;

    // 是否正在进行状态切换
    private boolean transitioning;
    // 投掷道具请求标志
    private boolean itemRequested;
    // 攻击按键保持标志
    private boolean attackHeld;
    // 动作键按下标志
    public static boolean actionPressed;
    // 左方向键轻击标志
    private boolean leftTapped;
    // 右方向键轻击标志
    private boolean rightTapped;
    // 左斜跳攻击请求标志
    private boolean jumpLeftRequested;
    // 右斜跳攻击请求标志
    private boolean jumpRightRequested;
    // 释放技能请求标志
    private boolean skillRequested;
    // 同一方向键连续松开的次数
    private byte tapCount;
    // 连击计时器，超时后次数清零
    private byte tapTicks;
    // 双击6键按键序列
    private final int[] rightKeypadSeq = {Canvas.KEY_NUM6, Canvas.KEY_NUM6};
    // 双击右方向键按键序列
    private final int[] rightArrowSeq = {-4, -4};
    // 双击4键按键序列
    private final int[] leftKeypadSeq = {Canvas.KEY_NUM4, Canvas.KEY_NUM4};
    // 双击左方向键按键序列
    private final int[] leftArrowSeq = {-3, -3};
    // 上次松开的是否为右方向键
    private boolean lastTapRight;
    /**
     * Measures character widths in the two-argument wrapText and gives the line height on the
     * results screen.
     */
    private static Font font;
    /**
     * Font set on every paint. fontHeight and charWidth come from it, and drawLines and the
     * four-argument wrapText use it for layout.
     */
    private static Font baseFont;
    /**
     * Line height of baseFont. It is used for scrolling text, the pause menu titles and the
     * ranking hint.
     */
    public static int  fontHeight;
    /**
     * Width in baseFont of the character measured in the static block. The results screen places
     * its numbers seven such widths to the right of the labels.
     */
    private static int charWidth;
    /** 游戏主线程对象 */
    private Thread gameThread;
    /** 游戏循环帧间隔 */
    private static int frameDelay;
    /** 资源加载器对象 */
    static Loader loader;
    /** 缓存加载器对象 */
    static Loader cacheLoader;
    // 屏幕宽度和高度
    public static int screenWidth;
    /**
     * The constructor fixes the screen at 240 by 320 rather than reading the canvas size, so all
     * layout and the view size assume that screen.
     */
    public static int screenHeight;
    /**
     * Shared generator. Fighting uses (nextInt() >>> 1) % 10 + 11 for a damage roll of 11 to 20;
     * the unsigned shift makes the value non-negative before the remainder.
     */
    static Random random;
    /**
     * Splash picture for states 101 and 46. It is dropped when state 101 moves on.
     */
    private static Image splashImage;
    
    /**
     * Highlight strip for the pause menu, drawn through a 54-pixel clip that selects one frame of
     * it.
     */
    static Image focusImage;
    private static Image[] heroFrames;
     /**
      * Picture for the intro states 1 and 101. Paint draws the intro only when it is not null, and
      * loadTitle and loadMenu drop it.
      */
     private static Image introImage;
    /**
     * Main menu background, loaded once and then kept.
     */
    private static Image titleImage ;
    /**
     * Background of the press-any-key screen (state 5). loadMenu drops it.
     */
    private Image startBackground;
    /**
     * Icons of the current menu: eight on the main menu and four in the pause menu. menuSelection
     * indexes it, so its length sets where the selection wraps.
     */
    private static Image[] menuIcons;
    /**
     * HUD bars. Entries 0 and 2 are drawn whole. Entries 1 and 3 are drawn through clips whose
     * width is proportional to the player's values and to the target's health.
     */
    private static Image[] barImages ;
    /**
     * Loading screen pair. Entry 0 is drawn whole, and entry 1 is revealed from the top in
     * proportion to progressTicks.
     */
    private static Image[] loadImages;
    /**
     * Shared /red.png background of the text screens. Many screens load it on demand and set it to
     * null when they are left.
     */
    private static Image backgroundImage;
private static Image[] effectFrames;
    /**
     * Press-any-key prompt of state 5.
     */
    private static Image anyKeyImage; 
    /**
     * Large digit sheet for combo and bonus numbers. drawDigits takes a tenth of its width as the
     * glyph cell.
     */
    private static Image bigDigitImage;
    /**
     * Small digit sheet for the score, ammo, ranking and results numbers.
     */
    private static Image digitImage;
    /**
     * Sheets that clearSprites releases.
     */
    static Image kind1Sheet, kind2Sheet;    
    /**
     * 1 means music is on. Toggles use 1 - musicMode, and restartMusic starts playback only when
     * it is 1. It starts at 0.
     */
    static int musicMode;
    /**
     * Ground tile for each cell, indexed [column][row]. A value n draws tile n - 1 of the tileset
     * and 0 draws nothing. The sign is ignored for drawing, but isWalkable needs a positive value.
     */
    private byte[][] groundLayer;
    /**
     * Overlay tile for each cell, drawn over the ground the same way. A negative value makes the
     * cell unwalkable whatever the ground holds.
     */
    private byte[][] collisionData;
    /**
     * The length in bytes of one kind's record in spriteData.
     */
    public static byte spriteRecordSize;
    /**
     * The sprite table /spr.spr: a 2-byte kind count, then one record per kind that Actor reads.
     */
    public static byte spriteData[];
    /**
     * Tileset of the current map, which redraw reads in 16-pixel cells. clearEffects drops it.
     */
    private Image tilesetImage ;
    /**
     * The player's actor, with spriteIndex 0, placed in actors[0] by each map load. It survives
     * area changes, carrying health, score and ammo, until unloadLevel clears it.
     */
    static Actor player;
    /**
     * Used slots in actors, starting with the player in slot 0. Actors are appended, and only
     * clearSprites or unloadLevel empties the slots.
     */
    private static int spriteCount ;
    /**
     * High-water mark of effects. addEffect fills the first null slot below it and grows it only
     * when no slot is free.
     */
    private static  int effectCount;
    /**
     * Number of items placed by the '@' command. The next item goes into items at this index.
     */
    private static int decalCount;
    /**
     * Thirty actor slots, so a map holds the player and at most 29 spawned actors.
     */
    private static  Actor[] actors;
    /**
     * Twenty item slots, filled by the '@' command.
     */
    private static Item[] items ;
    /**
     * Twenty effect slots for shots, skills and pickups.
     */
    private static  Effect[] effects ;
    /**
     * Serial of the last placed item, which is also used as its tag. Paint loops over the items
     * below this value, and clearEffects resets it.
     */
    private byte decalSerial;

    /**
     * Camera offset in pixels, 0 or negative: world x plus cameraX gives screen x. scrollView
     * keeps it between 0 and screenWidth minus the map width.
     */
    private static int cameraX;
    /**
     * Vertical counterpart of cameraX. It is kept between 0 and screenHeight minus the map height.
     */
    private static int cameraY;
    /**
     * Map size in tiles, read as single signed bytes from the map header.
     */
    private int mapCols;
    private int mapRows;

    /**
     * Tile size in pixels, from the map header. redraw and the buffers address cells with shifts
     * of 4, which match 16-pixel tiles.
     */
    private int tileWidth;
    private int tileHeight;

    /**
     * Tiles needed to span the screen, one more than fit whole. 240 / 16 gives 15, so 16 columns;
     * 320 / 16 gives 20, so 21 rows.
     */
    private int viewCols;
    private int viewRows;
    /**
     * Entries in use in the image cache of getCachedImage.
     */
    private static byte imageCount;
    /**
     * Capacity of the image cache, 20. clearSprites reallocates both cache arrays at this size.
     */
    private static byte imageCapacity;
    /**
     * Path of each cached image. The same index in cachedImages holds the image.
     */
    private static String[] imageKeys;
    private static Image[] cachedImages;
    /**
     * The actor whose portrait and health bar drawHud shows; 0 means none. It is set from
     * spriteIndex, and drawHud uses it directly as an index into actors.
     */
    public static int lastHitId;
    /**
     * Read cursor into the map bytes while command '3' parses them.
     */
    private int readPos;
    /**
     * Tile under the player the last time handleMove ran without starting an area change. An exit
     * fires only when the player enters a different tile.
     */
    private int lastTile;
    /**
     * Last id handed to a spawned actor. Map loading resets it, so the first actor of a map gets
     * 1.
     */
    private int lastSpriteIndex;
    /**
     * Frame counter that run advances once per loop. Many transitions reset it and then use it as
     * a timer, for example the 15-frame key delay of the main menu.
     */
    private static int globalTick;
    /**
     * Selected entry of the main menu or the pause menu.
     */
    private int menuSelection = 0;
    /**
     * Wrapped lines of the text or dialogue being shown.
     */
    private static String[] currentText;
    /**
     * Counter for the loading bar (state 9) and the exit splash (state 46).
     */
    private int progressTicks;
    /**
     * True from a keyPressed until run handles the key. keyReleased also clears it.
     */
    private boolean keyPending;
    /**
     * Last mapped key code. keyPressed stores -7 in place of a mapped -11.
     */
    private int lastKey;
    /**
     * Tile cell of the camera's top-left corner when the map buffer was last updated. redraw
     * compares it with the current cell to decide what to shift.
     */
    private int lastCellX;
    private int lastCellY;
    /**
     * Makes the next redraw rebuild the whole buffer. It is set when a map is loaded.
     */
    private boolean fullRedraw;
    private static int rowIndex;
    private static byte[] attrIds;
    private static byte[] negAttrIds;
    private StatusPanel statusPanel;
    /**
     * Vertical offset of scrolling text. The help, about, ending and in-game help screens each
     * wrap it around when the text leaves the view.
     */
    private int scrollY=0;
    /**
     * Handshake between the two threads. paint sets it to 1 after drawing, and run waits for it
     * before starting the next frame and then clears it.
     */
    private static int painted;
    private boolean visible=true;
    private static int scriptState;
    private static String[] scriptLines;
    private static int scriptLineCount;
    private static int linePos;
    public static Particle[] scriptVars;
    private static int varCount;
private static int declCount;
    private String exitScripts[];
    private int[] exitTiles;
    
    static int lineCount;
    private static byte comboCount;
    private static byte bonusCount;
    static byte bonusLevel;
    static boolean screenFlash;
    private int comboTimer;
    private int quitState;
    private int savedStage;
    private int savedScore;
    private int keyCode;
    /**
     * The transition squares start as points in the middle of their 16-pixel cells.
     */
    private int squareX = 8;
    private int squareY = 8;
    private int squareWidth = 0;
    private int squareHeight = 0;
    private int stripCount;
    private int clipHeight;
    private int animTick;
    private int bonusTick;

    static
    {
        // 主菜单
        String[] mainMenu = 
        {    
            "\u5f00\u59cb\u6e38\u620fs", "\u8bfb\u53d6\u8fdb\u5ea6l", "\u58f0\u97f3\uff1am",
            "\u6e38\u620f\u5e2e\u52a9h", "\u5173\u4e8e\u6e38\u620fa", "\u6559\u5b66\u6a21\u5f0ft",
            "\u9000\u51fa\u6e38\u620f"
        };

        // 合成选项菜单
        String[] craftOptions = {"\u5408\u6210", "\u53d6\u6d88"};
        // 导入选项菜单
        String[] importOptions = {"\u5bfc\u5165", "\u53d6\u6d88"};
        // 移除选项菜单
        String[] removeOptions = {"\u79fb\u51fa", "\u53d6\u6d88"};
        // 装备槽位名称
        String[] slotNames = {"\u5934\u76d4", "\u6b66\u5668", "\u80f8\u7532", "\u9996\u9970", "\u88c5\u5907"};
        // 商店选项
        String[] shopNames = {"\u7269\u54c1\u5e97\u94fa", "\u88c5\u5907\u5e97\u94fa", "\u7269\u54c1\u5408\u6210"};
        // 购买选项
        String[] buyOptions = {"\u4e70\u8fdb", "\u53d6\u6d88"};
        // 出售选项
        String[] sellOptions = {"\u5356\u51fa", "\u53d6\u6d88"};
        // 使用选项
        String[] useOptions = {"\u4f7f\u7528", "\u53d6\u6d88"};
        // 卸下选项
        String[] unequipOptions = {"\u5378\u4e0b", "\u53d6\u6d88"};
        // 暂停菜单
        String[] pauseMenu = 
        {
            "\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3\uff1a", "\u4fdd\u5b58\u6e38\u620f",
            "\u9000\u51fa\u6e38\u620f"
        };

        // 开关选项
        String[] toggleOptions = {"\u5173", "\u5f00"};
        // 属性/说明标签页
        String[] infoTabs = {"\u5c5e\u6027", "\u8bf4\u660e"};
        // 属性栏标签
        String[] statNames = {"\u751f\u547d", "\u653b\u51fb", "\u9632\u5fa1", "\u5e78\u8fd0", "\u7b49\u7ea7"};
        // 血气条标签
        String[] gaugeNames = {"\u8840", "\u5185\u529b"};
        byte[] itemTypes = {0, 1, 3, 8, 9, 8, 13};
        byte[] itemIds = {0, 1, 2, 3, 4, 5, 6};
        
        byte[][] propertyData = 
        {
            {0,3,0,8,5,10,0},{0,10,0,12,10,30,0},{0,20,0,16,20,80,0},
            {1,0,20,0,0,15,0},{1,0,10,0,0,30,0},{1,0,30,0,0,50,0},{1,0,60,0,0,80,0},{1,0,100,0,0,120,0},
            {2,5,0,20,5,10,0},{2,15,0,25,8,20,0},{2,30,0,30,10,40,0},{2,60,0,35,20,80,0},{2,100,0,40,40,127,0},
            {3,8,0,20,5,20,0},{3,15,0,20,10,50,0},{3,30,0,20,25,90,0}
        };
        
        // 物品说明文本：{名称, 类别, 描述}
        String[][] itemInfo = 
        {
            {"\u8865\u8840\u4e39", "\u4f7f\u7528\u7269\u54c1",
                "\u7528\u7075\u829d\uff0c\u82b1\u9732\u6c34\u7b49\u5236\u4f5c\u800c\u6210\uff0c\u80fd\u8fc5\u901f\u6062\u590d\u8840\u6c14"},
            {"\u8fd8\u9b42\u4e39", "\u4f7f\u7528\u7269\u54c1",
                "\u5c06\u9e7f\u8338\uff0c\u4eba\u53c2\u7b49\u73cd\u8d35\u7269\u54c1\u6df7\u5408\uff0c\u518d\u52a0\u4ee5\u7075\u829d\uff0c\u9732\u6c34\u5236\u4f5c\u6210\u7684\u73cd\u8d35\u836f\u6750\uff0c\u8fc5\u901f\u6062\u590d\u8840\u6c14\uff0c\u6548\u679c\u6bd4\u5c0f\u8840\u74f6\u66f4\u52a0\u660e\u663e\u3002"},
            {"\u56de\u5929\u4e39", "\u4f7f\u7528\u7269\u54c1",
                "\u7528\u5343\u5e74\u4eba\u53c2\uff0c\u5343\u5e74\u7075\u829d\uff0c\u87d2\u86c7\u8840\uff0c\u96ea\u86e4\u6df7\u5408\u5170\u82b1\u6668\u9732\u5236\u4f5c\u800c\u6210\u7684\u5f3a\u529b\u6062\u590d\u836f\u6c34\uff0c\u7ec3\u5236\u6781\u4e3a\u4e0d\u6613\uff0c\u662f\u5c11\u89c1\u7684\u5b9d\u7269\u3002"},
            {"\u56de\u7a0b\u5377", "\u4f7f\u7528\u7269\u54c1",
                "\u592a\u4e0a\u8001\u541b\u70bc\u7089\u4e4b\u7cbe\u54c1\uff0c\u5728\u4efb\u4f55\u5730\u65b9\u4f7f\u7528\u5747\u53ef\u77ac\u95f4\u8fd4\u56de\u662d\u9732\u5bfa\u3002"},
            {"\u5524\u7075\u4e39", "\u4f7f\u7528\u7269\u54c1",
                "\u56de\u590d\u4f53\u529b\uff0c\u4f7f\u4eba\u7cbe\u795e\u723d\uff0c\u53d1\u6325\u66f4\u5927\u7684\u5a01\u529b\u3002"},
            {"\u5170\u82b1\u4e39", "\u4f7f\u7528\u7269\u54c1",
                "\u53ef\u4ee5\u8fc5\u901f\u6062\u590d\u4f53\u6c14\uff0c\u6548\u679c\u6bd4\u4e2d\u74f6\u66f4\u597d\u3002"},
            {"\u8865\u5929\u4e39", "\u4f7f\u7528\u7269\u54c1",
                "\u96ea\u5170\u4e2d\u63d0\u7ec3\u7684\u6781\u54c1\uff0c\u662f\u836f\u4e2d\u738b\u540e\uff0c\u662f\u767e\u5e74\u4e00\u5f97\u7684\u5b9d\u836f\u3002"}
        };

        int[][] itemPrices = 
        {{0,30,0,0,0,10},{0,60,0,0,0,20},{0,100,0,0,0,30},{3,0,0,0,0,20},
            {1,0,0,0,20,15},{1,0,0,0,30,20},{1,0,0,0,60,30}};  

        // 初始化字体
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = (baseFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)).getHeight();
        charWidth = baseFont.charWidth('\u4e2d');

        // 初始化随机数
        random = new Random();
        
        spriteRecordSize = 28;

        actors = new Actor[30];
        items = new Item[20];
        effects = new Effect[20];

        imageCapacity = 20;
        imageKeys = new String[20];
        cachedImages = new Image[imageCapacity];
        attrIds = new byte[]{1, 6, 2, 5, 20, 22, 21};
        negAttrIds = new byte[]{-1, -2, -3, -4, -5, -6, -7};
        byte[][] itemGroups = {{0, 1, 2, 5, 6, 7, 10, 13, 14}, {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}};
        byte[] itemIndexes = {0, 1, 2, 3, 4, 5, 6};
        painted = 0;
        scriptLines = new String[100];
        scriptVars = new Particle[4];
    }

    private static String[] wrapText(String text, int maxWidth, Font font, char newline)
    {
    	wrapLineCount = 0;
        
        Vector lines = new Vector();
        int len = text.length();
        for (int startPos = 0; startPos < len;) {
        	wrapLineCount++;
            if (text.charAt(startPos) == '\n') {
                lines.addElement("");
                ++startPos;
                continue;
            }
            // 在换行符处分割，或在宽度超出时分割
            boolean split = false;
            for (int pos = 1; startPos + pos < len; pos++) {
                if (text.charAt(startPos + pos) == '\n') {
                    lines.addElement(text.substring(startPos, startPos + pos));
                    startPos = startPos + pos + 1;
                    split = true;
                    break;
                } else if (font.charsWidth(text.toCharArray(), startPos, pos + 1) > maxWidth) {
                    lines.addElement(text.substring(startPos, startPos + pos));
                    startPos = startPos + pos;
                    split = true;
                    break;
                }
            }
            if (!split) {
                lines.addElement(text.substring(startPos));
                break;
            }
        }
        int size = lines.size();
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            result[i] = (String)lines.elementAt(i);
        }
        return result;    
    }
    
    private void drawLines(Graphics g, int areaWidth, int areaHeight, String[] lines)
    {
    	g.setClip(0, 0, areaWidth, areaHeight - baseFont.getHeight() - 5);
    	for (int i = 0; i < lines.length; i++) {
    		g.drawString(lines[i], (areaWidth >> 1), (areaHeight >> 1) - 20 + i * baseFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
    	}
    	g.setClip(0, 0, areaWidth, areaHeight);
    }
       
    public GameCanvas() {
    	setFullScreenMode(true);
        if (baseFont.charWidth('\u4e2d') != 0)
        {
            baseFont.charWidth('\u4e2d');
        }
      	
      	// 初始化屏幕尺寸
        screenWidth = 240;
        screenHeight = 320;
        
        rowIndex = 0;
    	
    	speakerImages = new Image[4];
		for (int i = 0; i < speakerImages.length; i++) {
			speakerImages[i] = loadImage("/s" + i + ".png");
		}

        // 音乐
	    initMusic();
        restartMusic(0);
        
        // 主菜单初始化
        loadMenu();

        for (int i = 0; i < actors.length; i++)
        {
            actors[i] = null;
        }

        for (int i = 0; i < effects.length; i++)
        {
            effects[i] = null;
        }

        for (int i = 0; i < items.length; i++)
        {
            items[i] = null;
        }
        
        frameDelay = 20;
        
        loadHiScores();
        enteringName = false;

        // 读取 "level" 记录
        RecordStore store = null;
        try
        {
            // The "level" store holds one 5-byte record: the saved score as a big-endian int, then
            // the saved stage; if it is missing or unreadable both default to 0.
            store = RecordStore.openRecordStore("level", false);
            byte[] data = store.getRecord(1);
            savedStage = data[4];
            savedScore = readInt(data);
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        	savedStage = 0;
        	savedScore = 0;
        }

     	// 启动游戏主线程
        gameThread = new Thread(this);
        gameThread.start();
    }

    private void initMusic()
    {
        bgmPlayer = null;

        try
        {
            bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("0.mid"), "audio/midi");
            bgmPlayer.realize();
        }
        catch (Exception ex)
        {
        }

        try
        {
            bgmPlayer.setLoopCount(-1);
        }
        catch (Exception ex)
        {
        } 
    }

    private void restartMusic(int map)
    {
        if(musicMode == 1)
        {
            resetMusic();
            try
            {
                bgmPlayer.start();
            }
            catch(Exception ex)
            {
            }
        }
    }

    private void resetMusic()
    {
        try
        {
            bgmPlayer.close();
            bgmPlayer = null;
        }
        catch (Exception ex) {}

        initMusic();
    }

    private void initMenuSlideX()
    {
        menuSlideX = new int[6];

        for (int i = 0; i < menuSlideX.length; i++)
        {
            menuSlideX[i] = 245 + i * 5;
        }
    }

    protected final void showNotify()
    {
    }

    /**
     * Going to the background pauses the game unless the state is already 110, 82 or 80 or
     * quitState is nonzero. The previous state is kept in afterState for resuming. The last key is
     * released so it does not stay held.
     */
    protected final void hideNotify() {
        // 切到后台时暂停游戏
        if (
        	(gameState != 110) &&
            (gameState != 82) &&
            (gameState != 80) &&
            (quitState == 0)
        )
        {
            resetMusic();
            afterState = gameState;
            gameState = 110;
            painted = 1;
        }

        keyReleased(lastKey);
    }
    
    private void loadSprites()
    {
        spriteData = loader.loadBytes("/spr.spr");
        labels = new String[spriteData[0] << 8 | spriteData[1] & 255];
        spriteFiles = new String[spriteData[0] << 8 | spriteData[1] & 255];

        String file = "/spr.sps";
        String text = null;

        if (loader != null)
        {
            text = loader.loadText(file);
        }

        if (text == null)
        {
            text = cacheLoader.loadText(file);
        }

        int entryIndex = 0;
        int lastPos = 0;

        // Entries in /spr.sps are separated by '|' and alternate label, hint, label, hint; entry k
        // goes to slot k/2 of labels when k is even and of spriteFiles when odd. Text after the last
        // '|' is dropped, so the file must end with a separator. More than twice the count from
        // /spr.spr overruns the arrays.
        for(int endPos = 0; endPos < text.length(); ++endPos)
        {
            if (text.charAt(endPos) == '|')
            {
                if(entryIndex % 2 == 0)
                {
                	// 偶数索引 == 标签
                    labels[entryIndex / 2] = new String(text.substring(lastPos, endPos));
                }
                else
                {
                	// 奇数索引 == 提示文本
                    spriteFiles[entryIndex / 2] = new String(text.substring(lastPos, endPos));
                }

                ++entryIndex;
                lastPos = endPos + 1;
            }
        }
    }
        
    public static Image loadImage(String imagePath) {
        Image image;
        try {    
            image = Image.createImage(imagePath);
        } catch (Exception e) {   
        	System.out.println("Not find Image " + imagePath);
            return null;
        }
        return image;
    }

    private void loadTitle()
    {
        introImage = null;
        System.gc();
        
        startBackground = loadImage("/title.png");
        anyKeyImage = loadImage("/anykey.png");
        restartMusic(0);
        gameState = 5;
    }
   
    /**
     * The store is deleted and rebuilt so record id 1, which the constructor reads, always holds
     * the latest pair. The stage is cast to byte and keeps only the range -128..127.
     */
    private void saveLevel()
    {
        try
        {
            RecordStore.deleteRecordStore("level");
        }
        catch (Exception ex) {}

        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("level", true);
            byte[] data = new byte[5];            
            
            data[0] = (byte) (savedScore >> 24);
            data[1] = (byte) (savedScore >> 16);
            data[2] = (byte) (savedScore >> 8);
            data[3] = (byte) savedScore;
            data[4] = (byte) savedStage;
            
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
    
    private void loadMenu()
    {
    	globalTick = 0;
    	anyKeyImage = null;
       	introImage = null;
        initMenuSlideX();
        System.gc();

        menuIcons = new Image[8];
        menuIcons[0] = loadImage("/menu0.png");
        menuIcons[1] = loadImage("/menu8.png");
        menuIcons[2] = loadImage("/menu9.png");
        menuIcons[3] = loadImage("/menu1.png");
        menuIcons[4] = loadImage("/menu2.png");
        menuIcons[5] = loadImage("/menu3.png");
        menuIcons[6] = loadImage("/menu4.png");
        menuIcons[7] = loadImage("/menu5.png");
        if (titleImage == null)
        {
            titleImage = loadImage("/title.png");
        }
        if (focusImage == null)
        {
            focusImage = loadImage("/focus.png");
        }
        
        startBackground = null;
        menuSelection = 0;
        gameState = 2;
    }

    private static int indexOfName(String name)
    {
        for (int i = 0; i < varCount; i++)
        {
            if (scriptVars[i].name.toLowerCase().toString().compareTo(name.toLowerCase()) == 0)
            {
                return i;
            }
        }

        return - 1;
    }
    
    // 运算符："]" 表示 >=，"[" 表示 <=
    private boolean evalCondition(String condition)
    {
        String[] operators =
            {
                "<",
                "=",
                ">",
                "!",
                "]",
                "["
            };
        int chosenOp = 0;
        int index = - 1;

        for (int i = 0; i < operators.length; i++)
        {
            chosenOp = i;
            index = condition.indexOf(operators[i]);

            if (index >= 0)
            {
                break;
            }
        }

        if (index == -1)
        {
            return false;
        }
        else
        {
            String leftExpr = condition.substring(0, index);
            int leftValue = GameCanvas.lookupValue(leftExpr);
            String rightExpr = condition.substring(index + 1, condition.length());
            int rightValue = GameCanvas.lookupValue(rightExpr);

            if (GameCanvas.lookupValue(rightExpr) == -1)
            {
                rightValue = Integer.valueOf(rightExpr);
            }

            switch(chosenOp)
            {
	            case 0 :
	                if (leftValue < rightValue)
	                {
	                    return true;
	                }
	                else
	                {
	                    return false;
	                }
	
	            case 1 :
	                if (leftValue == rightValue)
	                {
	                    return true;
	                }
	                else
	                {
	                    return false;
	                }
	
	            case 2 :
	                if (leftValue > rightValue)
	                {
	                    return true;
	                }
	                else
	                {
	                    return false;
	                }
	
	            case 3 :
	                if (leftValue != rightValue)
	                {
	                    return true;
	                }
	                else
	                {
	                    return false;
	                }
	
	            case 4 :
	                if (leftValue >= rightValue)
	                {
	                    return true;
	                }
	                else
	                {
	                    return false;
	                }
	
	            case 5 :
	                if (leftValue <= rightValue)
	                {
	                    return true;
	                }
	                else
	                {
	                    return false;
	                }
	
	            default :
	                return true;
            }
        }
    }

    private boolean evalExpression(String expr)
    {
        String[] operators =
            {
                "&&",
                "||"
            };
        int index = - 1;
        int chosenOp = - 1;

        for (int i = 0; i < operators.length; i++)
        {
            index = expr.indexOf(operators[i]);

            if (index >= 0)
            {
                chosenOp = i;
                break;
            }
        }

        if (chosenOp >= 0)
        {
            String left = expr.substring(0, index - 1).trim();
            String right = expr.substring(index + 2, expr.length()).trim();

            if (chosenOp == 0)
            {
                if (evalCondition(left) && evalCondition(right))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else if (evalCondition(left) || evalCondition(right))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (evalCondition(expr))
        {
            return true;
        }
        else {
            return false;
        }
    }

    private static int directionCode(String direction)
    {
        int code = 3;

        if (direction.compareTo("u_l") == 0)
        {
            code = 1;
        }
        else if (direction.compareTo("u_r") == 0)
        {
            code = 4;
        }
        else if (direction.compareTo("d_l") == 0)
        {
            code = 3;
        }
        else if (direction.compareTo("d_r") == 0)
        {
            code = 2;
        }

        return code;
    }    
    
    /**
     * Looks up a script variable by name, ignoring case, among the first varCount entries; -1
     * means not found and cannot be told apart from a stored -1.
     */
    private static int lookupValue(String name)
    {
        for (int i = 0; i < varCount; i++)
        {
            if (GameCanvas.scriptVars[i].name.toLowerCase().compareTo(name.toLowerCase()) == 0)
            {
                return GameCanvas.scriptVars[i].value;
            }
        }

        return - 1;
    }

    private static String extractArg(String command, int index)
    {
        String str = command.substring(1, command.length());
        str = str.trim();
        String paramStr = new String(str);

        if (paramStr.length() <= 0)
        {
            return null;
        }
        else
        {
        	paramStr = paramStr + ",";
        	paramStr = nthToken(paramStr, index, ",");            
            return paramStr;
        }
    }
    
    private int parseValue(String command, int index)
    {
    	String paramStr = GameCanvas.extractArg(command, index).trim();

        if (GameCanvas.indexOfName(paramStr) >= 0)
        {
            return GameCanvas.lookupValue(paramStr);
        }
        else
        {
            return Integer.valueOf(paramStr);
        }
    }

  // Returns the n-th (1-based) token of text split by delim.
  private static String nthToken(String text, int n, String delim)
  {
    int start;
    if (n != 1)
    {
      int from = 0;
      int count = 1;
      do {
        int pos = text.indexOf(delim, from);
        if (pos == -1) {
          from = -1;
          break;
        }
        count++;
        from = pos + delim.length();
      } while (count != n);
      start = from;
    }
    else
    {
      start = 0;
    }
    int found = 0;
    int searchFrom = 0;
    int end;
    while (true)
    {
      int pos = text.indexOf(delim, searchFrom);
      if (pos == -1) {
        end = text.length();
        break;
      }
      if (++found == n) {
        end = pos;
        break;
      }
      searchFrom = pos + delim.length();
    }
    return new String(text.substring(start, end));
  }

    /**
     * Runs one script line per call, only while scriptState is 3. A '1' line loads a new script, and
     * loadScript resets linePos to 0, so linePos is not advanced after it. When the lines run out,
     * the script is cleared and scriptState becomes 5.
     */
    private void stepScript()
  {
    if (scriptState == 3)
    {
      if (linePos < scriptLineCount)
      {
        if (scriptLines[linePos].charAt(0) == '1')
        {
          executeCommand(scriptLines[linePos]);
          return;
        }
        executeCommand(scriptLines[linePos]);
        linePos += 1;
        return;
      }
      clearLines();
      scriptState = 5;
    }
  }

    private void executeCommand(String cmd)
  {
    if (cmd.charAt(cmd.length() - 1) == ':')
    {
      return;
    }
    switch (cmd.charAt(0))
    {
      case '0':
        String name = extractArg(cmd, 1);
        clearSprites();
        clearEffects();
        loader = new Loader(name);
        break;
      case '1':
        loadScript(loader, extractArg(cmd, 1));
        break;
      case '2':
        String filename = extractArg(cmd, 1);
          startLoading(filename);
        break;
      case '3':
        String mapPath = extractArg(cmd, 1);
        String tilesetPath = extractArg(cmd, 2);
        cameraY = 0;
        cameraX = 0;
        fullRedraw = true;
        clearSprites();
        clearEffects();
          System.gc();
        lastSpriteIndex = 0;
        lastHitId = 0;

        if (player == null)
        {
          player = new Actor(0, 0);
          player.passThrough = 1;
          actors[(spriteCount++)] = player;
          player.reset();
          player.animIndex = 0;
        }
        else
        {
          actors[(spriteCount++)] = player;
        }
        readPos = 0;

        tilesetImage = loadImage(tilesetPath);

        byte[] mapBytes = loader.loadBytes(mapPath);

        mapCols = mapBytes[(readPos++)];
        mapRows = mapBytes[(readPos++)];
        tileWidth = mapBytes[(readPos++)];
        tileHeight = mapBytes[(readPos++)];
        groundLayer = new byte[mapCols][mapRows];
        collisionData = new byte[mapCols][mapRows];
        for (int y = 0; y < mapRows; y++) {
          for (int x = 0; x < mapCols; x++) {
            groundLayer[x][y] = mapBytes[(readPos++)];
            collisionData[x][y] = mapBytes[(readPos++)];
          }
        }

        // Next comes a count byte, then per entry a 2-byte big-endian exit tile, a length byte and
        // that many text bytes. For example, tile bytes 0x01 0x2C give 300.
        byte exitCount = mapBytes[(readPos++)];

        exitScripts = new String[exitCount];
        exitTiles = new int[exitCount];
        for (int i = 0; i < exitCount; i++)
        {
            int exitTile = ((mapBytes[(readPos++)]<< 8) | (mapBytes[(readPos++)] & 0xFF));
            int nameLength = mapBytes[(readPos++)];
            exitTiles[i] = exitTile;
            exitScripts[i] = new String(mapBytes, readPos, nameLength);
            readPos += nameLength;
        }

        if (screenWidth / tileWidth == 0) {
            viewCols = (screenWidth / tileWidth);
        }else
        {
            viewCols = screenWidth / tileWidth + 1;
        }
        if (screenHeight / tileHeight == 0) {
            viewRows = (screenHeight / tileHeight);
        }else{
            viewRows = (screenHeight / tileHeight + 1);
        }

        if (mapImage == null)
        {
          mapImage = Image.createImage((viewCols + 1) << 4, (viewRows + 1) << 4);
        }

        if (stripImage == null) {
          stripImage = Image.createImage((viewCols + 1) << 4, tileHeight);
        }
        mapGraphics = mapImage.getGraphics();
        stripGraphics = stripImage.getGraphics();

        int bufW = tilesetImage.getWidth();
        int bufH = tilesetImage.getHeight();

          break;
      case '4':
        int kind = parseValue(cmd, 1);
        int facing = parseValue(cmd, 2);
        int objX = parseValue(cmd, 3);
        int objY = parseValue(cmd, 4);
        int active = parseValue(cmd, 5);
        int aniType = parseValue(cmd, 6);
        int dropType = parseValue(cmd, 7);

        lastSpriteIndex += 1;
        Actor actor = new Actor(kind, lastSpriteIndex);
        // Facing 1 gets state 4. Any other facing gets state 3 and the actor is flipped.
        actor.setState(facing == 1 ? 4 : 3);
        if (facing != 1) {
          actor.flip();
        }
        actor.offsetX = (objX * tileWidth);
        actor.offsetY = ((objY + 7) * tileHeight);
        actor.active = (active == 1 ? true : false);
        actor.animIndex = aniType;
        actor.dropType = dropType;
        actors[spriteCount] = actor;
        spriteCount += 1;
        break;
      case '5':
        player.setState(directionCode(extractArg(cmd, 1).toLowerCase()));
          break;
      case '6':
        Actor target = findActorById(parseValue(cmd, 1));
        target.state = ((byte)directionCode(extractArg(cmd, 2).toLowerCase()));
          break;
      case '7':
        loadHudImages();
          break;
      case '8':
        int col = parseValue(cmd, 1);
        int row = parseValue(cmd, 2);
        centerView(col, row);
          break;
      case '9':
          extractArg(cmd, 1);
          String tips = extractArg(cmd, 2);
          int faceId = parseValue(cmd, 3);

        Image face = null;
        if (faceId != 0){
              face = loadImage("/" + faceId + ".png");
        }
        statusPanel = new StatusPanel(face, wrapText(tips, screenWidth - 45), -screenWidth, screenHeight, 0, screenHeight, 0, 0, 20, (byte)0);

        // scriptState 4 stops stepScript from advancing while the dialog is shown.
        gameState = 8;
        scriptState = 4;
          break;
      case ';':
          if (!evalExpression(extractArg(cmd, 1))) {
              for (int i = linePos; (i < scriptLineCount) && (scriptLines[i].compareTo("<") != 0); i++) {
                  linePos += 1;
              }
          }
          break;
      case '=':
          seekLabel(extractArg(cmd, 1));
          break;
      case '<':

          break;
      case '>':
        scriptState = 5;
        clearLines();

          break;
      case '?':
          String varName = extractArg(cmd, 1);
          int initValue = parseValue(cmd, 2);

        Particle variable = new Particle();
        variable.name = varName;
        variable.value = initValue;
        // Declares a script variable. varCount is the next free slot in scriptVars, and declCount
        // counts declarations.
        scriptVars[(varCount++)] = variable;
        declCount += 1;
        break;
      case ':':
          String[] ops = {"+", "-", "*", "/", "%"};
        String exp = cmd.substring(1, cmd.length());
        String targetName = nthToken(exp, 1, "=").trim();

        int index = indexOfName(targetName);
        int equalsPos = exp.indexOf('=');
        int opPos = 0;
        int opIndex = -1;
        for (int i = 0; i < ops.length; i++) {
          opPos = exp.indexOf(ops[i]);
          if (opPos >= 0) {
            opIndex = i;
            break;
          }
        }
        if (opIndex >= 0) {
          String leftOperand = exp.substring(equalsPos + 1, opPos).trim();
          String rightOperand = exp.substring(opPos + 1, exp.length()).trim();
          // An operand that does not name a variable is parsed as an integer literal.
          int leftValue = lookupValue(leftOperand);
          if (indexOfName(leftOperand) < 0)
          {
              leftValue = Integer.valueOf(leftOperand).intValue();
          }
          int rightValue = lookupValue(rightOperand);
          if (indexOfName(rightOperand) < 0)
          {
              rightValue = Integer.valueOf(rightOperand).intValue();
          }
          int result = 0;
          switch (opIndex) {
            case 0:
              result = leftValue + rightValue;
              break;
            case 1:
              result = leftValue - rightValue;
              break;
            case 2:
              result = leftValue * rightValue;
              break;
            case 3:
              if (rightValue == 0) {
                System.out.println("cmd error!");
              } else
                result = leftValue / rightValue;
              break;
            case 4:
              if (rightValue == 0) {
                System.out.println("cmd error!");
              } else {
                result = leftValue % rightValue;
              }
              break;
          }

          scriptVars[index].value = result;
        }
        else {
          String operand = exp.substring(equalsPos + 1, exp.length()).trim();

          if (indexOfName(operand) >= 0) {
            scriptVars[index].value = lookupValue(operand);
          } else {
            scriptVars[index].value = Integer.valueOf(operand).intValue();
          }
        }
        break;
      case '@':
        int itemId = parseValue(cmd, 1);
        int itemX = parseValue(cmd, 2);
        int itemY = parseValue(cmd, 3);
        byte itemTag = decalSerial += 1;
        Item item = new Item(itemId, itemTag);
        item.x = (itemX * tileWidth);
        item.y = ((itemY + 7) * tileHeight);
        items[decalCount] = item;
        decalCount += 1;
        break;
      case 'A':
        break;
      case 'B':
        break;
      case 'C':
        break;
      case 'D':
        break;
      case 'E':
        break;
      case 'F':
        break;
      case 'G':
        break;
      case 'H':
        gameState = (byte)parseValue(cmd, 1);
        break;
    }
  }
    private static void clearLines()
    {
        for (int i = 0; i < scriptLineCount; i += 1) {
            scriptLines[i] = null;
        }
        linePos = 0;
        scriptLineCount = 0;
    }

    private boolean loadScript(Loader loader, String indexname) {
        if ((indexname == null) || (indexname.trim().length() <= 0)) {
            return false;
        }
        String text;

        int nIndex = loader.findIndex(indexname);
        if (nIndex < 0)
            loader = cacheLoader;
        text = new StringBuffer().append(loader.loadText(indexname)).append('\r').toString();

        int lineStart = 0;

        clearLines();

        for (int i = 0; i < text.length(); i += 1)
            if (text.charAt(i) == '\r')
            {
                String line = new String(text.substring(lineStart, i).trim());
                lineStart = i;
                if (line.trim().length() > 0) {
                    scriptLines[(scriptLineCount++)] = line;
                }

            }
        // Setting scriptState to 3 starts stepScript on the new lines from line 0.
        scriptState = 3;

        return true;
    }

    private static void seekLabel(String name)
  {
    for (int i = 0; i < scriptLineCount; i += 1)
      if (scriptLines[i].toLowerCase().compareTo(new StringBuffer().append(name.toLowerCase()).append(":").toString()) == 0)
      {
        linePos = i;

        return;
      }
  }

    // Main loop: handles the pending key for the current state, updates that state,
    // repaints and waits until the frame was drawn and the frame time has passed.
    public final void run() {
        while (true) {
            long startTime = System.currentTimeMillis();
            globalTick++;
            stepScript();
            if (keyPending) {
                switch (gameState) {
                    case 2:
                        if (globalTick >= 15) {
                            int key = normalizeKeyCode(lastKey);
                            if (key == -5) {
                                switch (menuSelection) {
                                    case 0:
                                        menuIcons = null;
                                        introImage = null;
                                        System.gc();
                                        comboCount = 0;
                                        bonusCount = 0;
                                        headImages = new Image[3];
                                        headImages[0] = loadImage("/h_6.png");
                                        headImages[1] = loadImage("/h_7.png");
                                        headImages[2] = loadImage("/h_0.png");
                                        dialogueIndex = 0;
                                        dialogTicks = 0;
                                        currentText = wrapText(openingDialogue[0], screenWidth - 25);
                                        lineCount = currentText.length;
                                        gameState = 105;
                                        break;
                                    case 1:
                                        menuIcons = null;
                                        introImage = null;
                                        System.gc();
                                        comboCount = 0;
                                        bonusCount = 0;
                                        // Continue restores the saved stage from savedStage and the
                                        // saved score from savedScore.
                                        loadStage((byte) savedStage);
                                        player.score = savedScore;
                                        break;
                                    case 2:
                                        // Open the download page, then save and quit.
                                        quitState = 2;
                                        saveHiScores();
                                        try {
                                            ARPGMIDlet.instance.platformRequest(serverUrl);
                                        } catch (Exception e) {
                                        }
                                        unloadLevel(true);
                                        resetMusic();
                                        ARPGMIDlet.instance.notifyDestroyed();
                                        break;
                                    case 3:
                                        introImage = null;
                                        if (backgroundImage == null) {
                                            backgroundImage = loadImage("/red.png");
                                        }
                                        currentText = wrapText(storyLines[0], screenWidth - 25);
                                        scrollY = 45;
                                        gameState = 3;
                                        originState = 3;
                                        break;
                                    case 4:
                                        introImage = null;
                                        if (backgroundImage == null) {
                                            backgroundImage = loadImage("/red.png");
                                        }
                                        gameState = 103;
                                        break;
                                    case 5:
                                        introImage = null;
                                        if (backgroundImage == null) {
                                            backgroundImage = loadImage("/red.png");
                                        }
                                        headImages = new Image[1];
                                        gameState = 40;
                                        break;
                                    case 6:
                                        introImage = null;
                                        if (backgroundImage == null) {
                                            backgroundImage = loadImage("/red.png");
                                        }
                                        currentText = wrapText(storyLines[1], screenWidth - 25);
                                        scrollY = 35;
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
                                        if (menuSelection < menuIcons.length - 1) {
                                            menuSelection++;
                                        } else {
                                            menuSelection = 0;
                                        }
                                        // The continue entry is skipped when there is no saved stage.
                                        if (menuSelection == 1) {
                                            if (savedStage != 0) {
                                                menuSelection = 1;
                                            } else {
                                                menuSelection = 2;
                                            }
                                        }
                                        break;
                                    case -1:
                                    case -3:
                                        if (menuSelection > 0) {
                                            menuSelection--;
                                        } else {
                                            menuSelection = menuIcons.length - 1;
                                        }
                                        if (menuSelection == 1) {
                                            if (savedStage != 0) {
                                                menuSelection = 1;
                                            } else {
                                                menuSelection = 0;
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
                        if (lastKey == -2 || lastKey == Canvas.KEY_NUM8) {
                            downKeyHeld = true;
                        } else if (lastKey == -1 || lastKey == Canvas.KEY_NUM2) {
                            upHeld = true;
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
                                menuSelection = 0;
                                gameState = 11;
                                menuTicks = 0;
                                globalTick = 0;
                                break;
                            case -5:
                            case Canvas.KEY_NUM5:
                                actionPressed = true;
                                break;
                            case -4:
                            case Canvas.KEY_NUM6:
                                rightHeld = true;
                                break;
                            case -3:
                            case Canvas.KEY_NUM4:
                                leftHeld = true;
                                break;
                            case -2:
                            case Canvas.KEY_NUM8:
                                downKeyHeld = true;
                                break;
                            case -1:
                            case Canvas.KEY_NUM2:
                                upHeld = true;
                                break;
                            case Canvas.KEY_STAR:
                                itemRequested = true;
                                break;
                            case Canvas.KEY_NUM0:
                                skillRequested = true;
                                break;
                            case Canvas.KEY_NUM1:
                                jumpLeftRequested = true;
                                break;
                            case Canvas.KEY_NUM3:
                                jumpRightRequested = true;
                                break;
                        }
                        break;
                    case 8:
                        if (normalizeKeyCode(lastKey) == -5) {
                            if (lineCount > 1) {
                                lineCount--;
                            } else {
                                lineCount = 1;
                                dialogueIndex++;
                                dialogTicks = 0;
                                if (dialogueIndex < stageDialogue.length) {
                                    currentText = wrapText(stageDialogue[dialogueIndex], screenWidth - 25);
                                    lineCount = currentText.length;
                                } else {
                                    dialogueIndex = 0;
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
                                menuSelection = 0;
                                gameState = 6;
                                break;
                            case -5:
                                switch (menuSelection) {
                                    case 0:
                                        menuSelection = 0;
                                        gameState = 6;
                                        break;
                                    case 1:
                                        musicMode = (byte) (1 - musicMode);
                                        if (musicMode == 0) {
                                            resetMusic();
                                        } else if (musicMode == 1) {
                                            restartMusic(0);
                                        }
                                        break;
                                    case 2:
                                        currentText = wrapText(storyLines[0], screenWidth - 25);
                                        scrollY = 2;
                                        gameState = 104;
                                        break;
                                    case 3:
                                        gameState = 107;
                                        break;
                                }
                                break;
                            case -2:
                                menuSelection++;
                                if (menuSelection > 3) {
                                    menuSelection = 0;
                                }
                                menuTicks = 0;
                                break;
                            case -1:
                                menuSelection--;
                                if (menuSelection < 0) {
                                    menuSelection = 3;
                                }
                                menuTicks = 0;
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
                                    hiScoreNames[0][cursorRow] = currentLetter;
                                } else if (!secondLetterSet) {
                                    secondLetterSet = true;
                                    hiScoreNames[1][cursorRow] = currentLetter;
                                } else if (!thirdLetterSet) {
                                    thirdLetterSet = true;
                                    hiScoreNames[2][cursorRow] = currentLetter;
                                    enteringName = false;
                                }
                                currentLetter = 0;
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
                                if (currentLetter == 0) {
                                    currentLetter = 25;
                                } else {
                                    currentLetter--;
                                }
                            }
                        } else if (normalizeKeyCode(lastKey) == -4 && enteringName) {
                            if (currentLetter == 25) {
                                currentLetter = 0;
                            } else {
                                currentLetter++;
                            }
                        }
                        break;
                    case 81:
                        if (normalizeKeyCode(lastKey) == -5) {
                            gameState = 82;
                        }
                        if (normalizeKeyCode(lastKey) == -7) {
                            exitImage = null;
                            gameState = 2;
                        }
                        break;
                    case 82:
                        if (normalizeKeyCode(lastKey) == -5) {
                            // Open the download page, then save and quit.
                            quitState = 2;
                            saveHiScores();
                            try {
                                ARPGMIDlet.instance.platformRequest(serverUrl);
                            } catch (Exception e) {
                            }
                            unloadLevel(true);
                            resetMusic();
                            ARPGMIDlet.instance.notifyDestroyed();
                        }
                        if (normalizeKeyCode(lastKey) == -7) {
                            saveHiScores();
                            unloadLevel(true);
                            resetMusic();
                            ARPGMIDlet.instance.notifyDestroyed();
                        }
                        break;
                    case 88:
                        if (normalizeKeyCode(lastKey) == -5) {
                            player.score += pendingScore;
                            savedStage = stageNumber;
                            savedScore = player.score;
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
                            if (originState == 101) {
                                loadTitle();
                            } else if (originState == 2) {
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
                        } else if (lastKey == -2 || lastKey == Canvas.KEY_NUM8) {
                            downKeyHeld = true;
                        } else if (lastKey == -1 || lastKey == Canvas.KEY_NUM2) {
                            upHeld = true;
                        }
                        break;
                    case 105:
                        if (normalizeKeyCode(lastKey) == -5) {
                            if (lineCount > 1) {
                                lineCount--;
                            } else {
                                lineCount = 1;
                                dialogueIndex++;
                                dialogTicks = 0;
                                if (dialogueIndex < openingDialogue.length) {
                                    currentText = wrapText(openingDialogue[dialogueIndex], screenWidth - 25);
                                    lineCount = currentText.length;
                                } else {
                                    dialogueIndex = 0;
                                    storyImage = null;
                                    loadStage((byte) 0);
                                }
                            }
                        } else if (lastKey == -7) {
                            storyImage = null;
                            backgroundImage = null;
                            loadStage((byte) 0);
                        }
                        break;
                    case 106:
                        if (normalizeKeyCode(lastKey) == -5) {
                            player.diamonds = 0;
                            bonusSlideX = 0;
                            maxCombo = 0;
                            backgroundImage = null;
                            player.health = player.maxHealth;
                            player.power = player.maxPower;
                            if (!finalBossKilled) {
                                gameState = 88;
                            } else {
                                currentText = wrapText(storyLines[2], screenWidth - 10);
                                scrollY = screenHeight;
                                player.score += pendingScore;
                                pendingScore = player.score;
                                gameState = 109;
                            }
                        }
                        break;
                    case 107:
                        if (normalizeKeyCode(lastKey) == -5) {
                            unloadLevel(true);
                            initMenuSlideX();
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
                                headImages = new Image[1];
                                gameState = 40;
                            } else {
                                backgroundImage = null;
                                loadMenu();
                            }
                        } else if (lastKey == -2 || lastKey == Canvas.KEY_NUM8) {
                            downKeyHeld = true;
                        }
                        break;
                    case 110:
                        if (lastKey == -7) {
                            gameState = afterState;
                            backgroundImage = null;
                            restartMusic(0);
                        }
                        break;
                    default:
                        break;
                }
                keyPending = false;
            }
            switch (gameState) {
                case 1:
                    if (animTick > 160) {
                        gameState = 101;
                        splashImage = null;
                        animTick = 0;
                        System.gc();
                    }
                    break;
                case 4:
                    if (globalTick > 30) {
                        if (scriptVars[2].value == 0) {
                            pursue(player, 42, 14, 1);
                        } else if (scriptVars[2].value == 1) {
                            pursue(player, 53, 15, 1);
                        } else if (scriptVars[2].value == 3 || scriptVars[2].value == 4) {
                            pursue(player, 42, 15, 1);
                        } else if (scriptVars[2].value == 5) {
                            pursue(player, 53, 15, 1);
                        } else if (scriptVars[2].value == 7) {
                            pursue(player, 64, 15, 1);
                        } else if (scriptVars[2].value == 8) {
                            pursue(player, 31, 15, 1);
                        }
                    }
                    break;
                case 6:
                case 30:
                    if (!screenFlash) {
                        if (globalTick % 31 == 0) {
                            player.power += 4;
                        }
                        // Test every live effect against every visible actor: shots deal damage,
                        // pickups touched by the player while pressing action are collected.
                        for (int i = 0; i < spriteCount; i++) {
                            if (actors[i].hidden) {
                                continue;
                            }
                            for (int j = 0; j < effectCount; j++) {
                                if (effects[j] == null) {
                                    continue;
                                }
                                Actor actor = actors[i];
                                Effect effect = effects[j];
                                if (!effect.finished) {
                                    partLoop:
                                    for (int k = 0; k < effect.parts.length; k++) {
                                        int ax = effect.parts[k].x;
                                        int ay = effect.parts[k].y;
                                        if (effect.type < 10) {
                                            int dmg;
                                            if (effect.sourceId != actor.spriteIndex && (effect.type != 4
                                                    && effect.type != 3
                                                    && (actor.containsPoint(ax + effect.width / 2, ay)
                                                    || actor.containsPoint(ax, ay + effect.height / 2)
                                                    || actor.containsPoint(ax + effect.width, ay + effect.height / 2)
                                                    || actor.containsPoint(ax + effect.width / 2, ay + effect.height)
                                                    || actor.containsPoint(ax + effect.width / 2, ay + effect.height / 2))
                                                    && Math.abs(ay - 10 - actor.offsetY) < 10 && actor.active
                                                    || (effect.type == 4 || effect.type == 3)
                                                    && (actor.containsPoint(ax + effect.width / 2, ay)
                                                    || actor.containsPoint(ax, ay + effect.height / 2)
                                                    || actor.containsPoint(ax + effect.width, ay + effect.height / 2)
                                                    || actor.containsPoint(ax + effect.width / 2, ay + effect.height)
                                                    || actor.containsPoint(ax + effect.width / 2, ay + effect.height / 2))
                                                    && actor.active)) {
                                                if ((dmg = effect.damage - actor.armour) <= 0) {
                                                    dmg = ((random.nextInt() >>> 1) % 10 + 11);
                                                }
                                                actor.health -= dmg;
                                                if (effect.type == 3 || effect.type == 4) {
                                                    actor.health -= 10;
                                                }
                                                if (actor.health > 0) {
                                                    switch (actor.kind) {
                                                        case 1:
                                                        case 2:
                                                        case 7:
                                                            if (actor.animIndex != 6 && actor.animIndex != 7 && actor.animIndex != 8) {
                                                                actor.setAnimation(7);
                                                            } else {
                                                                // Already hit or dying: the damage does not count.
                                                                actor.health += dmg + (effect.type == 3 || effect.type == 4 ? 10 : 0);
                                                                break partLoop;
                                                            }
                                                            break;
                                                    }
                                                } else {
                                                    switch (actor.kind) {
                                                        case 1:
                                                        case 2:
                                                        case 7:
                                                        case 8:
                                                        case 9:
                                                            if (actor.animIndex != 6 && actor.animIndex != 7 && actor.animIndex != 8) {
                                                                // The health check after this loop sets
                                                                // animation 8 and counts the kill. Kinds 7, 8 and
                                                                // 9 call startStageClear on the killing hit. The later
                                                                // check calls it again on every tick while the
                                                                // actor stays at zero health.
                                                                if (actor.kind == 7 || actor.kind == 8 || actor.kind == 9) {
                                                                    startStageClear(actor.kind);
                                                                }
                                                            } else {
                                                                actor.health += dmg + (effect.type == 3 || effect.type == 4 ? 10 : 0);
                                                                break partLoop;
                                                            }
                                                            break;
                                                    }
                                                }
                                                if (effect.type != 4 && effect.type != 3) {
                                                    effect.parts[k].done = true;
                                                }
                                                lastHitId = actor.spriteIndex;
                                                break;
                                            }
                                        } else if (effect.type < 20
                                                && actor.spriteIndex == 0
                                                && (actor.containsPoint(ax + effect.width / 2, ay)
                                                        || actor.containsPoint(ax + effect.width, ay + effect.height / 2)
                                                        || actor.containsPoint(ax + effect.width / 2, ay + effect.height)
                                                        || actor.containsPoint(ax + effect.width / 2, ay + effect.height / 2))
                                                && actionPressed && player.animIndex == 0) {
                                            if (actor.health > 0) {
                                                actor.setAnimation(12);
                                            }
                                            // Types 10, 11 and 12 select ammo type 0, 1 or 2 in
                                            // ammoType. Picking up the same type again while
                                            // ammo is left adds 3; a different type replaces the
                                            // ammo with 3 of the new type.
                                            if (effect.type == 10) {
                                                if (player.ammoType == 0 && player.ammo > 0) {
                                                    player.ammo += 3;
                                                } else {
                                                    player.ammo = 3;
                                                    player.ammoType = 0;
                                                }
                                            } else if (effect.type == 11) {
                                                if (player.ammoType == 1 && player.ammo > 0) {
                                                    player.ammo += 3;
                                                } else {
                                                    player.ammo = 3;
                                                    player.ammoType = 1;
                                                }
                                            } else if (effect.type == 12) {
                                                if (player.ammoType == 2 && player.ammo > 0) {
                                                    player.ammo += 3;
                                                } else {
                                                    player.ammo = 3;
                                                    player.ammoType = 2;
                                                }
                                            } else if (effect.type == 13) {
                                                // The health pickup adds 30 and is capped at
                                                // maxHealth. When power is already at or above
                                                // maxPower, bonusLevel is set to -1 first.
                                                int healthGain = 30;
                                                if (player.power >= player.maxPower) {
                                                    bonusLevel = -1;
                                                }
                                                player.health += healthGain;
                                                if (player.health >= player.maxHealth) {
                                                    player.health = player.maxHealth;
                                                }
                                            } else if (effect.type == 14) {
                                                int powerGain = 50;
                                                if (player.power >= player.maxPower) {
                                                    bonusLevel = -1;
                                                }
                                                // The energy pickup adds 50 and is capped at
                                                // maxPower. For example, with power at 80 and
                                                // maxPower at 100, the result is 100, not 130.
                                                player.power += powerGain;
                                                if (player.power > player.maxPower) {
                                                    player.power = player.maxPower;
                                                }
                                            } else if (effect.type == 15) {
                                                player.score += 500;
                                                bonusLevel = -1;
                                                player.diamonds++;
                                            }
                                            effect.parts[k].done = true;
                                            break;
                                        }
                                    }
                                }
                                if (actors[i].health <= 0) {
                                    if (actors[i].animIndex != 8) {
                                        actors[i].setAnimation(8);
                                        comboCount++;
                                        bonusCount++;
                                        comboTimer = bonusCount * 18;
                                        lastHitId = actors[i].spriteIndex;
                                        player.score += 100;
                                        actors[i].locked = false;
                                    }
                                    if (actors[i].kind == 7 || actors[i].kind == 8 || actors[i].kind == 9) {
                                        startStageClear(actors[i].kind);
                                    }
                                }
                            }
                        }
                        // Player control from the key flags.
                        if (player.health > 0) {
                            if (upHeld) {
                                if (player.animIndex == 2) {
                                    handleMove(1);
                                } else if (player.animIndex == 0) {
                                    player.setAnimation(2);
                                }
                                player.state = 1;
                                if (player.animIndex != 2) {
                                    upHeld = false;
                                    if (player.animIndex != 13 && player.animIndex != 14) {
                                        player.animFinished = true;
                                    }
                                }
                            } else if (rightHeld) {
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
                                    rightHeld = false;
                                    if (player.animIndex != 13 && player.animIndex != 14) {
                                        player.animFinished = true;
                                    }
                                } else if (player.animIndex == 3 && player.facing < 0) {
                                    rightHeld = false;
                                    if (player.animIndex != 13 && player.animIndex != 14) {
                                        player.animFinished = true;
                                    }
                                }
                            } else if (leftHeld) {
                                if (player.facing > 0 && (player.animIndex == 0 || player.animIndex == 2)) {
                                    player.flip();
                                } else if (player.animIndex == 0) {
                                    player.setAnimation(2);
                                } else if (player.animIndex == 2 || player.animIndex == 3) {
                                    handleMove(3);
                                }
                                if (leftTapped) {
                                    leftTapped = false;
                                    player.setAnimation(3);
                                } else if (player.animIndex == 3 && player.facing < 0) {
                                    handleMove(3);
                                }
                                player.state = 3;
                                if (player.animIndex != 2 && player.animIndex != 3) {
                                    leftHeld = false;
                                    if (player.animIndex != 13 && player.animIndex != 14) {
                                        player.animFinished = true;
                                    }
                                } else if (player.animIndex == 3 && player.facing > 0) {
                                    leftHeld = false;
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
                            } else if (jumpLeftRequested) {
                                jumpLeftRequested = false;
                                if (player.facing > 0) {
                                    player.flip();
                                }
                                if (player.animIndex == 0) {
                                    player.setAnimation(5);
                                }
                            } else if (jumpRightRequested) {
                                jumpRightRequested = false;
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
                            } else if (itemRequested) {
                                if (player.animIndex == 0) {
                                    player.setAnimation(1);
                                    if (player.ammo > 0) {
                                        spawnEffect(player.ammoType, player);
                                        player.ammo--;
                                    }
                                }
                                itemRequested = false;
                            } else if (skillRequested) {
                                if (player.animIndex == 0) {
                                    // A full bar (power at or above maxPower) gives the strong
                                    // attack 18. At least half the bar, via the shift by one,
                                    // gives 17. Less than half does nothing.
                                    if (player.power >= player.maxPower) {
                                        player.setAnimation(18);
                                    } else if (player.power >= player.maxPower >> 1) {
                                        player.setAnimation(17);
                                    }
                                }
                                skillRequested = false;
                            } else if (player.animFinished) {
                                // The checks run in priority order. More than 7 combo kills
                                // trigger animation 10 and set screenFlash, which skips this whole
                                // update branch from then on.
                                if (comboCount > 7 && player.animIndex != 10) {
                                    screenFlash = true;
                                    player.setAnimation(10);
                                    comboCount = 0;
                                } else if (comboCount > 2 && player.animIndex == 8) {
                                    player.setAnimation(9);
                                } else if (player.animIndex == 3) {
                                    player.setAnimation(11);
                                } else if (player.animIndex != 6) {
                                    // Animations 17 and 18 release their stored attack (effect 3
                                    // or 4) only when they finish. They also set screenFlash, so the
                                    // fighting update stops after the release.
                                    if (player.animIndex == 17) {
                                        screenFlash = true;
                                        spawnEffect(3, player);
                                    } else if (player.animIndex == 18) {
                                        screenFlash = true;
                                        spawnEffect(4, player);
                                    }
                                    player.setAnimation(0);
                                    player.wasHit = false;
                                }
                                player.state = player.facing == 1 ? (byte) 4 : (byte) 3;
                                player.animFinished = false;
                            }
                            if (idleAnim15Due) {
                                idleAnim15Due = false;
                                player.setAnimation(15);
                            } else if (idleAnim16Due) {
                                idleAnim16Due = false;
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
                            idleAnim16Due = true;
                        } else if (idleTicks > 100) {
                            idleAnim15Due = true;
                        }
                        lightAttackLanded = false;
                        for (int i = 0; i < spriteCount; i++) {
                            if (!actors[i].hidden) {
                                handleCollision(actors[i]);
                                updateActor(actors[i]);
                                actors[i].wasHit = false;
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
                            if (effects[j].finished) {
                                effects[j] = null;
                                continue;
                            }
                            if (!effects[j].active) {
                                continue;
                            }
                            Effect effect = effects[j];
                            int liveCount = 0;
                            for (int k = 0; k < effect.parts.length; k++) {
                                if (!effect.parts[k].done) {
                                    effect.parts[k].x += effect.parts[k].dx;
                                    effect.parts[k].y += effect.parts[k].dy;
                                    if (++effect.parts[k].age > effect.parts[k].life) {
                                        effect.parts[k].done = true;
                                    }
                                    liveCount++;
                                }
                            }
                            if (liveCount == 0) {
                                effect.finished = true;
                                effect.image = null;
                                System.gc();
                            }
                        }
                        if (player.animIndex == 5 && player.frameIndex > 0 && !player.animFinished) {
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
                            pendingScore = player.score;
                            System.out.println("tempScore = " + pendingScore);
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
                        // bonusLevel and all combo counters start over. hitDigitsX and hitBannerX are set
                        // to -20.
                        if (comboTimer > (bonusCount + 1) * 18) {
                            bonusLevel = bonusCount;
                            comboTimer = 0;
                            comboCount = 0;
                            bonusCount = 0;
                            hitDigitsX = -20;
                            hitBannerX = -20;
                        }
                        tapTicks++;
                        if (tapTicks > 7) {
                            tapCount = 0;
                            tapTicks = 0;
                        }
                    }
                    break;
                case 9:
                    progressTicks++;
                    break;
                case 46:
                    progressTicks++;
                    // progressTicks is incremented again right after reaching 50, so exitGame is called
                    // only once.
                    if (progressTicks == 50) {
                        progressTicks++;
                        ARPGMIDlet.exitGame();
                    }
                    break;
                case 101:
                    if (splashImage == null) {
                        splashImage = loadImage("/sp.png");
                    } else if (animTick > 140) {
                        backgroundImage = loadImage("/red.png");
                        originState = 101;
                        gameState = 102;
                        splashImage = null;
                        System.gc();
                    }
                    break;
                default:
                    break;
            }
            repaint();
            // Waits for the paint routine to set painted, so the logic never runs more than one
            // frame ahead of drawing.
            while (painted == 0) {
                Thread.yield();
            }
            painted = 0;
            while (System.currentTimeMillis() - startTime < frameDelay) {
                Thread.yield();
            }
        }
    }

    private static String[] wrapText(String str, int maxWidth) {
        int startIndex = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        String text = str + '\n';
        for (int i = 0; i < text.length(); i++) {
            lineWidth += font.charWidth(text.charAt(i));
            if (lineWidth >= maxWidth || text.charAt(i) == '\n') {
                lines.addElement(new String(text.substring(startIndex, i)));
                startIndex = i;
                if (text.charAt(i) == '\n') {
                    startIndex++;
                }
                lineWidth = startIndex == i ? font.charWidth(text.charAt(i)) : 0;
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Record layout is 5 ints of hiScores followed by 3 x 5 ints of hiScoreNames, 80 bytes in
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
                    dos.writeInt(hiScoreNames[i][j]);
                }
            }
            recordStore = RecordStore.openRecordStore("HiScore", true);
            byte[] data = baos.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                scoreRecordId = recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(scoreRecordId, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            dos.close();
            baos.close();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Fills hiScores and hiScoreNames from the "HiScore" store, creating the record on first run.
     */
    private void loadHiScores() {
        byte[] data = new byte[4];
        for (int i = 0; i < 4; i++) {
            data[i] = 0;
        }
        try {
            recordStore = RecordStore.openRecordStore("HiScore", true);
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
                        recordStore.closeRecordStore();
                        return;
                    }
                    System.out.println("hiScore[" + i + "]" + hiScores[i]);
                }
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 5; j++) {
                        hiScoreNames[i][j] = dis.readInt();
                    }
                }
                dis.close();
                bais.close();
            } else {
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

    public static void startStageClear(int type) {
        gameState = 30;
        for (int i = 1; i < spriteCount; i++) {
            if (actors[i] != null && actors[i].animIndex != 8) {
                actors[i].setAnimation(8);
            }
        }
        globalTick = 0;
        frameDelay = 300;
        if (type == 9) {
            finalBossKilled = true;
            System.out.println("yes");
        }
    }

    private void loadStage(byte level) {
        thirdLetterSet = false;
        secondLetterSet = false;
        firstLetterSet = false;
        finalBossKilled = false;
        frameDelay = 70;
        hitDigitsX = -20;
        lastHitId = 0;
        bonusSlideX = 0;
        maxCombo = 0;
        stockIcon = loadImage("/=.png");
        itemImages = new Image[6];
        for (int i = 0; i < itemImages.length; i++) {
            itemImages[i] = loadImage("/dis" + i + ".png");
        }
        heroSlashImage = loadImage("/slash.png");
        enemySlashImage = loadImage("/slash1.png");
        rightPadImage = loadImage("/rightpad.png");
        blinkIcon = loadImage("/x.png");
        flashImage = loadImage("/star.png");
        if (bigDigitImage == null) {
            bigDigitImage = loadImage("/number.png");
        }
        if (digitImage == null) {
            digitImage = loadImage("/number1.png");
        }
        if (hitBanner == null) {
            hitBanner = loadImage("/hits.png");
        }
        musicPlaying = false;
        resetMusic();
        scriptState = 5;
        varCount = 0;
        declCount = 0;
        scriptVars = new Particle[4];
        loadImages = new Image[2];
        for (int i = 0; i < loadImages.length; i++) {
            loadImages[i] = loadImage("/load" + i + ".png");
        }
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
        loader.close();
        cacheLoader = new Loader("/co");
        cameraY = 0;
        cameraX = 0;
        if (player == null) {
            player = new Actor(0, 0);
            player.passThrough = 1;
            actors[spriteCount++] = player;
            player.reset();
            player.animIndex = 0;
        } else {
            actors[spriteCount++] = player;
        }
        loadScript(cacheLoader, "/var.s");
        // Runs the variable script one step per line before the level's start script is
        // loaded.
        for (int i = 0; i < scriptLineCount; i++) {
            stepScript();
        }
        if (level == 0) {
            loadScript(cacheLoader, "/start.s");
            stageDialogue[0] = "\u8776\u821e\uff1a\u90d1\u5927\u54e5\uff0c\u4f60\u5728\u641e\u4ec0\u4e48\u9b3c\uff0c\u6211\u662f\u8776\u82b1\u697c\u7684\u8776\u821e\u554a\uff01";
            stageDialogue[1] = "\u90d1\u4e07\u9e4f\uff1a\u8776\u821e\u59b9\u5b50\uff0c\u4e0d\u77e5\u9053\u53f8\u9a6c\u4e49\u7684\u624b\u4e0b\u5728\u6211\u8eab\u4e0a\u52a8\u4e86\u4ec0\u4e48\u624b\u811a\uff0c\u6211\u7684\u8eab\u4f53\u6839\u672c\u4e0d\u542c\u6211\u4f7f\u5524\u4e86\uff0c\u4f60\u2026\u2026\u4f60\u81ea\u5df1\u5c0f\u5fc3\uff0c\u5c3d\u5feb\u628a\u6211\u51fb\u5012\u5427\uff0c\u5426\u5219\u2026\u2026\u5426\u5219\u6211\u771f\u4e0d\u77e5\u9053\u4f1a\u5e72\u51fa\u4ec0\u4e48\u4e8b\u6765\u2026\u2026";
            stageDialogue[2] = "\u8776\u821e\uff1a\u53ef\u6076\u7684\u53f8\u9a6c\u4e49\u2026\u2026\u5514\uff0c\u90d1\u5927\u54e5\uff0c\u5bf9\u4e0d\u8d77\u4e86\uff01";
        } else if (level == 1) {
            loadScript(cacheLoader, "/start1.s");
            stageDialogue[0] = "\u8776\u821e\uff1a\u6bb5\u65e0\u654c\uff0c\u4f60\u8fd9\u7b28\u725b\uff0c\u96be\u9053\u4f60\u73b0\u5728\u8fd8\u6ca1\u770b\u6e05\u695a\u53f8\u9a6c\u4e49\u7684\u771f\u9762\u76ee\u4e48\uff1f\u4ed6\u80fd\u5728\u90d1\u5927\u54e5\u8eab\u4e0a\u52a8\u90a3\u79cd\u624b\u811a\uff0c\u8fd9\u6837\u7684\u4eba\u4f1a\u662f\u597d\u4eba\u4e48\uff1f";
            stageDialogue[1] = "\u6bb5\u65e0\u654c\uff1a\u53ef\u6076\uff0c\u5927\u4eba\u662f\u4e0d\u4f1a\u8fd9\u4e48\u5bf9\u6211\u7684\uff0c\u6211\u2026\u2026\u6211\u4e00\u5b9a\u4f1a\u8a93\u6b7b\u6548\u5fe0\u523a\u53f2\u5927\u4eba\u7684\u3002";
            stageDialogue[2] = "\u8776\u821e\uff1a\u4f60\u8fd8\u771f\u662f\u65e0\u53ef\u6551\u836f\u4e86\uff0c\u4e5f\u7f62\uff0c\u80fd\u5bf9\u4eba\u5c3d\u5fe0\u5230\u5e95\uff0c\u5012\u4e5f\u7b97\u662f\u6761\u597d\u6c49\uff0c\u5c31\u8ba9\u4f60\u597d\u597d\u4f11\u606f\u4e00\u4e0b\u5427\u3002";
        } else if (level == 2) {
            loadScript(cacheLoader, "/start2.s");
            stageDialogue[0] = "\u8776\u821e\uff1a\u53f8\u9a6c\u4e49\uff0c\u73b0\u5728\u4f60\u6ca1\u4e86\u6bb5\u65e0\u654c\uff0c\u6ca1\u4e86\u624b\u4e0b\u7684\u58eb\u5175\uff0c\u6211\u770b\u4f60\u8fd8\u6709\u4ec0\u4e48\u672c\u4e8b\uff01";
            stageDialogue[1] = "\u53f8\u9a6c\u4e49\uff1a\u5c0f\u4e2b\u5934\uff0c\u83ab\u975e\u4f60\u4ee5\u4e3a\u672c\u5927\u4eba\u80fd\u6709\u5982\u4eca\u7684\u5730\u4f4d\uff0c\u5168\u662f\u4f9d\u9760\u6bb5\u65e0\u654c\u90a3\u83bd\u592b\u4e48\uff1f\u5b9e\u8bdd\u544a\u8bc9\u4f60\uff0c\u6211\u624d\u662f\u519b\u4e2d\u7b2c\u4e00\u9ad8\u624b\uff0c\u6765\u5427\uff0c\u8ba9\u672c\u5927\u4eba\u6765\u597d\u597d\u201c\u62db\u547c\u201d\u4f60\u5427\u3002";
            stageDialogue[2] = "\u8776\u821e\uff1a\u6015\u4f60\u4e0d\u6210\uff1f\u65e2\u7136\u6562\u6765\uff0c\u5c31\u6ca1\u6307\u671b\u80fd\u8f7b\u677e\u4e86\u4e8b\uff0c\u6765\u5427\uff0c\u8ba9\u6211\u770b\u770b\u4f60\u8fd9\u201c\u7b2c\u4e00\u9ad8\u624b\u201d\u6709\u4f55\u672c\u4e8b\u3002";
        }
        // stageNumber stores the level shifted by one.
        stageNumber = (byte) (level + 1);
        restartMusic(0);
        transitioning = false;
    }

    private static void clearSprites() {
        for (int i = 0; i < spriteCount; i++) {
            actors[i] = null;
        }
        if (kind1Sheet != null) {
            kind1Sheet = null;
        }
        if (kind2Sheet != null) {
            kind2Sheet = null;
        }
        spriteCount = 0;
        imageKeys = null;
        cachedImages = null;
        System.gc();
        imageKeys = new String[imageCapacity];
        cachedImages = new Image[imageCapacity];
        imageCount = 0;
    }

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
        tilesetImage = null;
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
            case Canvas.KEY_NUM5:
                gameCode = -5;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                gameCode = -4;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                gameCode = -3;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                gameCode = -2;
                break;
            case -1:
            case Canvas.KEY_NUM2:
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
        this.keyCode = Math.abs(keyCode);
        int originalCode = this.keyCode;
        try {
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    this.keyCode = -1;
                    break;
                case Canvas.LEFT:
                    this.keyCode = -3;
                    break;
                case Canvas.RIGHT:
                    this.keyCode = -4;
                    break;
                case Canvas.DOWN:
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
        switch (originalCode) {
            case Canvas.KEY_POUND:
            case 106:
                this.keyCode = Canvas.KEY_POUND;
                break;
            case Canvas.KEY_STAR:
            case 117:
                this.keyCode = Canvas.KEY_STAR;
                break;
            case Canvas.KEY_NUM0:
            case 109:
                this.keyCode = Canvas.KEY_NUM0;
                break;
            case Canvas.KEY_NUM1:
            case 114:
                this.keyCode = Canvas.KEY_NUM1;
                break;
            case Canvas.KEY_NUM2:
            case 116:
                this.keyCode = Canvas.KEY_NUM2;
                break;
            case Canvas.KEY_NUM3:
            case 121:
                this.keyCode = Canvas.KEY_NUM3;
                break;
            case Canvas.KEY_NUM4:
            case 102:
                this.keyCode = Canvas.KEY_NUM4;
                break;
            case Canvas.KEY_NUM5:
            case 103:
                this.keyCode = Canvas.KEY_NUM5;
                break;
            case Canvas.KEY_NUM6:
            case 104:
                this.keyCode = Canvas.KEY_NUM6;
                break;
            case Canvas.KEY_NUM7:
            case 118:
                this.keyCode = Canvas.KEY_NUM7;
                break;
            case Canvas.KEY_NUM8:
            case 98:
                this.keyCode = Canvas.KEY_NUM8;
                break;
            case Canvas.KEY_NUM9:
            case 110:
                this.keyCode = Canvas.KEY_NUM9;
        }
        return this.keyCode;
    }

    public final void keyPressed(int keyCode) {
        int mapped = mapKey(keyCode);
        if (transitioning || screenFlash) {
            return;
        }
        keyPending = true;
        lastKey = mapped == -11 ? -7 : mapped;
        idleTicks = 0;
        if (gameState == 5) {
            keyPending = false;
            loadMenu();
        }
    }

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

    protected final void keyReleased(int keyCode) {
        int mapped = mapKey(keyCode);
        keyPending = false;
        actionPressed = false;
        attackHeld = false;
        itemRequested = false;
        downKeyHeld = false;
        rightHeld = false;
        leftHeld = false;
        upHeld = false;
        // Detect a double tap of right or of left; a tap the other way starts a new count
        boolean right = rightKeypadSeq[0] == mapped || rightArrowSeq[0] == mapped;
        if (right != lastTapRight) {
            tapCount = 0;
        }
        lastTapRight = right;
        if (rightKeypadSeq[tapCount] == mapped || rightArrowSeq[tapCount] == mapped) {
            tapCount++;
            if (tapCount > 1) {
                rightTapped = true;
                tapCount = 0;
            }
        } else if (leftKeypadSeq[tapCount] == mapped || leftArrowSeq[tapCount] == mapped) {
            tapCount++;
            if (tapCount > 1) {
                leftTapped = true;
                tapCount = 0;
            }
        } else {
            tapCount = 0;
        }
        tapTicks = 0;
    }

    // Per-kind update: ends finished animations, wakes further actors and moves the actor inside the map.
    private void updateActor(Actor actor) {
        if (actor.hidden)
            return;
        if (!actor.active) {
            return;
        }
        switch (actor.kind) {
            case 1:
            case 3:
                if (actor.animIndex == 9 && player.animIndex == 7) {
                    actor.setAnimation(10);
                }
                if (actor.animFinished) {
                    // Animation 8 ending hides the actor and releases its lock; what follows
                    // depends on the mode of scriptVars[2].
                    if (actor.animIndex == 8) {
                        actor.hidden = true;
                        actor.locked = false;

                        if (scriptVars[2].value == 0) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
                                globalTick = 0; return;
                            }
                            if (actor.spriteIndex == 2) {
                                if (!actors[3].active) {
                                    actors[3].active = true;
                                }
                                if (!actors[4].active) {
                                    actors[4].active = true;
                                }
                            } else if (actor.spriteIndex == 4) {
                                if (!actors[5].active) {
                                    actors[5].active = true;
                                }
                                if (!actors[6].active) {
                                    actors[6].active = true;
                                }
                            }
                        } else if (scriptVars[2].value == 1) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
                                globalTick = 0; return;
                            }
                            if (actor.spriteIndex == 2) {
                                if (!actors[4].active) {
                                    actors[4].active = true;
                                }
                            } else if (actor.spriteIndex == 4) {
                                if (!actors[3].active) {
                                    actors[3].active = true;
                                }
                                if (!actors[5].active) {
                                    actors[5].active = true;
                                }
                                if (!actors[6].active) {
                                    actors[6].active = true;
                                }
                            }
                        } else if (scriptVars[2].value == 2) {
                            if (gameState != 30) {
                                if (actor.spriteIndex == 2) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                } else if (actor.spriteIndex == 3 &&
                                    !actors[4].active)
                                {
                                    actors[4].active = true;
                                }
                            }
                        } else if (scriptVars[2].value == 7) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
                                globalTick = 0; return;
                            }
                            if (actor.spriteIndex == 2) {
                                if (!actors[3].active) {
                                    actors[3].active = true;
                                }
                                if (!actors[4].active) {
                                    actors[4].active = true;
                                }
                            } else if (actor.spriteIndex == 4) {
                                if (!actors[5].active) {
                                    actors[5].active = true;
                                }
                                if (!actors[6].active) {
                                    actors[6].active = true;
                                }
                            }
                        } else if (scriptVars[2].value == 9 && gameState != 30) {
                            if (actor.spriteIndex == 1) {
                                if (!actors[2].active) {
                                    actors[2].active = true;
                                }
                            } else if (actor.spriteIndex == 2) {
                                if (!actors[3].active) {
                                    actors[3].active = true;
                                }
                                if (!actors[4].active) {
                                    actors[4].active = true;
                                }
                            } else if (actor.spriteIndex == 3) {
                                if (!actors[4].active) {
                                    actors[4].active = true;
                                }
                            } else if (actor.spriteIndex == 4) {
                                if (!actors[5].active) {
                                    actors[5].active = true;
                                }
                                if (!actors[6].active) {
                                    actors[6].active = true;
                                }
                            }
                        }

                        // A negative dropType means no effect is spawned.
                        if (actor.dropType >= 0) {
                            spawnEffect(actor.dropType, actor);
                        }
                    } else if (actor.animIndex == 7) {
                        actor.setAnimation(3);
                    } else if (actor.animIndex != 9) {
                        actor.setAnimation(0);
                        actor.wasHit = false;
                    }
                    if (actor.prevAnim == 10) {
                        if (actor.offsetX >= actor.facing * 36 && actor.offsetY >= 0 && actor.offsetX + (actor.width >> 1) - actor.facing * 36 < this.mapCols * this.tileWidth &&
                            actor.offsetY + actor.height < this.mapRows * this.tileHeight)
                        {
                            actor.offsetX -= actor.facing * 36; }
                        actor.prevAnim = 0;
                    }
                    actor.state = (byte)((actor.facing == 1) ? 4 : 3);
                    actor.animFinished = false;
                    return;
                }
                if (actor.animIndex == 4 && actor.frameIndex > 0 && !actor.animFinished) {
                    if (actor.offsetX < 2 * actor.width ||
                        actor.offsetX + actor.width >= this.mapCols * this.tileWidth)
                        return;
                    if (!canMove(actor)) {
                        return;
                    }
                    actor.move(actor.state, 0, 0, screenWidth, screenHeight, 2);
                } else if ((actor.animIndex == 7 || actor.animIndex == 8) && actor.frameIndex > 0 &&
                    actor.frameIndex < 5 && !actor.animFinished) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX < 2 * actor.width ||
                        actor.offsetX + actor.width >= this.mapCols * this.tileWidth)
                        return;
                    if (canMove(actor)) {
                        step(actor);
                    }
                } else if (actor.animIndex == 11 && actor.frameIndex > 0 &&
                    actor.frameIndex < 5 && !actor.animFinished) {
                    actor.state = 2;
                    if (actor.offsetX < 0 || actor.offsetY < 0 || actor.offsetX + (actor.width >> 1) >= this.mapCols * this.tileWidth)
                        return;
                    if (actor.offsetY + actor.height < this.mapRows * this.tileHeight)
                    {
                        step(actor); }
                } else if (player.animIndex == 10 && lightAttackLanded && actor.wasHit) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX < 0 || actor.offsetY < 0 || actor.offsetX + (actor.width >> 1) >= this.mapCols * this.tileWidth)
                        return;
                    if (actor.offsetY + actor.height < this.mapRows * this.tileHeight) {
                        step(actor);
                    }
                }
                return;

            case 2:
                if (actor.animIndex == 9 && player.animIndex == 7) {
                    actor.setAnimation(10);
                }
                if (actor.animFinished) {
                    if (actor.animIndex == 8) {
                        actor.hidden = true;
                        actor.locked = false;
                        if (scriptVars[2].value == 3) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
                                globalTick = 0;

                                return;
                            }
                            if (gameState != 30) {
                                if (actor.spriteIndex == 2) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                } else if (actor.spriteIndex == 4) {
                                    if (!actors[5].active) {
                                        actors[5].active = true;
                                    }
                                    if (!actors[6].active) {
                                        actors[6].active = true;
                                    }
                                }
                            }
                        } else if (scriptVars[2].value == 4) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
                                globalTick = 0;

                                return;
                            }
                            if (actor.spriteIndex == 2) {
                                if (!actors[3].active) {
                                    actors[3].active = true;
                                }
                                if (!actors[4].active) {
                                    actors[4].active = true;
                                }
                            }
                        } else if (scriptVars[2].value == 5) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden && actors[6].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
                                globalTick = 0;

                                return;
                            }
                            if (gameState != 30) {
                                if (actor.spriteIndex == 2) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                } else if (actor.spriteIndex == 4) {
                                    if (!actors[5].active) {
                                        actors[5].active = true;
                                    }
                                    if (!actors[6].active) {
                                        actors[6].active = true;
                                    }
                                }
                            }
                        } else if (scriptVars[2].value == 6) {
                            if (gameState != 30) {
                                if (actor.spriteIndex == 2) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                } else if (actor.spriteIndex == 3) {
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                } else if (actor.spriteIndex == 4 &&
                                    !actors[5].active) {
                                    actors[5].active = true;
                                }
                            }
                        } else if (scriptVars[2].value == 8) {
                            if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden) {
                                player.setAnimation(0);
                                gameState = 4;
                                globalTick = 0;

                                return;
                            }
                            if (actor.spriteIndex == 2) {
                                if (!actors[3].active) {
                                    actors[3].active = true;
                                }
                                if (!actors[4].active) {
                                    actors[4].active = true;
                                }
                            }
                        }

                        if (actor.dropType >= 0) {
                            spawnEffect(actor.dropType, actor);
                        }
                    } else if (actor.animIndex == 7) {
                        actor.setAnimation(3);
                    } else if (actor.animIndex != 9) {
                        actor.setAnimation(0);
                        actor.wasHit = false;
                    }
                    if (actor.prevAnim == 10) {
                        if (actor.offsetX >= actor.facing * 72 && actor.offsetY >= 0 && actor.offsetX + (actor.width >> 1) - actor.facing * 72 < this.mapCols * this.tileWidth)
                        {
                            actor.offsetX -= actor.facing * 72; }
                        actor.prevAnim = 0;
                    }
                    actor.state = (byte)((actor.facing == 1) ? 4 : 3);
                    actor.animFinished = false;
                    return;
                }
                if (actor.animIndex == 4 && actor.frameIndex > 0 && !actor.animFinished) {
                    return;
                }
                if ((actor.animIndex == 7 || actor.animIndex == 8 || actor.animIndex == 11) && actor.frameIndex > 0 &&
                    actor.frameIndex < 5 && !actor.animFinished) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX < 0 || actor.offsetY < 0 || actor.offsetX + (actor.width >> 1) >= this.mapCols * this.tileWidth)
                        return;
                    if (actor.offsetY + actor.height < this.mapRows * this.tileHeight) {
                        step(actor); return;
                    }
                } else if (actor.animIndex == 11 && actor.frameIndex > 0 &&
                    actor.frameIndex < 5 && !actor.animFinished) {
                    actor.state = 2;
                    if (actor.offsetX >= 0 && actor.offsetY >= 0 && actor.offsetX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.offsetY + actor.height < this.mapRows * this.tileHeight)
                    {
                        step(actor); }
                } else if (player.animIndex == 10 && lightAttackLanded && actor.wasHit) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX < 0 || actor.offsetY < 0 || actor.offsetX + (actor.width >> 1) >= this.mapCols * this.tileWidth)
                        return;
                    if (actor.offsetY + actor.height < this.mapRows * this.tileHeight) {
                        step(actor);
                    }
                }
                return;

            case 7:
                if (actor.animFinished) {
                    if (actor.animIndex == 8) {
                        actor.hidden = true;
                        actor.locked = false;
                    } else if (actor.animIndex == 7) {
                        actor.setAnimation(4);
                        if (!actors[2].active) {
                            actors[2].active = true;
                        }
                    } else {
                        actor.setAnimation(0);
                        actor.wasHit = false;
                    }

                    actor.state = (byte)((actor.facing == 1) ? 4 : 3);
                    actor.animFinished = false;
                    return;
                }
                if ((actor.animIndex == 7 || actor.animIndex == 8) && actor.frameIndex > 0 &&
                    actor.frameIndex < 5 && !actor.animFinished) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX < 2 * actor.width ||
                        actor.offsetX + actor.width >= this.mapCols * this.tileWidth)
                        return;
                    step(actor);
                } else if (actor.animIndex == 11 && actor.frameIndex > 0 &&
                    actor.frameIndex < 7) {
                    if (actor.frameIndex == 4) {
                        this.dialogueIndex = 0;
                        this.dialogTicks = 0;
                        currentText = wrapText(stageDialogue[0], screenWidth - 25);
                        lineCount = currentText.length;
                        gameState = 8;
                        actor.animFinished = true;
                    }
                    actor.state = 2;
                    if (actor.offsetX >= 0 && actor.offsetY >= 0 && actor.offsetX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.offsetY + actor.height < this.mapRows * this.tileHeight)
                    {
                        step(actor); }
                } else if (player.animIndex == 10 && lightAttackLanded && actor.wasHit) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX < 0 || actor.offsetY < 0 || actor.offsetX + (actor.width >> 1) >= this.mapCols * this.tileWidth)
                        return;
                    if (actor.offsetY + actor.height < this.mapRows * this.tileHeight) {
                        step(actor);
                    }
                }
                return;

            case 8:
                if (actor.animFinished) {
                    if (actor.animIndex == 8) {
                        actor.hidden = true;
                        actor.locked = false;
                    } else if (actor.animIndex == 7) {
                        actor.setAnimation(4);
                        if (!actors[2].active) {
                            actors[2].active = true;
                        }
                    } else {
                        // For kind 8, animation 2 keeps playing after it ends and only wasHit is
                        // cleared.
                        if (actor.animIndex != 2) {
                            actor.setAnimation(0);
                        }
                        actor.wasHit = false;
                    }

                    actor.state = (byte)((actor.facing == 1) ? 4 : 3);
                    actor.animFinished = false;
                    return;
                }
                if ((actor.animIndex == 7 || actor.animIndex == 8) && actor.frameIndex > 0 &&
                    actor.frameIndex < 5 && !actor.animFinished) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX < 2 * actor.width ||
                        actor.offsetX + actor.width >= this.mapCols * this.tileWidth)
                        return;
                    step(actor);
                } else if (actor.animIndex == 9 && actor.frameIndex > 0 &&
                    actor.frameIndex < 7) {
                    if (actor.frameIndex == 5) {
                        this.dialogueIndex = 0;
                        this.dialogTicks = 0;
                        currentText = wrapText(stageDialogue[0], screenWidth - 25);
                        lineCount = currentText.length;
                        gameState = 8;
                        actor.animFinished = true;
                    }
                    actor.state = 2;
                    if (actor.offsetX >= 0 && actor.offsetY >= 0 && actor.offsetX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.offsetY + actor.height < this.mapRows * this.tileHeight)
                    {
                        step(actor); }
                } else if (player.animIndex == 10 && lightAttackLanded && actor.wasHit) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX < 0 || actor.offsetY < 0 || actor.offsetX + (actor.width >> 1) >= this.mapCols * this.tileWidth)
                        return;
                    if (actor.offsetY + actor.height < this.mapRows * this.tileHeight) {
                        step(actor);
                    }
                }
                return;

            case 9:
                if (actor.animFinished) {
                    if (actor.animIndex == 8) {
                        actor.hidden = true;
                        actor.locked = false;
                    } else if (actor.animIndex == 7) {
                        actor.setAnimation(3);
                    } else if (actor.animIndex != 9) {
                        actor.setAnimation(0);
                        actor.wasHit = false;
                    }

                    actor.state = (byte)((actor.facing == 1) ? 4 : 3);
                    actor.animFinished = false;
                    return;
                }
                if ((actor.animIndex == 7 || actor.animIndex == 8) && actor.frameIndex > 0 &&
                    actor.frameIndex < 5) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX >= 0 && actor.offsetY >= 0 && actor.offsetX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.offsetY + actor.height < this.mapRows * this.tileHeight)
                    {
                        step(actor); }
                } else if (actor.animIndex == 11 && actor.frameIndex > 0 &&
                    actor.frameIndex < 5) {
                    actor.state = 2;
                    if (actor.offsetX >= 0 && actor.offsetY >= 0 && actor.offsetX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.offsetY + actor.height < this.mapRows * this.tileHeight)
                    {
                        step(actor); }

                    if (actor.frameIndex == 4) {
                        this.dialogueIndex = 0;
                        this.dialogTicks = 0;
                        currentText = wrapText(stageDialogue[0], screenWidth - 25);
                        lineCount = currentText.length;
                        gameState = 8;
                        actor.animFinished = true;
                    }

                } else if (player.animIndex == 10 && lightAttackLanded && actor.wasHit) {
                    actor.state = (byte)((actor.facing == -1) ? 4 : 3);
                    if (actor.offsetX < 0 || actor.offsetY < 0 || actor.offsetX + (actor.width >> 1) >= this.mapCols * this.tileWidth)
                        return;
                    if (actor.offsetY + actor.height < this.mapRows * this.tileHeight) {
                        step(actor);
                    }
                }
                return;
            default:
                return;
        }
    }

	// Per-frame AI for an enemy actor: picks its next move from its state,
	// the player's position and the other actors around it.
	private void updateUnit (Actor actor) { // Choosing action according to current situation
		
		if ( actor.hidden ) return;
		if (actor.health <= 0) return;
		if ( !actor.active ) return;
		
		// Face the player
		if (player.facing > 0) { // Player is facing right
			
			// Compares the actor's leading half-width edge with the player's. width>>1 is half the
			// width, so a width of 24 gives an offset of 12. The sign of the player's half-width
			// term swaps with the player's facing in the else branch below.
			if ( actor.facing > 0 && (actor.drawX + (actor.width>>1) - player.drawX - (player.width>>1) ) > 0) actor.flip();
			else if ( actor.facing < 0 && (actor.drawX - (actor.width>>1) - player.drawX - (player.width>>1) ) < 0) actor.flip();
			}
		else { // Player is facing left
			
			if ( actor.facing > 0 && (actor.drawX + (actor.width>>1) - player.drawX + (player.width>>1) ) > 0) actor.flip();
			else if ( actor.facing < 0 && (actor.drawX - (actor.width>>1) - player.drawX + (player.width>>1)  ) < 0) actor.flip();
			}
			
		switch (actor.kind) {
			
            case 1:
                if (actor.animIndex == 6 || actor.animIndex == 8 || actor.animIndex == 7 || actor.animIndex == 9 || actor.animIndex == 10) return;
                
				// allyHit is set as soon as another visible actor was hit
				for (int i = 1; i < spriteCount; i++) { 
					 if (actors[i].active && actors[i].spriteIndex != actor.spriteIndex) {
						 if (actors[i].wasHit && !actors[i].hidden) { actor.allyHit = true; break; }
					 }
				}
				
                // Only one actor (kind 7 aside) may be locked at a time
                actor.locked = true;
				for (int i = 1; i < spriteCount; i++) {
					if (actors[i].active && actors[i].spriteIndex != actor.spriteIndex && actors[i].kind != 7) {
						if (actors[i].locked) { actor.locked = false; break; }
					}
				}
				
				if (actor.locked) {
				
					if (!actor.allyHit) {
					
						// The step switch only runs while the actor was not hit and is not in
						// animation 9 or 4. Otherwise stepTicks does not advance and the step
						// stalls.
						if ( !actor.wasHit && actor.animIndex != 9 &&  actor.animIndex != 4) {
							switch (actor.aiStep) {
	
								case 0:
									if (++ actor.stepTicks > 5)  { 
										setAiStep(actor, 1); 
										return; 
									}
									break;
	
								case 1:
									if (actor.animIndex != 0) actor.setAnimation(0);
									if (++ actor.stepTicks > 4)  { 
										setAiStep(actor, 2); 
										return; 
									}
									break;
	
								case 2:
									if (++ actor.stepTicks < 20) {
										if (Math.abs(actor.offsetY - player.offsetY) > 7) {
											if (actor.offsetY - player.offsetY < 0) moveDown(actor);
											else moveUp(actor); 
											return;
											}
										else moveForward(actor);
										if (Math.abs(actor.frontX - player.frontX) < 25) { 
											setAiStep(actor, 8); 
											return; }
										}
									
									else {
										setAiStep(actor, 3); 
										return;
										}
									break;
	
								case 3: // Moving to player
									if (++ actor.stepTicks < 20) { 
										if (actor.offsetY - player.offsetY < 0) moveDown(actor);
										else moveUp(actor);
										}
									moveForward(actor);
									if ( Math.abs(actor.frontX - player.frontX) < 30  && Math.abs(actor.offsetY - player.offsetY) < 7) { 
										setAiStep(actor, 8); 
										return; }
									
									else  { 
										setAiStep(actor, 2); 
										return; }
	
								case 4:
									if (++ actor.stepTicks < 10) moveBackward(actor);
									else if (actor.stepTicks < 11) halt(actor);
									else { 
										setAiStep(actor, 3); 
										return; }
									break;
	
								case 5:
									if (++ actor.stepTicks > 4)  { 
										setAiStep(actor, 3); 
										return; 
									}
									break;
									
								// Steps 6 and 7 leave the actor idle here without advancing
								// stepTicks.
								case 6:
								case 7:
									return;
	
								// When stepTicks passes 2, a player that was not hit sends the
								// actor to step 5 and a player that was hit sends it to step 4. Only the
								// step-5 path returns at once.
								case 8:
									if (actor.animIndex != 3) actor.setAnimation(3);
									if (++ actor.stepTicks > 2)  { 
										if (!player.wasHit) {
											setAiStep(actor, 5);
											return;
											}
										else {
											setAiStep(actor, 4);
										}
									}
									break;
								}
							}
						}
	
					else {
						// This allyHit path skips the step switch. With the same facing as the
						// player, the actor closes the vertical gap first, then follows
						// horizontally and clears allyHit.
						if (actor.facing == player.facing) { 
							if (Math.abs(actor.offsetY - player.offsetY) > 7) {
								if (actor.offsetY - player.offsetY < 0) moveDown(actor); 
								else moveUp(actor); // following the player
								return;
								}
							else {
								moveForward(actor); // already following the player
								if (Math.abs(actor.frontX - player.frontX) < 30) setAiStep(actor, 8);
								actor.allyHit = false;
								return;
							}
						}
						else {
							// The screen test covers drawX from 0 to screenWidth, both ends
							// included. Outside that range the actor resets to animation 0 and
							// clears allyHit.
							if (actor.drawX <= screenWidth && actor.drawX >= 0) {
								moveBackward(actor); // still on screen
								return;
								}
							else {
								if (actor.animIndex != 0) actor.setAnimation(0);
								actor.allyHit = false;
								return;
								}
						}
					} // if (!actor.allyHit)
					
				} // if (actor.locked)
				
				else {
					
					if (!actor.allyHit) {
						
						// In the unlocked path the steps do not return after setAiStep. The
						// proximity check below therefore still runs in the same tick and
						// can override the new step with step 8.
						if ( !actor.wasHit  && actor.animIndex != 9 && actor.animIndex != 4) {
							switch (actor.aiStep) {

								case 0:
									if (++ actor.stepTicks > 4)  { 
										setAiStep(actor, 1); 
									}
									break;

								case 1:
									if (actor.animIndex != 0) actor.setAnimation(0);
									if (++ actor.stepTicks > 4)  { 
										setAiStep(actor, 2); 
									}
									break;

								case 2:
									if (++ actor.stepTicks < 30) {
										if (Math.abs(actor.offsetY - player.offsetY) > 7) {
											if (actor.offsetY - player.offsetY < 0) moveDown(actor);
											else moveUp(actor); 
											}
										else moveBackward(actor);
									}
									else { setAiStep(actor, 3); }
									break;

								case 3: // Moving to player
									if (++ actor.stepTicks < 20) { 
										if (actor.offsetY - player.offsetY < 0) moveDown(actor);
										else moveUp(actor);
										moveForward(actor);
										}
									else setAiStep(actor, 1);
									break;

								case 4:
									if (++ actor.stepTicks < 10) moveBackward(actor);
									else if (actor.stepTicks < 11) halt(actor);
									else { 
										setAiStep(actor, 3); 
									}
									break;

									
								case 5:
									if (++ actor.stepTicks > 4)  { 
										setAiStep(actor, 2); 
									}
									break;
									
								case 8:
									if (actor.animIndex != 3) actor.setAnimation(3);
									if (++ actor.stepTicks > 2)  { 
										if (player.wasHit) {
											setAiStep(actor, 2);
											}
										else {
											setAiStep(actor, 5);
										}
									}
									break;
								}
							}
							
						// Any unlocked actor without allyHit within 25 horizontally and under 7
						// vertically goes straight to step 8, whatever its step.
						if ( Math.abs(actor.frontX - player.frontX) < 25  && Math.abs(actor.offsetY - player.offsetY) < 7) { 
							setAiStep(actor, 8);
							return;
							}
							
						}
					else {
						if (actor.facing == player.facing) {
							if ( Math.abs(actor.offsetY - player.offsetY) > 7) {
								if (actor.offsetY - player.offsetY < 0) moveDown(actor); 
								else moveUp(actor); // following the player
								return;
								}
							else {
								moveForward(actor); // already following the player
								if ( Math.abs(actor.frontX - player.frontX) < 30  ) { setAiStep(actor, 8); actor.allyHit = false; return; }
							}
							}
						else {
							if (actor.drawX <= screenWidth && actor.drawX >= 0) { moveBackward(actor); return; } // still on screen
							else {
								if (actor.animIndex != 0) actor.setAnimation(0);
								actor.allyHit = false;
							}
						}
					} // if (!actor.allyHit)
				}// if (actor.locked)
				break;
				
            case 2:
            	if (actor.animIndex == 6 || actor.animIndex == 8 || actor.animIndex == 7 || actor.animIndex == 9 || actor.animIndex == 10) return;
				
				// allyHit is set as soon as another visible actor was hit
				for (int i = 1; i < spriteCount; i++) { 
					 if (actors[i].active && actors[i].spriteIndex != actor.spriteIndex) {
						 if (actors[i].wasHit && !actors[i].hidden) { actor.allyHit = true; break; }
					 }
				}
				
                actor.locked = true;
                
                if (actor.kind != 9) {
	                for (int i = 1; i < spriteCount; i++) {
						if (actors[i].active && actors[i].spriteIndex != actor.spriteIndex && actors[i].kind != 7) {
							if (actors[i].locked) { actor.locked = false; break; }
						}
					}
                }
                
				if (actor.locked) {
				
					if (!actor.allyHit) {
					
						if ( !actor.wasHit  && actor.animIndex != 9 && actor.animIndex != 4) {
							switch (actor.aiStep) {
	
								case 0:
									if (++ actor.stepTicks > 4)  { 
										setAiStep(actor, 1); 
										return; 
									}
									break;
	
								case 1:
									if (actor.animIndex != 0) actor.setAnimation(0);
									if (++ actor.stepTicks > 4)  { setAiStep(actor, 2); 
									return; }
									break;
	
								case 2:
									if (++ actor.stepTicks < 20) {
										if (Math.abs(actor.offsetY - player.offsetY) > 7) {
											if (actor.offsetY - player.offsetY < 0) moveDown(actor);
											else moveUp(actor); 
											return;
											}
										else moveForward(actor);
										if (Math.abs(actor.frontX - player.frontX) < 25) { 
											setAiStep(actor, 8); 
											return; 
										}
									}
									else { 
										setAiStep(actor, 3); 
										return; 
									}
									break;
	
								case 3: // Moving to player
									if (++ actor.stepTicks < 20) { 
										if (actor.offsetY - player.offsetY < 0) moveDown(actor);
										else moveUp(actor);
										}
									moveForward(actor);
									if (Math.abs(actor.frontX - player.frontX) < 25  && Math.abs(actor.offsetY - player.offsetY) < 7) { 
										setAiStep(actor, 8); 
										return; }
									else  { 
										setAiStep(actor, 2);
										return; }
	
								case 4:
									if (++ actor.stepTicks < 10) moveBackward(actor);
									else if (actor.stepTicks < 11) halt(actor);
									else { 
										setAiStep(actor, 3); 
										return; }
									break;
	
								case 5:
									if (++ actor.stepTicks > 4)  { setAiStep(actor, 3); 
									return; }
									break;

								case 6:
								case 7:
									return;
	
								case 8:
									if (actor.animIndex != 2) actor.setAnimation(2);
									if (++ actor.stepTicks > 4)  { 
										if (!player.wasHit) {
											setAiStep(actor, 5);
											return;
											}
										else {
											setAiStep(actor, 4);
									
									}
								}
								break;
							}
						}
						}
						else {
							if (actor.facing == player.facing) { 
								if ( Math.abs(actor.offsetY - player.offsetY) > 7 ) {
									if (actor.offsetY - player.offsetY < 0) moveDown(actor); else moveUp(actor); // following the player
									return;
								}
								else {
									moveForward(actor); // already following the player
									// In range, animation 3 is started and allyHit is cleared.
									// The line after the branch clears allyHit anyway.
									if (Math.abs(actor.frontX - player.frontX) < 25) if (actor.animIndex != 3) { actor.setAnimation(3); actor.allyHit = false; } 
								}
								actor.allyHit = false;
								return;
							}
							else {
								if (actor.drawX <= screenWidth && actor.drawX >= 0) { moveBackward(actor); return; } // still on screen
								else {
									if (actor.animIndex != 0) actor.setAnimation(0);
									actor.allyHit = false;
									}
							}
						} // if (!actor.allyHit)
					
					}  // if (actor.locked) 
					
					else {
					
						if (!actor.allyHit) {
							
							if ( !actor.wasHit  && actor.animIndex != 9 && actor.animIndex != 4) {
								switch (actor.aiStep) {
	
								case 0:
										if (++ actor.stepTicks > 4)  { 
											setAiStep(actor, 1); 
										}
										break;
	
								case 1:
										if (actor.animIndex != 0) actor.setAnimation(0);
										if (++ actor.stepTicks > 4)  { 
											setAiStep(actor, 2); 
										}
										break;
	
								case 2:
										if (++ actor.stepTicks < 30) {
											if (Math.abs(actor.offsetY - player.offsetY) > 7) {
												if (actor.offsetY - player.offsetY < 0) moveDown(actor);
												else moveUp(actor); 
												}
											else moveBackward(actor);
										}
										else { 
											setAiStep(actor, 3); 
										}
										break;
	
								case 3: // Moving to player
										if (++ actor.stepTicks < 20) { 
											if (actor.offsetY - player.offsetY < 0) moveDown(actor);
											else moveUp(actor);
											moveForward(actor);
											}
										else setAiStep(actor, 1);
										break;
	
								case 4:
										if (++ actor.stepTicks < 10) moveBackward(actor);
										else if (actor.stepTicks < 11) halt(actor);
										else { 
											setAiStep(actor, 3); 
										}
										break;
	
								case 5:
										if (++ actor.stepTicks > 4)  { 
											setAiStep(actor, 2); 
											}
										break;
								case 6:
								case 7:
										break;
	
								case 8:
										if (actor.animIndex != 2) actor.setAnimation(2);
										if (++ actor.stepTicks > 4)  { 
											if (player.wasHit) {
												setAiStep(actor, 2);
												}
											else {
												setAiStep(actor, 5);
										
										}
								}
								break;
								}
							}
							if ( Math.abs(actor.frontX - player.frontX) < 25  && Math.abs(actor.offsetY - player.offsetY) < 7) { 
								setAiStep(actor, 8); 
								return; }
	
							}
					else {
						if (actor.facing == player.facing) { 
							if ( Math.abs(actor.offsetY - player.offsetY) > 7 ) {
								if (actor.offsetY - player.offsetY < 0) moveDown(actor); else moveUp(actor); // following the player
								return;
							}
							else {
								moveForward(actor); // already following the player
								if (Math.abs(actor.frontX - player.frontX) < 25) {
									if (actor.animIndex != 3) actor.setAnimation(3); 
									actor.allyHit = false; } 
								actor.allyHit = false; }
							actor.allyHit = false;
							}
						else {
							if (actor.drawX <= screenWidth && actor.drawX >= 0) { moveBackward(actor); return; } // still on screen
							else {
								if (actor.animIndex != 0) actor.setAnimation(0);
								actor.allyHit = false;
								}
						}
					} // if (!actor.allyHit)
				} // if (actor.locked)
				break;
				
			case 7:
				if (actor.animIndex == 6 || actor.animIndex == 7 || actor.animIndex == 8) return;
				switch (actor.aiStep) {

					case 0:
						if (++ actor.stepTicks > 7)  { 
							setAiStep(actor, 1); 
							return; 
						}
						break;

					case 1:
							if (actor.animIndex != 0) actor.setAnimation(0);
							if (++ actor.stepTicks > 7)  { 
								setAiStep(actor, 2); 
								return; 
							}
							break;

					case 2:
							if (++ actor.stepTicks < 20) {
								if (Math.abs(actor.offsetY - player.offsetY) > 7) {
									if (actor.offsetY - player.offsetY < 0) moveDown(actor);
									else moveUp(actor); 
									return;
									}
								else {
									moveForward(actor); 
									if (Math.abs(actor.frontX - player.frontX) < 50) { 
										setAiStep(actor, 8); 
										return; }
								}
							}
							else {
								setAiStep(actor, 3); 
								return; }
							break;

					case 3: // Moving to player
						if (++ actor.stepTicks < 20) { 
							if (actor.offsetY - player.offsetY < 0) moveDown(actor);
							else moveUp(actor); }
						moveForward(actor);
						if ( Math.abs(actor.frontX - player.frontX) < 50 && Math.abs(actor.offsetY - player.offsetY) <= 7) { 
							setAiStep(actor, 8); return; }
						else  { 
							setAiStep(actor, 2); return; }

					case 4:
							if (++ actor.stepTicks < 10) moveBackward(actor);
							else {
								setAiStep(actor, 3); 
								}
								break;
									
					case 5:
							if (++ actor.stepTicks > 4)  { 
								setAiStep(actor, 3); 
								return; 
							}
							break;

					case 6:
					case 7:
						return;
						
					case 8:
						if (actor.animIndex != 5) actor.setAnimation(5);
						// After 8 ticks in animation 5, a player that was not hit sends the actor
						// to step 5 and a player that was hit sends it to step 9.
						if (++ actor.stepTicks > 8)  { 
							if (!player.wasHit) {
								setAiStep(actor, 5);
								return;
								}
							else {
								setAiStep(actor, 9);
								return;
							}
					}
							
					break;
					
				case 9:
					if (actor.animIndex != 10) actor.setAnimation(10);
					if (++actor.stepTicks > 9) setAiStep(actor, 4);
					break;
				}
				break;
				
			case 8:
				if (actor.animIndex == 6 || actor.animIndex == 7 || actor.animIndex == 8) return;
				
				switch (actor.aiStep) {
				
				case 0:
					if (++ actor.stepTicks > 4)  { 
						setAiStep(actor, 1); 
						return; 
					}
					break;

				case 1:
					if (actor.animIndex != 0) actor.setAnimation(0);
					if (++ actor.stepTicks > 7)  { 
						setAiStep(actor, 2); 
						return; 
					}
					break;
					
				case 2:
					if (++ actor.stepTicks < 20) {
						if (Math.abs(actor.offsetY - player.offsetY) > 7) {
							if (actor.offsetY - player.offsetY < 0) moveDown(actor);
							else moveUp(actor); 
							return;
							}
						else {
							moveForward(actor); 
							if (Math.abs(actor.frontX - player.frontX) < 65) { 
								setAiStep(actor, 8); 
								return; 
						}
					}
					
					}
					else {
						setAiStep(actor, 3); 
						return; }
					break;

				case 3: // Moving to player
					if (++ actor.stepTicks < 20) { 
						if (actor.offsetY - player.offsetY < 0) moveDown(actor);
						else moveUp(actor); }
					moveForward(actor);
					if ( Math.abs(actor.frontX - player.frontX) < 65 && Math.abs(actor.offsetY - player.offsetY) < 7) { 
						setAiStep(actor, 5); return; }
					else  { 
						setAiStep(actor, 2); return; }

				case 4:
					if (++ actor.stepTicks < 10) moveBackward(actor);
					else setAiStep(actor, 7);
					break;
					
				case 5:
					if (++ actor.stepTicks > 5)  { 
						setAiStep(actor, 0); 
						return; 
					} 
					break;

				case 6:
					// stepTicks goes up twice per tick once the first test fails. Ticks 1 to 8
					// move right. On the ninth tick the count reaches 10 and animation 3 starts.
					// The next tick takes it to 12 and hands over to step 1.
					if (++ actor.stepTicks < 9) moveForward(actor);
					else if (++actor.stepTicks < 11) {
						if (actor.animIndex != 3) {
							actor.setAnimation(3); }
						}
					else {
						setAiStep(actor, 1); return; }
					break;
					
				case 7:
					if (++ actor.stepTicks < 6) moveBackward(actor);
					else if (++actor.stepTicks < 8) {
						if (actor.animIndex != 3) {
							actor.setAnimation(3); }
						}
					else {
						setAiStep(actor, 3); return; }
					break;
					
				case 8:
						if (actor.animIndex != 4) actor.setAnimation(4);
						if (++ actor.stepTicks > 4)  { 
							// A player that was not hit leads to step 6, and a player that was hit leads
							// to step 9.
							if (!player.wasHit) {
								setAiStep(actor, 6);
								return;
								}
							else {
								setAiStep(actor, 9);
								return;
							}
					}
							
					break;
					
				case 9:
					if (actor.animIndex != 5) actor.setAnimation(5);
					if (++actor.stepTicks > 9) setAiStep(actor, 4);
					break;
					
				} //switch (actor.aiStep)
				break;
			
				
			// Kind 9 follows kind 8 with the outcomes of step 8 swapped: step 9 when the player is
			// not hit, step 6 when hit.
			case 9:
				if (actor.animIndex == 6 || actor.animIndex == 7 || actor.animIndex == 8 || actor.animIndex == 9 || actor.animIndex == 10) return;				
				switch (actor.aiStep) {

					case 0:
						if (++ actor.stepTicks > 4)  { 
							setAiStep(actor, 1); 
							return; 
						}
						break;
					
					case 1:
							if (actor.animIndex != 0) actor.setAnimation(0);
							if (++ actor.stepTicks > 7)  { 
								setAiStep(actor, 2); 
								return; 
							}
							break;
	
					case 2:
							if (++ actor.stepTicks < 20) {
								if (Math.abs(actor.offsetY - player.offsetY) > 7) {
									if (actor.offsetY - player.offsetY < 0) moveDown(actor);
									else moveUp(actor); 
									return;
									}
								else {
									moveForward(actor); 
									if (Math.abs(actor.frontX - player.frontX) < 65) { 
										setAiStep(actor, 8); 
										return; }
								}
							}
							else {
								setAiStep(actor, 3); 
								return; }
							break;
	
					case 3: // Moving to player
						if (++ actor.stepTicks < 20) { 
							if (actor.offsetY - player.offsetY < 0) moveDown(actor);
							else moveUp(actor); }
						moveForward(actor);
						if ( Math.abs(actor.frontX - player.frontX) < 65 && Math.abs(actor.offsetY - player.offsetY) < 7) { 
							setAiStep(actor, 5); return; }
						else  { 
							setAiStep(actor, 2); return; }
	
					case 4:
							if (++ actor.stepTicks < 10) moveBackward(actor);
							else {
								setAiStep(actor, 7); 
								}
								break;
									
					case 5:
							if (++ actor.stepTicks > 5)  { 
								setAiStep(actor, 0); 
								return; 
							}
							break;
	
						case 6:
								if (++ actor.stepTicks < 9) moveForward(actor);
								else if (++ actor.stepTicks < 17) {
									if (actor.animIndex != 3) {
										actor.setAnimation(3); return; }
									}
								else { setAiStep(actor, 1); return; }
								break;
							
						case 7:
								if (++ actor.stepTicks < 6) {
									moveBackward(actor);
									return;
								}
								else if (++actor.stepTicks < 8) {
									if (actor.animIndex != 3) {
										actor.setAnimation(3);
										return;
									}
								}
								else { 
									setAiStep(actor, 3); 
									return; }
								break;
							
						case 8:
								if (actor.animIndex != 2) actor.setAnimation(2);
								if (++ actor.stepTicks > 4)  { 
									if (!player.wasHit) setAiStep(actor, 9);
									else  {	setAiStep(actor, 6); }
								}
									
							break;
							
						case 9:
							if (actor.animIndex != 3) actor.setAnimation(3);
							if (++actor.stepTicks > 9) setAiStep(actor, 4);
							break;
					}
					break;
				}
			}

    /**
     * Sets the actor's AI step and clears the ticks spent in it. A negative or zero step is stored
     * unchanged.
     */
    private static void setAiStep(Actor actor, int nextStep) {
        actor.aiStep = nextStep;
        actor.stepTicks = 0;
    }

    // Draws the 16x16 tile map into the back buffer; after a camera move only the
    // buffer is shifted and the newly exposed edge tiles are drawn.
    private void redraw() {
        if (fullRedraw) {
            Graphics g = mapGraphics;
            byte[][] groundData = groundLayer;
            byte[][] collisionData = this.collisionData;
            int tileWidth = this.tileWidth;
            int tileHeight = this.tileHeight;
            Image tileImage = tilesetImage;
            // Clears to black first, so cells outside the map bounds stay black rather than
            // showing the previous frame. The clip may still be the last cell of a scroll.
            mapGraphics.setClip(0, 0, mapImage.getWidth(), mapImage.getHeight());
            mapGraphics.setColor(0);
            mapGraphics.fillRect(0, 0, mapImage.getWidth(), mapImage.getHeight());
            int startCol = -cameraX >> 4;
            int startRow = -cameraY >> 4;
            int endCol = startCol + viewCols + 1;
            int endRow = startRow + viewRows + 1;
            // tilesetImage is the tileset sheet, with tiles in 16-pixel cells read left to right, then
            // top to bottom. A 128-pixel-wide sheet gives 8 tiles per row.
            int tilesPerRow = tileImage.getWidth() >> 4;

            for (int row = startRow; row < endRow; ++row) {
                int screenY = (row - startRow) << 4;
                if (row < 0 || row >= mapRows) continue;

                for (int col = startCol; col < endCol; ++col) {
                    if (col < 0 || col >= mapCols) continue;

                    int gId = Math.abs(groundData[col][row]);
                    int screenX = (col - startCol) << 4;
                    g.setClip(screenX, screenY, tileWidth, tileHeight);

                    if (gId != 0) {
                        gId--;
                        int srcX = (gId % tilesPerRow) << 4;
                        int srcY = (gId / tilesPerRow) << 4;
                        g.drawImage(tileImage, screenX - srcX, screenY - srcY, 0);
                    }

                    int cId = Math.abs(collisionData[col][row]);
                    if (cId != 0) {
                        cId--;
                        int srcX = (cId % tilesPerRow) << 4;
                        int srcY = (cId / tilesPerRow) << 4;
                        g.drawImage(tileImage, screenX - srcX, screenY - srcY, 0);
                    }
                }
            }

            lastCellX = startCol;
            lastCellY = startRow;
            // Restores the clip, because later drawing through mapGraphics would otherwise be
            // limited to the last cell.
            mapGraphics.setClip(0, 0, screenWidth, screenHeight);
            fullRedraw = false;
        } else {
            int newCellX = -cameraX >> 4;
            int newCellY = -cameraY >> 4;
            int colsToRender = viewCols + 1;
            int rowsToRender = viewRows + 1;

            if (lastCellX != newCellX || lastCellY != newCellY) {
                Graphics g = mapGraphics;
                byte[][] groundData = groundLayer;
                byte[][] collisionData = this.collisionData;
                Image tileImage = tilesetImage;
                Image mapImg = mapImage;
                Image stripImg = stripImage;
                int tileWidth = this.tileWidth;
                int tileHeight = this.tileHeight;
                // lastRow is the bottom-most cell row in view, and lastCol is the right-most cell
                // column. These are the rows and columns exposed when scrolling down or right.
                int lastRow = newCellY + rowsToRender - 1;
                int lastCol = newCellX + colsToRender - 1;
                int tilesPerRow = tileImage.getWidth() >> 4;

                g.setClip(0, 0, mapImg.getWidth(), mapImg.getHeight());

                int col;
                int row;
                int tileIdx;
                int idx;

                if (lastCellX != newCellX && lastCellY != newCellY) {
                    g.setColor(0);
                    stripGraphics.setColor(0);
                    if (lastCellX > newCellX && lastCellY > newCellY) {
                        for (row = viewRows - 1; row >= 0; --row) {
                            // Each row goes through the stripImage strip: it is cleared, the row is
                            // copied in, and the strip is drawn back at its new position. The
                            // off-screen image is never drawn onto itself.
                            stripGraphics.fillRect(0, 0, stripImg.getWidth(), stripImg.getHeight());
                            stripGraphics.drawImage(mapImg, 0, -row * tileHeight, 0);
                            g.drawImage(stripImg, tileWidth, (row + 1) * tileHeight, 0);
                        }

                        if (newCellX >= 0 && newCellX < mapCols) {
                            for (row = newCellY; row < newCellY + rowsToRender; ++row) {
                                if (row >= 0 && row < mapRows) {
                                    col = row - newCellY << 4;
                                    g.setClip(0, col, tileWidth, tileHeight);
                                    g.fillRect(0, col, tileWidth, tileHeight);

                                    if ((idx = Math.abs(groundData[newCellX][row])) != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, -((tileIdx % tilesPerRow) << 4), col - ((tileIdx / tilesPerRow) << 4), 0);
                                    }

                                    if ((idx = Math.abs(collisionData[newCellX][row])) != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, -((tileIdx % tilesPerRow) << 4), col - ((tileIdx / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }

                        if (newCellY >= 0 && newCellY < mapRows) {
                            for (row = newCellX + 1; row < newCellX + colsToRender; ++row) {
                                if (row >= 0 && row < mapCols) {
                                    col = row - newCellX << 4;
                                    g.setClip(col, 0, tileWidth, tileHeight);
                                    g.fillRect(col, 0, tileWidth, tileHeight);

                                    if ((idx = Math.abs(groundData[row][newCellY])) != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, col - ((tileIdx % tilesPerRow) << 4), -((tileIdx / tilesPerRow) << 4), 0);
                                    }

                                    if ((idx = Math.abs(collisionData[row][newCellY])) != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, col - ((tileIdx % tilesPerRow) << 4), -((tileIdx / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (lastCellX < newCellX && lastCellY > newCellY) {
                        for (row = viewRows - 1; row >= 0; --row) {
                            stripGraphics.fillRect(0, 0, stripImg.getWidth(), stripImg.getHeight());
                            stripGraphics.drawImage(mapImg, -tileWidth, -row * tileHeight, 0);
                            g.drawImage(stripImg, 0, (row + 1) * tileHeight, 0);
                        }

                        if (lastCol >= 0 && lastCol < mapCols) {
                            for (row = newCellY + 1; row < newCellY + rowsToRender; ++row) {
                                if (row >= 0 && row < mapRows) {
                                    col = lastCol - newCellX << 4;
                                    idx = row - newCellY << 4;
                                    g.setClip(col, idx, tileWidth, tileHeight);
                                    g.fillRect(col, idx, tileWidth, tileHeight);

                                    if ((tileIdx = Math.abs(groundData[lastCol][row])) != 0) {
                                        int sheetIndex = tileIdx - 1;
                                        g.drawImage(tileImage,
                                                col - ((sheetIndex % tilesPerRow) << 4),
                                                idx - ((sheetIndex / tilesPerRow) << 4), 0);
                                    }

                                    if ((tileIdx = Math.abs(collisionData[lastCol][row])) != 0) {
                                        int sheetIndex = tileIdx - 1;
                                        g.drawImage(tileImage,
                                                col - ((sheetIndex % tilesPerRow) << 4),
                                                idx - ((sheetIndex / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }

                        if (newCellY >= 0 && newCellY < mapRows) {
                            for (row = newCellX; row < newCellX + colsToRender; ++row) {
                                if (row >= 0 && row < mapCols) {
                                    col = row - newCellX << 4;
                                    g.setClip(col, 0, tileWidth, tileHeight);
                                    g.fillRect(col, 0, tileWidth, tileHeight);

                                    if ((idx = Math.abs(groundData[row][newCellY])) != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, col - ((tileIdx % tilesPerRow) << 4), -((tileIdx / tilesPerRow) << 4), 0);
                                    }

                                    if ((idx = Math.abs(collisionData[row][newCellY])) != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, col - ((tileIdx % tilesPerRow) << 4), -((tileIdx / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (lastCellX > newCellX && lastCellY < newCellY) {
                        // Camera moving down-left: rows go through the strip top first, each
                        // shifted right by one tile and up by one row.
                        for (row = 1; row <= viewRows; ++row) {
                            stripGraphics.fillRect(0, 0, stripImg.getWidth(), stripImg.getHeight());
                            stripGraphics.drawImage(mapImg, 0, -row * tileHeight, 0);
                            g.drawImage(stripImg, tileWidth, (row - 1) * tileHeight, 0);
                        }

                        if (newCellX >= 0 && newCellX < mapCols) {
                            for (row = newCellY; row < newCellY + rowsToRender; ++row) {
                                if (row >= 0 && row < mapRows) {
                                    col = row - newCellY << 4;
                                    g.setClip(0, col, tileWidth, tileHeight);
                                    g.fillRect(0, col, tileWidth, tileHeight);

                                    if ((idx = Math.abs(groundData[newCellX][row])) != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, -((tileIdx % tilesPerRow) << 4), col - ((tileIdx / tilesPerRow) << 4), 0);
                                    }

                                    if ((idx = Math.abs(collisionData[newCellX][row])) != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, -((tileIdx % tilesPerRow) << 4), col - ((tileIdx / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }

                        if (lastRow >= 0 && lastRow < mapRows) {
                            for (row = newCellX + 1; row < newCellX + colsToRender; ++row) {
                                if (row >= 0 && row < mapCols) {
                                    col = row - newCellX << 4;
                                    idx = lastRow - newCellY << 4;
                                    g.setClip(col, idx, tileWidth, tileHeight);
                                    g.fillRect(col, idx, tileWidth, tileHeight);

                                    if ((tileIdx = Math.abs(groundData[row][lastRow])) != 0) {
                                        int sheetIndex = tileIdx - 1;
                                        g.drawImage(tileImage,
                                                col - ((sheetIndex % tilesPerRow) << 4),
                                                idx - ((sheetIndex / tilesPerRow) << 4), 0);
                                    }

                                    if ((tileIdx = Math.abs(collisionData[row][lastRow])) != 0) {
                                        int sheetIndex = tileIdx - 1;
                                        g.drawImage(tileImage,
                                                col - ((sheetIndex % tilesPerRow) << 4),
                                                idx - ((sheetIndex / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                    } else if (lastCellX < newCellX && lastCellY < newCellY) {
                        for (row = 1; row <= viewRows; ++row) {
                            stripGraphics.fillRect(0, 0, stripImg.getWidth(), stripImg.getHeight());
                            stripGraphics.drawImage(mapImg, -tileWidth, -row * tileHeight, 0);
                            g.drawImage(stripImg, 0, (row - 1) * tileHeight, 0);
                        }

                        if (lastCol >= 0 && lastCol < mapCols) {
                            for (row = newCellY; row < newCellY + rowsToRender; ++row) {
                                if (row >= 0 && row < mapRows) {
                                    col = lastCol - newCellX << 4;
                                    idx = row - newCellY << 4;
                                    g.setClip(col, idx, tileWidth, tileHeight);
                                    g.fillRect(col, idx, tileWidth, tileHeight);

                                    if ((tileIdx = Math.abs(groundData[lastCol][row])) != 0) {
                                        int sheetIndex = tileIdx - 1;
                                        g.drawImage(tileImage,
                                                col - ((sheetIndex % tilesPerRow) << 4),
                                                idx - ((sheetIndex / tilesPerRow) << 4), 0);
                                    }

                                    if ((tileIdx = Math.abs(collisionData[lastCol][row])) != 0) {
                                        int sheetIndex = tileIdx - 1;
                                        g.drawImage(tileImage,
                                                col - ((sheetIndex % tilesPerRow) << 4),
                                                idx - ((sheetIndex / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }

                        if (lastRow >= 0 && lastRow < mapRows) {
                            for (row = newCellX; row < lastCol; ++row) {
                                if (row >= 0 && row < mapCols) {
                                    col = row - newCellX << 4;
                                    idx = lastRow - newCellY << 4;
                                    g.setClip(col, idx, tileWidth, tileHeight);
                                    g.fillRect(col, idx, tileWidth, tileHeight);

                                    if ((tileIdx = Math.abs(groundData[row][lastRow])) != 0) {
                                        int sheetIndex = tileIdx - 1;
                                        g.drawImage(tileImage,
                                                col - ((sheetIndex % tilesPerRow) << 4),
                                                idx - ((sheetIndex / tilesPerRow) << 4), 0);
                                    }

                                    if ((tileIdx = Math.abs(collisionData[row][lastRow])) != 0) {
                                        int sheetIndex = tileIdx - 1;
                                        g.drawImage(tileImage,
                                                col - ((sheetIndex % tilesPerRow) << 4),
                                                idx - ((sheetIndex / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }
                    }

                    lastCellX = newCellX;
                    lastCellY = newCellY;
                } else {
                    // Camera moved purely horizontally or vertically
                    if (lastCellX < newCellX) {
                        // --- Horizontal scroll right ---
                        for (row = viewRows; row >= 0; --row) {
                            int yOffset = row * tileWidth;
                            stripGraphics.fillRect(0, 0, stripImg.getWidth(), stripImg.getHeight());
                            stripGraphics.drawImage(mapImg, -tileWidth, -yOffset, 0);
                            g.drawImage(stripImg, 0, yOffset, 0);
                        }

                        if (lastCol >= 0 && lastCol < mapCols) {
                            for (row = newCellY; row < newCellY + rowsToRender; ++row) {
                                if (row >= 0 && row < mapRows) {
                                    idx = Math.abs(groundData[lastCol][row]);
                                    int destY = row - newCellY << 4;

                                    g.setClip(lastCol - newCellX << 4, destY, tileWidth, tileHeight);
                                    g.fillRect(lastCol - newCellX << 4, destY, tileWidth, tileHeight);

                                    if (idx != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage,
                                                (lastCol - newCellX << 4) - ((tileIdx % tilesPerRow) << 4),
                                                destY - ((tileIdx / tilesPerRow) << 4), 0);
                                    }

                                    idx = Math.abs(collisionData[lastCol][row]);
                                    if (idx != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage,
                                                (lastCol - newCellX << 4) - ((tileIdx % tilesPerRow) << 4),
                                                destY - ((tileIdx / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }

                        lastCellX = newCellX;
                    } else if (lastCellX > newCellX) {
                        for (row = viewRows; row >= 0; --row) {
                            stripGraphics.fillRect(0, 0, stripImg.getWidth(), stripImg.getHeight());
                            stripGraphics.drawImage(mapImg, 0, -(row << 4), 0);
                            g.drawImage(stripImg, tileWidth, row << 4, 0);
                        }

                        if (newCellX >= 0 && newCellX < mapCols) {
                            for (row = newCellY; row < newCellY + rowsToRender; ++row) {
                                if (row >= 0 && row < mapRows) {
                                    idx = Math.abs(groundData[newCellX][row]);
                                    int destY = row - newCellY << 4;

                                    g.setClip(0, destY, tileWidth, tileHeight);
                                    g.fillRect(0, destY, tileWidth, tileHeight);

                                    if (idx != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, -((tileIdx % tilesPerRow) << 4),
                                                destY - ((tileIdx / tilesPerRow) << 4), 0);
                                    }

                                    idx = Math.abs(collisionData[newCellX][row]);
                                    if (idx != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage, -((tileIdx % tilesPerRow) << 4),
                                                destY - ((tileIdx / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }

                        lastCellX = newCellX;
                    } else if (lastCellY < newCellY) {
                        for (row = 1; row <= viewRows; ++row) {
                            stripGraphics.fillRect(0, 0, stripImg.getWidth(), stripImg.getHeight());
                            stripGraphics.drawImage(mapImg, 0, -row * tileHeight, 0);
                            g.drawImage(stripImg, 0, (row - 1) * tileHeight, 0);
                        }

                        // Draws the newly exposed bottom row at lastRow.
                        if (lastRow >= 0 && lastRow < mapRows) {
                            for (row = newCellX; row < newCellX + colsToRender; ++row) {
                                if (row >= 0 && row < mapCols) {
                                    idx = Math.abs(groundData[row][lastRow]);
                                    int destY = lastRow - newCellY << 4;

                                    g.setClip(row - newCellX << 4, destY, tileWidth, tileHeight);
                                    g.fillRect(row - newCellX << 4, destY, tileWidth, tileHeight);

                                    if (idx != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage,
                                                (row - newCellX << 4) - ((tileIdx % tilesPerRow) << 4),
                                                destY - ((tileIdx / tilesPerRow) << 4), 0);
                                    }

                                    idx = Math.abs(collisionData[row][lastRow]);
                                    if (idx != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage,
                                                (row - newCellX << 4) - ((tileIdx % tilesPerRow) << 4),
                                                destY - ((tileIdx / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }

                        lastCellY = newCellY;
                    } else if (lastCellY > newCellY) {
                        for (row = viewRows; row >= 0; --row) {
                            stripGraphics.fillRect(0, 0, stripImg.getWidth(), stripImg.getHeight());
                            stripGraphics.drawImage(mapImg, 0, -(row << 4), 0);
                            g.drawImage(stripImg, 0, row + 1 << 4, 0);
                        }

                        if (newCellY >= 0 && newCellY < mapRows) {
                            for (row = newCellX; row < newCellX + colsToRender; ++row) {
                                if (row >= 0 && row < mapCols) {
                                    idx = Math.abs(groundData[row][newCellY]);
                                    g.setClip(row - newCellX << 4, 0, tileWidth, tileHeight);
                                    g.fillRect(row - newCellX << 4, 0, tileWidth, tileHeight);

                                    if (idx != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage,
                                                (row - newCellX << 4) - ((tileIdx % tilesPerRow) << 4),
                                                -((tileIdx / tilesPerRow) << 4), 0);
                                    }

                                    idx = Math.abs(collisionData[row][newCellY]);
                                    if (idx != 0) {
                                        tileIdx = idx - 1;
                                        g.drawImage(tileImage,
                                                (row - newCellX << 4) - ((tileIdx % tilesPerRow) << 4),
                                                -((tileIdx / tilesPerRow) << 4), 0);
                                    }
                                }
                            }
                        }

                        lastCellY = newCellY;
                    }
                }
            }
        }
    }

	protected final void paint(Graphics graphics) {
		graphics.setFont(baseFont);
		switch (gameState) {
		case 1:
			if (introImage != null) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				drawIntro(graphics, introImage);
			}
			break;
		case 2: {
			if (titleImage == null) {
				titleImage = loadImage("/title.png");
			}
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(titleImage, 0, 0, 0);
			frameDelay = 40;
			menuTicks++;
			graphics.drawImage(menuIcons[menuSelection], screenWidth >> 1, screenHeight - 50,
					Graphics.HCENTER | Graphics.TOP);
			break;
		}
		case 3:
		case 44:
			graphics.setFont(baseFont);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (backgroundImage == null) {
				backgroundImage = loadImage("/red.png");
			}
			graphics.drawImage(backgroundImage, 0, 0, 0);
			drawScrollingText(graphics, currentText, 0, 0, screenWidth, screenHeight);
			if (noImage == null) {
				noImage = loadImage("/no.png");
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			// The page scrolls 10 pixels per painted frame while a key is held. Down wins if both
			// keys are held, because of the break.
			if (downKeyHeld && (gameState == 3 || gameState == 44)) {
				scrollY -= 10;
				break;
			}
			if (upHeld && (gameState == 3 || gameState == 44)) {
				scrollY += 10;
			}
			break;
		case 4:
		case 6:
		case 8:
		case 11:
		case 13:
		case 30:
		case 47:
		case 104: {
			redraw();
			// the map image is drawn aligned to the 16 pixel tile grid
			int tileX = cameraX + ((-cameraX >> 4) << 4);
			int tileY = cameraY + ((-cameraY >> 4) << 4);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(mapImage, tileX, tileY, 0);
			for (int k = 0; k < decalSerial; k++) {
				Item item;
				if ((item = items[k]) != null && item.x + item.width > Math.abs(cameraX)
						&& item.y + item.height > Math.abs(cameraY)
						&& item.x < Math.abs(cameraX) + screenWidth && item.y < Math.abs(cameraY) + screenHeight) {
					int drawX = cameraX + item.x;
					int drawY = cameraY + item.y;
					switch (item.type) {
					case 10:
						graphics.setClip(drawX, drawY, item.width, item.height);
						graphics.drawImage(item.frames[0], drawX - 0 % item.frameCount * item.width, drawY, 0);
						break;
					case 11:
						graphics.setClip(drawX, drawY, item.width, 163);
						graphics.drawImage(item.frames[0], drawX - 0 % item.frameCount * item.width, drawY, 0);
						break;
					case 12:
						graphics.setClip(drawX, drawY + 11, item.width, item.height);
						graphics.drawImage(item.frames[0], drawX - item.frame % item.frameCount * item.width,
								drawY + 11, 0);
						item.frameTimer++;
						if (item.frameTimer > 2) {
							item.frameTimer = 0;
							item.frame++;
						}
						break;
					case 13:
						graphics.setClip(drawX, drawY, item.width, item.height);
						graphics.drawImage(item.frames[0], drawX - item.frame % item.frameCount * item.width, drawY, 0);
						item.frameTimer++;
						if (item.frameTimer > 2) {
							item.frameTimer = 0;
							item.frame++;
						}
						break;
					case 14:
						graphics.setClip(drawX, drawY, item.width, item.height);
						graphics.drawImage(item.frames[0], drawX - 0 % item.frameCount * item.width, drawY, 0);
						break;
					default:
						break;
					}
				}
			}
			for (int k = 0; k < effectCount; k++) {
				if (effects[k] != null) {
					Effect effect = effects[k];
					for (int p = 0; p < effect.parts.length; p++) {
						if (!effect.parts[p].done) {
							if (effect.type < 10) {
								graphics.setClip(effect.parts[p].x + cameraX, effect.parts[p].y + cameraY,
										effect.frameWidth, effect.frameHeight);
								if (effect.parts[p].facing > 0) {
									graphics.drawImage(effect.image, effect.parts[p].x + cameraX
											- effect.frameWidth * (effect.frame % effect.frameCount),
											effect.parts[p].y + cameraY, 0);
								} else {
									// facing the other way: draw the strip mirrored
									Image image = effect.image;
									int partX = effect.parts[p].x + cameraX
											- effect.frameWidth * (effect.frame % effect.frameCount);
									int partY = effect.parts[p].y + cameraY;
									// The whole strip is mirrored, and the clip set above still
									// limits the output to one frame-sized window.
									graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR,
											partX, partY, 0);
								}
							} else if (effect.type < 20) {
								graphics.setClip(effect.parts[p].x + cameraX, effect.parts[p].y + cameraY,
										effect.frameWidth, effect.frameHeight);
								// blinks once its age reaches 250
								if (effect.parts[p].age < 250 || effect.parts[p].age % 2 == 0) {
									graphics.drawImage(effect.image, effect.parts[p].x + cameraX,
											effect.parts[p].y + cameraY, 0);
								}
								graphics.setClip(effect.parts[p].x + cameraX, effect.parts[p].y + cameraY, 12, 11);
								if (effect.frame < 4) {
									graphics.drawImage(flashImage, effect.parts[p].x + cameraX,
											effect.parts[p].y + cameraY, 0);
								} else if (effect.frame < 8) {
									graphics.drawImage(flashImage, effect.parts[p].x + cameraX - 12,
											effect.parts[p].y + cameraY, 0);
								} else if (effect.frame < 12) {
									graphics.drawImage(flashImage, effect.parts[p].x + cameraX,
											effect.parts[p].y + cameraY, 0);
								} else if (effect.frame >= 20) {
									effect.frame = 0;
								}
							}
						}
					}
					effect.frame++;
				}
			}
			if (screenFlash) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// The flash alternates white and black on even and odd globalTick. It covers the
				// map, items and effects, while actors and the HUD drawn later stay visible.
				if (globalTick % 2 == 0) {
					graphics.setColor(16777215);
				} else {
					graphics.setColor(0);
				}
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			// draw visible actors sorted by their lower edge
			int[] order = new int[spriteCount];
			int[] depth = new int[spriteCount];
			int visibleCount = 0;
			for (int k = 0; k < depth.length; k++) {
				if (isOnScreen(actors[k])) {
					depth[visibleCount] = actors[k].offsetY + actors[k].height;
					order[visibleCount] = k;
					visibleCount++;
				}
			}
			for (int k = 0; k < visibleCount; k++) {
				for (int n = k + 1; n < visibleCount; n++) {
					if (depth[k] > depth[n]) {
						int swap = depth[k];
						depth[k] = depth[n];
						depth[n] = swap;
						int swapIndex = order[k];
						order[k] = order[n];
						order[n] = swapIndex;
					}
				}
			}
			for (int k = 0; k < visibleCount; k++) {
				actors[order[k]].draw(graphics, cameraX, cameraY);
			}
			drawHud(graphics);
			if (gameState != 11 && gameState != 104) {
				if (gameState == 30) {
					if (globalTick < 20) {
						for (int k = 0; k < spriteCount; k++) {
							if (actors[k].active && !actors[k].hidden && actors[k].health > 0
									&& actors[k].state != 8) {
								actors[k].state = 8;
							}
							actors[k].advanceFrame();
						}
					} else if (globalTick < 60) {
						frameDelay = 70;
						for (int k = 0; k < spriteCount; k++) {
							actors[k].advanceFrame();
						}
					} else {
						gameState = 106;
						clearSprites();
						clearEffects();
						comboCount = 0;
					}
				} else if (gameState == 13) {
					if (globalTick < 50) {
						// Here globalTick is advanced only while it is below 50. During that time
						// the black bars grow one pixel per frame from the top and bottom edges.
						globalTick++;
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(0);
						graphics.fillRect(0, 0, screenWidth, globalTick);
						graphics.fillRect(0, screenHeight - globalTick, screenWidth, globalTick);
					} else if (globalTick < 90) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(0);
						graphics.fillRect(0, 0, screenWidth, 50);
						graphics.fillRect(0, screenHeight - 50, screenWidth, 50);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(16777215);
						graphics.drawString("\u4efb\u52a1\u5931\u8d25", screenWidth >> 1, screenHeight >> 1,
								Graphics.HCENTER | Graphics.TOP);
					} else if (globalTick < 120) {
						gameState = 42;
					}
				} else if (gameState == 8) {
					if (continueImage == null) {
						continueImage = loadImage("/continue.png");
					}
					if (noImage == null) {
						noImage = loadImage("/no.png");
					}
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, 40);
					graphics.fillRect(0, screenHeight - 40, screenWidth, 40);
					graphics.setColor(255, 255, 255);
					// The current line is currentText.length - lineCount. lineCount must stay between
					// 1 and currentText.length, or the index falls outside the array.
					graphics.drawString(currentText[currentText.length - lineCount], 2, screenHeight - 40, 0);
					// Speakers 0 and 2 use image 0. Speaker 1 picks images 1 to 3 by
					// stageNumber. Any other speaker, or speaker 1 in another stage, draws
					// no picture.
					if (dialogueIndex != 0 && dialogueIndex != 2) {
						if (dialogueIndex == 1) {
							if (stageNumber == 1) {
								graphics.drawImage(speakerImages[1], 0,
										screenHeight - speakerImages[1].getHeight() - 40, 0);
							} else if (stageNumber == 2) {
								graphics.drawImage(speakerImages[2], 0,
										screenHeight - speakerImages[2].getHeight() - 40, 0);
							} else if (stageNumber == 3) {
								graphics.drawImage(speakerImages[3], 0,
										screenHeight - speakerImages[3].getHeight() - 40, 0);
							}
						}
					} else {
						graphics.drawImage(speakerImages[0], 0, screenHeight - speakerImages[0].getHeight() - 40, 0);
					}
					dialogTicks++;
					graphics.drawImage(continueImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					graphics.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
				} else if (!screenFlash) {
					for (int k = 0; k < spriteCount; k++) {
						actors[k].advanceFrame();
					}
				}
			} else {
				menuTicks++;
				graphics.setColor(0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				for (int line = 40; line < screenHeight - 40; line += 2) {
					graphics.drawLine(0, line, screenWidth, line);
				}
				if (gameState == 104) {
					for (int column = 0; column < screenWidth; column += 2) {
						graphics.drawLine(column, 0, column, screenHeight);
					}
				}
				graphics.fillRect(0, 0, screenWidth, 40);
				graphics.fillRect(0, screenHeight - 40, screenWidth, 40);
				if (gameState == 11) {
					int[] menuY = { 43, 66, 89, 112, 135, 158 };
					for (int k = 0; k < menuSlideX.length - 2; k++) {
						if (menuSlideX[k] > 70) {
							menuSlideX[k] -= 10;
						}
						graphics.setClip(0, 0, screenWidth, screenHeight);
						if (menuSelection != k) {
							graphics.drawImage(menuIcons[k], screenWidth >> 1, menuY[k],
									Graphics.HCENTER | Graphics.TOP);
						} else {
							graphics.drawImage(menuIcons[k], (screenWidth >> 1) - 17, menuY[k],
									Graphics.HCENTER | Graphics.TOP);
							graphics.setClip(menuSlideX[k] - 17 + 20, menuY[k] + 4, 54, 9);
							if (menuTicks < 3) {
								graphics.drawImage(focusImage, menuSlideX[k] - 17 + 20, menuY[k] + 4, 0);
							} else if (menuTicks < 5) {
								graphics.drawImage(focusImage, menuSlideX[k] - 17 + 20 - 54, menuY[k] + 4, 0);
							} else if (menuTicks < 8) {
								graphics.drawImage(focusImage, menuSlideX[k] - 17 + 20 - 432, menuY[k] + 4, 0);
							}
							graphics.setClip(0, 0, screenWidth, screenHeight);
						}
					}
					if (soundOnImage == null) {
						soundOnImage = loadImage("/sound.png");
					}
					if (soundOffImage == null) {
						soundOffImage = loadImage("/close.png");
					}
					if (yesImage == null) {
						yesImage = loadImage("/yes.png");
					}
					if (noImage == null) {
						noImage = loadImage("/no.png");
					}
					graphics.setColor(16777215);
					if (menuSelection == 0) {
						graphics.drawString("\u7ee7\u7eed\u6e38\u620f", screenWidth >> 1, (40 - fontHeight) >> 1,
								Graphics.HCENTER | Graphics.TOP);
					} else if (menuSelection == 1) {
						graphics.drawString("\u58f0\u97f3\u8bbe\u7f6e", screenWidth >> 1, (40 - fontHeight) >> 1,
								Graphics.HCENTER | Graphics.TOP);
						graphics.drawImage(musicMode == 1 ? soundOnImage : soundOffImage, screenWidth >> 1,
								screenHeight - 20 - ((40 - soundOnImage.getHeight()) >> 1),
								Graphics.HCENTER | Graphics.TOP);
						graphics.drawImage(yesImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					} else if (menuSelection == 2) {
						graphics.drawString("\u8fdb\u5165\u5e2e\u52a9", screenWidth >> 1, (40 - fontHeight) >> 1,
								Graphics.HCENTER | Graphics.TOP);
					} else if (menuSelection == 3) {
						graphics.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355", screenWidth >> 1,
								(40 - fontHeight) >> 1, Graphics.HCENTER | Graphics.TOP);
					}
				} else {
					graphics.setClip(0, 41, screenWidth, screenHeight - 80);
					graphics.setColor(16777215);
					if (downKeyHeld) {
						scrollY -= 10;
					} else if (upHeld) {
						scrollY += 10;
					}
					// wrap the scrolling text around at both ends
					if (scrollY + fontHeight * currentText.length < 30) {
						scrollY = screenHeight / 4 * 3;
					}
					if (scrollY >= screenHeight - 40) {
						scrollY = -(currentText.length * fontHeight) + 40;
					}
					for (int k = 0; k < currentText.length; k++) {
						graphics.drawString(currentText[k], 5, 41 + scrollY + k * fontHeight, 0);
					}
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (gameState == 11) {
					graphics.drawImage(yesImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				}
				graphics.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			}
			drawTransition(graphics, 1);
			if (gameState == 6) {
				if (comboCount > 1) {
					hitDigitsX += 5;
					hitBannerX += 5;
					if (hitDigitsX > 10) {
						hitDigitsX = -20;
					}
					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if (hitBannerX < 0) {
						graphics.fillRect(hitBannerX, screenHeight - hitBanner.getHeight(), 24, hitBanner.getHeight());
						graphics.drawImage(hitBanner, hitBannerX + 24, screenHeight - hitBanner.getHeight(), 0);
					} else {
						graphics.fillRect(0, screenHeight - hitBanner.getHeight(), 24, hitBanner.getHeight());
						graphics.drawImage(hitBanner, 24, screenHeight - hitBanner.getHeight(), 0);
					}
					drawDigits(graphics, "" + comboCount, bigDigitImage, hitDigitsX,
							screenHeight - bigDigitImage.getHeight(), bigDigitImage.getWidth() / 10);
					break;
				}
				if (bonusLevel > 1) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(0);
					graphics.fillRect(0, screenHeight - hitBanner.getHeight(), 24, hitBanner.getHeight());
					graphics.drawImage(hitBanner, 24, screenHeight - hitBanner.getHeight(), 0);
					drawDigits(graphics, "" + bonusLevel, bigDigitImage, 0,
							screenHeight - bigDigitImage.getHeight(), bigDigitImage.getWidth() / 10);
				}
			}
			break;
		}
		case 5:
			graphics.drawImage(startBackground, 0, 0, 0);
			graphics.drawImage(anyKeyImage, screenWidth >> 1, screenHeight - anyKeyImage.getHeight() - 10,
					Graphics.HCENTER | Graphics.TOP);
			if (globalTick % 9 == 0) {
				graphics.drawImage(anyKeyImage, screenWidth >> 1, screenHeight - anyKeyImage.getHeight() - 10,
						Graphics.HCENTER | Graphics.TOP);
			}
			break;
		case 9:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(loadImages[0], screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.VCENTER);
			// the filled bar is revealed in proportion to the loading progress
			graphics.setClip(0, (screenHeight - loadImages[0].getHeight()) / 2, screenWidth,
					(loadImages[0].getHeight() * progressTicks << 1) / 50);
			graphics.drawImage(loadImages[1], screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 40:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			blinkTicks++;
			if (digitImage == null) {
				digitImage = loadImage("/number1.png");
			}
			if (backgroundImage == null) {
				backgroundImage = loadImage("/red.png");
			}
			if (backgroundImage == null) {
				backgroundImage = loadImage("/red.png");
			}
			graphics.drawImage(backgroundImage, 0, 0, 0);
			graphics.setColor(255, 255, 255);
			graphics.drawString("\u6392\u884c\u699c", screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);
			if (enteringName) {
				// hiScoreNames[column][row] holds a letter index from 0 to 25 into alphabet. Rows are
				// 18 pixels apart from y = 90, and letter columns are 15 pixels apart from x = 85.
				for (int column = 0; column < 3; column++) {
					for (int row = 0; row < 5; row++) {
						// On the row being entered, confirmed letters are drawn steadily. The
						// letter in progress shows only on every fourth tick, which makes it
						// blink.
						if (row != cursorRow) {
							graphics.drawString("" + alphabet[hiScoreNames[column][row]], 85 + column * 15, 90 + row * 18, 0);
						} else if (!firstLetterSet) {
							if (blinkTicks % 4 == 0) {
								graphics.drawString("" + alphabet[currentLetter], 85, 90 + cursorRow * 18, 0);
							}
						} else if (!secondLetterSet) {
							graphics.drawString("" + alphabet[hiScoreNames[0][cursorRow]], 85, 90 + cursorRow * 18, 0);
							if (blinkTicks % 4 == 0) {
								graphics.drawString("" + alphabet[currentLetter], 100, 90 + cursorRow * 18, 0);
							}
						} else if (!thirdLetterSet) {
							graphics.drawString("" + alphabet[hiScoreNames[0][cursorRow]], 85, 90 + cursorRow * 18, 0);
							graphics.drawString("" + alphabet[hiScoreNames[1][cursorRow]], 100, 90 + cursorRow * 18, 0);
							if (blinkTicks % 4 == 0) {
								graphics.drawString("" + alphabet[currentLetter], 115, 90 + cursorRow * 18, 0);
							}
						}
						drawDigits(graphics, "" + hiScores[row], digitImage, 140, 97 + row * 18,
								digitImage.getWidth() / 10);
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
				}
				graphics.drawString("\u8bf7\u6309\u5de6\u53f3\u952e\u8f93\u5165\u540d\u5b57", screenWidth / 2,
						screenHeight - fontHeight - 3, Graphics.HCENTER | Graphics.TOP);
			} else {
				for (int column = 0; column < 3; column++) {
					for (int row = 0; row < 5; row++) {
						graphics.drawString("" + alphabet[hiScoreNames[column][row]], 85 + column * 15, 90 + row * 18, 0);
						drawDigits(graphics, "" + hiScores[row], digitImage, 140, 97 + row * 18,
								digitImage.getWidth() / 10);
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
				}
			}
			if (headImages[0] == null) {
				headImages[0] = loadImage("/h_0.png");
			}
			graphics.drawString("1.", 10, 90, 0);
			graphics.drawImage(headImages[0], 34, 90, 0);
			graphics.drawString("2.", 10, 108, 0);
			graphics.drawImage(headImages[0], 34, 108, 0);
			graphics.drawString("3.", 10, 126, 0);
			graphics.drawImage(headImages[0], 34, 126, 0);
			graphics.drawString("4.", 10, 144, 0);
			graphics.drawImage(headImages[0], 34, 144, 0);
			graphics.drawString("5.", 10, 162, 0);
			graphics.drawImage(headImages[0], 34, 162, 0);
			if (yesImage == null) {
				yesImage = loadImage("/yes.png");
			}
			if (noImage == null) {
				noImage = loadImage("/no.png");
			}
			graphics.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			graphics.drawImage(yesImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			break;
		case 42:
			drawTransition(graphics, 0);
			break;
		case 43:
			drawTransition(graphics, 1);
			break;
		case 46:
			if (splashImage == null) {
				splashImage = loadImage("/sp.png");
			}
			// The splash is drawn only while progressTicks is 50 or less. After that, this state
			// leaves the screen untouched.
			if (progressTicks <= 50) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(splashImage, 0, 0, 0);
			}
			break;
		case 80:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (exitImage == null) {
				try {
					exitImage = Image.createImage("/logo/exit.png");
				} catch (Exception e) {
					// the picture is optional
				}
			}
			if (exitImage != null) {
				graphics.drawImage(exitImage, screenWidth >> 1, (screenHeight - exitImage.getHeight()) >> 1,
						Graphics.HCENTER | Graphics.TOP);
			}
			graphics.setColor(-1);
			drawLines(graphics, screenWidth, screenHeight,
					wrapText("\u60a8\u786e\u5b9a\u8981\u8bbf\u95ee\u6e38\u620f\u9891\u9053\n\u5e76\u9000\u51fa\u6e38\u620f\u5417?",
							screenWidth - 20, baseFont, '\n'));
			graphics.drawString("\u786e\u5b9a", 2, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("\u8fd4\u56de", screenWidth - 2, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 81:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(-1);
			graphics.drawString("\u662f\u5426\u9000\u51fa\uff1f", screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u662f", 5, screenHeight - 30, 0);
			graphics.drawString("\u5426", screenWidth - 5, screenHeight - 30, Graphics.TOP | Graphics.RIGHT);
			break;
		case 82:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (exitImage == null) {
				try {
					exitImage = Image.createImage("/logo/exit.png");
				} catch (Exception e) {
					// the picture is optional
				}
			}
			if (exitImage != null) {
				graphics.drawImage(exitImage, screenWidth >> 1, (screenHeight - exitImage.getHeight()) >> 1,
						Graphics.HCENTER | Graphics.TOP);
			}
			graphics.setColor(-1);
			drawLines(graphics, screenWidth, screenHeight,
					wrapText("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\n\u5c3d\u5728\u6e38\u620f\u9891\u9053\nwap.games.example",
							screenWidth - 20, baseFont, '\n'));
			graphics.drawString("\u786e\u5b9a", 2, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("\u9000\u51fa", screenWidth - 2, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 83:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(-1);
			graphics.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u662f", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("\u5426", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 84:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (exitImage == null) {
				try {
					exitImage = Image.createImage("/logo/exit.png");
				} catch (Exception e) {
					// the picture is optional
				}
			}
			if (exitImage != null) {
				graphics.drawImage(exitImage, screenWidth >> 1, (screenHeight - exitImage.getHeight()) >> 1,
						Graphics.HCENTER | Graphics.TOP);
			}
			graphics.setColor(-1);
			drawLines(graphics, screenWidth, screenHeight,
					wrapText("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\n\u5c3d\u5728\u6e38\u620f\u9891\u9053\nwap.games.example",
							screenWidth - 20, baseFont, '\n'));
			graphics.drawString("\u786e\u5b9a", 2, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("\u9000\u51fa", screenWidth - 2, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 88:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(-1);
			graphics.drawString("\u662f\u5426\u4fdd\u5b58\u8fdb\u5ea6\uff1f", screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u662f", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("\u5426", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 101:
			if (introImage != null) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				drawIntro(graphics, introImage);
			}
			break;
		case 102:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (soundOnImage == null) {
				soundOnImage = loadImage("/sound.png");
			}
			if (soundOffImage == null) {
				soundOffImage = loadImage("/close.png");
			}
			if (yesImage == null) {
				yesImage = loadImage("/yes.png");
			}
			if (noImage == null) {
				noImage = loadImage("/no.png");
			}
			if (backgroundImage == null) {
				backgroundImage = loadImage("/red.png");
			}
			graphics.drawImage(backgroundImage, 0, 0, 0);
			if (musicMode == 1) {
				graphics.drawImage(soundOnImage, screenWidth >> 1, (screenHeight - soundOnImage.getHeight()) >> 1,
						Graphics.HCENTER | Graphics.TOP);
			} else {
				graphics.drawImage(soundOffImage, screenWidth >> 1, (screenHeight - soundOnImage.getHeight()) >> 1,
						Graphics.HCENTER | Graphics.TOP);
			}
			graphics.setColor(16777215);
			graphics.drawString("\u9700\u8981\u5f00\u542f\u58f0\u97f3\uff1f", screenWidth >> 1,
					((screenHeight - soundOnImage.getHeight()) >> 1) + soundOnImage.getHeight() + 10,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawImage(yesImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 103:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (soundOnImage == null) {
				soundOnImage = loadImage("/sound.png");
			}
			if (soundOffImage == null) {
				soundOffImage = loadImage("/close.png");
			}
			if (yesImage == null) {
				yesImage = loadImage("/yes.png");
			}
			if (noImage == null) {
				noImage = loadImage("/no.png");
			}
			if (backgroundImage == null) {
				backgroundImage = loadImage("/red.png");
			}
			graphics.drawImage(backgroundImage, 0, 0, 0);
			if (musicMode == 1) {
				graphics.drawImage(soundOnImage, screenWidth >> 1, (screenHeight - soundOnImage.getHeight()) >> 1,
						Graphics.HCENTER | Graphics.TOP);
			} else {
				graphics.drawImage(soundOffImage, screenWidth >> 1, (screenHeight - soundOnImage.getHeight()) >> 1,
						Graphics.HCENTER | Graphics.TOP);
			}
			graphics.drawImage(yesImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 105:
			if (storyImage == null) {
				storyImage = loadImage("/story.png");
			}
			if (continueImage == null) {
				continueImage = loadImage("/continue.png");
			}
			if (noImage == null) {
				noImage = loadImage("/no.png");
			}
			graphics.drawImage(storyImage, 0, 40, 0);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, 40);
			graphics.fillRect(0, screenHeight - 40, screenWidth, 40);
			graphics.setColor(255, 255, 255);
			graphics.drawString(currentText[currentText.length - lineCount], 2, screenHeight - 40, 0);
			if (dialogueIndex != 0 && dialogueIndex != 2 && dialogueIndex != 4 && dialogueIndex != 6) {
				if (dialogueIndex == 1) {
					graphics.drawImage(speakerImages[1], 0, screenHeight - speakerImages[1].getHeight() - 40, 0);
				} else {
					graphics.drawImage(speakerImages[0], 0, screenHeight - speakerImages[0].getHeight() - 40, 0);
				}
			} else {
				graphics.drawImage(speakerImages[2], 0, screenHeight - speakerImages[2].getHeight() - 40, 0);
			}
			dialogTicks++;
			graphics.drawImage(continueImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 106: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (backgroundImage == null) {
				backgroundImage = loadImage("/red.png");
			}
			if (backgroundImage == null) {
				backgroundImage = loadImage("/red.png");
			}
			graphics.drawImage(backgroundImage, 0, 0, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(headImages[0], 6, 12, 0);
			graphics.drawImage(barImages[0], 6 + headImages[0].getWidth(), 17, 0);
			graphics.drawImage(itemImages[player.ammoType], 21, 17 + barImages[0].getHeight(), 0);
			// The stock icon and the digits are positioned from itemImages[0]'s width,
			// whichever portrait is shown.
			graphics.drawImage(stockIcon, 6 + itemImages[0].getWidth() + 22, 19 + barImages[0].getHeight(), 0);
			drawDigits(graphics, "" + player.ammo, digitImage, 6 + itemImages[0].getWidth() + 32,
					17 + barImages[0].getHeight(), digitImage.getWidth() / 10);
			drawDigits(graphics, "" + player.score, digitImage, 30, 1, digitImage.getWidth() / 10);
			// both bars are 65 pixels wide at full value
			graphics.setClip(6 + headImages[0].getWidth(), 17, player.health * 65 / player.maxHealth, 7);
			graphics.drawImage(barImages[1], 6 + headImages[0].getWidth(), 17, 0);
			graphics.setClip(6 + headImages[0].getWidth(), 24, player.power * 65 / player.maxPower, 7);
			graphics.drawImage(barImages[1], 6 + headImages[0].getWidth(), 17, 0);
			int height = font.getHeight();
			int[] bonus = new int[5];
			// Health gives up to 1000, each diamond 300, each combo 100, and every full 5 of
			// maxCombo 500. For example, maxCombo 12 gives 1000. The sum is kept in pendingScore.
			bonus[0] = player.health * 1000 / player.maxHealth;
			bonus[1] = player.diamonds * 300;
			bonus[2] = bonusSlideX * 100;
			bonus[3] = maxCombo / 5 * 500;
			bonus[4] = bonus[0] + bonus[1] + bonus[2] + bonus[3];
			pendingScore = bonus[4];
			String[] labels = { "\u751f\u547d\u5956\u52b1", "\u94bb\u77f3\u5956\u52b1", "\u8fde\u51fb\u5956\u52b1",
					"\u6700\u9ad8\u8fde\u51fb", "\u5956\u52b1\u603b\u5206" };
			graphics.setColor(16777215);
			for (int k = 0; k < labels.length; k++) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawString(labels[k], 12, 65 + k * height, 0);
				drawDigits(graphics, "" + bonus[k], digitImage, 12 + charWidth * 7, 65 + k * height,
						digitImage.getWidth() / 10);
			}
			break;
		}
		case 107:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(-1);
			graphics.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u662f", 0, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("\u5426", screenWidth, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 108:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(-1);
			graphics.drawString("\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u5426", 0, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString("\u662f", screenWidth, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 109:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (noImage == null) {
				noImage = loadImage("/no.png");
			}
			if (backgroundImage == null) {
				backgroundImage = loadImage("/red.png");
			}
			if (backgroundImage == null) {
				backgroundImage = loadImage("/red.png");
			}
			graphics.drawImage(backgroundImage, 0, 0, 0);
			drawScrollingText(graphics, currentText, 0, 0, screenWidth, screenHeight);
			graphics.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			if (downKeyHeld) {
				// In this state only the down key scrolls, one pixel per frame.
				scrollY--;
			}
			break;
		case 110:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (backgroundImage == null) {
				backgroundImage = loadImage("/red.png");
			}
			if (backgroundImage == null) {
				backgroundImage = loadImage("/red.png");
			}
			graphics.drawImage(backgroundImage, 0, 0, 0);
			graphics.setColor(-1);
			graphics.drawString("\u6e38\u620f\u6682\u505c\uff0c", screenWidth >> 1, screenHeight / 2 - 20,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u6309\u53f3\u8f6f\u952e\u8fd4\u56de", screenWidth >> 1, screenHeight / 2 + 20,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u8fd4\u56de", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		default:
			break;
		}
		painted = 1;
	}

	/**
	 * Draws the HUD: the player's bars and counter, the current target's bar when lastHitId >
	 * 0, and the sliding bonus score. Each bar is drawn by clipping to a width proportional to a
	 * value over its maximum, then drawing the full bar image inside that clip.
	 */
	private void drawHud(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(rightPadImage, 0, screenHeight - 3, 0);
		g.drawImage(this.headImages[0], 6, 12, 0);
		g.drawImage(this.barImages[0], 6 + this.headImages[0].getWidth(), 17, 0);
		g.drawImage(this.itemImages[player.ammoType], 21, 17 + barImages[0].getHeight(), 0);
		g.drawImage(stockIcon, 22 + 6 + this.itemImages[0].getWidth(), 19 + barImages[0].getHeight(), 0);
		this.drawDigits(g, new StringBuffer().append("").append(player.ammo).toString(), digitImage,
				32 + 6 + this.itemImages[0].getWidth(), 17 + this.barImages[0].getHeight(),
				digitImage.getWidth() / 10);
		if (lastHitId > 0) {
			if (!actors[lastHitId].hidden) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(headImages[actors[lastHitId].kind], 6, 42, 0);
				g.drawImage(barImages[2], 6 + headImages[0].getWidth(), 54, 0);
				if (actors[lastHitId].health <= 0 && globalTick % 2 == 0) {
					g.drawImage(this.blinkIcon, 7, 43, 0);
				}
				// Clip width scales health to a 40 px bar, e.g. health 15 of maxHealth 60
				// gives 10 px. maxHealth must not be zero.
				g.setClip(6 + this.headImages[0].getWidth(), 54,
						actors[lastHitId].health * 40 / actors[lastHitId].maxHealth, 7);
				g.drawImage(barImages[3], 6 + headImages[0].getWidth(), 54, 0);
			}
		}
		this.drawDigits(g, new StringBuffer().append("").append(player.score).toString(), this.digitImage, 30, 1,
				this.digitImage.getWidth() / 10);
		if (bonusLevel <= 9 && bonusLevel != -1) {
			this.bonusSlideX = 0;
		} else {
			if (this.bonusSlideX < screenWidth >> 1) {
				this.bonusSlideX += 10;
				this.drawDigits(g,
						new StringBuffer().append("").append(bonusLevel != -1 ? ((bonusLevel / 5) * 500) : 500)
								.toString(),
						bigDigitImage, screenWidth - bonusSlideX, 1, bigDigitImage.getWidth() / 10);
			}
			if (bonusLevel > 9) {
				this.bonusTick += 1;
			}
		}
		// Both player bars scale to 65 px: health over maxHealth, then power over maxPower.
		// Neither divisor may be zero.
		g.setClip(6 + this.headImages[0].getWidth(), 17, player.health * 65 / player.maxHealth, 7);
		g.drawImage(barImages[1], 6 + this.headImages[0].getWidth(), 17, 0);
		g.setClip(6 + this.headImages[0].getWidth(), 24, player.power * 65 / player.maxPower, 7);
		g.drawImage(barImages[1], 6 + this.headImages[0].getWidth(), 17, 0);
		if (bonusCount > 1) {
			// Width is ((bonusCount + 1) * 18 - comboTimer) * 65 / 18, e.g. bonusCount 2 and
			// comboTimer 18 give 130 px.
			g.setClip(6 + this.headImages[0].getWidth(), 294, (((bonusCount + 1) * 18) - this.comboTimer) * 65 / 18, 7);
			g.drawImage(barImages[1], 6 + this.headImages[0].getWidth(), 287, 0);
			if (this.maxCombo < bonusCount) {
				this.maxCombo = bonusCount;
			}
		}
	}

	/**
	 * Sets state 42, loads the two loading images that are still missing, then runs the script
	 * named by exitScripts[exitIndex]. exitScripts[exitIndex] must be non-null.
	 */
	private void loadArea(int exitIndex) {
		gameState = 42;
		this.loadImages = new Image[2];
		for (int i = 0; i < this.loadImages.length; i++) {
			if (this.loadImages[i] == null) {
				this.loadImages[i] = this.loadImage(new StringBuffer().append("/load").append(i).append(".png").toString());
			}
		}
		this.progressTicks = 0;
		this.loadScript(loader, new StringBuffer().append("/").append(this.exitScripts[exitIndex]).toString());
		scriptState = 3;
	}

	private void handleMove(int dir) {
		player.setState(dir);
		// tile index under the centre of the player's hitbox
		int tile = ((player.offsetY + player.hitOffsetY + player.hitHeight / 2) / tileHeight * mapCols)
				+ ((player.offsetX + player.hitOffsetX + player.hitWidth / 2) / tileWidth);
		int found = -1, i = 0;
		// The first entry in exitTiles equal to this tile that also has a non-null label wins.
		for (; i < exitTiles.length; i++) {
			if ((tile == exitTiles[i]) && this.exitScripts[i] != null) {
				found = i;
				break;
			}
		}
		// A stage change fires only on entering a new tile, not while standing on it, only when
		// scriptState is 5, and never while scriptVars[2].value is 3, 5 or 12.
		if ((found != -1) && (lastTile != tile) && scriptState == 5
				&& scriptVars[2].value != 3 && scriptVars[2].value != 5 && scriptVars[2].value != 12) {
			this.loadArea(found);
		} else {
			lastTile = tile;
			byte savedState = player.state;
			switch (player.state) {
			case 4: {
				player.setState(3);
				break;
			}
			case 3: {
				player.setState(4);
				break;
			}
			case 2: {
				player.setState(1);
				break;
			}
			case 1: {
				player.setState(2);
				break;
			}
			}
			if (this.canMove(player)) {
				this.moveView(player.state);
			}
			player.setState(savedState);
		}
	}

	private void moveForward(Actor actor) {
		// State 4 steps right and state 3 left, so the actor moves the way it faces.
		actor.state = (actor.facing == 1 ? (byte) 4 : (byte) 3);
		this.step(actor);
	}

	private void moveBackward(Actor actor) {
		actor.state = actor.facing == -1 ? (byte) 4 : (byte) 3;
		this.step(actor);
	}

	private void moveUp(Actor actor) {
		actor.state = 1;
		this.step(actor);
	}

	private void moveDown(Actor actor) {
		actor.state = 2;
		this.step(actor);
	}

	private static void halt(Actor actor) {
		if (actor.animIndex != 4) {
			actor.setAnimation(4);
		}

	}

	private boolean canMove(Actor actor) {
		int boxX = actor.offsetX + actor.hitOffsetX;
		int boxY = actor.offsetY + actor.hitOffsetY;
		int x = actor.offsetX;
		int y = actor.offsetY;
		switch (actor.state) {
		case 1: {
			boxY += (actor.kind == 0 ? actor.speed : -actor.speed);
			y += (actor.kind == 0 ? actor.speed : -actor.speed);
			break;
		}
		case 2: {
			boxY += (actor.kind == 0 ? -actor.speed : actor.speed);
			y += (actor.kind == 0 ? -actor.speed : actor.speed);
			break;
		}
		case 3: {
			boxX += (actor.kind == 0 ? 2 * actor.speed : -2 * actor.speed);
			x += (actor.kind == 0 ? 2 * actor.speed : -2 * actor.speed);
			break;
		}
		case 4: {
			boxX += (actor.kind == 0 ? -2 * actor.speed : 2 * actor.speed);
			x += (actor.kind == 0 ? -2 * actor.speed : 2 * actor.speed);
			break;
		}
		}
		if (x < 2 * actor.speed || y < 0 || x + actor.width >= mapCols * tileWidth
				|| y + actor.height >= mapRows * tileHeight) {
			return false;
		}
		if (!this.isWalkable((boxX + actor.hitWidth / 2) / tileWidth, boxY / tileHeight)) {
			return false;
		}
		if (!this.isWalkable((boxX + actor.hitWidth / 2) / tileWidth,
				(boxY + actor.hitHeight) / tileHeight)) {
			return false;
		}
		if (!this.isWalkable(boxX / tileWidth, (boxY + actor.hitHeight / 2) / tileHeight)) {
			return false;
		}
		if (!this.isWalkable((boxX + actor.hitWidth) / tileWidth, (boxY + actor.hitHeight / 2) / tileHeight)) {
			return false;
		}
		if (!this.isWalkable(boxX / tileWidth, boxY / tileHeight)) {
			return false;
		}
		if (!this.isWalkable((boxX + actor.hitWidth) / tileWidth, boxY / tileHeight)) {
			return false;
		}
		if (!this.isWalkable((boxX + actor.hitWidth) / tileWidth, (boxY + actor.hitHeight) / tileHeight)) {
			return false;
		}
		if (!this.isWalkable(boxX / tileWidth, (boxY + actor.hitHeight) / tileHeight)) {
			return false;
		}
		if (!this.isWalkable((boxX + actor.hitWidth / 2) / tileWidth,
				(boxY + actor.hitHeight / 2) / tileHeight)) {
			return false;
		}
		boolean passable = true;
		for (int j = 0; j < spriteCount; j++) {
			if (this.isOnScreen(actors[j]) && actors[j].kind < 10) {
				if (actors[j].spriteIndex != actor.spriteIndex) {
					if (actors[j].hitsHitbox(boxX, boxY)) {
						passable = false;
					} else if (actors[j].hitsHitbox(boxX + actor.hitWidth, boxY)) {
						passable = false;
					} else if (actors[j].hitsHitbox(boxX, boxY + actor.hitHeight)) {
						passable = false;
					} else if (actors[j].hitsHitbox(boxX + actor.hitWidth, boxY + actor.hitHeight)) {
						passable = false;
					} else if (actors[j].hitsHitbox(boxX + actor.hitWidth / 2, boxY + actor.hitHeight / 2)) {
						passable = false;
					}
					// When passThrough is 1 and the blocker still has health, the move is allowed
					// anyway and the loop returns true.
					if (!passable && actor.passThrough == 1 && actors[j].health > 0) {
						if ((player.facing < 0 && player.drawX - (player.width >> 1) - actors[j].drawX
								- (actors[j].width >> 1) > 4
								&& player.drawX - (player.width >> 1) - actors[j].drawX - (actors[j].width >> 1) < 10)
								|| (player.facing > 0
										&& player.drawX + (player.width >> 1) - actors[j].drawX + (actors[j].width >> 1) < -4
										&& player.drawX + (player.width >> 1) - actors[j].drawX
												+ (actors[j].width >> 1) > -10)) {
							Math.abs(player.offsetY + player.height - actors[j].offsetY - actors[j].height);
						}
						return true;
					}
				}
			}
		}
		return passable;
	}

	private void step(Actor actor) {
		if (actor != null && actor.active) {
			if (!this.canMove(actor)) {
				if (actor.animIndex != 11) {
					return;
				}
			}
			if (actor.offsetX < -(actor.width >> 1) || actor.offsetY < 0
					|| actor.offsetX + actor.width >= mapCols * tileWidth
					|| actor.offsetY + actor.height >= mapRows * tileHeight) {
				return;
			}
			if (actor.animIndex == 0) {
				actor.setAnimation(1);
			}
			switch (actor.state) {
			case 1:
				actor.posY -= actor.speed;
				actor.offsetY -= actor.speed;
				break;
			case 2:
				actor.posY += actor.speed;
				actor.offsetY += actor.speed;
				break;
			case 3:
				actor.posX -= 2 * actor.speed;
				actor.offsetX -= 2 * actor.speed;
				break;
			case 4:
				actor.posX += 2 * actor.speed;
				actor.offsetX += 2 * actor.speed;
				break;
			default:
				break;
			}
		}
	}

	private boolean isWalkable(int col, int row) {
		if (col < 0 || col >= mapCols || row < 0 || row >= mapRows || this.groundLayer[col][row] <= 0
				|| this.collisionData[col][row] < 0) {
			return false;
		}
		return true;
	}

	private static boolean isOnScreen(Actor actor) {
		if (actor == null || actor.hidden) {
			return false;
		} else if (actor.offsetX + 2 * actor.width > Math.abs(cameraX)
				&& actor.offsetY + actor.height > Math.abs(cameraY)
				&& actor.offsetX - actor.width < Math.abs(cameraX) + screenWidth
				&& actor.offsetY < Math.abs(cameraY) + screenHeight) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isInDirection(int dir) {
		int centerX = player.posX + player.width / 2;
		int centerY = player.posY + player.height / 2;
		int halfX = screenWidth >> 1;
		int halfY = screenHeight >> 1;
		if (dir == 3) {
			if (centerX < halfX) {
				return false;
			} else {
				return true;
			}
		} else if (dir == 4) {
			if (centerX > halfX) {
				return false;
			} else {
				return true;
			}
		} else if (dir == 1) {
			if (centerY < halfY) {
				return false;
			} else {
				return true;
			}
		} else if (dir == 2) {
			if (centerY > halfY) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	private static Actor findActorById(int id) {
		if (id < 0) {
			return null;
		} else {
			for (int i = 0; i < spriteCount; i++) {
				if (actors[i].spriteIndex == id) {
					return actors[i];
				}
			}
			return null;
		}
	}

	private boolean scrollView(int dir, int step) {
		switch (dir) {
		case 3:
			if (cameraX > screenWidth - mapCols * tileWidth) {
				cameraX -= step * 2;
				return true;
			}
			return false;
		case 4:
			if (cameraX < 0) {
				cameraX += step * 2;
				return true;
			}
			return false;
		case 1:
			if (cameraY > screenHeight - mapRows * tileHeight) {
				cameraY -= step;
				return true;
			}
			return false;
		case 2:
			if (cameraY < 0) {
				cameraY += step;
				return true;
			}
			return false;
		default:
			return true;
		}
	}

	private void moveView(int dir) {
		if (isInDirection(dir)) {
			if (scrollView(dir, player.speed)) {
				player.applyMove(dir);
			} else {
				player.move(dir, 0, 0, screenWidth, screenHeight, player.speed);
			}
		} else {
			player.move(dir, 0, 0, screenWidth, screenHeight, player.speed);
		}
	}

	private void centerView(int col, int row) {
		cameraY = cameraX = 0;
		player.reset();
		for (int i = 0; i < col * tileWidth; i += 2 * player.speed) {
			this.moveView(3);
		}
		for (int i = 0; i < (row + 7) * tileHeight; i += player.speed) {
			this.moveView(1);
		}
	}

	private void pursue(Actor actor, int targetCol, int targetRow, int extra) {
		if (actor.facing == -1) {
			actor.facing = 1;
		}
		if (actor.offsetY / tileHeight > targetRow) {
			if (actor.spriteIndex == 0) {
				if (player.animIndex != 2) {
					player.setAnimation(2);
				}
				this.handleMove(1);
			}
		} else if (actor.offsetY / tileHeight < targetRow) {
			if (actor.spriteIndex == 0) {
				if (player.animIndex != 2) {
					player.setAnimation(2);
				}
				this.handleMove(2);
			}
		} else if (actor.offsetY / tileHeight == targetRow) {
			if (actor.offsetX / tileWidth < targetCol) {
				if (actor.spriteIndex == 0) {
					if (player.animIndex != 3) {
						player.setAnimation(3);
					}
					this.handleMove(4);
					this.handleMove(4);
				}
			} else if (actor.offsetX / tileWidth > targetCol) {
				if (actor.spriteIndex == 0) {
					if (player.animIndex != 3) {
						player.setAnimation(3);
					}
					this.handleMove(3);
					this.handleMove(3);
				}
			} else if (actor.offsetX / tileWidth == targetCol) {
				this.loadArea(0);
			}
		}
	}

	private void unloadLevel(boolean release) {
		player = null;
		for (int i = 0; i < spriteCount; i++) {
			actors[i] = null;
		}
		for (int i = 0; i < effectCount; i++) {
			effects[i] = null;
		}
		for (int i = 0; i < items.length; i++) {
			items[i] = null;
		}
		decalCount = 0;
		spriteCount = decalCount;
		effectCount = spriteCount;
		backgroundImage = null;
		tilesetImage = null;
		barImages = null;
		stripImage = null;
		mapImage = null;
		heroFrames = null;
		clearSprites();
		System.gc();
		collisionData = null;
		groundLayer = null;
		cacheLoader = null;
		System.gc();
		this.progressTicks = 0;
	}

	private void startLoading(String bg) {
		this.transitioning = true;
		globalTick = 0;
		gameState = 9;
	}

	private void loadHudImages() {
		this.loadImages = null;
		cacheLoader = null;
		System.gc();
		transitioning = false;
		this.progressTicks = 0;
		globalTick = 0;
		// The set of heads depends on scriptVars[2].value. Slots not loaded stay null, so drawHud
		// must only index loaded heads.
		if (scriptVars[2].value == 0) {
			headImages = new Image[4];
			for (int i = 0; i < headImages.length; i++) {
				headImages[i] = loadImage(new StringBuffer().append("/h_").append(i).append(".png").toString());
			}
		} else if (scriptVars[2].value == 1) {
			headImages = new Image[2];
			headImages[0] = loadImage("/h_0.png");
			headImages[1] = loadImage("/h_3.png");
		} else if (scriptVars[2].value == 2) {
			headImages = new Image[8];
			headImages[7] = loadImage("/h_7.png");
			headImages[0] = loadImage("/h_0.png");
			headImages[1] = loadImage("/h_5.png");
		} else if (scriptVars[2].value == 3) {
			headImages = new Image[3];
			headImages[2] = loadImage("/h_2.png");
			headImages[0] = loadImage("/h_0.png");
		} else if (scriptVars[2].value == 4) {
			headImages = new Image[3];
			headImages[2] = loadImage("/h_9.png");
			headImages[0] = loadImage("/h_0.png");
		} else if (scriptVars[2].value == 5) {
			headImages = new Image[3];
			headImages[2] = loadImage("/h_10.png");
			headImages[0] = loadImage("/h_0.png");
		} else if (scriptVars[2].value == 6) {
			headImages = new Image[9];
			headImages[8] = loadImage("/h_6.png");
			headImages[2] = loadImage("/h_10.png");
			headImages[0] = loadImage("/h_0.png");
		} else if (scriptVars[2].value == 7) {
			headImages = new Image[9];
			headImages[1] = loadImage("/h_3.png");
			headImages[0] = loadImage("/h_0.png");
		} else if (scriptVars[2].value == 8) {
			headImages = new Image[9];
			headImages[2] = loadImage("/h_10.png");
			headImages[0] = loadImage("/h_0.png");
		} else if (scriptVars[2].value == 9) {
			headImages = new Image[10];
			headImages[9] = loadImage("/h_11.png");
			headImages[1] = loadImage("/h_5.png");
			headImages[0] = loadImage("/h_0.png");
		}
		gameState = 6;
	}

	private void drawTransition(Graphics g, int dir) {
		g.setColor(0);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		int cols = this.screenWidth / 16 + 1;
		int rows = this.screenHeight / 16 + 1;
		for (int i = 0; i < cols; i++) {
			for (int j = 0; j < rows; j++) {
				g.fillRect(this.squareX + (i << 4), this.squareY + (j << 4), this.squareWidth, this.squareHeight);
			}
		}
		if (dir == 0) {
			for (int i = 0; i < 3; i++) {
				if (this.squareX >= 0) {
					this.squareX--;
				}
				if (this.squareWidth < 16) {
					this.squareWidth++;
				}
				if (this.squareY >= 0) {
					this.squareY--;
				}
				if (this.squareHeight < 16) {
					this.squareHeight++;
				} else {
					this.recordScore();
					System.out.println("time");
					this.unloadLevel(true);
					if (this.enteringName) {
						this.headImages = new Image[1];
						gameState = 40;
						return;
					}
					this.loadMenu();
					return;
				}
			}
		} else if (dir == 1) {
			for (int idx = 0; idx < 3; idx++) {
				if (this.squareX < 8) {
					this.squareX++;
				}
				if (this.squareWidth > 0) {
					this.squareWidth--;
				}
				if (this.squareY < 8) {
					this.squareY++;
				}
				if (this.squareHeight > 0) {
					this.squareHeight--;
				}
			}
		}
	}

    // Draws the image centred on a white screen in 6-pixel strips; the visible height of each strip follows animTick
    private void drawIntro(Graphics g, Image image) {
        this.animTick++;
        this.stripCount = image.getHeight() / 6;
        g.setColor(16777215);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for (int strip = 0; strip < this.stripCount; ++strip) {
            g.setClip(GameCanvas.screenWidth - image.getWidth() >> 1, (GameCanvas.screenHeight - image.getHeight() >> 1) + strip * 6, GameCanvas.screenWidth, this.clipHeight);
            g.drawImage(image, GameCanvas.screenWidth - image.getWidth() >> 1, GameCanvas.screenHeight - image.getHeight() >> 1, 0);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        if (this.animTick > 140) {
            this.clipHeight = 0;
        }
        else if (this.animTick > 130) {
            this.clipHeight = 1;
        }
        else if (this.animTick > 120) {
            this.clipHeight = 2;
        }
        else if (this.animTick > 110) {
            this.clipHeight = 3;
        }
        else if (this.animTick > 100) {
            this.clipHeight = 4;
        }
        else if (this.animTick > 90) {
            this.clipHeight = 5;
        }
        else if (this.animTick > 60) {
            this.clipHeight = 6;
        }
        else if (this.animTick > 50) {
            this.clipHeight = 6;
        }
        else if (this.animTick > 40) {
            this.clipHeight = 6;
        }
        else if (this.animTick > 30) {
            this.clipHeight = 3;
        }
        else if (this.animTick > 20) {
            this.clipHeight = 2;
        }
        else if (this.animTick > 10) {
            this.clipHeight = 1;
        }
    }



    public static int readInt(byte[] b) {
        return b[0] << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
    }


    // Draws text lines at a vertical scroll offset that wraps around; in state 109 the lines scroll upward.
    private void drawScrollingText(Graphics g, String[] lines, int x, int y, int w, int h) {
        int savedColor = g.getColor();
        g.setColor(14211288);

        switch (gameState) {
            case 3:
            case 44:
                if (this.scrollY + GameCanvas.fontHeight * lines.length < 30) {
                    this.scrollY = GameCanvas.screenHeight / 4 * 3;
                }
                if (this.scrollY >= GameCanvas.screenHeight - 40) {
                    this.scrollY = -(lines.length * GameCanvas.fontHeight) + 40;
                }
                for (int j = 0; j < lines.length; ++j) {
                    if (gameState == 44) {
                        // Lines are centered on the screen; state 3 left-aligns them at x = 5 instead.
                        g.drawString(lines[j], GameCanvas.screenWidth >> 1, this.scrollY + j * GameCanvas.fontHeight, Graphics.HCENTER | Graphics.TOP);
                    }
                    else {
                        g.drawString(lines[j], 5, this.scrollY + j * GameCanvas.fontHeight, 0);
                    }
                }
                break;
            case 109:
                --this.scrollY;
                if (this.scrollY + GameCanvas.fontHeight * lines.length < 30) {
                    this.scrollY = GameCanvas.screenHeight / 4 * 3;
                }
                for (int j = 0; j < lines.length; ++j) {
                    g.drawString(lines[j], GameCanvas.screenWidth >> 1, this.scrollY + j * GameCanvas.fontHeight, Graphics.HCENTER | Graphics.TOP);
                }
                break;
        }
        g.setColor(savedColor);
    }

    // Simple AABB overlap test
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return (x1 < x2 + w2 && x1 + w1 > x2 && y1 + h1 > y2 && y1 < y2 + h2);
    }

    // Resolves melee hits: the player's attacks against other actors (kind 0), or an enemy's attack against the player
    private void handleCollision(Actor actor) {
        switch (actor.kind) {
            case 0: {
                int attackX = GameCanvas.cameraX + player.offsetX + player.attackOffsetX;
                int attackY = GameCanvas.cameraY + player.offsetY + player.attackOffsetY;
                int i = 1;
                while (i < GameCanvas.spriteCount) {
                    if (isOnScreen(GameCanvas.actors[i]) && GameCanvas.actors[i].health > 0 && GameCanvas.actors[i].active) {
                        // Animations 8 to 11 are the light attacks and take 1 from health,
                        // which serves as hit points. Animations 4 and 5 take 2, but only on
                        // frames 4 and 5.
                        if (GameCanvas.player.animIndex == 8 || GameCanvas.player.animIndex == 11 || GameCanvas.player.animIndex == 9 || GameCanvas.player.animIndex == 10) {
                            final int targetFeet = GameCanvas.actors[i].offsetY + GameCanvas.actors[i].height;
                            final int playerFeet = GameCanvas.player.offsetY + GameCanvas.player.height;
                            int targetX = GameCanvas.cameraX + GameCanvas.actors[i].offsetX + GameCanvas.actors[i].bodyOffsetX;
                            final int targetY = GameCanvas.cameraY + GameCanvas.actors[i].offsetY;
                            if (Math.abs(playerFeet - targetFeet) < 7 && ((GameCanvas.player.facing < 0 && GameCanvas.player.drawX > GameCanvas.actors[i].drawX) || (GameCanvas.player.facing > 0 && GameCanvas.player.drawX < GameCanvas.actors[i].drawX)) && rectsOverlap(targetX, targetY, GameCanvas.actors[i].bodyWidth, GameCanvas.actors[i].bodyHeight, attackX, attackY, GameCanvas.player.rangeX, GameCanvas.player.rangeY)) {
                                if (actor.strength - GameCanvas.actors[i].armour < 0) {
                                    GameCanvas.random.nextInt();
                                }
                                // health drops on every call while the boxes overlap. The
                                // reaction, counters and score below run only once, because they
                                // require the target not to be in that reaction animation already.
                                --GameCanvas.actors[i].health;
                                if (GameCanvas.player.animIndex != 8 && (GameCanvas.player.animIndex != 9 || GameCanvas.player.frameIndex >= 7) && (GameCanvas.player.animIndex != 10 || GameCanvas.player.frameIndex >= 7)) {
                                    if (GameCanvas.actors[i].health > 0) {
                                        if (GameCanvas.actors[i].animIndex != 7) {
                                            GameCanvas.actors[i].setAnimation(7);
                                            ++GameCanvas.comboCount;
                                            ++GameCanvas.bonusCount;
                                            this.comboTimer = GameCanvas.bonusCount * 18;
                                            GameCanvas.lastHitId = GameCanvas.actors[i].spriteIndex;
                                            GameCanvas.player.score += 150;
                                        }
                                    }
                                    else {
                                        if (GameCanvas.actors[i].animIndex != 8) {
                                            GameCanvas.actors[i].setAnimation(8);
                                            ++GameCanvas.comboCount;
                                            ++GameCanvas.bonusCount;
                                            this.comboTimer = GameCanvas.bonusCount * 18;
                                            GameCanvas.lastHitId = GameCanvas.actors[i].spriteIndex;
                                            GameCanvas.player.score += 150;
                                            // A defeated target (animation 8) is unlocked. Kinds
                                            // 7, 8 and 9 also call startStageClear with their kind each
                                            // time this runs while their health is at or below
                                            // zero.
                                            GameCanvas.actors[i].locked = false;
                                        }
                                        if (GameCanvas.actors[i].kind == 7 || GameCanvas.actors[i].kind == 8 || GameCanvas.actors[i].kind == 9) {
                                            this.startStageClear(GameCanvas.actors[i].kind);
                                        }
                                    }
                                }
                                else if (GameCanvas.actors[i].health > 0) {
                                    if (GameCanvas.actors[i].animIndex != 6) {
                                        GameCanvas.actors[i].setAnimation(6);
                                        ++GameCanvas.comboCount;
                                        ++GameCanvas.bonusCount;
                                        this.comboTimer = GameCanvas.bonusCount * 18;
                                        GameCanvas.lastHitId = GameCanvas.actors[i].spriteIndex;
                                        GameCanvas.player.score += 100;
                                    }
                                }
                                else {
                                    if (GameCanvas.actors[i].animIndex != 8) {
                                        GameCanvas.actors[i].setAnimation(8);
                                        ++GameCanvas.comboCount;
                                        ++GameCanvas.bonusCount;
                                        this.comboTimer = GameCanvas.bonusCount * 18;
                                        GameCanvas.lastHitId = GameCanvas.actors[i].spriteIndex;
                                        GameCanvas.player.score += 100;
                                        GameCanvas.actors[i].locked = false;
                                    }
                                    if (GameCanvas.actors[i].kind == 7 || GameCanvas.actors[i].kind == 8 || GameCanvas.actors[i].kind == 9) {
                                        this.startStageClear(GameCanvas.actors[i].kind);
                                    }
                                }
                                // lightAttackLanded is set only by the light-attack branch.
                                GameCanvas.lightAttackLanded = true;
                                GameCanvas.actors[i].wasHit = true;
                            }
                        }
                        else if ((GameCanvas.player.animIndex == 4 || GameCanvas.player.animIndex == 5) && (GameCanvas.player.frameIndex == 4 || GameCanvas.player.frameIndex == 5)) {
                            final int targetFeet = GameCanvas.actors[i].offsetY + GameCanvas.actors[i].height;
                            final int playerFeet = GameCanvas.player.offsetY + GameCanvas.player.height;
                            int targetX = GameCanvas.cameraX + GameCanvas.actors[i].offsetX + GameCanvas.actors[i].bodyOffsetX;
                            final int targetY = GameCanvas.cameraY + GameCanvas.actors[i].offsetY;
                            if (Math.abs(playerFeet - targetFeet) < 7 && ((GameCanvas.player.facing < 0 && GameCanvas.player.drawX > GameCanvas.actors[i].drawX) || (GameCanvas.player.facing > 0 && GameCanvas.player.drawX < GameCanvas.actors[i].drawX)) && rectsOverlap(targetX, targetY, GameCanvas.actors[i].bodyWidth, GameCanvas.actors[i].bodyHeight, attackX, attackY, GameCanvas.player.rangeX, GameCanvas.player.rangeY)) {
                                if (actor.strength - GameCanvas.actors[i].armour < 0) {
                                    GameCanvas.random.nextInt();
                                }
                                GameCanvas.actors[i].health -= 2;
                                if (GameCanvas.player.animIndex == 4) {
                                    if (GameCanvas.actors[i].health > 0) {
                                        if (GameCanvas.actors[i].animIndex != 6) {
                                            GameCanvas.actors[i].setAnimation(6);
                                            ++GameCanvas.comboCount;
                                            ++GameCanvas.bonusCount;
                                            this.comboTimer = GameCanvas.bonusCount * 18;
                                            GameCanvas.player.score += 100;
                                        }
                                    }
                                    else {
                                        if (GameCanvas.actors[i].animIndex != 8) {
                                            GameCanvas.actors[i].setAnimation(8);
                                            ++GameCanvas.comboCount;
                                            ++GameCanvas.bonusCount;
                                            this.comboTimer = GameCanvas.bonusCount * 18;
                                            GameCanvas.player.score += 100;
                                            GameCanvas.actors[i].locked = false;
                                        }
                                        if (GameCanvas.actors[i].kind == 7 || GameCanvas.actors[i].kind == 8 || GameCanvas.actors[i].kind == 9) {
                                            this.startStageClear(GameCanvas.actors[i].kind);
                                        }
                                    }
                                }
                                else if (GameCanvas.actors[i].health > 0) {
                                    if (GameCanvas.actors[i].animIndex != 7) {
                                        GameCanvas.actors[i].setAnimation(7);
                                        ++GameCanvas.comboCount;
                                        ++GameCanvas.bonusCount;
                                        this.comboTimer = GameCanvas.bonusCount * 18;
                                        GameCanvas.player.score += 150;
                                    }
                                }
                                else {
                                    if (GameCanvas.actors[i].animIndex != 8) {
                                        GameCanvas.actors[i].setAnimation(8);
                                        ++GameCanvas.comboCount;
                                        ++GameCanvas.bonusCount;
                                        this.comboTimer = GameCanvas.bonusCount * 18;
                                        GameCanvas.player.score += 150;
                                        GameCanvas.actors[i].locked = false;
                                    }
                                    if (GameCanvas.actors[i].kind == 7 || GameCanvas.actors[i].kind == 8 || GameCanvas.actors[i].kind == 9) {
                                        this.startStageClear(GameCanvas.actors[i].kind);
                                    }
                                }
                                GameCanvas.actors[i].wasHit = true;
                            }
                        }
                    }
                    ++i;
                }
                break;
            }
            case 8: {
                if (actor.active && isOnScreen(actor)) {
                    final int attackX = GameCanvas.cameraX + actor.offsetX + actor.attackOffsetX;
                    final int attackY = GameCanvas.cameraY + actor.offsetY + actor.attackOffsetY;
                    if (actor.animIndex != 3 && actor.animIndex != 4 && actor.animIndex != 5) {
                        break;
                    }
                    final int actorFeet = actor.offsetY + actor.height;
                    final int playerFeet = GameCanvas.player.offsetY + GameCanvas.player.height;
                    final int playerX = GameCanvas.cameraX + GameCanvas.player.offsetX + GameCanvas.player.bodyOffsetX;
                    final int playerY = GameCanvas.cameraY + GameCanvas.player.offsetY;
                    if (Math.abs(playerFeet - actorFeet) < 7 && ((actor.facing < 0 && actor.drawX - (actor.width >> 1) > GameCanvas.player.drawX) || (actor.facing > 0 && actor.drawX + (actor.width >> 1) < GameCanvas.player.drawX)) && rectsOverlap(playerX, playerY, GameCanvas.player.bodyWidth, GameCanvas.player.bodyHeight, attackX, attackY, actor.rangeX, actor.rangeY)) {
                        if (GameCanvas.player.health > 0) {
                            // The hit reaction 13 plays only on the damaging frames, but the
                            // player's health below drops on every overlapping call.
                            if (actor.animIndex == 3 || (actor.animIndex == 4 && actor.frameIndex > 1) || (actor.animIndex == 5 && actor.frameIndex >= 2 && actor.frameIndex < 6)) {
                                if (GameCanvas.player.animIndex != 13) {
                                    GameCanvas.player.wasHit = true;
                                    GameCanvas.player.setAnimation(13);
                                }
                            }
                        }
                        else if (GameCanvas.player.animIndex != 14) {
                            GameCanvas.player.wasHit = true;
                            GameCanvas.player.setAnimation(14);
                        }
                        if (actor.strength - GameCanvas.player.armour < 0) {
                            GameCanvas.random.nextInt();
                        }
                        --GameCanvas.player.health;
                        break;
                    }
                    break;
                }
                break;
            }
            case 7: {
                if (actor.active && isOnScreen(actor)) {
                    final int attackX = GameCanvas.cameraX + actor.offsetX + actor.attackOffsetX;
                    final int attackY = GameCanvas.cameraY + actor.offsetY + actor.attackOffsetY;
                    if (actor.animIndex != 5 && actor.animIndex != 10 && actor.animIndex != 4) {
                        break;
                    }
                    final int actorFeet = actor.offsetY + actor.height;
                    final int playerFeet = GameCanvas.player.offsetY + GameCanvas.player.height;
                    final int playerX = GameCanvas.cameraX + GameCanvas.player.offsetX + GameCanvas.player.bodyOffsetX;
                    final int playerY = GameCanvas.cameraY + GameCanvas.player.offsetY;
                    if (Math.abs(playerFeet - actorFeet) <= 7 && ((actor.facing < 0 && actor.drawX - (actor.width >> 1) > GameCanvas.player.drawX) || (actor.facing > 0 && actor.drawX + (actor.width >> 1) < GameCanvas.player.drawX)) && rectsOverlap(playerX, playerY, GameCanvas.player.bodyWidth, GameCanvas.player.bodyHeight, attackX, attackY, actor.rangeX, actor.rangeY)) {
                        if (GameCanvas.player.health > 0) {
                            if (actor.animIndex == 5 || (actor.animIndex == 10 && actor.frameIndex < 4)) {
                                if (GameCanvas.player.animIndex != 19) {
                                    GameCanvas.player.wasHit = true;
                                    GameCanvas.player.setAnimation(19);
                                }
                            }
                            else if ((actor.animIndex == 4 || (actor.animIndex == 10 && actor.frameIndex >= 4)) && GameCanvas.player.animIndex != 13) {
                                GameCanvas.player.wasHit = true;
                                GameCanvas.player.setAnimation(13);
                            }
                        }
                        else if (GameCanvas.player.animIndex != 14) {
                            GameCanvas.player.wasHit = true;
                            GameCanvas.player.setAnimation(14);
                        }
                        if (actor.strength - GameCanvas.player.armour < 0) {
                            GameCanvas.random.nextInt();
                        }
                        --GameCanvas.player.health;
                        break;
                    }
                    break;
                }
                break;
            }
            case 2:
            case 9: {
                final int attackX = GameCanvas.cameraX + actor.offsetX + actor.attackOffsetX;
                final int attackY = GameCanvas.cameraY + actor.offsetY + actor.attackOffsetY;
                if (actor.active && isOnScreen(actor) && (actor.animIndex == 2 || actor.animIndex == 3 || actor.animIndex == 4 || actor.animIndex == 5)) {
                    final int actorFeet = actor.offsetY + actor.height;
                    final int playerFeet = GameCanvas.player.offsetY + GameCanvas.player.height;
                    final int playerX = GameCanvas.cameraX + GameCanvas.player.offsetX + GameCanvas.player.bodyOffsetX;
                    final int playerY = GameCanvas.cameraY + GameCanvas.player.offsetY;
                    if (Math.abs(playerFeet - actorFeet) < 7 && ((actor.facing < 0 && actor.drawX - (actor.width >> 1) > GameCanvas.player.drawX) || (actor.facing > 0 && actor.drawX + (actor.width >> 1) < GameCanvas.player.drawX)) && rectsOverlap(playerX, playerY, GameCanvas.player.bodyWidth, GameCanvas.player.bodyHeight, attackX, attackY, actor.rangeX, actor.rangeY)) {
                        if (GameCanvas.player.health > 0) {
                            if (actor.animIndex == 2) {
                                if (GameCanvas.player.animIndex != 13) {
                                    GameCanvas.player.wasHit = true;
                                    GameCanvas.player.setAnimation(13);
                                }
                            }
                            else if (actor.animIndex == 3 && GameCanvas.player.animIndex != 13) {
                                GameCanvas.player.wasHit = true;
                                GameCanvas.player.setAnimation(13);
                            }
                        }
                        else if (GameCanvas.player.animIndex != 14) {
                            GameCanvas.player.wasHit = true;
                            GameCanvas.player.setAnimation(14);
                        }
                        if (actor.strength - GameCanvas.player.armour < 0) {
                            GameCanvas.random.nextInt();
                        }
                        --GameCanvas.player.health;
                        break;
                    }
                    break;
                }
                break;
            }
            case 1:
            case 3: {
                if (actor.active && isOnScreen(actor)) {
                    final int attackX = GameCanvas.cameraX + actor.offsetX + actor.attackOffsetX;
                    final int attackY = GameCanvas.cameraY + actor.offsetY + actor.attackOffsetY;
                    if (actor.animIndex == 3) {
                        final int actorFeet = actor.offsetY + actor.height;
                        final int playerFeet = GameCanvas.player.offsetY + GameCanvas.player.height;
                        final int playerX = GameCanvas.cameraX + GameCanvas.player.offsetX + GameCanvas.player.bodyOffsetX;
                        final int playerY = GameCanvas.cameraY + GameCanvas.player.offsetY;
                        if (Math.abs(playerFeet - actorFeet) < 7 && ((actor.facing < 0 && actor.drawX - (actor.width >> 2) > GameCanvas.player.drawX) || (actor.facing > 0 && actor.drawX + (actor.width >> 2) < GameCanvas.player.drawX)) && rectsOverlap(playerX, playerY, GameCanvas.player.bodyWidth, GameCanvas.player.bodyHeight, attackX, attackY, actor.rangeX, actor.rangeY)) {
                            if (GameCanvas.player.health > 0) {
                                if (GameCanvas.player.animIndex != 13) {
                                    GameCanvas.player.wasHit = true;
                                    GameCanvas.player.setAnimation(13);
                                }
                            }
                            else if (GameCanvas.player.animIndex != 14) {
                                GameCanvas.player.wasHit = true;
                                GameCanvas.player.setAnimation(14);
                            }
                            if (actor.strength - GameCanvas.player.armour < 0) {
                                GameCanvas.random.nextInt();
                            }
                            --GameCanvas.player.health;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }


    private static void addEffect(Effect fx) {
        int filled = 0;
        for (int i = 0; i < GameCanvas.effectCount; ++i) {
            if (GameCanvas.effects[i] == null) {
                GameCanvas.effects[i] = fx;
                filled = 1;
                break;
            }
        }
        if (filled == 0) {
            GameCanvas.effects[GameCanvas.effectCount] = fx;
            ++GameCanvas.effectCount;
        }
    }

    private void spawnEffect(int type, Actor host) {
        switch (type) {
            case 0:
                // effectFrames is replaced on every call, so it only ever holds the image of the
                // most recent effect.
                GameCanvas.effectFrames = new Image[1];
                GameCanvas.effectFrames[0] = this.itemImages[0];
                addEffect(new Effect(GameCanvas.effectFrames[0], host.offsetX, host.offsetY + 10, 10, type, host.spriteIndex));
                break;
            case 1:
                GameCanvas.effectFrames = new Image[1];
                GameCanvas.effectFrames[0] = this.itemImages[1];
                addEffect(new Effect(GameCanvas.effectFrames[0], host.offsetX, host.offsetY + 10, 10, type, host.spriteIndex));
                break;
            case 2:
                GameCanvas.effectFrames = new Image[1];
                GameCanvas.effectFrames[0] = this.itemImages[2];
                addEffect(new Effect(GameCanvas.effectFrames[0], host.offsetX, host.offsetY + 10, 10, type, host.spriteIndex));
                break;
            case 3:
                GameCanvas.effectFrames = new Image[1];
                GameCanvas.effectFrames[0] = loadImage("/bird.png");
                addEffect(new Effect(GameCanvas.effectFrames[0], (host.facing == 1) ? host.offsetX : (host.offsetX - 50), host.offsetY - 20, 20, type, host.spriteIndex));
                // Reduces the player's power by half its maxPower; for example, maxPower 40 takes
                // 20 off. Type 4 sets it back to 0.
                GameCanvas.player.power -= GameCanvas.player.maxPower >> 1;
                break;
            case 4:
                GameCanvas.effectFrames = new Image[1];
                GameCanvas.effectFrames[0] = loadImage("/bird1.png");
                addEffect(new Effect(GameCanvas.effectFrames[0], Math.abs(GameCanvas.cameraX) - GameCanvas.effectFrames[0].getWidth(), GameCanvas.screenHeight + GameCanvas.effectFrames[0].getHeight(), 20, type, host.spriteIndex));
                GameCanvas.player.power = 0;
                break;
            case 5:
                break;
            case 10:
                GameCanvas.effectFrames = new Image[1];
                GameCanvas.effectFrames[0] = this.itemImages[0];
                addEffect(new Effect(GameCanvas.effectFrames[0], host.offsetX - 2 * this.tileWidth, host.offsetY + (host.height - 10), 10, type, host.spriteIndex));
                break;
            case 11:
                GameCanvas.effectFrames = new Image[1];
                GameCanvas.effectFrames[0] = this.itemImages[1];
                addEffect(new Effect(GameCanvas.effectFrames[0], host.offsetX - 2 * this.tileWidth, host.offsetY + (host.height - 10), 10, type, host.spriteIndex));
                break;
            case 12:
                GameCanvas.effectFrames = new Image[1];
                GameCanvas.effectFrames[0] = this.itemImages[2];
                addEffect(new Effect(GameCanvas.effectFrames[0], host.offsetX - 2 * this.tileWidth, host.offsetY + (host.height - 10), 10, type, host.spriteIndex));
                break;
            case 13:
                GameCanvas.effectFrames = new Image[1];
                GameCanvas.effectFrames[0] = this.itemImages[3];
                addEffect(new Effect(GameCanvas.effectFrames[0], host.offsetX - 2 * this.tileWidth, host.offsetY + (host.height - 10), 0, type, host.spriteIndex));
                break;
            case 14:
                GameCanvas.effectFrames = new Image[1];
                GameCanvas.effectFrames[0] = this.itemImages[4];
                addEffect(new Effect(GameCanvas.effectFrames[0], host.offsetX - 2 * this.tileWidth, host.offsetY + (host.height - 10), 0, type, host.spriteIndex));
                break;
            case 15:
                GameCanvas.effectFrames = new Image[1];
                GameCanvas.effectFrames[0] = this.itemImages[5];
                addEffect(new Effect(GameCanvas.effectFrames[0], host.offsetX, host.offsetY + (host.height - 10), 10, type, host.spriteIndex));
                break;
        }
    }

    // Inserts pendingScore into the hiScores array if it exceeds an existing entry
    private void recordScore() {
        for (int rank = 0; rank < 5; ++rank) {
            if (this.hiScores[rank] < this.pendingScore) {
                this.enteringName = true;

                if (rank == 0) {
                    this.hiScores[4] = this.hiScores[3];
                    for (int col = 0; col < 3; ++col) {
                        // The three hiScoreNames columns move with their score row, keeping each
                        // row's data paired with its score.
                        this.hiScoreNames[col][4] = this.hiScoreNames[col][3];
                    }
                    this.hiScores[3] = this.hiScores[2];
                    for (int col = 0; col < 3; ++col) {
                        this.hiScoreNames[col][3] = this.hiScoreNames[col][2];
                    }
                    this.hiScores[2] = this.hiScores[1];
                    for (int col = 0; col < 3; ++col) {
                        this.hiScoreNames[col][2] = this.hiScoreNames[col][1];
                    }
                    this.hiScores[1] = this.hiScores[0];
                    for (int col = 0; col < 3; ++col) {
                        this.hiScoreNames[col][1] = this.hiScoreNames[col][0];
                    }
                }
                else if (rank == 1) {
                    this.hiScores[4] = this.hiScores[3];
                    for (int col = 0; col < 3; ++col) {
                        this.hiScoreNames[col][4] = this.hiScoreNames[col][3];
                    }
                    this.hiScores[3] = this.hiScores[2];
                    for (int col = 0; col < 3; ++col) {
                        this.hiScoreNames[col][3] = this.hiScoreNames[col][2];
                    }
                    this.hiScores[2] = this.hiScores[1];
                    for (int col = 0; col < 3; ++col) {
                        this.hiScoreNames[col][2] = this.hiScoreNames[col][1];
                    }
                }
                else if (rank == 2) {
                    this.hiScores[4] = this.hiScores[3];
                    for (int col = 0; col < 3; ++col) {
                        this.hiScoreNames[col][4] = this.hiScoreNames[col][3];
                    }
                    this.hiScores[3] = this.hiScores[2];
                    for (int col = 0; col < 3; ++col) {
                        this.hiScoreNames[col][3] = this.hiScoreNames[col][2];
                    }
                }
                else if (rank == 3) {
                    this.hiScores[4] = this.hiScores[3];
                    for (int col = 0; col < 3; ++col) {
                        this.hiScoreNames[col][4] = this.hiScoreNames[col][3];
                    }
                }

                // The new row's hiScoreNames is not reset here, so it still holds the values of
                // the entry that was pushed down.
                this.hiScores[rank] = this.pendingScore;
                this.cursorRow = rank;
                break;
            }
        }
    }

}
