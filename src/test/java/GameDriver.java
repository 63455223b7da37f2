import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the real ARPGMIDlet the way org.microemu.app.Headless does, in this JVM, and plays it by
 * pressing keys on the current canvas. One start per JVM: the game keeps its state in statics.
 */
final class GameDriver {
    /**
     * Key codes as the canvas receives them. Directions and soft keys are negative codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Set once by start from the current displayable. Every get reads this instance.
     */
    static GameCanvas canvas;
    /** What the emulator was asked to show, e.g. the URL of platformRequest. */
    static final List<String> messages = new ArrayList<String>();

    /**
     * Starts the MIDlet with Headless's arguments and --usesystemclassloader --resizableDevice 240
     * 320, in three steps so that the record stores can be filled before the MIDlet starts. The stores
     * "HiScore" and "level" start empty, or hold the given record when it is not null.
     */
    static void start(byte[] hiScore, byte[] level) throws Exception {
        // Collects the text of every emulator message. Anyone who reads messages must lock it the
        // same way.
        Message.addListener(new MessageListener() {
            public void showMessage(int type, String title, String text, Throwable t) {
                synchronized (messages) {
                    messages.add(text);
                }
            }
        });
        Headless headless = new Headless();
        // Headless keeps its Common in a private field. Calling initParams and initMIDlet apart
        // leaves room to seed the record stores in between.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(headless);
        List<String> args = new ArrayList<String>();
        String[] given = { "--rms", "memory", "--usesystemclassloader", "--resizableDevice", "240", "320", "ARPGMIDlet" };
        for (String a : given) {
            args.add(a);
        }
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        // Removes any store, so the MIDlet sees only what seed adds. The failure when a store is
        // absent is ignored.
        for (String store : new String[] { "HiScore", "level" }) {
            try {
                emulator.getRecordStoreManager().deleteRecordStore(store);
            } catch (Exception e) {
                // not there yet
            }
        }
        seed(emulator, "HiScore", hiScore);
        seed(emulator, "level", level);
        // The MIDlet starts only now, so its start reads the seeded records.
        emulator.initMIDlet(true);
        long end = System.currentTimeMillis() + 10000;
        // Polls up to 10 s for the instance and its current displayable. The cast expects that
        // first displayable to be the GameCanvas.
        while (canvas == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet shows no canvas");
            }
            Thread.sleep(20);
            if (ARPGMIDlet.instance != null) {
                canvas = (GameCanvas) Display.getDisplay(ARPGMIDlet.instance).getCurrent();
            }
        }
        // start returns only once the game is in state 2, the main menu.
        waitState(2, 10000);
    }

    /**
     * A null record leaves the store absent, as it was just deleted.
     */
    private static void seed(Common emulator, String name, byte[] record) throws Exception {
        if (record != null) {
            RecordStore rs = emulator.getRecordStoreManager().openRecordStore(name, true);
            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
        }
    }

    /** The "HiScore" record: five scores, then the three letters of each row. */
    static byte[] hiScoreRecord(int[] scores, int[][] letters) throws Exception {
        // Each value is a 4-byte big-endian int: five scores, then the letters column by column.
        // Five scores and 3×5 letters make 20 ints, or 80 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int s : scores) {
            out.writeInt(s);
        }
        for (int[] column : letters) {
            for (int l : column) {
                out.writeInt(l);
            }
        }
        return bytes.toByteArray();
    }

    static byte[] readStore(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            // The record added last. A store seeded with one record holds only ID 1.
            return rs.getRecord(rs.getNextRecordID() - 1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Presses a key, waits until the game loop has taken it and acted on it, and lets it go. */
    static void press(int key) throws Exception {
        // Keys are ignored while a stage loads or the screen flashes. Pressing too early would
        // lose the key.
        keysTaken();
        canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 3000;
        // The game loop clears keyPending when it takes the key. One more tick lets it act before
        // the release.
        while ((Boolean) get("keyPending") && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        ticks(1);
        canvas.keyReleased(key);
        // Gives the loop time to see the release before a following press.
        Thread.sleep(30);
    }

    /** Holds a key down for the given number of game ticks. */
    static void holdTicks(int key, int n) throws Exception {
        keysTaken();
        canvas.keyPressed(key);
        ticks(n);
        canvas.keyReleased(key);
        Thread.sleep(30);
    }

    /** Holds a key down for the given time. */
    static void hold(int key, long ms) throws Exception {
        keysTaken();
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
        Thread.sleep(30);
    }

    /** Waits while the game ignores keys: a stage loading or the flash after a special attack. */
    static void keysTaken() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Gives up silently after 10 s. A press that follows may then be lost.
        while ((GameCanvas.screenFlash || (Boolean) get("transitioning")) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    static int state() throws Exception {
        return ((Number) get("gameState")).intValue();
    }

    static void waitState(int wanted, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", waited for " + wanted);
            }
            Thread.sleep(10);
        }
    }

    /** Waits a number of game ticks. */
    static void ticks(int n) throws Exception {
        int start = (Integer) get("globalTick");
        // The deadline grows with n: ticks(16) waits at most 6.2 s. The loop also ends if
        // globalTick drops below start, as it does when the menu restarts its counter.
        long end = System.currentTimeMillis() + 3000 + 200 * n;
        while ((Integer) get("globalTick") - start < n && (Integer) get("globalTick") >= start
                && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /**
     * Reads a private field of GameCanvas. For a static field the instance is ignored.
     */
    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static Actor[] actors() throws Exception {
        return (Actor[]) get("actors");
    }

    static int spriteCount() throws Exception {
        return (Integer) get("spriteCount");
    }

    /** From the main menu: a new game, the story skipped, until the fight of stage 1 starts. */
    static void newGame() throws Exception {
        // Entry 0 starts a new game and shows the story, state 105. RIGHT_SOFT skips the story,
        // and loading may take up to 30 s until the fight, state 6.
        MenuTest.choose(0);
        waitState(105, 3000);
        press(RIGHT_SOFT);
        waitState(6, 30000);
    }

    /** Runs right (a double tap, then held; again after each interruption) until the condition holds. */
    static void walkRight(Until until, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!until.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("walk did not arrive: state " + state());
            }
            // State 8 is a dialogue, which select pages through.
            if (state() == 8) {
                press(SELECT);
            } else if (state() == 6) {
                // Two presses make the double tap that starts the run, then the key is held.
                press(RIGHT);
                press(RIGHT);
                hold(RIGHT, 1000);
            } else {
                Thread.sleep(20);
            }
        }
    }

    interface Until {
        boolean done() throws Exception;
    }

    /**
     * Plays the fight until the condition holds: walks to the row of the nearest living enemy,
     * turns to it, closes in with a jump attack and attacks; pages through a dialogue that opens.
     */
    static void fight(Until until, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!until.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("fight did not end: state " + state());
            }
            if (state() == 8) {
                press(SELECT);
                continue;
            }
            Actor p = GameCanvas.player;
            Actor target = null;
            Actor[] actors = actors();
            // Starts from 1, since actors[0] is the player. Only slots below spriteCount are
            // searched.
            for (int i = 1; p != null && i < spriteCount(); i++) {
                Actor a = actors[i];
                if (a != null && a.active && !a.hidden && a.health > 0 && (target == null
                        || distance(a, p) < distance(target, p))) {
                    target = a;
                }
            }
            // Keys are given only in state 6 and while the hero's animIndex is 0, 2, 15 or 16.
            // Otherwise the driver waits 40 ms and looks again.
            if (state() != 6 || target == null || p.animIndex != 0 && p.animIndex != 2
                    && p.animIndex != 15 && p.animIndex != 16) {
                Thread.sleep(40);
                continue;
            }
            // Compares the feet, offsetY + height, so sprites of different heights count as one
            // row within 3 px.
            int dy = target.offsetY + target.height - p.offsetY - p.height;
            int dx = target.offsetX - p.offsetX;
            if (dy > 3) {
                holdTicks(DOWN, 3);
            } else if (dy < -3) {
                holdTicks(UP, 3);
            } else if (dx * p.facing < 0) {
                press(dx < 0 ? LEFT : RIGHT);
            } else if (Math.abs(dx) > 90) {
                hold(dx < 0 ? LEFT : RIGHT, 200);
            } else if (Math.abs(dx) > 40) {
                // 49 and 51 are Canvas.KEY_NUM1 and KEY_NUM3, pressed toward the side of dx.
                press(dx < 0 ? 49 : 51);
            } else {
                press(SELECT);
            }
        }
    }

    private static int distance(Actor a, Actor p) {
        // Row distance counts twice. An enemy 30 px away on the same row scores 30; one on a row
        // 20 px off scores 30 + 40 = 70.
        return Math.abs(a.offsetX - p.offsetX) + 2 * Math.abs(a.offsetY + a.height - p.offsetY - p.height);
    }
}
