/*
 * Abstract Swing component that splits content supplied by a subclass into printed pages and
 * implements Pageable, handing out a BackgroundPrintable per page. layoutPages does the work: it
 * walks the content strip by strip across page columns and page rows, counting rows, columns and
 * pages, and paints one chosen page when given graphics. getNumberOfPages, getRowCount and
 * getColumnCount each rerun that walk, so their results follow the current scale and margins.
 * Fonts, header and footer values, line styles, margins, spacing, orientation and scale are kept
 * in the PageLayout engine field. The setters for these fire a property change so listeners can
 * refresh.
 */
package com.app.print;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageProducer;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.beans.Beans;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;

/**
 * layoutPages calls reset before each walk and reads getHeight2, isVisible and isEnabled right
 * after each paint2 call to decide how the walk continues.
 */
public abstract class PageableComponent extends JComponent implements Drawable, Pageable {
	public static final int STATE_ENABLED = 1;

	public static final int STATE_DISABLED = 0;

	public static final int MODE_DEFAULT = 0;

	public static final int MODE_SINGLE = 1;

	public static final int MODE_DOUBLE = 2;

	public static final int ALIGN_LEFT = 0;

	public static final int ALIGN_CENTER = 1;

	public static final int ALIGN_RIGHT = 2;

	public static final int ORIENT_PORTRAIT = 0;

	public static final int NO_VALUE = -1;

	public static final int ORIENT_REVERSE = 1;

	public static final int UNSET = -1;

	public static final int ORIENT_SIDEWAYS = 1;

	public static final int DEFAULT_DPI = 72;

	public static final int UNSET_VALUE = -1;

	public static boolean debugEnabled = false;

	/**
	 * Built during field initialization, so getLayoutId runs before any subclass constructor body.
	 */
	PageLayout engine = new PageLayout(this, getLayoutId());

	/**
	 * Design-time icon, loaded lazily by paint and dropped by clearCache; transient, so it is not
	 * serialized.
	 */
	private transient Image cachedImage = null;

	/**
	 * These three totals are set to zero at the start of each layoutPages walk and hold its
	 * results only after it returns.
	 */
	private int totalPages;

	private int rowCount;

	private int columnCount;

	/**
	 * Set during a walk to the real graphics only while the target page's columns are painted, and
	 * to null otherwise; paint2 receives this value, so null there means measure without drawing.
	 */
	private Graphics2D cachedGraphics;

	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	public PageableComponent() {
		super();
		// Fixed 32 by 32 size, matching the preferred, minimum and maximum sizes below.
		setSize(32, 32);
	}

	public void clearCache() {
		cachedGraphics = null;
		cachedImage = null;
	}

	public int getRowCount() {
		// A measuring walk with no graphics: page numbers start at 0, so UNSET never matches and
		// nothing is painted. Each call repeats the whole walk.
		layoutPages(null, UNSET, UNSET);
		return rowCount;
	}

	public int getColumnCount() {
		layoutPages(null, UNSET, UNSET);
		return columnCount;
	}

	public int getNumberOfPages() {
		layoutPages(null, UNSET, UNSET);
		return totalPages;
	}

	// Shrinks the paper scale until the layout fits into the given number of pages.
	public void fitToPages(int pageWidth, int pageHeight) {
		int modeFlag = PrintPreview.modeFlag;

		// A non-positive limit means no limit in that direction.
		if (pageWidth <= 0) {
			pageWidth = Integer.MAX_VALUE;
		}
		if (pageHeight <= 0) {
			pageHeight = Integer.MAX_VALUE;
		}
		// From full scale, each step lowers the scale by 0.005 and reruns the layout through
		// getColumnCount or getRowCount. Example: with pageWidth 2 and three columns at scale 1,
		// the scale goes to 0.995, 0.990 and so on until at most two columns remain.
		setPaperScale(1);
		boolean doWidth = modeFlag == 0;

		while (true) {
			if (!doWidth) {
				setPaperScale(getPaperScale() - 0.005);
				doWidth = true;
				continue;
			}
			while (getColumnCount() > pageWidth) {
				setPaperScale(getPaperScale() - 0.005);
				doWidth = true;
			}
			// The height pass continues from the scale the width pass left and only lowers it
			// further.
			boolean doHeight = modeFlag == 0;

			while (true) {
				if (!doHeight) {
					setPaperScale(getPaperScale() - 0.005);
					doHeight = true;
					continue;
				}
				while (getRowCount() > pageHeight) {
					setPaperScale(getPaperScale() - 0.005);
					doHeight = true;
				}
				break;
			}
			break;
		}
	}

