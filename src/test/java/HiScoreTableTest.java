import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: the score table saved in the record store "HiScore" is read at the start. */
public class HiScoreTableTest {

    @Test
    public void savedTableIsReadAtStartAndListed() throws Exception {
        int[] scores = { 900, 800, 700, 600, 50 };
        // Three columns of five, one letter per row. They are read back as
        // hiScoreNames[column][row].
        int[][] letters = { { 0, 1, 2, 3, 4 }, { 25, 24, 23, 22, 21 }, { 7, 8, 9, 10, 11 } };
        GameDriver.start(GameDriver.hiScoreRecord(scores, letters), null);
        assertArrayEquals(scores, (int[]) GameDriver.get("hiScores"));
        int[][] names = (int[][]) GameDriver.get("hiScoreNames");
        for (int column = 0; column < 3; column++) {
            assertArrayEquals(letters[column], names[column]);
        }
        // Entry 5 lists the table, state 40.
        MenuTest.choose(5);
        assertEquals(40, GameDriver.state());
    }
}
