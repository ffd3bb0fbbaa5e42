/*
 * Unchecked exception type offering the three usual RuntimeException constructors: none, a
 * message, and a message with a cause.
 */
package com.evrovan.qudu.share.core;

public class PlatformRegistryException extends RuntimeException {
    
    private static final long serialVersionUID = -4804063261915043174L;

    public PlatformRegistryException() {
        super();
    }
    
    public PlatformRegistryException(String message) {
        super(message);
    }
    
    public PlatformRegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