	// Walks the content page by page and counts rows, columns and pages; when graphics
	// is given, the page numbered targetPage is painted into it. Returns 0 if that page
	// was reached, 1 otherwise.
	private int layoutPages(Graphics2D graphics, int targetPage, int firstPage) {
		int modeFlag = PrintPreview.modeFlag;
		// 0 when targetPage was reached and 1 otherwise, the same values as Printable.PAGE_EXISTS
		// and Printable.NO_SUCH_PAGE.
		int pageMissing = 1;
		// Tells paintRow whether the target page lies in the first page row (1) or a later one
		// (0).
		int firstRow = 1;

		columnCount = 0;
		rowCount = 0;
		totalPages = 0;

		// Content is laid out in unscaled units, so dividing by the scale enlarges the area.
		// Example: a printable width of 468 at scale 0.5 gives a content width of 936, and the
		// graphics are scaled by 0.5 to bring it back onto the page.
		double scale = engine.currentLineWidth();

		int width = (int) (engine.getPrintableWidth() / scale);
		// The first page row uses the row space and row top at index 1; later page rows switch to
		// index 0 further down.
		int gap = (int) (engine.getRowSpace(1) / scale);
		int followingGap = (int) (engine.getRowSpace(0) / scale);
		boolean moreRows = true;

		reset();

		// Transform and clip are saved so the caller gets its graphics back unchanged.
		AffineTransform savedTransform = saveTransform(graphics);
		Shape savedClip = getClipShape(graphics);

		// Scale first, then move to the page origin, which is given in unscaled units.
		scaleGraphics(graphics, scale, scale);
		translateGraphics(graphics, engine.getHeaderTop() / scale, engine.getRowTop(1) / scale);

		boolean checkRows = modeFlag == 0;

		while (true) {
			int startRootY;

			// Reached after each page row: if more content remains, another page row starts;
			// otherwise the graphics are restored and, if the target page was found,
			// engine.paintRow is called for it with page number firstPage + 1.
			if (checkRows) {
				if (moreRows) {
					checkRows = false;
					continue;
				}
				restoreTransform(graphics, savedTransform);
				applyClip(graphics, savedClip);
				startRootY = pageMissing;
				if (modeFlag == 0) {
					if (startRootY == 0) {
						engine.paintRow(firstRow, graphics, firstPage + 1);
					}
					return pageMissing;
				}
			} else {
				// startRootY is how much of the current page row's height the strips have filled
				// so far.
				startRootY = 0;
			}
			// Stays false unless a strip reports that the page is full while content remains.
			moreRows = false;
			int maxColumns = 0;
			int childIndex = 0;
			boolean checkLine = modeFlag == 0;

			// Each pass paints one strip for one page column; childIndex counts the columns of the
			// strip and maxColumns keeps the widest strip of this page row.
			while (true) {
				double shift;

				advanceLine: {
					finishRow: {
						leaveRow: {
							int pageNumber;

							// When isVisible reports the strip finished, isEnabled decides whether
							// the page row ends or another strip follows; otherwise the next
							// column of the same strip is painted.
							if (checkLine) {
								if (!isVisible()) {
									checkLine = false;
									continue;
								}
								pageNumber = isEnabled() ? 1 : 0;
								if (modeFlag == 0) {
									if (pageNumber != 0) {
										break leaveRow;
									}
									checkLine = false;
									continue;
								}
							} else {
								childIndex++;
								// Page numbers run from 0 across the columns and continue in the
								// next page row: with 3 columns in the first page row, the second
								// one starts at page 3.
								pageNumber = totalPages + childIndex - 1;
							}
							// Only the column that is the target page gets the real graphics; all
							// other columns are painted with null and so are only measured.
							if (pageNumber == targetPage) {
								pageMissing = 0;
								firstRow = rowCount == 0 ? 1 : 0;
								cachedGraphics = graphics;
								if (modeFlag != 0) {
									cachedGraphics = null;
								}
							} else {
								cachedGraphics = null;
							}
							// gap - startRootY is the height left on the page for this strip.
							// Example: gap 700 with 250 already filled leaves 450.
							paint2(cachedGraphics, width, gap - startRootY, width, followingGap);

							// Nothing fit while content remains. On a partly filled page the page
							// row is closed and another requested; on an empty page the strip
							// cannot fit at all, so details go to System.err and the walk ends
							// after this page row.
							if ((getHeight2() == 0) && (!isEnabled())) {
								report: {
									if (startRootY > 0) {
										moreRows = true;
										if (modeFlag == 0) {
											break report;
										}
									}
									System.err.println(decodeString("") + (totalPages + childIndex));
									System.err.println(decodeString(""));
									System.err.println(decodeString("") + width + " " + gap + " " + startRootY);
									System.err.println(decodeString("") + toString());
								}
								// Once the target page itself has been painted, moreRows is
								// cleared so later page rows are not walked, and the totals then
								// cover only the rows up to it.
								if ((graphics == null) || (cachedGraphics == null)) {
									break leaveRow;
								}
								moreRows = false;
								if (modeFlag == 0) {
									break leaveRow;
								}
							}
							// A finished strip moves the origin down by its height and records how
							// many columns it used.
							if (isVisible()) {
								maxColumns = Math.max(maxColumns, childIndex);
								childIndex = 0;
								startRootY += getHeight2();
								shift = getHeight2();
								if (modeFlag == 0) {
									break advanceLine;
								}
								break finishRow;
							}
							checkLine = true;
							continue;
						}
						// Ending a page row moves the origin back up by the filled height to the
						// row's top.
						shift = -(double) startRootY;
					}
					translateGraphics(graphics, 0.0, shift);

					// Only a page row that received content counts as a row and adds its widest
					// strip's column count to the page total.
					if (startRootY > 0) {
						totalPages += maxColumns;
						columnCount = Math.max(columnCount, maxColumns);
						rowCount++;
					}
					// After the first page row, the origin moves from the first-row top to the
					// later-row top and the gap switches to the later-row value; every later page
					// row returns to that same origin.
					if (rowCount != 1) {
						checkRows = true;
						break;
					}
					gap = followingGap;
					shift = engine.getRowTop(0) - engine.getRowTop(1);
					if (modeFlag == 0) {
						translateGraphics(graphics, 0.0, shift);
						checkRows = true;
						break;
					}
				}
				translateGraphics(graphics, 0.0, shift);
				checkLine = true;
			}
		}
	}

