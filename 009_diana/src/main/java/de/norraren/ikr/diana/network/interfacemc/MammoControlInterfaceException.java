package de.norraren.ikr.diana.network.interfacemc;

/**
 * Eine Exception, die vom Interface geworfen wird, wenn irgendein Fehler auftritt.
 */
public class MammoControlInterfaceException extends Exception {

    /**
     * Create a new Exception initialized with message.
     *
     * @param message The message.
     */
    public MammoControlInterfaceException(final String message) {
        super(message);
    }
    
    /**
     * Create a new Exception initialized with a cause.
     *
     * @param t The cause.
     */
    public MammoControlInterfaceException(Throwable t) {
        // The message becomes the cause's toString. CacheBackend uses this to rethrow a backend's
        // exception, keeping it as the cause.
        super(t);
    }
    
        /**
     * Create a new Exception initialized with message and a cause.
     *
     * @param s The message.
     * @param t The cause.
     */
    public MammoControlInterfaceException(String s, Throwable t) {
        super(s, t);
    }
}
