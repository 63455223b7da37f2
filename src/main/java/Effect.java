import javax.microedition.lcdui.Image;

/**
 * Something on the field that is not an actor: a thrown item (types 0 to 2) flies ahead in the
 * thrower's facing, the special attacks sweep across the screen (3 straight ahead, 4 rising from
 * the lower left), and a pickup (types 10 to 15) lies where it fell until its time runs out.
 * run() moves the parts and tests their hits; paint() draws them.
 */
public final class Effect {

    /** One moving piece of an effect. */
    static final class Part {
        int x;
        int y;
        int dx;
        int dy;
        int age;
        int life;
        boolean done;
        int facing;
    }

    /** Ticks a pickup lies on the ground; paint() makes it blink from age 250. */
    static final int PICKUP_LIFE = 300;

    Part[] parts;
    boolean finished;
    boolean active = true;
    int type;
    int sourceId;
    int width;
    int height;
    int damage;
    Image image;
    int frame;
    int frameCount = 1;
    int frameWidth;
    int frameHeight;

    public Effect(Image image, int x, int y, int damage, int type, int sourceId) {
        this.image = image;
        this.damage = damage;
        this.type = type;
        this.sourceId = sourceId;
        // Until told otherwise, one frame is the whole image.
        frameWidth = width = image.getWidth();
        frameHeight = height = image.getHeight();
        Part part = new Part();
        part.x = x;
        part.y = y;
        // The rising sweep always moves right. Every other type takes the hero's facing at the
        // moment the effect is made.
        part.facing = type == 4 ? 1 : GameCanvas.player.facing;
        if (type < 3) {
            // At 8 pixels a tick, a thrown item covers 240 pixels in its 30 ticks.
            part.dx = 8 * part.facing;
            part.life = 30;
        } else if (type == 3) {
            part.dx = 8 * part.facing;
            part.life = 40;
        } else if (type == 4) {
            part.dx = 8;
            part.dy = -8;
            part.life = 60;
        } else {
            // A pickup gets no dx or dy, so it stays where it fell for its whole life.
            part.life = PICKUP_LIFE;
        }
        parts = new Part[] { part };
    }
}
