/*
 * Starts a new game and walks right until area 2 loads, and checks that it loaded because the hero
 * reached the exit: he is still alive, and the waves of area 0 were not all beaten. The hero must
 * also be carried into the new area.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: walking onto a map exit loads the next area too. */
public class ExitWalkTest {

    @Test
    public void walkingOntoTheExitLoadsTheNextArea() throws Exception {
        GameDriver.start(null, null);
        GameDriver.newGame();
        // A copy of area 0's actor array, kept for checking after the switch.
        Actor[] area0 = GameDriver.actors().clone();
        GameDriver.walkRight(() -> GameCanvas.scriptVars[2].value == 2, 60000);
        assertTrue("not by dying", GameCanvas.player.health > 0);
        // Actors 5 and 6 are area 0's waves, so if either still shows, the area was not cleared.
        assertFalse("the waves were not all beaten", area0[5].hidden && area0[6].hidden);
        GameDriver.waitState(6, 30000);
        assertEquals("the player came along", GameCanvas.player, GameDriver.actors()[0]);
    }
}
