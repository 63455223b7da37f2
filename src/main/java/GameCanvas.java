import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画布类
 */
public final class GameCanvas extends Canvas implements Runnable{
    // 服务器请求地址
    private String serverUrl = "http://portal.example/gamecms/go/jpgd";
    private Image backImage;
    private static int frameCounter; // 帧计数器
    private int counter=0;
    private Image[] frameImages;
    private static boolean bonusUnlocked ; // 奖励是否解锁状态
    private int[]scores;
    private byte blocked; // 阻塞标志
    private static boolean loaded ; // 通用资源加载完成标志
    public static Image logoImage; // Logo图片
    public static Image logoImage2; // 备用Logo图片
    private static Image blinkIcon; // 闪烁提示图标

    public static Image flashImage; // 特效闪光图
    private Image backImage2; // 字符背景图
    private Image buttonImage; // 按钮图
    private Image cursorImage;
    private Image overlayImage;
    private Image[] bannerImages;
    private Image buttonImage2;
    private Image[] animFrames;
    private Image bgImage;
    private Image buttonImage3;
    private Image titleImage;
private Image fontImage;
    private byte charIndex;
    private int charPos;
    private int scrollX; // 滚动坐标X
    private int bgX;
    private int animFrame2; // 动画帧索引2
    private int animTick3; // 动画计时器3
    private int cameraY2; // 摄像机位置Y
    private boolean busy;
    private boolean ready;
    private int idleTicks;
    private int cursorIndex;
    private RecordStore recordStore;
    /**
     * This is static, so every canvas instance reads and writes the same record id; it starts at 0
     * until a record is assigned.
     */
    private static int scoreRecordId = 0;
    
