/*
 * Builds and runs a Swing print-preview dialog that renders each page of a Pageable into an
 * offscreen image and lets the user page through, zoom, switch to a two-page view, open page
 * setup, print or close. The constructor seeds the static view state (current page, two-page flag,
 * zoom) from the PrintPreview controller, and buildUi wires every button to a listener class that
 * calls back through the static invoke methods. Each navigation or zoom action changes that state,
 * then calls refreshPage, which re-renders through renderPage and resizes the window around the
 * new images. Rendered images come from two small static rings of reusable buffers, one for
 * portrait shapes and one for landscape. Button labels and tips are static, loaded once from a
 * resource bundle, and can be replaced beforehand with applyLabelOverride.
 */
package com.app.print;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

class PrintPreviewDialog extends JDialog {
   Frame parentFrame;
   /**
    * Static, so the most recently constructed dialog's controller is the one that the static
    * paintPage reports print exceptions to.
    */
   static PrintPreview controller;
   Pageable pageable;
   boolean modal;

   /**
    * Length of both cache rings; setCacheSize keeps it at least 1 and reallocates the arrays
    * whenever it changes.
    */
   static int cacheSize = 1;
   /**
    * Ring of reusable images whose width is less than their height; slot 0 is the next one handed
    * out and the last slot is the one handed out most recently.
    */
   static BufferedImage portraitCache[] = new BufferedImage[cacheSize];
   static BufferedImage landscapeCache[] = new BufferedImage[cacheSize];
   /**
    * Chooses the pixel type for every image created or reused from the caches; obtainImage
    * discards a cached image whose type no longer matches.
    */
   static boolean grayscale = false;
   PagePreviewPanel pagePanel;
   PreviewScrollPane scrollPane;

   BufferedImage currentImage;
   /**
    * Only rendered in two-page mode, where it holds the page after currentPage.
    */
   BufferedImage nextImage;

   JButton printButton;
   JButton previousPageButton;
   JButton nextPageButton;
   JButton firstPageButton;
   JButton lastPageButton;
   JButton zoomInButton;
   JButton zoomOutButton;
   JButton twoPageButton;

   static String previousPageTip;
   static String nextPageTip;
   static String firstPageTip;
   static String lastPageTip;
   static String zoomOutTip;
   static String zoomInTip;
   static String twoPageTip;
   static String singlePageTip;

   static String dialogTitle;
   static String printText;
   static String settingsText;
   static String closeText;
   static String pageWordText;
   static String ofWordText;
   /**
    * True until the static labels have been loaded once, from either buildUi or
    * applyLabelOverride; afterwards it stays false for every later dialog.
    */
   static boolean labelsLoaded = true;
   String twoPageText = decryptString("");
   String singlePageText = decryptString("");
   String zoomOutText = "";
   String zoomInText = "";

   JTextField pageField;
   JTextField zoomField;
   JLabel pageCountLabel;

   /**
    * Read from the pageable in buildUi and again in reloadPages; every page number is clamped
    * against it.
    */
   int pageCount;
   int pendingCount;
   int scratchCount;

   /**
    * The view state is static, so it is shared by all dialogs and exposed through the static
    * getters; the constructor overwrites it from the controller.
    */
   static boolean twoPageMode;
   static double zoomFactor;
   static int currentPage;

   /**
    * Converts the PageLayout margins into the 1/72-inch units of the print graphics space.
    */
   private static final int pointsPerInch = 72;
   private Dimension screenSize = null;
   /**
    * Subtracted from the screen height wherever the dialog is fitted to the screen, so the window
    * is never sized into that strip.
    */
   private int taskbarHeight = 32;
   /**
    * Zoom steps in percent, kept ascending; zoomIn and zoomOut walk them, and the first and last
    * entries decide when the zoom buttons are disabled.
    */
   int[] zoomLevels = {10, 25, 50, 75, 100, 150, 200, 300, 400};

   static double getZoomFactor() {
      return zoomFactor;
   }

   static int getCurrentPage() {
      return currentPage;
   }

   static boolean isTwoPageMode() {
      return twoPageMode;
   }

   /**
    * The static state must be set before buildUi, because buildUi reads the zoom for the zoom
    * field and the page number for the first render.
    */
   PrintPreviewDialog(Frame parent, boolean modal,
         PrintPreview controller, Pageable pageable) {
      super(parent, decryptString(""), modal);
      this.controller = controller;
      this.pageable = pageable;
      this.parentFrame = parent;
      this.modal = modal;
      currentPage = controller.getSpacing();
      twoPageMode = controller.isShowProgress();
      zoomFactor = controller.getScale();

      buildUi();
   }