	/**
	 * This helper and the five below do nothing for null graphics, so a measuring walk runs the
	 * same steps with no graphics at all.
	 */
	private void translateGraphics(Graphics2D graphics, double x, double y) {
		if (graphics != null) {
			graphics.translate(x, y);
		}
	}

	private void scaleGraphics(Graphics2D graphics, double scaleX, double scaleY) {
		if (graphics != null) {
			graphics.scale(scaleX, scaleY);
		}
	}

	private void restoreTransform(Graphics2D graphics, AffineTransform transform) {
		if (graphics != null) {
			graphics.setTransform(transform);
		}
	}

	private AffineTransform saveTransform(Graphics2D graphics) {
		if (graphics != null) {
			return graphics.getTransform();
		}
		return null;
	}

	private void applyClip(Graphics2D graphics, Shape clip) {
		if (graphics != null) {
			graphics.setClip(clip);
		}
	}

	private Shape getClipShape(Graphics2D graphics) {
		if (graphics != null) {
			return graphics.getClip();
		}
		return null;
	}

	/**
	 * Every page gets the same format: paper the size PageLayout reports, an imageable area
	 * covering the whole sheet, and the engine's current orientation.
	 */
	public PageFormat getPageFormat(int page) {
		PageFormat format = new PageFormat();
		Paper paper = new Paper();

		paper.setImageableArea(0, 0, PageLayout.getPageWidth(), PageLayout.getPageHeight());
		paper.setSize(PageLayout.getPageWidth(), PageLayout.getPageHeight());
		format.setPaper(paper);
		format.setOrientation(engine.currentOrientation());
		return format;
	}

