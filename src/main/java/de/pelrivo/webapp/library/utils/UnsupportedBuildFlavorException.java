/*
 * A checked exception that carries the name of a rejected build flavor next to an optional message
 * and cause. Each of the four constructors mirrors one of Exception's constructors and also stores
 * the flavor, which getUnsupportedBuildFlavor returns.
 */
package de.pelrivo.webapp.library.utils;

public class UnsupportedBuildFlavorException extends Exception {
    private String unsupportedBuildFlavor = null;
    /**
     * Leaves the message and cause null.
     */
    public UnsupportedBuildFlavorException(String unsupportedBuildFlavor) {
        this.unsupportedBuildFlavor = unsupportedBuildFlavor;
    }

    public UnsupportedBuildFlavorException(String message, String unsupportedBuildFlavor) {
        super(message);
        this.unsupportedBuildFlavor = unsupportedBuildFlavor;
    }

    public UnsupportedBuildFlavorException(String message, Throwable cause, String unsupportedBuildFlavor) {
        super(message, cause);
        this.unsupportedBuildFlavor = unsupportedBuildFlavor;
    }

    public UnsupportedBuildFlavorException(Throwable cause, String unsupportedBuildFlavor) {
        super(cause);
        this.unsupportedBuildFlavor = unsupportedBuildFlavor;
    }
    public String getUnsupportedBuildFlavor() {
        return this.unsupportedBuildFlavor;
    }
}
