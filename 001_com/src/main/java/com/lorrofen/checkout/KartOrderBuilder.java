/*
 * Builds an order XML document from a fixed template. Most setters write attributes or element
 * text straight into the parsed tree. Customer and card address parts and the ACG key/value inputs
 * are instead held in fields and vectors, and are written into the tree only when toString runs.
 * toString clears and rebuilds both address elements and the acg element from that state and then
 * returns the serialized XML, so repeated calls produce the same sections rather than duplicates.
 * A second line item for VAT can be appended, and client metrics can be replaced.
 */
package com.lorrofen.checkout;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import net.jalvovia.error.XMLObject;

/**
 * This class provides a wrapper for XML document manipulation
 * of a KART order.
 */
final class KartOrderBuilder extends XMLObject
{

    // Customer streets vector
    private Vector customerStreets;
    /**
     * Address parts are kept outside the tree until fillAddress writes them. A null part is left
     * out of the output entirely.
     */
    private String customerCity;
    private String customerState;
    private String customerCountry;
    private String customerZip;

    // Card address streets vector
    private Vector cardStreets;
    private String cardCity;
    private String cardState;
    private String cardCountry;
    private String cardZip;

    /**
     * Created lazily by getAcgItems. Always read through that accessor, because the field stays
     * null until first use.
     */
    private Vector acgInputs;

    /**
     * Constant XML template doc
     */
    private static final String xmlTemplate = "" +
"<kartOrder currency=\"\" sourceDate=\"\"" +
     " paymentMethod=\"\"" +
     " xmlns=\"http://www.vendor.example/kart\">" +
"<total></total>" +
"<receipt sendReceipt=\"\" type=\"\"></receipt>" +
"<customer ID=\"\" type=\"registration\">" +
"<nameFirst></nameFirst>" +
"<nameLast></nameLast>" +
"<email></email>" +
"<address></address>" +
"</customer>" +
"<items>" +
"<item currency=\"\" dbName=\"\" displayName=\"\"" +
     " lineID=\"\" partNo=\"\" vendorID=\"\""
      + " supplierSKU=\"\">" +
"<priceEach></priceEach>" +
"<quantity></quantity>" +
"<total></total>" +
"<acg/>" +
"<vendorData></vendorData>" +
"</item>" +
"</items>" +
"<taxation/>" +
"<creditCard type=\"\">" +
"<name></name>" +
"<number></number>" +
"<expiryMonth></expiryMonth>" +
"<expiryYear></expiryYear>" +
"<securityID></securityID>" +
"<address></address>" +
"</creditCard>" +
"<vendorData></vendorData>" +
"<purchaseOrderNumber></purchaseOrderNumber>" +
"<affiliateTracking></affiliateTracking>" +
"</kartOrder>";


    /**
     * Passing null makes formatDate use the current date. Every order therefore starts stamped
     * with today's date, payment method "card" and item line ID "1".
     */
    public KartOrderBuilder() throws Exception
    {
        // Super constructor
        super(xmlTemplate);

        // Config
        setSourceDate(null);
        setPaymentMethod("card");
        setItemLineId("1");
    }

    // Top level
    public void setCurrency(String currency)
    {
        // A null value is written as an empty attribute, because toText maps null to "".
        setRootAttribute("currency", currency);
    }

    public void setSourceDate(Calendar date)
    {
        setRootAttribute("sourceDate", formatDate(date));
    }

    public void setPaymentMethod(String method)
    {
        setRootAttribute("paymentMethod", method);
    }




    // Transaction
    public void setTotal(BigDecimal amount)
    {
        setElementValue("total", amount);
    }


    // Return Receipt
    public void setReceipt(BigDecimal price)
    {
        // Writes the amount as the text of the receipt element, next to its sendReceipt and type
        // attributes.
        setElementValue("receipt", price);
    }

    public void setSendReceipt(boolean sendReceipt)
    {
        setElementFlagAttribute("receipt", "sendReceipt", sendReceipt);
    }

    public void setReceiptType(String type)
    {
        setElementAttribute("receipt", "type", type);
    }


    // Customer Information
    public void setCustomerId(String id)
    {
        setElementAttribute("customer", "ID", id);
    }

    public void setCustomerFirstName(String name)
    {
        setElementValue("customer/nameFirst", name);
    }

    public void setCustomerLastName(String name)
    {
        setElementValue("customer/nameLast", name);
    }

    public void setCustomerEmail(String email)
    {
        setElementValue("customer/email", email);
    }

