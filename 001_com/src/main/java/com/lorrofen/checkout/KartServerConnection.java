package com.lorrofen.checkout;

import java.util.Vector;

import com.lorrofen.crypto.KagiEncryption;
import net.jalvovia.HttpClient;
import net.jalvovia.HttpProgressListener;
import net.jalvovia.error.XMLObject;

/**
 * This class is responsible for connection to the KART Server and sending
 * a KART message.
 */
final class KartServerConnection extends XMLObject implements HttpProgressListener
{
	// *** Constants ***
	
	static final int RESULT_NONE = 0;
	
	static final int RESULT_PARTIAL = 50;
	
	/**
	 * Result indicating the message was sent and the response was parsed.
	 */
	static final int RESULT_SUCCESS = 100;
	
	/**
	 * Result indicating the response values could not be parsed.
	 */
	static final int RESULT_PARSE_ERROR = -200;
	
	/**
	 * Result indicating there was no available instance to accept the KART request.
	 */
	static final int RESULT_NO_INSTANCE = -300;
	
	/**
	 * Result indicating the response from the KART Server was null.
	 */
	static final int RESULT_NULL_RESPONSE = -400;
	
	/**
	 * Result indicating there was a connection error.
	 */
	static final int RESULT_CONNECTION_ERROR = -500;
	
	/**
	 * Result indicating there was a timeout when waiting for a response from KART Server.
	 */
	static final int RESULT_TIMEOUT = -600;
	
	/**
	 * Result indicating there was an error with the URL for the request to KART Server.
	 */
	static final int RESULT_URL_ERROR = -700;
	
	static final int RESULT_UNEXPECTED_ERROR = -900;
	
	static final int RESULT_GENERIC_ERROR = -999;
	
	static final int RESULT_HEADER_LENGTH = 17;
	
	/** Markers indicating that there was no available instance of the KART Server. */
	private static final String[] noInstanceMarkers = new String[] {
		"no instance" + " available"
		};	

	/** Default message template used for an empty message. */	
	private static final String emptyMessageTemplate =
		"<kagiMessage" +
		" encryption=\"\""	+
		" lang=\"\""	+
		" messageType=\"\""	+
		" messageVersion=\"\""	+
		" sourceID=\"\""	+
		" sourceTransactionKey=\"\""	+
		" xmlns=\"http://www.lorrofen.com\">" +
		"</kagiMessage>";

	/**
	 * Interface used to delegate status change events to the caller.
	 */
	public interface StatusListener
	{
		/**
		 * This is called only with a non-empty string.
		 */
		void onStatus(String statusString);
	}	

	
	
	// *** Properties ***
	
	/** The KART Server URL. */
	private String serverUrl;
	
	/** Delegates status-change notification to the caller. */
	private StatusListener statusListener;
	
	/** Content received from the KART Server. */
	private String responseContent;
	
	/** The most recent Exception thrown by the KART connection logic. */
	private Exception exception;
	
	/** Message XML produced by insertContentXml(). */
	private String processedContent;
	

	// *** Result values parsed from the response content ***
	
	/** Result value parsed from the response content. */
	private String kartTransactionKey;
	
	/** Result value parsed from the response content. */
	private String transactionId;
	
	/** Result value parsed from the response content. */
	private String status;
	
	/** Result value parsed from the response content. */
	private String userMessage;
	
	/** Result value parsed from the response content. */
	private Boolean testOrder;
	

	
	// *** Constructors and Methods ***

	/**
	 * Create a new KARTServerConnection instance that will report its status changes to
	 * the given listener.
	 * 
	 * @param StatusListener statusListener the status listener 
	 * @param String serverUrl the KART Server URL
	 * @throws Exception
	 */	
	public KartServerConnection(StatusListener statusListener, String serverUrl) throws Exception
	{
		// Every instance starts from the template, with all attributes present but empty; the
		// setters then fill them in.
		super(emptyMessageTemplate);
		this.statusListener = statusListener;
		this.serverUrl = serverUrl;
	}
	
