package ixvodex;

/**
 * Result of getFlashImage, with public mutable fields; only package ixvodex constructs it.
 */
public class ImageResult {
    public byte[] elf;
    public RomSegment[] romSegments;

    ImageResult(byte[] elf, RomSegment[] romSegments) {
        this.elf = elf;
        this.romSegments = romSegments;
    }
}
