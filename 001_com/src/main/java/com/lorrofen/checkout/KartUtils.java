package com.lorrofen.checkout;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Description: Utilities for working with the KART data, names, etc.
 */
final class KartUtils implements KrmConstants {

    private static final String DIGITS = "0123456789";
    private static final String EMAIL_CHARS = "_-.@";
    private static final String ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private static String _sessionPrefix;
    private static int _sequence = 0;

	private static boolean isUsCountry(String country) {
		if (country == null) {
			return false;
		} else {
            for(int i = 0; i < US_COUNTRY_NAMES.length; i++) {
                if (country.trim().equalsIgnoreCase(US_COUNTRY_NAMES[i].trim())) {
                    return true;
                }
            }
		}
        return false;
	}

	/**
	 * A null or blank zip always fails. A null or non-US country accepts any non-blank zip, so
	 * only US zips are checked for form.
	 */
	static boolean isValidZip(String zip, String country) {
		if (zip == null) {
			return false;
		}
        String s2 = zip.trim();
        if (s2.length() == 0) {
            return false;
        }
		if (!isUsCountry(country)) {
			return true;
		} else {
			// Counts digits only, so "12345-6789" gives 9 and passes, and so does "1234-5" with 5.
			// Returning once the count passes 9 stops the scan of long input early.
			int found = 0;
			// US zip codes: 5 or 9 digits, spaces and dashes ignored
			for (int i = 0; i < s2.length(); i++) {
				char c = s2.charAt(i);
				if (Character.isWhitespace(c) || c == '-') {
					continue;
				}
				if (Character.isDigit(c)) {
					found++;
					if (found > 9) {
						return false;
					}
				} else {
					return false;
				}
			}
			if (found != 5 && found != 9) {
				return false;
			} else {
				return true;
			}
		}
    }

	private static String digitsOnly(String s) {
		if (s != null && s.length() != 0) {
			StringBuffer sbf = new StringBuffer();
			for (int i = 0; i < s.length(); i++) {
				if (DIGITS.indexOf(s.charAt(i)) != -1) {
					sbf.append(s.charAt(i));
				}
			}
			return sbf.toString();
		} else {
			return "";
		}
	}

	// identifies the card brand from the number's prefix and length
	private static String cardBrand(String s) {
		// Separators are stripped first, so "4111 1111-1111 1111" counts as 16 digits.
		String s3 = digitsOnly(s);
		int sLength = s3.length();
		// Past this check every parsePrefix call gets a digit-only string of at least 4 chars, so
		// none return -1, and charAt(3) below is in range.
		if (sLength < 4) {
			return null; // too short to be a real credit card number.
		}

		int prefix1 = parsePrefix(s3, 1);
		int prefix2 = parsePrefix(s3, 2);
		int prefix3 = parsePrefix(s3, 3);
		int prefix4 = parsePrefix(s3, 4);

		// The order of these tests matters. 389 must go to carte, not diners, and 6011 must reach
		// novus before the general prefix-6 switch test.
		if (prefix2 == 30 || prefix2 == 36 || prefix3 >= 380 && prefix3 <= 388) {
			return CARD_DINERS;
		} else if (prefix2 == 94 || prefix2 == 95 || prefix3 == 389) {
			return CARD_CARTE;
		} else if (prefix2 == 37 && s3.charAt(3) != '7' || prefix2 == 34) {
			return CARD_AMEX;
		} else if (prefix2 == 37 && s3.charAt(3) == '7') {
			return CARD_OPTIMA;
		} else if (prefix4 == 6011) {
			return CARD_NOVUS;
		} else if (prefix4 >= 3528 && prefix4 <= 3529 || prefix3 >= 353 && prefix3 <= 358) {
			return CARD_JCB;
		} else if (prefix2 >= 51 && prefix2 <= 55) {
			return CARD_MASTERCARD;
		} else if (prefix2 == 49 && sLength != 16 || prefix2 == 56 || prefix1 == 6 && prefix4 != 6011) {
			return CARD_SWITCH;
		} else if (prefix1 == 4 && sLength == 16) {
			return CARD_VISA;
		} else {
			return null;
		}
	}