    /**
     * A null email is ignored. If the customer element cannot be found, the new email element is
     * silently dropped.
     */
    public void setEmailElement(String email)
    {
        if (email == null) return;

        XMLObject cust = getChild("customer");
        XMLObject emailEl = new XMLObject("email", email);

        if (cust != null)
            cust.insertChild(emailEl, false);
    }

    public void addCustomerStreet(String street)
    {
        if (street != null)
        {
            // Null streets are skipped, so the line numbers written later are counted only over
            // non-null entries.
            getCustomerStreets().addElement(street);
        }
    }

    public void clearCustomerStreets()
    {
        getCustomerStreets().removeAllElements();
    }

    public void setCustomerCity(String city)
    {
        // Stored only; written into customer/address when toString calls updateAddresses.
        customerCity = city;
    }

    public void setCustomerState(String state)
    {
        customerState = state;
    }

    public void setCustomerZip(String zip)
    {
        customerZip = zip;
    }

    public void setCustomerCountry(String country)
    {
        customerCountry = country;
    }


    // Tax Codes
    public void setVatExemption(boolean isVatExempt, String memberState,
                                String vatNumber)
    {
        // These paths lie below the template's empty taxation element and are written with the
        // same helper as the other setters.
        setElementFlagAttribute("taxation/vat/vatExemptionData", "isVatExempt", isVatExempt);
        setElementValue("taxation/vat/vatExemptionData/memberState", memberState);
        setElementValue("taxation/vat/vatExemptionData/vatNumber", vatNumber);
    }


    public void addVatProduct(String productName, BigDecimal taxAmount,
                              String currency) throws Exception
    {
        try
        {
            // Uses the same markup as the template's item. The copy gets line ID "2", quantity 1
            // and taxAmount as both price and total. For example, a taxAmount of 4.50 writes
            // "4.50" into both priceEach and total.
            XMLObject itemNode = new XMLObject("<item currency=\"\" dbName=\"\" displayName=\"\" lineID=\"\" partNo=\"\" vendorID=\"\" supplierSKU=\"\"><priceEach></priceEach><quantity></quantity><total></total><acg/><vendorData></vendorData></item>");

            // Set attributes
            itemNode.setAttribute("currency", currency);
            itemNode.setAttribute("dbName", productName);
            itemNode.setAttribute("displayName", productName);
            itemNode.setAttribute("lineID", "2");
            itemNode.setAttribute("partNo", productName);
            itemNode.setChildContent("priceEach", toText(taxAmount), true);
            itemNode.setChildContent("quantity", "1", true);
            itemNode.setChildContent("total", toText(taxAmount), true);

            // Add the production elements
            addChildAt("items", itemNode, true);
        } catch (Exception e)
        {
            // Any failure, including one from parsing the item markup, is rethrown as KrmException
            // carrying the cause's text.
            throw new KrmException("Exception while adding VAT product to XML: " + e.toString());
        }
    }


    // Purchase item information
    public void setItemLineId(String lineId)
    {
        setElementAttribute("items/item", "lineID", lineId);
    }

    public void setItemVendorId(String vid)
    {
        setElementAttribute("items/item", "vendorID", vid);
    }

    public void setItemPartNo(String pno)
    {
        setElementAttribute("items/item", "partNo", pno);
    }

    public void setItemDbName(String dbname)
    {
        setElementAttribute("items/item", "dbName", dbname);
    }

    public void setItemSupplierSku(String supSKU)
    {
        setElementAttribute("items/item", "supplierSKU", supSKU);
    }

    public void setItemDisplayName(String displayName)
    {
        setElementAttribute("items/item", "displayName", displayName);
    }

    public void setItemCurrency(String currency)
    {
        setElementAttribute("items/item", "currency", currency);
    }

    public void setItemPriceEach(BigDecimal priceEach)
    {
        setElementValue("items/item/priceEach", priceEach);
    }

    public void setItemTotal(BigDecimal total)
    {
        setElementValue("items/item/total", total);
    }

    public void setItemQuantity(int quantity)
    {
        // Written as plain decimal text, for example 3 becomes "3".
        setElementValue("items/item/quantity",
            String.valueOf(quantity));
    }



    public void addAcgInput(String key, String value)
    {
        if (key != null)
        {
            // Null keys are filtered here, so the AcgKeyValuePair constructor's null-key exception
            // cannot come from this path. A null value is stored as "".
            getAcgItems().addElement(new AcgKeyValuePair(key, value));
        }
    }

    public void clearAcgInputs()
    {
        getAcgItems().removeAllElements();
    }


    // Vendor defined element: item/vendorData
    public void setItemVendorData(String vendorData)
    {
        setElementValue("items/item/vendorData", vendorData);
    }

