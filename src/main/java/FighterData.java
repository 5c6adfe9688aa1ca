/**
 * The game's static data tables: sprite and effect animation data (GameMain.loadSprites),
 * the enemy table (GameMain.loadFighters) and the heroes' base rows (GameMain.resetGame).
 */
public final class FighterData {
    /** Sprite sets s0..s45: 4-byte clips, 5-byte frame parts, 7-byte motion rows per slot. */
    static byte[][][] spriteClips;
    static byte[][][] spriteFrames;
    static byte[][][][] spriteMotions;
    /** adjust0..3.bin: per-frame offsets of the battle sprites. */
    static byte[][][] adjustData;
    /** Effect sets e0..e37, same layout as the sprite sets. */
    static byte[][][] effectClips;
    static byte[][][] effectFrames;
    static byte[][][][] effectMotions;
    /** Enemy table from fighter.dat. */
    static String[] names;
    static byte[][] skillLists;
    static short[][] stats;
    static int[] exps;
    /** Hero base rows {level, maxHp, maxMp, attack, defense, tier, w, h, evade, agility, luck, resist}. */
    static short[][] spawnTable;
    /** Hero names, by hero slot 0..2. */
    static String[] heroNames;
    /** Per-level growth of maxHp, maxMp, attack and defense, by hero slot. */
    static int[][] growth;
    /** Side-quest descriptions and main-quest texts shown on the quest screen. */
    static String[] itemText;
    static String[] groupText;
}
