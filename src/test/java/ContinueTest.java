import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14, and job 10 in stage 2: continue loads the saved stage and score; its boss leads on. */
public class ContinueTest {

    @Test
    public void continueLoadsStageTwoWhoseBossLeadsToStageThree() throws Exception {
        GameDriver.start(null, level(1234, 1));
        GameDriver.ticks(16);
        // Down moves from new game to continue, which is offered only when a level record exists.
        GameDriver.press(GameDriver.DOWN);
        assertEquals("continue is offered", 1, GameDriver.get("menuSelection"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(6, 30000);
        // Script variable 2 holds the area: stage 2 starts in area 6, and stage 3 starts in area
        // 9.
        assertEquals("stage 2", 6, GameCanvas.scriptVars[2].value);
        assertEquals("with the saved score", 1234, GameCanvas.player.score);
        GameDriver.waitState(8, 30000);
        assertEquals("its boss speaks", 8, GameDriver.actors()[1].kind);
        GameDriver.fight(() -> GameDriver.state() == 30, 120000);
        GameDriver.waitState(106, 30000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(88, 3000);
        GameDriver.press(GameDriver.SELECT);
        // Byte 4 counts stages from 0, so 2 means stage 3.
        assertEquals("stage 3 is saved", 2, GameDriver.readStore("level")[4]);
        GameDriver.waitState(6, 30000);
        assertEquals("stage 3", 9, GameCanvas.scriptVars[2].value);
    }

    /** The "level" record: the score, then the stage to go on with. */
    static byte[] level(int score, int stage) {
        // The score is stored big-endian in bytes 0 to 3. For example, 1234 is stored as 0x00,
        // 0x00, 0x04, 0xD2.
        return new byte[] { (byte) (score >> 24), (byte) (score >> 16), (byte) (score >> 8), (byte) score,
                (byte) stage };
    }
}
