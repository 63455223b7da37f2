/*
 * Checks effect and animation rules through the running game loop: a thrown knife stops at the
 * first enemy in its row, a knife kill scores, and a pickup stays still, blinks late in its life
 * and then goes. The tests share one game started once, and the NAME_ASCENDING order makes the
 * knife tests run before the pickup test. The last test steps an animation by hand against the
 * frame data in /cpu0.dat.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules of effects and animations that the fight rests on, as the game loop runs them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EffectRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        // Started once for the whole class, so each test goes on from the state the previous one
        // left.
        GameDriver.start(null, null);
        GameDriver.newGame();
    }

    @Test
    public void a_knifeHitsTheFirstEnemyInItsRowAndIsUsedUp() throws Exception {
        Actor target = aim();
        int health = target.health;
        // Key 42 ('*') throws a knife, which appears as an effect of type 0.
        GameDriver.press(42);
        Effect knife = FightControlsTest.waitEffect(0);
        long end = System.currentTimeMillis() + 5000;
        while (!knife.parts[0].done && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // A knife flies for 30 ticks, so a part marked done at a lower age was stopped by a hit,
        // not by running out of life.
        assertTrue("the knife stops at the first enemy", knife.parts[0].age < knife.parts[0].life);
        assertTrue("and hurts it", target.health < health);
        // The effect only counts as finished a few ticks after its part is done.
        GameDriver.ticks(3);
        assertTrue("a used knife is finished", knife.finished);
    }

    @Test
    public void a_knifeKillScores() throws Exception {
        Actor p = GameCanvas.player;
        Actor target = aim();
        // One point of health left, so the knife kills.
        target.health = 1;
        int score = p.score;
        GameDriver.press(42);
        long end = System.currentTimeMillis() + 5000;
        while (target.health > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        GameDriver.ticks(1);
        // Animation 8 is the one a killed enemy plays.
        assertEquals("the enemy dies", 8, target.animIndex);
        assertEquals("the kill scores 100", score + 100, p.score);
    }

    /** Brings the hero into an enemy's row, facing it from 40 to 120 pixels away, and gives the enemy. */
    private static Actor aim() throws Exception {
        Actor p = GameCanvas.player;
        Actor[] actors = GameDriver.actors();
        Actor target = null;
        long end = System.currentTimeMillis() + 60000;
        while (target == null && System.currentTimeMillis() < end) {
            for (int i = 1; i < 3; i++) {
                int dx = actors[i].offsetX - p.offsetX;
                // An enemy counts when its row is within 6 pixels of the hero's, it is 40 to 120
                // pixels ahead in his facing, it is shown, and the hero stands (animation 0) ready
                // to throw.
                if (!actors[i].hidden && Math.abs(actors[i].offsetY - p.offsetY) < 6 && dx * p.facing > 40
                        && dx * p.facing < 120 && p.animIndex == 0) {
                    target = actors[i];
                }
            }
            if (target == null) {
                // Steers towards enemy 1 unless it is hidden, then towards enemy 2.
                Actor near = actors[1].hidden ? actors[2] : actors[1];
                int dy = near.offsetY - p.offsetY;
                if (Math.abs(dy) >= 6) {
                    // Rows are matched first, with short two-tick steps so the hero does not
                    // overshoot.
                    GameDriver.holdTicks(dy < 0 ? GameDriver.UP : GameDriver.DOWN, 2);
                } else if ((near.offsetX - p.offsetX) * p.facing < 0) {
                    // A single press towards the enemy turns the hero round to face it.
                    GameDriver.press(near.offsetX < p.offsetX ? GameDriver.LEFT : GameDriver.RIGHT);
                } else if (Math.abs(near.offsetX - p.offsetX) <= 40) {
                    // Closer than 40 pixels: walk three ticks away to get some distance.
                    GameDriver.holdTicks(near.offsetX < p.offsetX ? GameDriver.RIGHT : GameDriver.LEFT, 3);
                } else {
                    // In the right row and facing it but too far off: wait for the enemy to come
                    // nearer.
                    Thread.sleep(30);
                }
            }
        }
        assertNotNull("an enemy in the hero's row", target);
        return target;
    }

    @Test
    public void b_pickupLiesStillBlinksAndIsGone() throws Exception {
        // Fights on until some enemy drops a fresh pickup.
        GameDriver.fight(() -> FightControlsTest.pickup() != null, 120000);
        Effect drop = FightControlsTest.pickup();
        int x = drop.parts[0].x, y = drop.parts[0].y, age = drop.parts[0].age;
        GameDriver.ticks(10);
        // A pickup has no speed, so its position stays the same while it ages.
        assertEquals(x, drop.parts[0].x);
        assertEquals(y, drop.parts[0].y);
        assertTrue("it ages", drop.parts[0].age > age);
        // Watch one pixel of the pickup on the phone's screen: steady before age 250, blinking after.
        MutableImage screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] colour = new int[1];
        int[] pixel = new int[1];
        // The picture's bottom-right pixel is the colour to look for on the screen.
        drop.image.getRGB(colour, 0, 1, drop.width - 1, drop.height - 1, 1, 1);
        int[] steady = new int[2];
        int[] blinking = new int[2];
        long end = System.currentTimeMillis() + 60000;
        // Samples until the game removes the pickup from its effect list, or a minute passes.
        while (java.util.Arrays.asList((Effect[]) GameDriver.get("effects")).contains(drop)
                && System.currentTimeMillis() < end) {
            age = drop.parts[0].age;
            // The pixel's screen position is the pickup's field position plus the camera offset.
            screen.getRGB(pixel, 0, 1, x + (Integer) GameDriver.get("cameraX") + drop.width - 1,
                    y + (Integer) GameDriver.get("cameraY") + drop.height - 1, 1, 1);
            // 1 when the screen shows the pickup's colour there, 0 when not.
            int shown = pixel[0] == colour[0] ? 1 : 0;
            // Ages 250 to 252 are left out, so a sample taken just as blinking starts counts for
            // neither phase.
            if (age > 150 && age < 250) {
                steady[shown]++;
            } else if (age > 252) {
                blinking[shown]++;
            }
            Thread.sleep(7);
        }
        // Before age 250 it must be hidden in fewer than a fifth of the samples.
        assertTrue("shown before age 250", steady[0] * 5 < steady[1]);
        // After it, each of shown and hidden must exceed a third of the other, so both occur
        // often.
        assertTrue("blinking after", blinking[0] * 3 > blinking[1] && blinking[1] * 3 > blinking[0]);
        assertTrue("then it is gone", drop.finished);
        // It is removed one tick after its 300-tick life runs out.
        assertEquals(Effect.PICKUP_LIFE + 1, drop.parts[0].age);
    }

    @Test
    public void c_animationHoldsEachFrameAndWraps() throws Exception {
        Actor enemy = new Actor(1, 99);
        AnimData anim = new AnimData();
        // Animation frames are (frame id, hold) pairs, so frames[0][1] is the hold of the first
        // frame.
        anim.load(new DataInputStream(getClass().getResourceAsStream("/cpu0.dat")));
        enemy.animData = anim;
        enemy.setAnimation(0);
        int hold = anim.frames[0][1];
        assertTrue(hold > 0);
        // A frame stays for hold + 1 calls. With hold 2, calls 1 and 2 keep frame 0 and call 3
        // shows frame 1.
        for (int i = 0; i < hold; i++) {
            enemy.advanceFrame();
            assertEquals("the frame is held", 0, enemy.frameIndex);
        }
        enemy.advanceFrame();
        assertEquals("then the next one shows", 1, enemy.frameIndex);
        // The remaining frames take (frameCounts - 1) * (hold + 1) more calls. With 4 frames and
        // hold 2 that is 9 calls, ending back on frame 0. The count treats every frame as having
        // the first frame's hold.
        for (int i = 0; i < (anim.frameCounts[0] - 1) * (hold + 1); i++) {
            assertFalse(enemy.animFinished);
            enemy.advanceFrame();
        }
        assertEquals("after the last frame it starts over", 0, enemy.frameIndex);
        assertTrue("and counts as finished", enemy.animFinished);
    }
}