	/**
	 * Set the "lang" attribute of the XML message.
	 * 
	 * @param String lang the language code to set as the value of the attribute.
	 */
	public void setLang(String lang)
	{
		setAttribute("lang", lang);
	} 
	
	/**
	 * Set the "messageType" attribute of the XML document.
	 * 
	 * @param String messageType the type of the XML message.
	 */
	public void setMessageType(String messageType)
	{
		setAttribute("messageType", messageType);
	} 

	/**
	 * Set the "messageVersion" attribute of the XML message.
	 * 
	 * @param String messageVersion the version of the XML message.
	 */
	public void setMessageVersion(String messageVersion)
	{
		setAttribute("messageVersion", messageVersion);
	} 

	/**
	 * Set the "sourceID" attribute of the XML message.
	 * 
	 * @param String sourceID the source ID of the XML message.
	 */
	public void setSourceId(String sourceId)
	{
		setAttribute("sourceID", sourceId);
	} 

	/**
	 * Set the "sourceTransactionKey" attribute of the XML message.
	 * 
	 * @param String sourceTransactionKey the transaction key of the XML message.
	 */
	public void setSourceTransactionKey(String sourceTransactionKey)
	{
		setAttribute("sourceTransactionKey", sourceTransactionKey);
	} 

	/**
	 * Get the URL of the KART Server.
	 */
	public String getServerUrl()
	{
		return serverUrl;
	}
	
	/**
	 * Get the last Exception thrown by the KART connection-processing logic.
	 */	
	public Exception getException()
	{
		return exception;
	}
	
	/**
	 * Get the processed message sent to the KART Server.
	 */
	public String getProcessedContent()
	{
		return processedContent;
	}

	/**
	 * Get the content received from KART Server.
	 * 
	 * @return The content returned by KART Server.
	 */
	public String getResponseContent()
	{
		return responseContent;
	}
	
	/**
	 * Get the KART transaction key parsed from the response content.
	 */	
	public String getKartTransactionKey()
	{
		return kartTransactionKey;
	}
	
	/**
	 * Get the transaction ID parsed from the response content.
	 */
	public String getTransactionId()
	{
		return transactionId;
	}

	/**
	 * Get the status parsed from response content.
	 */
	public String getStatus()
	{
		return status;
	}

	/**
	 * Get the user message parsed from the response content.
	 */
	public String getUserMessage()
	{
		return userMessage;
	}

	/**
	 * Get the test-order flag parsed from the response content.
	 */
	public Boolean getTestOrder()
	{
		return testOrder;
	}

