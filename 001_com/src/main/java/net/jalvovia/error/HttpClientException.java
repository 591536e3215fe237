/*
 * A checked exception that carries only a detail message.
 */
package net.jalvovia.error;

public class HttpClientException extends Exception {

    public HttpClientException(String message) {
        super(message);
    }

}
