import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * 游戏画布类
 */
public final class GameCanvas extends Canvas implements Runnable {
    // 服务器连接地址
    private String serverUrl = "http://portal.example/gamecms/go/jpgd";
    // 背景图
    private Image backImage;
    // wrapText 的循环计数
    private static int frameCounter;
    // 启动时加载的 /s*.png 图片
    private Image[] frameImages;
    private static boolean bonusUnlocked;
    // 菜单项 Y 坐标
    private int[] scores;
    private static boolean loaded;
    // 游戏标题图
    public static Image logoImage;
    // 游戏标题图
    public static Image logoImage2;
    // 按钮图片
    private Image buttonImage;
    // 光标图片
    private Image cursorImage;
    private Image[] bannerImages;
    private boolean busy;
    private boolean ready;
    private boolean enteringName;
    // 背景音乐
    private static Player bgmPlayer;
    // 标签数组
    public static String[] labels;
    // 提示文本数组
    public static String[] hintTexts;
    // 暂停前的游戏状态
    private static byte afterState;       
    // 当前游戏状态
    private static byte gameState;
    private static Font font;
    private static Font baseFont;
    // 字体高度
    public static int fontHeight;
    // 中文字符宽度
    private static int charWidth;
    // 游戏主线程
    private Thread gameThread;
    // 帧间隔时间
    private static int frameDelay;
    // 资源加载器
    static Loader loader;
    // 备用加载器
    static Loader cacheLoader;

    // 屏幕宽度
    public static int screenWidth;
    // 屏幕高度
    public static int screenHeight;
    // 随机数生成器
    static Random random;
    // 焦点图片（光标）
    static Image focusImage;
    private static Image bgTitle;
    private static Image titleImage2;
    private Image loadingImage;
    // 主菜单图标数组
    private static Image[] menuIcons;
    // 任意键继续提示图片
    private static Image anyKeyImage;
    // 音乐模式（1=开启）
    static int musicMode;
    public static byte currentMap;
    // /spr.spr 数据
    public static byte[] saveData;
    private static Actor[] actors;
    private static Item[] items;
    private static Effect[] effects;
    // 图片缓存容量
    private static byte imageCapacity;
    // 图片缓存键名数组
    private static String[] imageKeys;
    // 图片缓存数据
    private static Image[] cachedImages;
    private static int globalTick;
    private int combo = 0;
    // 上一次按键
    private int lastKey;
    private static int mode;
    private static byte[] attrIds;
    private static byte[] negAttrIds;
    private static int frameDone;
    private static String[] hints;
    // 脚本变量数组
    public static Particle[] particles;
    // 脚本变量数量
    private static int particleCount;    
    private int barHeight;
    private int panelX;
    private int panelY;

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
        
