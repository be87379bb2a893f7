package ixvodex.exceptions;

/**
 * Unchecked counterpart of IxvoDexException; constructor is package-private to ixvodex.exceptions.
 */
public class IxvoDexInternalError extends RuntimeException {
    IxvoDexInternalError(String msg) {
        super(msg);
    }
}
