/*
 * A checked exception that carries only a message string.
 */
package com.jalrilia.ttdesk;

class
TemplateError extends Exception {
    
    TemplateError(final String msg) {
        super(msg);
    }
}
