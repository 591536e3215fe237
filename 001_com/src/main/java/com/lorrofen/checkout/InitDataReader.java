/*
 * Reads a checkout configuration XML document and answers questions about it for the current
 * choice of language, currency, card, country, receipt type and tax exemption. The constructor
 * parses the body and may narrow it to a sub-element; setters record choices in fields, and the
 * getters re-query the document with those fields as keys, so results follow each setter call.
 * Most lookups catch exceptions and return null, zero or an empty array instead of throwing.
 * Localized text goes through a fallback chain of current language, default, fixed fallbacks and
 * every configured language. Currency, country and product-name lists are built once, sorted
 * without duplicates, and cached.
 */
package com.lorrofen.checkout;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import net.jalvovia.error.HttpClientException;
import net.jalvovia.error.XMLObject;

//=======================================================================================
final class InitDataReader implements KrmConstants
{
	private static final String EMPTY_STRING      = "";
	private static final boolean ENABLED        = true;
	/**
	 * Root of the parsed document, or the child found at the constructor's subPath; every lookup
	 * starts here.
	 */
	private              XMLObject document       = null;
	private final        KrmClientController     controller;
	/**
	 * Seconds set by setCacheTime; zero or negative makes getCacheTime fall back to the
	 * transaction URL's time attribute.
	 */
	private int                    cacheTime      = 0;
	private String                 language       = null;
	private String                 receiptType    = null;
	private String                 currency       = null;
	private String                 cardType       = null;
	private String                 country        = null;
	private String                 label          = null;
	private boolean                taxExempt      = false;
	private String                 alternateCountry = null;
	/**
	 * Extra languages tried last by the localized lookups; while null, that step is skipped.
	 */
	private String[]               languages      = null;
	/**
	 * These three lists are filled on the first call of getCurrencies, getCountries and
	 * getProductNames and are never cleared, so later selection changes do not rebuild them.
	 */
	private String[]               currencies     = null;
	private String[]               countries      = null;
	private String[]               productNames   = null;
	//-----------------------------------------------------------------------------------
	InitDataReader(
			KrmClientController ctrl,
			String documentBody, 
			String subPath) 
			throws HttpClientException
	{
		super();
		// If subPath is given, the element found at its trimmed path replaces the parsed root for
		// all later lookups.
		document = new XMLObject(documentBody);
		if (subPath != null) document = document.getChildByPath(subPath.trim());
		controller     = ctrl;
	}

	void setLanguages(String[] langList)
	{
		// A null list is rejected; until this is called, languages stays null and the fallback
		// loops skip their last step.
		if (langList == null) throw new IllegalArgumentException(
				"KARTInitDataReader.setLangList: langList is null.");
		languages = langList;
	}
	//-----------------------------------------------------------------------------------
	int getCacheTime()
	{
		// Example: with cacheTime 0 and a transaction URL time of 300, the result is 300; a
		// missing or unparseable time yields 0.
		if (cacheTime > 0) return cacheTime;
		else return getUrlTime("processTransaction");
	}
	
	void setCacheTime(int seconds)
	{
		cacheTime = seconds;
	}
	
	boolean isLanguageUpToDate(float krmLoaderVersion)
	{
		// Example: latest 2.1 against loader 2.0 returns false; a missing or unparseable attribute
		// counts as 0, so any loader version of 0 or more is up to date.
		if (getLatestLanguageVersion() > krmLoaderVersion)
			return false;
		else return true;
	}
	
	private float getLatestLanguageVersion()
	{
		try {
			return Float.parseFloat(
				document.getAttribute("latestLanguageVersion"));
		} catch (Exception e) {return 0;}
	}
	//-----------------------------------------------------------------------------------
	private String[] getLanguages()
	{
		return languages;
	}
	//-----------------------------------------------------------------------------------
	boolean isUrlValid()
	{
		try {
			// parse urlTransactionRequest
			String urlTransactionRequest = 
					getLocalizedUrl("processTransaction").
					toLowerCase().trim();
			// The URL was lowercased and trimmed first, so this check ignores case and surrounding
			// spaces; a URL shorter than eight characters throws here and ends in the logged
			// false.
			if (!urlTransactionRequest.substring(0,8).equals("https://")) return false;
			// urlTransactionRequest to legal http://
			String legalUrl = new String(
					"http://"+urlTransactionRequest.substring(8, urlTransactionRequest.length()));
			// Only the lowercased host of the rewritten URL is used for the check below.
			String host = new URL(legalUrl).getHost().toLowerCase();
			int startOfDomain = host.indexOf("");
			if (startOfDomain < 0) return false;
			// actual test
			if (host.substring(startOfDomain, host.length())
					.equals(""))
			     return true;
			else return false;
		} catch (Exception e) {
			// Any failure, including a null URL from getLocalizedUrl, is logged under this name
			// and reported as invalid.
			if (ENABLED) KrmLoader.logError("urlDataIsValid",e);
			return false;
		}
	}

