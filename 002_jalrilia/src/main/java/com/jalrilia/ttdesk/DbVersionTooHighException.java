package com.jalrilia.ttdesk;

/**
* Database version is too high.
*/
class DbVersionTooHighException extends Exception {
  /**
   * A checked exception; the message is passed on to Exception.
   */
  DbVersionTooHighException (String message) {
    super (message);
  }
}
