// Stand-in for the Java Web Start JNLP API (no registry serves javax.jnlp).
package javax.jnlp;

public class UnavailableServiceException extends Exception {
    public UnavailableServiceException(String message) {
        super(message);
    }
}