	//-----------------------------------------------------------------------------------
	// currently selected language
	void setLanguage(String lang) {language = lang;}
	/**
	 * Never returns null, so every lookup keyed by language gets a string.
	 */
	String getLanguage() {return language != null ? language : EMPTY_STRING;}
	String getLanguageTranslation()
	{
		return controller.getTranslator().nameForCode(getLanguage());
	}
	//-----------------------------------------------------------------------------------
	void setReceiptType(String type)
	{
		receiptType = type;
	}
	String getReceiptType()
	{
		// An unset receipt type reads as none, and that value is then used as the type key in
		// receipt lookups.
		return receiptType != null ? receiptType : "none";
	}
	String getCurrentReceiptName()
	{
		return lookupReceiptName(getReceiptType());
	}
	//-----------------------------------------------------------------------------------
	void setCurrency(String code)
	{
		// must be supported currency for current product
		if (hasCurrency(code)) currency = code;
	}
	/**
	 * Picks the default currency on first read and stores it, so it sticks until setCurrency
	 * accepts another code; if no default is found, null is returned and the search runs again
	 * next call.
	 */
	String getCurrency()
	{
		// if not set, set to default
		if (currency == null) currency = 
			findDefaultCurrency();
		// return current currency
		return currency;
	}
	/**
	 * A code is supported only when the currency list holds a name for it.
	 */
	private boolean hasCurrency(String currencyCode)
	{
		// must be supported currency for current product
		return findCurrencyName(currencyCode) != null;
	}
	private String findDefaultCurrency()
	{
		if (hasCurrency(EMPTY_STRING)) return EMPTY_STRING;
		// otherwise go with the first in the list (if any)
		try {
			// Falls back to the first code of the sorted currency list; an empty list throws here
			// and yields null.
			return 
			getCurrencies()[0];
		} catch(Exception e) {
			return null;
		}
	}
	String getCurrencyLabel()
	{
		// Reading the label also triggers the default currency choice when none is set.
		return findCurrencyName(getCurrency());
	}
	//-----------------------------------------------------------------------------------
	void setCardType(String code)
	{
		cardType = code;
	}
	String getCardType()
	{
		return cardType;
	}
	String getCardName()
	{
		// Resolved through the fallback chain in lookupCardName; null if no non-blank name exists.
		return lookupCardName(getCardType());
	}
	//-----------------------------------------------------------------------------------
	void setCountry(String code)
	{
		country = code;
	}
	void setCountryIso(String iso)
	{
		// Stores the code of the country whose iso attribute matches, or null when none does.
		country = lookupCountry(iso);
	}
	String getCountry()
	{
		return country;
	}
	String getCountryName()
	{
		return lookupCountryName(getCountry());
	}
	String getCountryIso()
	{
		return lookupCountryIso(getCountry());
	}
	//-----------------------------------------------------------------------------------
	void setTaxExempt(boolean exempt)
	{
		taxExempt = exempt;
	}
	boolean isTaxExempt()
	{
		return taxExempt;
	}
	//-----------------------------------------------------------------------------------
	void setAlternateCountry(String code)
	{
		alternateCountry = code;
	}
	String getAlternateCountry()
	{
		return alternateCountry;
	}
	String getCountryLabel()
	{
		// The alternate country takes precedence over the selected one; both go through
		// lookupValue.
		if (getAlternateCountry() != null)
		    return lookupValue(getAlternateCountry());
		else if (getCountry() != null) 
		    return lookupValue(getCountry());
		else return null;
	}
	//-----------------------------------------------------------------------------------
	void setLabel(String labelValue)
	{
		label = labelValue;
	}
	String getLabel()
	{
		return label;
	}
	//-----------------------------------------------------------------------------------
	BigDecimal getTotalAmount()
	{
		BigDecimal item = getItemPrice(), receipt = getReceiptAmount();
		// Without an item price in the current currency there is no total; a missing receipt
		// amount counts as zero.
		if (item == null) return null;
		if (receipt == null) receipt = BigDecimal.valueOf(0);
		// Tax cannot make this null, because getTotalTax falls back to zero. Example: item 10.00,
		// receipt 2.50 and tax 1.25 give 13.75.
		return item.add(receipt).add(getTotalTax());
	}
	//-----------------------------------------------------------------------------------
	String getSupplierId()
	{
		return document.getChildAttribute("supplier","supplierID");
	}
	String getPartNumber()
	{
		return document.getChildAttribute("products/item","partNo");
	}
	String getItemId()
	{
		return document.getChildAttribute("products/item","");
	}
	String getSupplierSku()
	{
		return document.getChildAttribute("products/item","supplierSKU");
	}
	//-----------------------------------------------------------------------------------
	// get product text
	String getProductText()
	{
		// 1. try current language
		String text = lookupProductText(getLanguage());
		// The first non-null text wins, in order: current language, default, the fixed fallbacks,
		// then each configured language; EMPTY_STRING is returned when all fail.
		if (text != null) return text;
		// 2. try default
		text = lookupProductText("default");
		if (text != null) return text;
		// 3. try fixed fallbacks
		text = lookupProductText(EMPTY_STRING);
		if (text != null) return text;
		text = lookupProductText("");
		if (text != null) return text;
		// 4. try all available langs
		if (getLanguages() != null)
		    for (int i = 0; i < getLanguages().length; i++)
		    	{
			    text = lookupProductText(getLanguages()[i]);
			    	if (text != null) return text;
		    	}
		// 5 give up ;-)
		return EMPTY_STRING;
	}