	/**
	 * Send a KART message to the KART Server.  The message content must be supplied, along
	 * with the server response timeout.
	 * 
	 * @param int timeoutMillis the timeout period
	 * @param String serviceDefinitionXml the message content XML
	 * @throws Exception
	 * @return RESULT_NO_INSTANCE Failed to connect to a valid KART Server instance.
	 * @return RESULT_NULL_RESPONSE Received a null response from the KART Server.
	 * @return RESULT_CONNECTION_ERROR Generic connection error during processing
	 * @return RESULT_TIMEOUT Connection timeout error during processing
	 * @return RESULT_URL_ERROR KART Server URL error
	 * @return RESULT_PARSE_ERROR The response values could not be parsed
	 * @return RESULT_SUCCESS Successfully sent a KART message and received a reply
	 */	
	public int sendMessage(int timeoutMillis, String serviceDefinitionXml) throws Exception
	{
		// This must run before sending, because it builds processedContent, the exact text posted.
		// Its exceptions are not caught here, so null or too-short content makes sendMessage throw
		// instead of returning a result code.
		insertContentXml(serviceDefinitionXml);		 	
		logMessage("\nServer URL: " + serverUrl + "\n");
		
		//
		// *** Send the request and get the response
		//
		HttpClient client = new HttpClient(timeoutMillis);
		client.setListener(this);
		// Only -1, -2 and -4 are treated as failures; any other status goes on to read the
		// response.
		int connectionStatus = client.sendRequest(serverUrl, processedContent);
		
		if (connectionStatus == -1)
		{
			logMessage("Connection status: TIMEOUT");
			return RESULT_TIMEOUT;
		}
		else if (connectionStatus == -2)
		{
			exception = client.getError();
			KrmLoader.logError("Connection status: URL_EXCEPTION: ", exception);
			return RESULT_URL_ERROR;
		}
		else if (connectionStatus == -4)
		{
			exception = client.getError();
			KrmLoader.logError("Connection status: CONNECTION_EXCEPTION: ", exception);
			return RESULT_CONNECTION_ERROR;
		}
		
		responseContent = client.getResponse();
			
		//
		// *** Handle empty response, or no instances available
		//
		if (responseContent == null)
		{
			logMessage("Connection status: Null Response Content");
			return RESULT_NULL_RESPONSE;
		}
		
		// The marker is matched against the raw response before hex decoding, so it is found only
		// in plain text and never inside the encoded body.
		if (hasNoInstanceMarker(responseContent))
		{
			KrmLoader.logDebug("Connection status: No Instance Available");
			return RESULT_NO_INSTANCE;						
		}		

		//
		// *** Parse the response XML
		//
		try
		{
			// Both decoding and parsing failures, including errors the server reports inside
			// kagiResponse, arrive here and become RESULT_PARSE_ERROR, with the cause kept in
			// exception.
			responseContent = decodeResponse(responseContent);			
			parseResponse();
		}
		catch (Exception e)
		{
			exception = e;
			KrmLoader.logError("Connection status: Could Not Parse Response Values: ", exception);
			return RESULT_PARSE_ERROR;
		}
		
		return RESULT_SUCCESS;
	}


	/**
	 * Strip away any leading "<?xml..." text in serviceDefinitionXml,
	 * and insert the hex-encoded XML as the content of this message.
	 * 
	 * @param String serviceDefinitionXml the message content XML
	 * @throws Exception
	 */
	private void insertContentXml(String serviceDefinitionXml) throws Exception
	{
		if (serviceDefinitionXml == null)
		{
			String errorMessage = "Null content supplied to method: KARTServerConnection.processMessage";
			logMessage(errorMessage);
			throw new IllegalArgumentException(errorMessage);
		}
		
		try
		{
			//
			// *** Get rid of <?xml... text ***
			// First, trim the text to remove leading whitespace
			//
			serviceDefinitionXml = serviceDefinitionXml.trim();		 	
			// The length is taken after trimming and is still valid as the substring end below,
			// because the string is not reassigned in between.
			final int serviceDefinitionLength = serviceDefinitionXml.length();

			// Requiring at least 6 characters keeps substring(0, 5) in range and rejects a bare
			// "<?xml".
			if (serviceDefinitionLength < 6)
			{
				throw new IllegalArgumentException(
					"Unreasonably short content supplied to method: KARTServerConnection.processMessage");
			}
			
			// Only a leading prolog is removed, up to its first ">": "<?xml
			// version=\"1.0\"?><order/>" becomes "<order/>".
			String beginText = serviceDefinitionXml.toLowerCase().substring(0, 5);
			if (beginText.equals("<?xml"))
			{
				// Find the first ">", and remove everything up to it.
				int beginTextEndIndex = serviceDefinitionXml.indexOf(">");
				
				if (beginTextEndIndex < 0)
				{
					throw new IllegalArgumentException(
						"Malformed content supplied to method: KARTServerConnection.processMessage");
				}
				
				serviceDefinitionXml = serviceDefinitionXml.substring(
					beginTextEndIndex + 1, serviceDefinitionLength);
			}

			// Hex-encode the content XML.
			String encodedXml = KagiEncryption.encodeHex(serviceDefinitionXml);
			
			removeAllChildren();
			setContent(encodedXml);
			
			// This snapshot is the body posted to the server and the value getProcessedContent
			// returns.
			processedContent = toXmlString();		
		}
		catch (Exception e)
		{
			// Every failure inside the try is wrapped in KrmException, including the short and
			// malformed checks; only the null check above reaches the caller as an
			// IllegalArgumentException.
			String message = new String(
				"Unable to insert content XML in call to method: KARTServerConnection.processMessage\n" +
				"Supplied Content:\n\n" + serviceDefinitionXml);
			KrmLoader.logError(message, e);
			throw new KrmException(message, e);
		}
		
		// Reset all response properties of this class
		responseContent = null;
		// This is reached only when insertion succeeded. A failed insertion throws first and
		// leaves the previous call's results readable.
		exception = null;
		kartTransactionKey = null;
		transactionId = null;
		status = null;
		testOrder = null;
		userMessage = null;
	}

