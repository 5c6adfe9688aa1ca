/**
 * Holds one equipment record: name, kind, required level, attack, critical and dodge bonuses each
 * paired with a range, price, icon and group, plus byte type codes; only the resources link is set
 * at creation.
 */
public final class Equipment {
    GameMain resources;
    String name;
    byte kind;
    byte requiredLevel;
    /**
     * The shown tests add atkBonus plus the bag row's roll byte to attack for a weapon, and to
     * defence for a kind 4 armour.
     */
    short atkBonus;
    short atkRange;
    short critBonus;
    short critRange;
    short dodgeBonus;
    short dodgeRange;
    short price;
    byte iconIndex;
    byte group;
    /**
     * TYPE_0 to TYPE_9 take the values 0 to 9 in order.
     */
    public static final byte TYPE_0 = 0;
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_5 = 5;
    public static final byte TYPE_6 = 6;
    public static final byte TYPE_7 = 7;
    public static final byte TYPE_8 = 8;
    public static final byte TYPE_9 = 9;
    /**
     * TYPE_10 to TYPE_22 restart at 1, so TYPE_10 equals TYPE_1 and TYPE_18 equals TYPE_9. Values
     * from the two runs can't be told apart once stored in one field.
     */
    public static final byte TYPE_10 = 1;
    public static final byte TYPE_11 = 2;
    public static final byte TYPE_12 = 3;
    public static final byte TYPE_13 = 4;
    public static final byte TYPE_14 = 5;
    public static final byte TYPE_15 = 6;
    public static final byte TYPE_16 = 7;
    public static final byte TYPE_17 = 8;
    public static final byte TYPE_18 = 9;
    public static final byte TYPE_19 = 10;
    public static final byte TYPE_20 = 11;
    public static final byte TYPE_21 = 12;
    public static final byte TYPE_22 = 13;

    /**
     * All other fields keep their Java defaults (null or 0) until assigned.
     */
    public Equipment(GameMain resources) {
        this.resources = resources;
    }
}
