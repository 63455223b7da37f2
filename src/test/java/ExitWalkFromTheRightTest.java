import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 9: the walk to the exit of a cleared area also sets out from right of the exit. */
public class ExitWalkFromTheRightTest {

    @Test
    public void theHeroWalksBackLeftToTheExit() throws Exception {
        GameDriver.start(null, null);
        GameDriver.newGame();
        // Area 0's walk ends in column 42; the map's own exit is column 45.
        long end = System.currentTimeMillis() + 60000;
        // Map columns are 16 pixels wide. The hero walks until he reaches column 43 or beyond.
        while (GameCanvas.player.offsetX / 16 < 43 && System.currentTimeMillis() < end) {
            GameDriver.holdTicks(GameDriver.RIGHT, 2);
        }
        int column = GameCanvas.player.offsetX / 16;
        assertTrue("the hero stands right of the walk's end", column > 42 && column < 45);
        Field state = GameCanvas.class.getDeclaredField("gameState");
        state.setAccessible(true);
        // Setting state 4 by reflection stands in for a cleared area, so the game walks the hero
        // back left to column 42 on its own.
        state.set(null, (byte) 4);
        GameDriver.waitState(42, 30000);
        assertEquals(42, GameCanvas.player.offsetX / 16);
        GameDriver.waitState(6, 30000);
        assertEquals("area 2", 2, GameCanvas.scriptVars[2].value);
    }
}
