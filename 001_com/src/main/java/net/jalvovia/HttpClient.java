package net.jalvovia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class HttpClient {

    // Status
    public static final int TIMED_OUT = -1;
    public static final int MALFORMED_URL = -2;
    public static final int PENDING = 0;
    public static final int ERROR = -4;
    public static final int DONE = 1;

    //
    // Constants
    //
    private static final int DEFAULT_TIMEOUT = 30000;
    private static final String DEFAULT_USER_AGENT = "Java HTTP Client (Mozilla Compatible)";
    private static final boolean DEFAULT_FORM_ENCODED = false;

    //
    // State
    //
    private int timeout;
    private String userAgent;
    private boolean formEncoded;
    private boolean secure;

    //
    // Request state
    //
    private int status;
    private Exception error;

    //
    // Threads
    //
    private Thread callingThread;
    private Thread requestThread;
    private Thread timerThread;

    //
    // Response
    //
    private String response;

    //
    // Callback
    //
    private HttpProgressListener listener;

    /**
     * Construct an HTTP/HTTPS client with default settings
     */
    public HttpClient() {
        this.setTimeout(DEFAULT_TIMEOUT);
        this.setUserAgent(DEFAULT_USER_AGENT);
        this.setFormEncoded(DEFAULT_FORM_ENCODED);
        this.status = PENDING;
    }

    /**
     * Construct an HTTP/HTTPS client specifying the timeout per request.
     * Will use default settings, with specified timeout.
     * @param timeout Timeout in milliseconds per request
     */
    public HttpClient(int timeout) {
        this();
        this.setTimeout(timeout);
    }

    /**
     * Timeout in milliseconds
     * @return Timeout in milliseconds
     */
    public int getTimeout() {
        return this.timeout;
    }

    /**
     * Set configurable timeout per request.  Any values < 1 will be ignored.
     * @param timeout Timeout in milliseconds
     */
    public void setTimeout(int timeout) {
        if (timeout > 0) {
            this.timeout = timeout;
        }
    }

    /**
     * Indicates last request used secure connection
     * @return true if Secure Socket Layer was used
     */
    public boolean isSecure() {
        return this.secure;
    }

    /**
     * Encode post data in HTTP form-encoded format?
     * @param formEncoded True if form-encoding is desired
     */
    public void setFormEncoded(boolean formEncoded) {
        this.formEncoded = formEncoded;
    }

    /**
     * Post data >will be< be HTTP form-encoded (application/x-www-form-urlencoded)
     * @return True if x-www-form-urlencoded will be used
     */
    public boolean isFormEncoded() {
        return this.formEncoded;
    }

    /**
     * Retrieve user-agent header value
     * @return User agent header string
     */
    public String getUserAgent() {
        return this.userAgent;
    }

    /**
     * Set User-Agent header value. Will only set non-null values.
     * @param userAgent User-agent string to use in HTTP reques non-null
     *                  user-agent header
     */
    public void setUserAgent(String userAgent) {
        if (userAgent != null) {
            this.userAgent = userAgent;
        }
    }

    /**
     * Set progress listener
     * @param listener Listener to use
     */
    public void setListener(HttpProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Notify progress
     * @param progress Progress
     */
    public void notifyProgress(int progress) {
        if (this.listener != null) {
            this.listener.onProgress(progress);
        }
    }

    /**
     * Submit an HTTP POST request to a URL.
     * This method will block until complete or it times out.
     * @param url String describing URL, either secure or not
     * @param postData String that containing posted data to send
     * @return Status of request
     */
    public int sendRequest(String url, String postData) {
        return this.doRequest(url, postData);
    }

    /**
     * Submit an HTTP GET request to fetch a URL
     * This method will block until complete or it times out.
     *
     * @param url String describing URL, either secure or not
     * @return Status of request
     */
    public int fetchUrl(String url) {
        return this.doRequest(url, null);
    }

    /**
     * Current status of request. Not thread-safe.
     *
     * PENDING => Pending or fresh request objects
     * DONE => Finished successfully, check data.
     * ERROR => Errors or unknown problems encountered
     * TIMED_OUT => Timer expired before request was complete
     *
     * @return Current request status
     */
    public int getStatus() {
        return this.status;
    }

    /**
     * Retrieve response. Not thread-safe.
     *
     * @return Response from server
     */
    public String getResponse() {
        return this.response;
    }

    /**
     * Retrieve last exception encountered, if any.
     * Only valid if status == ERROR or status == MALFORMED_URL.
     * @return Exception encountered, if any
     */
    public Exception getError() {
        return this.error;
    }

    //
    // Private Methods
    //
    private void reset() {
        this.status = PENDING;
        this.response = null;
        this.error = null;
        this.secure = false;
    }
    private void setResponse(String response) {
        this.response = response;
    }

    private void setError(Exception error) {
        this.error = error;
    }

    private void setStatusAndNotify(int status) {
        this.status = status;
        synchronized (this.callingThread) {
            this.callingThread.notify();
        }
    }

    //
    // Support Classes
    //
    final class TimeoutTimer implements Runnable {

        private int timeoutMillis;
        private HttpClient client;

        TimeoutTimer(HttpClient client, int timeoutMillis) {
            this.client = client;
            this.timeoutMillis = timeoutMillis;
        }

        public void run() {
            try {
                Thread.sleep(this.timeoutMillis);
            } catch (InterruptedException e) {
                return; // the request ended first
            }
            this.client.setStatusAndNotify(TIMED_OUT);
        }

    }

    final class ConnectionThread implements Runnable {

        //
        // Constants
        //
        private static final String CRLF = "\r\n";
        private static final String HEADER_END = CRLF+CRLF;

        private HttpClient client;

        //
        // Parameters
        //
        private URL url;
        private String postData;
        private boolean formEncoded;
        private boolean secure;
        private String userAgent;

        // The open connection, closed by doRequest when the request fails or times out
        private volatile Socket openSocket;

        ConnectionThread(HttpClient client, URL url, String postData) {
            this.url = url;
            this.client = client;
            this.secure = this.client.isSecure();
            this.userAgent = client.getUserAgent();
            this.formEncoded = this.client.isFormEncoded();
            if ((postData != null) & this.formEncoded == true) {
                // Each name and value is encoded; the '&' and '=' between them stay
                StringBuffer encoded = new StringBuffer();
                String[] fields = postData.split("&", -1);
                for (int i = 0; i < fields.length; i++) {
                    String[] nameValue = fields[i].split("=", 2);
                    encoded.append(i > 0 ? "&" : "").append(URLEncoder.encode(nameValue[0]));
                    if (nameValue.length > 1) {
                        encoded.append('=').append(URLEncoder.encode(nameValue[1]));
                    }
                }
                this.postData = encoded.toString();
            } else {
                this.postData = postData;
            }
        }

        public void run() {
            try {
                String body = this.exchange();
                this.reportProgress(HttpProgressListener.PROGRESS_COMPLETE);
                this.client.setResponse(body);
                this.client.setStatusAndNotify(DONE);
            }
            catch (Exception ex) {
                this.client.setError(ex);
                this.client.setStatusAndNotify(ERROR);
            }
        }

        private String exchange() throws Exception {

            SSLSocketFactory factory;
            SSLSocket sslSocket;
            Socket socket;
            PrintWriter out;
            InputStream in;
            BufferedReader respReader;
            String resp;

            socket = null;
            sslSocket = null;

            Properties props = System.getProperties();
            if (props == null) {
                throw new
                    IllegalStateException("Null Properties object retrieved within ConvienentHTTP.sendRequestInternal.");
            }

            props.remove ("javax.net.debug");
            props.remove ("java.security.debug");

            if (this.secure) {

                this.reportProgress(HttpProgressListener.PROGRESS_SSL_BEGIN);
                factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                sslSocket = (SSLSocket) factory.createSocket(this.url.getHost(),
                        this.url.getPort() != -1 ? this.url.getPort() : 443);
                this.openSocket = sslSocket;
                SSLParameters params = sslSocket.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS"); // the certificate must name the host
                sslSocket.setSSLParameters(params);

                this.reportProgress(HttpProgressListener.PROGRESS_CONNECTED);

                sslSocket.startHandshake();
                this.reportProgress(HttpProgressListener.PROGRESS_HANDSHAKE_DONE);
                this.reportProgress(HttpProgressListener.PROGRESS_STREAMS_READY);
                out = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(sslSocket.getOutputStream())));

                this.reportProgress(HttpProgressListener.PROGRESS_STREAM_OPEN);

            } else {
                this.reportProgress(HttpProgressListener.PROGRESS_SOCKET_BEGIN);
                socket = new Socket(this.url.getHost(), this.url.getPort() != -1 ? this.url.getPort() : 80);
                this.openSocket = socket;
                this.reportProgress(HttpProgressListener.PROGRESS_CONNECTED);
                this.reportProgress(HttpProgressListener.PROGRESS_STREAMS_READY);
                out = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(socket.getOutputStream())));
                this.reportProgress(HttpProgressListener.PROGRESS_STREAM_OPEN);
            }

            this.reportProgress(HttpProgressListener.PROGRESS_REQUEST_WRITING);
            this.writeRequest(out);
            this.reportProgress(HttpProgressListener.PROGRESS_REQUEST_SENT);

            this.reportProgress(HttpProgressListener.PROGRESS_FLUSHED);

            if (this.secure) {
                in = sslSocket.getInputStream();
            } else {
                in = socket.getInputStream();
            }

            this.reportProgress(HttpProgressListener.PROGRESS_READING);
            respReader = new BufferedReader(new InputStreamReader(in));

            this.reportProgress(HttpProgressListener.PROGRESS_RESPONSE_READING);
            resp = this.readResponse(respReader);
            this.reportProgress(HttpProgressListener.PROGRESS_RESPONSE_READ);

            this.reportProgress(HttpProgressListener.PROGRESS_READER_CLOSED);
            respReader.close();
            this.reportProgress(HttpProgressListener.PROGRESS_WRITER_CLOSED);
            out.close();
            this.reportProgress(HttpProgressListener.PROGRESS_SOCKET_CLOSED);
            if (this.secure) {
                sslSocket.close();
            } else {
                socket.close();
            }
            this.reportProgress(HttpProgressListener.PROGRESS_CLEANUP);
            this.reportProgress(HttpProgressListener.PROGRESS_FINISHING);

            return this.extractBody(resp);
        }

        private void writeRequest(PrintWriter out) throws Exception {

            if (this.postData != null && this.postData.length() > 0) {

                // Am I a POST or a GET?
                this.writeLine(out, "POST "+this.url.toString()+" HTTP/1.0");
                this.writeLine(out, "User-Agent: "+this.userAgent);
                this.writeLine(out, "Host: "+this.url.getHost());
                this.writeLine(out, "Accept: text/html");
                this.writeLine(out, "Accept-Charset: utf-8");
                // The response is read to its end, so the server must close the connection
                this.writeLine(out, "Connection: close");
                if (this.formEncoded) {
                    this.writeLine(out, "Content-type: application/x-www-form-urlencoded");
                } else {
                    this.writeLine(out, "Content-type: text/html");
                }
                // The length in bytes, as the writer encodes them
                this.writeLine(out, "Content-length: "+this.postData.getBytes().length);
                this.writeLine(out, null);
                this.writeLine(out, this.postData);
                out.flush();

            } else {

                // Am I a POST or a GET?
                this.writeLine(out, "GET "+this.url.toString()+" HTTP/1.0");
                this.writeLine(out, "User-Agent: "+this.userAgent);
                this.writeLine(out, "Host: "+this.url.getHost());
                this.writeLine(out, "Accept: text/html");
                this.writeLine(out, "Accept-Charset: utf-8");
                this.writeLine(out, null);
                out.flush();

            }

            if (out.checkError()) {
                throw new
                    Exception("PrintWriter error encountered within: " +
                        "ConnectionThread.outputContentThroughPrintWriter()");
            }

        }

        private void writeLine(PrintWriter pw, String str) {
            if (str != null) {
                pw.print(str);
            }
            pw.print(this.CRLF);
        }

        private String readResponse(BufferedReader reader) throws Exception {
            String line;
            StringBuffer buf = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                if (buf.length() > 0) {
                    buf.append(this.CRLF);
                }
                buf.append(line);
            }
            return buf.toString();
        }

	   /**
		* Returns the body of the HTTP response.
		* The HTTP headers will be truncated from the front of the response.
		* @param response HTTP-style response containing headers
		* @return Body of the response
		*/
        private String extractBody(String response) {

            int headerIndexEnd, responseEnd, bodyBegin;
            String body;

            if ((response == null) ||
                ( response.length() == 0 )) {
                return response;
            }

            headerIndexEnd = response.indexOf(HEADER_END);
            if (headerIndexEnd + HEADER_END.length() <= response.length()) {
                bodyBegin = headerIndexEnd + HEADER_END.length();
                responseEnd = response.length();
                if ((headerIndexEnd > -1) && (bodyBegin <= responseEnd)) {
                    body = response.substring(bodyBegin, responseEnd);
                } else {
                    body = null;
                }
                return body;
            } else {
                return null;
            }

        }

        private void reportProgress(int progress) {
            this.client.notifyProgress(progress);
        }

        void closeSocket() {
            try {
                if (this.openSocket != null) {
                    this.openSocket.close();
                }
            } catch (Exception ex) { }
        }

    }

    //
    // Private Methods
    //
    private int doRequest(String url, String body) {

        URL parsedUrl;
        ConnectionThread conThread;
        TimeoutTimer timeoutTimer;

        this.reset();

        //
        // Parse URL
        //

        // Strip surrounding whitespace if passed in
        url = url.trim();

        // get rid of https:
        final String HTTPS = "https:";
        int urlLength = url.length();
        final int httpsLength = HTTPS.length();
        if (urlLength >= httpsLength) {
            String tmp = url.substring(0, httpsLength);
                if (tmp.equalsIgnoreCase(HTTPS)) {
                this.secure = true;
                tmp = new String("http:" +
                    url.substring(httpsLength, urlLength));
                url = tmp;
            }
        }
        try {
            parsedUrl = new URL(url);
        } catch(Exception e) {
            this.error = e;
            this.status = MALFORMED_URL;
            return this.status;
        }

        conThread = new ConnectionThread(this, parsedUrl, body);
        timeoutTimer = new TimeoutTimer(this, this.timeout);

        this.callingThread = Thread.currentThread();
        this.requestThread = new Thread(conThread);
        this.timerThread = new Thread(timeoutTimer);

        this.timerThread.setPriority(Thread.MIN_PRIORITY);

        this.requestThread.start();
        this.timerThread.start();

        synchronized (this.callingThread) {
            try {
                // The request may have ended, and notified, before this wait began
                while (this.status == PENDING) {
                    this.callingThread.wait();
                }
            } catch(InterruptedException ie) { }
        }
        this.timerThread.interrupt();

        int status = this.getStatus();
        if (status != DONE) {
            conThread.closeSocket();
        }
        return status;

    }

}
