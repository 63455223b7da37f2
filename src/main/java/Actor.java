/*
 * Actor is one game character built from a numbered kind. The constructor reads the kind's stats
 * from the shared GameCanvas.spriteData table through a moving cursor, then loads that kind's
 * AnimData and sprite sheet and sets its geometry. reset() puts the actor at the origin, idle and
 * facing right. Each tick, advanceFrame() steps the current animation using the per-frame hold
 * counts in AnimData, and draw() renders the frame plus any effect overlay and updates drawX and
 * frontX. move() checks bounds before changing posX/posY, and applyMove() shifts offsetX/offsetY,
 * which draw and the hit tests use. Sprite sheets for kinds 1, 2 and 9 are cached in GameCanvas
 * statics shared across actors.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {

    /**
     * State codes stored in state; setState takes the same numbers 1 to 4 and leaves state
     * unchanged for any other value.
     */
    final static byte IDLE = 4;
    final static byte ATTACK = 2;
    final static byte HIT = 3;
    final static byte FALL = 1;
    boolean allyHit;
    AnimData animData;
    int maxHealth;
    /**
     * When true, draw returns before drawing anything, but advanceFrame still steps the animation.
     */
    boolean hidden = false;
    int health;
    byte state;
    int stepTicks;
    /**
     * Set at the end of draw to drawX moved half the width toward the facing side.
     */
    int frontX;
    /**
     * Holds the animation that setAnimation replaced.
     */
    int prevAnim;
    /**
     * When false, both advanceFrame and draw return at once, freezing the animation and hiding the
     * actor.
     */
    boolean active = true;
    int ammo;
    int ammoType;
    int kind;
    private Image image;
    int speed;
    /**
     * Index of the current frame pair: animData.frames[animIndex][2 * frameIndex] is the frame
     * drawn and the entry after it is how many extra ticks that frame is held.
     */
    int frameIndex;
    /**
     * Byte cursor into GameCanvas.spriteData, advanced two bytes by every readShort call.
     */
    private int dataPos;
    int score;
    /**
     * Counts ticks spent on the current frame; advanceFrame moves on only once it reaches that
     * frame's hold count.
     */
    private int animTick;
    int animIndex;
    int power;
    int armour;
    int dropType = -1;
    int passThrough;
    int maxPower;
    /**
     * 1 faces right and -1 faces left; reset sets 1, flip negates it, and draw passes it to
     * drawFrame and picks effect positions by it.
     */
    int facing;
    boolean locked;
    int diamonds;
    int spriteIndex;
    public int offsetXStart;
    public int bodyOffsetX;
    public int attackOffsetX;
    public int attackOffsetY;
    public int rangeX;
    public int rangeY;
    public int bodyWidth;
    public int bodyHeight;
    /**
     * Left edge of the sprite as last computed by draw; during the ring effect it is moved 35
     * pixels left for a left-facing actor and moved back before draw ends.
     */
    public int drawX;
    boolean wasHit;
    /**
     * Counts calls to draw while GameCanvas.screenFlash is set, to choose which strip of
     * focusImage to show.
     */
    private int flashTimer;
    /**
     * Hitbox size and offset come from the data table; the constructor moves hitOffsetX left by
     * half the width, and hitsHitbox places the box relative to offsetX/offsetY.
     */
    int hitHeight;
    int hitWidth;
    int hitOffsetX;
    int hitOffsetY;
    /**
     * posX/posY are bound-checked in move, while offsetX/offsetY are what draw and the hit tests
     * use; move changes both, by step and by speed respectively.
     */
    int posX;
    int posY;
    int offsetX;
    int offsetY;
    int width;
    int height;
    /**
     * Set when the animation wraps past its last frame and cleared only by setAnimation; the
     * animation keeps looping either way.
     */
    boolean animFinished;
    int aiStep;
    int strength;

    /**
     * Table stats are read first, then the kind switch overrides some of them, so a value set in a
     * case wins over the table value. Kinds 4, 5 and 6 keep every table value, including speed,
     * and get no AnimData or image.
     */
    public Actor(int kind, int index) {
        this.spriteIndex = index;
        this.kind = kind;
        // After the 2-byte count, spriteData holds one record of 14 shorts per kind; spriteRecordSize is
        // that record length, 28, so kind 2 starts reading at byte 2 + 2 * 28 = 58. All reads
        // below must stay in this order, since every readShort advances the same cursor.
        this.dataPos = 2 + kind * GameCanvas.spriteRecordSize;
        // Discards the first short of the record; the read is still needed so the fields below
        // line up with their offsets.
        readShort();
        this.passThrough = readShort();
        this.health = readShort();
        // maxHealth, maxPower and ammoType start as copies of the value just read, and the
        // kind-specific setup below may overwrite some of them.
        this.maxHealth = health;
        this.power = readShort();
        this.maxPower = power;
        this.ammo = readShort();
        this.ammoType = ammo;
        this.score = 0;
        this.diamonds = readShort();
        // Another discarded short, read only to move the cursor past it.
        readShort();
        this.speed = readShort();
        this.strength = readShort();
        this.armour = readShort();
        this.hitOffsetX = readShort();
        this.hitOffsetY = readShort();
        this.hitWidth = readShort();
        this.hitHeight = readShort();
        hidden = false;
        switch (kind) {
            case 0:
                animData = new AnimData();
                // Kind 0 has its own animation file and sheet, loaded fresh for each kind 0 actor
                // rather than cached.
                animData.load(new DataInputStream(getClass().getResourceAsStream("/role.dat")));

                // If role.png cannot be loaded the exception is ignored and image stays null.
                try {
                    image = Image.createImage("/role.png");
                } catch (IOException ioexception) {
                }
                // Every case that loads an animation sets speed to 2, overriding the table speed
                // read above.
                this.speed = 2;
                this.animIndex = 0;
                this.animTick = 0;
                this.frameIndex = 0;
                this.width = 25;
                this.height = 38;
                this.attackOffsetX = -36;
                this.attackOffsetY = 10;
                this.rangeX = 72;
                this.rangeY = 16;
                this.bodyOffsetX = -13;
                this.offsetXStart = 0;
                this.bodyWidth = 26;
                this.bodyHeight = 46;
                // These replace the table values copied earlier, so the kind 0 actor always starts
                // with 3 ammo, ammoType 0 and no diamonds, while maxHealth and maxPower keep the
                // table values.
                this.ammo = 3;
                this.diamonds = 0;
                this.ammoType = 0;
                break;

            case 1:
            // Kind 3 shares kind 1's animation data and geometry, but only kind 1 assigns image,
            // so a kind 3 actor's image stays null.
            case 3:
                animData = new AnimData();
                animData.load(new DataInputStream(getClass().getResourceAsStream("/cpu0.dat")));
                if (kind == 1) {
                    // The enemy sheet is cached in a shared static and loaded only when it is
                    // still null, so every later kind 1 actor reuses the first sheet chosen, even
                    // if scriptVars[2].value has changed since. If value matches no branch,
                    // kind1Sheet stays null and so does image.
                    if (GameCanvas.kind1Sheet == null) {
                        if (GameCanvas.scriptVars[2].value == 0) {
                            GameCanvas.kind1Sheet = GameCanvas.loadImage("/cpu0.png");
                        } else if (GameCanvas.scriptVars[2].value == 1) {
                            GameCanvas.kind1Sheet = GameCanvas.loadImage("/cpu0_0.png");
                        } else if (GameCanvas.scriptVars[2].value == 2) {
                            GameCanvas.kind1Sheet = GameCanvas.loadImage("/cpu0_1.png");
                        } else if (GameCanvas.scriptVars[2].value == 7) {
                            GameCanvas.kind1Sheet = GameCanvas.loadImage("/cpu0_0.png");
                        } else if (GameCanvas.scriptVars[2].value == 9) {
                            GameCanvas.kind1Sheet = GameCanvas.loadImage("/cpu0_1.png");
                        }
                    }
                    image = GameCanvas.kind1Sheet;
                }
                this.speed = 2;
                this.animIndex = 0;
                this.animTick = 0;
                this.frameIndex = 0;
                this.width = 10;
                this.height = 46;
                this.bodyOffsetX = -13;
                this.offsetXStart = 0;
                this.bodyWidth = 26;
                this.bodyHeight = 46;
                this.attackOffsetX = -36;
                this.attackOffsetY = 3;
                this.rangeX = 72;
                this.rangeY = 20;
                break;

            case 2:
                animData = new AnimData();
                animData.load(new DataInputStream(getClass().getResourceAsStream("/cpu1.dat")));
                // Kinds 2 and 9 share the kind2Sheet cache, so whichever of them is built first
                // decides the sheet both use until the cache is cleared.
                if (GameCanvas.kind2Sheet == null) {
                    // Only scriptVars[2].value 3, 4, 5, 6 or 8 picks a sheet here; any other value
                    // leaves kind2Sheet, and so image, null.
                    if (GameCanvas.scriptVars[2].value == 3) {
                        GameCanvas.kind2Sheet = GameCanvas.loadImage("/cpu1.png");
                    } else if (GameCanvas.scriptVars[2].value == 4) {
                        GameCanvas.kind2Sheet = GameCanvas.loadImage("/cpu1_0.png");
                    } else if (GameCanvas.scriptVars[2].value == 5 || GameCanvas.scriptVars[2].value == 6 || GameCanvas.scriptVars[2].value == 8) {
                        GameCanvas.kind2Sheet = GameCanvas.loadImage("/cpu1_1.png");
                    }
                }
                image = GameCanvas.kind2Sheet;
                this.speed = 2;
                this.animIndex = 0;
                this.animTick = 0;
                this.frameIndex = 0;
                this.width = 20;
                this.height = 46;
                this.bodyOffsetX = -13;
                this.offsetXStart = 0;
                this.bodyWidth = 30;
                this.bodyHeight = 46;
                this.attackOffsetX = -36;
                this.attackOffsetY = 3;
                this.rangeX = 72;
                this.rangeY = 20;
                break;

            case 7:
                animData = new AnimData();
                animData.load(new DataInputStream(getClass().getResourceAsStream("/cpu2.dat")));

                try {
                    // A failed load of cpu2.png is ignored and image stays null.
                    image = Image.createImage("/cpu2.png");
                } catch (IOException ioexception1) {
                }
                this.speed = 2;
                this.animIndex = 0;
                this.animTick = 0;
                this.frameIndex = 0;
                this.width = 40;
                this.height = 46;
                this.bodyOffsetX = -23;
                this.offsetXStart = 0;
                this.bodyWidth = 46;
                this.bodyHeight = 46;
                this.attackOffsetX = -50;
                this.attackOffsetY = 1;
                this.rangeX = 100;
                this.rangeY = 30;
                break;

            case 8:
                animData = new AnimData();
                animData.load(new DataInputStream(getClass().getResourceAsStream("/cpu3.dat")));

                try {
                    // On failure this prints a message and leaves image null.
                    image = Image.createImage("/cpu3.png");
                } catch (IOException ioexception2) {
                    System.out.println("fail");
                }
                this.speed = 2;
                this.animIndex = 0;
                this.animTick = 0;
                this.frameIndex = 0;
                this.width = 40;
                this.height = 46;
                this.bodyOffsetX = -23;
                this.offsetXStart = 0;
                this.bodyWidth = 46;
                this.bodyHeight = 46;
                this.attackOffsetX = -65;
                this.attackOffsetY = 3;
                this.rangeX = 130;
                this.rangeY = 30;
                break;

            case 9:
                animData = new AnimData();
                animData.load(new DataInputStream(getClass().getResourceAsStream("/cpu1.dat")));
                // A kind 9 actor loads cpu4.png only when no kind 2 or kind 9 actor has filled the
                // cache yet; otherwise it takes the sheet already there.
                if (GameCanvas.kind2Sheet == null) {
                    GameCanvas.kind2Sheet = GameCanvas.loadImage("/cpu4.png");
                }
                image = GameCanvas.kind2Sheet;
                this.speed = 2;
                this.animIndex = 0;
                this.animTick = 0;
                this.frameIndex = 0;
                this.width = 20;
                this.height = 46;
                this.bodyOffsetX = -13;
                this.offsetXStart = 0;
                this.bodyWidth = 30;
                this.bodyHeight = 46;
                // Kind 9 uses the same animation file and body size as kind 2 but has a wider
                // attack reach, 92 instead of 72.
                this.attackOffsetX = -46;
                this.attackOffsetY = 3;
                this.rangeX = 92;
                this.rangeY = 20;
                break;

            // These kinds load nothing, so width and height stay 0 and the hitbox shift below
            // subtracts nothing.
            case 4:
            case 5:
            case 6:
            default:
                break;
        }
        // Replaces the 25 by 38 set in case 0, so a kind 0 actor ends up 28 wide and 50 tall
        // before the hitbox shift uses the width.
        if (this.kind == 0) {
            this.width = 28;
            this.height = 50;
        }
        // Moves the hitbox left by half the width so it is centred on the actor's position; for
        // kind 0 (width 28) that subtracts 14, for kinds 7 and 8 (width 40) it subtracts 20.
        hitOffsetX -= width >> 1;
        reset();
    }

    /**
     * Restarts the given animation at frame 0, tick 0, even if it is already the current one;
     * prevAnim remembers the one it replaced.
     */
    public final void setAnimation(int anim) {
        prevAnim = animIndex;
        animIndex = anim;
        animTick = 0;
        frameIndex = 0;
        animFinished = false;
    }

    /**
     * Only negates facing; drawX and frontX follow on the next draw.
     */
    public final void flip() {
        facing = -facing;
    }

    // Reads a big-endian unsigned 16-bit value from the shared data table
    private int readShort() {
        byte hb = GameCanvas.spriteData[dataPos];
        // Each call consumes exactly two bytes.
        ++dataPos;
        int lb = GameCanvas.spriteData[dataPos];
        ++dataPos;
        // Masking each byte with 255 stops Java's sign extension, so bytes 0x01 and 0x2C give 300
        // and 0xFF 0xFF gives 65535 rather than -1.
        return (hb & 255) << 8 | lb & 255;
    }

    /**
     * Puts the actor back at position and offset 0 facing right in the IDLE state. Only kind 0
     * also starts animation 20; other kinds keep whatever animIndex they had.
     */
    public final void reset() {
        posX = 0;
        posY = 0;
        offsetY = 0;
        offsetX = 0;
        facing = 1;
        setState(IDLE);
        wasHit = false;
        if (kind == 0) {
            setAnimation(20);
        }
    }

    /**
     * A frame with hold count d is shown for d + 1 calls: with d = 2, animTick goes 0 to 1, then 1
     * to 2, and on the third call it resets and frameIndex moves on. After the last frame it wraps
     * to 0 and sets animFinished.
     */
    public final void advanceFrame() {
        if (!active) {
            return;
        }
        if (animTick < animData.frames[animIndex][(frameIndex << 1) + 1]) {
            ++animTick;
            return;
        }
        animTick = 0;
        ++frameIndex;
        if (frameIndex >= animData.frameCounts[animIndex]) {
            frameIndex = 0;
            animFinished = true;
        }
    }

    /**
     * x and y are the screen origin for this actor; the offsets are added to it, and the frame is
     * drawn with its baseline at y + height.
     */
    public final void draw(Graphics gfx, int x, int y) {
        if (hidden || !active) {
            return;
        }
        x += offsetX;
        y += offsetY;
        // Half the width is subtracted facing right and added facing left: with width 28 and x
        // 100, drawX is 86 facing right and 114 facing left.
        int shift = width >> 1;
        if (facing < 0) {
            shift = -shift;
        }
        drawX = x - shift;
        animData.drawFrame(gfx, image, drawX, y + height, animData.frames[animIndex][frameIndex << 1], facing);
        switch (kind) {
            case 0:
                // flashTimer is raised before it is tested, so calls 1, 2 and 3 draw the strip at
                // 0, -54 and -108 inside a 54 by 9 clip, and call 4 draws nothing, clears
                // screenFlash and resets the timer.
                if (GameCanvas.screenFlash) {
                    // Plays a three-frame strip, one frame per call, then clears the flag
                    ++flashTimer;
                    if (facing == 1) {
                        gfx.setClip(drawX - 20, y + 25, 54, 9);
                        if (flashTimer < 2) {
                            gfx.drawImage(GameCanvas.focusImage, drawX - 20, y + 25, 0);
                        } else if (flashTimer < 3) {
                            gfx.drawImage(GameCanvas.focusImage, drawX - 20 - 54, y + 25, 0);
                        } else if (flashTimer < 4) {
                            gfx.drawImage(GameCanvas.focusImage, drawX - 20 - 108, y + 25, 0);
                        } else {
                            GameCanvas.screenFlash = false;
                            flashTimer = 0;
                        }
                    } else {
                        gfx.setClip(drawX - 30, y + 25, 54, 9);
                        if (flashTimer < 2) {
                            gfx.drawImage(GameCanvas.focusImage, drawX - 30, y + 25, 0);
                        } else if (flashTimer < 3) {
                            gfx.drawImage(GameCanvas.focusImage, drawX - 30 - 54, y + 25, 0);
                        } else if (flashTimer < 4) {
                            gfx.drawImage(GameCanvas.focusImage, drawX - 30 - 108, y + 25, 0);
                        } else {
                            GameCanvas.screenFlash = false;
                            flashTimer = 0;
                        }
                    }
                }
                // && binds tighter than ||, so this is animation 19 on any frame, or animation 13
                // on frames 1 and 2 only. The clip shows one 32-pixel frame of heroSlashImage:
                // even frames show the first, odd frames shift the image 32 pixels left to show
                // the second.
                if (animIndex == 19 || animIndex == 13 && frameIndex > 0 && frameIndex < 3) {
                    if (facing == 1) {
                        gfx.setClip(drawX - 20, y - 5, 32, 40);
                        if (frameIndex % 2 == 0) {
                            gfx.drawImage(GameCanvas.heroSlashImage, drawX - 20, y - 5, 0);
                        } else {
                            gfx.drawImage(GameCanvas.heroSlashImage, drawX - 20 - 32, y - 5, 0);
                        }
                    } else {
                        gfx.setClip(drawX - 30, y - 5, 32, 40);
                        if (frameIndex % 2 == 0) {
                            gfx.drawImage(GameCanvas.heroSlashImage, drawX - 30, y - 5, 0);
                        } else {
                            gfx.drawImage(GameCanvas.heroSlashImage, drawX - 30 - 32, y - 5, 0);
                        }
                    }
                } else if (animIndex == 17 || animIndex == 18) {
                    // Resets the clip to the full screen, since earlier effects may have left a
                    // narrow clip in place.
                    gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // The ring effect is drawn 35 pixels further left for a left-facing actor; the
                    // same shift is undone at the end of this branch so frontX is computed from
                    // the normal drawX.
                    if (facing == -1) {
                        drawX = drawX - 35;
                    }
                    // Frames 2 and 4 draw medium rings, frame 3 the largest rings (up to 96 pixels
                    // across), and every other frame the small rings; each drawArc from 0 to 360
                    // degrees is a full circle outline.
                    if (frameIndex >= 2 && frameIndex < 3) {
                        gfx.setColor(0xd7dea1);
                        gfx.drawArc((drawX + 6) - 20, y - 10, 56, 56, 0, 360);
                        gfx.drawArc((drawX + 6) - 17, (y + 10) - 17, 50, 50, 0, 360);
                        gfx.setColor(0xe6a34b);
                        gfx.drawArc((drawX + 6) - 21, y - 11, 58, 58, 0, 360);
                    } else if (frameIndex >= 3 && frameIndex < 4) {
                        gfx.setColor(0xd7dea1);
                        gfx.drawArc((drawX + 6) - 39, (y + 10) - 39, 94, 94, 0, 360);
                        gfx.drawArc((drawX + 6) - 40, (y + 10) - 40, 96, 96, 0, 360);
                        gfx.setColor(0xe6a34b);
                        gfx.drawArc((drawX + 10) - 40, (y + 14) - 40, 88, 88, 0, 360);
                    } else if (frameIndex >= 4 && frameIndex < 5) {
                        gfx.setColor(0xd7dea1);
                        gfx.drawArc((drawX + 6) - 20, y - 10, 56, 56, 0, 360);
                        gfx.drawArc((drawX + 6) - 17, (y + 10) - 17, 50, 50, 0, 360);
                        gfx.setColor(0xe6a34b);
                        gfx.drawArc((drawX + 6) - 21, y - 11, 58, 58, 0, 360);
                    } else {
                        gfx.setColor(0xd7dea1);
                        gfx.drawArc(drawX + 6, y + 10, 16, 16, 0, 360);
                        gfx.drawArc((drawX + 6) - 5, (y + 10) - 5, 26, 26, 0, 360);
                        gfx.setColor(0xe6a34b);
                        gfx.drawArc((drawX + 6) - 1, (y + 10) - 1, 18, 18, 0, 360);
                    }
                    if (facing == -1) {
                        drawX = drawX + 35;
                    }
                }
                break;

            case 1:
            case 3:
                // Same precedence as the hero case: animation 6 on any frame, or animation 7 on
                // frames 1 and 2, shows one 39-pixel frame of enemySlashImage chosen by even or
                // odd frameIndex.
                if (animIndex == 6 || animIndex == 7 && frameIndex > 0 && frameIndex < 3) {
                    if (facing == 1) {
                        gfx.setClip(drawX - 20, y - 5, 39, 41);
                        if (frameIndex % 2 == 0) {
                            gfx.drawImage(GameCanvas.enemySlashImage, drawX - 20, y - 5, 0);
                        } else {
                            gfx.drawImage(GameCanvas.enemySlashImage, drawX - 20 - 39, y - 5, 0);
                        }
                    } else {
                        gfx.setClip(drawX - 30, y - 5, 39, 41);
                        if (frameIndex % 2 == 0) {
                            gfx.drawImage(GameCanvas.enemySlashImage, drawX - 30, y - 5, 0);
                        } else {
                            gfx.drawImage(GameCanvas.enemySlashImage, drawX - 30 - 39, y - 5, 0);
                        }
                    }
                }
                break;

            case 2:
            case 9:
                // Identical to the kind 1 and 3 effect, using the same enemySlashImage and
                // offsets.
                if (animIndex == 6 || animIndex == 7 && frameIndex > 0 && frameIndex < 3) {
                    if (facing == 1) {
                        gfx.setClip(drawX - 20, y - 5, 39, 41);
                        if (frameIndex % 2 == 0) {
                            gfx.drawImage(GameCanvas.enemySlashImage, drawX - 20, y - 5, 0);
                        } else {
                            gfx.drawImage(GameCanvas.enemySlashImage, drawX - 20 - 39, y - 5, 0);
                        }
                    } else {
                        gfx.setClip(drawX - 30, y - 5, 39, 41);
                        if (frameIndex % 2 == 0) {
                            gfx.drawImage(GameCanvas.enemySlashImage, drawX - 30, y - 5, 0);
                        } else {
                            gfx.drawImage(GameCanvas.enemySlashImage, drawX - 30 - 39, y - 5, 0);
                        }
                    }
                }
                break;

            case 4:
            case 5:
            case 6:
            default:
                break;

            case 7:
            case 8:
                if (animIndex == 6 || animIndex == 7 && frameIndex > 0 && frameIndex < 3) {
                    if (facing == 1) {
                        gfx.setClip(drawX - 20, y - 5, 39, 41);
                        if (frameIndex % 2 == 0) {
                            gfx.drawImage(GameCanvas.enemySlashImage, drawX - 20, y - 5, 0);
                        } else {
                            gfx.drawImage(GameCanvas.enemySlashImage, drawX - 20 - 39, y - 5, 0);
                        }
                    } else {
                        // Kinds 7 and 8 place the left-facing slash 40 pixels left of drawX
                        // instead of 30, to match their wider body.
                        gfx.setClip(drawX - 40, y - 5, 39, 41);
                        if (frameIndex % 2 == 0) {
                            gfx.drawImage(GameCanvas.enemySlashImage, drawX - 40, y - 5, 0);
                        } else {
                            gfx.drawImage(GameCanvas.enemySlashImage, drawX - 40 - 39, y - 5, 0);
                        }
                    }
                }
                break;
        }
        // Because drawX was moved by half the width in the other direction, frontX comes back to x
        // + offsetX for either facing: with width 28 and x 100 it is 100 both ways.
        frontX = drawX + (facing != 1 ? -(width >> 1) : width >> 1);
    }

    /**
     * dir 1 increases posY, 2 decreases it, 3 increases posX and 4 decreases it; each move happens
     * only inside its bound, and only then does applyMove change the offsets.
     */
    public final void move(int dir, int topBound, int leftLimit, int rightBound, int bottomBound, int step) {
        switch (dir) {

            case 1:
                // Example: with bottomBound 320, step 4 and height 46, posY may grow only while it
                // is below 320 - 8 - 46 = 266.
                if (posY < (bottomBound - (step << 1)) - height) {
                    posY += step;
                    applyMove(dir);
                }
                break;

            case 2:
                // posY must be greater than step, so with posY 0 after reset no upward move is
                // possible.
                if (posY > step) {
                    // On maps where scriptVars[2].value is 2 or 7, upward movement stops at a floor
                    // line 110 or 100 pixels above the screen bottom, and this applies on top of
                    // the general top margin.
                    if (GameCanvas.scriptVars[2].value == 2) {
                        if (posY > GameCanvas.screenHeight - 110) {
                            posY -= step;
                            applyMove(dir);
                        }
                        break;
                    }
                    if (GameCanvas.scriptVars[2].value == 7) {
                        if (posY > GameCanvas.screenHeight - 100) {
                            posY -= step;
                            applyMove(dir);
                        }
                        break;
                    }
                    posY -= step;
                    applyMove(dir);
                }
                break;

            case 3:
                // Horizontal moves use twice the step: with rightBound 240, step 4 and width 28,
                // posX may grow by 8 only while below 240 - 12 - 28 = 200.
                if (posX < (rightBound - step * 3) - width) {
                    posX = posX + (step * 2);
                    applyMove(dir);
                }
                break;

            case 4:
                // Moving left needs posX above 2 * step, so posX at 0 after reset cannot move
                // left.
                if (posX > (step * 2)) {
                    posX = posX - (step * 2);
                    applyMove(dir);
                }
                break;
        }
    }

    /**
     * Shifts the drawn offset by speed, doubled for horizontal moves to match move's doubled
     * horizontal step; with speed 2 that is 2 pixels vertically and 4 horizontally.
     */
    public final void applyMove(int dir) {
        switch (dir) {

            case 1:
                offsetY = offsetY + speed;
                break;

            case 2:
                offsetY = offsetY - speed;
                break;

            case 3:
                offsetX = offsetX + (speed << 1);
                break;

            case 4:
                offsetX = offsetX - (speed << 1);
                break;
        }
    }

    /**
     * Both edges are inclusive, so a hitbox of width w accepts w + 1 columns: with offsetX 0,
     * hitOffsetX -14 and hitWidth 28, x from -14 to 14 hits.
     */
    public final boolean hitsHitbox(int x, int y) {
        return x >= offsetX + hitOffsetX && y >= offsetY + hitOffsetY && x <= (offsetX + hitOffsetX) + hitWidth && y <= (offsetY + hitOffsetY) + hitHeight;
    }

    /**
     * Tests the width by height box whose top-left corner is at offsetX, offsetY, with inclusive
     * edges.
     */
    public final boolean containsPoint(int x, int y) {
        return x >= offsetX && y >= offsetY && x <= offsetX + width && y <= offsetY + height;
    }

    /**
     * The parameter is a state code, not a direction: 1 to 4 map to FALL, ATTACK, HIT and IDLE.
     */
    public final void setState(int dir) {
        switch (dir) {

            case 1:
                state = FALL;
                break;

            case 2:
                state = ATTACK;
                break;

            case 3:
                state = HIT;
                break;

            case 4:
                state = IDLE;
                break;
        }
    }
}
