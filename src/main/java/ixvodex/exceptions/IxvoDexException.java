package ixvodex.exceptions;

/**
 * Checked exception declared by getFlashImage; constructor is package-private to
 * ixvodex.exceptions.
 */
public class IxvoDexException extends Exception {
    IxvoDexException(String msg) {
        super(msg);
    }
}
