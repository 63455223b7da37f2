/*
 * Checks the exit path from the menu: state 81 asks for confirmation and right soft goes back to
 * the menu. Select moves on to state 82, and select there must end the MIDlet, open the expected
 * address and store the score table. The closing checks are a shared helper that other tests can
 * call.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6: exit asks first, then shows the portal page, which opens the address and quits. */
public class ExitTest {

    @Test
    public void exitConfirmsThenOpensThePortalAndQuits() throws Exception {
        GameDriver.start(null, null);
        // Menu entry 7 is exit, and choosing it asks for confirmation first.
        MenuTest.choose(7);
        assertEquals(81, GameDriver.state());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("right soft goes back", 2, GameDriver.state());
        MenuTest.choose(7);
        // Select confirms this time.
        GameDriver.press(GameDriver.SELECT);
        assertEquals(82, GameDriver.state());
        GameDriver.press(GameDriver.SELECT);
        assertQuitAfterOpening("http://portal.example/gamecms/go/jpgd");
    }

    static void assertQuitAfterOpening(String url) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds until the emulator no longer runs this MIDlet.
        while (MIDletBridge.getCurrentMIDlet() == ARPGMIDlet.instance && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotSame("the MIDlet has ended", ARPGMIDlet.instance, MIDletBridge.getCurrentMIDlet());
        // Both waits share the same five-second deadline.
        while (GameDriver.messages.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Reads the collected messages while holding the list's own lock.
        synchronized (GameDriver.messages) {
            assertTrue(GameDriver.messages.toString(), GameDriver.messages.toString().contains(url));
        }
        // Quitting stores the score table too.
        assertNotNull("the score table was stored", GameDriver.readStore("HiScore"));
    }
}
