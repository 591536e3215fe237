package com.lorrofen.checkout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.RepaintManager;

/**
 * This class prints a component, or a textual content
 * laid out in an off-screen frame.
 */
class ComponentPrinter implements Printable
{
    private Component component;


    /**
     * Creates a printer for the given component.
     */
    ComponentPrinter(Component component)
    {
        this.component = component;
    }


    /**
     * This method lays out any textual content in an off-screen
     * frame and prints it.
     */
    static void showText(String contents)
    {
        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BorderLayout());
        textPanel.setBackground(Color.white);

        JTextArea textArea = new JTextArea(contents);
        textArea.setMargin(new Insets(2, 5, 2, 5));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);

        textPanel.add("Center", textArea);

        JFrame frame = new JFrame();
        frame.setSize(500, 700);
        frame.getContentPane().add(textPanel);
        // Placed far off-screen so the frame does not appear on the display when print() briefly
        // makes it visible to paint it.
        frame.setLocation(10000, 10000);

        // Create component, and print (enforce)...
        try {
            new ComponentPrinter(frame).startPrint();
        } finally {
            frame.dispose();
        }
    }


    /**
     * This method prints the given component.
     */
    static void printComponent(Component component)
    {
        new ComponentPrinter(component).startPrint();
    }



    /**
     * This method shows the print dialog and prints
     * if the user confirms it.
     */
    void startPrint()
    {
        // Printing the component
        PrinterJob printerJob = PrinterJob.getPrinterJob();
        printerJob.setPrintable(this);
        if (printerJob.printDialog())
        {
            try {
                printerJob.print();
            } catch(PrinterException pe) {
                // Failures are only written to standard output, and callers get no signal. A
                // cancelled print dialog prints nothing.
                System.out.println("Error printing: " + pe);
            }
        }
    }


    /**
     * This prints the component on a printer device
     */
    public int print(Graphics g, PageFormat pageFormat, int pageIndex)
    {
        // Only one page is produced. Content taller than the imageable area is cut off rather than
        // continued on a further page.
        if (pageIndex > 0)
        {
            return Printable.NO_SUCH_PAGE;
        }
        else
        {
            // User (0,0) typically outside imageable area
            Graphics2D g2d = (Graphics2D)g;
            g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            // With the back buffer off, painting goes straight to the printer graphics. Buffering
            // is switched back on afterwards whatever its earlier state was.
            disableDoubleBuffering(component);
            boolean isVisible = component.isVisible();
            component.setVisible(true);
            component.paint(g2d);
            component.setVisible(isVisible);
            enableDoubleBuffering(component);
            return Printable.PAGE_EXISTS;
        }
    }





    /**
     * This method turns off double buffering of the repaint manager
     */
    static void disableDoubleBuffering(Component c)
    {
        RepaintManager currentManager = RepaintManager.currentManager(c);
        currentManager.setDoubleBufferingEnabled(false);
    }

    /**
     * This method turns on double buffering of the repaint manager
     */
    static void enableDoubleBuffering(Component c)
    {
        RepaintManager currentManager = RepaintManager.currentManager(c);
        currentManager.setDoubleBufferingEnabled(true);
    }
}
