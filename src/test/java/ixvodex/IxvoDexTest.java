/*
 * Builds a small Xtensa ELF in memory, then checks the flash addresses of bootloader, partition
 * table and app, the app image's header, segment layout, checksum and SHA-256 digest, and that
 * malformed ELF input raises IxvoDexException.
 */
package ixvodex;

import ixvodex.exceptions.IxvoDexException;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;

import static org.junit.Assert.*;

public class IxvoDexTest {
    /** An Xtensa ELF with 6 bytes for DROM 0x3F400100 and 4 bytes for RAM 0x3FFB0000. */
    private static byte[] elf() {
        ByteBuffer b = ByteBuffer.allocate(126).order(ByteOrder.LITTLE_ENDIAN);
        // Ident bytes 7 to 15 stay zero, so header fields start at 16.
        b.put(new byte[]{0x7f, 'E', 'L', 'F', 1, 1, 1}).position(16);
        b.putShort((short) 2).putShort((short) 94).putInt(1).putInt(0x40080000).putInt(52).putInt(0).putInt(0);
        b.putShort((short) 52).putShort((short) 32).putShort((short) 2).position(52);
        // Program headers follow the 52-byte ELF header, so segment data starts at 52 + 2 × 32 =
        // 116.
        b.putInt(1).putInt(116).putInt(0x3F400100).putInt(0x3F400100).putInt(6).putInt(6).putInt(4).putInt(4);
        b.putInt(1).putInt(122).putInt(0x3FFB0000).putInt(0x3FFB0000).putInt(4).putInt(4).putInt(6).putInt(4);
        return b.put(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}).array();
    }

    @Test
    public void buildsFlashImage() throws Exception {
        byte[] elf = elf(), boot = {1, 2, 3}, table = new byte[96];
        ByteBuffer t = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN);
        // Each 32-byte entry starts 0xAA 0x50; the second, of type 0, supplies the app address
        // 0x20000.
        t.put(new byte[]{(byte) 0xAA, 0x50, 1, 2}).putInt(0x9000).position(32);
        t.put(new byte[]{(byte) 0xAA, 0x50, 0, 0}).putInt(0x20000);
        ImageResult r = IxvoDex.getFlashImage(elf, boot, table);
        assertSame(elf, r.elf);
        assertEquals(3, r.romSegments.length);
        assertEquals(0x1000, r.romSegments[0].addr);
        assertArrayEquals(boot, r.romSegments[0].data);
        assertEquals(0x8000, r.romSegments[1].addr);
        assertArrayEquals(table, r.romSegments[1].data);
        assertEquals(0x20000, r.romSegments[2].addr);

        ByteBuffer img = ByteBuffer.wrap(r.romSegments[2].data).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals((byte) 0xE9, img.get(0));
        assertEquals(3, img.get(1));
        assertEquals(0x40080000, img.getInt(4));
        // Padding segment, then the DROM data at an offset equal to its address modulo 0x10000
        assertEquals(0, img.getInt(24));
        // Header 24 + padding header 8 + 216 padding bytes reach 0xF8, so the DROM header ends at
        // 0x100, matching 0x3F400100 modulo 0x10000.
        assertEquals(0x100 - 40, img.getInt(28));
        assertEquals(0x3F400100, img.getInt(0xF8));
        // Six DROM bytes are padded to eight.
        assertEquals(8, img.getInt(0xFC));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 0, 0}, Arrays.copyOfRange(img.array(), 0x100, 0x108));
        assertEquals(0x3FFB0000, img.getInt(0x108));
        // n excludes the 32-byte digest; the checksum XORs 0xEF with every data byte, zero padding
        // adding nothing.
        int n = img.capacity() - 32, sum = 0xEF;
        for (int i = 1; i <= 10; i++) sum ^= i;
        assertEquals(0, n % 16);
        assertEquals((byte) sum, img.get(n - 1));
        byte[] sha = MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(img.array(), n));
        assertArrayEquals(sha, Arrays.copyOfRange(img.array(), n, n + 32));

        // Without a table the app goes to 0x10000.
        RomSegment[] alone = IxvoDex.getFlashImage(elf, null, null).romSegments;
        assertEquals(1, alone.length);
        assertEquals(0x10000, alone[0].addr);
    }

    @Test
    public void refusesBadInput() {
        assertThrows(IxvoDexException.class, () -> IxvoDex.getFlashImage(new byte[64], null, null));
        // One byte short, the RAM segment runs past the end.
        assertThrows(IxvoDexException.class, () -> IxvoDex.getFlashImage(Arrays.copyOf(elf(), 125), null, null));
    }
}
