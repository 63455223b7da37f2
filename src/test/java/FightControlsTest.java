/*
 * Tests the stage-1 controls on one shared game, in name order, with each test going on from where
 * the last one stopped. They cover collision in canMove, the two special attacks and their energy
 * cost, knife throws, walking, turning and running, attacks and jumps with the HUD's hit record,
 * collecting a pickup, and the scrolled redraw of the map against a full one. Small helpers wait
 * for an animation or an effect and press again when an enemy's hit interrupts.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 8: walking, running, the attacks, the special attack, items and the HUD in stage 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightControlsTest {

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start(null, null);
        GameDriver.newGame();
    }

    @Test
    public void a0_anEnemyCannotStepIntoTheHeroWhoPassesLivingEnemies() throws Exception {
        // Right soft puts the game in state 110, where the test can move actors and call canMove.
        // Everything is put back before state 6 resumes.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(110, 3000);
        Actor p = GameCanvas.player;
        Actor enemy = GameDriver.actors()[1];
        int x = enemy.offsetX, y = enemy.offsetY;
        byte state = enemy.state;
        // canMove is private, so it is called through reflection.
        Method canMove = GameCanvas.class.getDeclaredMethod("canMove", Actor.class);
        canMove.setAccessible(true);
        // The enemy is put on the hero's spot, in state 3, the same state the hero is given below.
        enemy.offsetX = p.offsetX;
        enemy.offsetY = p.offsetY;
        enemy.state = 3;
        boolean enemyMoves = (Boolean) canMove.invoke(GameDriver.canvas, enemy);
        p.state = 3;
        boolean heroMoves = (Boolean) canMove.invoke(GameDriver.canvas, p);
        // 100 pixels away the hero no longer blocks the enemy.
        enemy.offsetX += 100;
        boolean enemyMovesAway = (Boolean) canMove.invoke(GameDriver.canvas, enemy);
        // The enemy's position and state are put back before play resumes.
        enemy.offsetX = x;
        enemy.offsetY = y;
        enemy.state = state;
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(6, 3000);
        assertFalse("the hero's body stops an enemy", enemyMoves);
        assertTrue("where nothing stands in its way it walks", enemyMovesAway);
        assertTrue("the hero walks through a living enemy", heroMoves);
    }

    @Test
    public void a_specialAttackNeedsHalfTheEnergyBar() throws Exception {
        Actor p = GameCanvas.player;
        // A full bar gives animation 18 and effect 4, and uses up the whole bar.
        special(p.maxPower, 18, 4);
        assertEquals("the strong attack takes the whole bar", 0, p.power);
        waitAnimation(0);
        // Key 48 ('0') is the special attack, and with an empty bar the hero goes on standing.
        GameDriver.press(48);
        GameDriver.ticks(3);
        assertEquals("an empty bar does nothing", 0, p.animIndex);
        // Half a bar gives animation 17 and effect 3.
        special(p.maxPower / 2, 17, 3);
        assertTrue("the other takes half the bar", p.power < p.maxPower / 2);
    }

    /** Fills the bar to the given energy and presses 0, again if an enemy's hit cuts the attack off. */
    private static void special(int energy, int animation, int effect) throws Exception {
        Actor p = GameCanvas.player;
        // Up to three tries, since a hit taken during the attack can cut it off before it costs
        // energy.
        for (int attempt = 0; attempt < 3; attempt++) {
            waitAnimation(0);
            p.power = energy;
            GameDriver.press(48);
            assertTrue("0 starts the special attack", waitAnimation(animation));
            // Waits for the attack's animation to end before checking the bar.
            while (p.animIndex == animation) {
                Thread.sleep(5);
            }
            // Energy spent means the attack went through, so its effect must appear.
            if (p.power < energy) {
                waitEffect(effect);
                return;
            }
        }
        fail("the special attack was cut off three times");
    }

    @Test
    public void b_thrownKnifeFliesAndIsGone() throws Exception {
        Actor p = GameCanvas.player;
        waitAnimation(0);
        // Left only turns the hero, so the knife flies towards smaller x.
        GameDriver.press(GameDriver.LEFT);
        waitAnimation(0);
        assertEquals("three knives", 3, p.ammo);
        // Key 42 ('*') throws, playing animation 1.
        assertTrue("* throws", act(42, 1));
        Effect knife = waitEffect(0);
        assertEquals(2, p.ammo);
        int x = knife.parts[0].x;
        GameDriver.ticks(3);
        // Facing left, the knife's x falls each tick.
        assertTrue("the knife flies ahead", knife.parts[0].x < x);
        long end = System.currentTimeMillis() + 10000;
        while (java.util.Arrays.asList((Effect[]) GameDriver.get("effects")).contains(knife)
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("and then is gone", knife.finished
                && !java.util.Arrays.asList((Effect[]) GameDriver.get("effects")).contains(knife));
        waitAnimation(0);
        // Clears pending key events before the raw key-down below, which is held for several
        // ticks.
        GameDriver.keysTaken();
        GameDriver.canvas.keyPressed(42);
        // The throw animation must play and end while the key is still down.
        boolean stood = waitAnimation(1) && waitAnimation(0);
        GameDriver.ticks(10);
        GameDriver.canvas.keyReleased(42);
        assertTrue("holding * throws, then the hero stands again", stood);
        // Holding the key throws once: ammo goes from 2 to 1.
        assertEquals("one knife for one press", 1, p.ammo);
    }

    @Test
    public void c_walkScrollAndRun() throws Exception {
        Actor p = GameCanvas.player;
        waitAnimation(0);
        int x = p.offsetX;
        GameDriver.press(GameDriver.RIGHT);
        // The first press turns the hero to face right without stepping.
        assertEquals("right turns first", 1, p.facing);
        GameDriver.hold(GameDriver.RIGHT, 400);
        assertTrue("right walks", p.offsetX > x);
        int y = p.offsetY;
        GameDriver.hold(GameDriver.UP, 300);
        assertTrue("up walks up", p.offsetY < y);
        y = p.offsetY;
        GameDriver.hold(GameDriver.DOWN, 300);
        assertTrue("down walks down", p.offsetY > y);
        // A negative cameraX shows the map has scrolled.
        GameDriver.walkRight(() -> (Integer) GameDriver.get("cameraX") < 0, 20000);
        waitAnimation(0);
        GameDriver.hold(GameDriver.LEFT, 300);
        assertEquals("left turns", -1, p.facing);
        waitAnimation(0);
        // Two taps and then holding the key runs, which is animation 3.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        GameCanvas canvas = GameDriver.canvas;
        canvas.keyPressed(GameDriver.LEFT);
        boolean ran = waitAnimation(3);
        canvas.keyReleased(GameDriver.LEFT);
        assertTrue("a double tap runs", ran);
        waitAnimation(0);
        // Taps in different directions do not run, so left held after right, left only walks
        // (animation 2).
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.ticks(10);
        canvas.keyPressed(GameDriver.LEFT);
        GameDriver.ticks(5);
        int anim = p.animIndex;
        canvas.keyReleased(GameDriver.LEFT);
        assertEquals("right, then left, then left held walks", 2, anim);
    }

    @Test
    public void d_attacksAndJumpAttacks() throws Exception {
        Actor p = GameCanvas.player;
        // Select is the plain attack (animation 8), and 1 and 3 jump (animation 5) to the left and
        // to the right.
        assertTrue("select attacks", act(GameDriver.SELECT, 8));
        assertTrue("1 jumps", act(49, 5));
        assertEquals("to the left", -1, p.facing);
        assertTrue("3 jumps", act(51, 5));
        assertEquals("to the right", 1, p.facing);
        waitAnimation(0);
        int score = p.score;
        GameDriver.fight(() -> p.score > score, 60000);
        // lastHitId indexes the actor array, and in stage 1 the enemy hit is of kind 1.
        Actor hit = GameDriver.actors()[(Integer) GameDriver.get("lastHitId")];
        assertEquals("the HUD shows the enemy hit", 1, hit.kind);
        assertTrue("the combo counts", (Byte) GameDriver.get("comboCount") > 0);
    }

    @Test
    public void e_pickUpADrop() throws Exception {
        Actor p = GameCanvas.player;
        // Fights until a fresh pickup lies on the field.
        GameDriver.fight(() -> pickup() != null, 120000);
        Effect drop = pickup();
        int ammo = p.ammo, health = p.health, energy = p.power, score = p.score;
        long end = System.currentTimeMillis() + 30000;
        while (!drop.parts[0].done && System.currentTimeMillis() < end) {
            // Steering aims the hero's position at the pickup's, shifted 6 pixels right and 30 up.
            int dx = drop.parts[0].x + 6 - p.offsetX;
            int dy = drop.parts[0].y - 30 - p.offsetY;
            // Waits while the hero is busy, or still walking once he is within 8 pixels. A walk
            // that is still far off goes on to be steered.
            if (p.animIndex != 0 && (p.animIndex != 2 || Math.abs(dx) <= 8 && Math.abs(dy) <= 8)) {
                Thread.sleep(30);
            } else if (Math.abs(dy) > 8) {
                GameDriver.holdTicks(dy < 0 ? GameDriver.UP : GameDriver.DOWN, 3);
            } else if (dx * p.facing < 0) {
                GameDriver.press(dx < 0 ? GameDriver.LEFT : GameDriver.RIGHT);
            } else if (Math.abs(dx) > 8) {
                GameDriver.holdTicks(dx < 0 ? GameDriver.LEFT : GameDriver.RIGHT, 3);
                // Gives the walk time to end before steering again.
                Thread.sleep(500);
            } else {
                GameDriver.press(GameDriver.SELECT);
            }
        }
        // The part is done before its life ran out, so it was collected rather than left to
        // expire.
        assertTrue("select over the pickup collects it", drop.parts[0].done && drop.parts[0].age < Effect.PICKUP_LIFE);
        // Types 10 to 12 are knives: type 10 adds three, the others set ammo to three, and the
        // ammo type becomes type - 10. Type 13 heals, 14 refills energy and 15 scores 500.
        if (drop.type <= 12) {
            assertEquals("knives", drop.type == 10 ? ammo + 3 : 3, p.ammo);
            assertEquals("of the pickup's kind", drop.type - 10, p.ammoType);
        } else if (drop.type == 13) {
            assertTrue("health", p.health > health || p.health == p.maxHealth);
        } else if (drop.type == 14) {
            assertTrue("energy", p.power > energy || p.power == p.maxPower);
        } else {
            assertEquals("a diamond", score + 500, p.score);
        }
    }

    @Test
    public void f_aStepAskewRedrawsTheMapAsAFullRedrawDoes() throws Exception {
        GameDriver.keysTaken();
        // State 110 holds play while the map is redrawn by hand.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(110, 3000);
        // The camera is saved here and put back at the end.
        int x = (Integer) GameDriver.get("cameraX"), y = (Integer) GameDriver.get("cameraY");
        int cols = (Integer) GameDriver.get("mapCols"), rows = (Integer) GameDriver.get("mapRows");
        int width = ((Image) GameDriver.get("mapImage")).getWidth();
        // Each diagonal step moves the camera by one 16-pixel cell on each axis.
        for (int[] step : new int[][] { { -1, -1 }, { 1, -1 }, { -1, 1 }, { 1, 1 } }) {
            // A full redraw at the base view comes first, so the next redraw without a full redraw
            // only scrolls.
            view(-48, -16, true);
            int[] scrolled = view(-48 - 16 * step[0], -16 - 16 * step[1], false);
            int[] full = view(-48 - 16 * step[0], -16 - 16 * step[1], true);
            for (int i = 0; i < full.length; i++) {
                // i / width >> 4 is the pixel's cell row. Rows with cell row + 1 + step[1] >= rows
                // are skipped; with step[1] = 1 that is from row rows - 2 on.
                if ((i / width >> 4) + 1 + step[1] < rows && full[i] != scrolled[i]) {
                    fail("a step of " + step[0] + ", " + step[1] + " cells differs at " + i % width + ", " + i / width);
                }
            }
        }
        // Leaves a scrolled image behind before the full redraw at the map's right end.
        view(-48, -32, false);
        int[] pixels = view(-16 * (cols - 4), -16, true);
        for (int i = 0; i < pixels.length; i++) {
            // The view starts four cells before the last column, so every pixel from x = 64 on
            // lies past the map and must be black.
            if (i % width >= 64 && pixels[i] != 0xff000000) {
                fail("a full redraw after a scroll leaves the cells past the map black");
            }
        }
        // The saved camera is put back with a full redraw before play resumes.
        view(x, y, true);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(6, 3000);
    }

    /** Sets the camera, redraws the map as paint does and gives the map image's pixels. */
    private static int[] view(int x, int y, boolean full) throws Exception {
        // Sets cameraX, cameraY and fullRedraw on the canvas, then calls the private redraw.
        Object[][] values = { { "cameraX", x }, { "cameraY", y }, { "fullRedraw", full } };
        for (Object[] v : values) {
            Field f = GameCanvas.class.getDeclaredField((String) v[0]);
            f.setAccessible(true);
            f.set(GameDriver.canvas, v[1]);
        }
        Method redraw = GameCanvas.class.getDeclaredMethod("redraw");
        redraw.setAccessible(true);
        redraw.invoke(GameDriver.canvas);
        Image image = (Image) GameDriver.get("mapImage");
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    /** A pickup that has just fallen, if there is one. */
    static Effect pickup() throws Exception {
        for (Effect e : (Effect[]) GameDriver.get("effects")) {
            // Age below 100 marks a pickup as just fallen, leaving it most of its 300-tick life.
            if (e != null && e.type >= 10 && !e.finished && e.parts[0].age < 100) {
                return e;
            }
        }
        return null;
    }

    /** Presses the key once the hero stands still, again if an enemy's hit gets in first. */
    static boolean act(int key, int anim) throws Exception {
        // Three tries, since an enemy's hit can cut off the action before the animation shows.
        for (int attempt = 0; attempt < 3; attempt++) {
            waitAnimation(0);
            GameDriver.press(key);
            if (waitAnimation(anim)) {
                return true;
            }
        }
        return false;
    }

    static boolean waitAnimation(int anim) throws Exception {
        // Gives up after five seconds and returns false rather than failing.
        long end = System.currentTimeMillis() + 5000;
        while (GameCanvas.player.animIndex != anim) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }

    static Effect waitEffect(int type) throws Exception {
        // Waits up to ten seconds for an unfinished effect of the type, then fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Effect e : (Effect[]) GameDriver.get("effects")) {
                if (e != null && e.type == type && !e.finished) {
                    return e;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no effect of type " + type);
    }
}
