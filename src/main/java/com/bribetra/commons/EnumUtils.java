package com.bribetra.commons;

/**
 * Shared contracts of the enums that mirror native constants, and the lookup from a native int
 * back to its constant.
 */
public final class EnumUtils {

    private EnumUtils() {
    }

    /** An enum constant that stands for a native int value. */
    public interface IHasNativeValue {
        int getNativeValue();
    }

    /** An enum constant that can be compared with a native int value. */
    public interface IntComparable {
        boolean equalsInt(int id);
    }

    /** An enum constant that can be compared with a string. */
    public interface StringComparable {
        boolean equalsStr(String id);
    }

    /**
     * Gets the constant of the given enum whose native value is the given int.
     *
     * @return the matching constant, or null if none matches
     */
    public static <T extends Enum<T> & IntComparable> T get(Class<T> enumClass, int nativeValue) {
        // The scan runs in declaration order, so if two constants accept the same int, the first
        // declared wins.
        for (T constant : enumClass.getEnumConstants()) {
            if (constant.equalsInt(nativeValue)) {
                return constant;
            }
        }
        // An unknown native value is not an error here, so callers must handle null.
        return null;
    }
}
