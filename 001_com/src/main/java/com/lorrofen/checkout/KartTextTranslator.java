/*
 * Parses an XML translations document once in the constructor, records the name and code
 * attributes of each language element, and then answers text lookups for the language chosen with
 * setLanguage. translate tries the current language, then English, then the caller's default,
 * while nameForCode and codeForName map between the two attributes. If parsing fails, xmldoc stays
 * null and the methods fall back to a single English entry or to the supplied default instead of
 * throwing.
 */
package com.lorrofen.checkout;

import java.util.Vector;
import net.jalvovia.error.XMLObject;

/**
 * Description: Uses an XML document to provide translations of KRM text
 * into a range of languages.
 */
final class KartTextTranslator implements KrmConstants {
	private static final String LANGUAGE_TAG = "language";
	private static final String ROOT_TAG = "KARTTranslations";
	private static final String CODE_TAG = "code";
	private static final String NAME_TAG = "name";
	private static final String TEXT_TAG = "text";
	private static final String KEY_TAG = "key";
	private static final String ENGLISH_NAME = "English";
	private static final String DEFAULT_CODE = "en";
	private static final String PIXELS_PER_CHAR_KEY = "pixelsPerChar";

	/**
	 * Root translations element after construction, or null when parsing failed; most lookup
	 * methods check for null to choose their fallback.
	 */
	private XMLObject xmldoc;
	/**
	 * Parallel with codes: names[i] and codes[i] come from the same language element, in document
	 * order.
	 */
	private String[] names;
	private String[] codes;
	/**
	 * Null until setLanguage is called, and getLanguage reports "en" in that case.
	 */
	private String currentCode;

	KartTextTranslator(String xml) {
		try {
			xmldoc = new XMLObject(xml);
			xmldoc = xmldoc.getChild(ROOT_TAG);
			// populate the languages reported.
			Vector languages = xmldoc.getChildrenNamed(LANGUAGE_TAG);
			int count = languages.size();
			names = new String[count];
			codes = new String[count];
			for (int i = 0; i < count; i++) {
				XMLObject lang = (XMLObject) languages.elementAt(i);
				names[i] = lang.getAttribute(NAME_TAG);
				codes[i] = lang.getAttribute(CODE_TAG);
			}
		} catch (Exception e) {
			// fall back to English only, without translations.
			KrmLoader.logError("KARTTextTranslator.constructor: ", e);
			// Resetting to null matters because xmldoc may already hold a partly parsed result
			// when the failure happens.
			xmldoc = null;
			names = new String[] { ENGLISH_NAME };
			codes = new String[] { DEFAULT_CODE };
		}
	}

	String[] getLanguageNames() {
		return names;
	}

	String[] getLanguageCodes() {
		return codes;
	}

	void setLanguage(String code) {
		currentCode = code;
	}

	String getLanguage() {
		if (currentCode != null) {
			return currentCode;
		} else {
			return DEFAULT_CODE;
		}
	}

	String nameForCode(String code) {
		if (code == null) {
			return null;
		}
		if (xmldoc == null) {
			// Without a document only the English pair is known, so "en" maps to "English" and any
			// other code maps to null.
			return DEFAULT_CODE.equals(code) ? ENGLISH_NAME : null;
		}
		XMLObject language = xmldoc.getChildByAttribute(LANGUAGE_TAG,CODE_TAG, code);
		if (language == null) {
			return null;
		} else {
			return language.getAttribute(NAME_TAG);
		}
	}

	String codeForName(String name) {
		if (name == null) {
			return null;
		}
		if (xmldoc == null) {
			return ENGLISH_NAME.equals(name) ? DEFAULT_CODE : null;
		}
		XMLObject language = xmldoc.getChildByAttribute(LANGUAGE_TAG, NAME_TAG, name);
		if (language == null) {
			return null;
		} else {
			return language.getAttribute(CODE_TAG);
		}
	}

	/**
	 * Tries the current language, then English unless English is already current, then
	 * defaultValue. For example, with language "fr" and a key that is missing or blank under fr
	 * but present under en, the English text is returned.
	 */
	String translate(String key, String defaultValue) {
		if (key == null || xmldoc == null) {
			return defaultValue;
		}
		// look up the text in the current language.
		String lookup = lookupTranslation(getLanguage(), key);
		if (lookup != null) {
			return lookup;
		}
		if (!isEnglish()) {
			// we didn't find it in the current language,
			// so look it up in English
			lookup = lookupTranslation(DEFAULT_CODE, key);
		}
		if (lookup != null) {
			return lookup;
        } else {
			// we didn't find it in the current language, or in English,
			// so just give back the default value that we were originally passed.
            return defaultValue;
        }
	}
	
	/**
	 * Checks against the codes read at construction rather than the document, so after a parse
	 * failure only "en" is supported. The comparison is exact and case-sensitive.
	 */
	boolean isSupportedLanguage(String code) {
		if (code == null || code.trim().length() == 0) {
			return false;
		}
		if (codes == null || codes.length == 0) {
			return false;
		}
		for (int i = 0; i < codes.length; i++) {
			if (codes[i] == null) {
				continue;
			}
			if (codes[i].equals(code)) {
				return true;
			}
		}
		return false;
	}

	private String lookupTranslation(String code, String key) {
		if (code == null || key == null) {
			return null;
		}
		XMLObject language = xmldoc.getChildByAttribute(LANGUAGE_TAG, CODE_TAG, code);
		if (language == null) {
			return null;
		}
		XMLObject translation = language.getChildByAttribute(TEXT_TAG, KEY_TAG, key);
		if (translation == null) {
			return null;
		}
		String value = translation.getContent();
		// Empty or whitespace-only text counts as absent, so translate moves on to its next
		// fallback.
		if (value == null || value.trim().length() == 0) {
			return null;
		} else {
			return value;
		}
	}

	private boolean isEnglish() {
		// The comparison ignores case, so a code set as "EN" is also treated as English.
		if (getLanguage().equalsIgnoreCase(DEFAULT_CODE)) {
			return true;
		} else {
			return false;
		}
	}
	
	String getVersion() {
		if (xmldoc == null) {
			return null;
		}
		return xmldoc.getAttribute("version");
	}
	
	/**
	 * Parses the root's version attribute. A null document, a missing attribute or a non-numeric
	 * value each raises an exception here, which gives 0.0f.
	 */
	float getVersionNumber() {
		try {
			return (Float.valueOf(xmldoc.getAttribute("version"))).floatValue();
		} catch (Exception e) {
			return 0.0f;
		}
	}

}
