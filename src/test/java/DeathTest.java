/*
 * Drives a new game until the hero scores, then drops his health so the next hit kills him. It
 * follows the states through the mission-failed screen to the score table, types a name with the
 * cursor keys and checks the stored "HiScore" record byte by byte.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Jobs 12 and 13: death ends the mission, and a score that ranks gets a name in the table. */
public class DeathTest {

    @Test
    public void deathLeadsToNameEntryAndTheSavedTable() throws Exception {
        int[][] names = new int[3][5];
        // The stored table holds five scores, 50 down to 10, and names whose letter codes are all
        // 0.
        GameDriver.start(GameDriver.hiScoreRecord(new int[] { 50, 40, 30, 20, 10 }, names), null);
        GameDriver.newGame();
        Actor p = GameCanvas.player;
        GameDriver.fight(() -> p.score > 0, 60000);
        // With one point left, the next enemy hit ends the mission.
        p.health = 1;
        GameDriver.waitState(13, 60000);
        assertEquals("mission failed", 14, p.animIndex);
        GameDriver.waitState(42, 10000);
        GameDriver.waitState(40, 10000);
        assertTrue("the score ranks", (Boolean) GameDriver.get("enteringName"));
        assertEquals("first place", 0, GameDriver.get("cursorRow"));
        int score = ((int[]) GameDriver.get("hiScores"))[0];
        assertTrue(score > 50);
        // Right soft does nothing while the name is still being typed.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("no saving before the name is in", 40, GameDriver.state());
        // Two steps right from A give C, the first letter.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.SELECT);
        // The cursor starts again at A for each letter, so one step left wraps round to Z.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.SELECT);
        assertFalse("three letters end the entry", (Boolean) GameDriver.get("enteringName"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("right soft saves and goes to the menu", 2, GameDriver.state());
        // The record is read as five int scores, then the letter codes grouped by letter position
        // with one int per row. From the first name's C, skipping four ints lands on its Z, and
        // four more on its A.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameDriver.readStore("HiScore")));
        assertEquals(score, in.readInt());
        assertEquals("the others move down", 50, in.readInt());
        in.skipBytes(12);
        assertEquals("C", 2, in.readInt());
        in.skipBytes(16);
        assertEquals("Z", 25, in.readInt());
        in.skipBytes(16);
        assertEquals("A", 0, in.readInt());
    }
}
