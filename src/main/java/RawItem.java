/**
 * One record of raw.dat (a crafting material), filled by GameMain.loadRawItems.
 */
public final class RawItem {
    GameMain resources;
    String name;
    String description;
    short price;
    byte category;

    public RawItem(GameMain resources) {
        this.resources = resources;
    }
}