    // Vendor defined element: vendor data
    public void setVendorData(String vendorData)
    {
        setElementValue("vendorData", vendorData);
    }

    // Credit card information
    public void setCreditCardType(String cardType)
    {
        setElementAttribute("creditCard", "type", cardType);
    }


    public void setCreditCardName(String name)
    {
        setElementValue("creditCard/name", name);
    }

    public void setCreditCardNumber(String number)
    {
        // Only ASCII digits are kept. For example, "1234-5678 90" is written as "1234567890", and
        // null gives an empty element.
        setElementValue("creditCard/number", digitsOnly(number));
    }

    public void setExpiryMonth(int problem)
    {
        // The month is written as given, with no padding or range check. For example, 3 is written
        // as "3", not "03".
        setElementValue("creditCard/expiryMonth",
            String.valueOf(problem));
    }

    public void setExpiryYear(int problem)
    {
        setElementValue("creditCard/expiryYear",
            String.valueOf(problem));
    }

    public void setSecurityId(String id)
    {
        setElementValue("creditCard/securityID", id);
    }

    public void addCardStreet(String street)
    {
        if (street != null)
        {
            getCardStreets().addElement(street);
        }
    }

    public void clearCardStreets()
    {
        getCardStreets().removeAllElements();
    }

    public void setCardCity(String city)
    {
        cardCity = city;
    }

    public void setCardState(String state)
    {
        cardState = state;
    }

    public void setCardZip(String zip)
    {
        cardZip = zip;
    }

    public void setCardCountry(String country)
    {
        cardCountry = country;
    }




    // purchase order number
    public void setPurchaseOrderNumber(String poNumber)
    {
        setElementValue("purchaseOrderNumber", poNumber);
    }

    public void setAffiliateTracking(String tracking)
    {
        setElementValue("affiliateTracking", tracking);
    }


    // Replaces the client metrics
    public void addClientMetrics(XMLObject clientInfo)
    {
        // A null argument leaves any existing metrics untouched.
        if (clientInfo == null) return;

        try {
            // Remove existing metrics if any
            XMLObject metrics = getChildByPath("clientMetrics/metrics");
            if (metrics != null)
            {
                // The old metrics node is removed first, so repeated calls replace the metrics
                // instead of piling them up.
                removeChild(metrics);
            }

            // Add new client metrics
            addChildAt("clientMetrics", clientInfo, true);
        }
        catch (Exception e)
        {
            // Ignore error
        }
    }



    // Consolidates addresses
    private void updateAddresses()
    {
        // Runs on every toString call, and fillAddress clears each address first, so the output
        // reflects the latest field values without duplicating them.
        fillAddress(getChildByPath("customer/address"),
            getCustomerStreets(),
            customerCity,
            customerState,
            customerZip,
            customerCountry
        );

        fillAddress(getChildByPath("creditCard/address"),
            getCardStreets(),
            cardCity,
            cardState,
            cardZip,
            cardCountry
        );
    }


    // Re-constructs the address part in XML from the given values
    private void fillAddress(XMLObject address, Vector street,
        String city, String state, String zip, String country)
    {
        // Both address paths exist in the template, so this throws only if the tree has lost them.
        if (address == null)
            throw new IllegalArgumentException("Null address object supplied to method: KARTOrder.updateAddressObject");

        // Clear out all children
        address.removeAllChildren();

        // Streets
        int length = street.size();
        // Each street becomes a street element numbered from 1. For example, two streets give
        // line="1" and line="2".
        for (int i = 0; i < length; i++)
        {
            String elementName = "street";
            String elementValue = (String)street.elementAt(i);

            XMLObject node = new XMLObject(elementName, elementValue);
            node.setAttribute("line", String.valueOf(i+1));
            address.addChild(node);
        }

        // City, State, Zip, country
        if (city    != null) address.setChildContent("city",      toText(city),    true);
        if (state   != null) address.setChildContent("state",     toText(state),   true);
        if (zip     != null) address.setChildContent("zipPostal", toText(zip),     true);
        if (country != null) address.setChildContent("country",   toText(country), true);
    }

