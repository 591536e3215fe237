package com.lorrofen.checkout;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import com.lorrofen.crypto.KagiEncryption;
import net.jalvovia.HttpClient;
import net.jalvovia.HttpProgressListener;
import net.jalvovia.error.HttpClientException;
import net.jalvovia.error.XMLObject;

/**
 * Central controller class for the KRM client portion.
 *
 */
final class KrmClientController implements StatusCodes, KrmConstants {
    
    static Font monoFont = new Font("Monospaced", Font.PLAIN, 11);
    static final Font labelFont = new Font("Helvetica", Font.PLAIN, 12);
    static final Font smallFont = new Font("Helvetica", Font.PLAIN, 11);
    
    private static final String INIT_DOC_URL = "http://krm.lorrofen.com/KRM/data/dataKRM.htm";
    private static final String LOGO_IMAGE_NAME = "kagiMNS.png";
    private static final String SMALL_LOGO_IMAGE_NAME = "kagiMNS_small.png";
    private static final String LOCK_IMAGE_NAME = "lock.png";
    private static final String LANG_FILE_NAME = "KRMLangUTF8.txt";
    private static final String ENCODING_NAME = "UTF-8";
    private static final String ISO_MAP_FILE_NAME = "KRMISO.txt";
    private static final String SUCCESS_STATUS = "0";
    private static final int MAX_ORDER_ATTEMPTS = 2;
    private static final int MAX_LOAD_ATTEMPTS = 2;
    private static final long RETRY_DELAY_MS = 5000L;       // mS.
    private static final long POLL_DELAY_MS = 5000L;        // mS.
    private static final String INIT_DOC_NAME = "krmInitialization";
    private static final int MAX_BASE_NAME_LENGTH = 24;
    private static final String FILE_SUFFIX = "_KAGI";  
    private static final boolean ENABLED = true;
    
    // Connection status and error codes.
    private static final int STATUS_EXIT_THRESHOLD = 50;
    private static final int ERR_CONNECT = -51;
    private static final int ERR_XML_PARSE = -53;
    private static final int ERR_INIT_DATA = -54;
    private static final int ERR_NO_INIT_DOC = -71;
    private static final int ERR_BAD_URL_DATA = -80;

    // Top-level objects.
    private final Toolkit toolkit = Toolkit.getDefaultToolkit();;
    private PurchaseFrame dataEntryScreen;
    private ProgressBarFrame waitScreen;
    private KrmLoader krmLoader;
    private ClientSettings config;
    private Thread orderThread;
    private KrmConnectionThread orderTask;
    private KartServerConnection orderResult;

    // Other private variables.
    private int attemptCount = 0;
    private boolean retryAllowed = true;
    private int connectionStatus = 0;
    private boolean canceled = false;
    private String transactionStatus;
    private String orderDetails;
    private String orderKeyword;
    private String orderMessage;
    private String orderXml;
    private Boolean orderFlag;
    private String userName;
    private String regCode;
    private Dimension screenSize = new Dimension(640,480);
    private ImageIcon logoImage;
    private ImageIcon smallLogoImage;
    private ImageIcon lockImage;
    private KrmResourceAccess resourceAccess;
    private KartTextTranslator langTranslator;
    private CancelableSpinnerFrame startupScreen;
    private InitDataReader initDocument;
    private String clientInfo;

    // Package-level static variables.
    static boolean isMac;
    static boolean isMacClassic;
    static boolean isMacOsX;
    static boolean isWindows;
    static final boolean isJava13;
    static final boolean isJava14;
    static final String javaVersion;

    // Static initialization for OS info and Java version info.
    static {
        Properties props = System.getProperties();
        javaVersion = props.getProperty("java.version");
        isJava13 = javaVersion.startsWith("1.3");
        isJava14 = javaVersion.startsWith("1.4");
        String name = props.getProperty("os.name");
        if (name == null)
            name = "?";
        if (name.indexOf("Mac") != -1) {
            isWindows = false;
            isMac = true;
            if (name.indexOf("X") != -1) {
                isMacClassic = false;
                isMacOsX = true;
                monoFont = new Font("Monospaced", Font.BOLD, 11);
            }
            else {
                isMacClassic = true;
                isMacOsX = false;
            }
        }
        else {
            isMac = false;
            isMacClassic = false;
            isMacOsX = false;
            if (name.indexOf("Windows") != -1)
                isWindows = true;
            else
                isWindows = false;
        }
    }

    /**
     * Constructor for the class.
     */
    KrmClientController() {
        try {
            screenSize = toolkit.getScreenSize();
        }
        catch (Exception e) {
            // If we can't get value use default.
        }
    }

