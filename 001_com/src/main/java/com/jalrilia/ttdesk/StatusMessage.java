/*
 * Holds a status code and its display text. Negative codes are errors, positive codes are
 * successes, 0 is plain information and -999 marks a wrapped exception. The text either comes from
 * the caller or is looked up in one of the two message tables by the code's absolute value, and up
 * to two '%' placeholders are filled in order.
 */
package com.jalrilia.ttdesk;

import java.util.Date;

final class StatusMessage
{
  static final int INFO = 0;
  static final int CANNOT_CONTACT_SERVER = -1;
  static final int NO_PERMISSION = -2;
  static final int NOT_UNDERSTOOD = -3;
  static final int IPHONE_CONNECT_FAILED = -4;
  static final int COMMUNICATION_PROBLEM = -5;
  static final int EXCEPTION = -999;

  static final int SERVER_CONTACTED = 1;
  static final int JOIN_REQUEST_RECEIVED = 2;
  static final int ALREADY_PERMITTED = 3;
  static final int UPLOADING = 4;
  static final int UPLOAD_COMPLETE = 5;
  static final int NAMES_RECEIVED = 6;
  static final int IPHONE_SYNC_COMPLETE = 7;
  static final int DISCONNECTED = 8;
  static final int LOOKING_FOR_IPHONE = 9;
  static final int OTHER_SUCCESS = 999;

  /**
   * Indexed by -code, so entry 1 belongs to CANNOT_CONTACT_SERVER (-1) and entry 5 to
   * COMMUNICATION_PROBLEM (-5).
   */
  private static final String[] errorMessages =
  {
    "",
    ": Could not contact InerTrak ES at %.",
    ": You do not have permission to use the InerTrak ES at %.",
    ": The InerTrak ES did not understand the message.",
    "Could not connect to iPhone, please try again.",
    "Communication problem, disconnecting and trying again..."
  };

  /**
   * Indexed directly by code: entry 0 serves INFO and entries 1 to 9 serve the named success
   * codes; '%' marks substitution points.
   */
  private static final String[] successMessages =
  {
    "",
    ": Successfully contacted InerTrak ES at %.",
    ": InerTrak ES received your request to join.",
    ": You already have permission to use that InerTrak ES.",
    ": Uploading data to the InerTrak ES...",
    ": Data upload is complete.",
    ": % and % names received from InerTrak ES",
    "iPhone sync completed",
    "Disconnected",
    "Looking for iPhone..."
  };

  private int code;
  private String text;
  private Exception cause = null;


  StatusMessage( String s )
  {
    code = 0;
    text = s;
  }

  StatusMessage( String s, int value )
  {
    code = value;
    text = s;
  }

  StatusMessage( int value )
  {
    code = value;
    if ( code < 0 )
      text = errorMessages[ Math.abs( code ) ];
    else
      text = successMessages[ code ];
  }

  /**
   * Replaces the first '%' with s1, then searches the resulting text for the next '%' and replaces
   * it with s2. Any further '%' are left as they are. Example: NAMES_RECEIVED with "3" and "7"
   * gives text starting ": 3 and 7 names received".
   */
  StatusMessage( int value, String s1, String s2 )
  {
    this( value );

    int posns = text.indexOf('%');
    if (posns > -1)
    {
      text = text.substring(0, posns) + s1 +
          text.substring(posns + 1);
      int poss = text.indexOf('%');
      if (poss > -1)
      {
        text = text.substring(0, poss) + s2 +
            text.substring(poss + 1);
      }
    }
  }

  /**
   * Uses code EXCEPTION, so isError() and isException() are both true.
   */
  StatusMessage( Exception e )
  {
    cause = e;
    code = EXCEPTION;
    text = "Internal Error: "+ cause;
    cause.printStackTrace();
  }

  int getCode()
  {
    return code;
  }

  boolean isPositive()
  {
    return code > 0;
  }

  boolean isException()
  {
    return code == -999;
  }

  boolean isError()
  {
    return code < 0;
  }

  /**
   * The date and short time are taken when describe is called, not when the message was created.
   */
  String describe()
  {
    return DateTimeUtil.formatDateAndShortTime( new Date() ) + " " + text;
  }

  Exception getCause()
  {
    return cause;
  }
}
