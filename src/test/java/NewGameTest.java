/*
 * Starts a game, chooses the new game entry and follows it through the story's first speech to
 * stage 1, then checks what the loaded stage holds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: a new game tells the story, then loads stage 1 and starts the fight. */
public class NewGameTest {

    @Test
    public void storyThenStageOneLoads() throws Exception {
        GameDriver.start(null, null);
        MenuTest.choose(0);
        assertEquals(105, GameDriver.state());
        // lineCount starts equal to the page's length and falls by one with each select, so the
        // speech is revealed line by line.
        String[] page = (String[]) GameDriver.get("currentText");
        assertTrue("the first speech is wrapped to the screen", page.length > 1);
        assertEquals(page.length, GameDriver.get("lineCount"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals("select shows the next line", page.length - 1, GameDriver.get("lineCount"));
        // dialogueIndex is a byte field, hence the cast to Byte; select is pressed until the index
        // leaves 0, the first speaker.
        while ((Byte) GameDriver.get("dialogueIndex") == 0) {
            GameDriver.press(GameDriver.SELECT);
        }
        assertNotSame("the next speaker's words", page, GameDriver.get("currentText"));
        // Right soft skips the rest of the story; the game passes through state 9 and then reaches
        // the fight's state 6, with a long timeout for loading.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(9, 3000);
        GameDriver.waitState(6, 30000);
        assertEquals("area 0", 0, GameCanvas.scriptVars[2].value);
        assertEquals("the hero and six enemies", 7, GameDriver.spriteCount());
        Actor[] actors = GameDriver.actors();
        assertSame(GameCanvas.player, actors[0]);
        int awake = 0;
        // Actors 1 to 6 must all be kind 1, and exactly two of them are active at the start.
        for (int i = 1; i < 7; i++) {
            assertEquals(1, actors[i].kind);
            awake += actors[i].active ? 1 : 0;
        }
        assertEquals("the first wave", 2, awake);
        assertEquals(48, GameDriver.get("mapCols"));
        assertNotNull("map image", GameDriver.get("mapImage"));
        assertEquals("HUD heads", 4, ((Object[]) GameDriver.get("headImages")).length);
        assertEquals("scenery", 2, ((Number) GameDriver.get("decalSerial")).intValue());
        assertEquals("full health", GameCanvas.player.maxHealth, GameCanvas.player.health);
    }
}
