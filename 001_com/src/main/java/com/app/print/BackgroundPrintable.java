/*
 * Prints one page of a PageableComponent. If the graphics comes from a printer job, the shared
 * PageLayout is first set up from that job. The page is then filled white, and
 * PageableComponent.layoutPagesOf draws the owner's page at the index fixed at construction. The
 * third print argument is passed on as pagesPerSheet.
 */
package com.app.print;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterGraphics;

 class BackgroundPrintable
   implements Printable
 {
   int pageIndex = 0;
   int printCount = 0;
   private final PageableComponent owner;

   public int print(Graphics g, PageFormat pageFormat, int pagesPerSheet)
   {
     if (g instanceof PrinterGraphics)
     {
       PageLayout.initFromJob(((PrinterGraphics)g).getPrinterJob());
     }
     Graphics2D g2 = (Graphics2D)g;
     g2.translate(0, 0);
     g2.setColor(Color.white);
     g2.fillRect(0, 0, (int)pageFormat.getWidth(), (int)pageFormat.getHeight());

     return PageableComponent.layoutPagesOf(owner, g2, this.pageIndex, pagesPerSheet);
   }

   BackgroundPrintable(PageableComponent owner, int index) {
     this.owner = owner;
     this.printCount = 0;
     this.pageIndex = index;
   }
 }
