import org.junit.Test;

public class ScratchTest {
    @Test
    public void play() throws Exception {
        GameDriver.start(null, ContinueTest.level(0, 2));
        GameDriver.ticks(16);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(8, 30000);
        Thread tr = new Thread(() -> { try { while (true) { Thread.sleep(1000); Actor p = GameCanvas.player; StringBuilder sb = new StringBuilder("T" + GameDriver.get("globalTick") + " p" + p.offsetX + "," + p.offsetY + " a" + p.animIndex + " f" + p.facing + " hp" + p.baseWidth + " st" + GameDriver.state() + " |");
            Actor[] as = GameDriver.actors(); for (int i = 1; i < GameDriver.spriteCount(); i++) { Actor a = as[i]; sb.append(" " + i + "k" + a.kind + ":" + a.offsetX + "," + a.offsetY + " a" + a.animIndex + " hp" + a.baseWidth + (a.active ? "" : "z") + (a.hidden ? "H" : "")); }
            System.out.println(sb); } } catch (Exception e) {} });
        tr.setDaemon(true); tr.start();
        GameDriver.fight(() -> GameDriver.state() == 30, 60000);
    }
}
