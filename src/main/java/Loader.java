import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * A resource pack: a folder on the class path whose plain files are its entries. Entry names
 * start with '/', so "/spr.spr" of pack "/m.pak" is the resource "/m.pak/spr.spr".
 */
public final class Loader {

    /**
     * The pack path is joined directly to entry names, which carry their own leading '/'.
     */
    private final String pack;

    public Loader(String pack) {
        this.pack = pack;
    }

    /**
     * 0 when the pack holds the entry, -1 when it does not.
     */
    public int findIndex(String name) {
        // This only checks that the entry exists. The stream is closed again at once.
        InputStream in = getClass().getResourceAsStream(pack + name);
        if (in == null) {
            return -1;
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        return 0;
    }

    /**
     * The entry's bytes, or null when the pack lacks it.
     */
    public byte[] loadBytes(String name) {
        InputStream in = getClass().getResourceAsStream(pack + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Copies in 1024-byte chunks until read reports the end of the stream with -1.
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            // A read error gives null, the same as a missing entry, so callers cannot tell the two
            // apart.
            return null;
        }
    }

    /**
     * The entry as UTF-8 text, or null when the pack lacks it.
     */
    public String loadText(String name) {
        byte[] data = loadBytes(name);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding if UTF-8 is not supported.
            return new String(data);
        }
    }

    /**
     * Every entry is read whole and its stream closed at once, so the pack holds nothing open.
     */
    public void close() {
    }
}
