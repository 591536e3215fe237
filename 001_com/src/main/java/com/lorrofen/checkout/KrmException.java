package com.lorrofen.checkout;

 /**
  * <p>Title: KrmException</p>
  * <p>Description: Exception mechanism for the KRM tool kit</p>
  */
 public class KrmException extends Exception {

    /**
     * Zero means no code; getMessage appends only codes above zero, so both zero and negative
     * codes stay out of the text.
     */
    private final int errorCode;
    /**
     * Kept here rather than passed to super, which leaves Throwable's cause unset; read the root
     * cause through getInnerException.
     */
    private Exception innerException;

    /**
     * KrmException constructor -
     *
     * @param message a <code>String</code> message to be associated with this exception
     */
    public KrmException (String message) {
       super (message);

       errorCode = 0;
       innerException = null;
    }  // end KrmException( String )


    /**
     * KrmException constructor -
     *
     * @param message a <code>String</code> message to be associated with this exception
     * @param innerException a <code>Exception</code> containing details of the root cause
     */
    public KrmException (String message, Exception innerException) {
       super (message);

       errorCode = 0;
       this.innerException = innerException;
    }  // end KrmException( String, Exception )


    /**
     * KrmException constructor -
     *
     * @param message a <code>String</code> message to be associated with this exception
     * @param errorCode an <code>int</code> value indicating what specific error occurred
     */
    public KrmException (String message, int errorCode ) {
       super (message);

       this.errorCode = errorCode;
       innerException = null;
    }  // end KrmException( String, int )


    /**
     * KrmException constructor -
     *
     * @param message a <code>String</code> message to be associated with this exception
     * @param innerException a <code>Exception</code> containing details of the root cause
     * @param errorCode an <code>int</code> value indicating what specific error occurred
     */
    public KrmException (String message, Exception innerException, int errorCode ) {
       super (message);

       this.errorCode = errorCode;
       this.innerException = innerException;
    }  // end KrmException( String, Exception, int )


    /**
     * getMessage - return any message assigned to this <code>Exception</code>
     *
     * @overrides java.lang.Exception#getMessage
     * @return a <code>String</code> containing a detailed error message
     */
    public String getMessage()
    {
        // With message "Load failed", code 7 and an inner message "timeout", this yields "Load
        // failed errorCode=7 [timeout]". A null message followed by a suffix renders as the text
        // null.
        String message = super.getMessage();
        if ( errorCode > 0 )
        {
           message += " errorCode=" + errorCode;
        }  // end if

        if ( innerException != null )
        {
           message += " [" + innerException.getMessage() + "]";
        }  // end if

        return message;
    }  // end getMessage( void )


    /**
     * getInnerException - return details of the exception that caused this exception
     *
     * @return an <code>Exception</code>
     */
    public Exception getInnerException()
    {
        return innerException;
    }  // end getInnerException( void )


    /**
     * getErrorCode - return any error code assigned to this <code>Exception</code>
     *
     * @return an <code>int</code> error code for this exception
     */
    public int getErrorCode()
    {
        return errorCode;
    }  // end getErrorCode( void )
 }  // end class KrmException
