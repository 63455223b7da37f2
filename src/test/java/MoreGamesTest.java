import org.junit.Test;

/** Job 6: the "more games" entry opens the portal address and quits. */
public class MoreGamesTest {

    @Test
    public void moreGamesOpensThePortalAndQuits() throws Exception {
        GameDriver.start(null, null);
        // This test has its own JVM start, since this entry quits the MIDlet.
        MenuTest.choose(2);
        ExitTest.assertQuitAfterOpening("http://portal.example/gamecms/go/jpgd");
    }
}