    private void updateAcgInputs()
    {
        // Clear out ACG entries, if any
        XMLObject acgNode = getChildByPath("items/item/acg");
        // The template provides an empty acg element under the item, so this fails only if that
        // element has been removed.
        if (acgNode == null)
            {
                throw new IllegalStateException("KARTOrder XML is missing the required \"acg\" element.");
            }

        // There should not be any children under the ACG node
        acgNode.removeAllChildren();

        // Grab all acg elements, if any
        if (getAcgItems().size() > 0)
            {
                Enumeration enumerator = getAcgItems().elements();
                while (enumerator.hasMoreElements())
                    {
                        // Create each new ACG input tag
                        AcgKeyValuePair kvPair =
                            (AcgKeyValuePair)enumerator.nextElement();

                        // Prepare key and value
                        String key   = kvPair.getKey();
                        String value = kvPair.getValue();
                        // Each pair becomes an acgData element whose text is the value and whose
                        // key attribute is the key. It is added through the acgInput path below
                        // the acg node, in insertion order.
                        XMLObject child = new XMLObject("acgData", value);
                        child.setAttribute("key", key);

                        // Now add this child to the acg node
                        acgNode.addChildAt("acgInput", child, true);
                    }
            }
    }


    /**
     * This method generates and returns XML representations
     * (in addition to any base class support).
     */
    public String toString()
    {
        // Final/address update
        updateAddresses();

        // Update ACG
        updateAcgInputs();

        // Return back to base class
        return super.toXmlString();
    }


    // Accessors and mutators for the streets
    private Vector getCustomerStreets()
    {
        // Created on first use so the clear and add methods never see null.
        if (customerStreets == null)
        {
            customerStreets = new Vector();
        }
        return customerStreets;
    }

    private Vector getCardStreets()
    {
        if (cardStreets == null)
        {
            cardStreets = new Vector();
        }
        return cardStreets;
    }

    private Vector getAcgItems()
    {
        if (acgInputs == null)
            {
                acgInputs = new Vector();
            }
        return acgInputs;
    }

    // Content setters
    private void setElementValue(String xpath, Object o)
    {
        // Funnels every value through toText, so null becomes empty text and other objects use
        // their toString form, such as a BigDecimal's plain digits.
        super.setChildContent(xpath, toText(o), true);
    }

    private void setElementFlag(String xpath, boolean flag)
    {
        super.setChildContent(xpath, booleanText(flag), true);
    }


    private void setRootAttribute(String attributeName, Object o)
    {
        super.setAttribute(attributeName, toText(o));
    }

    private void setAttributeFlag(String attributeName, boolean flag)
    {
        super.setAttribute(attributeName, booleanText(flag));
    }

    private void setElementAttribute(String xpath, String attr, Object o)
    {
        super.setChildAttribute(xpath, attr, toText(o), true);
    }

    private void setElementFlagAttribute(String xpath, String attr, boolean flag)
    {
        super.setChildAttribute(xpath, attr, booleanText(flag), true);
    }


    // Translates a generic object to string
    private String toText(Object o)
    {
        if (o == null) return "";
        return o.toString();
    }

    /**
     * Produces the literal "true" or "false" used in every flag attribute.
     */
    private String booleanText(boolean flag)
    {
        if (flag)
           return "true";
        else
           return "false";
    }


    /**
     * Formats the date as month/day/year with no zero padding, and uses the current date when
     * given null.
     */
    private static String formatDate (Calendar date)
    {
        // Default
        if (date == null) date = Calendar.getInstance();
        String separator = "/";

        if (date == null)
        {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        // Month is 0-based
        int nMonth = date.get(Calendar.MONTH)+1;
        // The Calendar MONTH field is zero-based, so a value of 2 and a DATE of 5 produce "3/5/"
        // followed by the four-digit year.
        sb.append(nMonth + separator);

        sb.append(date.get(Calendar.DATE) + separator);
        sb.append(date.get(Calendar.YEAR));

        return sb.toString();
    }



    // Removes all non-numeric characters
    private static String digitsOnly(String s)
    {
        // Null and empty input both yield "", so the number element is written empty rather than
        // skipped.
        if (s == null || s.length() == 0)
            return "";

        String digits = "0123456789";
        StringBuffer digitString = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            // Keeps a character only if it is one of '0' to '9'. Letters, spaces and punctuation
            // are dropped.
            if (digits.indexOf(s.charAt(i)) != -1)
                digitString.append(s.charAt(i));
        }
        return digitString.toString();
    }


    /**
     * This class holds ACG key/value pairs.
     */
    protected class AcgKeyValuePair
    {
        private String key;
        private String value;

        /**
         * The inner class relies on the outer toText, so a null value is stored as "". A null key
         * is rejected, and the exception message includes the value.
         */
        public AcgKeyValuePair(String key, String value)
        {
            if (key == null)
            {
                throw new IllegalArgumentException(new StringBuffer("Null key value supplied to ACGKeyValuePair constructor.\nValue: ").append(value).toString());
            }

            this.key = key;
            this.value = toText(value);
        }

        public String getKey()
        {
            return key;
        }

        public String getValue()
        {
            return value;
        }

    } // End of protected class

}