    /**
     * Call this method to start things going after the KRM object calling this 
     * class has issued the init call.
     */
    void start(KrmLoader loader, ClientSettings settings) {
        if (loader == null)
            System.out.println("KrmClientController.startUsGoing: Null KrmLoader object.");
        else
            krmLoader = loader;
        config = settings;
        try {
            initialize();
            if (canceled)
                finish(-10, null);
            else {
                loader.notifyStart();
            }
        }
        catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Manage location and creation of the data entry screen. Get and parse init
     * data from the registration server. Use values in this data to configure the
     * data entry screen.
     */
    private void initialize() throws KrmException {
        KrmLoader.logDebug("Beginning initialization");
        resourceAccess = new KrmResourceAccess();
        KrmLoader.logDebug("Created KrmResourceAccess");
        logoImage = resourceAccess.loadIcon(LOGO_IMAGE_NAME);
        smallLogoImage = resourceAccess.loadIcon(SMALL_LOGO_IMAGE_NAME);
        lockImage = resourceAccess.loadIcon(LOCK_IMAGE_NAME);
        KrmLoader.logDebug("Loaded images");
        if (config.secure) {
            showStartupScreen();
        }
        if (canceled)
            return;
        createTranslator();
        if (canceled)
            return;
        KrmLoader.logDebug("Initialized supporting objects");
        if (startupScreen != null) {
            startupScreen.setMessage(translate("initMessage", "Please wait for initialization to complete"));
            startupScreen.setCancelText(translate("cancel", "Cancel"));
        }
        fetchInitDocument();
        if (canceled)
            return;
        showDataEntryScreen();
    }

    /**
     * Shows the progress screen displayed during initial checks/setup.
     */
    private void showStartupScreen() {
        startupScreen = new CancelableSpinnerFrame(this, screenSize,
            logoImage, "Initializing...");
        KrmLoader.logDebug("Startup screen shown");
    }

    /**
     * Called when user requests cancelation of the init sequence.
     */
    void cancelStartup() {
        canceled = true;
        KrmLoader.logDebug("User canceled during startup");
    }

    /**
     * Create the object used to translate text.
     */
    private void createTranslator() {
        
        // Get the lanugage.txt file. This is a backup in case we can't connect to the
        // server for the most current default lang file.
        String langData = resourceAccess.readTextFile(LANG_FILE_NAME, ENCODING_NAME);
        if (langData == null)
            KrmLoader.logDebug("KrmClientController.createTextTranslator: langData is null.");
        else
            KrmLoader.logDebug("Got local lang data file");
        langTranslator = new KartTextTranslator(langData);
        
        String defaultLang = defaultLanguage();
        if (defaultLang != null)
            langTranslator.setLanguage(defaultLang);
        KrmLoader.logDebug("Text translator created");
    }

    /**
     * Obtain the initialization document. Note that locating the document
     * is a two-step process: We first download the dataKRM.htm file, which
     * contains the latest URL for the KRM initialization data.
     */
    void fetchInitDocument() throws KrmException {

        // Get the text for the document from its URL.
        String initDocRawText = contactServerForInitDoc(INIT_DOC_URL);
        if (canceled)
            return;
        if (initDocRawText == null) {
            KrmLoader.logDebug("init document is null");
            throw new KrmException("Unable to obtain initialization document.", ERR_NO_INIT_DOC);
        }
        KrmLoader.logDebug("Got init document");
        
        // Create the initialization data reader.
        try {
            configureInitDocument(initDocRawText);
        }
        catch (HttpClientException e) {
            throw new KrmException("Problem reading init document XML ", e);
        }

        // If there is no URL, we cannot proceed.
        KrmLoader.logDebug("Created init reader");
        if (!initDocument.isUrlValid())
            throw new KrmException("Invalid URL Data contained in initialization document.", ERR_BAD_URL_DATA);
        if (canceled)
            return;
        maybeUpdateLanguage();
        if (canceled)
            return;
        initDocument.setLanguages(langTranslator.getLanguageCodes());
        KrmLoader.logDebug("Finished init");
    }

    /**
     * Handle exceptions thrown during initialization. First check
     * to see if the exception is a KRM exception. If it is, try to get out an
     * appropriate message. If not, create an appropriate exception and
     * do the same thing.
     */
    void handleException(Exception failure) {
        KrmLoader.logError("Exception during initialization", failure);
        String logMessage = translate("initFailureGeneral", "An error occurred.");
        int retCode = -20;
        KrmException krmFailure = null;
        int faultCode = 0;
        if (failure instanceof KrmException) {
            krmFailure = (KrmException)failure;
            faultCode = krmFailure.getErrorCode();
        }
        else {
            krmFailure = new KrmException("Exception during Initialization", failure);
        }

        // If connection or init doc in question, let user know there is a connection problem.
        if (faultCode == ERR_CONNECT  ||  faultCode == ERR_NO_INIT_DOC) {
            retCode = -30;
            logMessage = translate("initFailureConnect", "A connection error occurred during initialization.");
        }
        if (startupScreen != null) {
            startupScreen.setMessage(logMessage);
            if (faultCode != 0)
                startupScreen.setStatusValue(faultCode);
        }
        finish(retCode, krmFailure);
    }

    /**
     * Create the registration frame for entering and verifying user information.
     */
    private void showDataEntryScreen() {
        KrmLoader.logDebug("KrmClientController.showDataEntryScreen called.");
        dataEntryScreen = new PurchaseFrame(screenSize, lockImage, smallLogoImage, this);
        if (startupScreen != null)
            startupScreen.setVisible(false);
        dataEntryScreen.setVisible(true);
    }

    /**
     * Uses the URL given to us to obtain the initialization URL, then downloads
     * the initialization document from it. The read timeout from the calling client
     * is used if set (i.e., greater than 0); otherwise it is read from the returned XML.
     * @param loginUrl The URL for contacting the initialization server.
     */
    private String contactServerForInitDoc(String loginUrl) throws KrmException {
        
        // Set start timeout based on value from calling client.
        int timeout = config.connectTimeout;
        if (timeout < 3000)
            timeout = 30000;
        int readTimeout = config.readTimeout;
        String initUrl = null;

        // Try to obtain initialization URL.
        try {
            KrmLoader.logDebug("contactServerForInitDocAtUrl, URL: " + loginUrl + ", with timeout: " + timeout);
            HttpClient client = new HttpClient(timeout);
            client.fetchUrl(loginUrl);
            String xmlText = client.getResponse();
            if (canceled)
                return null;
            if (xmlText == null) {
                KrmLoader.logDebug("contactServerForInitDocAtUrl: returnedUrlData is null");
                    Exception getCxnFailure = client.getError();
                    if (getCxnFailure != null) 
                        KrmLoader.logError("contactServerForInitDocAtUrl: getUrlConnect Exception: ", getCxnFailure);
                    else 
                        KrmLoader.logDebug("contactServerForInitDocAtUrl: getUrlConnect Exception is null");
                    throw new KrmException("The server returned no initialization data (possible connection timeout).",
                        ERR_CONNECT);
                }
            KrmLoader.logDebug("Got init document");

            // Get the timeout time.
            XMLObject xml = null;
            try {
                xml = new XMLObject(xmlText);
            }
            catch (Exception e) {
                KrmLoader.logError("contactServerForInitDocAtUrl: XML parse exception", e);
                throw new KrmException("contactServerForInitDocAtUrl: XML parse exception.", e, ERR_XML_PARSE);
            }
            if (canceled)
                return null;

            // If we don't already have a timeout (from caller's ClientSettings instance), get it from the XML.
            if (readTimeout <= 0) {
                try {
                    readTimeout = Integer.parseInt(xml.getAttribute("timeout"));
                }
                catch (Exception e) {
                    // If we can't get value, use default.
                    readTimeout = 30000;
                }
            }

            // Get the passed URL.
            initUrl = xml.getContent().trim();
            if ((initUrl != null) && (initUrl.length() > 0))
                KrmLoader.logDebug("Got init URL");
        }
        catch (Exception e) {
            KrmLoader.logError("contactServerForInitDocAtUrl", e);
            throw new KrmException("contactServerForInitDocAtUrl, init data exception: ", e, ERR_INIT_DATA);
        }

        KrmLoader.logDebug("contactServerForInitDocAtUrl, determined KART Initialization URL: " +
            initUrl + ", timeout: " + readTimeout);

        // Now that we have the URL for the init doc, get the doc itself.
        String returnedXmlText = downloadInitDoc(initUrl, readTimeout, config.host);
        return returnedXmlText;
    }

    /**
     * Downloads the initialization document from the given URL, trying again
     * while the server's response is not successful.
     */
    private String downloadInitDoc(String destinationURL, int timeout, String host) {
        int tries = 0;
        String rawResponse = null;
        KrmLoader.logDebug("downloadKagiInitDoc, url=" + destinationURL);

        // Get the XML to send, with the encoded host value.
        String xml = "";
        try {
            String encodedHost = KagiEncryption.encodeHex(host);
            StringBuffer xmlBuffer = new StringBuffer();
            xmlBuffer.append("<krmInitializationRequest ");
            xmlBuffer.append("sourceID=\"jalrilia_krm_java_1-00.00.244.REL101\" ");
            xmlBuffer.append("sourceVersion=\"2.00\"");
            xmlBuffer.append(" transform=\"F\"");
            xmlBuffer.append(">");
            xmlBuffer.append(encodedHost);
            xmlBuffer.append("</krmInitializationRequest>");
            xml = xmlBuffer.toString();
        }
        catch (Exception e) {
            KrmLoader.logError("Exception while parsing XML data supplied by calling application: " + host, e);
            return null;
        }

        // Send the XML request, and get the response.
        while (tries < MAX_LOAD_ATTEMPTS) {
            tries++;
            try {
                HttpClient client = new HttpClient(timeout);
                client.setListener(new ProgressListener("downloadKagiInitDoc"));
                int sendResultStatus = client.sendRequest(destinationURL, xml);
                if (canceled)
                    return null;
                KrmLoader.logDebug("downloadKagiInitDoc, sendResultStatus=" + sendResultStatus);
                
                // Parse the status from the XML response.
                if (sendResultStatus == 1) {
                    rawResponse = client.getResponse();
                    String responseStatus = null;
                    String responseKartXML = null;
                    try {
                        responseKartXML = KagiEncryption.unescapeString(rawResponse);
                        XMLObject initDocXml = new XMLObject(responseKartXML);
                        responseStatus = initDocXml.getAttribute("status");
                    }
                    catch (Exception e) {
                        KrmLoader.logError("downloadKagiInitDoc, during decoding", e);
                    }
                    KrmLoader.logDebug("downloadKagiInitDoc, responseStatus=" + responseStatus);

                    // If appropriate status, we're done.
                    if ((responseStatus != null) && responseStatus.equalsIgnoreCase(SUCCESS_STATUS) && (responseKartXML != null))
                        return responseKartXML;
                }
            }
            catch (Exception e) {
                KrmLoader.logError("Exception while trying to download init doc: ", e);
                return null;
            }
            
            // Sleep and retry.
            try {
                Thread.sleep(RETRY_DELAY_MS);
            }
            catch (Exception e) {
                // Ignore.
            }
        }

        // If not successful, return null, and the calling method must handle.
        return null;
    }

    /**
     * Writes the contents of the server's init document to the debug log.
     */
    private void debugOutInitDoc(String initDoc) {
        if (initDoc == null) {
            KrmLoader.logDebug("KrmClientController.debugOutInitDoc: Initialization document is null.");
            return;
        }
        KrmLoader.logDebug("KrmClientController.debugOutInitDoc");
        int initDocSize = initDoc.length();
        if (initDocSize < 500) {
            KrmLoader.logDebug(initDoc);
        }
        else {
            KrmLoader.logDebug(initDoc.substring(0, 100) +  "..." + 
                initDoc.substring((initDocSize - 100), initDocSize));
        }
    }

    /**
     * Sets up initialization document, ISO map and language settings.
     */
    private void configureInitDocument(String xml) throws HttpClientException {
        initDocument = new InitDataReader(this, xml, INIT_DOC_NAME);
        initDocument.setLanguages(langTranslator.getLanguageCodes());
        initDocument.setLanguage(defaultLanguage());
        initDocument.setCurrency(config.version);
        if ((config.proxyUser != null) &&  (config.proxyUser.length() > 0))
            initDocument.setCardType(config.proxyUser);
        if (config.region != null) {
            String isoCode = mapIsoCode(config.region);
            initDocument.setCountryIso(isoCode);
            if (initDocument.getCountry() == null)
                initDocument.setCountryIso(config.region);
        }
        if (initDocument.getCountry() == null) {
            if (config.language == null)
                config.language = "United States";
            initDocument.setCountry(config.language);
        }
        initDocument.setCacheTime(config.pollTimeout);
        initDocument.setReceiptType(config.authMode);
    }

    /**
     * Looks up the supplied ISO country code in a map to find the corresponding
     * mapped value.
     * @param rawCode code to map on.
     * @return mapped value if supplied value is found in map, null if not.
     */
    private String mapIsoCode(String rawCode) {
        try {
            if ((rawCode == null) || (rawCode.trim().length() == 0)) {
                KrmLoader.logDebug("KrmClientController.getMappedISOCode Supplied argument is null or empty.");
                return null;
            }
            rawCode = rawCode.trim();
            String isoText = resourceAccess.readTextFile(ISO_MAP_FILE_NAME);
            if (isoText == null) {
                KrmLoader.logDebug("KrmClientController.getMappedISOCode No ISO map resource found.");
                return null;
            }
            XMLObject isoMap = new XMLObject(isoText);
            XMLObject child = isoMap.getChildByAttribute("cn", "app", rawCode.toLowerCase());
            if (child == null)
                child = isoMap.getChildByAttribute("cn", "app", rawCode.toUpperCase());
            if (child != null)
                return child.getAttribute("kg");
            KrmLoader.logDebug("KrmClientController.getMappedISOCode "+
                "No mapped value exists for supplied ISO code: " + rawCode);
        }
        catch (Exception e) {
            KrmLoader.logError("getMappedISOCode Exception, supplied ISO code: " + rawCode, e);
        }
        return null;
    }

    /**
     * Returns a default language to present the registration form.
     * If a language is set in the client settings, we use that. Otherwise,
     * English is used.
     */
    private String defaultLanguage() {

        // Try to get from ClientSettings.
        if ((config.environment != null) && config.environment.trim().length() > 0)
            return config.environment.trim();

        // Otherwise, default to English.
        String initialValueForLanguage = null;
        try {
            initialValueForLanguage = "en";
            if (initialValueForLanguage.indexOf('_') > -1)
                config.environment = initialValueForLanguage.substring(0, initialValueForLanguage.indexOf('_')).trim();
            else
               config.environment = initialValueForLanguage;
            if (langTranslator.isSupportedLanguage(config.environment))
                return config.environment;
            return "en";
        }
        catch (Exception e) {
            KrmLoader.logError("initialValueForLanguage: ", e);
        }
        return "en";
    }

    /**
     * Called after the registration server's initialization document has been
     * obtained and configured but before the data entry screen is displayed.
     * If the borrowed language file that we are using is not up to date with the
     * version retrieved from the server, we download the most current version.
     * If it is up to date, we do nothing.
     */
    private void maybeUpdateLanguage() {
        if (!config.cacheEnabled) {
            KrmLoader.logDebug("KrmClientController.maybeUpdateLanguageFile: language update is not allowed.");
            return;
        }
        if (initDocument.isLanguageUpToDate(langTranslator.getVersionNumber())) {
            KrmLoader.logDebug("KrmClientController.maybeUpdateLanguageFile: language update is not necessary.");
            return;
        }
        KrmLoader.logDebug("KrmClientController.maybeUpdateLanguageFile: language update is desireable.");
        String updatedEncodedDoc = fetchLatestLangDocument();
        if (updatedEncodedDoc == null) {
            KrmLoader.logDebug("KrmClientController.maybeUpdateLanguageFile: " +
                "Could not obtain current version of language document.");
            return;
        }
        KrmLoader.logDebug("KrmClientController.maybeUpdateLanguageFile: " +
            "Downloaded most current version of language document.");
        KartTextTranslator newTranslator = new KartTextTranslator(updatedEncodedDoc);
        newTranslator.setLanguage(langTranslator.getLanguage());
        langTranslator = newTranslator;
        initDocument.setLanguages(langTranslator.getLanguageCodes());
    }

    /**
     * Use the URL obtained from the initialization document to download the
     * most recent language document, trying up to twice.
     */
    private String fetchLatestLangDocument() {
        String url = initDocument.getLocalizedUrl("languageFile");
        if (url == null) {
            KrmLoader.logDebug("KrmClientController.getMostCurrentLangDocumentWithRetry: "+
            "Null URL; can not download current lang document.");
            return null;
        }

        // Set the timeout value.
        int timeout = config.writeTimeout;
        if (timeout <= 0)
            timeout = initDocument.getUrlTime("languageFile");
        if (timeout <= 0)
            timeout = 30000;

        // Try more than once.
        int tries = 0;
        while (tries < MAX_LOAD_ATTEMPTS) {
            tries++;
            String encodedDoc = downloadLangFile(url, timeout);
            if (encodedDoc != null)
                return encodedDoc;
            try {
                Thread.sleep(RETRY_DELAY_MS);
            }
            catch (Exception e) {
                KrmLoader.logError("getMostCurrentLangDocumentWithRetry: ", e);
            }
        }
        return null;
    }

    /**
     * Method for downloading the latest lang file from the server. If this
     * method fails, we can check our default lang file (the one we borrow).
     */
    private String downloadLangFile(String url, int timeout) {
        KrmLoader.logDebug("KrmClientController: " +
            "Will attempt to download most current lang file from: " + url +
            " with a timeout of: " + timeout);
        HttpClient client = new HttpClient(timeout);
        client.fetchUrl(url);
        String encodedDoc = client.getResponse();
        if (encodedDoc == null)
            return null;

        // Trim any leading or trailing white space and decode the result.
        String trimmedEnc = encodedDoc.trim();
        String decodedXml = KagiEncryption.decodeHex(trimmedEnc);
        return decodedXml;
    }

    /**
     * Gives access to the initialization data.
     */
    InitDataReader getInitDocument() {
        return initDocument;
    }

    /**
     * Gets ClientSettings object, which is used to configure the application.
     */
    ClientSettings getConfig() {
        return config;
    }

    /**
     * Returns the debug setting from the client settings.
     */
    boolean isSaveAllowed() {
        return config.debug;
    }

    /**
     * Allow consumers to get translated text.
     */
    String translate(String key, String backupValue) {
        if (langTranslator == null)
            return backupValue;
        return langTranslator.translate(key, backupValue);
    }

    /**
     * Return KartTextTranslator for any class that might need it.
     */
    KartTextTranslator getTranslator() {
        return langTranslator;
    }

    /**
     * Returns the data entry screen (main KRM screen).
     */
    PurchaseFrame getDataEntryScreen() {
        return dataEntryScreen;
    }

    /**
     * Allow access to wait screen.
     */
    ProgressBarFrame getWaitScreen() {
        return waitScreen;
    }

    /**
     * Gets result from the server connection, returns null if result is not available.
     */
    private KartServerConnection getOrderResult() {
        if ((orderResult == null) && (orderTask != null))
            orderResult = orderTask.getConnection();
        return orderResult;
    }

    /**
     * Provides means for user to get out of the program. Must confirm cancelation 
     * before canceling.
     * @return true if user confirmed exit, false if not.
     */
    boolean confirmExit() {
        if (waitScreen != null)
            waitScreen.setVisible(false);
        if (connectionStatus == STATUS_EXIT_THRESHOLD) {
            String title = translate("exitModuleTitleWithConnect", "Exit Kagi Registration?");
            String message = translate("exitModuleTextWithConnect", "exitModuleTextWithConnect");
            String[] buttons = {translate("continueConnection", "Continue Connection"),
                                translate("cancelConnection", "Cancel Connection")};
            if (JOptionPane.showOptionDialog(dataEntryScreen, message, title,
                                JOptionPane.YES_NO_OPTION, 
                                JOptionPane.QUESTION_MESSAGE,
                                null, buttons, buttons[0]) > 0) {
                cancelTransaction();
                return true;
            }
            return false;
        }
        if (connectionStatus == -30) {
            finish(-10, null);
            return true;
        }
        if (!retryAllowed) {
            finish(-10, null);
            return true;
        }
        String title = translate("exitModuleTitle", "exitModuleTitle");
        String message = translate("exitModuleText", "exitModuleText");
        String[] buttons = {translate("doNotClose", "doNotClose"),
                            translate("close", "close")};
        if (JOptionPane.showOptionDialog(dataEntryScreen, message, title,
                            JOptionPane.YES_NO_OPTION, 
                            JOptionPane.QUESTION_MESSAGE,
                            null, buttons, buttons[0]) > 0) {
            finish(-10, null);
            return true;
        }
        return false;
    }

    /**
     * Called for response to canceling during connection or retry loop before
     * quitting the program.
     */
    private void cancelTransaction() {
        if (waitScreen != null)
            waitScreen.setVisible(false);
        setConnectionStatus(-900);
        retryAllowed = false;
        String title = translate("userCancelationTitle", "Transaction Cancelled");
        String message = translate("userCancelation", "Transaction cancelled.");
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
        finish(-10, null);
    }

    /**
     * Starts the purchase order thread.
     */
    void startOrder() {
        attemptCount++;
        setConnectionStatus(50);
        if (waitScreen == null)
            waitScreen = new ProgressBarFrame(screenSize, logoImage,
                translate("cancel", "Cancel"), 17);
        waitScreen.reset();
        waitScreen.step(translate("sendingOrder", "Sending order to Kagi"));
        waitScreen.setVisible(true);
        startOrderThread();
    }

    /**
     * Instantiates and starts the thread that processes the KartOrder object and
     * obtains the results.
     */
    private void startOrderThread() {
        KrmLoader.logDebug("KrmClientController.startOrderThread");
        try {
            KartOrderBuilder order = KartUtils.getKartOrder(this);
            String reference = KartUtils.nextReference(dataEntryScreen.getEmail());
            orderTask = new KrmConnectionThread(this, order, reference);
            orderThread = new Thread(orderTask);
            orderThread.setPriority(Thread.MIN_PRIORITY);   // Yield time to everything else.
            orderThread.start();
        }
        catch (Exception e) {
            KrmLoader.logError("startOrderThread Exception: ", e);
            handleConnectionFailure(false, e);
        }
    }

    /**
     * Called by the connection thread.
     */
    void onConnectionFinished() {
        KrmLoader.logDebug("KrmClientController.serverConnectionThreadFinish");
        handleOrderResult();
    }

    /**
     * Handles the result from the server.
     */
    private void handleOrderResult() {
        setConnectionStatus(orderTask.getStatus());
        if (waitScreen != null)
            waitScreen.setVisible(false);
        if (connectionStatus == 100)
            showResult();
        else if ((connectionStatus == -600) ||
                 (connectionStatus == -500) ||
                 (connectionStatus == -400) || 
                 (connectionStatus == -300))
            handleConnectionFailure(true, orderTask.getError());
        else
            handleConnectionFailure(false, orderTask.getError());
    }

    /**
     * Called whenever the process of contacting the KART server fails.
     * This is not an exceptional condition and we do not handle in the
     * same way as e.g. some parsing error.
     */
    private void handleConnectionFailure(boolean isRetryPossible, Exception ee) {
        KrmLoader.logDebug("KrmClientController: Connection failure, isRetryPossible = " + 
            isRetryPossible + ", attempts = " + attemptCount);
        if (waitScreen != null)
            waitScreen.setVisible(false);
        retryAllowed = isRetryPossible && (attemptCount < config.maxRetries);
        KrmLoader.logDebug("KrmClientController: allowRetry = " + retryAllowed);

        // Tell user that a connection problem occurred, and in our interface we allow him to retry.
        String transactionType = "badConnection";
        if (retryAllowed)
            transactionType += "WithRetry";
        String title = translate(transactionType + "Title", transactionType + "Title");

        // If the init document specifies a fail URL, we append it to the generic message text.
        String text = translate(transactionType, transactionType);
        if (retryAllowed) {
            String[] buttons = {translate("retry", "Retry"),
                                translate("close", "close")};
            int result = JOptionPane.showOptionDialog(null, text, title,
                                                 JOptionPane.YES_NO_OPTION, 
                                                 JOptionPane.QUESTION_MESSAGE,
                                                 null, buttons, buttons[0]);
            if (result == JOptionPane.NO_OPTION)
                finish(-40, new KrmException("Connection failure", ee));
            else
                startOrder();
        }
        else {
            String failUrl = initDocument.getLocalizedUrl("connectionFailure");
            if ((failUrl != null) && (failUrl.trim().length() > 0)) {
                StringBuffer fullText = new StringBuffer(text);
                fullText.append("\n\n");
                fullText.append(langTranslator.translate("furtherInfoURL", "For further information, please visit"));
                fullText.append(":\n" + failUrl.trim());
                text = fullText.toString();
            }
            JOptionPane.showMessageDialog(null, text, title, JOptionPane.ERROR_MESSAGE);
            finish(-40, new KrmException("Connection failure", ee));
        }
    }

    /**
     * Called to present message text with added line breaks. Looks for the
     * transaction ID field to possibly use it as a marker for when line breaks
     * are no longer desired.
     */
    private String wrapText(String rawText) {
        final int MAX_LENGTH = 50;
        if (rawText.length() < MAX_LENGTH)
            return rawText;

        // Strip off transaction ID, if any.
        String endMarker = "\n\n";
        String endText = "";
        int endIndex = rawText.indexOf("Transaction ID:");
        if (endIndex > 0) {
            endText = endMarker + rawText.substring(endIndex);
            rawText = rawText.substring(0, endIndex - 1);
        }

        // Add new lines where needed.
        StringBuffer buffer = new StringBuffer();
        while (rawText.length() > MAX_LENGTH) {
            int cutPoint = MAX_LENGTH;
            while ((cutPoint > 0) && (rawText.charAt(cutPoint) != ' '))
                cutPoint--;
            if (cutPoint == 0)
                cutPoint = MAX_LENGTH;
            else
                cutPoint++;
            buffer.append(rawText.substring(0, cutPoint));
            buffer.append("\n");
            rawText = rawText.substring(cutPoint);
        }
        buffer.append(rawText);
        buffer.append(endText);
        return buffer.toString();
    }

    /**
     * Shows the order result returned by the server and offers to save or
     * print it.
     */
    private void showResult() {
        if (waitScreen != null)
            waitScreen.setVisible(false);
        String title = translate("connectionSuccessTitle", "Order Status");
        String text = getOrderMessage();
        text = wrapText(text);
        String rawStatus = getTransactionStatus();
        int status = -1;
        try {
            status = Integer.parseInt(rawStatus);
        }
        catch (NumberFormatException e) {
            KrmLoader.logError("Problem converting status " + rawStatus + " to an integer: ", e);
        }
        String failUrl = initDocument.getLocalizedUrl("transactionFailure");
        KrmLoader.logDebug("KrmClientController: Connection to server successful.");
        KrmLoader.logDebug("KrmClientController: Transaction status: " + rawStatus);
        retryAllowed = false;

        // If we made the sale, append the registration information to the text.
        if (rawStatus.equals(String.valueOf(5000))) {
            String userName = getUserName();
            String regCode = getRegCode();
            if (config.retry  &&  ((userName != null) || (regCode != null))) {
                StringBuffer fullText = new StringBuffer(text);
                fullText.append("\n\n");
                fullText.append(translate("username", "User Name") + ": ");
                fullText.append(userName);
                fullText.append("\n");
                fullText.append(translate("regcode", "RegCode") + ": ");
                fullText.append(regCode);
                text = fullText.toString();
            }
        }
        else if (failUrl != null && failUrl.trim().length() > 0) {
            StringBuffer fullText = new StringBuffer(text);
            fullText.append("\n\n");
            fullText.append(langTranslator.translate("furtherInfoURL", "For further information, please visit"));
            fullText.append(":\n" + failUrl.trim());
            text = fullText.toString();
        }
        text += "\n ";

        String[] buttons = {translate("saveAsText", "Save As Text"),
                                translate("print", "Print"),
                                translate("close", "close")};

        int result = JOptionPane.showOptionDialog(null, text, title,
                                        JOptionPane.YES_NO_CANCEL_OPTION, 
                                        JOptionPane.PLAIN_MESSAGE,
                                        null, buttons, buttons[2]);

        if (result == 0)
            savePurchaseInfo(title, text);
        else if (result == 1)
            ComponentPrinter.showText(buildReportText(title, text));
        finish(status, null);
    }

    /**
     * Creates the report text to be used for printing or saving to a file.
     */
    private String buildReportText(String title, String message) {
        StringBuffer text = new StringBuffer();
        text.append("\n");
        text.append("KAGI - www.lorrofen.com");
        text.append("\n\n");
        if (title != null) {            
            text.append(title);
            text.append("\n\n");
        }
        text.append(initDocument.getProductText());
        text.append("\n\n");
        text.append(timestamp());
        text.append("\n");
        text.append("==  ==  ==  ==  ==  ==  ==  ==  ==  ==  ==  ==  == ");
        text.append("\n\n");
        text.append(message);
        text.append("\n");
        text.append("\n\nKagi Registration Module Java KRM 1.0");
        return text.toString();
    }

    /**
     * Writes out purchase information stored in this instance to text file. A user
     * save dialog allows user to set location.
     */
    private void savePurchaseInfo(String title, String message) {
        try {
            String fileText = buildReportText(title, message);
            String filename = buildFileName();
            String selectTitle = translate("savePurchaseInfo", "Save Kagi Purchase Information");
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle(selectTitle);
            chooser.setSelectedFile(new File(filename));
            int ret = chooser.showSaveDialog(null);
            if (ret == JFileChooser.APPROVE_OPTION) {
                File outFile = chooser.getSelectedFile();
                PrintWriter printer = new PrintWriter(new FileWriter(outFile));
                printer.println(fileText);
                printer.flush();
                printer.close();            
            }
        }
        catch (Exception e) {
            KrmLoader.logError("savePurchaseInfo: ", e);
        }
    }

    /**
     * Creates a file name to store the purchase information.
     */
    private String buildFileName() {
        int maxBaseLength = MAX_BASE_NAME_LENGTH - FILE_SUFFIX.length();
        String baseName = "";
        String prodText = initDocument.getProductText();
        if (prodText == null)
            baseName = "";
        else
            baseName = prodText.trim();
        if (baseName.length() > maxBaseLength)
            baseName = baseName.substring(0, maxBaseLength);
        return new String(baseName + FILE_SUFFIX + ".txt");
    }

    /**
     * Produces a timestamp for this purchase report.
     */
    private String timestamp() {
        StringBuffer buffer = new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        buffer.append(calendar.get(Calendar.DAY_OF_MONTH));
        buffer.append("/" + (calendar.get(Calendar.MONTH) + 1));
        buffer.append("/" + calendar.get(Calendar.YEAR));
        buffer.append(" " + calendar.get(Calendar.HOUR_OF_DAY));
        buffer.append(":" + calendar.get(Calendar.MINUTE));
        buffer.append(":" + calendar.get(Calendar.SECOND));
        return buffer.toString();
    }

    /**
     * Returns the transaction status from the server result, or null if not available.
     */
    public String getTransactionStatus() {
        if ((transactionStatus == null) && (getOrderResult() != null))
            transactionStatus = getOrderResult().getStatus();
        return transactionStatus;
    }

    /**
     * Returns the transaction key from the server result, or null if not available.
     */
    public String getOrderDetails() {
        if ((orderDetails == null) && (getOrderResult() != null))
            orderDetails = getOrderResult().getKartTransactionKey();
        return orderDetails;
    }

    /**
     * Returns the transaction ID from the server result, or null if not available.
     */
    public String getOrderKeyword() {
        if ((orderKeyword == null) && (getOrderResult() != null))
            orderKeyword = getOrderResult().getTransactionId();
        return orderKeyword;
    }

    /**
     * Gets message string from server.
     */
    private String getOrderMessage() {
        if ((orderMessage == null) && (getOrderResult() != null))
            orderMessage = getOrderResult().getUserMessage();
        if (orderMessage == null)
            orderMessage = "";
        return orderMessage;
    }

    /**
     * Returns the test order flag from the server result, or null if undetermined.
     */
    private Boolean getOrderFlag() {
        if ((orderFlag == null) && (getOrderResult() != null))
            orderFlag = getOrderResult().getTestOrder();
        return orderFlag;
    }

    /**
     * Returns true if not a test order.
     */
    public boolean isOrderFlagSet() {
        if (getOrderFlag() != null)
            return (!getOrderFlag().booleanValue());
        return false;
    }

    /**
     * Returns the kartOrder element of the server response as XML text.
     */
    public String getOrderXml() {
        if ((orderXml == null) && (getOrderResult() != null)) {
            try {
                String rawXML = getOrderResult().getResponseContent();
                XMLObject xmlr = new XMLObject(rawXML);
                orderXml = xmlr.getChild("kartOrder").toXmlString();
            }
            catch (Exception e) {
                KrmLoader.logError("getXMLContent: ", e);
            }
        }
        return orderXml;
    }

    /**
     * Returns the user name assigned as a result of the order, or null
     * if the order was not successful. Call this method to get it
     * rather than accessing directly through variable.
     */
    public String getUserName() {
        if (userName == null)
            parseOrderFields();
        return userName;
    }

    /**
     * Returns the registration/activation code assigned as a result of the order, or null
     * if the order was not successful. Call this method to get it
     * rather than accessing directly through variable.
     */
    public String getRegCode() {
        if (regCode == null)
            parseOrderFields();
        return regCode;
    }

    /**
     * Called when registration process should be canceled before it
     * completes.
     */
    public void cancelStartupRequest() {
        finish(-5, null);
    }

    /**
     * Fields from the order not determined until needed (and even
     * then, only when asked for). 
     */
    private void parseOrderFields() {
        String xml = getOrderXml();
        try {
            XMLObject xmlr = new XMLObject(xml);
            userName = xmlr.getChildContent("items/item/acg/acgOutput/acgCode/keywords8Bit");
            if ((userName == null) || (userName.length() == 0))
                userName = xmlr.getChildContent("items/item/acg/acgOutput/acgCode/keywords");
            regCode = xmlr.getChildContent("items/item/acg/acgOutput/acgCode/activationCode");
        }
        catch (Exception e) {
            KrmLoader.logError("parseUserNameAndRegCode: ", e);
        }
    }

    /**
     * Tells caller various info regarding connection.
     */
    private void setConnectionStatus(int status) {
        connectionStatus = status;
        KrmLoader.logDebug("KrmClientController connection status: " + status);
        if (krmLoader != null)
            krmLoader.setStatus(status, attemptCount);
    }

    /**
     * Hides any screens and notifies caller of status.
     */
    private void finish(int returnCode, KrmException ke) {
        if (startupScreen != null)
            startupScreen.setVisible(false);
        if (dataEntryScreen != null)
            dataEntryScreen.hideDialog();
        krmLoader.shutdown(returnCode, ke);
    }

    /**
     * Returns text describing current environment at current point in processing.
     */
    String buildClientInfo() {
        if (clientInfo == null) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sourceVersion=\"2.00\"");
            buffer.append("\nlangVersion=");
            if (langTranslator == null)
                buffer.append("unknown");
            else
                buffer.append(langTranslator.getVersion());
            buffer.append("\nJava version=" + javaVersion);
            clientInfo = buffer.toString();
        }
        return clientInfo;
    }

    /** A progress listener class that just logs messages. 
	 *
	 */
	private static final class ProgressListener implements HttpProgressListener {
	    
	    private final String operationName;
	    
	    ProgressListener(String operationName) {
	        this.operationName = operationName;
	    }
	    
        public void onProgress(int status) {
            KrmLoader.logDebug(operationName + ": HTTPStatus=" + status);
        }
	}
}
