/*
 * A checked exception that carries only a message and no cause.
 */
package com.jalrilia.ttdesk;

class AppException extends Exception {

	AppException(String message) {
		super(message);
	}

}
