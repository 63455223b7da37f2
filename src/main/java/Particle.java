/**
 * A script variable: declared by command '?', set by ':' and read by name in conditions and
 * command arguments.
 */
public final class Particle {
    /**
     * Conditions and arguments look the variable up by this name.
     */
    String name;
    int value;
}
