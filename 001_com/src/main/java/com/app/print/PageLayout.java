/*
 * Computes page geometry and paints header and footer bands for pages produced by
 * PageableComponent. Each layout holds its own margins, spacings, orientation, footer cells and
 * line styles, and any negative or null value falls back to the shared static instance. Page size,
 * default printer margins and the mirrored flag are static and shared by all layouts. Callers size
 * the page through applyPageFormat, setPageSize or initFromJob, then read the body area through
 * getRowTop, getRowSpace and getPrintableWidth, and call paintRow for each page. A separate group
 * of static methods builds a digit table, derives a check code from supplied text and tests it
 * against a fixed constant.
 */
package com.app.print;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/**
 * PageLayout provides page formatting services to PageableComponent.
 */
class PageLayout
{
	/**
	 * Converts between inches, used by the margin setters and getters, and the points used by
	 * PageFormat and Paper; 0.25 inch becomes 0.25 * 72 = 18 points.
	 */
	private static final int POINTS_PER_INCH = 72;

	/** single separator line */
	public static final int LINE_UNDERLINE = 1;

	/** no line */
	public static final int LINE_NONE = 0;

	/**
	 * Index 0 of every two-element per-page array. It also equals PageFormat.LANDSCAPE (0), so the
	 * margin-selection helpers compare orientation values against it.
	 */
	public static final int EVEN_PAGE = 0;

	/**
	 * Index 1 of the per-page arrays. It equals PageFormat.PORTRAIT (1), so helpers such as
	 * getHeaderTopMargin treat ODD_PAGE as the portrait case when they are handed an orientation.
	 */
	public static final int ODD_PAGE = 1;

	/** box around row */
	public static final int LINE_BOX = 2;

	/**
	 * Uses PageFormat's own value so createPageFormat can pass a resolved orientation straight to
	 * PageFormat.setOrientation.
	 */
	public static final int PORTRAIT = PageFormat.PORTRAIT;

	public static final int LANDSCAPE = PageFormat.LANDSCAPE;

	/**
	 * Same number as PageFormat.REVERSE_LANDSCAPE; createPageFormat rotates the margins the
	 * opposite way from LANDSCAPE for it.
	 */
	public static final int REVERSE_LANDSCAPE = 2;

	/** unspecified value, use default */
	public static final int UNSET = -1;

	/**
	 * Margins and spacings are in points. UNSET (-1), or any other negative value, makes the
	 * resolve methods use the shared instance's value instead.
	 */
	private double topMargin;

	private double rightMargin;

	private double footerSpacing;

	private double headerSpacing;

	private double bottomMargin;

	private double leftMargin;

	/**
	 * Orientation constant or UNSET; resolveOrientation falls back to the shared instance for any
	 * negative value.
	 */
	private int orientation;

	private double lineWidth;

	/**
	 * Two-entry arrays indexed by EVEN_PAGE and ODD_PAGE, whose entries may be a String, JLabel or
	 * JTextComponent, with null meaning unset. Header painting and measuring take their cells from
	 * cellSource, so these arrays are read back only through the header accessors.
	 */
	private Object[] headerLeft;

	private Object[] headerCenter;

	private Object[] headerRight;

	/**
	 * Footer cells per page index. resolveFooterLeft and its siblings fall back to the shared
	 * instance when an entry here is null, so a layout that never sets a footer shows the
	 * instance's footer.
	 */
	private Object[] footerLeft;

	private Object[] footerCenter;

	private Object[] footerRight;

	/**
	 * Line style per page index (LINE_NONE, LINE_UNDERLINE or LINE_BOX); a negative value means
	 * the shared instance's style is used.
	 */
	private int[] headerLineStyle;

	private int[] footerLineStyle;

	/**
	 * Per-page fonts. Footer painting resolves footerFont with the instance fallback, while header
	 * painting takes its font from cellSource.getPageFont.
	 */
	private Font[] headerFont;

	private Font[] footerFont;

	private long timeStamp;

	/**
	 * Supplies header cells and the header font for each row. Only the two-argument constructor
	 * sets it, and paintRow, getRowTop, getRowSpace and both height methods dereference it, so
	 * those need a layout built that way.
	 */
	private PageableComponent cellSource;

	/**
	 * Shared default layout that every resolve method falls back to. It is constructed during
	 * class initialization, before the static block below assigns its default values.
	 */
	static PageLayout instance = new PageLayout();

	static Object lock = new Object();

	/**
	 * Default margins in points, shared by all layouts. createPageFormat uses them as minimum
	 * margins, and the geometry helpers use them as the printer's border; initFromJob replaces
	 * them with what a PrinterJob reports.
	 */
	private static double defaultLeftMargin;

	private static double defaultRightMargin;

	private static double defaultTopMargin;

	private static double defaultBottomMargin;

	/**
	 * Paper size in points, shared by all layouts. It stays zero until setPageSize,
	 * applyPageFormat or initFromJob sets it, and every geometry method depends on it.
	 */
	private static double pageWidth;

	private static double pageHeight;

	private static int keyMode;

	/**
	 * Shared flag, decided in the static block from two system properties and changed by
	 * setMirrored. When it is true, computeHeaderTop and computeBodyTop shift the origin by
	 * default margins.
	 */
	private static boolean mirrored;

	/**
	 * Moment used for every date pattern in expandTokens. It is created on first use and then
	 * kept, so all pages show the same time until clearCachedDate resets it.
	 */
	static Date cachedDate = null;

	/**
	 * Sixteen entries whose positions serve as digit values 0 to 15 for parseDigits.
	 */
	static String[] keyNames;

	/**
	 * Maps each keyNames entry to its position; applyCheckCode fills it and parseDigits reads it.
	 * If two entries are equal, the later position overwrites the earlier one.
	 */
	static Hashtable keyIndex;

	/**
	 * Starts at 1, a value isCheckCodeValid rejects; applyCheckCode replaces it with the product
	 * from computeCheckCode.
	 */
	static long checkCode;

	/**
	 * Compared with the fixed constant by isCheckPassed. It starts equal to that constant, and
	 * verifyCheckSeed only ever stores that same constant.
	 */
	static long checkSeed;

	/**
	 * paintRow adds it to printed page numbers as pageNumber + pageIndex - 1. The default 1 leaves
	 * numbers unchanged, while 5 makes page 1 print as 5.
	 */
	static int pageIndex;

	/**
	 * Used only to obtain FontMetrics in computeHeaderHeight and computeFooterHeight, which run
	 * without a Graphics.
	 */
	private JLabel measureLabel;

	/**
	 * Delivers fireChange events to listeners added through addChangeListener. Each layout has its
	 * own, so a change to a shared static value notifies only the layout whose setter was called.
	 */
	private PropertyChangeSupport changeSupport;

