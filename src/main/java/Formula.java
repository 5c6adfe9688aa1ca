/**
 * One record of formula.dat (a crafting recipe), filled by GameMain.loadFormulas.
 */
public final class Formula {
    GameMain resources;
    String name;
    byte type;
    /** {material id, count} pairs; null when the file holds NULL. */
    byte[] ingredients;
    byte resultItem;
    byte resultCount;
    byte level;

    public Formula(GameMain resources) {
        this.resources = resources;
    }
}
