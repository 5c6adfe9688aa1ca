/**
 * Holds one item's data: display text, byte codes for effect, target and category, a stat kind and
 * value, a price and an icon index. The constructor only stores the GameMain it is given, and
 * every other field starts at its Java default.
 */
public final class Item {
    GameMain resources;
    public static final byte ITEM_0 = 0;
    public static final byte ITEM_1 = 1;
    public static final byte ITEM_2 = 2;
    public static final byte ITEM_3 = 3;
    public static final byte ITEM_4 = 4;
    public static final byte ITEM_5 = 5;
    public static final byte ITEM_6 = 6;
    public static final byte ITEM_7 = 7;
    public static final byte ITEM_8 = 8;
    public static final byte ITEM_9 = 9;
    public static final byte ITEM_10 = 0x0A;
    public static final byte ITEM_11 = 0x0B;
    String displayName;
    String description;
    byte effectType;
    byte targetType;
    byte category;
    short statKind;
    short statValue;
    short price;
    byte iconIndex;

    public Item(GameMain resources) {
        this.resources = resources;
    }
}
