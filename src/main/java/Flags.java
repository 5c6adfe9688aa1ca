/**
 * The story's script variables: the flags the save keeps, the saved NPC positions, and the
 * control switch that scripts take while a cutscene runs.
 */
public final class Flags {
    /** The 300 story flags. */
    static byte[] values = new byte[300];
    /** Saved NPC positions: [scriptVar][x, y, facing]. */
    static short[][] positions = new short[10][3];
    /** True while the player has control (no cutscene running). */
    static boolean controlEnabled = true;
    /** The event being run, -1 for none. */
    static int activeEvent = -1;
}
