/*
 * Collects the parts of a krmData XML string and joins them in build(). The add methods format
 * each displayName or price element at once and store it as text, so elements appear in the order
 * they were added, with all display names before all prices. build() first checks that a vendor
 * ID, a product dbName, at least one display name and at least one price are present, and throws
 * KrmException naming the first one missing.
 */
package com.lorrofen.checkout;

import java.util.ArrayList;

/**
 * <p>Title: KrmInitStringMaker</p>
 * <p>Description: Helper class that builds the krmData XML initialization string</p>
 */

public class KrmInitStringMaker
{

  private String vendorId;
  private ArrayList displayNames = new ArrayList();
  private ArrayList prices = new ArrayList();
  /**
   * Both failure URLs default to empty, so their elements are always written, empty when never
   * set.
   */
  private String transactionFailureUrl = "";
  private String connectionFailureUrl = "";
  private String productDbName;
  /**
   * Written into the supplierSKU attribute as n/a unless setSupplierSku replaces it.
   */
  private String supplierSku = "n/a";


   public void setVendorId( String vendorId )
   {
      this.vendorId = vendorId;
   }  // end setVendorId( String )


   public void setTransactionFailureUrl( String transactionFailureUrl )
   {
      this.transactionFailureUrl = transactionFailureUrl;
   }  // end setTransactionFailureUrl( String )


   public void setConnectionFailureUrl( String connectionFailureUrl )
   {
      this.connectionFailureUrl = connectionFailureUrl;
   }  // end setConnectionFailureUrl( String )


   public void setProductDbName( String productDbName )
   {
      this.productDbName = productDbName;
   }  // end setProductDbName( String )


   public void setSupplierSku( String supplierSku )
   {
      this.supplierSku = supplierSku;
   }  // end setSupplierSku( String )


   public void addDisplayName( String language, String displayName )
   {
      // The language is lowercased, so ("EN", "Widget") yields <displayName
      // lang="en">Widget</displayName>; a null language throws NullPointerException.
      String item = "<displayName lang=\"" + language.toLowerCase() + "\">" + displayName + "</displayName>";

      displayNames.add( item );
   }  // end addDisplayName( String, String )


   public void addPrice( String currency, String price )
   {
      String item = "<price currency=\"" + currency.toUpperCase() + "\">" + price + "</price>";
      prices.add( item );
   }  // end addPrice( String, String )


   public void addPriceWithBase( String currency, String price, String baseCurrency )
   {
      // Writes a self-closing element whose amount sits in basePrice; ("eur", "10", "usd") yields
      // <price currency="EUR" basePrice="10" baseCurrency="USD"/>.
      String item = "<price currency=\"" + currency.toUpperCase() + "\" basePrice=\"" + price + "\" baseCurrency=\"" + baseCurrency.toUpperCase() + "\"/>";
      prices.add( item );
   }  // end addPriceWithBase( String, String, String )


   public String build() throws KrmException
   {
      if ( vendorId == null )
      {
         throw new KrmException( "vendorID is required." );
      }

      if ( productDbName == null )
      {
         throw new KrmException( "Product dbName is required." );
      }

      if ( displayNames.size() == 0 )
      {
         throw new KrmException( "At least one product display name is required." );
      }

      if ( prices.size() == 0 )
      {
         throw new KrmException( "At least one price element is required." );
      }

      String buffer = "<krmData vendorID=\"" + vendorId + "\">";

      buffer += ( "<transactionFailureURL>" + transactionFailureUrl + "</transactionFailureURL>" );
      buffer += ( "<connectionFailureURL>" + connectionFailureUrl + "</connectionFailureURL>" );

      // partNo is always written empty; only dbName and supplierSKU carry values.
      buffer += ( "<products><product partNo=\"\" dbName=\"" + productDbName + "\" supplierSKU =\"" + supplierSku + "\">" );

      for ( int i = 0; i < displayNames.size(); i++ )
      {
         buffer += displayNames.get( i );
      }  // end for

      for ( int i = 0; i < prices.size(); i++ )
      {
         buffer += prices.get( i );
      }  // end for
      buffer += "</product></products></krmData>";

      return buffer;
   }  // end build( void )
}  // end class KrmInitStringMaker
