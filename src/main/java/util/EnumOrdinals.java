/*
 * Gives an enum constant's ordinal, or -1 for null.
 */
package util;

public final class EnumOrdinals {

    private EnumOrdinals() {
    }

    public static int ordinal(Enum<?> value) {
        return value == null ? -1 : value.ordinal();
    }
}
