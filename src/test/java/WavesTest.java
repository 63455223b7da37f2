/*
 * Starts a new game and fights stage 1's first area. It checks that the enemies asleep at the
 * start wake once the first two fall, and that clearing the area walks the hero to the exit and
 * loads area 2 with the boss.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: enemies fight and die, later waves wake, and the cleared area leads to the next. */
public class WavesTest {

    @Test
    public void wavesWakeAndTheClearedAreaLeadsOn() throws Exception {
        GameDriver.start(null, null);
        GameDriver.newGame();
        // The array is the canvas's own, read by reflection, so the first fight's condition sees
        // actors 1 and 2 become hidden.
        Actor[] actors = GameDriver.actors();
        assertFalse(actors[3].active || actors[4].active || actors[5].active || actors[6].active);
        GameDriver.fight(() -> actors[1].hidden && actors[2].hidden, 120000);
        assertTrue("the second wave wakes", actors[3].active && actors[4].active);
        GameDriver.fight(() -> GameDriver.state() != 6, 180000);
        assertEquals("the area is cleared", 4, GameDriver.state());
        int x = GameCanvas.player.offsetX;
        GameDriver.waitState(42, 30000);
        // offsetX divided by 16 must reach 42, and offsetX must be larger than it was when the
        // area was cleared.
        assertTrue("the hero walked to the exit", GameCanvas.player.offsetX / 16 >= 42 && GameCanvas.player.offsetX > x);
        GameDriver.waitState(6, 30000);
        assertEquals("area 2", 2, GameCanvas.scriptVars[2].value);
        assertEquals("with the boss", 7, GameDriver.actors()[1].kind);
    }
}