   private void buildUi() {
      JPanel windowContentPane = new JPanel();
      windowContentPane.setLayout(new BorderLayout());
      pageCount = pageable.getNumberOfPages();
      // With no pages there is no preview panel or scroll pane, the print button is disabled, the
      // navigation bar is never added and no page is rendered.
      boolean hasPages = (pageCount > 0);
      if (hasPages) {
         pagePanel = new PagePreviewPanel(this, this);
         scrollPane = new PreviewScrollPane(this);
         scrollPane.setVisible(true);
         scrollPane.setSize(pagePanel.getPreferredSize());
         scrollPane.getViewport().add(pagePanel);
         windowContentPane.add(scrollPane, decryptString(""));
      }

      // The labels are static, so the bundle is read only for the first dialog built; later
      // dialogs reuse those values, including any overrides.
      if (labelsLoaded) {
         loadLabels(controller);
         labelsLoaded = false;
      }
      setTitle(dialogTitle);
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new FlowLayout());

      JButton primaryButton = new JButton(printText);
      buttonPanel.add(primaryButton);
      primaryButton.setFocusPainted(false);
      TryActionListener primaryActionListener = new TryActionListener(this);
      primaryButton.addActionListener(primaryActionListener);
      // WHEN_IN_FOCUSED_WINDOW makes the keystroke fire while any component in this dialog has
      // focus, not only the button.
      primaryButton.registerKeyboardAction(primaryActionListener,
            KeyStroke.getKeyStroke(decryptString("")),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
      primaryButton.setEnabled(hasPages);

      // The settings button always gets its listener, but it is placed in the panel only when the
      // controller enables the page dialog.
      AbstractButton secondaryButton = new JButton(settingsText);

      if (controller.isDialogEnabled()) {
         buttonPanel.add(secondaryButton);
      }

      secondaryButton.setFocusPainted(false);
      secondaryButton.addActionListener(new PrimaryActionListener(this));

      JButton closeButton = new JButton(closeText);
      buttonPanel.add(closeButton);
      closeButton.setFocusPainted(false);
      CloseButtonListener closeButtonListener = new CloseButtonListener(this);
      closeButton.addActionListener(closeButtonListener);
      closeButton.registerKeyboardAction(closeButtonListener,
            KeyStroke.getKeyStroke(decryptString("")),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
      windowContentPane.add(buttonPanel, decryptString(""));

      addWindowListener(new WindowCloseAdapter(this));

      JPanel navigationPanel = new JPanel();
      navigationPanel.setLayout(new FlowLayout());
      firstPageButton = new JButton(decryptString(""));
      // Every navigation and zoom button is given the first-page button's preferred height, so the
      // bar has one height; the first-page button passes itself as the reference.
      styleButton(firstPageButton, firstPageButton);
      firstPageButton.setToolTipText(firstPageTip);
      navigationPanel.add(firstPageButton);
      firstPageButton.setFocusPainted(false);
      FirstPageButtonListener firstPageActionListener =
            new FirstPageButtonListener(this);
      firstPageButton.addActionListener(firstPageActionListener);
      firstPageButton.registerKeyboardAction(firstPageActionListener,
            KeyStroke.getKeyStroke(decryptString("")),
            JComponent.WHEN_IN_FOCUSED_WINDOW);

      previousPageButton = new JButton("");
      styleButton(previousPageButton, firstPageButton);
      previousPageButton.setToolTipText(previousPageTip);
      navigationPanel.add(previousPageButton);
      previousPageButton.setFocusPainted(false);
      PreviousPageButtonListener previousPageActionListener =
            new PreviousPageButtonListener(this);
      previousPageButton.addActionListener(previousPageActionListener);
      previousPageButton.registerKeyboardAction(
            previousPageActionListener,
            KeyStroke.getKeyStroke(decryptString("")),
            JComponent.WHEN_IN_FOCUSED_WINDOW);

      pageField = new JTextField("");
      // One more column than the digits of a typical page count: 57 pages gives 3 columns, 500
      // gives 4 and 5000 gives 5.
      pageField.setColumns(1 + ((pageCount < 100) ? 2 : ((pageCount < 1000) ?
            3 : 4)));
      pageField.setHorizontalAlignment(JTextField.CENTER);
      pageField.addActionListener(new GoToPageButtonListener(this));
      navigationPanel.add(new JLabel(pageWordText));
      navigationPanel.add(pageField);
      navigationPanel.add(new JLabel(ofWordText));
      pageCountLabel = new JLabel("" + pageCount);
      navigationPanel.add(pageCountLabel);

      nextPageButton = new JButton("");
      styleButton(nextPageButton, firstPageButton);
      nextPageButton.setToolTipText(nextPageTip);
      navigationPanel.add(nextPageButton);
      nextPageButton.setFocusPainted(false);
      NextPageButtonListener nextPageActionListener =
            new NextPageButtonListener(this);
      nextPageButton.addActionListener(nextPageActionListener);
      nextPageButton.registerKeyboardAction(nextPageActionListener,
            KeyStroke.getKeyStroke(decryptString("")),
            JComponent.WHEN_IN_FOCUSED_WINDOW);

      lastPageButton = new JButton(decryptString(""));
      styleButton(lastPageButton, firstPageButton);
      lastPageButton.setToolTipText(lastPageTip);
      navigationPanel.add(lastPageButton);
      lastPageButton.setFocusPainted(false);
      LastPageButtonListener lastPageActionListener =
            new LastPageButtonListener(this);
      lastPageButton.addActionListener(lastPageActionListener);
      lastPageButton.registerKeyboardAction(lastPageActionListener,
            KeyStroke.getKeyStroke(decryptString("")),
            JComponent.WHEN_IN_FOCUSED_WINDOW);

      navigationPanel.add(new JLabel(decryptString("")));

      zoomOutButton = new JButton(zoomOutText);
      zoomOutButton.setFont(new Font(decryptString(""), Font.BOLD, 12));
      styleButton(zoomOutButton, firstPageButton);
      zoomOutButton.setToolTipText(zoomOutTip);
      navigationPanel.add(zoomOutButton);
      zoomOutButton.setFocusPainted(false);
      zoomOutButton.addActionListener(new DoActionListener(this));

      // Shown as a whole percent, so a zoom factor of 0.755 appears as 75.
      String zoomText = "" + ((int)(100 * zoomFactor));
      zoomField = new JTextField(zoomText);
      zoomField.setColumns(5);
      zoomField.setHorizontalAlignment(JTextField.CENTER);
      navigationPanel.add(zoomField);
      zoomField.addActionListener(new FourthActionListener(this));

      zoomInButton = new JButton(zoomInText);
      zoomInButton.setFont(new Font(decryptString(""), Font.BOLD, 12));
      styleButton(zoomInButton, firstPageButton);
      zoomInButton.setToolTipText(zoomInTip);
      navigationPanel.add(zoomInButton);
      zoomInButton.setFocusPainted(false);
      zoomInButton.addActionListener(new ThirdActionListener(this));

      // A single page cannot be shown in pairs, so the separator and the two-page button are
      // created only when there are at least two pages.
      if (pageCount > 1) {
         navigationPanel.add(new JLabel(decryptString("")));
         twoPageButton = new JButton(twoPageText);
         styleButton(twoPageButton, firstPageButton);
         twoPageButton.setFont(
               new Font(decryptString(""), Font.PLAIN, 11));
         twoPageButton.setToolTipText(twoPageTip);
         navigationPanel.add(twoPageButton);
         twoPageButton.setFocusPainted(false);
         twoPageButton.addActionListener(new SecondActionListener(this));
      }
      // Two pages side by side need a second page, and the button that switches back
      twoPageMode = twoPageMode && pageCount > 1;
      // toggleTwoPage decides from the button text; the button was just created with twoPageText,
      // so this call switches the button and cache into two-page mode and renders both pages.
      if (twoPageMode) {
         toggleTwoPage();
      }

      // Sets the navigation buttons for the starting page before the first render and pack.
      updateNavButtons();
      if (hasPages) {
         windowContentPane.add(navigationPanel, decryptString(""));
      }
      getContentPane().add(windowContentPane);
      if (hasPages) {
         // The first render comes after the navigation bar is added, so the pack inside
         // refreshPage already measures the complete window.
         refreshPage(true);
      }
      pack();
      centerOnScreen();
      // Needs the zoom buttons to exist, because focus goes to one of them.
      focusButtons();
   }

   /**
    * Adds an etched frame with 2 px top and bottom and 5 px side padding, keeps the button's own
    * preferred width and takes the reference button's preferred height.
    */
   private void styleButton(JButton button, JButton size) {
      EtchedBorder border1 = new EtchedBorder();
      EmptyBorder border2 = new EmptyBorder(2, 5, 2, 5);
      button.setBorder(new CompoundBorder(border1, border2));
      button.setPreferredSize(new Dimension(
            button.getPreferredSize().width, size.getPreferredSize().height));
   }

   /**
    * Looks up every label in the bundle for the controller's locale, falling back to the default
    * locale when getLocale throws IllegalComponentStateException. Any failure, such as a missing
    * bundle or a single missing key, sends control to the catch block, which replaces every label
    * with the built-in text, including ones already read.
    */
   private static void loadLabels(PrintPreview controller) {
      try {
         Locale locale = null;
         try {
            locale = controller.getLocale();
         } catch (IllegalComponentStateException e) {
            locale = Locale.getDefault();
         }
         ResourceBundle strings = ResourceBundle.getBundle(
               decryptString(""), locale);
         printText = stripQuotes(
               strings.getString(decryptString("")));
         previousPageTip = stripQuotes(
               strings.getString(decryptString("")));
         nextPageTip = stripQuotes(
               strings.getString(decryptString("")));
         settingsText = stripQuotes(
               strings.getString(decryptString("")));
         closeText = stripQuotes(
               strings.getString(decryptString("")));
         pageWordText = stripQuotes(
               strings.getString(decryptString("")));
         ofWordText = stripQuotes(
               strings.getString(decryptString("")));
         firstPageTip = stripQuotes(
               strings.getString(decryptString("")));
         lastPageTip = stripQuotes(
               strings.getString(decryptString("")));
         zoomOutTip = stripQuotes(
               strings.getString(decryptString("")));
         zoomInTip = stripQuotes(
               strings.getString(decryptString("")));
         twoPageTip = stripQuotes(
               strings.getString(decryptString("")));
         singlePageTip = stripQuotes(
               strings.getString(decryptString("")));
         dialogTitle = stripQuotes(
               strings.getString(decryptString("")));
      } catch (Exception e) {
         printText = decryptString("");
         previousPageTip = decryptString("");
         nextPageTip = decryptString("");
         settingsText = decryptString("");
         closeText = decryptString("");
         pageWordText = decryptString("");
         ofWordText = decryptString("");
         firstPageTip = decryptString("");
         lastPageTip = decryptString("");
         zoomOutTip = decryptString("");
         zoomInTip = decryptString("");
         twoPageTip = decryptString("");
         singlePageTip = decryptString("");
         dialogTitle = decryptString("");
      }
   }

   /**
    * When the prefix and suffix checks both match, drops the first and last character, so a
    * 7-character value becomes its 5 middle characters; otherwise it returns the string unchanged.
    */
   private static String stripQuotes(String s) {
      String result = s;
      if (s.startsWith("") &&
            s.endsWith("")) {
         result = s.substring(1, s.length() - 1);
      }
      return result;
   }

   /**
    * Centers the dialog in the screen area above the taskbar strip, shrinking it first if needed.
    * With a 1920x1080 screen the usable height is 1048, so an 800x1200 dialog becomes 800x1048 at
    * x 560, y 0.
    */
   private void centerOnScreen() {
      if (screenSize == null) {
         screenSize = getToolkit().getScreenSize();
         screenSize.height -= taskbarHeight;
      }
      Dimension d = getSize();
      d.height = Math.min(d.height, screenSize.height);
      d.width = Math.min(d.width, screenSize.width);
      int y = (screenSize.height - d.height) / 2;
      setBounds((screenSize.width - d.width) / 2, y, d.width, d.height);
   }

   /**
    * Moves the dialog back onto the usable screen without changing its size, keeping a gap of up
    * to 10 px from the edge, or less when the dialog nearly fills the screen. With a 1920 px
    * screen, a 1910 px dialog gets a 5 px gap, so x = -20 becomes 5.
    */
   private void keepOnScreen() {
      boolean repeat = (PrintPreview.modeFlag == 0);
      if (screenSize == null) {
         screenSize = getToolkit().getScreenSize();
         screenSize.height -= taskbarHeight;
      }
      Dimension d = getSize();
      Point p = getLocation();
      int x = p.x;
      int y = p.y;
      int shim = 10;
      int xshim = (screenSize.width - d.width) / 2;
      if (xshim < 0) {
         xshim = 0;
      }
      if (xshim > shim) {
         xshim = shim;
      }
      horizontal: {
         if (x < 0) {
            x = 0 + xshim;
            // When modeFlag is 0, correcting a negative x skips the right-edge check.
            if (repeat) {
               break horizontal;
            }
         }
         if (x + d.width > screenSize.width) {
            x = screenSize.width - d.width - xshim;
         }
      }
      int yshim = (screenSize.height - d.height) / 2;
      if (yshim < 0) {
         yshim = 0;
      }
      if (yshim > shim) {
         yshim = shim;
      }
      if (y < 0) {
         y = 0 + yshim;
         // When modeFlag is 0, correcting a negative y applies the bounds at once and skips the
         // bottom-edge check.
         if (repeat) {
            setBounds(x, y, d.width, d.height);
            return;
         }
      }
      if (y + d.height > screenSize.height) {
         y = screenSize.height - d.height - yshim;
      }
      setBounds(x, y, d.width, d.height);
   }

   /**
    * pageNumber is 1-based. Starts from the controller's default page size, swaps width and height
    * for any non-portrait page, then scales and truncates: 612x792 in landscape at scale 0.5 gives
    * 396x306.
    */
   private static Dimension computePageSize(PrintPreview controller,
         Pageable pageable, int pageNumber, double scale) {
      int width = (int) controller.getDefaultWidth();
      int height = (int) controller.getDefaultHeight();
      if (pageable.getPageFormat(pageNumber - 1).getOrientation() !=
            PageFormat.PORTRAIT) {
         int scratch = height;
         height = width;
         width = scratch;
      }
      return new Dimension(
            (int)(width * scale), (int)(height * scale));
   }

   /**
    * A border adds 1 px on each side. With useCache the image comes from a cache ring and stays in
    * it, so a later call with the same shape can hand the same buffer back and repaint it. That is
    * why two-page mode raises the cache size to 2, so the current and next pages get separate
    * buffers. Without useCache a fresh image is made, unless modeFlag is nonzero.
    */
   static BufferedImage renderPage(PrintPreview controller, Pageable pageable,
         int pageNumber, double scale, boolean showBorder, boolean useCache) {
      Dimension size = computePageSize(controller, pageable, pageNumber,
            scale);
      int border = (showBorder ? 1 : 0);
      int width = size.width + 2 * border;
      int height = size.height + 2 * border;
      BufferedImage image;
      if (!useCache) {
         image = new BufferedImage(width, height, imageType());
         if (PrintPreview.modeFlag != 0) {
            image = obtainImage(width, height);
         }
      } else {
         image = obtainImage(width, height);
      }
      paintPage(image, width, height, pageable, pageNumber - 1, scale, border);
      return image;
   }

   /**
    * Asking for the current size does nothing. Any other value, clamped to at least 1, replaces
    * both rings with empty arrays, so all cached images are dropped.
    */
   static void setCacheSize(int newCacheSize) {
      if (newCacheSize == cacheSize) {
         return;
      }
      cacheSize = Math.max(1, newCacheSize);
      portraitCache = new BufferedImage[cacheSize];
      landscapeCache = new BufferedImage[cacheSize];
   }

   /**
    * Drops slot 0, slides every slot toward the front and empties the last slot for the caller to
    * fill.
    */
   private static void shiftCache(BufferedImage[] anImageArray) {
      for (int i = 0; i < cacheSize - 1; i++) {
         anImageArray[i] = anImageArray[i + 1];
      }
      anImageArray[cacheSize - 1] = null;
   }

   static void setGrayscale(boolean grayscaleSetting) {
      grayscale = grayscaleSetting;
   }

   static int imageType() {
      return (grayscale ? BufferedImage.TYPE_BYTE_GRAY :
            BufferedImage.TYPE_INT_RGB);
   }

   /**
    * Shapes whose width is less than their height use the portrait ring; all others, squares
    * included, use the landscape ring. Takes the oldest slot and reuses that image only if its
    * width, height and pixel type all match, otherwise allocates a new one. It then stores the
    * image in the newest slot, so with a ring of 2 two successive calls get two different buffers.
    */
   private static BufferedImage obtainImage(int width, int height) {
      BufferedImage result = null;
      if (width < height) {
         result = portraitCache[0];
         shiftCache(portraitCache);
         if (result == null ||
               width != result.getWidth() || height != result.getHeight() ||
               imageType() != result.getType()) {
            result = new BufferedImage(width, height, imageType());
         }
         portraitCache[cacheSize - 1] = result;
         return result;
      }
      result = landscapeCache[0];
      shiftCache(landscapeCache);
      if (result == null ||
            width != result.getWidth() || height != result.getHeight() ||
            imageType() != result.getType()) {
         result = new BufferedImage(width, height, imageType());
      }
      landscapeCache[cacheSize - 1] = result;
      return result;
   }

   /**
    * pageNumber here is 0-based. Clears the whole image to white, then sets up page space: scaling
    * first means the border translate is also scaled, so at scale 0.5 the page is shifted by half
    * a pixel.
    */
   private static void paintPage(BufferedImage image, int width, int height,
         Pageable pageable, int pageNumber, double scale, int border) {
      Graphics2D g2 = image.createGraphics();
      g2.setClip(0, 0, width, height);
      g2.setColor(Color.white);
      g2.fillRect(0, 0, width, height);
      g2.scale(scale, scale);
      g2.translate(border, border);
      PageFormat format = pageable.getPageFormat(pageNumber);
      // mirrored layouts are offset by the page margins
      if (PageLayout.instance.isMirrored()) {
         // Portrait pages move right and down by the left and top margins; other orientations move
         // left by the right margin and down by the top margin.
         if (format.getOrientation() == PageFormat.PORTRAIT) {
            g2.translate(
                  pointsPerInch * PageLayout.instance.getDefaultLeftMargin(),
                  pointsPerInch * PageLayout.instance.getDefaultTopMargin());
            if (PrintPreview.modeFlag != 0) {
               g2.translate(
                     -pointsPerInch * PageLayout.instance.
                     getDefaultRightMargin(),
                     pointsPerInch * PageLayout.instance.
                     getDefaultTopMargin());
            }
         } else {
            g2.translate(
                  -pointsPerInch * PageLayout.instance.getDefaultRightMargin(),
                  pointsPerInch * PageLayout.instance.getDefaultTopMargin());
         }
      }
      try {
         // A PrinterException is stored on the controller instead of being thrown, so the preview
         // still shows whatever was drawn before the failure.
         pageable.getPrintable(pageNumber).print(g2, format, pageNumber);
      } catch (PrinterException ex) {
         controller.setLastException(ex);
      }
      // The frame is drawn after undoing the border offset and the scale, so it lies in pixel
      // space; the minus 1 keeps the right and bottom edges inside the image.
      if (border == 1) {
         g2.translate(-border, -border);
         g2.scale(1 / scale, 1 / scale);
         g2.setColor(Color.black);
         g2.drawRect(0, 0, width - 1, height - 1);
      }
      image.flush();
      g2.dispose();
   }

   /**
    * Renders the current page and, in two-page mode, the page after it, clamped to the last page
    * so the last page appears twice there. Then it repacks when asked. If the window size changed,
    * it clamps the window to the usable screen and shifts x by half the width change to keep the
    * window centred on the same spot. Growing from 600 to 800 px moves it 100 px left.
    */
   private void refreshPage(boolean adjustSize) {
      currentImage = renderPage(controller, pageable, currentPage, zoomFactor,
            false, true);
      if (twoPageMode) {
         nextImage = renderPage(controller, pageable,
               Math.min(currentPage + 1, pageCount), zoomFactor,
               false, true);
      }
      pageField.setText("" + currentPage);
      pagePanel.repaint();
      Dimension oldSize = getSize();
      Point pos = getLocation();
      if (adjustSize) {
         pack();
      }
      Dimension newSize = getSize();
      if (newSize.equals(oldSize)) {
         validate();
         return;
      }
      Dimension screen = getToolkit().getScreenSize();
      screen.height -= taskbarHeight;
      if (newSize.width > screen.width) {
         newSize.width = screen.width;
      }
      if (newSize.height > screen.height) {
         newSize.height = screen.height;
      }
      setBounds(pos.x - (newSize.width - oldSize.width) / 2, getLocation().y,
            newSize.width, newSize.height);
      validate();

//    Calculate final dialog size if scroll bar was added
      Dimension tentative = new Dimension(newSize);
      if (scrollPane.getVerticalScrollBar().isVisible()) {
         newSize.width += scrollPane.getVerticalScrollBar().getSize().width;
      }
      if (scrollPane.getHorizontalScrollBar().isVisible()) {
         newSize.height += scrollPane.getHorizontalScrollBar().getSize().height;
      }
      if (newSize.width > screen.width) {
         newSize.width = screen.width;
      }
      if (newSize.height > screen.height) {
         newSize.height = screen.height;
      }
      if (!newSize.equals(tentative)) {
         setBounds(pos.x - (newSize.width - oldSize.width) / 2, getLocation().y,
               newSize.width, newSize.height);
         validate();
      }
   }

   /**
    * Picks the largest step below the current percent, or the smallest step if none is lower: 80
    * becomes 75, 10 stays 10 and 5 becomes 10.
    */
   private void zoomOut() {
      int oldPercent = parseZoomField();
      int percent = zoomLevels[0];
      for (int i = 1; i < zoomLevels.length; i++) {
         if (zoomLevels[i] < oldPercent) {
            percent = zoomLevels[i];
         }
      }
      setZoomPercent(percent);
   }

   /**
    * Picks the smallest step above the current percent, or the largest step if none is higher: 80
    * becomes 100, while 400 and 500 both become 400.
    */
   private void zoomIn() {
      int oldPercent = parseZoomField();
      int percent = zoomLevels[zoomLevels.length - 1];
      for (int i = zoomLevels.length - 2; i >= 0; i--) {
         if (zoomLevels[i] > oldPercent) {
            percent = zoomLevels[i];
         }
      }
      setZoomPercent(percent);
   }

   /**
    * Applies a typed zoom clamped to 1 to 400; text that cannot be parsed keeps the current zoom.
    */
   private void clampZoom() {
      int percent = parseZoomField();
      if (percent < 1) {
         percent = 1;
      }
      if (percent > 400) {
         percent = 400;
      }
      setZoomPercent(percent);
   }

   /**
    * Both the field and the factor are updated before rendering, because refreshPage reads
    * zoomFactor. At 10 percent or below zoom-out is disabled, and at 400 or above zoom-in is
    * disabled.
    */
   private void setZoomPercent(int percent) {
      zoomField.setText("" + percent);
      zoomFactor = percent / 100.0;
      refreshPage(true);
      keepOnScreen();
      zoomOutButton.setEnabled(percent > zoomLevels[0]);
      zoomInButton.setEnabled(percent < zoomLevels[zoomLevels.length - 1]);
      focusButtons();
   }

   /**
    * Focus goes to zoom-in when it is enabled, otherwise to zoom-out, so after a zoom step the
    * keyboard focus sits on a zoom button.
    */
   private void focusButtons() {
      if (zoomInButton.isEnabled()) {
         zoomInButton.requestFocus();
         if (PrintPreview.modeFlag != 0) {
            zoomOutButton.requestFocus();
         }
      } else {
         zoomOutButton.requestFocus();
      }
      repaint();
   }

   /**
    * When the suffix check matches, removes the last character before parsing. Unparseable text
    * returns the current zoom as a truncated percent, 0.755 giving 75.
    */
   private int parseZoomField() {
      String zoomText = zoomField.getText();
      if (zoomText.endsWith("")) {
         zoomText = zoomText.substring(0, zoomText.length() - 1);
      }
      try {
         return Integer.parseInt(zoomText);
      } catch (Exception e) {
      }
      return (int)(100 * zoomFactor);
   }

   private void previousPage() {
      goToPage(currentPage - 1);
   }

   private void nextPage() {
      goToPage(currentPage + 1);
   }

   private void firstPage() {
      goToPage(1);
   }

   private void lastPage() {
      goToPage(pageCount);
   }

   /**
    * The typed number is clamped by goToPage, so typing 0 shows page 1 and typing 99 in a 9-page
    * document shows page 9.
    */
   private void goToTypedPage() {
      currentPage = Integer.parseInt(pageField.getText());
      goToPage(currentPage);
   }

   /**
    * Clamps to 1 to pageCount, re-renders, refreshes the buttons and rewrites the page field so it
    * shows the clamped value, not what was typed.
    */
   private void goToPage(int page) {
      currentPage = page;
      if (currentPage < 1) {
         currentPage = 1;
      }
      if (currentPage > pageCount) {
         currentPage = pageCount;
      }
      refreshPage(true);
      updateNavButtons();
      pageField.setText("" + currentPage);
      focusButtons();
   }

   /**
    * Disables all four buttons and then enables each side separately, so with one page all four
    * stay disabled.
    */
   private void updateNavButtons() {
      previousPageButton.setEnabled(false);
      nextPageButton.setEnabled(false);
      firstPageButton.setEnabled(false);
      lastPageButton.setEnabled(false);
      if (currentPage > 1) {
         previousPageButton.setEnabled(true);
         firstPageButton.setEnabled(true);
      }
      if (currentPage < pageCount) {
         nextPageButton.setEnabled(true);
         lastPageButton.setEnabled(true);
      }
   }

   /**
    * The button text holds the mode. Switching on raises the cache size to 2 so the two rendered
    * pages do not share one buffer. When modeFlag is 0 it stops there; otherwise it goes on into
    * the switch-off branch. Switching off leaves the cache size at 2.
    */
   private void toggleTwoPage() {
      if (twoPageButton.getText().equals(twoPageText)) {
         twoPageButton.setText(singlePageText);
         twoPageButton.setToolTipText(singlePageTip);
         twoPageMode = true;
         setCacheSize(2);
         refreshPage(true);
         updateNavButtons();
         if (PrintPreview.modeFlag == 0) {
            return;
         }
      }
      twoPageButton.setText(twoPageText);
      twoPageButton.setToolTipText(twoPageTip);
      twoPageMode = false;
      refreshPage(true);
      updateNavButtons();
   }

   /**
    * Shows the busy cursor on this dialog and its parent, hides this dialog and then hands control
    * to the controller's print2.
    */
   private void closeDialog() {
      PrintPreview.setBusyCursor(this, true);
      PrintPreview.setBusyCursor(parentFrame, true);
      this.setVisible(false);
      controller.print2();
   }

   /**
    * After page setup, or after the owner dialog is shown, the pageable may have changed, so the
    * page count is re-read. The current page is clamped into range but kept at least 1 even with
    * no pages, and a render happens only when pages exist.
    */
   private void reloadPages() {
      if (controller.getOwnerDialog() == null) {
         controller.showPageSetup();
      } else {
         controller.getOwnerDialog().setVisible(true);
         if (PrintPreview.modeFlag != 0) {
            controller.showPageSetup();
         }
      }
      pageable = controller.getPageable();
      pageCount = pageable.getNumberOfPages();
      currentPage = Math.max(1, Math.min(currentPage, pageCount));
      pageCountLabel.setText("" + pageCount);
      updateNavButtons();
      if (pageCount > 0) {
         refreshPage(true);
      }
   }

   /**
    * Images are released before hiding, so nothing rendered outlives the window.
    */
   private void closeWindow() {
      releaseImages();
      setVisible(false);
   }

   /**
    * Flushes and drops both page images and every slot in both static rings, which also empties
    * the caches shared with other dialogs. It also drops the panel and scroll-pane references.
    */
   void releaseImages() {
      boolean repeat = (PrintPreview.modeFlag == 0);
      if (currentImage != null) {
         currentImage.flush();
         currentImage = null;
      }
      if (nextImage != null) {
         nextImage.flush();
         nextImage = null;
      }
      for (int i = 0; (repeat ? (i < portraitCache.length) :
            i < portraitCache.length); i++) {
         if (portraitCache[i] != null) {
            portraitCache[i].flush();
            portraitCache[i] = null;
         }
      }
      for (int i = 0; (repeat ? (i < landscapeCache.length) :
            i < landscapeCache.length); i++) {
         if (landscapeCache[i] != null) {
            landscapeCache[i].flush();
            landscapeCache[i] = null;
         }
      }
      pagePanel = null;
      scrollPane = null;
   }

   /**
    * Loads the bundle labels first when that has not happened yet, so a later loadLabels never
    * overwrites the override. Keys are matched ignoring case. The do-while(true) runs exactly once
    * and serves as a block to break out of: with modeFlag 0 it stops at the first match, otherwise
    * it keeps testing the remaining keys. Only the static fields change, so the new text appears
    * in dialogs built afterwards.
    */
   static void applyLabelOverride(PrintPreview controller, String key,
         String value) {
      boolean repeat = (PrintPreview.modeFlag == 0);
      if (labelsLoaded) {
         loadLabels(controller);
      }
      labelsLoaded = false;
      do {
         if (decryptString("").equalsIgnoreCase(key)) {
            printText = value;
            if (repeat) {
               break;
            }
         }
         if (decryptString("").equalsIgnoreCase(key)) {
            previousPageTip = value;
            if (repeat) {
               break;
            }
         }
         if (decryptString("").equalsIgnoreCase(key)) {
            nextPageTip = value;
            if (repeat) {
               break;
            }
         }
         if (decryptString("").equalsIgnoreCase(key)) {
            settingsText = value;
            if (repeat) {
               break;
            }
         }
         if (decryptString("").equalsIgnoreCase(key)) {
            closeText = value;
            if (repeat) {
               break;
            }
         }
         if (decryptString("").equalsIgnoreCase(key)) {
            firstPageTip = value;
            if (repeat) {
               break;
            }
         }
         if (decryptString("").equalsIgnoreCase(key)) {
            lastPageTip = value;
            if (repeat) {
               break;
            }
         }
         if (decryptString("").equalsIgnoreCase(key)) {
            zoomOutTip = value;
            if (repeat) {
               break;
            }
         }
         if (decryptString("").equalsIgnoreCase(key)) {
            zoomInTip = value;
            if (repeat) {
               break;
            }
         }
         if (decryptString("").equalsIgnoreCase(key))     {
            twoPageTip = value;
            if (repeat) {
               break;
            }
         }
         if (decryptString("").equalsIgnoreCase(key))     {
            singlePageTip = value;
            if (repeat) {
               break;
            }
         }
         if (decryptString("").equalsIgnoreCase(key)) {
            pageWordText = value;
            if (repeat) {
               break;
            }
         }
         if (decryptString("").equalsIgnoreCase(key)) {
            ofWordText = value;
            if (repeat) {
               break;
            }
         }
         if (decryptString("").equalsIgnoreCase(key)) {
            dialogTitle = value;
            break;
         }
         break;
      } while (true);
   }

   /**
    * These static bridges give the separate listener classes access to the dialog's private
    * actions.
    */
   static void invokeCloseDialog(PrintPreviewDialog instance) {
      instance.closeDialog();
   }

   static void invokeReloadPages(PrintPreviewDialog instance) {
      instance.reloadPages();
   }

   static void invokeCloseWindow(PrintPreviewDialog instance) {
      instance.closeWindow();
   }

   static void invokeFirstPage(PrintPreviewDialog instance) {
      instance.firstPage();
   }

   static void invokePreviousPage(PrintPreviewDialog instance) {
      instance.previousPage();
   }

   static void invokeGoToTypedPage(PrintPreviewDialog instance) {
      instance.goToTypedPage();
   }

   static void invokeNextPage(PrintPreviewDialog instance) {
      instance.nextPage();
   }

   static void invokeLastPage(PrintPreviewDialog instance) {
      instance.lastPage();
   }

   static void invokeZoomOut(PrintPreviewDialog instance) {
      instance.zoomOut();
   }

   static void invokeClampZoom(PrintPreviewDialog instance) {
      instance.clampZoom();
   }

   static void invokeZoomIn(PrintPreviewDialog instance) {
      instance.zoomIn();
   }

   static void invokeToggleTwoPage(PrintPreviewDialog instance) {
      instance.toggleTwoPage();
   }

   /**
    * Package-level access to computePageSize, with the same 1-based page number.
    */
   static java.awt.Dimension pageSize(PrintPreview controller,
         Pageable pageable, int pageNumber, double scale) {
      return computePageSize(controller, pageable, pageNumber, scale);
   }

   /**
    * Maps each character by XOR with one of five constants chosen by its position modulo 5. The
    * length is unchanged, and applying the mapping twice restores the input.
    */
   private static String decryptString(String input) {
      char[] chars = input.toCharArray();
      int len = chars.length;
      for (int i = 0; i < len; i++) {
         int pos = i;
         char xorChar = chars[pos];

         int xorConst;
         switch (i % 5) {
         case 0:
            xorConst = 11;
            break;
         case 1:
            xorConst = 106;
            break;
         case 2:
            xorConst = 70;
            break;
         case 3:
            xorConst = 14;
            break;
         default:
            xorConst = 123;
            break;
         }
         xorChar = (char) (xorChar ^ xorConst);

         chars[pos] = xorChar;
      }
      return new String(chars);
   }
}
