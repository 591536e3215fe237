package com.jalrilia.ttdesk;

import java.util.Date;

/**
 * Value class for messages returned on file transfers and other operations.
 * If the result code is positive, we are successful and the message is just what we were doing
 * when we finished.
 * If the result code is 0, the message is just something to display in the status line.
 * If the result code is negative, the authorization failed or some error occurred.
 */
final class
CommResult
{
	// Message - just a simple status display, doesn't indicate success or failure of anything...
	static final int MESSAGE					=   0x0;

	// Failure codes...
	static final int FAILURE					=  -0x1;

	/**
	 * A failure code -n reads FAIL_MESSAGES[n] and a success code n reads SUCCESS_MESSAGES[n];
	 * both arrays must stay in code order.
	 */
	static final int PERMISSION_DENIED			=  -0x2;
	
	static final int NOT_UNDERSTOOD				=  -0x3;
	
	static final int IPHONE_CONN_FAILED			=  -0x4;
	
	static final int IPHONE_FAIL_RETRY			=  -0x5;

	/**
	 * This code has no array entry; use it only with a constructor that takes a message.
	 */
	static final int WARNING					=  -999;

	// Success codes...
	static final int TEST_SUCCESS				=   0x1;
	
	static final int REQUEST_RECEIVED			=   0x2;
	
	static final int JOIN_AUTHORIZED			=   0x3;
	
	static final int STARTING_UPLOAD			=   0x4;
	
	static final int UPLOAD_DONE				=   0x5;	
	
	static final int CLPR_RECEIVED				=   0x6;
	
	static final int IPHONE_SYNC_DONE			=   0x7;
	
	static final int IPHONE_DISCONNECT			=   0x8;
	
	static final int IPHONE_BONJOUR				=   0x9;

	static final int IPHONE_LOOKING				=   0xA;

	
	/**
	 * This code has no array entry; use it only with a constructor that takes a message.
	 */
	static final int CUSTOM_SUCCESS				=   999;	// when we actually succeed...
	

	// Message Text - make sure order matches order of codes above.
	private static final String FAIL_MESSAGES[]   =
	{	"",
		": Could not contact InerTrak ES at %.",
		": You do not have permission to use the InerTrak ES at %.",
		": The InerTrak ES did not understand the message.",
		"Could not connect to iPhone, please try again.",
		"Communication problem, disconnecting and trying again..."
	};

	private static final String SUCCESS_MESSAGES[ ]=
	{	"",
		": Successfully contacted InerTrak ES at %.",
		": InerTrak ES received your request to join.",
		": You already have permission to use that InerTrak ES.",
		": Uploading data to the InerTrak ES...",
		": Data upload is complete.",
		": % and % names received from InerTrak ES",
		"iPhone sync completed",
		"Disconnected",
		"Starting Bonjour...",
		"Waiting for iPhone..."
	};


	/////////////////////////////////////////////////////////
	//                   Member Variables
	//

	private int		resultCode;
	private String resultMsg;
	private Exception exp = null;
	

	/////////////////////////////////////////////////////////
	//                   Member Methods
	//

	/**
	 * Here just for completeness.  Can't fail...
	 */
	CommResult(String message)
	{	resultCode = MESSAGE;
		resultMsg = message;
	}
	
	/**
	 * Here to make it easy to process something with a custom code.
	 */
	CommResult(String message, int aResultCode)
	{	resultCode = aResultCode;
		resultMsg = message;
	}

	/**
	 * We keep the unique result code so that the caller knows what happened rather than just parsing out of a string.
	 * If the code is positive, then it's just a normal message.
	 * If the code is negative, then it's a failure message.
	 */
	CommResult(int aResultCode)
	{	exp = null;
		resultCode = aResultCode;
		// E.g. -4 reads index 4. A code outside either array throws
		// ArrayIndexOutOfBoundsException.
		if (resultCode < 0)
			resultMsg = FAIL_MESSAGES[Math.abs(resultCode)];
		else
			resultMsg = SUCCESS_MESSAGES[resultCode];
	}

	/**
	 * In some cases we have two parameters.  In general we have quite a few to deal with, so maybe if we
	 * have custom parm lists we'll have special CommResult objects that just contain the correct strings
	 * and their output.
	 */
	CommResult(int aResultCode, String parmOne, String parmTwo)
	{	this( aResultCode );
		// Now, we replace the % in the strings to add the specific very important data...
		int parmPos = resultMsg.indexOf( '%' );
		// The first % gets parmOne and the next gets parmTwo, e.g. "% and %" with "Client" and
		// "Project" gives "Client and Project". If parmOne itself holds a %, parmTwo replaces that
		// one.
		if (parmPos > -1)
		{
			resultMsg = resultMsg.substring( 0, parmPos) + parmOne + resultMsg.substring( parmPos+1 );
			parmPos = resultMsg.indexOf( '%' );
			if (parmPos > -1)
				resultMsg = resultMsg.substring( 0, parmPos) + parmTwo + resultMsg.substring( parmPos+1 );
		}
	}


	/**
	 * Report that an unexpected internal error has occurred.
	 * 
	 * @param exception		The exception that actually occurred
	 */
	CommResult(Exception exception)
	{
		// The exception must be non-null. Its stack trace is also printed to stderr.
		exp = exception; resultCode = FAILURE;
		resultMsg = "Internal Error: " + exp;
		exp.printStackTrace();
	}

	
	int getResultCode()
	{	return resultCode; }

	/**
	 * MESSAGE (0) is neither success nor failure. WARNING is negative, so it also counts as a
	 * failure.
	 */
	boolean isSuccessCode()
	{ return resultCode > 0; }
	
	boolean isWarningCode()
	{	return resultCode == WARNING; }
	
	boolean isFailureCode()
	{ return resultCode < 0; }
	
	/**
	 * The timestamp is taken when the message is read, not when the result was made.
	 */
	String getMessage()
	{ return TimeMgmt.dateToDateTimeSecsString(new Date()) + " " + resultMsg; }

	public String toString()
	{ return getMessage(); }
	
	Exception getException()
	{ return exp; }
}
