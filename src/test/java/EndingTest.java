/*
 * Continues from a saved stage 2 into the last boss, beats it, and follows the results and the
 * scrolling ending text to the score table. There the final score must be first, with a name
 * waiting to be entered.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the last boss leads through the results to the ending text and the score table. */
public class EndingTest {

    @Test
    public void lastBossEndingAndScoreTable() throws Exception {
        // The saved "level" record names stage 2, with score 0.
        GameDriver.start(GameDriver.hiScoreRecord(new int[] { 50, 40, 30, 20, 10 }, new int[3][5]),
                ContinueTest.level(0, 2));
        // Waits for the menu, then moves down to continue and selects it.
        GameDriver.ticks(16);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(8, 30000);
        assertEquals("the last boss", 9, GameDriver.actors()[1].kind);
        GameDriver.fight(() -> GameDriver.state() == 30, 120000);
        GameDriver.waitState(106, 30000);
        GameDriver.press(GameDriver.SELECT);
        // Select on the results goes straight to the ending text, state 109.
        assertEquals("the ending", 109, GameDriver.state());
        int y = (Integer) GameDriver.get("scrollY");
        Thread.sleep(500);
        // scrollY shrinks as the text moves up the screen.
        assertTrue("the text scrolls up", (Integer) GameDriver.get("scrollY") < y);
        int score = GameCanvas.player.score;
        // Right soft leaves the ending for the score table.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("the score table", 40, GameDriver.state());
        assertTrue("with name entry", (Boolean) GameDriver.get("enteringName"));
        assertEquals("for the final score", score, ((int[]) GameDriver.get("hiScores"))[0]);
    }
}