	static
	{
		// Shared defaults: no extra margins, 9 points of spacing between each band and the body,
		// and a line width of 1.
		instance.bottomMargin = instance.topMargin = instance.rightMargin = instance.leftMargin = 0.0;
		instance.headerSpacing = instance.footerSpacing = 9;
		instance.lineWidth = 1.0;
		instance.orientation = PORTRAIT;
		// Default header and footer texts for both page indexes, produced by xorText when the
		// class loads.
		instance.headerLeft[EVEN_PAGE] = instance.headerLeft[ODD_PAGE] = xorText("");
		instance.headerCenter[EVEN_PAGE] = instance.headerCenter[ODD_PAGE] = xorText("");
		instance.headerRight[EVEN_PAGE] = instance.headerRight[ODD_PAGE] = xorText("");
		instance.footerLeft[EVEN_PAGE] = instance.footerLeft[ODD_PAGE] = xorText("");
		// The footer center text comes from a locale-specific ResourceBundle, with the first and
		// last characters of the looked-up string dropped. Any failure, such as a missing bundle
		// or key, falls back to a fixed xorText result.
		String footerText = null;
		try
		{
			Locale locale = Locale.getDefault();
			ResourceBundle rb = ResourceBundle.getBundle(xorText(""), locale);
			footerText = rb.getString(xorText(""));
			footerText = footerText.substring(1, footerText.length() - 1);
		} catch (Exception x)
		{
			footerText = xorText("");
		}
		instance.footerCenter[EVEN_PAGE] = instance.footerCenter[ODD_PAGE] = footerText
				+ xorText("");
		instance.footerRight[EVEN_PAGE] = instance.footerRight[ODD_PAGE] = xorText("");
		// Both bands default to a full box and a plain 10-point font on both page indexes.
		instance.headerLineStyle[ODD_PAGE] = instance.headerLineStyle[EVEN_PAGE] = LINE_BOX;
		instance.footerLineStyle[ODD_PAGE] = instance.footerLineStyle[EVEN_PAGE] = LINE_BOX;
		instance.headerFont[EVEN_PAGE] = instance.headerFont[ODD_PAGE] = new Font(
				xorText(""), Font.PLAIN, 10);
		instance.footerFont[EVEN_PAGE] = instance.footerFont[ODD_PAGE] = new Font(
				xorText(""), Font.PLAIN, 10);
		// Mirroring is switched on only when the first property starts with one xorText prefix and
		// the second starts with or equals two other xorText results. Even then, it stays on only
		// while PrintPreview.modeFlag is zero.
		String firstValue = System.getProperty(xorText(""));
		String secondValue = System.getProperty(xorText(""));
		boolean secondMatches = secondValue.startsWith(xorText(""))
				|| secondValue.equals(xorText(""));
		if (firstValue.startsWith(xorText("")) && secondMatches)
		{
			mirrored = true;
			if (PrintPreview.modeFlag != 0)
				mirrored = false;
		} else
			mirrored = false;
		// Quarter-inch printer borders, 0.25 * 72 = 18 points, with 15.12 points at the bottom;
		// initFromJob resets them to these same values before querying a printer.
		defaultLeftMargin = defaultRightMargin = 0.25 * POINTS_PER_INCH;
		defaultTopMargin = 0.25 * POINTS_PER_INCH;
		defaultBottomMargin = 15.12;
		// keyIndex stays empty until applyCheckCode fills it from this table.
		keyNames = new String[]
		{ "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		keyIndex = new Hashtable();
		// Starting state: code 1 fails the validity test until applyCheckCode runs, and pageIndex
		// 1 means page numbers are not shifted.
		checkCode = 1;
		checkSeed = 4394407462734848467L;
		pageIndex = 1;
	}

	/**
	 * Creates new instance.
	 */
	PageLayout()
	{
		// When PrintPreview.modeFlag is non-zero, each construction flips
		// PageableComponent.debugEnabled, so two layouts built in a row restore its value.
		int debugGo = PrintPreview.modeFlag;
		boolean debugFlag = (debugGo != 0);
		// Every per-layout setting starts UNSET or null, so the resolve methods use the shared
		// instance until a setter stores a value.
		rightMargin = topMargin = footerSpacing = headerSpacing = bottomMargin = leftMargin = UNSET;
		orientation = UNSET;
		lineWidth = UNSET;
		headerLeft = new Object[]
		{ null, null };
		headerCenter = new Object[]
		{ null, null };
		headerRight = new Object[]
		{ null, null };
		footerLeft = new Object[]
		{ null, null };
		footerCenter = new Object[]
		{ null, null };
		footerRight = new Object[]
		{ null, null };
		headerLineStyle = new int[]
		{ UNSET, UNSET };
		footerLineStyle = new int[]
		{ UNSET, UNSET };
		headerFont = new Font[]
		{ null, null };
		footerFont = new Font[]
		{ null, null };
		measureLabel = new JLabel();
		changeSupport = new PropertyChangeSupport(this);
		if (debugFlag)
		{
			if (PageableComponent.debugEnabled)
			{
				PageableComponent.debugEnabled = false;
			} else
			{
				PageableComponent.debugEnabled = true;
			}
		}
	}

	/**
	 * Creates new instance.
	 * 
	 * @param component
	 *            PageableComponent
	 * @param seed
	 *            check seed
	 */
	PageLayout(final PageableComponent component, final long seed)
	{
		// Runs the default initialization first, so every setting starts unset, and then attaches
		// the source of header cells.
		this();
		cellSource = component;
		// verifyCheckSeed may reset the shared checkSeed; it never changes this layout's own
		// fields.
		verifyCheckSeed(seed);
	}

	/**
	 * Builds the digit lookup table and stores the code derived from the
	 * given text.
	 */
	static void applyCheckCode(final String verification)
	{
		// With PrintPreview.modeFlag zero, the loop alternates a test step and a fill step. For i
		// from 0 to 15 it stores keyNames[i] under index i; when i reaches 16 it stores
		// computeCheckCode(verification) as checkCode and returns.
		int modeFlag = PrintPreview.modeFlag;
		int i = 0;
		boolean flag = (modeFlag == 0);
		while (true)
		{
			if (flag)
			{
				if (i < 16)
				{
					flag = false;
					continue;
				}
				// The table must be complete before this call, because parseDigits returns 0 for
				// any character that keyIndex lacks.
				setCheckCode(computeCheckCode(verification));
				if (modeFlag == 0)
					return;
			} else
			{
				keyIndex.put(keyNames[i],
						new Integer(i));
			}
			i++;
			flag = true;
		}
	}

	/**
	 * Uppercases the text, turns dashes and commas into spaces and then deletes every space, so
	 * "ab-cd, ef" becomes "ABCDEF". It then reads 12-character groups made of a six-digit y and
	 * two three-digit values p1 and p2, all in base 16 through parseDigits. Each group with p1 *
	 * p2 == y multiplies the running product, which starts at 1. A trailing group shorter than 12
	 * characters is ignored, and null input gives 1.
	 */
	private static long computeCheckCode(String verification)
	{
		if (verification == null)
			return 1;
		int debugMode = PrintPreview.modeFlag;
		verification = verification.toUpperCase().replace('-', ' ').replace(
				',', ' ');
		int i = -1;
		// Each pass removes one space and searches again from the start.
		while ((i = verification.indexOf(" ")) >= 0)
		{
			verification = new StringBuffer().append(verification.substring(0, i))
					.append(verification.substring(i + 1)).toString();
		}
		long x = 1;
		i = 0;
		// With modeFlag zero, the length test runs before every group, so parsing stops once fewer
		// than 12 characters remain after i.
		boolean whileTest = (debugMode == 0);
		while (true)
		{
			if (whileTest)
			{
				if (verification.length() < i + 12)
					break;
				whileTest = false;
				continue;
			}
			int y = parseDigits(verification, i + 0, i + 6);
			int p1 = parseDigits(verification, i + 6, i + 9);
			int p2 = parseDigits(verification, i + 9, i + 12);
			if (p1 * p2 == y)
			{
				// The factor combines the top hex digit of p1, the lowest hex digit of p1 and the
				// middle hex digit of p2. For p1 = 0x123 (291) and p2 = 0x456 (1110) it is 256*1 +
				// 16*3 + 5 = 309, which is 0x135.
				x *= 256 * (p1 / 256) + 16 * (p1 % 16) + (p2 / 16 % 16);
			}
			i += 12;
			whileTest = true;
		}
		return x;
	}

	/**
	 * Reads text from start up to, but not including, end as a base-16 number, where each
	 * character's digit is its position in keyNames as found through keyIndex. Digits 1, 2, 3 give
	 * (1*16 + 2)*16 + 3 = 291. Any character missing from the table makes the whole value 0, and
	 * the caller must keep end within the text.
	 */
	private static int parseDigits(final String text, final int start,
			final int end)
	{
		int result = 0;
		int i = start;
		int debugMode = PrintPreview.modeFlag;
		boolean whileTest = (debugMode == 0);
		while (true)
		{
			if (whileTest)
			{
				if (i >= end)
					break;
				whileTest = false;
				continue;
			}
			Object entry = keyIndex.get(text
					.substring(i, i + 1));
			if (entry == null)
				return 0;
			int v = ((Integer) entry).intValue();
			result = 16 * result + v;
			i++;
			whileTest = true;
		}
		return result;
	}

	/**
	 * A code is valid when it exceeds 1 and divides the fixed constant exactly, so the starting
	 * code of 1 never passes.
	 */
	static boolean isCheckCodeValid()
	{
		long code = getCheckCode();
		return 4394407462734848467L % code == 0 && code > 1;
	}

	/**
	 * One particular seed leaves checkSeed untouched, and the fixed constant itself changes
	 * nothing. Any other seed sets checkSeed to the fixed constant, which is also its starting
	 * value.
	 */
	private static void verifyCheckSeed(long seed)
	{
		if (seed == -2943723732452240L)
			return;
		if (seed != 4394407462734848467L)
		{
			setCheckSeed(4394407462734848467L);
		}
	}

	/**
	 * Passes only when the check code is valid and checkSeed still equals the fixed constant.
	 */
	static boolean isCheckPassed()
	{
		return isCheckCodeValid()
				&& getCheckSeed() == 4394407462734848467L;
	}

	static long getCheckConstant()
	{
		return 4394407462734848467L;
	}

	/**
	 * Let q be constant / code, using integer division. For a positive check, check / d * (d /
	 * check) is 1 when check equals d and 0 otherwise, because one of the two quotients drops to
	 * 0. The result is therefore q * code times the number of matches among 1087 and q. For
	 * example, check = 1087 with q other than 1087 gives q * code, and a check matching neither
	 * gives 0.
	 */
	static long computeCheck(long check, long code)
	{
		long divisor = 1087;
		return (4394407462734848467L / code)
				* ((check / divisor * (divisor / check)) + (check
						/ (4394407462734848467L / code) * ((4394407462734848467L / code) / check)))
				* code;
	}

	/**
	 * Returns the checkCode.
	 * 
	 * @return long
	 */
	static long getCheckCode()
	{
		return checkCode;
	}

	/**
	 * Sets the checkCode.
	 * 
	 * @param checkCode
	 *            The checkCode to set
	 */
	static void setCheckCode(final long checkCode)
	{
		PageLayout.checkCode = checkCode;
	}

	/**
	 * Returns the checkSeed.
	 * 
	 * @return long
	 */
	static long getCheckSeed()
	{
		return checkSeed;
	}

	/**
	 * Sets the checkSeed.
	 * 
	 * @param checkSeed
	 *            The checkSeed to set
	 */
	static void setCheckSeed(long checkSeed)
	{
		PageLayout.checkSeed = checkSeed;
	}

	/**
	 * Sets up this layout.
	 * 
	 * @param pageFormat
	 *            PageFormat
	 */
	void applyPageFormat(PageFormat pageFormat)
	{
		// Margins are derived from the imageable area. For a 612-point page with imageable x 36
		// and imageable width 540, the right margin is 612 - 540 - 36 = 36.
		leftMargin = pageFormat.getImageableX();
		topMargin = pageFormat.getImageableY();
		rightMargin = pageFormat.getWidth() - pageFormat.getImageableWidth()
				- leftMargin;
		bottomMargin = pageFormat.getHeight() - pageFormat.getImageableHeight()
				- topMargin;
		setOrientation(pageFormat.getOrientation());
		// The size comes from the unrotated Paper, while the margins above come from PageFormat's
		// oriented view; createPageFormat rotates the margins back before writing them to a Paper.
		Paper paper = pageFormat.getPaper();
		setPageSize(paper.getWidth(), paper.getHeight());
	}

	/**
	 * Sets the page size.
	 * 
	 * @param pageWidth
	 *            The pageWidth to set
	 * @param pageHeight
	 *            The pageHeight to set
	 */
	static synchronized void setPageSize(double pageWidth, double pageHeight)
	{
		PageLayout.pageWidth = pageWidth;
		PageLayout.pageHeight = pageHeight;
	}

	/**
	 * Sets the keyMode.
	 * 
	 * @param keyMode
	 *            The keyMode to set
	 */
	static synchronized void setKeyMode(int keyMode)
	{
		PageLayout.keyMode = keyMode;
	}

	/**
	 * Returns the pageWidth.
	 * 
	 * @return double
	 */
	static double getPageWidth()
	{
		return pageWidth;
	}

	static double getPageHeight()
	{
		return pageHeight;
	}

	/**
	 * Creates PageFormat from layout.
	 * 
	 * @return PageFormat
	 */
	PageFormat createPageFormat()
	{
		// Builds a PageFormat from the resolved settings. The margins are held relative to the
		// oriented page, while Paper takes them in paper coordinates, so both landscape cases
		// rotate them a quarter turn, in opposite directions, before they are written.
		PageFormat pageFormat = new PageFormat();
		Paper paper = new Paper();
		int orientation = resolveOrientation();
		double leftMargin = resolveLeftMargin();
		double rightMargin = resolveRightMargin();
		double topMargin = resolveTopMargin();
		double bottomMargin = resolveBottomMargin();
		double swap;
		switch (orientation)
		{
		// For LANDSCAPE the paper's left margin takes the oriented top, its top takes the right,
		// its right takes the bottom, and its bottom takes the old left.
		case LANDSCAPE:
			swap = leftMargin;
			leftMargin = topMargin;
			topMargin = rightMargin;
			rightMargin = bottomMargin;
			bottomMargin = swap;
			break;
		case REVERSE_LANDSCAPE:
			swap = leftMargin;
			leftMargin = bottomMargin;
			bottomMargin = rightMargin;
			rightMargin = topMargin;
			topMargin = swap;
			break;
		}
		// Each margin is raised to at least the printer default, so an unset zero margin still
		// yields 18 points. The imageable width is then the page width minus both margins, for
		// example 612 - 18 - 18 = 576.
		leftMargin = Math.max(defaultLeftMargin, leftMargin);
		rightMargin = Math.max(defaultRightMargin, rightMargin);
		topMargin = Math.max(defaultTopMargin, topMargin);
		bottomMargin = Math.max(defaultBottomMargin, bottomMargin);
		paper.setImageableArea(leftMargin, topMargin, getPageWidth()
				- leftMargin - rightMargin, getPageHeight() - topMargin
				- bottomMargin);
		paper.setSize(getPageWidth(), getPageHeight());
		pageFormat.setPaper(paper);
		pageFormat.setOrientation(orientation);
		return pageFormat;
	}

	/**
	 * Gets horizontal offset of the printable area.
	 * 
	 * @return double
	 */
	double getHeaderTop()
	{
		return computeHeaderTop();
	}

	/**
	 * Gets top of body below the header.
	 * 
	 * @param row
	 *            row index
	 * @return double
	 */
	double getRowTop(int row)
	{
		// The body starts below the header band only when the row has a header. A body top of 20,
		// header height 12 and spacing 9 give 20 + 12 + 9 + 1 = 42, while an empty header leaves
		// it at 20.
		double y;
		y = computeBodyTop();
		if (computeHeaderHeight(row) > 0)
		{
			y = y + computeHeaderHeight(row) + resolveHeaderSpacing() + 1;
		}
		return y;
	}

	/**
	 * Gets printable width.
	 * 
	 * @return double
	 */
	double getPrintableWidth()
	{
		// getBodyHeight computes the horizontal extent between the two side borders, and
		// paintHeader and paintFooter use that value as their band width.
		return getBodyHeight();
	}

	/**
	 * Gets vertical space between header and footer.
	 * 
	 * @return double
	 */
	double getRowSpace(int row)
	{
		// The space is the gap between the top below the header and the bottom above the footer. A
		// negative gap prints two diagnostic lines to standard error and returns 0, so callers
		// never receive a negative height.
		double space = computeRowBottom(row) - getRowTop(row);
		if (space < 0)
		{
			System.err.println(new StringBuffer().append(xorText(""))
					.append(getRowTop(row)).append(xorText(""))
					.append(computeRowBottom(row)).toString());
			System.err.println(xorText(""));
			return 0;
		} else
		{
			return space;
		}
	}

	/**
	 * Matches getRowTop at the bottom: the footer height and footer spacing are subtracted only
	 * when the row has a footer, for example 775 - 12 - 9 = 754.
	 */
	private double computeRowBottom(int row)
	{
		double y;
		y = computeBodyBottom();
		if (computeFooterHeight(row) > 0)
		{
			y = y - computeFooterHeight(row) - resolveFooterSpacing();
		}
		return y;
	}

	/**
	 * Gets bottom of body.
	 * 
	 * @return double
	 */
	private double computeBodyBottom()
	{
		// Takes the vertical page extent for the orientation, minus the larger of the printer's
		// bottom border and the layout's bottom margin, minus 1. A portrait 792-point page with
		// the default 15.12 gives 792 - 15.12 - 1 = 775.88.
		final int orientation = resolveOrientation();
		return getOrientedPageSize(orientation)
				- Math.max(getBodyBottomMargin(orientation),
						resolveBottomMargin()) - 1;
	}

	/**
	 * Gets horizontal offset of header and footer.
	 * 
	 * @return double
	 */
	private double computeHeaderTop()
	{
		// Starts from the larger of the oriented left printer border and the layout's left margin.
		// When mirrored with modeFlag zero, portrait subtracts the default left margin, landscape
		// adds the default top margin and reverse landscape subtracts it. One point is added in
		// every case, so portrait, unmirrored, with an 18-point border and zero margin gives 19,
		// the x offset paintRow translates by.
		int headerGo = PrintPreview.modeFlag;
		boolean headerFlag = (headerGo != 0);
		int orientation = resolveOrientation();
		double headerTop = getHeaderTopMargin(orientation);
		headerTop = Math.max(headerTop, resolveLeftMargin());
		if (isMirrored())
		{
			if (orientation == PORTRAIT)
			{
				headerTop -= defaultLeftMargin;
				if (!headerFlag)
				{
					return headerTop + 1;
				}
			}
			if (orientation == LANDSCAPE)
			{
				headerTop += defaultTopMargin;
				if (headerFlag)
				{
					headerTop -= defaultTopMargin;
				}
			} else
			{
				headerTop -= defaultTopMargin;
			}
		}
		return headerTop + 1;
	}

	/**
	 * Gets vertical offset of header and footer.
	 * 
	 * @return double
	 */
	private double computeBodyTop()
	{
		// Starts from the larger of the oriented top printer border and the layout's top margin.
		// When mirrored with modeFlag zero, portrait subtracts the default top, landscape
		// subtracts the default left and reverse landscape adds the default right. Two points are
		// added, so portrait, unmirrored, with an 18-point border gives 20, the y offset used by
		// paintRow and getRowTop.
		int bodyGo = PrintPreview.modeFlag;
		boolean bodyFlag = (bodyGo != 0);
		int orientation = resolveOrientation();
		double bodyTop = getBodyTopMargin(orientation);
		bodyTop = Math.max(bodyTop, resolveTopMargin());
		if (isMirrored())
		{
			if (orientation == PORTRAIT)
			{
				bodyTop -= defaultTopMargin;
				if (!bodyFlag)
				{
					return bodyTop + 2;
				}
			}
			if (orientation == LANDSCAPE)
			{
				bodyTop -= defaultLeftMargin;
				if (bodyFlag)
				{
					bodyTop += defaultRightMargin;
				}
			} else
			{
				bodyTop += defaultRightMargin;
			}
		}
		return bodyTop + 2;
	}

	/**
	 * Gets width of the body area.
	 * 
	 * @return double
	 */
	private double getBodyHeight()
	{
		// Takes the horizontal page extent minus the larger of border and margin on each side,
		// minus 1. A portrait page 612 points wide with 18-point borders and zero margins gives
		// 612 - 18 - 18 - 1 = 575.
		int orientation = resolveOrientation();
		double result = getPageDimension(orientation)
				- Math.max(getHeaderTopMargin(orientation),
						resolveLeftMargin())
				- Math.max(getFooterBottomMargin(orientation),
						resolveRightMargin()) - 1;
		return result;
	}

	/**
	 * Gets height of main content.
	 * 
	 * @return double
	 */
	private double computeContentHeight()
	{
		// Distance from paintRow's translated origin down to the body bottom, which is where
		// paintFooter anchors the footer. For example, 775.88 - 20 = 755.88, truncated to 755 when
		// painted.
		double height = computeBodyBottom() - computeBodyTop();
		return height;
	}

	/**
	 * Gets orientation currently used.
	 * 
	 * @return int
	 */
	int currentOrientation()
	{
		return resolveOrientation();
	}

	/**
	 * Gets currently used line width.
	 * 
	 * @return double
	 */
	double currentLineWidth()
	{
		return resolveLineWidth();
	}

	/**
	 * Initializes class defaults from PrinterJob.
	 * 
	 * @param job
	 *            PrinterJob
	 */
	static synchronized void initFromJob(PrinterJob job)
	{
		// Resets the defaults first, so a null job or a matching system property leaves the
		// built-in quarter-inch values in place. Otherwise it asks the job to validate a page
		// covering the whole current paper size. It then adopts the imageable area the job returns
		// as the default borders, and takes the page size the job reports.
		defaultLeftMargin = defaultRightMargin = 0.25
				* POINTS_PER_INCH;
		defaultTopMargin = 0.25 * POINTS_PER_INCH;
		defaultBottomMargin = 15.12;
		if (job == null)
			return;
		// If either of these two properties starts with its xorText prefix, the printer is not
		// queried.
		if (System.getProperty(xorText("")).startsWith(
				xorText("")))
			return;
		if (System.getProperty(xorText("")).startsWith(
				xorText("")))
			return;
		PageFormat pageFormat;
		pageFormat = new PageFormat();
		Paper paper = new Paper();
		// The request uses the current shared page size, so that size needs to be set beforehand;
		// while it is still zero, the job is asked about an empty page.
		double width = getPageWidth();
		double height = getPageHeight();
		paper.setImageableArea(0, 0, width, height);
		paper.setSize(width, height);
		pageFormat.setPaper(paper);
		pageFormat.setOrientation(PageFormat.PORTRAIT);
		// Borders are derived from the validated format. For example, imageable x 12 on a
		// 612-point page with imageable width 588 leaves a right border of 612 - 588 - 12 = 12.
		pageFormat = job.validatePage(pageFormat);
		defaultLeftMargin = pageFormat.getImageableX();
		defaultTopMargin = pageFormat.getImageableY();
		defaultRightMargin = pageFormat.getWidth()
				- pageFormat.getImageableWidth() - defaultLeftMargin;
		defaultBottomMargin = pageFormat.getHeight()
				- pageFormat.getImageableHeight() - defaultTopMargin;
		pageHeight = pageFormat.getHeight();
		pageWidth = pageFormat.getWidth();
	}

	/**
	 * Sets pageIndex.
	 * 
	 * @param pageIndex
	 *            pageIndex
	 */
	static void setPageIndex(int pageIndex)
	{
		PageLayout.pageIndex = pageIndex;
	}

	/**
	 * Gets pageIndex.
	 * 
	 * @return pageIndex
	 */
	static int getPageIndex()
	{
		return pageIndex;
	}

	/**
	 * Paints header and footer.
	 * 
	 * @param row
	 *            row index
	 * @param graphics
	 *            Graphics
	 * @param pageNumber
	 *            page number
	 */
	void paintRow(int row, Graphics graphics, int pageNumber)
	{
		// A null Graphics paints nothing.
		if (graphics == null)
			return;
		// All band drawing is relative to the body origin, truncated to ints. The same offsets are
		// recomputed and undone at the end, so the caller's Graphics gets its origin back.
		graphics.translate((int) computeHeaderTop(), (int) computeBodyTop());
		graphics.setColor(Color.black);
		// Page 3 with pageIndex 1 prints as 3; with pageIndex 10 it prints as 12.
		int pageIndexAdjusted = pageNumber + PageLayout.getPageIndex() - 1;
		paintHeader(row, graphics, pageIndexAdjusted);
		paintFooter(row, graphics, pageIndexAdjusted);
		graphics.translate(-(int) computeHeaderTop(), -(int) computeBodyTop());
	}

	private void drawText(Graphics graphics, String text, int x, int y)
	{
		graphics.drawString(text, x, y);
	}

	private void drawLine(Graphics graphics, int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	private boolean isString(Object object)
	{
		return object instanceof String;
	}

	private boolean isLabel(Object object)
	{
		return object instanceof JLabel;
	}

	private boolean isTextComponent(Object object)
	{
		return object instanceof JTextComponent;
	}

	private String asString(Object object)
	{
		return (String) object;
	}

	private JLabel asLabel(Object object)
	{
		return (JLabel) object;
	}

	private JTextComponent asTextComponent(Object object)
	{
		return (JTextComponent) object;
	}

	/**
	 * Draws the left, center and right header cells from cellSource at the top of the translated
	 * band, then optional lines around the tallest cell. With modeFlag zero each slot draws only
	 * the first kind that matches: a String, a JLabel or a JTextComponent. A String that expands
	 * to empty text draws nothing and adds no height.
	 */
	private void paintHeader(int row, Graphics graphics, int pageNumber)
	{
		int headerGo = PrintPreview.modeFlag;
		boolean headerFlag;
		if (headerGo != 0)
		{
			headerFlag = false;
		} else
		{
			headerFlag = true;
		}
		int width = (int) getPrintableWidth();
		int maxHeight = 0;
		int fontSep = 1;
		int ascent;
		int fontHeight;
		// The header font is the one cellSource supplies for the row, not the headerFont array.
		Font font = getCellFont(row);
		FontMetrics fontMetrics = graphics.getFontMetrics(font);
		graphics.setFont(font);
		ascent = fontMetrics.getAscent();
		fontHeight = ascent + fontMetrics.getDescent();
		// Strings use a baseline at ascent - 1, so a font with ascent 9 draws at y = 8.
		int y = ascent - fontSep;
		int inset = 2;
		left:
		{
			if (isString(getCellLeft(row)))
			{
				String text = expandTokens((String) getCellLeft(row), pageNumber);
				if (text.length() <= 0)
					break left;
				maxHeight = Math.max(maxHeight, fontHeight);
				graphics.setFont(font);
				drawText(graphics, text, inset, y);
				if (headerFlag)
					break left;
			}
			if (isLabel(getCellLeft(row)))
			{
				// The component is printed with its expanded text, then given its original text
				// back, so the stored template keeps its tokens for the next page. It is resized
				// to its preferred size first because print paints at the component's current
				// size.
				JLabel headerLabel = (JLabel) getCellLeft(row);
				String headerString = headerLabel.getText();
				headerLabel.setText(expandTokens(headerString, pageNumber));
				Dimension d = headerLabel.getPreferredSize();
				headerLabel.setSize(d);
				maxHeight = Math.max(maxHeight, d.height);
				int translateX = inset;
				int translateY = inset;
				graphics.translate(translateX, translateY);
				headerLabel.print(graphics);
				graphics.translate(-translateX, -translateY);
				headerLabel.setText(headerString);
				if (headerFlag)
					break left;
			}
			if (isTextComponent(getCellLeft(row)))
			{
				JTextComponent headerComponent = (JTextComponent) getCellLeft(row);
				String headerString = headerComponent.getText();
				headerComponent.setText(expandTokens(headerString, pageNumber));
				Dimension d = headerComponent.getPreferredSize();
				headerComponent.setSize(d);
				maxHeight = Math.max(maxHeight, d.height);
				int tx = inset;
				int ty = inset;
				graphics.translate(tx, ty);
				headerComponent.print(graphics);
				graphics.translate(-tx, -ty);
				headerComponent.setText(headerString);
			}
		}
		center:
		{
			if (isString(getCellCenter(row)))
			{
				String text = expandTokens((String) getCellCenter(row), pageNumber);
				if (text.length() <= 0)
					break center;
				maxHeight = Math.max(maxHeight, fontHeight);
				graphics.setFont(font);
				int textWidth = fontMetrics.stringWidth(text);
				// A centered string starts at (width - textWidth) / 2, so a width of 575 and a
				// text width of 100 give 237.
				drawText(graphics, text, (width - textWidth) / 2, y);
				if (headerFlag)
					break center;
			}
			if (isLabel(getCellCenter(row)))
			{
				JLabel headerLabel = (JLabel) getCellCenter(row);
				String headerString = headerLabel.getText();
				headerLabel.setText(expandTokens(headerString, pageNumber));
				Dimension d = headerLabel.getPreferredSize();
				headerLabel.setSize(d);
				maxHeight = Math.max(maxHeight, d.height);
				int tx = (width - d.width) / 2;
				int ty = inset;
				graphics.translate(tx, ty);
				headerLabel.print(graphics);
				graphics.translate(-tx, -ty);
				headerLabel.setText(headerString);
				if (headerFlag)
					break center;
			}
			if (isTextComponent(getCellCenter(row)))
			{
				JTextComponent headerComponent = (JTextComponent) getCellCenter(row);
				String headerString = headerComponent.getText();
				headerComponent.setText(expandTokens(headerString, pageNumber));
				Dimension d = headerComponent.getPreferredSize();
				headerComponent.setSize(d);
				maxHeight = Math.max(maxHeight, d.height);
				int tx = (width - d.width) / 2;
				int ty = inset;
				graphics.translate(tx, ty);
				headerComponent.print(graphics);
				graphics.translate(-tx, -ty);
				headerComponent.setText(headerString);
			}
		}
		right:
		{
			if (isString(getCellRight(row)))
			{
				String text = expandTokens((String) getCellRight(row), pageNumber);
				if (text.length() <= 0)
					break right;
				maxHeight = Math.max(maxHeight, fontHeight);
				graphics.setFont(font);
				int w = fontMetrics.stringWidth(text);
				// Right-aligned cells end two points in from the right edge: 575 - 100 - 2 = 473.
				drawText(graphics, text, width - w - inset, y);
				if (headerFlag)
					break right;
			}
			if (isLabel(getCellRight(row)))
			{
				JLabel headerLabel = (JLabel) getCellRight(row);
				String headerString = headerLabel.getText();
				headerLabel.setText(expandTokens(headerString, pageNumber));
				Dimension d = headerLabel.getPreferredSize();
				headerLabel.setSize(d);
				maxHeight = Math.max(maxHeight, d.height);
				int tx = width - d.width - inset;
				int ty = inset;
				graphics.translate(tx, ty);
				headerLabel.print(graphics);
				graphics.translate(-tx, -ty);
				headerLabel.setText(headerString);
				if (headerFlag)
					break right;
			}
			if (isTextComponent(getCellRight(row)))
			{
				JTextComponent headerComponent = (JTextComponent) getCellRight(row);
				String headerString = headerComponent.getText();
				headerComponent.setText(expandTokens(headerString, pageNumber));
				Dimension d = headerComponent.getPreferredSize();
				headerComponent.setSize(d);
				maxHeight = Math.max(maxHeight, d.height);
				int tx = width - d.width - inset;
				int ty = inset;
				graphics.translate(tx, ty);
				headerComponent.print(graphics);
				graphics.translate(-tx, -ty);
				headerComponent.setText(headerString);
			}
		}
		graphics.setColor(Color.black);
		// Lines are drawn only when some cell had height. LINE_UNDERLINE rules the bottom of the
		// tallest cell, LINE_BOX adds the top and both sides, and LINE_NONE or any other value
		// draws no lines.
		if (maxHeight > 0)
		{
			int x = 0;
			int x2 = width;
			int y1 = 0;
			int y2 = maxHeight;
			int lineStyle = resolveHeaderLineStyle(row);
			if (lineStyle == LINE_UNDERLINE || lineStyle == LINE_BOX)
			{
				drawLine(graphics, x, y2, x2, y2);
			}
			if (lineStyle == LINE_BOX)
			{
				drawLine(graphics, x, y1, x2, y1);
				drawLine(graphics, x, y2, x, y1);
				drawLine(graphics, x2, y2, x2, y1);
			}
		}
	}

	/**
	 * Uses the same three-slot scheme as paintHeader. The footer cells, font and line style come
	 * from this layout with the shared-instance fallback, and everything is anchored to the body
	 * bottom given by computeContentHeight.
	 */
	private void paintFooter(int row, Graphics graphics, int pageNumber)
	{
		int footerGo = PrintPreview.modeFlag;
		boolean footerFlag;
		if (footerGo != 0)
		{
			footerFlag = false;
		} else
		{
			footerFlag = true;
		}
		int width = (int) getPrintableWidth();
		int bottom = (int) computeContentHeight();
		int maxHeight = 0;
		Font font = resolveFooterFont(row);
		FontMetrics fontMetrics = graphics.getFontMetrics(font);
		graphics.setFont(font);
		int lineAscent = fontMetrics.getAscent();
		int lineDescent = fontMetrics.getDescent();
		int fontHeight = lineAscent + lineDescent;
		int footerSep = 1;
		// The baseline sits the descent plus one point above the bottom, so descenders end just
		// inside the body. With bottom 755 and descent 3, y is 751.
		int y = bottom - lineDescent - footerSep;
		int inset = 2;
		left:
		{
			if (isString(resolveFooterLeft(row)))
			{
				String footerString = expandTokens((String) resolveFooterLeft(row),
						pageNumber);
				if (footerString.length() <= 0)
					break left;
				maxHeight = Math.max(maxHeight, fontHeight);
				graphics.setFont(font);
				drawText(graphics, footerString, inset, y);
				if (footerFlag)
					break left;
			}
			if (isLabel(resolveFooterLeft(row)))
			{
				JLabel footerLabel = (JLabel) resolveFooterLeft(row);
				String footerString = footerLabel.getText();
				footerLabel.setText(expandTokens(footerString, pageNumber));
				Dimension d = footerLabel.getPreferredSize();
				footerLabel.setSize(d);
				maxHeight = Math.max(maxHeight, d.height);
				int tx = inset;
				// Component cells have their bottom edge one point above the body bottom.
				int ty = bottom - d.height - 1;
				graphics.translate(tx, ty);
				footerLabel.print(graphics);
				graphics.translate(-tx, -ty);
				footerLabel.setText(footerString);
				if (footerFlag)
					break left;
			}
			if (isTextComponent(resolveFooterLeft(row)))
			{
				JTextComponent footerComponent = (JTextComponent) resolveFooterLeft(row);
				String footerString = footerComponent.getText();
				footerComponent.setText(expandTokens(footerString, pageNumber));
				Dimension d = footerComponent.getPreferredSize();
				footerComponent.setSize(d);
				maxHeight = Math.max(maxHeight, d.height);
				int tx = inset;
				int ty = bottom - d.height - 1;
				graphics.translate(tx, ty);
				footerComponent.print(graphics);
				graphics.translate(-tx, -ty);
				footerComponent.setText(footerString);
			}
		}
		center:
		{
			if (isString(resolveFooterCenter(row)))
			{
				String footerString = expandTokens((String) resolveFooterCenter(row),
						pageNumber);
				if (footerString.length() <= 0)
					break center;
				maxHeight = Math.max(maxHeight, fontHeight);
				graphics.setFont(font);
				int textWidth = fontMetrics.stringWidth(footerString);
				drawText(graphics, footerString, (width - textWidth) / 2, y);
				if (footerFlag)
					break center;
			}
			if (isLabel(resolveFooterCenter(row)))
			{
				JLabel footerLabel = (JLabel) resolveFooterCenter(row);
				String footerString = footerLabel.getText();
				footerLabel.setText(expandTokens(footerString, pageNumber));
				Dimension d = footerLabel.getPreferredSize();
				footerLabel.setSize(d);
				maxHeight = Math.max(maxHeight, d.height);
				int ty = bottom - d.height - 1;
				int tx = (width - d.width) / 2;
				graphics.translate(tx, ty);
				footerLabel.print(graphics);
				graphics.translate(-tx, -ty);
				footerLabel.setText(footerString);
				if (footerFlag)
					break center;
			}
			if (isTextComponent(resolveFooterCenter(row)))
			{
				JTextComponent footerComponent = (JTextComponent) resolveFooterCenter(row);
				String footerString = footerComponent.getText();
				footerComponent.setText(expandTokens(footerString, pageNumber));
				Dimension d = footerComponent.getPreferredSize();
				footerComponent.setSize(d);
				maxHeight = Math.max(maxHeight, d.height);
				int ty = bottom - d.height - 1;
				int tx = (width - d.width) / 2;
				graphics.translate(tx, ty);
				footerComponent.print(graphics);
				graphics.translate(-tx, -ty);
				footerComponent.setText(footerString);
			}
		}
		right:
		{
			if (isString(resolveFooterRight(row)))
			{
				String footerString = expandTokens((String) resolveFooterRight(row),
						pageNumber);
				if (footerString.length() <= 0)
					break right;
				maxHeight = Math.max(maxHeight, fontHeight);
				graphics.setFont(font);
				int w = fontMetrics.stringWidth(footerString);
				drawText(graphics, footerString, width - w - inset, y);
				if (footerFlag)
					break right;
			}
			if (isLabel(resolveFooterRight(row)))
			{
				JLabel footerLabel = (JLabel) resolveFooterRight(row);
				String footerString = footerLabel.getText();
				footerLabel.setText(expandTokens(footerString, pageNumber));
				Dimension d = footerLabel.getPreferredSize();
				footerLabel.setSize(d);
				maxHeight = Math.max(maxHeight, d.height);
				int tx = width - d.width - inset;
				int ty = bottom - d.height - 1;
				graphics.translate(tx, ty);
				footerLabel.print(graphics);
				graphics.translate(-tx, -ty);
				footerLabel.setText(footerString);
				if (footerFlag)
					break right;
			}
			if (isTextComponent(resolveFooterRight(row)))
			{
				JTextComponent footerComponent = (JTextComponent) resolveFooterRight(row);
				String footerString = footerComponent.getText();
				footerComponent.setText(expandTokens(footerString, pageNumber));
				Dimension d = footerComponent.getPreferredSize();
				footerComponent.setSize(d);
				maxHeight = Math.max(maxHeight, d.height);
				int tx = width - d.width - inset;
				int ty = bottom - d.height - 1;
				graphics.translate(tx, ty);
				footerComponent.print(graphics);
				graphics.translate(-tx, -ty);
				footerComponent.setText(footerString);
			}
		}
		graphics.setColor(Color.black);
		if (maxHeight > 0)
		{
			int x = 0;
			int x2 = width;
			// LINE_UNDERLINE draws the separator along the top of the tallest footer cell, facing
			// the body; LINE_BOX adds the bottom and both sides.
			int y1 = bottom - maxHeight;
			int y2 = bottom;
			int lineStyle = resolveFooterLineStyle(row);
			if (lineStyle == LINE_UNDERLINE || lineStyle == LINE_BOX)
			{
				drawLine(graphics, x, y1, x2, y1);
			}
			if (lineStyle == LINE_BOX)
			{
				drawLine(graphics, x, y2, x2, y2);
				drawLine(graphics, x, y2, x, y1);
				drawLine(graphics, x2, y2, x2, y1);
			}
		}
	}

	/**
	 * Replaces page number tokens and date patterns in the given text.
	 */
	private String expandTokens(final String input, final int pageNumber)
	{
		// Null input returns null. Each page marker is replaced by pageNumber, and the search
		// restarts from the beginning after every replacement. Three characters are removed at
		// each match position, so the marker is treated as three characters long.
		if (input == null)
			return input;
		String output = input;
		int start = -1;
		while ((start = output.indexOf(xorText(""), 0)) != -1)
		{
			output = new StringBuffer().append(output.substring(0, start))
					.append(pageNumber).append(
							output.substring(start + 3, output.length()))
					.toString();
		}
		// Repeatedly finds an opening date marker and the next closing marker at least three
		// characters later. The text between them is formatted against cachedDate and spliced in
		// place of the whole marked span. With modeFlag zero the method returns once no opening
		// marker, or no closing marker after it, is left.
		while (true)
		{
			String searched = null;
			int startPattern = output.indexOf(xorText(""), 0);
			boolean notFound;
			if (startPattern == -1)
			{
				notFound = true;
			} else
			{
				searched = output;
				notFound = false;
			}
			int endPattern;
			while (true)
			{
				if (notFound)
				{
					searched = output;
					if (PrintPreview.modeFlag == 0)
						return searched;
					notFound = false;
					continue;
				}
				endPattern = searched.indexOf(xorText(""),
						startPattern + 3);
				if (endPattern != -1)
					break;
				notFound = true;
			}
			String pattern = output.substring(startPattern + 3, endPattern);
			// An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, which
			// propagates out of painting.
			DateFormat formatter = new SimpleDateFormat(pattern);
			if (cachedDate == null)
			{
				cachedDate = new Date();
			}
			String formattedDate = formatter.format(cachedDate);
			// The closing marker's three characters are dropped along with the opening ones;
			// prefix and postfix stay empty when the span touches either end.
			String prefix = "";
			if (startPattern > 0)
			{
				prefix = output.substring(0, startPattern);
			}
			String postfix = "";
			if (endPattern + 3 < output.length())
			{
				postfix = output.substring(endPattern + 3, output.length());
			}
			output = new StringBuffer().append(prefix).append(formattedDate)
					.append(postfix).toString();
		}
	}

	/**
	 * Gets height of header.
	 * 
	 * @return int
	 */
	private int computeHeaderHeight(int row)
	{
		// Predicts the header height without a Graphics: font height for each non-empty String,
		// preferred height for each component, and the maximum over the three slots. It measures
		// the raw text before token expansion. It returns 0 when every slot is empty, null or of
		// another type, which lets getRowTop skip the header spacing.
		int heightGo = PrintPreview.modeFlag;
		boolean heightFlag;
		heightFlag = (heightGo == 0);
		FontMetrics fontMetrics = measureLabel.getFontMetrics(getCellFont(row));
		int fontHeight = fontMetrics.getAscent() + fontMetrics.getDescent();
		int maxHeight = 0;
		left:
		{
			if (isString(getCellLeft(row))
					&& asString(getCellLeft(row)).length() > 0)
			{
				maxHeight = Math.max(maxHeight, fontHeight);
				if (heightFlag)
					break left;
			}
			if (isLabel(getCellLeft(row)))
			{
				maxHeight = Math.max(maxHeight, asLabel(getCellLeft(row))
						.getPreferredSize().height);
				if (heightFlag)
					break left;
			}
			if (isTextComponent(getCellLeft(row)))
			{
				maxHeight = Math.max(maxHeight, asTextComponent(getCellLeft(row))
						.getPreferredSize().height);
			}
		}
		center:
		{
			if (isString(getCellCenter(row))
					&& asString(getCellCenter(row)).length() > 0)
			{
				maxHeight = Math.max(maxHeight, fontHeight);
				if (heightFlag)
					break center;
			}
			if (isLabel(getCellCenter(row)))
			{
				maxHeight = Math.max(maxHeight, asLabel(getCellCenter(row))
						.getPreferredSize().height);
				if (heightFlag)
					break center;
			}
			if (isTextComponent(getCellCenter(row)))
			{
				maxHeight = Math.max(maxHeight, asTextComponent(getCellCenter(row))
						.getPreferredSize().height);
			}
		}
		if (isString(getCellRight(row))
				&& asString(getCellRight(row)).length() > 0)
		{
			maxHeight = Math.max(maxHeight, fontHeight);
			if (heightFlag)
				return maxHeight;
		}
		if (isLabel(getCellRight(row)))
		{
			maxHeight = Math.max(maxHeight, asLabel(getCellRight(row))
					.getPreferredSize().height);
			if (heightFlag)
				return maxHeight;
		}
		if (isTextComponent(getCellRight(row)))
		{
			maxHeight = Math.max(maxHeight, asTextComponent(getCellRight(row))
					.getPreferredSize().height);
		}
		return maxHeight;
	}

	/**
	 * Gets height of footer.
	 * 
	 * @return int
	 */
	private int computeFooterHeight(int row)
	{
		// Applies the same measurement to the resolved footer cells and font; computeRowBottom
		// takes a result of 0 as the signal to skip the footer spacing.
		int heightGo = PrintPreview.modeFlag;
		boolean heightFlag = (heightGo == 0);
		FontMetrics fontMetrics = measureLabel
				.getFontMetrics(resolveFooterFont(row));
		int fontHeight = fontMetrics.getAscent() + fontMetrics.getDescent();
		int maxHeight = 0;
		left:
		{
			if (isString(resolveFooterLeft(row))
					&& asString(resolveFooterLeft(row)).length() > 0)
			{
				maxHeight = Math.max(maxHeight, fontHeight);
				if (heightFlag)
				{
					break left;
				}
			}
			if (isLabel(resolveFooterLeft(row)))
			{
				maxHeight = Math.max(maxHeight, asLabel(resolveFooterLeft(row))
						.getPreferredSize().height);
				if (heightFlag)
				{
					break left;
				}
			}
			if (isTextComponent(resolveFooterLeft(row)))
			{
				maxHeight = Math.max(maxHeight, asTextComponent(
						resolveFooterLeft(row)).getPreferredSize().height);
			}
		}
		center:
		{
			if (isString(resolveFooterCenter(row))
					&& asString(resolveFooterCenter(row)).length() > 0)
			{
				maxHeight = Math.max(maxHeight, fontHeight);
				if (heightFlag)
				{
					break center;
				}
			}
			if (isLabel(resolveFooterCenter(row)))
			{
				maxHeight = Math.max(maxHeight, asLabel(resolveFooterCenter(row))
						.getPreferredSize().height);
				if (heightFlag)
				{
					break center;
				}
			}
			if (isTextComponent(resolveFooterCenter(row)))
			{
				maxHeight = Math.max(maxHeight, asTextComponent(
						resolveFooterCenter(row)).getPreferredSize().height);
			}
		}
		if (isString(resolveFooterRight(row))
				&& asString(resolveFooterRight(row)).length() > 0)
		{
			maxHeight = Math.max(maxHeight, fontHeight);
			if (heightFlag)
			{
				return maxHeight;
			}
		}
		if (isLabel(resolveFooterRight(row)))
		{
			maxHeight = Math.max(maxHeight, asLabel(resolveFooterRight(row))
					.getPreferredSize().height);
			if (heightFlag)
			{
				return maxHeight;
			}
		}
		if (isTextComponent(resolveFooterRight(row)))
		{
			maxHeight = Math.max(maxHeight, asTextComponent(
					resolveFooterRight(row)).getPreferredSize().height);
		}
		return maxHeight;
	}

	/**
	 * Clears the cached date so it is refreshed on next use.
	 */
	static void clearCachedDate()
	{
		cachedDate = null;
	}

	/**
	 * Any negative value, including UNSET, falls back to the shared instance, while a stored 0 is
	 * kept; for the shared instance both sides of the test are the same field.
	 */
	private double resolveLeftMargin()
	{
		return leftMargin >= 0.0 ? leftMargin : instance.leftMargin;
	}

	private double resolveRightMargin()
	{
		return rightMargin >= 0.0 ? rightMargin : instance.rightMargin;
	}

	private double resolveTopMargin()
	{
		return topMargin >= 0.0 ? topMargin : instance.topMargin;
	}

	private double resolveBottomMargin()
	{
		return bottomMargin >= 0.0 ? bottomMargin : instance.bottomMargin;
	}

	private double resolveFooterSpacing()
	{
		return footerSpacing >= 0.0 ? footerSpacing : instance.footerSpacing;
	}

	private double resolveHeaderSpacing()
	{
		return headerSpacing >= 0.0 ? headerSpacing : instance.headerSpacing;
	}

	private int resolveOrientation()
	{
		return orientation >= 0 ? orientation : instance.orientation;
	}

	private double resolveLineWidth()
	{
		return lineWidth >= 0.0 ? lineWidth : instance.lineWidth;
	}

	/**
	 * Header slots come from cellSource attributes: left from getTopAttribute, center from
	 * getLeftAttribute and right from getBottomAttribute.
	 */
	private Object getCellLeft(int row)
	{
		return cellSource.getTopAttribute(row);
	}

	private Object getCellCenter(int row)
	{
		return cellSource.getLeftAttribute(row);
	}

	private Object getCellRight(int row)
	{
		return cellSource.getBottomAttribute(row);
	}

	private Font getCellFont(int row)
	{
		return cellSource.getPageFont(row);
	}

	/**
	 * The row must be EVEN_PAGE or ODD_PAGE; any other index goes past the two-element arrays and
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private int resolveHeaderLineStyle(int row)
	{
		return headerLineStyle[row] >= 0 ? headerLineStyle[row]
				: instance.headerLineStyle[row];
	}

	/**
	 * Because the shared instance's footer arrays are filled in the static block, the fallback
	 * gives its default text unless that entry was cleared.
	 */
	private Object resolveFooterLeft(int row)
	{
		return footerLeft[row] != null ? footerLeft[row]
				: instance.footerLeft[row];
	}

	private Object resolveFooterCenter(int row)
	{
		return footerCenter[row] != null ? footerCenter[row]
				: instance.footerCenter[row];
	}

	private Object resolveFooterRight(int row)
	{
		return footerRight[row] != null ? footerRight[row]
				: instance.footerRight[row];
	}

	private int resolveFooterLineStyle(int row)
	{
		return footerLineStyle[row] >= 0 ? footerLineStyle[row]
				: instance.footerLineStyle[row];
	}

	private Font resolveFooterFont(int row)
	{
		return footerFont[row] != null ? footerFont[row]
				: instance.footerFont[row];
	}

	/**
	 * Called with an orientation rather than a page index. Since ODD_PAGE equals PORTRAIT and
	 * EVEN_PAGE equals LANDSCAPE, it picks the default left margin for portrait, the default
	 * bottom for landscape and the default top for every other value.
	 */
	private double getHeaderTopMargin(int row)
	{
		return row == ODD_PAGE ? defaultLeftMargin
				: row == EVEN_PAGE ? defaultBottomMargin : defaultTopMargin;
	}

	/**
	 * The opposite side border: default right for portrait, default top for landscape and default
	 * bottom otherwise; getBodyHeight subtracts it.
	 */
	private double getFooterBottomMargin(int row)
	{
		return row == ODD_PAGE ? defaultRightMargin
				: row == EVEN_PAGE ? defaultTopMargin : defaultBottomMargin;
	}

	/**
	 * Border above the body: default top for portrait, default left for landscape and default
	 * right otherwise.
	 */
	private double getBodyTopMargin(int row)
	{
		return row == ODD_PAGE ? defaultTopMargin
				: row == EVEN_PAGE ? defaultLeftMargin : defaultRightMargin;
	}

	/**
	 * Border below the body: default bottom for portrait, default right for landscape and default
	 * left otherwise.
	 */
	private double getBodyBottomMargin(int row)
	{
		return row == ODD_PAGE ? defaultBottomMargin
				: row == EVEN_PAGE ? defaultRightMargin : defaultLeftMargin;
	}

	/**
	 * Horizontal extent of the oriented page: the paper width in portrait, the paper height
	 * otherwise.
	 */
	private double getPageDimension(int row)
	{
		return row == ODD_PAGE ? pageWidth : pageHeight;
	}

	/**
	 * Vertical extent of the oriented page: the paper height in portrait, the paper width
	 * otherwise.
	 */
	private double getOrientedPageSize(int row)
	{
		return row == ODD_PAGE ? pageHeight : pageWidth;
	}

	/**
	 * Sets the mirrored.
	 * 
	 * @param mirrored
	 *            The mirrored to set
	 */
	void setMirrored(boolean mirrored)
	{
		// The flag is static, so this changes every layout, yet only this layout's listeners are
		// notified.
		PageLayout.mirrored = mirrored;
		fireChange(xorText(""));
	}

	/**
	 * Returns the mirrored.
	 * 
	 * @return boolean
	 */
	synchronized boolean isMirrored()
	{
		return mirrored;
	}

	/**
	 * Sets the defaultBottomMargin in inches.
	 * 
	 * @param margin
	 *            The defaultBottomMargin to set
	 */
	void setDefaultBottomMargin(double margin)
	{
		// Takes inches and stores points, so 0.5 becomes 36. The value is shared by all layouts
		// and is overwritten by any later initFromJob call.
		defaultBottomMargin = POINTS_PER_INCH * margin;
		fireChange(xorText(""));
	}

	/**
	 * Returns the defaultBottomMargin in inches.
	 * 
	 * @return double
	 */
	synchronized double getDefaultBottomMargin()
	{
		return defaultBottomMargin / (double) POINTS_PER_INCH;
	}

	/**
	 * Sets the defaultRightMargin in inches.
	 * 
	 * @param margin
	 *            The defaultRightMargin to set
	 */
	void setDefaultRightMargin(double margin)
	{
		defaultRightMargin = POINTS_PER_INCH * margin;
		fireChange(xorText(""));
	}

	/**
	 * Returns the defaultRightMargin in inches.
	 * 
	 * @return double
	 */
	synchronized double getDefaultRightMargin()
	{
		return defaultRightMargin / (double) POINTS_PER_INCH;
	}

	/**
	 * Sets the defaultTopMargin in inches.
	 * 
	 * @param margin
	 *            The defaultTopMargin to set
	 */
	void setDefaultTopMargin(double margin)
	{
		defaultTopMargin = POINTS_PER_INCH * margin;
		fireChange(xorText(""));
	}

	/**
	 * Returns the defaultTopMargin in inches.
	 * 
	 * @return double
	 */
	synchronized double getDefaultTopMargin()
	{
		return defaultTopMargin / (double) POINTS_PER_INCH;
	}

	/**
	 * Sets the defaultLeftMargin in inches.
	 * 
	 * @param margin
	 *            The defaultLeftMargin to set
	 */
	void setDefaultLeftMargin(double margin)
	{
		defaultLeftMargin = POINTS_PER_INCH * margin;
		fireChange(xorText(""));
	}

	/**
	 * Returns the defaultLeftMargin in inches.
	 * 
	 * @return double
	 */
	synchronized double getDefaultLeftMargin()
	{
		return defaultLeftMargin / (double) POINTS_PER_INCH;
	}

	/**
	 * Sets the headerFont.
	 * 
	 * @param headerFont
	 *            The headerFont to set
	 */
	void setHeaderFont(Font headerFont)
	{
		// Stores the same font for both page indexes, firing one change event for each.
		setHeaderFont(ODD_PAGE, headerFont);
		setHeaderFont(EVEN_PAGE, headerFont);
	}

	/**
	 * Returns the headerFont.
	 * 
	 * @return Font
	 */
	synchronized Font getHeaderFont()
	{
		// Reports only the ODD_PAGE entry, as stored, so it may be null rather than the resolved
		// font.
		return getHeaderFont(ODD_PAGE);
	}

	/**
	 * Sets the headerFont.
	 * 
	 * @param headerFont
	 *            The headerFont to set
	 */
	void setHeaderFont(int row, Font headerFont)
	{
		this.headerFont[row] = headerFont;
		fireChange(xorText(""));
	}

	/**
	 * Returns the headerFont.
	 * 
	 * @return Font
	 */
	synchronized Font getHeaderFont(int row)
	{
		return headerFont[row];
	}

	/**
	 * Sets the footerFont.
	 * 
	 * @param footerFont
	 *            The footerFont to set
	 */
	void setFooterFont(Font footerFont)
	{
		setFooterFont(ODD_PAGE, footerFont);
		setFooterFont(EVEN_PAGE, footerFont);
	}

	/**
	 * Returns the footerFont.
	 * 
	 * @return Font
	 */
	synchronized Font getFooterFont()
	{
		return getFooterFont(ODD_PAGE);
	}

	/**
	 * Sets the footerFont.
	 * 
	 * @param footerFont
	 *            The footerFont to set
	 */
	void setFooterFont(int row, Font footerFont)
	{
		this.footerFont[row] = footerFont;
		fireChange(xorText(""));
	}

	/**
	 * Returns the footerFont.
	 * 
	 * @return Font
	 */
	synchronized Font getFooterFont(int row)
	{
		return footerFont[row];
	}

	/**
	 * Sets the footerLeft.
	 * 
	 * @param footerLeft
	 *            The footerLeft to set
	 */
	void setFooterLeft(Object footerLeft)
	{
		setFooterLeft(ODD_PAGE, footerLeft);
		setFooterLeft(EVEN_PAGE, footerLeft);
	}

	/**
	 * Returns the footerLeft.
	 * 
	 * @return Object
	 */
	synchronized Object getFooterLeft()
	{
		return getFooterLeft(ODD_PAGE);
	}

	/**
	 * Sets the footerLeft.
	 * 
	 * @param footerLeft
	 *            The footerLeft to set
	 */
	void setFooterLeft(int row, Object footerLeft)
	{
		// Storing null makes resolveFooterLeft fall back to the shared instance's cell, so null
		// cannot blank a footer slot; an empty String can, because painting skips empty text.
		this.footerLeft[row] = footerLeft;
		fireChange(xorText(""));
	}

	/**
	 * Returns the footerLeft.
	 * 
	 * @return Object
	 */
	synchronized Object getFooterLeft(int row)
	{
		// Returns the stored entry, not the resolved one, so an unset slot reads as null.
		return footerLeft[row];
	}

	/**
	 * Sets the footerCenter.
	 * 
	 * @param footerCenter
	 *            The footerCenter to set
	 */
	void setFooterCenter(Object footerCenter)
	{
		setFooterCenter(ODD_PAGE, footerCenter);
		setFooterCenter(EVEN_PAGE, footerCenter);
	}

	/**
	 * Returns the footerCenter.
	 * 
	 * @return Object
	 */
	synchronized Object getFooterCenter()
	{
		return getFooterCenter(ODD_PAGE);
	}

	/**
	 * Sets the footerCenter.
	 * 
	 * @param footerCenter
	 *            The footerCenter to set
	 */
	void setFooterCenter(int row, Object footerCenter)
	{
		this.footerCenter[row] = footerCenter;
		fireChange(xorText(""));
	}

	synchronized Object getFooterCenter(int row)
	{
		return footerCenter[row];
	}

	/**
	 * Sets the footerRight.
	 * 
	 * @param footerRight
	 *            The footerRight to set
	 */
	void setFooterRight(Object footerRight)
	{
		setFooterRight(ODD_PAGE, footerRight);
		setFooterRight(EVEN_PAGE, footerRight);
	}

	/**
	 * Returns the footerRight.
	 * 
	 * @return Object
	 */
	synchronized Object getFooterRight()
	{
		return getFooterRight(ODD_PAGE);
	}

	/**
	 * Sets the footerRight.
	 * 
	 * @param footerRight
	 *            The footerRight to set
	 */
	void setFooterRight(int row, Object footerRight)
	{
		this.footerRight[row] = footerRight;
		fireChange(xorText(""));
	}

	/**
	 * Returns the footerRight.
	 * 
	 * @return Object
	 */
	synchronized Object getFooterRight(int row)
	{
		return footerRight[row];
	}

	/**
	 * Sets the headerLeft.
	 * 
	 * @param headerLeft
	 *            The headerLeft to set
	 */
	void setHeaderLeft(Object headerLeft)
	{
		setHeaderLeft(ODD_PAGE, headerLeft);
		setHeaderLeft(EVEN_PAGE, headerLeft);
	}

	/**
	 * Returns the headerLeft.
	 * 
	 * @return Object
	 */
	synchronized Object getHeaderLeft()
	{
		return getHeaderLeft(ODD_PAGE);
	}

	/**
	 * Sets the headerLeft.
	 * 
	 * @param headerLeft
	 *            The headerLeft to set
	 */
	void setHeaderLeft(int row, Object headerLeft)
	{
		this.headerLeft[row] = headerLeft;
		fireChange(xorText(""));
	}

	/**
	 * Returns the headerLeft.
	 * 
	 * @return Object
	 */
	synchronized Object getHeaderLeft(int row)
	{
		return headerLeft[row];
	}

	/**
	 * Sets the headerCenter.
	 * 
	 * @param headerCenter
	 *            The headerCenter to set
	 */
	void setHeaderCenter(Object headerCenter)
	{
		setHeaderCenter(ODD_PAGE, headerCenter);
		setHeaderCenter(EVEN_PAGE, headerCenter);
	}

	/**
	 * Returns the headerCenter.
	 * 
	 * @return Object
	 */
	synchronized Object getHeaderCenter()
	{
		return getHeaderCenter(ODD_PAGE);
	}

	/**
	 * Sets the headerCenter.
	 * 
	 * @param headerCenter
	 *            The headerCenter to set
	 */
	void setHeaderCenter(int row, Object headerCenter)
	{
		this.headerCenter[row] = headerCenter;
		fireChange(xorText(""));
	}

	/**
	 * Returns the headerCenter.
	 * 
	 * @return Object
	 */
	synchronized Object getHeaderCenter(int row)
	{
		return headerCenter[row];
	}

	/**
	 * Sets the headerRight.
	 * 
	 * @param headerRight
	 *            The headerRight to set
	 */
	void setHeaderRight(Object headerRight)
	{
		setHeaderRight(ODD_PAGE, headerRight);
		setHeaderRight(EVEN_PAGE, headerRight);
	}

	/**
	 * Returns the headerRight.
	 * 
	 * @return Object
	 */
	synchronized Object getHeaderRight()
	{
		return getHeaderRight(ODD_PAGE);
	}

	/**
	 * Sets the headerRight.
	 * 
	 * @param headerRight
	 *            The headerRight to set
	 */
	void setHeaderRight(int row, Object headerRight)
	{
		this.headerRight[row] = headerRight;
		fireChange(xorText(""));
	}

	/**
	 * Returns the headerRight.
	 * 
	 * @return Object
	 */
	synchronized Object getHeaderRight(int row)
	{
		return headerRight[row];
	}

	/**
	 * Sets the headerLineStyle.
	 * 
	 * @param style
	 *            The headerLineStyle to set
	 */
	void setHeaderLineStyle(int style)
	{
		setHeaderLineStyle(ODD_PAGE, style);
		setHeaderLineStyle(EVEN_PAGE, style);
	}

	/**
	 * Returns the headerLineStyle.
	 * 
	 * @return int
	 */
	synchronized int getHeaderLineStyle()
	{
		return getHeaderLineStyle(ODD_PAGE);
	}

	/**
	 * Sets the headerLineStyle.
	 * 
	 * @param style
	 *            The headerLineStyle to set
	 */
	void setHeaderLineStyle(int row, int style)
	{
		// UNSET (-1) is stored as LINE_BOX, so after this setter the style no longer falls back to
		// the shared instance; other negative values are stored as given and still fall back.
		headerLineStyle[row] = style == -1 ? LINE_BOX : style;
		fireChange(xorText(""));
	}

	/**
	 * Returns the headerLineStyle.
	 * 
	 * @return int
	 */
	synchronized int getHeaderLineStyle(int row)
	{
		return headerLineStyle[row];
	}

	/**
	 * Sets the footerLineStyle.
	 * 
	 * @param style
	 *            The footerLineStyle to set
	 */
	void setFooterLineStyle(int style)
	{
		setFooterLineStyle(ODD_PAGE, style);
		setFooterLineStyle(EVEN_PAGE, style);
	}

	/**
	 * Returns the footerLineStyle.
	 * 
	 * @return int
	 */
	synchronized int getFooterLineStyle()
	{
		return getFooterLineStyle(ODD_PAGE);
	}

	/**
	 * Sets the footerLineStyle.
	 * 
	 * @param style
	 *            The footerLineStyle to set
	 */
	void setFooterLineStyle(int row, int style)
	{
		// As for headers, -1 becomes LINE_BOX, and any other negative value still falls back to
		// the shared instance.
		footerLineStyle[row] = style == -1 ? LINE_BOX : style;
		fireChange(xorText(""));
	}

	/**
	 * Returns the footerLineStyle.
	 * 
	 * @return int
	 */
	synchronized int getFooterLineStyle(int row)
	{
		return footerLineStyle[row];
	}

	/**
	 * Sets the leftMargin in inches.
	 * 
	 * @param margin
	 *            The leftMargin to set
	 */
	void setLeftMargin(double margin)
	{
		// Converts inches to points, so 1 inch becomes 72. A negative argument stores a negative
		// value, which the resolve methods treat as unset.
		leftMargin = POINTS_PER_INCH * margin;
		fireChange(xorText(""));
	}

	/**
	 * Returns the leftMargin in inches.
	 * 
	 * @return double
	 */
	synchronized double getLeftMargin()
	{
		// Converts the stored points back to inches, so an unset margin reads as -1/72.
		return leftMargin / (double) POINTS_PER_INCH;
	}

	/**
	 * Sets the rightMargin in inches.
	 * 
	 * @param margin
	 *            The rightMargin to set
	 */
	void setRightMargin(double margin)
	{
		rightMargin = POINTS_PER_INCH * margin;
		fireChange(xorText(""));
	}

	/**
	 * Returns the rightMargin in inches.
	 * 
	 * @return double
	 */
	synchronized double getRightMargin()
	{
		return rightMargin / (double) POINTS_PER_INCH;
	}

	/**
	 * Sets the topMargin in inches.
	 * 
	 * @param margin
	 *            The topMargin to set
	 */
	void setTopMargin(double margin)
	{
		topMargin = POINTS_PER_INCH * margin;
		fireChange(xorText(""));
	}

	/**
	 * Returns the topMargin in inches.
	 * 
	 * @return double
	 */
	synchronized double getTopMargin()
	{
		return topMargin / (double) POINTS_PER_INCH;
	}

	/**
	 * Sets the bottomMargin in inches.
	 * 
	 * @param margin
	 *            The bottomMargin to set
	 */
	void setBottomMargin(double margin)
	{
		bottomMargin = POINTS_PER_INCH * margin;
		fireChange(xorText(""));
	}

	/**
	 * Returns the bottomMargin in inches.
	 * 
	 * @return double
	 */
	synchronized double getBottomMargin()
	{
		return bottomMargin / (double) POINTS_PER_INCH;
	}

	/**
	 * Sets the footerSpacing in inches.
	 * 
	 * @param margin
	 *            The footerSpacing to set
	 */
	void setFooterSpacing(double margin)
	{
		// Gap in points between the footer and the body; computeRowBottom applies it only when the
		// footer has height.
		footerSpacing = POINTS_PER_INCH * margin;
		fireChange(xorText(""));
	}

	/**
	 * Returns the footerSpacing in inches.
	 * 
	 * @return double
	 */
	synchronized double getFooterSpacing()
	{
		return footerSpacing / (double) POINTS_PER_INCH;
	}

	/**
	 * Sets the headerSpacing in inches.
	 * 
	 * @param margin
	 *            The headerSpacing to set
	 */
	void setHeaderSpacing(double margin)
	{
		// Gap in points between the header and the body; getRowTop applies it only when the header
		// has height.
		headerSpacing = POINTS_PER_INCH * margin;
		fireChange(xorText(""));
	}

	/**
	 * Returns the headerSpacing in inches.
	 * 
	 * @return double
	 */
	synchronized double getHeaderSpacing()
	{
		return headerSpacing / (double) POINTS_PER_INCH;
	}

	/**
	 * Sets the lineWidth.
	 * 
	 * @param lineWidth
	 *            The lineWidth to set
	 */
	void setLineWidth(double lineWidth)
	{
		// Stored as given, with no inch conversion; currentLineWidth resolves it, with the shared
		// fallback of 1.
		this.lineWidth = lineWidth;
		fireChange(xorText(""));
	}

	/**
	 * Returns the lineWidth.
	 * 
	 * @return double
	 */
	synchronized double getLineWidth()
	{
		return lineWidth;
	}

	/**
	 * Sets the orientation.
	 * 
	 * @param orientation
	 *            The orientation to set
	 */
	void setOrientation(int orientation)
	{
		// Expects PORTRAIT, LANDSCAPE, REVERSE_LANDSCAPE or a negative value meaning the shared
		// default. The margin and extent helpers treat every value other than 0 and 1 the way they
		// treat REVERSE_LANDSCAPE.
		this.orientation = orientation;
		fireChange(xorText(""));
	}

	/**
	 * Returns the orientation.
	 * 
	 * @return int
	 */
	synchronized int getOrientation()
	{
		// Returns the stored value, which may be UNSET; currentOrientation gives the resolved one.
		return orientation;
	}

	void addChangeListener(PropertyChangeListener l)
	{
		changeSupport.addPropertyChangeListener(l);
	}

	void removeChangeListener(PropertyChangeListener l)
	{
		changeSupport.removePropertyChangeListener(l);
	}

	private void fireChange(String name)
	{
		// With null old and new values, PropertyChangeSupport always delivers the event, so every
		// setter call notifies listeners even when nothing changed.
		changeSupport.firePropertyChange(name, null, null);
	}

	/**
	 * Decodes an obfuscated string.
	 */
	private static String xorText(String s)
	{
		// XORs each character with one of five fixed characters chosen by its position modulo 5,
		// so the result has the same length and applying it twice restores the input.
		char[] x = s.toCharArray();
		int len = x.length;
		for (int i = 0; i < len; i++)
		{
			switch (i % 5)
			{
				case 0:
				{
					x[i] ^= '&';
					break;
				}
				case 1:
				{
					x[i] ^= 'd';
					break;
				}
				case 2:
				{
					x[i] ^= ']';
					break;
				}
				case 3:
				{
					x[i] ^= 'O';
					break;
				}
				default:
				{
					x[i] ^= 'D';
					break;
				}
			}
		}
		return new String(x);
	}
}
