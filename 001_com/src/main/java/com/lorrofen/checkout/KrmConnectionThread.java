/*
 * Runs one order submission on a worker thread. run calls sendRequest, which opens a
 * KartServerConnection to the localized processTransaction URL, tags it with language and client
 * identifiers, and sends the order's string form using the init document's cache time as the
 * timeout. Whether the send returns or throws, finishRun stores a status and then calls the
 * controller's onConnectionFinished, so that callback is where getStatus and getError should be
 * read. This object is the connection's status listener, and onStatus updates the wait screen.
 */
package com.lorrofen.checkout;

/**
 * Description: Sends the encoded Kart Transaction request string to the server
 */
final class KrmConnectionThread implements Runnable, KartServerConnection.StatusListener, KrmConstants {

	private final KrmClientController clientController;
	private final KartOrderBuilder order;
	private final String clientId;

    /**
     * Assigned only inside sendRequest, so getConnection returns null until run has reached that
     * point.
     */
    private KartServerConnection connection;
    // If an Exception occurs inside the thread's run() scope, we 
    // won't be able to throw it back to our creator, which is why we need
    // to maintain a reference to it here.
    private Exception error;
    /**
     * Returned by getStatus until finishRun replaces it with the connection's result, or with -30
     * when sendRequest throws.
     */
    private int status = -10000;
	private static final long UPDATE_DELAY_MS = 100;
	        
    KrmConnectionThread(
			KrmClientController clientController, KartOrderBuilder order, String clientIdentity) {
		this.clientController = clientController;
		this.order = order;
		this.clientId = clientIdentity;
    }
    
    KartServerConnection getConnection() {
        return connection;
    }
    
    Exception getError() {
        return error;
    }
    
	int getStatus() {
		return status;
    }

	public void run() {
        error = null;
        try {
			sendRequest();
        } catch (Exception e) {
            error = e;
			KrmLoader.logError("Exception in KrmConnectionThread thread: ", e);
			finishRun(-30);
		}
    }

    private void finishRun(int status) {
		KrmLoader.logDebug("KrmConnectionThread.threadHasRunItsCourse, result status= " + status);
		// The status is stored before the controller is notified, so the callback sees the final
		// value.
		this.status = status;
		clientController.onConnectionFinished();
    }
    
	private void sendRequest() throws Exception {
		KrmLoader.logDebug("KrmConnectionThread.sendMessageToServer starting");
		InitDataReader init = clientController.getInitDocument();
		String serverURL = init.getLocalizedUrl("processTransaction");
		int cacheMs = init.getCacheTime();
		String language = init.getLanguage();
		String message = order.toString();
        connection = new KartServerConnection(this, serverURL);
        connection.setLang(language);
        connection.setMessageType(PROTOCOL_VERSION);
        connection.setMessageVersion(SOURCE_VERSION);
        connection.setSourceId(CLIENT_ID);
        connection.setSourceTransactionKey(clientId);
		KrmLoader.logDebug("KrmConnectionThread Timeout For Connection: " + cacheMs);
		// Blocks until the send completes, and its return value becomes the status.
		int result = connection.sendMessage(cacheMs, message);
		finishRun(result);
    }
    
    public void onStatus(String message) {
		KrmLoader.logDebug("KrmConnectionThread.connectionUpdate: " + message);
		if (message == null || message.trim().length() <= 0) {
			// do nothing.
		} else {
            if (clientController.isSaveAllowed()) {
				try {
					// Pauses 100 ms before each step. An interruption is ignored and the step
					// still happens.
					Thread.sleep(UPDATE_DELAY_MS);
                } catch (Exception ignore) {}
				// The message serves as both the translation key and the fallback text, so an
				// unknown message is shown unchanged.
				String translation = clientController.translate(message, message);
				clientController.getWaitScreen().step(translation);
			} else {
				clientController.getWaitScreen().setMessage("");
			}
		}
    }
    
}