    /**
     * The letters run A to Z in order, so index 0 is 'A' and index 25 is 'Z'.
     */
    private char[] alphabet = new char[]{'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};
    /**
     * The five default high scores are stored highest first (500 down to 100), so index 0 holds
     * the top rank.
     */
    private int[]hiScores = new int[] { 500, 400, 300, 200, 100 };

    private int pressTicks; // 按键计时
    private int cols;
    private boolean firstLetterSet;
    private boolean confirmOpen;
    private boolean hasSelection;
    private boolean enteringName;

    private int cursorRow;

    
    /**
     * Three pages of five scores each; every page has the same length as the hiScores table.
     */
    private int[][] highScoreData = new int[3][5]; // 分页排行榜分数
    
    // 背景音乐播放器
   private static Player bgmPlayer;
    private static boolean musicPlaying; // 音乐是否正在播放

    private int animTick4;
    private static Image bgImage2 ;
    private static Image gemImage;
    /**
     * Both Graphics references are static, so every instance draws through the same screen and
     * buffer contexts.
     */
    private static Graphics screenGraphics;
    private static Graphics bufferGraphics;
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
     * The trailing index comments give the order of the dialogue lines, 0 to 6, and each line
     * begins with the speaker's name before the colon.
     */
    private static String[] creditLines = {"段无敌：万鹏，你跟随我已有十余年了吧，没想到你居然会是蝶花楼的密探，今天，我就要拿你的人头回去，向刺史大人请罪！",//0 
    		"郑万鹏：无敌，我们相交十余载，难道你还不知道我的为人么？司马义在凉州的所作所为，早已天怒人怨，你又何必为这种人卖命呢？",   //1
    		"段无敌：士为知己者死，我从一个小小兵卒到如今成为手握重兵的大将，全赖刺史大人提拔，废话少说，我绝不会背叛大人的，如果你能老实说出蝶花楼的所在地，我便当这事没发生过。",   //2
    		"蝶舞：与其问他，你为何不来问我？我便是蝶花楼的人，司马义所为人心自有公论，莫非你还觉得他贤明无比？",   //3
    		"段无敌：废话少说，只要我还在凉州一天，你们就休想得逞。",   //4
    		"蝶舞：罢了，我原本也没有指望能说服你这笨牛，快把郑大哥放了，否则我就不客气了！",   //5
    		"段无敌：不客气？你这丫头年纪不大，口气却不小，我倒要看看你如何的不客气，我先带这叛徒回营，你就先和我手下的大军慢慢玩吧。",   //6

			};
    
    /**
     * The dialogue lines are indexed 0 to 2 in speaking order.
     */
    private static String[] helpLines = {
        "舞：听雨阁右使听令,见了堂主还不立刻伏下",   //0
        "殇：堂主，我被煞施了心智大法，已经无法控制自己，堂主赶紧把我打倒。自己当心",   //1
        "舞：可恨的煞，可怜的殇…"   //2
         
        };
    
    // 标签数组
    public static String[] labels;
    // 提示文本数组
    public static String[] hintTexts;
    // 当前选中的菜单项索引
     private static byte menuIndex;
    // 操作完成后应返回的游戏状态
    private static byte afterState;
    // 当前游戏状态
    private static byte gameState;

    // 下方向键按住标志
    private boolean downHeld;
    // 下方键持续触发标志
    private boolean downKeyHeld;
    // 游戏是否暂停
    private boolean isPaused;
    // 游戏是否结束
    private boolean isGameOver;

    // 是否正在进行状态切换
    private boolean transitioning;
    // 攻击请求标志
    private boolean attackRequested;
    // 攻击按键保持标志
    private boolean attackHeld;
    // 动作键按下标志
    public static boolean actionPressed;
    // 组合攻击准备标志
    private boolean comboReady;
    // 右方向键轻击标志
    private boolean rightTapped;
    // 下跳技能执行标志
    private boolean downAction;
    // 是否全屏显示标志
    private boolean fullScreen;
    // 是否退出游戏
    private boolean exiting;
    // 当前动画帧索引
    private byte animFrame;
    // 动画计时器，用于控制帧切换
    private byte animTick2;
    // 双击6键按键序列
    private final int[] keySeqA = {54, 54};
    // 双击右方向键按键序列
    private final int[] keySeqB = {-4, -4};
    // 双击4键按键序列
    private final int[] keySeqC = {52, 52};
    // 双击左方向键按键序列
    private final int[] keySeqD = {-3, -3};
    private static Font font;
    private static Font baseFont;
    public static int  fontHeight;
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
    public static int screenHeight;
    /**
     * A single static Random is shared by all users of this class.
     */
    static Random random;
    private static Image menuIcon;
    
    static Image focusImage;
    private static Image[] heroFrames;
     private static Image bgTitle;// 标题背景
    private static Image titleImage2 ;
    private Image loadingImage;
    private static Image[] menuIcons;
    private static Image[] barImages ;
    private static Image[] loadImages;
    private static Image backgroundImage;
private static Image[] itemFrames;
    private static Image anyKeyImage; 
    private static Image bigDigitImage;
    private static Image digitImage;
    static Image buttonUp, buttonDown;    
    static int musicMode;
    private byte[][] groundLayer;
    private byte[][] collisionData;
    /**
     * The map index is a byte, so it can only hold values from -128 to 127.
     */
    public static byte currentMap;
    /**
     * The save bytes are static and public, so any class can read or change them.
     */
    public static byte saveData[];
    private Image buffer ;
    static Actor player;
    private static int spriteCount ;
    private static  int effectCount;
    private static int decalCount;
    /**
     * The actor, item and effect pools are static and shared by every canvas instance.
     */
    private static  Actor[] actors;
    private static Item[] items ;
    private static  Effect[] effects ;
    private byte decalSerial;

    /**
     * The camera position is static, so it stays the same across canvas instances.
     */
    private static int cameraX;
    private static int cameraY;
    private int mapCols;
    private int mapRows;

    private int tileWidth;
    private int tileHeight;

    private int viewCols;
    private int viewRows;
    /**
     * The count is a byte, so it cannot track more than 127 cached images before it overflows.
     */
    private static byte imageCount;
    private static byte imageCapacity;
    /**
     * The keys and images are parallel arrays, and the key at index i names the image at the same
     * index.
     */
    private static String[] imageKeys;
    private static Image[] cachedImages;
    public static int currentLevel;
    private int readPos;
    private int lastTile;
    private int shakeTimer;
    private static int globalTick;
    private int combo = 0;
    private static String[] currentText;
    private int attackPower;
    private boolean attacking;
    private int lastKey;
    private int lastCellX;
    private int lastCellY;
    private boolean fullRedraw;
    private static int rowIndex;
    private static byte[] attrIds;
    private static byte[] negAttrIds;
    private StatusPanel statusPanel;
    private int cooldown=0;
    private static int spawnCount;
    private boolean visible=true;
    private static int timerTicks;
    private static String[] hints;
    private static int phase;
    private static int linePos;
    public static Particle[] particles;
    private static int cursorX;
private static int cursorY;
    private String labels2[];
    private int[] costs;
    
    static int lineCount;
    private static byte comboCount;
    private static byte bonusCount;
    static byte bonusLevel;
    static boolean debugMode;
    private int barWidth;
    private int barHeight;
    private int panelX;
    private int panelY;
    private int keyCode;
    /**
     * The shake offsets start at 8 pixels on each axis.
     */
    private int shakeX = 8;
    private int shakeY = 8;
    private int scrollOffsetX = 0;
    private int scrollOffsetY = 0;
    private int menuWidth;
    private int clipHeight;
    private int animTick;
}
