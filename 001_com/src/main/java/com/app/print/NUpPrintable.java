/*
 * Draws one sheet of an N-up print: consecutive pages of the owner's delegate are scaled into a
 * grid of cells on a white sheet, each outlined in black. print works out margins in points, the
 * cell size, one common scale and the cell origins for the owner's pagesPerSheet. It then calls
 * printCell row by row, starting at pagesPerSheet times this sheet's index. The graphics and
 * format of the current call are kept in fields for printCell. Counts other than 2, 4, 6, 9 and 16
 * pass the whole call to the delegate's printable for this index.
 */
package com.app.print;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterGraphics;

class NUpPrintable implements Printable
{
   int printableWidth;
   int printableHeight;

   /**
    * These fields are set by each print call and read by printCell, so printCell only works after
    * print has set them.
    */
   Graphics2D g2;
   int pageIndex;
   PageFormat pf;
   private final NUpPageable owner;

   public int print(Graphics g, PageFormat pageFormat, int sheetIndex) throws PrinterException
   {
     if ((owner.pagesPerSheet != 2) &&
         (owner.pagesPerSheet != 4) &&
         (owner.pagesPerSheet != 6) &&
         (owner.pagesPerSheet != 9) &&
         (owner.pagesPerSheet != 16))
     {
       return owner.delegate.getPrintable(pageIndex).print(g, pageFormat, sheetIndex);
     }

      // Nup-ing must be enabled
      if (g instanceof PrinterGraphics)
      {
         PageLayout.initFromJob(((PrinterGraphics)g).getPrinterJob());
      }

      g2 = (Graphics2D) g;

      pf = pageFormat;

     g2.translate(0, 0);
     g2.setColor(Color.white);
     g2.fillRect(0, 0, (int)pageFormat.getWidth(), (int)pageFormat.getHeight());
     g2.setColor(Color.black);

     double hMargin, vMargin;
     // Default margins are multiplied by 72, treating them as inches and giving points. The larger
     // of left and right, and of top and bottom, is used on both sides.
     double bottomMargin = 72 * PageLayout.instance.getDefaultBottomMargin();
     double topMargin = 72 * PageLayout.instance.getDefaultTopMargin();
     hMargin = Math.max(72 * PageLayout.instance.getDefaultLeftMargin(), 72 * PageLayout.instance.getDefaultRightMargin());
     vMargin = Math.max(topMargin, bottomMargin);

     printableWidth = ((int)PageLayout.getPageWidth());
     printableHeight = ((int)PageLayout.getPageHeight());

     // The page width is fitted to hyt and the page height to wid, the reverse of the 4, 9 and 16
     // cases. E.g. 612 by 792 points with 36-point margins give wid 540, hyt 342 and scale
     // min(342/612, 540/792) ≈ 0.559.
     if (owner.pagesPerSheet == 2)
     {
       double wid = printableWidth - 2 * hMargin;
       double hyt = (printableHeight - 3 * vMargin) / 2;

       double scale = Math.min(hyt / printableWidth, wid / printableHeight);

       double x1 = vMargin + (hyt - printableWidth * scale) / 2;

       double x2 = x1 + hyt + vMargin;

       double y1 = hMargin + (wid - printableHeight * scale) / 2;

       double y2 = printableWidth - y1;

       // This is the first page of the sheet; e.g. 2 per sheet on sheet 3 starts at page 6. A
       // start at or past totalPages means the sheet does not exist.
       int index = owner.pagesPerSheet * pageIndex;
       if (index >= owner.totalPages)
       {
         return Printable.NO_SUCH_PAGE;
       }

       // An exception from any cell ends the remaining cells of this sheet, and the sheet is still
       // reported as existing.
       try
       {
         printCell(index++, scale, x1, y1, x1, y2);

         printCell(index++, scale, x2, y1, x2, y2);
       }
       catch (Exception e) { }

       return Printable.PAGE_EXISTS;
     } if (owner.pagesPerSheet == 4)
     {
       double wid = (printableWidth - 3 * hMargin) / 2;
       double hyt = (printableHeight - 3 * vMargin) / 2;

       double scale = Math.min(wid / printableWidth, hyt / printableHeight);

       double x1 = hMargin + (wid - printableWidth * scale) / 2;

       double x2 = x1 + wid + hMargin;

       double y1 = vMargin + (hyt - printableHeight * scale) / 2;

       double y2 = y1 + hyt + vMargin;

       // x3 and y3 are the lower edges of the first and second rows. Since 2*hyt + 3*vMargin
       // equals the page height, H - y2 works out to y1 + H*scale, about 370 and 748 above;
       // printCell starts turned pages there.
       double x3 = printableHeight - y2;
       double y3 = printableHeight - y1;

       int index = owner.pagesPerSheet * pageIndex;
       if (index >= owner.totalPages)
       {
         return Printable.NO_SUCH_PAGE;
       }

       try
       {
         printCell(index++, scale, x1, y1, x1, x3);

         printCell(index++, scale, x2, y1, x2, x3);

         printCell(index++, scale, x1, y2, x1, y3);

         printCell(index++, scale, x2, y2, x2, y3);
       }
       catch (Exception e) { }

       return Printable.PAGE_EXISTS;
     } if (owner.pagesPerSheet == 6)
     {

       // Six cells in two columns of three. As with two per sheet, the page width is fitted to hyt
       // and the height to wid, so x positions step by hyt and vMargin while y positions step by
       // wid and hMargin.
       double wid = (printableWidth - 3 * hMargin) / 2;
       double hyt = (printableHeight - 4 * vMargin) / 3;

       double scale = Math.min(wid / printableHeight, hyt / printableWidth);

       double x1 = vMargin + (hyt - printableWidth * scale) / 2;

       double x2 = x1 + hyt + vMargin;

       double x3 = x2 + hyt + vMargin;

       double y1 = hMargin + (wid - printableHeight * scale) / 2;

       double y2 = y1 + wid + hMargin;

       double x4 = printableWidth - y1;

       double x5 = printableWidth - y2;

       int index = owner.pagesPerSheet * pageIndex;
       if (index >= owner.totalPages)
       {
         return Printable.NO_SUCH_PAGE;
       }

       try
       {
         printCell(index++, scale, x1, y1, x1, x5);

         printCell(index++, scale, x2, y1, x2, x5);

         printCell(index++, scale, x3, y1, x3, x5);

         printCell(index++, scale, x1, y2, x1, x4);

         printCell(index++, scale, x2, y2, x2, x4);

         printCell(index++, scale, x3, y2, x3, x4);
       }
       catch (Exception e) { }

       return Printable.PAGE_EXISTS;
     }
     if (owner.pagesPerSheet == 9)
     {
       // Three by three upright cells; e.g. 612 by 792 points with 36-point margins give wid 156,
       // hyt 216 and scale min(156/612, 216/792) ≈ 0.255.
       double wid = (printableWidth - 4 * hMargin) / 3;
       double hyt = (printableHeight - 4 * vMargin) / 3;

       double scale = Math.min(wid / printableWidth, hyt / printableHeight);

       double x1 = hMargin + (wid - printableWidth * scale) / 2;

       double x2 = x1 + wid + hMargin;

       double x3 = x2 + wid + hMargin;

       double y1 = vMargin + (hyt - printableHeight * scale) / 2;

       double y2 = y1 + hyt + vMargin;

       double y3 = y2 + hyt + vMargin;

       // x4, x5 and x6 mirror y1, y2 and y3 against the page height, giving the lower edges of the
       // third, second and first rows.
       double x4 = printableHeight - y1;

       double x5 = printableHeight - y2;

       double x6 = printableHeight - y3;

       int index = owner.pagesPerSheet * pageIndex;
       if (index >= owner.totalPages)
       {
         return Printable.NO_SUCH_PAGE;
       }

       try
       {
         printCell(index++, scale, x1, y1, x1, x6);

         printCell(index++, scale, x2, y1, x2, x6);

         printCell(index++, scale, x3, y1, x3, x6);

         printCell(index++, scale, x1, y2, x1, x5);

         printCell(index++, scale, x2, y2, x2, x5);

         printCell(index++, scale, x3, y2, x3, x5);

         printCell(index++, scale, x1, y3, x1, x4);

         printCell(index++, scale, x2, y3, x2, x4);

         printCell(index++, scale, x3, y3, x3, x4);
       }
       catch (Exception e) { }

       return Printable.PAGE_EXISTS;
     }
     if (owner.pagesPerSheet == 16)
     {
       // Four by four upright cells in the same pattern; the same example gives wid 108, hyt 153
       // and scale ≈ 0.176.
       double wid = (printableWidth - 5 * hMargin) / 4;
       double hyt = (printableHeight - 5 * vMargin) / 4;

       double scale = Math.min(wid / printableWidth, hyt / printableHeight);

       double x1 = hMargin + (wid - printableWidth * scale) / 2;

       double x2 = x1 + wid + hMargin;

       double x3 = x2 + wid + hMargin;

       double x4 = x3 + wid + hMargin;

       double y1 = vMargin + (hyt - printableHeight * scale) / 2;

       double y2 = y1 + hyt + vMargin;

       double y3 = y2 + hyt + vMargin;

       double y4 = y3 + hyt + vMargin;

       double x5 = printableHeight - y1;

       double x6 = printableHeight - y2;

       double x7 = printableHeight - y3;

       double x8 = printableHeight - y4;

       int index = owner.pagesPerSheet * pageIndex;
       if (index >= owner.totalPages)
       {
         return Printable.NO_SUCH_PAGE;
       }

       try
       {
         printCell(index++, scale, x1, y1, x1, x8);

         printCell(index++, scale, x2, y1, x2, x8);

         printCell(index++, scale, x3, y1, x3, x8);

         printCell(index++, scale, x4, y1, x4, x8);

         printCell(index++, scale, x1, y2, x1, x7);

         printCell(index++, scale, x2, y2, x2, x7);

         printCell(index++, scale, x3, y2, x3, x7);

         printCell(index++, scale, x4, y2, x4, x7);

         printCell(index++, scale, x1, y3, x1, x6);

         printCell(index++, scale, x2, y3, x2, x6);

         printCell(index++, scale, x3, y3, x3, x6);

         printCell(index++, scale, x4, y3, x4, x6);

         printCell(index++, scale, x1, y4, x1, x5);

         printCell(index++, scale, x2, y4, x2, x5);

         printCell(index++, scale, x3, y4, x3, x5);

         printCell(index++, scale, x4, y4, x4, x5);
       }
       catch (Exception e)
       {

       }

       return Printable.PAGE_EXISTS;
     }
     return Printable.PAGE_EXISTS;
   }

