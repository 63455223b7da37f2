import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 15 and 16: the menu of the fight, and the pause when the canvas is hidden. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        // GameDriver allows one start per JVM, so both record stores start empty and every test
        // here runs in this single game.
        GameDriver.start(null, null);
        GameDriver.newGame();
    }

    @Test
    public void a_job15MenuSoundHelpAndResume() throws Exception {
        // Left soft opens the menu from the running fight; state 11 and four icons tell it apart
        // from the main menu, which MenuTest counts at eight.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(11, GameDriver.state());
        assertEquals(4, ((Object[]) GameDriver.get("menuIcons")).length);
        // One down from entry 0 reaches the sound entry, and two selects switch musicMode to 1 and
        // back to 0, so the test leaves the music off.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertEquals("sound on", 1, GameCanvas.musicMode);
        GameDriver.press(GameDriver.SELECT);
        assertEquals("sound off", 0, GameCanvas.musicMode);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertEquals("help", 104, GameDriver.state());
        // The test compares scrollY with the value read before the hold, so it does not depend on
        // how fast the help scrolls.
        int top = (Integer) GameDriver.get("scrollY");
        GameDriver.hold(GameDriver.DOWN, 300);
        assertTrue("the help scrolls", (Integer) GameDriver.get("scrollY") < top);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(11, GameDriver.state());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertEquals("back to the main menu?", 107, GameDriver.state());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(11, GameDriver.state());
        GameDriver.press(GameDriver.DOWN);
        // Three downs took the cursor from 0 to 3, the last entry; the fourth wraps it to 0, the
        // resume entry.
        assertEquals("wraps to the first entry", 0, GameDriver.get("menuSelection"));
        // The tick is read just before resuming; it must be larger two ticks later, which shows
        // the game loop advances the fight again.
        int tick = (Integer) GameDriver.get("globalTick");
        GameDriver.press(GameDriver.SELECT);
        assertEquals("resume", 6, GameDriver.state());
        GameDriver.ticks(2);
        assertTrue("the fight goes on", (Integer) GameDriver.get("globalTick") > tick);
    }

    @Test
    public void b_job16HiddenCanvasPausesUntilRightSoft() throws Exception {
        // Setting another Displayable hides the canvas; the game must reach state 110 within five
        // seconds and keep 6 in afterState as the state to go back to.
        Display display = Display.getDisplay(ARPGMIDlet.instance);
        display.setCurrent(new Form("call"));
        GameDriver.waitState(110, 5000);
        assertEquals(6, ((Number) GameDriver.get("afterState")).intValue());
        display.setCurrent(GameDriver.canvas);
        // Showing the canvas again does not resume the fight by itself; after 300 ms the state is
        // still 110.
        Thread.sleep(300);
        assertEquals("still paused", 110, GameDriver.state());
        // musicMode is set to 1 so that resuming has to start bgmPlayer, and it is set back to 0
        // so the next test runs without music.
        GameCanvas.musicMode = 1;
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(6, GameDriver.state());
        assertNotNull("the music starts again", GameDriver.get("bgmPlayer"));
        GameCanvas.musicMode = 0;
    }

    @Test
    public void c_job15MenuBackToTheMainMenu() throws Exception {
        GameDriver.press(GameDriver.LEFT_SOFT);
        // Up from entry 0 wraps to entry 3, which opens the question in state 107; the select that
        // follows confirms it.
        GameDriver.press(GameDriver.UP);
        assertEquals("wraps to the last entry", 3, GameDriver.get("menuSelection"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals(107, GameDriver.state());
        GameDriver.press(GameDriver.SELECT);
        assertEquals(2, GameDriver.state());
        // Confirming goes to state 2, the main menu, and sets the static player to null.
        assertNull("the stage is unloaded", GameCanvas.player);
        MenuTest.choose(0);
        // A new game from here reaches the story again in state 105, and after two ticks its
        // picture is loaded at 240 by 240.
        GameDriver.waitState(105, 3000);
        GameDriver.ticks(2);
        Image story = (Image) GameDriver.get("storyImage");
        assertEquals("the story picture again", 240, story.getWidth());
        assertEquals(240, story.getHeight());
    }
}
