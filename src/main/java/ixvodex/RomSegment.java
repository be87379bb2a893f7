package ixvodex;

/**
 * Bytes in data belong at address addr; only package ixvodex constructs it.
 */
public class RomSegment {
    public long addr;
    public byte[] data;

    RomSegment(long addr, byte[] data) {
        this.addr = addr;
        this.data = data;
    }
}
