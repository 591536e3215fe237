/*
 * Shared constants that implementing classes use by name. They cover the protocol and client
 * identifiers sent by KrmConnectionThread, the default language, feature flags, XPath strings, the
 * card brand names with the accepted subset, and the country names treated as the United States.
 */
package com.lorrofen.checkout;

/**
 * Description: constants used throughout KRM
 */
interface KrmConstants {
    String PRODUCT_NAME  = "Java KRM 1.0";
    String SOURCE_VERSION_ATTR = "sourceVersion=\"2.00\"";
    String CLIENT_ID  = "jalrilia_krm_java_1-00.00.244.REL101";
    /**
     * Built from CLIENT_ID, with a trailing space after the closing quote.
     */
    String SOURCE_ID_ATTR = "sourceID=\"" + CLIENT_ID + "\" ";
    String DEFAULT_LANGUAGE = "en";
    String PURCHASE_DESCRIPTION = "Purchase From Examplesoft";
    int CONNECT_TIMEOUT_MS = 30000;
    int SHORT_TIMEOUT_MS = 3000;
    String KEYWORDS_XPATH = "items/item/acg/acgOutput/acgCode/keywords";
    String KEYWORDS_8BIT_XPATH = "items/item/acg/acgOutput/acgCode/keywords8Bit";
    String ACTIVATION_CODE_XPATH = "items/item/acg/acgOutput/acgCode/activationCode";
    int CODE_LENGTH = 12;
    /**
     * KartUtils.getKartOrder passes this as the strict flag to splitEmails, so invalid addresses
     * are dropped from the order.
     */
    boolean VALIDATE_EMAIL = true;
    boolean ALLOW_LOCALIZATION = true;
    boolean ALLOW_PARTIAL_ORDER = true;
    boolean SEND_KART_DATA = true;
    boolean LOG_TRANSACTIONS = true;
    boolean ENCRYPT_PAYLOAD = true;
    String BANNER = "\n\nExamplesoft Registration Module " + PRODUCT_NAME;
    /**
     * KrmConnectionThread sends this as the message type and SOURCE_VERSION as the message
     * version.
     */
    String PROTOCOL_VERSION  = "100";
    String SOURCE_VERSION  = "2.00";
    // credit card brand names; CARD_TYPES is the set of brands that we will accept.
    String CARD_DINERS = "diners";
    String CARD_CARTE = "carte";
    String CARD_AMEX = "amex";
    String CARD_OPTIMA = "optima";
    String CARD_NOVUS = "novus";
    String CARD_JCB = "jcb";
    String CARD_MASTERCARD = "mastercard";
    String CARD_SWITCH = "switch";
    String CARD_VISA = "visa";
    /**
     * Lists seven of the nine brands and leaves out novus and switch, so KartUtils.isAcceptedCard
     * rejects numbers that cardBrand classifies as either.
     */
    String[] CARD_TYPES = new String[] { CARD_DINERS, CARD_CARTE, CARD_AMEX,
        CARD_OPTIMA, CARD_JCB, CARD_MASTERCARD,
        CARD_VISA };
    String CARD_NONE = "none";
    String CARD_POSTCARD = "postcard";
    /**
     * KartUtils.isUsCountry matches these after trimming and ignoring case, and only a match
     * triggers the 5-or-9-digit zip check.
     */
    String[] US_COUNTRY_NAMES = { "USA", "US", "United States", "United States of America" };
    String DOMAIN_SUFFIX = ".examplesoft.example";
    
}
