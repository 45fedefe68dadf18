/*
 * Tests a mask's bits: isSet(0b100, 0b110) is false because one bit is missing, and a zero mask
 * always counts as set.
 */
package com.ralnetia.lib;

/**
 * Bit mask helpers for the flags in {@link com.ralnetia.lib.flags.Flags}.
 */
public final class Bits {
    private Bits() {
    }

    /**
     * Returns true when every bit of flag is set in flags.
     */
    public static boolean isSet(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
