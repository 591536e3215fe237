/*
 * Presents another Pageable as sheets that each carry several of its pages. For 2, 4, 6, 9 or 16
 * per sheet, formats are built from PageLayout's page size, and each sheet is drawn by an
 * NUpPrintable that reads this object's delegate, pagesPerSheet and totalPages. Any other count
 * hands formats straight to the delegate.
 */
package com.app.print;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;

 class NUpPageable
   implements Pageable
 {
   Pageable delegate;
   int pagesPerSheet;
   int totalPages;
   static final int POINTS_PER_INCH = 72;

   public int getNumberOfPages()
   {
     // This also refreshes totalPages, which NUpPrintable uses to stop; e.g. 10 pages at 4 per
     // sheet give ceil(2.5) = 3 sheets.
     this.totalPages = this.delegate.getNumberOfPages();
     return (int)Math.ceil(this.totalPages / (1.0D * this.pagesPerSheet));
   }

   public PageFormat getPageFormat(int pageIndex)
   {
     if ((this.pagesPerSheet != 2) && (this.pagesPerSheet != 4) && (this.pagesPerSheet != 6) && (this.pagesPerSheet != 9) && (this.pagesPerSheet != 16))
     {
       return this.delegate.getPageFormat(pageIndex);
     }

     PageFormat pf = new PageFormat();
     Paper paper = new Paper();
     paper.setImageableArea(0.0D, 0.0D, PageLayout.getPageWidth(), PageLayout.getPageHeight());

     paper.setSize(PageLayout.getPageWidth(), PageLayout.getPageHeight());
     pf.setPaper(paper);
     if ((this.pagesPerSheet == 2) || (this.pagesPerSheet == 6))
     {
       // Orientation 0 is PageFormat.LANDSCAPE and 1 below is PORTRAIT.
       pf.setOrientation(0);

       if (PrintPreview.modeFlag == (0)) {
         return pf;
       }
     }

     pf.setOrientation(1);

     return pf;
   }

   public Printable getPrintable(int pageIndex) {
     return new NUpPrintable(this, pageIndex);
   }

   public NUpPageable(Pageable delegate, int pagesPerSheet) {
     this.delegate = delegate;
     this.pagesPerSheet = pagesPerSheet;
   }
 }