	private String lookupProductText(String lang)
	{
		try {
		       // Picks the product's text element by its lang attribute; any failure yields null
		       // so the caller tries its next fallback.
		       return document
		        .findChildByAttribute("products/item/dsp/tx","lang",lang)
		      .getContent();
		} catch (Exception e) {
			return null;
		}
	}
	//-----------------------------------------------------------------------------------
	BigDecimal getItemPrice()
	{
		// Priced in whatever getCurrency returns, which may pick the default first.
		return lookupItemPrice(getCurrency());
	}
	
	private BigDecimal lookupItemPrice(String forCurrency)
	{
		// No currency selected means no price.
		if (forCurrency == null) return null;
		String price;
		try {price = document
				.findChildByAttribute(
					"products/item/pricing/amts/a","",forCurrency)
				.getContent();
		    // Content that BigDecimal cannot parse is caught and treated as a missing price.
		    return new BigDecimal(price);
		} catch (Exception e) {return null;}
	}

	private BigDecimal getItemTax()
	{
		// short out if tax exempt
		if (isTaxExempt()) return BigDecimal.valueOf(0);
		// cannot get tax if no item tax or missing required items
		String amount;
		// The item's tax block is picked by country code and its amount by currency; any missing
		// piece ends in zero tax rather than null.
		try {
			amount = document
				.findChildByAttribute(
					"products/item/taxation/aTax","",getCountryCode())
				.findChildByAttribute("amts/a","",getCurrency())
				.getContent();
			return new BigDecimal(amount);
		} catch (Exception e) {return BigDecimal.valueOf(0);}
	}
	//-----------------------------------------------------------------------------------
	String[] getReceiptNames()
	{
		try {
			// Names come from each receipt's child in the current language; a failure on any
			// receipt discards the whole list and returns an empty array.
			Vector list = new Vector();
			for(Enumeration i=
				document.getChildrenByPath("receipts/receipt").elements();
					i.hasMoreElements();)
			{
				XMLObject current = (XMLObject)i.nextElement();
				String receiptName = current.findChildByAttribute(
					EMPTY_STRING,"lang",getLanguage()).getContent();
				if (receiptName != null) list.addElement(receiptName);
			}
			return sortUnique(list);
		} catch (Exception e) {
			return new String[0];
		}
	}

