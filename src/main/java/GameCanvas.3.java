import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Part 3 of 11 of the GameCanvas class. It holds the fields and the script command
// interpreter with its string and label helpers, plus the loading of a level.
// Members used here that are declared in other parts of the class:
//   private static void clearSprites()
//   private void clearEffects()
//   private static Actor findActorById(int id)
//   private void centerView(int x, int y)
//   private void startLoading(String name)
//   private void loadHudImages()
//   public static Image loadImage(String path)
//   private static int indexOfName(String name)
//   private boolean evalExpression(String expr)
//   private static int directionCode(String s)
//   private static int lookupValue(String name)
//   private static String extractArg(String s, int n)
//   private int parseValue(String s, int n)
//   private static String[] wrapText(String s, int n)
public final class GameCanvas extends Canvas
  implements Runnable {
  private String portalUrl = "http://portal.example/cms/go/game";
  private int menuIndex = 0;
  private Image[] menuImages;
  private static boolean soundEnabled;
  private int[] highScores;
  private byte menuState;
  private static boolean vibrationEnabled;
  public static Image logoImage;
  public static Image splashImage;
  private Image titleImage;
  private Image arrowImage;
  private Image cursorImage;
  private Image[] digitImages;
  private Image panelImage;
  private Image frameImage;
  private boolean keyLocked;
  private boolean initialized;
  private RecordStore recordStore;
  private char[] letters = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
      'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
  private int[] defaultScores = {500, 400, 300, 200, 100};
  private static Image bgImage2;
  private static Image gemImage;
  private static Graphics screenGraphics;
  private static Graphics bufferGraphics;
  private static byte prevGameState;
  private static byte gameState;
  public static boolean running;
  private static Font font;
  static Loader loader;
  static Loader cacheLoader;
  public static int screenWidth;
  public static int screenHeight;
  private byte[][] groundLayer;
  private byte[][] collisionData;
  private Image buffer;
  static Actor player;
  private static int spriteCount;
  private static int decalCount;
  private static Actor[] actors;
  private static Item[] items;
  private byte decalSerial;
  private static int cameraX;
  private static int cameraY;
  private int mapCols;
  private int mapRows;
  private int tileWidth;
  private int tileHeight;
  private int viewCols;
  private int viewRows;
  public static int currentLevel;
  private int readPos;
  private int shakeTimer;
  private static int globalTick;
  private int attackPower;
  private boolean fullRedraw;
  private StatusPanel dialogBox;
  private static int fadeAlpha;
  private static String[] hints;
  private static int bgmVolume;
  private static int linePos;
  public static Particle[] particles;
  private static int cursorX;
  private static int cursorY;

  private String[] labels2;
  private int[] costs;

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
     * Runs one script line per call, only while fadeAlpha is 3. A '1' line loads a new script, and
     * loadScript resets linePos to 0, so linePos is not advanced after it. When the lines run out,
     * the script is cleared and fadeAlpha becomes 5.
     */
    private void stepScript()
  {
    if (fadeAlpha == 3)
    {
      if (linePos < bgmVolume)
      {
        if (hints[linePos].charAt(0) == '1')
        {
          executeCommand(hints[linePos]);
          return;
        }
        executeCommand(hints[linePos]);
        linePos += 1;
        return;
      }
      clearLines();
      fadeAlpha = 5;
    }
  }

    private void executeCommand(String cmd)
  {
    // A line ending in ':' is a label. It is only a target for seekLabel and does nothing when
    // stepped over.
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
        String scrDir = extractArg(cmd, 1);
        String scrPathBg = extractArg(cmd, 2);
        cameraY = 0;
        cameraX = 0;
        fullRedraw = true;
        clearSprites();
        clearEffects();
          System.gc();
        shakeTimer = 0;
        currentLevel = 0;

        // The player object survives level loads. clearSprites empties the actor list, so the
        // player is put back as the first actor here.
        if (player == null)
        {
          player = new Actor(0, 0);
          player.initialY = 1;
          actors[(spriteCount++)] = player;
          player.reset();
          player.animIndex = 0;
        }
        else
        {
          actors[(spriteCount++)] = player;
        }
        readPos = 0;

        buffer = loadImage(scrPathBg);

        // Map layout: cols, rows, tileWidth and tileHeight, one signed byte each. Then two bytes
        // per cell, ground and then collision, with rows outer and columns inner, although the
        // arrays are indexed [x][y].
        byte[] mapBytes = loader.readBytes(scrDir);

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

        // Next comes a count byte, then per entry a 2-byte big-endian price, a length byte and
        // that many text bytes. For example, price bytes 0x01 0x2C give 300.
        byte count2 = mapBytes[(readPos++)];

        labels2 = new String[count2];
        costs = new int[count2];
        for (int i = 0; i < count2; i++)
        {
            int price = ((mapBytes[(readPos++)]<< 8) | (mapBytes[(readPos++)] & 0xFF));
            int iLen = mapBytes[(readPos++)];
            costs[i] = price;
            labels2[i] = new String(mapBytes, readPos, iLen);
            readPos += iLen;
        }

        // Adds one column to cover a partially visible tile, e.g. 240/16 = 15 gives 16. When the
        // screen is narrower than one tile, the count stays 0.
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

        // The strip images are created only once and reused across levels. A << 4 is a multiply by
        // 16, so 16 columns give (16+1)*16 = 272 pixels.
        if (bgImage2 == null)
        {
          bgImage2 = Image.createImage((viewCols + 1) << 4, (viewRows + 1) << 4);
        }

        if (gemImage == null) {
          gemImage = Image.createImage((viewCols + 1) << 4, tileHeight);
        }
        screenGraphics = bgImage2.getGraphics();
        bufferGraphics = gemImage.getGraphics();

        int bufW = buffer.getWidth();
        int bufH = buffer.getHeight();

          break;
      case '4':
        int keyCode = parseValue(cmd, 1);
        int objType = parseValue(cmd, 2);
        int objX = parseValue(cmd, 3);
        int objY = parseValue(cmd, 4);
        int visible = parseValue(cmd, 5);
        int aniType = parseValue(cmd, 6);
        int aniDirMax = parseValue(cmd, 7);

        shakeTimer += 1;
        Actor o11 = new Actor(keyCode, shakeTimer);
        // Type 1 gets state 4. Any other type gets state 3 and is flipped.
        o11.setState(objType == 1 ? 4 : 3);
        if (objType != 1) {
          o11.flip();
        }
        o11.offsetX = (objX * tileWidth);
        // Script coordinates are in tiles, and rows are shifted down by 7 tiles.
        o11.offsetY = ((objY + 7) * tileHeight);
        o11.active = (visible == 1 ? true : false);
        o11.animIndex = aniType;
        o11.lastDirection = aniDirMax;
        actors[spriteCount] = o11;
        spriteCount += 1;
        break;
      case '5':
        player.setState(directionCode(extractArg(cmd, 1).toLowerCase()));
          break;
      case '6':
        Actor o13 = findActorById(parseValue(cmd, 1));
        o13.state = ((byte)directionCode(extractArg(cmd, 2).toLowerCase()));
          break;
      case '7':
        loadHudImages();
          break;
      case '8':
        int screenX = parseValue(cmd, 1);
        int screenY = parseValue(cmd, 2);
        centerView(screenX, screenY);
          break;
      case '9':
          extractArg(cmd, 1);
          String tips = extractArg(cmd, 2);
          int pvalue = parseValue(cmd, 3);

        // Text is wrapped to the screen width minus 45 pixels. The panel starts one screen width
        // to the left.
        dialogBox = new StatusPanel(null, wrapText(tips, screenWidth - 45), -screenWidth, screenHeight, 0, screenHeight, 0, 0, 20, (byte)0);

        if (pvalue != 0){
              loadImage("/" + pvalue + ".png");
        }

        // fadeAlpha 4 stops stepScript from advancing while the dialog is shown.
        gameState = 8;
        fadeAlpha = 4;
          break;
      case ';':
          // When the condition is false, linePos moves forward to the next "<" line, or to the end
          // of the script. stepScript then steps past the "<", so "<" closes the block.
          if (!evalExpression(extractArg(cmd, 1))) {
              int lastLine = linePos;
              for (int i = lastLine; (i < bgmVolume) && (hints[i].compareTo("<") != 0); i++) {
                  linePos += 1;
              }
          }
          break;
      case '=':
          // seekLabel leaves linePos on the label line, and stepScript's increment then resumes on
          // the line after it. If no label matches, execution just continues.
          seekLabel(extractArg(cmd, 1));
          break;
      case '<':

          break;
      case '>':
        fadeAlpha = 5;
        clearLines();

          break;
      case '?':
          String labelName = extractArg(cmd, 1);
          int initValue = parseValue(cmd, 2);

        Particle lb = new Particle();
        lb.name = labelName;
        lb.value = initValue;
        // Declares a script variable. cursorX is the next free slot in particles, and cursorY
        // counts declarations.
        particles[(cursorX++)] = lb;
        cursorY += 1;
        break;
      case ':':
          // Handles assignments of the form "name = a op b" or "name = a". The first operator
          // found in the order + - * / % is the one used.
          String[] ops = {"+", "-", "*", "/", "%"};
        String exp = cmd.substring(1, cmd.length());
        String label = nthToken(exp, 1, "=").trim();

        int index = indexOfName(label);
        int preLen = exp.indexOf('=');
        int opLen = 0;
        int opIndex = -1;
        for (int i = 0; i < ops.length; i++) {
          opLen = exp.indexOf(ops[i]);
          if (opLen >= 0) {
            opIndex = i;
            break;
          }
        }
        if (opIndex >= 0) {
          String lbl1 = exp.substring(preLen + 1, opLen).trim();
          String lbl2 = exp.substring(opLen + 1, exp.length()).trim();
          // An operand that does not resolve to a variable (lookup gives -1) is parsed as an
          // integer literal.
          int p1 = lookupValue(lbl1);
          if (p1 == -1)
          {
              p1 = Integer.valueOf(lbl1).intValue();
          }
          int p2 = lookupValue(lbl2);
          if (p2 == -1)
          {
              p2 = Integer.valueOf(lbl2).intValue();
          }
          int pSum = 0;
          switch (opIndex) {
            case 0:
              pSum = p1 + p2;
              break;
            case 1:
              pSum = p1 - p2;
              break;
            case 2:
              pSum = p1 * p2;
              break;
            case 3:
              // On division or modulo by zero, the result stays 0 and a message is printed.
              if (p2 == 0) {
                System.out.println("cmd error!");
              } else
                pSum = p1 / p2;
              break;
            case 4:
              if (p2 == 0) {
                System.out.println("cmd error!");
              } else {
                pSum = p1 % p2;
              }
              break;
          }

          particles[index].value = pSum;
        }
        else {
          String lbl3 = exp.substring(preLen + 1, exp.length()).trim();

          if (indexOfName(lbl3) >= 0) {
            particles[index].value = lookupValue(lbl3);
          } else {
            particles[index].value = Integer.valueOf(lbl3).intValue();
          }
        }
        break;
      case '@':
        int itemId = parseValue(cmd, 1);
        int itemX = parseValue(cmd, 2);
        int itemY = parseValue(cmd, 3);
        // Each item gets the next serial as its tag. Being a byte, the serial wraps after 127.
        byte itemTag = decalSerial += 1;
        Item o17 = new Item(itemId, itemTag);
        o17.posX = (itemX * tileWidth);
        o17.posY = ((itemY + 7) * tileHeight);
        items[decalCount] = o17;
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
        byte state = (byte)parseValue(cmd, 1);
        gameState = state;
        break;
    }
  }
    /**
     * Nulls the stored lines so their strings can be released, then empties the script.
     */
    private static void clearLines()
    {
        for (int i = 0; i < bgmVolume; i += 1) {
            hints[i] = null;
        }
        linePos = 0;
        bgmVolume = 0;
    }

    private boolean loadScript(Loader loader, String indexname) {
        if ((indexname == null) || (indexname.trim().length() <= 0)) {
            return false;
        }
        String aBuffer;

        // Names missing from the given loader's index are read from cacheLoader instead.
        int nIndex = loader.findIndex(indexname);
        if (nIndex < 0)
            loader = cacheLoader;
        // The trailing '\r' makes the final line end in a separator, so the loop below stores it
        // too.
        aBuffer = new StringBuffer().append(loader.readText(indexname)).append('\r').toString();

        int lineStart = 0;

        clearLines();

        for (int i = 0; i < aBuffer.length(); i += 1)
            if (aBuffer.charAt(i) == '\r')
            {
                String line = new String(aBuffer.substring(lineStart, i).trim());
                // lineStart points at the '\r' itself, and trim removes it from the next line.
                // Blank lines are dropped.
                lineStart = i;
                if (line.trim().length() > 0) {
                    hints[(bgmVolume++)] = line;
                }

            }
        // Setting fadeAlpha to 3 starts stepScript on the new lines from line 0.
        fadeAlpha = 3;

        return true;
    }

    /**
     * Matching is case-insensitive against "name:", and the first matching line wins.
     */
    private static void seekLabel(String name)
  {
    for (int i = 0; i < bgmVolume; i += 1)
      if (hints[i].toLowerCase().compareTo(new StringBuffer().append(name.toLowerCase()).append(":").toString()) == 0)
      {
        linePos = i;

        return;
      }
  }
}