        currentMap = 28;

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
        frameDone = 0;
        hints = new String[100];
        particles = new Particle[4];
    }

    /**
     * Splits text into lines no wider than maxWidth pixels in the given font, also breaking at
     * '\n'. An empty string gives an empty array. The newline parameter is not read; '\n' is
     * always the break character.
     */
    private static String[] wrapText(String text, int maxWidth, Font font, char newline)
    {
    	frameCounter = 0;
        
        Vector lines = new Vector();
        int len = text.length();
        for (int startPos = 0; startPos < len;) {
        	frameCounter++;
            if (text.charAt(startPos) == '\n') {
                lines.addElement("");
                ++startPos;
                continue;
            }
            // 在换行符处分割，或在宽度超出时分割
            boolean split = false;
            // pos starts at 1, so each line holds at least one character even when that single
            // character is wider than maxWidth; this keeps the outer loop always advancing.
            for (int pos = 1; startPos + pos < len; pos++) {
                if (text.charAt(startPos + pos) == '\n') {
                    lines.addElement(text.substring(startPos, startPos + pos));
                    // Skip past the '\n' itself; a '\n' found at startPos is handled above and
                    // produces an empty line.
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
            // No break and no overflow before the end of the text: the rest becomes the final line
            // and the loop ends.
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
    	// Clip off the bottom baseFont height plus 5 pixels so lines never draw over the bottom
    	// strip; the full clip is restored afterwards.
    	g.setClip(0, 0, areaWidth, areaHeight - baseFont.getHeight() - 5);
    	for (int i = 0; i < lines.length; i++) {
    		// Lines start 20 pixels above the vertical centre and step down by one font height,
    		// each centred horizontally.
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
        
        mode = 0;
    	
    	frameImages = new Image[4];
		for (int i = 0; i < frameImages.length; i++) {
			frameImages[i] = loadImage("/s" + i + ".png");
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
        try
        {
            // The "level" store holds one 2-byte record with panelX and panelY; if it is missing
            // or unreadable both default to 0.
            RecordStore store = RecordStore.openRecordStore("level", false);
            byte[] data = store.getRecord(1);
            panelX = data[0];
            panelY = data[1];
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
        	panelX = 0;
        	panelY = 0;
        }

     	// 启动游戏主线程
        gameThread = new Thread(this);
        // Start the thread last, so that run() sees fully initialised fields.
        gameThread.start();
    }

    private void initMusic()
    {
        bgmPlayer = null;

        try
        {
            bgmPlayer = Manager.createPlayer(((Object)this).getClass().getResourceAsStream("0.mid"), "audio/midi");
            bgmPlayer.realize();
        }
        catch (Exception ex)
        {
        }

        try
        {
            // Loop the track forever; this runs in its own try so a failed createPlayer, which
            // leaves bgmPlayer null, is swallowed here too.
            bgmPlayer.setLoopCount(-1);
        }
        catch (Exception ex)
        {
        } 
    }

    /**
     * Plays only when musicMode is 1. The player is rebuilt from the resource each time, so
     * playback always restarts from the beginning. The map argument is not used.
     */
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

    /**
     * close() releases the player's resources before a new one is created; a null player throws
     * inside the try and is ignored.
     */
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

    private void initYPositions()
    {
        scores = new int[6];

        for (int i = 0; i < scores.length; i++)
        {
            // Six values from 245 in steps of 5: 245, 250, 255, 260, 265, 270.
            scores[i] = 245 + i * 5;
        }
    }

    protected final void showNotify()
    {
    }

    /**
     * Going to the background pauses the game unless the state is already 110, 82 or 80 or
     * barHeight is nonzero. The previous state is kept in afterState for resuming. The last key is
     * released so it does not stay held.
     */
    protected final void hideNotify() {
        // 切到后台时暂停游戏
        if (
        	(gameState != 110) &&
            (gameState != 82) &&
            (gameState != 80) &&
            (barHeight == 0)
        )
        {
            resetMusic();
            afterState = gameState;
            gameState = 110;
            frameDone = 1;
        }

        keyReleased(lastKey);
    }
    
    private void loadSprites()
    {
        saveData = loader.loadBytes("/spr.spr");
        // The first two bytes of /spr.spr form a big-endian unsigned 16-bit count; the low byte is
        // masked with 255 so a value above 127 is not sign-extended. Example: bytes 0x01, 0x2C
        // give 256 + 44 = 300 entries. The high byte is not masked, so a first byte of 0x80 or
        // more yields a negative size and a NegativeArraySizeException.
        labels = new String[saveData[0] << 8 | saveData[1] & 255];
        hintTexts = new String[saveData[0] << 8 | saveData[1] & 255];

        String[] t1 = labels;
        String[] t2 = hintTexts;

        String file = "/spr.sps";
        String tempStr = null;

        // This null check comes after loader was already dereferenced above, so it only chooses
        // between the two loaders; cacheLoader is used whenever loader returns null, and a null
        // from both makes the loop throw.
        if (loader != null)
        {
            tempStr = loader.loadText(file);
        }

        if (tempStr == null)
        {
            tempStr = cacheLoader.loadText(file);
        }

        int labelCount = 0;
        int lastPos = 0;

        // Entries in /spr.sps are separated by '|' and alternate label, hint, label, hint; entry k
        // goes to slot k/2 of labels when k is even and of hintTexts when odd. Text after the last
        // '|' is dropped, so the file must end with a separator. More than twice the count from
        // /spr.spr overruns the arrays.
        for(int endPos = 0; endPos < tempStr.length(); ++endPos)
        {
            if (tempStr.charAt(endPos) == '|')
            {
                if(labelCount % 2 == 0)
                {
                	// 偶数索引 == 标签
                    t1[labelCount / 2] = new String(tempStr.substring(lastPos, endPos));
                }
                else
                {
                	// 奇数索引 == 提示文本
                    t2[labelCount / 2] = new String(tempStr.substring(lastPos, endPos));
                }

                ++labelCount;
                lastPos = endPos + 1;
            }
        }
    }
        
    /**
     * Returns null instead of throwing when the image is missing; callers must allow for null
     * images.
     */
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
        bgTitle = null;
        // Drop the old title image and ask for collection before loading new images, to keep peak
        // heap use low.
        System.gc();
        
        loadingImage = loadImage("/title.png");
        anyKeyImage = loadImage("/anykey.png");
        restartMusic(0);
        gameState = 5;
    }
   
    /**
     * The store is deleted and rebuilt so record id 1, which the constructor reads, always holds
     * the latest pair. Values are cast to byte and keep only the range -128..127.
     */
    private void saveLevel()
    {
        try
        {
            RecordStore.deleteRecordStore("level");
        }
        catch (Exception ex) {}

        try
        {
            RecordStore store = RecordStore.openRecordStore("level", true);
            byte[] data = new byte[2];            
            
            data[0] = (byte) panelX;            
            data[1] = (byte) panelY;
            
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
        }
    }
    
    private void loadMenu()
    {
    	globalTick = 0;
    	anyKeyImage = null;
       	bgTitle = null;
        initYPositions();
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
        if (titleImage2 == null)
        {
            titleImage2 = loadImage("/title.png");
        }
        if (focusImage == null)
        {
            focusImage = loadImage("/focus.png");
        }
        
        loadingImage = null;
        combo = 0;
        gameState = 2;
    }

    /**
     * Same case-insensitive search as lookupValue, but returns the slot index, so parseValue can
     * tell a missing name from a variable holding -1.
     */
    private static int indexOfName(String name)
    {
        for (int i = 0; i < particleCount; i++)
        {
            if (particles[i].name.toLowerCase().toString().compareTo(name.toLowerCase()) == 0)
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

        // Operators are tried in array order and the first one present wins, so "<" takes priority
        // over the rest. Each is a single character, so the right side starts at index + 1.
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

            // A right side that is not a known variable name is parsed as a decimal literal; a
            // variable whose value is -1 is also re-parsed this way, and non-numeric text throws
            // NumberFormatException.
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
            // index - 1 also drops the character before the operator, which assumes a space
            // precedes "&&" or "||". Only one operator is split: "&&" is searched first, and the
            // right side is handed whole to evalCondition.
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

    /**
     * Unknown direction strings fall back to 3, the same code as "d_l".
     */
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
     * Looks up a script variable by name, ignoring case, among the first particleCount entries; -1
     * means not found and cannot be told apart from a stored -1.
     */
    private static int lookupValue(String name)
    {
        for (int i = 0; i < particleCount; i++)
        {
            if (GameCanvas.particles[i].name.toLowerCase().compareTo(name.toLowerCase()) == 0)
            {
                return GameCanvas.particles[i].value;
            }
        }

        return - 1;
    }

    /**
     * Drops the first character of command (the command letter), trims the rest, appends a
     * trailing ',' so the last argument is also terminated, then returns the comma-separated token
     * at index. Returns null when nothing follows the command letter.
     */
    private static String extractArg(String command, int index)
    {
    	String str = command;
    	String paramStr = command;
    	
        str = paramStr.substring(1, paramStr.length());
        str = str.trim();
        paramStr = new String(str);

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
    
    /**
     * An argument that names a script variable yields its value; otherwise it is parsed as an
     * integer. A command with no arguments throws NullPointerException on trim.
     */
    private int parseValue(String command, int index)
    {
    	String paramStr = GameCanvas.extractArg(command, index).trim();

        if (GameCanvas.indexOfName(paramStr) >= 0)
        {
            return GameCanvas.lookupValue(paramStr);
        }
        else
        {
            return Integer.valueOf(GameCanvas.extractArg(command, index));
        }
    }
}