		/**
		 * False when the brand is unknown or types is null. Null entries in types are skipped.
		 */
		private static boolean matchesCardType(String cardNumber, String[] types) {
			String brand = cardBrand(cardNumber);
			if (brand == null || types == null) {
				return false;
			}
			for (int i = 0; i < types.length; i++) {
				if (types[i] == null) {
					continue;
				} else if (types[i].equals(brand)) {
					return true;
				}
			}
			return false;
		}

	static boolean isAcceptedCard(String cardNumber) {
		// CARD_TYPES leaves out novus and switch, so those brands are recognised but not accepted.
		return matchesCardType(cardNumber, CARD_TYPES);
    }

	static boolean isValidPair(String cardNumber, String brand) {
			return true;
	}

	/**
	 * Returns -1 when the string is null, shorter than length, length is below 1, or the prefix
	 * does not parse.
	 */
	private static int parsePrefix(String s, int length) {
		if (s == null || s.length() < length || length < 1) {
			return -1;
		}
		try {
			return Integer.parseInt(s.substring(0, length));
		} catch (Exception e) {
			return -1;
        }
    }

	/**
	 * Tokens are split on commas and whitespace, so an address can never hold a space. A list with
	 * no tokens, such as "" or " , ", passes. Only null fails outright.
	 */
	static boolean isValidEmailList(final String list, boolean multiAddress) {
		if (list == null) {
			return false;
        }
		StringTokenizer st = new StringTokenizer(list, ", \t\r\n", false);
		int i = 0;
		while (st.hasMoreElements()) {
			String email = ((String) st.nextToken()).trim();
			int len = email.length();
			i++;
			if (i > 1 && !multiAddress) {
				return false; // more than one email when there should be one
			}
			if (len < 5) { // shorter than a@b.c
				return false;
			}
			if (email.indexOf("..") > -1) {
				return false; // consecutive dots
			}
			if (email.indexOf(".@") > -1) {
				return false; // dot right before @
			}
			if (email.indexOf("@.") > -1) {
				return false; // dot right after @
			}
			int firstDot = email.indexOf(".");
			int lastDot = email.lastIndexOf(".");
			int firstAt = email.indexOf("@");
			int lastAt = email.lastIndexOf("@");
			if (firstAt < 0) {
				return false; // must be at least one @
			}
			if (lastDot < 0) {
				return false; // must be at least one .
			}
			if (lastAt != firstAt) {
				return false; // only 1 @
			}
			if (lastDot < lastAt) {
				return false; // a dot must appear after the @
			}
			if (lastDot == len - 1) {
				return false; // dot at the end
			}
			if (lastAt == len - 1) {
				return false; // @ at the end
			}
			if (firstDot == 0) {
				return false; // dot at beginning
			}
			if (firstAt == 0) {
				return false; // at at beginning
			}
			String tld = email.substring(lastDot + 1, len);
			for (int j = 0; j < tld.length(); j++) {
				if (!Character.isLetter(tld.charAt(j))) {
					return false; // nonletter in top level domain (tld)
				}
			}
			// This limits the whole address to ASCII letters, digits and "_-.@". Non-ASCII letters
			// that passed the TLD check fail here.
			for (int k = 0; k < len; k++) {
				if (!isEmailChar(email.charAt(k))) {
					return false; // invalid char
				}
			}
		}

		// the list passed all our tests.
		return true;
	}

	private static boolean isEmailChar(char c) {
		if (EMAIL_CHARS.indexOf(c) > -1) {
			return true; // legitimate symbolic character.
		}
		if (ALPHANUMERIC.indexOf(c) > -1) {
			return true; // letters and digits
		}
		return false;
	}

	/**
	 * Null gives an empty array. Token order is kept. With strict set, invalid tokens are dropped
	 * rather than failing the whole list.
	 */
	private static String[] splitEmails(String list, boolean strict) {
		if (list == null) {
			return new String[0];
		}
		StringTokenizer st = new StringTokenizer(list, ", \t\r\n", false);
		Vector v = new Vector();
		while (st.hasMoreElements()) {
			String email = ((String) st.nextToken()).trim();
			if (strict && !isValidEmailList(email, false)) {
				continue; // skip invalid emails
			}
			v.addElement(email);
		}
		int len = v.size();
		String[] results = new String[len];
		for (int i = 0; i < len; i++) {
			results[i] = (String) v.elementAt(i);
		}
		return results;
	}

