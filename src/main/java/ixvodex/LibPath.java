/*
 * Holds a bundled native library's resource path, plus the name prefix and suffix used for its
 * temporary copy.
 */
package ixvodex;

class LibPath {
    public String pathInJar;
    public String libName;
    public String extension;

    public LibPath(String pathInJar, String libName, String extension) {
        this.pathInJar = pathInJar;
        this.libName = libName;
        this.extension = extension;
    }

    @Override
    public String toString() {
        return pathInJar;
    }
}