   /**
    * Draws one delegate page into a cell, then restores the sheet transform so every cell is
    * placed from the same origin. Pages whose own format is portrait move to (x1, y1), the cell's
    * top-left corner. Others move to (x2, y2), the lower-left corner in the 4, 9 and 16 layouts,
    * and turn a quarter turn counterclockwise so their width runs up the sheet. Scaling comes
    * after the move and turn, so it applies in page units. The delegate prints with the sheet's
    * format, not the page's.
    */
   private int printCell(int index, double scale, double x1, double y1, double x2, double y2) throws PrinterException
   {
     int result = Printable.PAGE_EXISTS;

     AffineTransform at = g2.getTransform();

     Printable delegate = this.owner.delegate.getPrintable(index);

     PageFormat efpf = this.owner.delegate.getPageFormat(index);

     boolean isPortrait = efpf.getOrientation() == 1;

     if (isPortrait)
     {
       g2.translate(x1, y1);
       if (PrintPreview.modeFlag != (0))
       {
         g2.translate(x2, y2);
         g2.rotate(-Math.PI / 2);
       }
     }
     else
     {
       g2.translate(x2, y2);
       g2.rotate(-Math.PI / 2);
     }
     g2.scale(scale, scale);
     result = delegate.print(g2, pf, index);

     // The frame uses the page size in page units, swapped for turned pages, so after scaling 612
     // by 792 at 0.412 it outlines about 252 by 326.
     int w = printableWidth;
     int h = printableHeight;
     if (!isPortrait)
     {
       w = printableHeight;
       h = printableWidth;
     }
     g2.drawRect(0, 0, w, h);

     g2.setTransform(at);

     return result;
   }

   NUpPrintable(NUpPageable owner, int pageIndex) {
     this.owner = owner;
     this.pageIndex = pageIndex;
   }
 }
