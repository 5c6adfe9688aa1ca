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
    static String[] enemyNames;
    static byte[][] enemySkillLists;
    static short[][] enemyStats;
    static int[] enemyMaxHp;
    /**
     * Hero base rows {level, maxHp, maxMp, attack, defense, initiative, critRate, dodgeRate, counterRate, thornRate, comboRate, lifeStealRate}.
     * The loading state builds the heroes before any resetGame, so the rows resetGame writes are
     * also the initial value.
     */
    static short[][] heroBaseStats = {
        {1, 100, 46, 22, 21, 60, 120, 400, 0, 0, 0, 0},
        {18, 100, 52, 26, 17, 70, 120, 400, 0, 0, 0, 0},
        {23, 100, 65, 13, 19, 50, 120, 400, 0, 0, 0, 0}
    };
    /** Hero names, by hero slot 0..2 (placeholders). */
    static String[] heroNames = {"主角", "同伴一", "同伴二"};
    /** Per-level growth of maxHp, maxMp, attack and defense, by hero slot. */
    static int[][] growth = {
        {20, 5, 3, 3},
        {20, 5, 3, 3},
        {20, 5, 3, 3}
    };
    /** Side-quest descriptions, one per entry of the quest list (placeholders: the quest names). */
    static String[] sideQuestText = {
        "拯救小鸡", "美容养颜", "罢工的小鸡", "窃听风云", "鸡与酒的交易", "柳暗花明", "笑断肠", "迷路的小杰",
        "将军令碎片一", "将军令碎片二", "将军令碎片三", "将军令碎片四", "将军令碎片五", "将军令碎片六",
        "感天动地", "战无不胜", "失落的神器"
    };
    /** Main-quest texts, read as mainQuestText[log id - 1] (placeholders). */
    static String[] mainQuestText = new String[50];
    static {
        for (int i = 0; i < mainQuestText.length; i++) {
            mainQuestText[i] = "主线任务" + (i + 1);
        }
    }
}
