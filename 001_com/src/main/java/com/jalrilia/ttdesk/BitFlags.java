package com.jalrilia.ttdesk;

/**
 * Simple class to aid in the testing of bit flags set into an integer value.
 */
class BitFlags {
    private int bits;
    
    BitFlags() {
        bits = 0;
    }
    
    BitFlags(int bits) {
        this.bits = bits;
    }
    
    /**
     * Flags are only ever OR-ed in. No single flag can be removed, so clear() is the only way to
     * reset.
     */
    void addFlags(int flags) {
        bits |= flags;
    }
    
    void clear() {
        bits = 0;
    }
    
    boolean hasFlag(int flag) {
        // true if any of the bits in flag is set
        return (bits & flag) != 0;
    }
    
    boolean isAnySet() {
    	return bits != 0;
    }
    
    int getBits() {
        return bits;
    }
    
    public String toString() {
        return String.valueOf(bits);
    }
}
