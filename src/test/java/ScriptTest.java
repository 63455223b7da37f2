/*
 * Loads small scripts from the /t pack through the canvas's private loadScript and lets the
 * running game loop interpret them. The tests then read the variables each script left in the
 * static scriptVars. run first clears those variables and varCount, so each test sees only its own
 * script's declarations. It then waits until scriptState reaches 5, which the test treats as the
 * script's end.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script interpreter's rules that the stage scripts rest on, run by the game's own loop. */
public class ScriptTest {

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start(null, null);
    }

    @Test
    public void variablesConditionsLabelsAssignmentAndStop() throws Exception {
        // The expected numbers depend on the contents of /waves.s in the /t pack, so any change to
        // that script changes them.
        run(new Loader("/t"), "/waves.s");
        assertEquals("x: declared 10, then +4 on each of six rounds; the line after '>' never ran", 34, value("x"));
        assertEquals("the label loop ran until n>6", 7, value("n"));
        assertEquals("the n<3 block ran twice", 2, value("area"));
        assertEquals("the n>2 block ran four times", 14, value("drop"));
        assertEquals("'>' clears the script", 0, GameDriver.get("scriptLineCount"));
    }

    @Test
    public void anOperandHoldingMinusOneIsAVariableAndArgumentsMayHaveSpaces() throws Exception {
        run(new Loader("/t"), "/neg.s");
        assertEquals("a = a - 1", -1, value("a"));
        assertEquals("'?b, 7' declared b, then b = a + 1", 0, value("b"));
    }

    @Test
    public void scriptMissingFromThePackIsReadFromTheCachePack() throws Exception {
        // cacheLoader is a static and is not reset, so tests that run later in this JVM also read
        // /co as the cache pack.
        GameCanvas.cacheLoader = new Loader("/co");
        // The negative index shows /var.s is not in /t, so its variables can only come from /co.
        assertTrue(new Loader("/t").findIndex("/var.s") < 0);
        run(new Loader("/t"), "/var.s");
        assertEquals("var.s of /co declared the area variable", 0, value("area"));
        // run gives scriptVars four slots, and var.s fills all of them.
        assertEquals(4, GameDriver.get("varCount"));
    }

    /** Loads the script the way the game does and waits until the game loop has run it out. */
    private static void run(Loader pack, String name) throws Exception {
        // A fresh four-slot array and a varCount of 0 remove the variables of any script run
        // before.
        GameCanvas.scriptVars = new Particle[4];
        Field count = GameCanvas.class.getDeclaredField("varCount");
        count.setAccessible(true);
        count.set(null, 0);
        // loadScript is private, so reflection reaches it; it must return true, and after that the
        // game loop runs the script on its own thread.
        Method load = GameCanvas.class.getDeclaredMethod("loadScript", Loader.class, String.class);
        load.setAccessible(true);
        assertTrue((Boolean) load.invoke(GameDriver.canvas, pack, name));
        long end = System.currentTimeMillis() + 10000;
        while ((Integer) GameDriver.get("scriptState") != 5 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("the script ran to its end", 5, GameDriver.get("scriptState"));
    }

    /**
     * Looks a variable up by name in scriptVars and skips empty slots; a missing name fails the
     * test instead of returning a default.
     */
    private static int value(String name) {
        for (Particle p : GameCanvas.scriptVars) {
            if (p != null && p.name.equals(name)) {
                return p.value;
            }
        }
        throw new AssertionError("no variable " + name);
    }
}