	String findReceiptTypeByName(String name)
	{
		try{
			for(Enumeration i=
				document.getChildrenByPath("receipts/receipt")
				.elements();i.hasMoreElements();)
			{
				XMLObject current = (XMLObject)i.nextElement();
				String receiptName =
					current.findChildByAttribute(
						EMPTY_STRING,"lang",getLanguage()).getContent();
				// Matching ignores case; the first receipt with a matching name gives its type,
				// and null means no match.
				if ((receiptName != null) && 
						(receiptName.equalsIgnoreCase(name)))
					return current.getAttribute("type");
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	String lookupReceiptName(String withType)
	{
		try {
			// Finds the receipt by type, then its text in the current language; any failure
			// returns null.
			return document
				.findChildByAttribute("receipts/receipt","type",withType)
				.findChildByAttribute(EMPTY_STRING,"lang",getLanguage())
				.getContent();
		} catch (Exception e) {return null;}
	}
	
	BigDecimal getReceiptAmount()
	{
		String price;
		// Amount of the selected receipt type in the current currency; null when absent, which
		// getTotalAmount treats as zero.
		try {price = document
				.findChildByAttribute("receipts/receipt","type",getReceiptType())
				.findChildByAttribute("item/pricing/amts/a","",getCurrency())
				.getContent();
		    return new BigDecimal(price);
		} catch (Exception e) {return null;}
	}

	private BigDecimal getReceiptTax()
	{
		// short out if tax exempt
		if (isTaxExempt()) return BigDecimal.valueOf(0);
		// cannot get tax if no item tax or missing required items
		String amount;
		// Same chain as getItemTax but starting from the selected receipt; exemption or any
		// failure gives zero.
		try {
			amount = document
				.findChildByAttribute("receipts/receipt","type",getReceiptType())
				.findChildByAttribute("item/taxation/aTax","",getCountryCode())
				.findChildByAttribute("amts/a","",getCurrency())
				.getContent();
			return new BigDecimal(amount);
		} catch (Exception e) {return BigDecimal.valueOf(0);}
	}
	//-----------------------------------------------------------------------------------
	String[] getCurrencies()
	{
		// Built once: a code is kept only if the item has a price in it. priceText is always true
		// or false as text, so only a null code can still be filtered out.
		if (currencies == null)
		try {
			Vector list = new Vector();
			for (Enumeration i =
				document.getChildrenByPath(
					"currencies/currency").elements();
					i.hasMoreElements();)
			{
				XMLObject current = (XMLObject)i.nextElement();
				String code = current.getAttribute(""),
				  priceText = lookupItemPrice(current.getAttribute("")) != null
					? "true" : "false";
				if ((priceText != null) && 
					(priceText.equalsIgnoreCase("true")) && 
					(code != null))
					list.addElement(code);
			}
			currencies = sortUnique(list);
		} catch (Exception e1) {
			// A failure caches the empty array too, so the list is not built again.
			currencies = new String[0];
			}
		return currencies;
	}

	String getCurrencyName(String withCode)
	{
		try {
			return document.findChildByAttribute("currencies/currency","",withCode).
				getAttribute("");
		} catch (Exception e) {return null;}
	}
	
	private String findCurrencyName(String currencyCode)
	{
		try {
			return document
				.findChildByAttribute("currencies/currency","",currencyCode)
				.getAttribute("");
		} catch (Exception e) {return null;}
	}
	//-----------------------------------------------------------------------------------
	String[] getAcceptedCardNames()
	{
		String card;
		try {
			Vector list = new Vector();
			// Cards come from the entry of the current currency, so changing currency changes this
			// list; each type is shown by its localized name and types without one are dropped.
			for(Enumeration cards = 
				document.findChildByAttribute("currencies/currency","",getCurrency())
						.getChildrenByPath("acceptCreditCards/aCard")
						.elements();
					cards.hasMoreElements();)
			{
				XMLObject current = (XMLObject)cards.nextElement();
				card = lookupCardName(current.getAttribute(""));
				if (card != null) list.addElement(card);
			}
			return sortUnique(list);
		} catch (Exception e) {
			return new String[0];
		}
	}

	String findCardTypeByName(String name)
	{
		try {
			for(Enumeration i =
				document.getChildrenByPath("creditCards/card").
					elements();i.hasMoreElements();)
			{
				XMLObject current = (XMLObject)i.nextElement();
				String cardType = current.getAttribute("");
				String cardName = lookupCardName(cardType);
				// Reverse of lookupCardName: the first card type whose localized name equals the
				// given one, ignoring case, is returned.
				if ((cardName != null) && 
					(cardName.equalsIgnoreCase(name)))
				    return cardType;
			}
			return null;
		} catch (Exception e) {return null;}
	}
	
	private String lookupCardName(String cardType)
	{
		String cardName;
		// 1. try current language
		cardName = lookupCardNameInLanguage(cardType,getLanguage());
		// Fallback order is current language, default, the fixed fallbacks, then each configured
		// language; a blank name counts as missing, and null means none was found.
		if ((cardName != null) && (cardName.trim().length() > 0))
			return cardName;
		// 2. try default
		cardName = lookupCardNameInLanguage(cardType,"default");
		if ((cardName != null) && (cardName.trim().length() > 0))
			return cardName;
		// 3. try fixed fallbacks
		cardName = lookupCardNameInLanguage(cardType,EMPTY_STRING);
		if ((cardName != null) && (cardName.trim().length() > 0))
			return cardName;
		cardName = lookupCardNameInLanguage(cardType,"");
		if ((cardName != null) && (cardName.trim().length() > 0))
			return cardName;
		// 4. try all available langs
		if (getLanguages() != null)
		    for (int i = 0; i < getLanguages().length; i++)
			{
			    cardName = lookupCardNameInLanguage(
			    	cardType,getLanguages()[i]);
			    if ((cardName != null) && 
			    	(cardName.trim().length() > 0))
			    	return cardName;
			}
		// 5 give up ;-)
		return null;
	}

	private String lookupCardNameInLanguage(String cardType, String withLang)
	{
		try {
			// Picks the card by type, then its text child whose lang matches; failures give null.
			return document
				.findChildByAttribute("creditCards/card","",cardType)
				.findChildByAttribute(EMPTY_STRING,"lang",withLang)
				.getContent();
		} catch (Exception e) {return null;}
	}

	//-----------------------------------------------------------------------------------
	String[] getCountries()
	{
		if (countries == null)
		try {
			Vector list = new Vector();
			// Collected once and cached like the currencies; entries without the code attribute
			// are skipped.
			for (Enumeration i = document.getChildrenByPath("countries/c").elements();
					i.hasMoreElements();)
			{
				XMLObject current = (XMLObject)i.nextElement();
				String code = current.getAttribute("");
				if (code != null) list.addElement(code);
			}
			countries = sortUnique(list);
		} catch (Exception e) {
			countries = new String[0];
			}
		return countries;
	}

	String getCountryNameByCode(String code)
	{
		try {
			return document
					.findChildByAttribute("countries/c","",code)
					.getAttribute("");
		} catch (Exception e) {
			return null;
		}
	}
	
	private String lookupCountryName(String code)
	{
		try {
			return document
				.findChildByAttribute("countries/c","",code)
				.getAttribute("");
		} catch (Exception e) {return null;}
	}

	private String lookupCountryIso(String code)
	{
		try {
			return document
				.findChildByAttribute("countries/c","",code)
				.getAttribute("iso");
		} catch (Exception e) {return null;}
	}

	private String lookupCountry(String iso)
	{
		try {
			// Tries the ISO code in upper case, then in lower case; a null iso throws and yields
			// null.
			XMLObject corObject = 
				document.findChildByAttribute("countries/c", "iso", iso.toUpperCase());
			if (corObject == null)
				corObject = 
				document.findChildByAttribute("countries/c", "iso", iso.toLowerCase());
			return corObject.getAttribute("");
		} catch (Exception e) {return null;}
	}

	boolean isCcZipRequired()
	{
		String country = getCountry();
		try {
			// Only a ccZipRequired value of true, in any letter case, requires a ZIP; a missing
			// country or attribute gives false.
			if (document.findChildByAttribute(
				"countries/c","",country)
				.getAttribute("ccZipRequired")
				.equalsIgnoreCase("true"))
					 return true;
			else return false;
		} catch (Exception e) {return false;}
	}
	//-----------------------------------------------------------------------------------
	private String getCountryCode()
	{
		try {
			// Resolves the selected country's entry; its result is the key for every tax lookup in
			// this class.
			return document
				.findChildByAttribute("countries/c","",getCountry())
				.getAttribute("");
		} catch (Exception e) {
			return null;
		}
	}
	//-----------------------------------------------------------------------------------
	boolean isTaxApplicable()
	{
		try {
			String applicable = document.
				findChildByAttribute("taxes/tax","",getCountryCode())
					.getAttribute("");
			// A missing value or false means not applicable; otherwise tax applies only if
			// isTaxPositive finds a positive amount.
			if ((applicable == null) ||
				(applicable.equalsIgnoreCase("false")))
					 return false;
			else return isTaxPositive();
		} catch (Exception e) {
			return false;
		}
	}
	//-----------------------------------------------------------------------------------
	String getTaxImmunityMessage()
	{
		// The translated text, or the given fallback, has its tax tag replaced with the tax label;
		// a missing label becomes an empty string.
		String message = controller.
				translate("taxImmunity", "<TAX> does not apply to this order.");
		String tax = getTaxLabel();
		if (tax == null) tax = "";
		message = replaceTaxTag(message, tax);
		return message;
	}
	
	String getTaxSheetTitle()
	{
		String title = controller.
				translate("taxSheetTitle", "<TAX> Exemption");
		String tax = getTaxLabel();
		if (tax == null) tax = "";
		title = replaceTaxTag(title, tax);
		return title;
	}
	
	String getTaxInfoPrompt()
	{
		String message = controller.
				translate("pleaseProvideInformationTax", 
				"In order to not be charged <TAX>, " +
				"supply the following information");
		String tax = getTaxLabel();
		if (tax == null) tax = "";
		message = replaceTaxTag(message, tax);
		return message;		
	}
	
	private String replaceTaxTag(String in, String tax)
	{
		// Replaces only the first occurrence of the tag; the three branches differ only in which
		// side of the tag is empty, and text without the tag comes back unchanged.
		String out = in, tag = "";
		// Null text stays null.
		if (in == null) return null;
		if (in.length() < tag.length()) return in;
		if (tax == null) tax = "";
		final int index = in.indexOf(tag);
		// build out
		if (index > -1)
		{
			final int len    = in.length();
			final int tagEnd = index+tag.length();
			if (index == 0)
			{
				out = (new StringBuffer())
					.append(tax)
					.append(in.substring(
						tagEnd, len)).toString();	
			}
			else if (tagEnd == len)
			{
				out = (new StringBuffer())
					.append(in.substring(
						0,index)).append(tax).toString();
			}
			else
			{
				out = (new StringBuffer())
				.append(in.substring(0,index))
				        .append(tax)
				.append(in.substring(tagEnd,len))
				.toString();
			}
		}
		// return
		return out;
	}
	//-----------------------------------------------------------------------------------
	String getVatNumberLabel()
	{
		String label = controller.
				translate("vatNumber", "");
		String tax = getTaxLabel();
		if (tax == null) tax = "";
		label = replaceTaxTag(label, tax);
		return label;
	}
	//-----------------------------------------------------------------------------------
	boolean isTaxPositive()
	{
		String priceText;
		try {
			// The item tax is required, and without it the result is false; the receipt tax is
			// optional and added when found. Example: item 0.00 plus receipt 0.50 is positive, so
			// true. Tax exemption is not consulted here.
			priceText = document
				.findChildByAttribute("products/item/taxation/aTax","",getCountryCode())
				.findChildByAttribute("amts/a","",getCurrency())
				.getContent();
			BigDecimal sum = new BigDecimal(priceText);
			try {
				priceText = document
					.findChildByAttribute("receipts/receipt","type",getReceiptType())
					.findChildByAttribute("item/taxation/aTax","",getCountryCode())
					.findChildByAttribute("amts/a","",getCurrency())
					.getContent();
				sum = sum.add(new BigDecimal(priceText));
			} catch (Exception e) {}
			// A zero or negative sum counts as no tax.
			if (sum.compareTo(BigDecimal.valueOf(0)) <= 0)
				 return false;
			else return true;
		} catch (Exception e) {
			return false;
		}
	}
	//-----------------------------------------------------------------------------------
	String[] getProductNames()
	{
		// Built once and cached; names are collected, sorted and de-duplicated, and entries
		// without a name are skipped.
		if (productNames == null)
		try {
			Vector list = new Vector();
			for (Enumeration i =
				document.getChildrenByPath(EMPTY_STRING).elements();
					i.hasMoreElements();)
			{
				XMLObject current = (XMLObject)i.nextElement();
				String nm = current.getAttribute(EMPTY_STRING);
				if (nm != null) list.addElement(nm);
			}
			productNames = sortUnique(list);
		} catch (Exception e) {
			productNames = new String[0];
			}
		return productNames;
	}

	String findProductName()
	{
		String token = getCountryName();
		String[] list = getProductNames();
		// Returns the first product name, in sorted order, that contains the selected country's
		// name ignoring case; null if there is no country name or no product.
		if ((token==null)||(list==null)||(list.length==0)) return null;
		for (int i=0; i<list.length; i++)
		{
			try {
				if (list[i].toLowerCase().indexOf(token.toLowerCase().trim()) > -1)
					return list[i];
			} catch (Exception e) {}
		}
		return null;
	}
	//-----------------------------------------------------------------------------------
	String findValue(String forCode)
	{
		try {
			return document.findChildByAttribute(
				EMPTY_STRING,EMPTY_STRING,forCode).
				getAttribute(EMPTY_STRING);
		} catch (Exception e) {
			return null;
		   }
	}

	private String lookupValue(String forCode)
	{
		try {
			return document.findChildByAttribute(
				EMPTY_STRING,EMPTY_STRING,forCode).
				getAttribute(EMPTY_STRING);
		} catch (Exception e) {return null;}
	}
	
	//-----------------------------------------------------------------------------------
	String getTaxDisplayLabel()
	{
		// build "18% VAT"
		StringBuffer label = new StringBuffer();
		// Without a rate only the label remains; the final trim drops the trailing space otherwise
		// left after the percentage.
		String percent = getTaxRatePercentText();
		if (percent != null) label.append(percent.trim()+" ");
		label.append(getTaxLabel());
		return label.toString().trim();
	}
	
	private String getTaxLabel()
	{
		String label;
		// 1. try current language
		label = lookupTaxLabel(getLanguage());
		// Same fallback order as lookupCardName; if every step fails, the controller's translation
		// of taxLabel is used.
		if ((label != null) && (label.trim().length() > 0)) 
			return label;
		// 2. try default
		label = lookupTaxLabel("default");
		if ((label != null) && (label.trim().length() > 0)) 
			return label;
		// 3. try fixed fallbacks
		label = lookupTaxLabel(EMPTY_STRING);
		if ((label != null) && (label.trim().length() > 0)) 
			return label;
		label = lookupTaxLabel("");
		if ((label != null) && (label.trim().length() > 0)) 
			return label;
		// 4. try all available langs
		if (getLanguages() != null)
		    for (int i = 0; i < getLanguages().length; i++)
		    	{
			    label = lookupTaxLabel(getLanguages()[i]);
			    	if ((label != null) && (label.trim().length() > 0)) 
			    		return label;
		    	}
		// 5 give up ;-)
		return controller.translate("taxLabel", "");
	}

	private String lookupTaxLabel(String lang)
	{
		try {
				// Tax entry for the selected country, then its text in the given language.
				return document
				    .findChildByAttribute("taxes/tax","",getCountryCode())
				    .findChildByAttribute(EMPTY_STRING,"lang",lang)
				    .getContent();
		  } catch (Exception e) {
				return null;
		  }
	}

	private String getTaxRatePercentText()
	{
		try {
			String rate = document.
				findChildByAttribute("taxes/tax","",getCountryCode())
					.getAttribute("").trim();
			// A blank rate gives null so getTaxDisplayLabel omits the percentage; otherwise, for
			// example, a rate of 18 with spaces around it becomes 18%.
			if (rate.length() <= 0) return null;
			return new StringBuffer()
				         .append(rate)
				         .append("%").toString();
		} catch (Exception e) {
			return null;
		}
	}
	//-----------------------------------------------------------------------------------
	boolean hasTaxCharge()
	{
		// True only for a strictly positive total tax.
		if (getTotalTax().compareTo(
				BigDecimal.valueOf(0)) > 0)
			return true;
		else return false;
	}
	//-----------------------------------------------------------------------------------
	String getTaxRate()
	{
		try {
			return document
					.findChildByAttribute("taxes/tax","",getCountryCode())
					.getAttribute("");
		} catch (Exception e) {
			return null;
		}
	}
	//-----------------------------------------------------------------------------------
	String getTaxPartNumber()
	{
		try {
			return document
					.findChildByAttribute("taxes/tax","",getCountryCode())
					.getAttribute("partNo");
		} catch (Exception e) {
			return null;
		}
	}
	//-----------------------------------------------------------------------------------
	BigDecimal getTotalTax()
	{
		// Each part is zero when exempt or missing, so the sum is never null.
		return getItemTax().add(getReceiptTax());
	}
	//-----------------------------------------------------------------------------------
	String getLocalizedUrl(String which)
	{
		try {
			// Finds the named localized URL entry, then its URL for the current language, falling
			// back to default; any failure returns null.
			XMLObject urlObj =
				document.findChildByAttribute(
					"urls/localizedURL",EMPTY_STRING,which);
			XMLObject url = urlObj.findChildByAttribute(
				"url","lang",getLanguage());
			if (url == null) 
				url = urlObj.findChildByAttribute("url","lang","default");
				return url.getContent();
		} catch (Exception _e) { return null; }
	}

	int getUrlTime(String which)
	{
		try {
			XMLObject urlObj =
				document.findChildByAttribute(
					"urls/localizedURL",EMPTY_STRING,which);
			XMLObject url = urlObj.findChildByAttribute(
				"url","lang",getLanguage());
			if (url == null) 
				url = urlObj.findChildByAttribute("url","lang","default");
			// The URL's time attribute as an int; missing or unparseable gives 0, which
			// getCacheTime passes through.
			return Integer.parseInt(
				url.getAttribute("time"));
		} catch (Exception _e) { return 0; }
	}

	//-----------------------------------------------------------------------------------
	private static String[] sortUnique(Vector list)
	{
		// short circuit
		if ((list == null)||(list.size()==0)) 
			return new String[0];
		// get alpha sorted vector containing unique elements 
		Vector sorted = new Vector();
		for (Enumeration elements = list.elements();
			elements.hasMoreElements();)
		{
			String current = (String)elements.nextElement();
			// Exact duplicates are skipped, but strings differing only in case are both kept.
			// Example: b, A, b gives A, b, since A is inserted before b and the second b is
			// skipped.
			if (sorted.contains(current)) continue;
			int currentLength = sorted.size();
			for (int i = 0; i < currentLength; i++)
			{
				String test = (String)sorted.elementAt(i);
				// Inserts before the first element that sorts after it ignoring case; if none
				// does, the check below appends it at the end.
				if (current.toLowerCase().compareTo(test.toLowerCase()) < 0)
				{
					sorted.insertElementAt(current, i);
					break;
				}
			}
			if (!sorted.contains(current)) sorted.add(current);
		}
		// convert to array of strings
		int length = sorted.size();
		String[] result = new String[length];
		for (int i = 0; i < length; i++)
			result[i] = (String)sorted.elementAt(i);
		// return
		return result;
	}
	
	String formatAmount(BigDecimal amount, boolean includeCurrencyCode)
	{
		int groupSize;
		try {
			XMLObject current = document.
			findChildByAttribute("currencies/currency", "", getCurrency());
			// Grouping and decimal settings come from the current currency's entry; any missing or
			// unparseable setting makes the result null.
			groupSize = Integer.parseInt(
					current.getAttribute(""));
			String groupChar = current.getAttribute("");
			int decPlaces = Integer.parseInt(current.getAttribute("decPl"));
			String decChar = current.getAttribute("dec");
			String currency = null;
			// The currency code is appended only on request.
			if (includeCurrencyCode) currency = getCurrency();
			return formatAmountWithGrouping(
				amount, groupSize, groupChar, decPlaces, decChar, currency);
		} catch(Exception ex) {return null;}
   
	}
  
	private String formatAmountWithGrouping
	( BigDecimal amount, int groupSize,    String groupChar,
	  int decPlaces,     String decChar, String currency )
	{
		// short circuit
		if (amount == null) return null;
		// get as parts
		String preDec = EMPTY_STRING;
		String postDec = EMPTY_STRING;
		String amountText = amount.toString().trim();
		boolean isNegative = false;
		// is negative?
		int neg = amountText.indexOf("-");
		// Any minus sign marks the amount negative, and the first character is dropped.
		if (neg > -1)
		{
			isNegative = true;
			amountText = amountText.
				substring(1, amountText.length()).trim();
		}
		// split parts at "."
		int dec = amountText.indexOf(".");
		// Splits at the point; with no point the whole text is the integer part.
		if (dec < 0) preDec = amountText;
		else if (dec == 0) postDec = amountText;
		else
		{
			preDec = amountText.substring(0,dec);
			postDec = amountText.substring(dec+1, amountText.length());
		}
		// insert grouping to preDec
		final int len  = preDec.length();
		if ((groupSize > 0) && (len > 0))
		{
			StringBuffer preDecWithGrouping = new StringBuffer();
			for (int i = 0; i < len; i++)
			{
				preDecWithGrouping.append(preDec.charAt(i));
				// currentPlace counts digits still to the right; a separator follows each position
				// where that count is a positive multiple of groupSize. Example: 1234567 with size
				// 3 and a comma gives 1,234,567.
				int currentPlace = (len-i-1);
				if ((currentPlace > 0) &&
						((currentPlace % groupSize) == 0))
							preDecWithGrouping.append(groupChar);
			}
			preDec = preDecWithGrouping.toString();
		}
		// prepend "-" if negative
		if (isNegative)
			preDec = new String("-"+preDec);
		// construct amountWithCurrency
		String amountWithCurrency = preDec;
		// Extra fraction digits are cut, not rounded, and short fractions are padded with zeros.
		// Example: 1234567.891 with two places and a point gives 1,234,567.89; with decPlaces 0
		// the fraction is dropped.
		if (decPlaces > 0)
		{
			// ensure not too many places
			while (postDec.length() > decPlaces)
				postDec = postDec.substring(0,postDec.length()-1);
			// ensure not too few places
			while (postDec.length() < decPlaces)
				postDec = new String(postDec+"0");
			amountWithCurrency = 
				new String(preDec+decChar+postDec);
		}
		// Example: with USD requested the result is 1,234,567.89 USD.
		if (currency != null)
			amountWithCurrency =
			  new String(amountWithCurrency+" "+currency);
		// return amountWithCurrency
		return amountWithCurrency;
	}

} // END OF CLASS