	/**
	 * Determines if the response content contains one of the no-instance markers.
	 * 
	 * @return boolean true if the content contains a no-instance marker, otherwise
	 * false.
	 */
	private boolean hasNoInstanceMarker(String processedContent)
	{
		if (processedContent != null)
		{				
			for (int i = 0; i < noInstanceMarkers.length; i++)
			{																			
				// The parameter shadows the field of the same name and receives the raw server
				// response. Matching ignores case and the marker's surrounding whitespace.
				if (processedContent.toLowerCase().indexOf(
					noInstanceMarkers[i].toLowerCase().trim()) > -1)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Find the XML content within the response content and decode its body.
	 * 
	 * @param String response The raw response content from the KART Server.
	 */
	private String decodeResponse(String response) throws Exception
	{
		try
		{
			//
			// Trim off any leading/trailing whitespace and split the message
			// into its opening tag(s), body and closing tag.
			//
			response = response.trim();
			// If there is no ">", this becomes 0, so the head is empty.
			int messageBodyBeginIndex = response.indexOf(">") + 1;
			
			// The prolog is looked for anywhere in the response, not only at its start. When it is
			// found, the body begins after the second ">".
			if (response.toLowerCase().indexOf("<?xml") > -1)
			{
				messageBodyBeginIndex = response.indexOf(">", messageBodyBeginIndex) + 1;
			}
			
			// The body runs from after the opening tag(s) to the last "<". For "<kagiResponse
			// a=\"1\">...</kagiResponse>", the head is the opening tag, the body is "..." and the
			// tail is "</kagiResponse>". A lone self-closing element gives an end before the
			// begin, so substring throws.
			int messageBodyEndIndex = response.lastIndexOf("<");
			int messageEndIndex = response.length();
			
			String messageHead = response.substring(0, messageBodyBeginIndex);
			String messageBody = response.substring(messageBodyBeginIndex, messageBodyEndIndex);
			String messageTail = response.substring(messageBodyEndIndex, messageEndIndex);
				
			// The message body is hex-encoded.
			messageBody = KagiEncryption.decodeHex(messageBody);
				
			response = new String(messageHead + messageBody + messageTail);
			return response;
		}		
		catch (Exception e)
		{
			String message = "KARTServerConnection.decodeResponse exception: ";
			throw new KrmException(message, e);
		}
	}

	
	/**
	 * Parse the responseContent into the return values exposed by this component.
	 */
	private void parseResponse() throws Exception
	{
		//
		// *** Parse the response values ***
		//		
		XMLObject responseMessage = new XMLObject(responseContent);
		// Any exception thrown in this method becomes RESULT_PARSE_ERROR in sendMessage.
		XMLObject kagiResponse = responseMessage.getChild("kagiResponse");

		//
		// *** Check for errors in the XML response ***
		//
		XMLObject errorHolder = kagiResponse.getChild("errors");

		if (errorHolder != null)
		{			
			Vector errorList = errorHolder.getChildrenNamed("error");
		
			if (errorList != null && errorList.size() > 0)
			{
				KrmLoader.logDebug("**** Errors in kagiResponse:");
				for (int i = 0; i < errorList.size(); i++)
				{
					XMLObject errorElement = (XMLObject)errorList.elementAt(i);
					KrmLoader.logDebug(new StringBuffer().append("Error: ").append(errorElement.getContent()).toString());
				}			
				
				// All errors are logged, but only the first one's content goes into the exception.
				// The result fields stay null.
				throw new KrmException(new StringBuffer()
					.append("Errors were returned in KagiResponse: " )
					.append(((XMLObject)errorList.elementAt(0)).getContent()).toString());
			}
		}
		
		//----------------------------------------------------------------------------
		// Copy the result values from the response content.
		//----------------------------------------------------------------------------
		kartTransactionKey = kagiResponse.getAttribute("kagiTransactionKey"); 
		transactionId = kagiResponse.getAttribute("transactionID");
		status = kagiResponse.getAttribute("status");
		String testOrderValue = kagiResponse.getAttribute("testMessage");
		
		// The test flag has three states: "true" in any case, ignoring surrounding whitespace,
		// gives TRUE; a blank value gives FALSE; a missing attribute or any other value, "false"
		// included, leaves it null.
		if (testOrderValue != null && testOrderValue.trim().equalsIgnoreCase("true"))
			testOrder = Boolean.TRUE;
		else if (testOrderValue != null && testOrderValue.trim().length() == 0)
			testOrder = Boolean.FALSE;
			
		userMessage = kagiResponse.getChildContent("statusMessage");
		
		logMessage("\n### BEGIN DATA EXTRACTED FROM RESPONSE CONTENT ###\n");
		logMessage(new StringBuffer().append("KART transaction key: ").append(kartTransactionKey).toString());
		logMessage(new StringBuffer().append("Kagi transaction ID: ").append(transactionId).toString());
		logMessage(new StringBuffer().append("status: ").append(status).toString());
		logMessage(new StringBuffer().append("testOrder: ").append(testOrder).toString());
		logMessage(new StringBuffer().append("userMessageString: ").append(userMessage).toString());
		logMessage("\n### END DATA EXTRACTED FROM RESPONSE CONTENT ###\n");
	}
	
	/**
	 * Debug logging hook; currently discards the message.
	 */
	private void logMessage(String text)
	{
	}


	/**
	 * Listens to HTTP-connection progress during a KART transaction, informing
	 * the delegate of major status changes.
	 */
	public void onProgress(int state)
	{
		// States that are not listed, and those mapped to "", produce no notification, because
		// notifyStatus drops empty strings.
		String s = "";
		
		if (state == 10)
		{
			s = "initializingSecureConnection";
		}
		else if (state == 100)
		{
			s = "createdSecureSocket";
		}
		else if (state == 110)
		{
			s = "performedHandshake";
		}
		else if (state == 115)
		{
			s = "preparingToSendData";
		}
		else if (state == 120)
		{
			s = "";
		}
		else if (state == 130)
		{
			s = "sendingData";
		}
		else if (state == 135)
		{
			s = "sentData";
		}
		else if (state == 140)
		{
			s = "preparingToReceiveData";
		}
		else if (state == 145)
		{
			s = "readyToReceiveData";
		}
		else if (state == 150)
		{
			s = "receivingResponse";
		}
		else if (state == 155)
		{
			s = "finishedReceiving";
		}
		else if (state == 160)
		{
			s = "closingConnection";
		}
		else if (state == 170)
		{
			s = "";
		}
		else if (state == 180)
		{
			s = "";
		}
		else if (state == 185)
		{
			s = "connectionClosed";
		}
		else if (state == 190)
		{
			s = "";
		}
		else if (state == 200)
		{
			s = "transactionComplete";
		}
		
		notifyStatus(s);
	}

	/**
	 * Notify the delegate of a status change in the current KART transaction.
	 */
	private void notifyStatus(String statusString)
	{
		// A null listener is allowed and simply receives nothing.
		if (statusListener != null && statusString != null && ! statusString.equals(""))
		{
			statusListener.onStatus(statusString);
		}			
	}
}
