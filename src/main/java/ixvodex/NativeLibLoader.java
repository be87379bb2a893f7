/*
 * Copies the platform's native library out of the jar into a temporary file and loads it with
 * System.load, all during class initialization. getLibPath picks the resource by OS name and
 * architecture, and loadInTempFile writes it to disk. Any failure is wrapped in a
 * RuntimeException. ensureLoaded lets other classes trigger this initialization.
 */
package ixvodex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class NativeLibLoader {
    private final static boolean loaded;

    static {
        loadNativeLibrary();
        loaded = true;
    }

    private static void loadNativeLibrary() {
        LibPath libPath = getLibPath();
        try {
            File tempFile = loadInTempFile(libPath);
            System.load(tempFile.getAbsolutePath());
        } catch (Exception e) {
            throw new RuntimeException("Failed to load native library: " + libPath, e);
        }
    }

    public static void ensureLoaded() {
        // Calling this forces class initialization, and a failed load throws there, so this check
        // passes whenever it is reached.
        if (!loaded) {
            throw new IllegalStateException("Native library not loaded");
        }
    }

    // Copies the bundled library out of the jar so System.load can read it from disk
    private static File loadInTempFile(LibPath lib) throws IOException {
        InputStream in = NativeLibLoader.class.getResourceAsStream(lib.pathInJar);
        // The random name begins with libName and ends with extension, e.g. libespimg123.so, so
        // the OS loader sees the suffix it expects.
        File tempFile = File.createTempFile(lib.libName, lib.extension);
        // Removed only when the JVM exits normally.
        tempFile.deleteOnExit();
        OutputStream out = new FileOutputStream(tempFile);
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
        in.close();
        out.close();
        return tempFile;
    }

    private static LibPath getLibPath() {
        String osName = System.getProperty("os.name").toLowerCase();
        String osArch = System.getProperty("os.arch").toLowerCase();
        String libName;
        String nativesPath = "/natives/";

        String libExt;
        if (osName.contains("win")) {
            nativesPath += "windows-x64/";
            libName = "ixvodex";
            libExt = ".dll";
        } else if (osName.contains("mac")) {
            // Only macOS consults os.arch: aarch64 selects the ARM build, anything else uses x64.
            nativesPath += osArch.contains("aarch64") ? "macos-aarch64/" : "macos-x64/";
            libName = "libespimg";
            libExt = ".dylib";
        } else if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix")) {
            nativesPath += "linux-x64/";
            libName = "libespimg";
            libExt = ".so";
        } else {
            throw new UnsupportedOperationException("Unsupported operating system: " + osName);
        }
        // e.g. Linux yields /natives/linux-x64/libespimg.so.
        return new LibPath(nativesPath + libName + libExt, libName, libExt);
    }
}
