package com.app.print;

public class PrintPreviewException extends RuntimeException {

    /**
     * Creates a new exception with the given detail message.
     */
    public PrintPreviewException(String s) {
        super(s);
    }

}
