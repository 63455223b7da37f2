/*
 * Checks the main menu and the screens it opens, all in one game that is started once. It presses
 * keys through GameDriver and reads private canvas fields by reflection. The tests run in name
 * order. Each one ends back on the main menu in state 2, so the next test starts from there.
 * choose is the shared helper, and other test classes call it too: it waits out the menu's first
 * ticks, moves the cursor down to an entry and selects it.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 to 5: the start, the main menu and the screens it opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        // No records are seeded, so the score table and the saved stage keep their defaults, which
        // job1 then checks.
        GameDriver.start(null, null);
    }

    @Test
    public void job1StartShowsTheMenuAndRunsTheLoop() throws Exception {
        assertEquals(2, GameDriver.state());
        assertNotNull("title", GameDriver.get("titleImage"));
        assertEquals(8, ((Object[]) GameDriver.get("menuIcons")).length);
        // globalTick must grow during a plain 300 ms sleep, which shows the game loop runs on its
        // own thread and not through the test's presses.
        int tick = (Integer) GameDriver.get("globalTick");
        Thread.sleep(300);
        assertTrue("the game thread runs", (Integer) GameDriver.get("globalTick") > tick);
        assertArrayEquals("default score table", new int[] { 500, 400, 300, 200, 100 },
                (int[]) GameDriver.get("hiScores"));
        assertEquals("no saved stage", 0, GameDriver.get("savedStage"));
    }

    @Test
    public void job2MenuMovesWrapsAndSkipsContinue() throws Exception {
        // This opens the high score table; the select after it returns to the menu, which restarts
        // its tick count, so the count reads under 10 right away.
        choose(5);
        GameDriver.press(GameDriver.SELECT);
        assertTrue("the menu starts over", (Integer) GameDriver.get("globalTick") < 10);
        GameDriver.press(GameDriver.SELECT);
        // The second select comes too soon after the restart to act, so the state stays at 2;
        // waiting 16 ticks, as choose also does, makes select work again.
        assertEquals("select is ignored for the first ticks", 2, GameDriver.state());
        GameDriver.ticks(16);
        // From entry 0 one down lands on 2, and five more give 7, the last entry; the next down
        // wraps to 0 and up from 0 wraps back to 7.
        GameDriver.press(GameDriver.DOWN);
        assertEquals("continue is skipped without a saved stage", 2, GameDriver.get("menuSelection"));
        for (int i = 0; i < 5; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(7, GameDriver.get("menuSelection"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals("wraps to the first entry", 0, GameDriver.get("menuSelection"));
        GameDriver.press(GameDriver.UP);
        assertEquals(7, GameDriver.get("menuSelection"));
        // Down takes the cursor from 7 to 0, and two ups take it 0 to 7 to 6; select there opens
        // state 44.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals(6, GameDriver.get("menuSelection"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals("select opens about", 44, GameDriver.state());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(2, GameDriver.state());
    }

    @Test
    public void job3HelpAndAboutScrollAndReturn() throws Exception {
        // Entry 3 opens state 3 and entry 6 opens state 44; both use currentText, scrollY and
        // right soft to return, so one loop covers both.
        for (int entry : new int[] { 3, 6 }) {
            choose(entry);
            assertEquals(entry == 3 ? 3 : 44, GameDriver.state());
            String[] text = (String[]) GameDriver.get("currentText");
            assertTrue(text.length > 1);
            // Each scroll check compares with the value read before that hold, so only the
            // direction matters, not the speed.
            int top = (Integer) GameDriver.get("scrollY");
            GameDriver.hold(GameDriver.DOWN, 300);
            int down = (Integer) GameDriver.get("scrollY");
            assertTrue("down scrolls the text up", down < top);
            GameDriver.hold(GameDriver.UP, 300);
            assertTrue("up scrolls it back", (Integer) GameDriver.get("scrollY") > down);
            GameDriver.press(GameDriver.RIGHT_SOFT);
            assertEquals(2, GameDriver.state());
        }
    }

    @Test
    public void job4SoundTogglesTheMusic() throws Exception {
        choose(4);
        assertEquals(103, GameDriver.state());
        // No earlier test in this class switches the sound on, so musicMode starts at 0, and the
        // second select returns it to 0.
        assertEquals(0, GameCanvas.musicMode);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(1, GameCanvas.musicMode);
        Player player = (Player) GameDriver.get("bgmPlayer");
        assertNotNull("a MIDI player on /0.mid", player);
        assertEquals("audio/midi", player.getContentType());
        GameDriver.press(GameDriver.SELECT);
        assertEquals(0, GameCanvas.musicMode);
        // The test detects switching off because the field no longer holds the same player object.
        assertNotSame("switching off closes the playing player", player, GameDriver.get("bgmPlayer"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(2, GameDriver.state());
    }

    @Test
    public void job5HighScoresListAndReturn() throws Exception {
        choose(5);
        assertEquals(40, GameDriver.state());
        // Opened from the menu, the table is only listed: enteringName is false.
        assertFalse((Boolean) GameDriver.get("enteringName"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(2, GameDriver.state());
        // Select leaves the table just as right soft does.
        choose(5);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(2, GameDriver.state());
    }

    /** Moves the menu cursor to the entry and selects it. */
    static void choose(int entry) throws Exception {
        // Waits 16 ticks first so the menu takes keys after a start or a return. Only down is
        // pressed; because the cursor wraps, any entry the cursor can reach is found from any
        // starting entry.
        GameDriver.ticks(16);
        while ((Integer) GameDriver.get("menuSelection") != entry) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.SELECT);
    }
}
