/*
 * Declares the native entry point that builds a flash image from ELF bytes plus optional
 * bootloader and partition table, loading the native library first.
 */
package ixvodex;

import ixvodex.exceptions.IxvoDexException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class IxvoDex {
    static {
        try {
            NativeLibLoader.ensureLoaded();
        } catch (Exception e) {
            System.err.println("Caught error when loading native library");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Implemented in the native library that the static block loads before this can be called.
     */
    public native static ImageResult getFlashImage(@Nonnull byte[] elf, @Nullable byte[] bootloader, @Nullable byte[] partitionTable) throws IxvoDexException;
}