    /**
     * The prefix is built once, from the email given on the first call. Later calls ignore their
     * argument and only advance the counter, giving "prefix-0", "prefix-1", and so on.
     */
    static String nextReference(String emailAddress) {
		if (_sessionPrefix == null) {
			_sessionPrefix = encodeSeed(emailAddress);
        }
        StringBuffer sb = new StringBuffer();
		sb.append(_sessionPrefix.trim());
		sb.append("-");
		sb.append(_sequence);
        _sequence++;
        return sb.toString();
	}

	/**
	 * The first stage keeps letters and digits and maps every other char to a two-letter code
	 * starting with 'e'. A literal 'e' becomes "ee" so it cannot be mixed up with a code.
	 */
	private static String encodeSeed(String emailAddressList) {
		try {
			//we only use the first valid email address in the list.
			String emailAddress = "no_email_supplied";
			if (emailAddressList != null) {
				String[] emails = splitEmails(emailAddressList, true);
				if (emails.length > 0) {
					emailAddress = emails[0].trim().toLowerCase();
				}
			}
			// convert the email into a series of 2-letter codes,
			// such that it contains only letters and digits
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < emailAddress.length(); i++) {

				char c = emailAddress.charAt(i);

				if (c == 'e') {
					// all 'e's are coded as 'ee'
					sb.append("ee");
				} else if (Character.isLetter(c)) {
					// all alphabetic chars pass straight through
					sb.append(c);
				} else if (Character.isDigit(c)) {
					// all numeric chars pass straight through
					sb.append(c);
				} else if (Character.isWhitespace(c)) {
					// coded as 'ew'
					sb.append("ew");
				} else if (c == '.') {
					// coded as 'ed'
					sb.append("ed");
				} else if (c == '_') {
					// coded as 'es'
					sb.append("es");
				} else if (c == '-') {
					// coded as 'eh'
					sb.append("eh");
				} else if (c == ',') {
					// coded as 'ec'
					sb.append("ec");
				} else {
					// all other chars are coded as 'eu'
					sb.append("eu");
				}
			}
			// the second part of the string is the current date and time,
			// to the nearest second.
			Calendar date = Calendar.getInstance();
			// The fields are appended without zero padding, so hour 1 minute 23 and hour 12 minute
			// 3 both add "123".
			sb.append(date.get(Calendar.YEAR));
			sb.append(date.get(Calendar.DAY_OF_YEAR));
			sb.append(date.get(Calendar.HOUR_OF_DAY));
			sb.append(date.get(Calendar.MINUTE));
			sb.append(date.get(Calendar.SECOND));

			// now shift every char between '0' and 'z' by 11, wrapping the result
			// into digits and lowercase letters; all other chars are dropped.
			String s1 = sb.toString();
			StringBuffer sb2 = new StringBuffer();
			for (int i = 0; i < s1.length(); i++) {
				char c = s1.charAt(i);
				// Chars outside '0' to 'z' are dropped, which removes any non-ASCII letters passed
				// through by the first stage.
				if (c > 47 && c < 123) {
					// Worked values: 'a' (97) becomes 108 'l'. 'z' (122) becomes 133, wraps to 58,
					// then moves to 97 'a'. '0' (48) becomes 59, then 98 'b'. 'A' (65) becomes 76,
					// then 115 's'. The output holds only digits and lowercase letters.
					int j = (int) c + 11;
					if (j > 122) {
						j = (j - 122) + 47;
					}
					if (j > 57 && j < 97) {
						j = (j - 57) + 96;
					}
					sb2.append((char) j);
				}
			}
			return sb2.toString();
		} catch (Exception e) {
			// on any failure, return a default seed so that
			// processing can continue.
			return "E7EEFJHGF4564";
		}
	}

	/**
	 * A null controller or data entry screen throws before the try. Any later failure is logged
	 * and wrapped in a KrmException.
	 */
	static KartOrderBuilder getKartOrder(KrmClientController controller) throws KrmException {
		if (controller == null) {
			throw new KrmException("KARTUtils.getKartOrder: KrmClientController argument is null");
		}
		PurchaseFrame ds = controller.getDataEntryScreen();
		if (ds == null) {
			throw new KrmException("KARTUtils.getKartOrder: dataEntryScreen is null");
		}
		try {

			KartOrderBuilder order = new KartOrderBuilder();

			InitDataReader initDoc = controller.getInitDocument();

			String currency = initDoc.getCurrency();
			String country = initDoc.getCountry();
			BigDecimal estimate = initDoc.getItemPrice();
			boolean isSendReceipt = ds.hasReceiptZip();

			// add the receipt, which applies to the whole order,
			// not just the particular items it contains.
			order.setCurrency(currency);
			order.setTotal(initDoc.getTotalAmount());
			order.setReceipt(initDoc.getReceiptAmount());
			order.setSendReceipt(ds.hasReceiptZip());
			order.setReceiptType(initDoc.getReceiptType());

			// set up customer data as known at this time
			order.setCustomerId("unknown");
			order.setCustomerFirstName(ds.getFirstName());
			order.setCustomerLastName(ds.getLastName());
			// With VALIDATE_EMAIL set, invalid addresses are dropped. The first valid one becomes
			// the customer email and the rest are added as extra elements. If none are valid, no
			// customer email is set.
			String[] emails = splitEmails(ds.getEmail(), VALIDATE_EMAIL);
			if (emails.length >= 1) {
				order.setCustomerEmail(emails[0]);
				for (int i = 1; i < emails.length; i++) {
					order.setEmailElement(emails[i]);
				}
			}

			// An exempt order records the buyer's VAT number and the exemption. Otherwise a VAT
			// product line is added in the order currency.
			if (initDoc.isTaxApplicable()) {
				if (initDoc.isTaxExempt()) {
					order.setVatExemption(true, initDoc.getAlternateCountry(), ds.getVatNumber());
				} else {
					BigDecimal vatAmt = initDoc.getTotalTax();
					String curr = initDoc.getCurrency();
					order.addVatProduct(initDoc.getTaxPartNumber(), vatAmt, curr);
				}
			}

			// The postal address is only sent with a receipt. Blank street lines are skipped so no
			// empty street entries are added.
			if (isSendReceipt) {
				String line1 = ds.getFormFiller().getStreet1();
				String line2 = ds.getFormFiller().getStreet2();
				if (line1 != null && line1.length() > 0) {
					order.addCustomerStreet(line1);
				}
				if (line2 != null && line2.length() > 0) {
					order.addCustomerStreet(line2);
				}
				order.setCustomerCity(ds.getFormFiller().getCity());
				order.setCustomerState(ds.getFormFiller().getState());
				order.setCustomerZip(ds.getFormFiller().getZip());
			}

			order.setCustomerCountry(country); // always set.

			// the item - there is only one in the order
			order.setItemVendorId(initDoc.getSupplierId());
			order.setItemPartNo(initDoc.getPartNumber());
			order.setItemDbName(initDoc.getItemId());
			order.setItemSupplierSku(initDoc.getSupplierSku());
			order.setItemDisplayName(initDoc.getProductText());
			order.setItemCurrency(currency);
			// There is always exactly one item, so price each and item total are both the
			// estimate.
			order.setItemPriceEach(estimate);
			order.setItemTotal(estimate);
			order.setItemQuantity(1);

			// extra fields from the client settings
			ClientSettings clientCfg = controller.getConfig();
			Hashtable h = clientCfg.properties;
			if (h != null && h.size() > 0) {
				// Hashtable key order is unspecified, so inputs are added in no fixed order. A
				// value that is not a String throws here and is wrapped below.
				Enumeration keys = h.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					order.addAcgInput(key, (String) h.get(key));
				}
			}

			if (clientCfg.label != null) {
				order.setVendorData(clientCfg.label);
			}

			if (clientCfg.description != null) {
				order.setPurchaseOrderNumber(clientCfg.description);
			}

			if (clientCfg.name != null) {
				order.setAffiliateTracking(clientCfg.name);
			}

			order.setCreditCardType(initDoc.getCardType());
			order.setCreditCardNumber(ds.getCardNumber());
			order.setExpiryMonth(ds.getExpiryMonth());
			order.setExpiryYear(ds.getExpiryYear());
			order.setSecurityId(ds.getSecurityId());
			order.setCardZip(ds.getZip());
			order.setCardCountry(country);
			return order;
		} catch (Exception e) {
			KrmLoader.logError("getKartOrder", e);
			throw new KrmException("Problem while preparing the KART Order ", e);
		}
	}

}