	/**
	 * A new BackgroundPrintable on each call, bound to this component and the page index.
	 */
	public Printable getPrintable(int page) {
		return new BackgroundPrintable(this, page);
	}

	/**
	 * Walks up the parent chain and reports whether a Frame or JInternalFrame encloses the
	 * component; a null component or any exception gives false.
	 */
	boolean isInsideFrame(Component component) {
		int modeFlag = PrintPreview.modeFlag;

		try {
			Component current;

			for (current = component.getParent(); modeFlag != 0 ? true : current != null; current = current
					.getParent()) {
				if (current instanceof Frame) {
					return true;
				}
				if (current instanceof JInternalFrame) {
					return true;
				}
			}

		} catch (Exception ignore) {

		}
		return false;
	}

	/**
	 * getResource returns null for a missing resource, and the exception that follows makes this
	 * return null.
	 */
	private Image loadImage(String path) {
		try {
			ImageProducer producer = (ImageProducer) getClass().getResource(path).getContent();

			return createImage(producer);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The icon is drawn only at design time, as Beans.isDesignTime reports; at run time this
	 * component draws nothing itself.
	 */
	public synchronized void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;

		if (cachedImage == null) {
			cachedImage = loadImage(decodeString(""));
		}
		if ((cachedImage != null) && (Beans.isDesignTime())) {
			g2.drawImage(cachedImage, 0, 0, this);
		}
	}

	/**
	 * Passed to the PageLayout constructor when the engine field is initialized.
	 */
	long getLayoutId() {
		return -2943723732452240L;
	}

	/**
	 * Without a valid check code a fixed value is returned; otherwise the engine's own header-left
	 * value, or the shared PageLayout.instance value when the engine has none. The next three
	 * methods do the same for header center, header right and header font.
	 */
	Object getTopAttribute(int key) {
		if (!PageLayout.isCheckCodeValid()) {
			return decodeString("");
		} else {
			return engine.getHeaderLeft(key) != null ? engine.getHeaderLeft(key) : PageLayout.instance
					.getHeaderLeft(key);
		}
	}

	Object getLeftAttribute(int key) {
		if (!PageLayout.isCheckCodeValid()) {
			return decodeString("");
		} else {
			return engine.getHeaderCenter(key) != null ? engine.getHeaderCenter(key) : PageLayout.instance
					.getHeaderCenter(key);
		}
	}

	Object getBottomAttribute(int key) {
		if (!PageLayout.isCheckCodeValid()) {
			return decodeString("");
		} else {
			return engine.getHeaderRight(key) != null ? engine.getHeaderRight(key) : PageLayout.instance
					.getHeaderRight(key);
		}
	}

	Font getPageFont(int key) {
		if (!PageLayout.isCheckCodeValid()) {
			return new Font(decodeString(""), Font.PLAIN, 10);
		} else {
			return engine.getHeaderFont(key) != null ? engine.getHeaderFont(key) : PageLayout.instance
					.getHeaderFont(key);
		}
	}

	/**
	 * The same factor layoutPages divides by; getZoom and getScaledSize expose the printable width
	 * and row space it uses.
	 */
	double getScale() {
		return engine.currentLineWidth();
	}

	public double getZoom() {
		return engine.getPrintableWidth();
	}

	public double getScaledSize(int which) {
		return engine.getRowSpace(which);
	}

	public void setPageFormat(PageFormat format) {
		this.applyPageFormat(format);
	}

	public void applyPageFormat(PageFormat format) {
		engine.applyPageFormat(format);
	}

	/**
	 * Copies paper and orientation from a fresh engine format into the caller's object, which the
	 * caller keeps.
	 */
	public void copyPageFormatTo(PageFormat format) {
		PageFormat initialFormat = getCurrentPageFormat();

		format.setPaper(initialFormat.getPaper());
		format.setOrientation(initialFormat.getOrientation());
	}

	public PageFormat getCurrentPageFormat() {
		return engine.createPageFormat();
	}

	/**
	 * isVisible ends a strip, isEnabled then ends the page row, and getHeight2 is added to the
	 * filled height after each paint2 call.
	 */
	public abstract boolean isEnabled();

	public abstract boolean isVisible();

	public abstract int getHeight2();

	public abstract int getWidth2();

	public abstract void reset();

	/**
	 * Receives null graphics when only measuring, the content width twice, the height left on the
	 * page and the later-page gap.
	 */
	public abstract void paint2(Graphics g, int width, int availableHeight, int pageWidth, int pageHeight);

	public Dimension getPreferredSize() {
		return new Dimension(32, 32);
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	/**
	 * Static entry so other classes in this package can run a layout walk on a component.
	 */
	static int layoutPagesOf(PageableComponent component, Graphics2D graphics, int targetPage, int firstPage) {
		return component.layoutPages(graphics, targetPage, firstPage);
	}

	/**
	 * Goes to a static PageLayout method, so its effect is not tied to this component.
	 */
	public void applyCheckCode(String checkCode) {
		PageLayout.applyCheckCode(checkCode);
	}

	/**
	 * Sets header and footer fonts at both indices 1 and 0; the single-value getters read index 1
	 * only.
	 */
	public void setAllFonts(Font font) {
		setFontInternal(1, font);
		setFontInternal(0, font);
		setFontValue(1, font);
		setFontValue(0, font);
	}

	public synchronized Font getPrimaryFont() {
		return getFontAt(1);
	}

	public void setFonts(Font defaultFont) {
		setFontInternal(1, defaultFont);
		setFontInternal(0, defaultFont);
	}

	public synchronized Font getHeaderFont() {
		return getFontAt(1);
	}

	/**
	 * Each indexed setter writes one engine entry and fires a property change; the set-all
	 * variants call it for indices 1 and 0.
	 */
	public void setFontInternal(int startRootY, Font topLabelFont) {
		engine.setHeaderFont(startRootY, topLabelFont);
		fireChange(decodeString(""));
	}

	public synchronized Font getFontAt(int index) {
		return engine.getHeaderFont(index);
	}

	public void setFontAll(Font bottomLabelFont) {
		setFontValue(1, bottomLabelFont);
		setFontValue(0, bottomLabelFont);
	}

	public synchronized Font getFooterFont() {
		return getFontValue(1);
	}

	public void setFontValue(int startRootY, Font topLabelFont) {
		engine.setFooterFont(startRootY, topLabelFont);
		fireChange(decodeString(""));
	}

	public synchronized Font getFontValue(int index) {
		return engine.getFooterFont(index);
	}

	public void setAllObjects(Object topLabelValue) {
		setObjectInternal(1, topLabelValue);
		setObjectInternal(0, topLabelValue);
	}

	public synchronized Object getPrimaryObject() {
		return getObjectValue(1);
	}

	/**
	 * Writes the engine's footer-left entry, which getObjectValue reads back.
	 */
	public void setObjectInternal(int startRootY, Object topLabelValue) {
		engine.setFooterLeft(startRootY, topLabelValue);
		fireChange(decodeString(""));
	}

	public synchronized Object getObjectValue(int index) {
		return engine.getFooterLeft(index);
	}

	public void setAllValues(Object centerLabelValue) {
		setObjectValue(1, centerLabelValue);
		setObjectValue(0, centerLabelValue);
	}

	public synchronized Object getHeaderObject() {
		return getHeaderValue(1);
	}

	/**
	 * Writes the engine's footer-center entry.
	 */
	public void setObjectValue(int startRootY, Object centerLabelValue) {
		engine.setFooterCenter(startRootY, centerLabelValue);
		fireChange(decodeString(""));
	}

	public synchronized Object getHeaderValue(int index) {
		return engine.getFooterCenter(index);
	}

	public void setAllHeaders(Object bottomLabelFlag) {
		setFooterValue(1, bottomLabelFlag);
		setFooterValue(0, bottomLabelFlag);
	}

	public synchronized Object getFooterObject() {
		return getFooterValue(1);
	}

	/**
	 * Writes the engine's footer-right entry.
	 */
	public void setFooterValue(int startRootY, Object bottomLabelFlag) {
		engine.setFooterRight(startRootY, bottomLabelFlag);
		fireChange(decodeString(""));
	}

	public synchronized Object getFooterValue(int index) {
		return engine.getFooterRight(index);
	}

	public void setAllExtras(Object topLabelCount) {
		setExtraValue(1, topLabelCount);
		setExtraValue(0, topLabelCount);
	}

	public synchronized Object getExtraObject() {
		return getExtraValue(1);
	}

	/**
	 * Writes the engine's header-left entry, which getTopAttribute reads.
	 */
	public void setExtraValue(int startRootY, Object topLabelCount) {
		engine.setHeaderLeft(startRootY, topLabelCount);
		fireChange(decodeString(""));
	}

	public synchronized Object getExtraValue(int index) {
		return engine.getHeaderLeft(index);
	}

	public void setAllFlags(Object centerLabelCount) {
		setFlagValue(1, centerLabelCount);
		setFlagValue(0, centerLabelCount);
	}

	/**
	 * Writes the engine's header-center entry, which getLeftAttribute reads.
	 */
	public void setFlagValue(int startRootY, Object centerLabelCount) {
		engine.setHeaderCenter(startRootY, centerLabelCount);
		fireChange(decodeString(""));
	}

	public synchronized Object getFlagValue(int index) {
		return engine.getHeaderCenter(index);
	}

	public synchronized Object getFlagObject() {
		return getFlagValue(1);
	}

	public void setAllTags(Object bottomLabelCount) {
		setTagValue(1, bottomLabelCount);
		setTagValue(0, bottomLabelCount);
	}

	/**
	 * Writes the engine's header-right entry, which getBottomAttribute reads.
	 */
	public void setTagValue(int startRootY, Object bottomLabelCount) {
		engine.setHeaderRight(startRootY, bottomLabelCount);
		fireChange(decodeString(""));
	}

	public synchronized Object getTagValue(int index) {
		return engine.getHeaderRight(index);
	}

	public synchronized Object getTagObject() {
		return getTagValue(1);
	}

	public void setAllCounts(int topLabelAlign) {
		setCountValue(1, topLabelAlign);
		setCountValue(0, topLabelAlign);
	}

	/**
	 * Writes the engine's header line style.
	 */
	public void setCountValue(int startRootY, int topLabelAlign) {
		engine.setHeaderLineStyle(startRootY, topLabelAlign);
		fireChange(decodeString(""));
	}

	public synchronized int getCountAt(int index) {
		return engine.getHeaderLineStyle(index);
	}

	public synchronized int getCountValue() {
		return getCountAt(1);
	}

	/**
	 * Style 1 is what setAllToggles writes and style 2 what setToggleAll writes; both tests check
	 * index 1 only.
	 */
	public synchronized boolean isToggleOn() {
		return getCountAt(1) == 1;
	}

	public synchronized boolean isToggleAlt() {
		return getCountAt(1) == 2;
	}

	public void setToggleAll(boolean bottomLabelVisible) {
		setCountValue(1, 2);
		setCountValue(0, 2);
	}

	public void setAllSizes(int centerLabelAlign) {
		setSizeValue(1, centerLabelAlign);
		setSizeValue(0, centerLabelAlign);
	}

	/**
	 * Writes the engine's footer line style; isModeOn and isModeAlt test it for 1 and 2.
	 */
	public void setSizeValue(int startRootY, int centerLabelAlign) {
		engine.setFooterLineStyle(startRootY, centerLabelAlign);
		fireChange(decodeString(""));
	}

	public synchronized int getSizeObject() {
		return getSizeValue(1);
	}

	public synchronized int getSizeValue(int index) {
		return engine.getFooterLineStyle(index);
	}

	public void setAllToggles(boolean bottomLabelFlag) {
		setCountValue(1, 1);
		setCountValue(0, 1);
	}

	public void setAllModes(boolean topLabelVisible) {
		setSizeValue(1, 1);
		setSizeValue(0, 1);
	}

	public synchronized boolean isModeOn() {
		return getSizeValue(1) == 1;
	}

	public void setModeAlt(boolean centerLabelVisible) {
		setSizeValue(1, 2);
		setSizeValue(0, 2);
	}

	public synchronized boolean isModeAlt() {
		return getSizeValue(1) == 2;
	}

	public void clearAllNames() {
		clearNames(1);
		clearNames(0);
	}

	/**
	 * Empty strings, not null, so getTopAttribute and its siblings return them instead of falling
	 * back to the PageLayout.instance values.
	 */
	public void clearNames(int startRootY) {
		setExtraValue(startRootY, "");
		setFlagValue(startRootY, "");
		setTagValue(startRootY, "");
	}

	public void clearAllLabels() {
		clearLabels(1);
		clearLabels(0);
	}

	/**
	 * Same for the three footer entries.
	 */
	public void clearLabels(int startRootY) {
		setObjectInternal(startRootY, "");
		setObjectValue(startRootY, "");
		setFooterValue(startRootY, "");
	}

	/**
	 * A negative value resets all four engine margins to -1. Otherwise the engine's left margin
	 * takes the value and the other three are rewritten with their current values raised to at
	 * least 0. Example: with right 20 and top and bottom at -1, setMinMargins(36) gives left 36,
	 * right 20, top 0, bottom 0.
	 */
	public void setMinMargins(double marginValue) {

		if (marginValue < 0) {
			engine.setLeftMargin(-1);
			engine.setRightMargin(-1);
			engine.setTopMargin(-1);
			engine.setBottomMargin(-1);
			if (PrintPreview.modeFlag == 0) {
				fireChange(decodeString(""));
				return;
			}
		}
		engine.setLeftMargin(marginValue);
		engine.setRightMargin(Math.max(getTopMargin(), 0));
		engine.setTopMargin(Math.max(getLeftMargin(), 0));
		engine.setBottomMargin(Math.max(getSpacing(), 0));

		fireChange(decodeString(""));
	}

	/**
	 * getMarginSum, getTopMargin, getLeftMargin and getSpacing return the engine's left, right,
	 * top and bottom margins in that order; the margin setters use them to keep the other three.
	 */
	public synchronized double getMarginSum()

	{
		return engine.getLeftMargin();
	}

	/**
	 * Same pattern, setting the engine's right margin.
	 */
	public void setMaxMargins(double leftMarginValue) {
		if (leftMarginValue < 0) {
			engine.setLeftMargin(-1);
			engine.setRightMargin(-1);
			engine.setTopMargin(-1);
			engine.setBottomMargin(-1);
			if (PrintPreview.modeFlag == 0) {
				fireChange(decodeString(""));
				return;
			}
		}
		engine.setLeftMargin(Math.max(getMarginSum(), 0));
		engine.setRightMargin(leftMarginValue);
		engine.setTopMargin(Math.max(getLeftMargin(), 0));
		engine.setBottomMargin(Math.max(getSpacing(), 0));
		fireChange(decodeString(""));
	}

	public synchronized double getTopMargin() {
		return engine.getRightMargin();
	}

	/**
	 * Same pattern, setting the engine's top margin.
	 */
	public void setBottomMargin(double topMarginValue) {
		if (topMarginValue < 0) {
			engine.setLeftMargin(-1);
			engine.setRightMargin(-1);
			engine.setTopMargin(-1);
			engine.setBottomMargin(-1);
			if (PrintPreview.modeFlag == 0) {
				fireChange(decodeString(""));
				return;
			}
		}
		engine.setLeftMargin(Math.max(getMarginSum(), 0));
		engine.setRightMargin(Math.max(getTopMargin(), 0));
		engine.setTopMargin(topMarginValue);
		engine.setBottomMargin(Math.max(getSpacing(), 0));
		fireChange(decodeString(""));
	}

	public synchronized double getLeftMargin() {
		return engine.getTopMargin();
	}

	/**
	 * Same pattern, setting the engine's bottom margin.
	 */
	public void setRightMargin(double bottomMarginValue) {
		if (bottomMarginValue < 0) {
			engine.setLeftMargin(-1);
			engine.setRightMargin(-1);
			engine.setTopMargin(-1);
			engine.setBottomMargin(-1);
			if (PrintPreview.modeFlag == 0) {
				fireChange(decodeString(""));
				return;
			}
		}
		engine.setLeftMargin(Math.max(getMarginSum(), 0));
		engine.setRightMargin(Math.max(getTopMargin(), 0));
		engine.setTopMargin(Math.max(getLeftMargin(), 0));
		engine.setBottomMargin(bottomMarginValue);
		fireChange(decodeString(""));
	}

	public synchronized double getSpacing() {
		return engine.getBottomMargin();
	}

	public void setScaleValue(double spacingValue) {
		engine.setFooterSpacing(spacingValue);
		fireChange(decodeString(""));
	}

	public synchronized double getScaleValue() {

		return engine.getFooterSpacing();
	}

	public void setZoomValue(double headerSpacingValue) {
		engine.setHeaderSpacing(headerSpacingValue);
		fireChange(decodeString(""));
	}

	public synchronized double getZoomValue() {
		return engine.getHeaderSpacing();
	}

	public void setOrientationValue(int orientationValue) {
		engine.setOrientation(orientationValue);
		fireChange(decodeString(""));
	}

	public synchronized int getOrientationValue() {

		return engine.getOrientation();
	}

	/**
	 * The scale layoutPages divides by; fitToPages steps it down, firing a change on each step.
	 */
	public void setPaperScale(double lineWidthValue) {

		engine.setLineWidth(lineWidthValue);
		fireChange(decodeString(""));
	}

	public synchronized double getPaperScale() {
		return engine.getLineWidth();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Listeners are notified even though old and new values are null, since PropertyChangeSupport
	 * skips only equal non-null values.
	 */
	private void fireChange(String name) {
		changeSupport.firePropertyChange(name, null, null);
	}

	// Decodes a string by XOR-ing each character with a repeating five-value key.
	private static String decodeString(String input) {
		char[] chars = input.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char base = chars[i];
			int key;

			switch (i % 5) {
			case 0:
				key = 0x67;
				break;
			case 1:
				key = 0x6F;
				break;
			case 2:
				key = 0x05;
				break;
			case 3:
				key = 0x52;
				break;
			default:
				key = 0x08;
				break;
			}
			// XOR is its own inverse, so applying the same key twice gives back the input.
			chars[i] = (char) (base ^ key);
		}
		return new String(chars);
	}
}
