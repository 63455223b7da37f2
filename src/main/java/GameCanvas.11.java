import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

    private String serverUrl = "http://gameportal.example/gamecms/go/jpgd";
    private static boolean loaded =false;

    private Image backImage2;
    private Image buttonImage;
    private Image[] animFrames;
    private Image titleImage;

    private int cameraY2;

    private boolean ready;

    private int[] hiScores = new int[] { 500, 400, 300, 200, 100 };
    private boolean enteringName;
    private int cursorRow;

    private int[][] highScoreData = new int[3][5];


    public static String[] hintTexts;
    private static byte gameState;

    public static int fontHeight;

    public static int screenWidth;
    public static int screenHeight;

    static Random random;

    private static Image[] itemFrames;

    static Actor player;
    private static int spriteCount;
    private static int effectCount;

    private static Actor[] actors;
    private static Effect[] effects;
    private static int cameraX;
    private static int cameraY;

    private int tileWidth;

    public static int currentLevel;

    private int cooldown = 0;

    private static byte comboCount;
    private static byte bonusCount;

    private int barWidth;
    private int menuWidth;
    private int clipHeight;
    private int animTick;



    // Draws the image centred on a white screen in 6-pixel strips; the visible height of each strip follows animTick
    private void drawIntro(Graphics g, Image image) {
        this.animTick++;
        this.menuWidth = image.getHeight() / 6;
        g.setColor(16777215);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for (int strip = 0; strip < this.menuWidth; ++strip) {
            // Each strip is 6 pixels tall but only its top clipHeight rows are drawn, so the image
            // shows through as horizontal slats; clipHeight 6 shows it whole and 0 hides it.
            // Example: a 60-pixel-tall image gives 10 strips.
            g.setClip(GameCanvas.screenWidth - image.getWidth() >> 1, (GameCanvas.screenHeight - image.getHeight() >> 1) + strip * 6, GameCanvas.screenWidth, this.clipHeight);
            g.drawImage(image, GameCanvas.screenWidth - image.getWidth() >> 1, GameCanvas.screenHeight - image.getHeight() >> 1, 0);
        }
        // Restore the full-screen clip so later drawing in the same frame is not cut to the last
        // strip.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // clipHeight is set after drawing, so a new value shows from the next frame. Over the
        // ticks the slats open 1, 2, 3, stay fully open at 6 from tick 41 to 90, then close one
        // row per 10 ticks and vanish after tick 140. Up to tick 10 the value is left as it was.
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



    /**
     * Big-endian: b[0] is the most significant byte and keeps its sign, while the other three are
     * masked to 0..255. Example: bytes 0x00 0x00 0x01 0x2C give 300, and a first byte of 0xFF
     * makes the result negative. The array must hold at least 4 bytes.
     */
    public static int readInt(byte[] b) {
        int ch1 = b[0];
        int ch2 = b[1];
        int ch3 = b[2];
        int ch4 = b[3];
        return ch1 << 24 | (ch2 & 0xFF) << 16 | (ch3 & 0xFF) << 8 | (ch4 & 0xFF);
    }


    // Draws text lines at a vertical scroll offset that wraps around; in state 109 the lines scroll upward.
    private void drawScrollingText(Graphics g, String[] lines, int x, int y, int w, int h) {
        int savedColor = g.getColor();
        // 14211288 is 0xD8D8D8, a light grey. The caller's color is restored at the end.
        g.setColor(14211288);

        switch (gameState) {
            case 3:
            case 44:
                // Once the whole block has scrolled above y = 30, restart it three quarters of the
                // way down. Example: screenHeight 320 restarts it at y = 240.
                if (this.cooldown + GameCanvas.fontHeight * lines.length < 30) {
                    this.cooldown = GameCanvas.screenHeight / 4 * 3;
                }
                // Once the offset has moved within 40 pixels of the bottom, place the block so
                // that its last line ends at y = 40.
                if (this.cooldown >= GameCanvas.screenHeight - 40) {
                    this.cooldown = -(lines.length * GameCanvas.fontHeight) + 40;
                }
                for (int j = 0; j < lines.length; ++j) {
                    if (gameState == 44) {
                        // Anchor 17 is HCENTER | TOP, so lines are centered on the screen; state 3
                        // left-aligns them at x = 5 instead.
                        g.drawString(lines[j], GameCanvas.screenWidth >> 1, 0 + this.cooldown + j * GameCanvas.fontHeight, 17);
                    }
                    else {
                        g.drawString(lines[j], 5, 0 + this.cooldown + j * GameCanvas.fontHeight, 0);
                    }
                }
                break;
            case 109:
                // Moves the text up one pixel per call; the wrap test below keeps it cycling.
                --this.cooldown;
                if (this.cooldown + GameCanvas.fontHeight * lines.length < 30) {
                    this.cooldown = GameCanvas.screenHeight / 4 * 3;
                }
                for (int j = 0; j < lines.length; ++j) {
                    g.drawString(lines[j], GameCanvas.screenWidth >> 1, 0 + this.cooldown + j * GameCanvas.fontHeight, 17);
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
                int attackX = GameCanvas.cameraX + player.offsetX + player.leftBound;
                int attackY = GameCanvas.cameraY + player.offsetY + player.speedFactor;
                int i = 1;
                // The scan starts at index 1, so actors[0] is never tested as a target of the
                // player's attack.
                while (i < GameCanvas.spriteCount) {
                    if (isOnScreen(GameCanvas.actors[i]) && GameCanvas.actors[i].baseWidth > 0 && GameCanvas.actors[i].active) {
                        // Animations 8 to 11 are the light attacks and take 1 from baseWidth,
                        // which serves as hit points. Animations 4 and 5 take 2, but only on
                        // frames 4 and 5.
                        if (GameCanvas.player.animIndex == 8 || GameCanvas.player.animIndex == 11 || GameCanvas.player.animIndex == 9 || GameCanvas.player.animIndex == 10) {
                            final int targetFeet = GameCanvas.actors[i].offsetY + GameCanvas.actors[i].height;
                            final int playerFeet = GameCanvas.player.offsetY + GameCanvas.player.height;
                            int targetX = GameCanvas.cameraX + GameCanvas.actors[i].offsetX + GameCanvas.actors[i].offsetYStart;
                            final int targetY = GameCanvas.cameraY + GameCanvas.actors[i].offsetY;
                            if (Math.abs(playerFeet - targetFeet) < 7 && ((GameCanvas.player.facing < 0 && GameCanvas.player.drawX > GameCanvas.actors[i].drawX) || (GameCanvas.player.facing > 0 && GameCanvas.player.drawX < GameCanvas.actors[i].drawX)) && rectsOverlap(targetX, targetY, GameCanvas.actors[i].frameHeight, GameCanvas.actors[i].frameWidth, attackX, attackY, GameCanvas.player.rangeX, GameCanvas.player.rangeY)) {
                                int diff;
                                if ((diff = actor.gravity - GameCanvas.actors[i].maxHeight) < 0) {
                                    GameCanvas.random.nextInt();
                                }
                                // baseWidth drops on every call while the boxes overlap. The
                                // reaction, counters and score below run only once, because they
                                // require the target not to be in that reaction animation already.
                                --GameCanvas.actors[i].baseWidth;
                                // Animation 8, and frames below 7 of animations 9 and 10, trigger
                                // the lighter reaction (6, +100). Later frames and animation 11
                                // trigger reaction 7 (+150).
                                if (GameCanvas.player.animIndex != 8 && (GameCanvas.player.animIndex != 9 || GameCanvas.player.frameIndex >= 7) && (GameCanvas.player.animIndex != 10 || GameCanvas.player.frameIndex >= 7)) {
                                    if (GameCanvas.actors[i].baseWidth > 0) {
                                        if (GameCanvas.actors[i].animIndex != 7) {
                                            GameCanvas.actors[i].setAnimation(7);
                                            ++GameCanvas.comboCount;
                                            ++GameCanvas.bonusCount;
                                            // The bar grows 18 pixels per hit; for example, 3 hits
                                            // give 54. bonusCount and comboCount are bytes, so
                                            // they wrap past 127.
                                            this.barWidth = GameCanvas.bonusCount * 18;
                                            GameCanvas.currentLevel = GameCanvas.actors[i].spriteIndex;
                                            GameCanvas.player.lastAnim += 150;
                                        }
                                    }
                                    else {
                                        if (GameCanvas.actors[i].animIndex != 8) {
                                            GameCanvas.actors[i].setAnimation(8);
                                            ++GameCanvas.comboCount;
                                            ++GameCanvas.bonusCount;
                                            this.barWidth = GameCanvas.bonusCount * 18;
                                            GameCanvas.currentLevel = GameCanvas.actors[i].spriteIndex;
                                            GameCanvas.player.lastAnim += 150;
                                            // A defeated target (animation 8) is unlocked. Kinds
                                            // 7, 8 and 9 also call resetStage with their kind each
                                            // time this runs while their baseWidth is at or below
                                            // zero.
                                            GameCanvas.actors[i].locked = false;
                                        }
                                        if (GameCanvas.actors[i].kind == 7 || GameCanvas.actors[i].kind == 8 || GameCanvas.actors[i].kind == 9) {
                                            this.resetStage(GameCanvas.actors[i].kind);
                                        }
                                    }
                                }
                                else if (GameCanvas.actors[i].baseWidth > 0) {
                                    if (GameCanvas.actors[i].animIndex != 6) {
                                        GameCanvas.actors[i].setAnimation(6);
                                        ++GameCanvas.comboCount;
                                        ++GameCanvas.bonusCount;
                                        this.barWidth = GameCanvas.bonusCount * 18;
                                        GameCanvas.currentLevel = GameCanvas.actors[i].spriteIndex;
                                        GameCanvas.player.lastAnim += 100;
                                    }
                                }
                                else {
                                    if (GameCanvas.actors[i].animIndex != 8) {
                                        GameCanvas.actors[i].setAnimation(8);
                                        ++GameCanvas.comboCount;
                                        ++GameCanvas.bonusCount;
                                        this.barWidth = GameCanvas.bonusCount * 18;
                                        GameCanvas.currentLevel = GameCanvas.actors[i].spriteIndex;
                                        GameCanvas.player.lastAnim += 100;
                                        GameCanvas.actors[i].locked = false;
                                    }
                                    if (GameCanvas.actors[i].kind == 7 || GameCanvas.actors[i].kind == 8 || GameCanvas.actors[i].kind == 9) {
                                        this.resetStage(GameCanvas.actors[i].kind);
                                    }
                                }
                                // loaded is set only by the light-attack branch.
                                GameCanvas.loaded = true;
                                GameCanvas.actors[i].dirty = true;
                            }
                        }
                        else if ((GameCanvas.player.animIndex == 4 || GameCanvas.player.animIndex == 5) && (GameCanvas.player.frameIndex == 4 || GameCanvas.player.frameIndex == 5)) {
                            final int targetFeet = GameCanvas.actors[i].offsetY + GameCanvas.actors[i].height;
                            final int playerFeet = GameCanvas.player.offsetY + GameCanvas.player.height;
                            int targetX = GameCanvas.cameraX + GameCanvas.actors[i].offsetX + GameCanvas.actors[i].offsetYStart;
                            final int targetY = GameCanvas.cameraY + GameCanvas.actors[i].offsetY;
                            if (Math.abs(playerFeet - targetFeet) < 7 && ((GameCanvas.player.facing < 0 && GameCanvas.player.drawX > GameCanvas.actors[i].drawX) || (GameCanvas.player.facing > 0 && GameCanvas.player.drawX < GameCanvas.actors[i].drawX)) && rectsOverlap(targetX, targetY, GameCanvas.actors[i].frameHeight, GameCanvas.actors[i].frameWidth, attackX, attackY, GameCanvas.player.rangeX, GameCanvas.player.rangeY)) {
                                int diff;
                                if ((diff = actor.gravity - GameCanvas.actors[i].maxHeight) < 0) {
                                    GameCanvas.random.nextInt();
                                }
                                // The heavy branch subtracts 2, so a target with 1 point left goes
                                // to -1 and still takes the defeat path.
                                GameCanvas.actors[i].baseWidth -= 2;
                                // Here animation 4 gives the +100 reaction 6 and animation 5 gives
                                // the +150 reaction 7, the reverse of the light-attack order.
                                if (GameCanvas.player.animIndex == 4) {
                                    if (GameCanvas.actors[i].baseWidth > 0) {
                                        if (GameCanvas.actors[i].animIndex != 6) {
                                            GameCanvas.actors[i].setAnimation(6);
                                            ++GameCanvas.comboCount;
                                            ++GameCanvas.bonusCount;
                                            this.barWidth = GameCanvas.bonusCount * 18;
                                            GameCanvas.player.lastAnim += 100;
                                        }
                                    }
                                    else {
                                        if (GameCanvas.actors[i].animIndex != 8) {
                                            GameCanvas.actors[i].setAnimation(8);
                                            ++GameCanvas.comboCount;
                                            ++GameCanvas.bonusCount;
                                            this.barWidth = GameCanvas.bonusCount * 18;
                                            GameCanvas.player.lastAnim += 100;
                                            GameCanvas.actors[i].locked = false;
                                        }
                                        if (GameCanvas.actors[i].kind == 7 || GameCanvas.actors[i].kind == 8 || GameCanvas.actors[i].kind == 9) {
                                            this.resetStage(GameCanvas.actors[i].kind);
                                        }
                                    }
                                }
                                else if (GameCanvas.actors[i].baseWidth > 0) {
                                    if (GameCanvas.actors[i].animIndex != 7) {
                                        GameCanvas.actors[i].setAnimation(7);
                                        ++GameCanvas.comboCount;
                                        ++GameCanvas.bonusCount;
                                        this.barWidth = GameCanvas.bonusCount * 18;
                                        GameCanvas.player.lastAnim += 150;
                                    }
                                }
                                else {
                                    if (GameCanvas.actors[i].animIndex != 8) {
                                        GameCanvas.actors[i].setAnimation(8);
                                        ++GameCanvas.comboCount;
                                        ++GameCanvas.bonusCount;
                                        this.barWidth = GameCanvas.bonusCount * 18;
                                        GameCanvas.player.lastAnim += 150;
                                        GameCanvas.actors[i].locked = false;
                                    }
                                    if (GameCanvas.actors[i].kind == 7 || GameCanvas.actors[i].kind == 8 || GameCanvas.actors[i].kind == 9) {
                                        this.resetStage(GameCanvas.actors[i].kind);
                                    }
                                }
                                GameCanvas.actors[i].dirty = true;
                            }
                        }
                    }
                    ++i;
                }
                break;
            }
            case 8: {
                if (actor.active && isOnScreen(actor)) {
                    final int attackX = GameCanvas.cameraX + actor.offsetX + actor.leftBound;
                    final int attackY = GameCanvas.cameraY + actor.offsetY + actor.speedFactor;
                    // Only attack animations 3, 4 and 5 of this kind can hurt the player; on any
                    // other animation the case ends.
                    if (actor.animIndex != 3 && actor.animIndex != 4 && actor.animIndex != 5) {
                        break;
                    }
                    final int actorFeet = actor.offsetY + actor.height;
                    final int playerFeet = GameCanvas.player.offsetY + GameCanvas.player.height;
                    final int playerX = GameCanvas.cameraX + GameCanvas.player.offsetX + GameCanvas.player.offsetYStart;
                    final int playerY = GameCanvas.cameraY + GameCanvas.player.offsetY;
                    // The attacker's centre must be at least half its width past the player in the
                    // facing direction, so an enemy standing on top of the player does not land
                    // hits. Kinds 1 and 3 use a quarter width instead.
                    if (Math.abs(playerFeet - actorFeet) < 7 && ((actor.facing < 0 && actor.drawX - (actor.width >> 1) > GameCanvas.player.drawX) || (actor.facing > 0 && actor.drawX + (actor.width >> 1) < GameCanvas.player.drawX)) && rectsOverlap(playerX, playerY, GameCanvas.player.frameHeight, GameCanvas.player.frameWidth, attackX, attackY, actor.rangeX, actor.rangeY)) {
                        if (GameCanvas.player.baseWidth > 0) {
                            // The hit reaction 13 plays only on the damaging frames, but the
                            // player's baseWidth below drops on every overlapping call.
                            if (actor.animIndex == 3 || (actor.animIndex == 4 && actor.frameIndex > 1) || (actor.animIndex == 5 && actor.frameIndex >= 2 && actor.frameIndex < 6)) {
                                if (GameCanvas.player.animIndex != 13) {
                                    GameCanvas.player.dirty = true;
                                    GameCanvas.player.setAnimation(13);
                                }
                            }
                        }
                        else if (GameCanvas.player.animIndex != 14) {
                            GameCanvas.player.dirty = true;
                            GameCanvas.player.setAnimation(14);
                        }
                        int diff;
                        if ((diff = actor.gravity - GameCanvas.player.maxHeight) < 0) {
                            GameCanvas.random.nextInt();
                        }
                        --GameCanvas.player.baseWidth;
                        break;
                    }
                    break;
                }
                break;
            }
            case 7: {
                if (actor.active && isOnScreen(actor)) {
                    final int attackX = GameCanvas.cameraX + actor.offsetX + actor.leftBound;
                    final int attackY = GameCanvas.cameraY + actor.offsetY + actor.speedFactor;
                    if (actor.animIndex != 5 && actor.animIndex != 10 && actor.animIndex != 4) {
                        break;
                    }
                    final int actorFeet = actor.offsetY + actor.height;
                    final int playerFeet = GameCanvas.player.offsetY + GameCanvas.player.height;
                    final int playerX = GameCanvas.cameraX + GameCanvas.player.offsetX + GameCanvas.player.offsetYStart;
                    final int playerY = GameCanvas.cameraY + GameCanvas.player.offsetY;
                    if (Math.abs(playerFeet - actorFeet) <= 7 && ((actor.facing < 0 && actor.drawX - (actor.width >> 1) > GameCanvas.player.drawX) || (actor.facing > 0 && actor.drawX + (actor.width >> 1) < GameCanvas.player.drawX)) && rectsOverlap(playerX, playerY, GameCanvas.player.frameHeight, GameCanvas.player.frameWidth, attackX, attackY, actor.rangeX, actor.rangeY)) {
                        if (GameCanvas.player.baseWidth > 0) {
                            // Animation 5 and the early frames (below 4) of animation 10 cause
                            // reaction 19. Animation 4 and the later frames of 10 cause reaction
                            // 13.
                            if (actor.animIndex == 5 || (actor.animIndex == 10 && actor.frameIndex < 4)) {
                                if (GameCanvas.player.animIndex != 19) {
                                    GameCanvas.player.dirty = true;
                                    GameCanvas.player.setAnimation(19);
                                }
                            }
                            else if ((actor.animIndex == 4 || (actor.animIndex == 10 && actor.frameIndex >= 4)) && GameCanvas.player.animIndex != 13) {
                                GameCanvas.player.dirty = true;
                                GameCanvas.player.setAnimation(13);
                            }
                        }
                        else if (GameCanvas.player.animIndex != 14) {
                            GameCanvas.player.dirty = true;
                            GameCanvas.player.setAnimation(14);
                        }
                        int diff;
                        if ((diff = actor.gravity - GameCanvas.player.maxHeight) < 0) {
                            GameCanvas.random.nextInt();
                        }
                        --GameCanvas.player.baseWidth;
                        break;
                    }
                    break;
                }
                break;
            }
            case 2:
            case 9: {
                final int attackX = GameCanvas.cameraX + actor.offsetX + actor.leftBound;
                final int attackY = GameCanvas.cameraY + actor.offsetY + actor.speedFactor;
                if (actor.active && isOnScreen(actor) && (actor.animIndex == 2 || actor.animIndex == 3 || actor.animIndex == 4 || actor.animIndex == 5)) {
                    final int actorFeet = actor.offsetY + actor.height;
                    final int playerFeet = GameCanvas.player.offsetY + GameCanvas.player.height;
                    final int playerX = GameCanvas.cameraX + GameCanvas.player.offsetX + GameCanvas.player.offsetYStart;
                    final int playerY = GameCanvas.cameraY + GameCanvas.player.offsetY;
                    if (Math.abs(playerFeet - actorFeet) < 7 && ((actor.facing < 0 && actor.drawX - (actor.width >> 1) > GameCanvas.player.drawX) || (actor.facing > 0 && actor.drawX + (actor.width >> 1) < GameCanvas.player.drawX)) && rectsOverlap(playerX, playerY, GameCanvas.player.frameHeight, GameCanvas.player.frameWidth, attackX, attackY, actor.rangeX, actor.rangeY)) {
                        if (GameCanvas.player.baseWidth > 0) {
                            // Animations 4 and 5 still take a point from the player but start no
                            // reaction animation.
                            if (actor.animIndex == 2) {
                                if (GameCanvas.player.animIndex != 13) {
                                    GameCanvas.player.dirty = true;
                                    GameCanvas.player.setAnimation(13);
                                }
                            }
                            else if (actor.animIndex == 3 && GameCanvas.player.animIndex != 13) {
                                GameCanvas.player.dirty = true;
                                GameCanvas.player.setAnimation(13);
                            }
                        }
                        else if (GameCanvas.player.animIndex != 14) {
                            GameCanvas.player.dirty = true;
                            GameCanvas.player.setAnimation(14);
                        }
                        int diff;
                        if ((diff = actor.gravity - GameCanvas.player.maxHeight) < 0) {
                            GameCanvas.random.nextInt();
                        }
                        --GameCanvas.player.baseWidth;
                        break;
                    }
                    break;
                }
                break;
            }
            case 1:
            case 3: {
                if (actor.active && isOnScreen(actor)) {
                    final int attackX = GameCanvas.cameraX + actor.offsetX + actor.leftBound;
                    final int attackY = GameCanvas.cameraY + actor.offsetY + actor.speedFactor;
                    if (actor.animIndex == 3) {
                        final int actorFeet = actor.offsetY + actor.height;
                        final int playerFeet = GameCanvas.player.offsetY + GameCanvas.player.height;
                        final int playerX = GameCanvas.cameraX + GameCanvas.player.offsetX + GameCanvas.player.offsetYStart;
                        final int playerY = GameCanvas.cameraY + GameCanvas.player.offsetY;
                        if (Math.abs(playerFeet - actorFeet) < 7 && ((actor.facing < 0 && actor.drawX - (actor.width >> 2) > GameCanvas.player.drawX) || (actor.facing > 0 && actor.drawX + (actor.width >> 2) < GameCanvas.player.drawX)) && rectsOverlap(playerX, playerY, GameCanvas.player.frameHeight, GameCanvas.player.frameWidth, attackX, attackY, actor.rangeX, actor.rangeY)) {
                            if (GameCanvas.player.baseWidth > 0) {
                                if (GameCanvas.player.animIndex != 13) {
                                    GameCanvas.player.dirty = true;
                                    GameCanvas.player.setAnimation(13);
                                }
                            }
                            else if (GameCanvas.player.animIndex != 14) {
                                GameCanvas.player.dirty = true;
                                GameCanvas.player.setAnimation(14);
                            }
                            int diff;
                            if ((diff = actor.gravity - GameCanvas.player.maxHeight) < 0) {
                                GameCanvas.random.nextInt();
                            }
                            --GameCanvas.player.baseWidth;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }


    /**
     * Fills the first null slot among the first effectCount entries, or else appends at
     * effectCount and grows it. The effects array must have room for that index.
     */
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
                // itemFrames is replaced on every call, so it only ever holds the image of the
                // most recent effect.
                GameCanvas.itemFrames = new Image[1];
                GameCanvas.itemFrames[0] = this.animFrames[0];
                addEffect(new Effect(GameCanvas.itemFrames[0], host.offsetX, host.offsetY + 10, 10, type, host.spriteIndex));
                break;
            case 1:
                GameCanvas.itemFrames = new Image[1];
                GameCanvas.itemFrames[0] = this.animFrames[1];
                addEffect(new Effect(GameCanvas.itemFrames[0], host.offsetX, host.offsetY + 10, 10, type, host.spriteIndex));
                break;
            case 2:
                GameCanvas.itemFrames = new Image[1];
                GameCanvas.itemFrames[0] = this.animFrames[2];
                addEffect(new Effect(GameCanvas.itemFrames[0], host.offsetX, host.offsetY + 10, 10, type, host.spriteIndex));
                break;
            case 3:
                GameCanvas.itemFrames = new Image[1];
                GameCanvas.itemFrames[0] = loadImage("/bird.png");
                // Facing right the effect starts at the host; facing left it starts 50 pixels
                // further left.
                addEffect(new Effect(GameCanvas.itemFrames[0], (host.facing == 1) ? host.offsetX : (host.offsetX - 50), host.offsetY - 20, 20, type, host.spriteIndex));
                // Reduces the player's hitboxX by half its hitboxY; for example, hitboxY 40 takes
                // 20 off. Type 4 sets it back to 0.
                GameCanvas.player.hitboxX -= GameCanvas.player.hitboxY >> 1;
                break;
            case 4:
                GameCanvas.itemFrames = new Image[1];
                GameCanvas.itemFrames[0] = loadImage("/bird1.png");
                // Starts one image height below the bottom of the screen and one image width left
                // of |cameraX|.
                addEffect(new Effect(GameCanvas.itemFrames[0], Math.abs(GameCanvas.cameraX) - GameCanvas.itemFrames[0].getWidth(), GameCanvas.screenHeight + GameCanvas.itemFrames[0].getHeight(), 20, type, host.spriteIndex));
                GameCanvas.player.hitboxX = 0;
                break;
            case 5:
                // Type 5 adds no effect. Types not listed here do nothing either.
                break;
            case 10:
                GameCanvas.itemFrames = new Image[1];
                GameCanvas.itemFrames[0] = this.animFrames[0];
                // Types 10 to 14 appear two tiles left of the host at 10 pixels above its foot
                // line. Types 13 and 14 pass 0 where the others pass 10.
                addEffect(new Effect(GameCanvas.itemFrames[0], host.offsetX - 2 * this.tileWidth, host.offsetY + (host.height - 10), 10, type, host.spriteIndex));
                break;
            case 11:
                GameCanvas.itemFrames = new Image[1];
                GameCanvas.itemFrames[0] = this.animFrames[1];
                addEffect(new Effect(GameCanvas.itemFrames[0], host.offsetX - 2 * this.tileWidth, host.offsetY + (host.height - 10), 10, type, host.spriteIndex));
                break;
            case 12:
                GameCanvas.itemFrames = new Image[1];
                GameCanvas.itemFrames[0] = this.animFrames[2];
                addEffect(new Effect(GameCanvas.itemFrames[0], host.offsetX - 2 * this.tileWidth, host.offsetY + (host.height - 10), 10, type, host.spriteIndex));
                break;
            case 13:
                GameCanvas.itemFrames = new Image[1];
                GameCanvas.itemFrames[0] = this.animFrames[3];
                addEffect(new Effect(GameCanvas.itemFrames[0], host.offsetX - 2 * this.tileWidth, host.offsetY + (host.height - 10), 0, type, host.spriteIndex));
                break;
            case 14:
                GameCanvas.itemFrames = new Image[1];
                GameCanvas.itemFrames[0] = this.animFrames[4];
                addEffect(new Effect(GameCanvas.itemFrames[0], host.offsetX - 2 * this.tileWidth, host.offsetY + (host.height - 10), 0, type, host.spriteIndex));
                break;
            case 15:
                GameCanvas.itemFrames = new Image[1];
                GameCanvas.itemFrames[0] = this.animFrames[5];
                addEffect(new Effect(GameCanvas.itemFrames[0], host.offsetX, host.offsetY + (host.height - 10), 10, type, host.spriteIndex));
                break;
        }
    }

    // Inserts cameraY2 into the hiScores array if it exceeds an existing entry
    private void recordScore() {
        for (int rank = 0; rank < 5; ++rank) {
            if (this.hiScores[rank] < this.cameraY2) {
                this.enteringName = true;

                // Rows are shifted from the bottom up, so each copy reads a row that has not yet
                // been overwritten. Row 4 is discarded. Example: with 500, 400, 300, 200, 100, a
                // score of 350 takes rank 2 and the table becomes 500, 400, 350, 300, 200.
                if (rank == 0) {
                    this.hiScores[4] = this.hiScores[3];
                    for (int col = 0; col < 3; ++col) {
                        // The three highScoreData columns move with their score row, keeping each
                        // row's data paired with its score.
                        this.highScoreData[col][4] = this.highScoreData[col][3];
                    }
                    this.hiScores[3] = this.hiScores[2];
                    for (int col = 0; col < 3; ++col) {
                        this.highScoreData[col][3] = this.highScoreData[col][2];
                    }
                    this.hiScores[2] = this.hiScores[1];
                    for (int col = 0; col < 3; ++col) {
                        this.highScoreData[col][2] = this.highScoreData[col][1];
                    }
                    this.hiScores[1] = this.hiScores[0];
                    for (int col = 0; col < 3; ++col) {
                        this.highScoreData[col][1] = this.highScoreData[col][0];
                    }
                }
                else if (rank == 1) {
                    this.hiScores[4] = this.hiScores[3];
                    for (int col = 0; col < 3; ++col) {
                        this.highScoreData[col][4] = this.highScoreData[col][3];
                    }
                    this.hiScores[3] = this.hiScores[2];
                    for (int col = 0; col < 3; ++col) {
                        this.highScoreData[col][3] = this.highScoreData[col][2];
                    }
                    this.hiScores[2] = this.hiScores[1];
                    for (int col = 0; col < 3; ++col) {
                        this.highScoreData[col][2] = this.highScoreData[col][1];
                    }
                }
                else if (rank == 2) {
                    this.hiScores[4] = this.hiScores[3];
                    for (int col = 0; col < 3; ++col) {
                        this.highScoreData[col][4] = this.highScoreData[col][3];
                    }
                    this.hiScores[3] = this.hiScores[2];
                    for (int col = 0; col < 3; ++col) {
                        this.highScoreData[col][3] = this.highScoreData[col][2];
                    }
                }
                else if (rank == 3) {
                    this.hiScores[4] = this.hiScores[3];
                    for (int col = 0; col < 3; ++col) {
                        this.highScoreData[col][4] = this.highScoreData[col][3];
                    }
                }

                // The new row's highScoreData is not reset here, so it still holds the values of
                // the entry that was pushed down.
                this.hiScores[rank] = this.cameraY2;
                // cursorRow marks the row that name entry will edit while enteringName is true.
                this.cursorRow = rank;
                break;
            }
        }
    }

}
