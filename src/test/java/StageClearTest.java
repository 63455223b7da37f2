/*
 * Plays stage 1 from a new game to its end and on into stage 2. Along the way it checks the boss's
 * talk, the slowed finish, the result bonus and the save in the record store "level".
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: the boss of stage 1 talks, falls, the results and the save prompt lead to stage 2. */
public class StageClearTest {

    @Test
    public void bossResultsSaveAndStageTwo() throws Exception {
        GameDriver.start(null, null);
        GameDriver.newGame();
        // The walk ends when the area variable scriptVars[2] reaches 2; waiting for state 8 then
        // catches the boss's talk.
        GameDriver.walkRight(() -> GameCanvas.scriptVars[2].value == 2, 60000);
        GameDriver.waitState(8, 30000);
        assertEquals("the boss speaks", 7, GameDriver.actors()[1].kind);
        String[] first = (String[]) GameDriver.get("currentText");
        while (GameDriver.state() == 8) {
            GameDriver.press(GameDriver.SELECT);
        }
        assertEquals("select pages to the end of the talk", 6, GameDriver.state());
        assertNotSame(first, GameDriver.get("currentText"));
        GameDriver.fight(() -> GameDriver.state() == 30, 120000);
        assertEquals("the scene slows down", 300, GameDriver.get("frameDelay"));
        GameDriver.waitState(106, 30000);
        GameDriver.ticks(2);
        int bonus = (Integer) GameDriver.get("pendingScore");
        // The bonus must be at least health*1000/maxHealth; for example, 60 of 100 health requires
        // at least 600.
        assertTrue("life bonus", bonus >= GameCanvas.player.health * 1000 / GameCanvas.player.maxHealth);
        int score = GameCanvas.player.score;
        GameDriver.press(GameDriver.SELECT);
        assertEquals("the save prompt", 88, GameDriver.state());
        GameDriver.press(GameDriver.SELECT);
        // readStore returns the newest record of "level"; its byte 4 is 1 for stage 2, and readInt
        // must give the old score plus the bonus.
        byte[] saved = GameDriver.readStore("level");
        assertEquals("stage 2 is saved", 1, saved[4]);
        assertEquals("with the score and the bonus", score + bonus, GameCanvas.readInt(saved));
        GameDriver.waitState(6, 30000);
        assertEquals("stage 2, area 6", 6, GameCanvas.scriptVars[2].value);
        assertEquals(8, GameDriver.actors()[1].kind);
        // The score carries over into stage 2 with the bonus already added.
        assertEquals(score + bonus, GameCanvas.player.score);
    }
}
