/*
 * Builds a delimited text or HTML-table export of tracked time instances and expenses, filtered by
 * date range, billing state and project completion. makeExport resets the shared state and feeds
 * cells through addString. addString grows the current OneLine and files the previous one into a
 * LineVector whenever a new row starts. addInstances, addExpenses and addDuration write cells in
 * the column order the header uses. makeBigString runs last: it may insert per-day totals, then
 * joins the rows. Date bounds, current project names and running sums are fields shared across
 * these calls.
 */
package com.jalrilia.ttdesk;

import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Pattern;

final class Exporter {

	private static final String BILLED_QUESTION = "Billed?";
	private static final String DATE_WORD = "Date";
	private static final String HOURS_WORD = "Hours";
	private static final String NOTES_WORD = "Notes";
	private static final String OWNER_WORD = "Owner";
	private static final String NO_WORD = "no";
	private static final String YES_WORD = "yes";
	private static final String RATE_WORD = "Rate";
	private static final String TOTAL_WORD = "Total";
	private static final String BILLED_COLON = "Billed:";
	private static final String TOTAL_COLON = "Total:";
	private static final String UNBILLED_COLON = "Unbilled:";

	/**
	 * One output row: its joined cell text, a cell count that starts at 1 and grows with each
	 * delimiter, and the duration and date key that makeBigString reads for daily totals. isEmpty
	 * stays true until the first append, so an untouched row is never filed.
	 */
	private static class OneLine {
		String sortStr;
		int duration;
		int hourlyRate;
		boolean isEmpty;
		int numColumns;
		StringBuffer line;

		OneLine() {
			isEmpty = true;
			sortStr = null;
			duration = 0;
			hourlyRate = 0;
			numColumns = 1;
			line = new StringBuffer();
		}

		void append(String text) {
			append(text, false);
		}

		/**
		 * Only delimiter appends pass isNewColumn, so numColumns counts cells, not appends:
		 * client, project and date give 1 + 2 = 3.
		 */
		void append(String text, boolean isNewColumn) {
			isEmpty = false;
			line.append(text);
			if (isNewColumn) {
				numColumns++;
			}
		}

		int getRoundedDuration() {
			return TimeMgmt.roundDuration(duration);
		}

	}

	// Inserts lines that have a sort string before the first line with a greater one.
	private static class LineVector extends Vector {
		/**
		 * A keyed row skips unkeyed rows and stops only before a strictly greater key, so equal
		 * keys keep arrival order: keys a, c plus b give a, b, c, and a second b lands after the
		 * first.
		 */
		void addElement(OneLine nLine) {
			if ((size() == 0) || (nLine.sortStr == null)) {
				super.addElement(nLine);
			} else {
				for (int idx = 0; idx < size(); ++idx) {
					OneLine tLine = (OneLine) elementAt(idx);
					if (tLine.sortStr != null) {
						if (nLine.sortStr.compareTo(tLine.sortStr) < 0) {
							super.insertElementAt(nLine, idx);
							return;
						}
					}
				}
				super.addElement(nLine);
			}
		}

	}

	// input: projData, ttProps
	private ProjectData projData;
	private TimeTrackerProperties ttProps;

	// output: work in progress
	private LineVector theLines = new LineVector();
	/**
	 * The row being filled; it joins theLines only when the next row starts or makeExport flushes
	 * it.
	 */
	private OneLine curLine;
	private int maxColumns;

	private String sCurProjName;
	private String sCurClientName;
	/**
	 * Per-project sums in seconds, built from rounded instance durations and zeroed before each
	 * project.
	 */
	private int sCurUnbilledTotal;
	private int sCurTotal;
	/**
	 * Inclusive lower and exclusive upper bound, in epoch milliseconds, for the date-range filter;
	 * a null setting leaves the previous value, 0 at first.
	 */
	private long sLoDate = 0;
	private long sHiDate = 0;
	/**
	 * Set once anything from the current project is written, so project totals appear only for
	 * projects with output.
	 */
	private boolean sDidAnInstFromThisProj = false;

	Exporter(ProjectData projectData, TimeTrackerProperties props) {
		projData = projectData;
		ttProps = props;
		setDates();
	}

	private void setDates() {
		if (ttProps.exportFromDate != null) {
			sLoDate = TimeMgmt.ymdStringToDate(ttProps.exportFromDate).getTime();
		}
		if (ttProps.exportToDate != null) {
			// up to the last millisecond of the "to" day
			sHiDate = TimeMgmt.ymdStringToDate(ttProps.exportToDate).getTime() + 86399999;
		}
	}

	/**
	 * Only sort mode 2 gives a row a key, the item's day as a year-month-day string; otherwise
	 * keys stay null and rows keep arrival order. It writes curLine, so the row must already be
	 * started.
	 */
	private void setSortString(BillableItem curItem) {
		if (ttProps.exportSortBy == 2) {
			curLine.sortStr = TimeMgmt.dateToYmdString(curItem.getDate());
		}
	}

	/**
	 * Adds one trimmed cell. With insertDelimiter the cell joins the current row after the
	 * delimiter, so a row must exist. Without it, the current row is filed and measured if it
	 * holds anything, and a fresh row begins. With quoting on, inner quotes are doubled: say "hi"
	 * becomes "say ""hi""".
	 */
	private void addString(String text, boolean insertDelimiter) {
		if (insertDelimiter) {
			curLine.append(ttProps.delimiter, true);
		} else {
			if ((curLine != null) && !curLine.isEmpty) {
				theLines.addElement(curLine);
				maxColumns = Math.max(maxColumns, curLine.numColumns);
			}
			curLine = new OneLine();
		}

		boolean putQuotes = ttProps.exportUseQuotes;

		if (putQuotes) {
			curLine.append("\"");
		}
		curLine.append(putQuotes ? text.trim().replace("\"", "\"\"") : text.trim());
		if (putQuotes) {
			curLine.append("\"");
		}
	}

	/**
	 * Writes the hours cell. When billing is shown it adds two more cells: ttProps.naString twice
	 * for a flat rate, otherwise the rate and the money computed from seconds and rate. The row
	 * stores only the last duration written to it.
	 */
	private void addDuration(int duration, boolean honorTimeFormat, int hourlyRate, boolean isFlatRate) {
		curLine.duration = duration;
		curLine.hourlyRate = hourlyRate;
		addString(TimeMgmt.secondsToTimeStr(duration, honorTimeFormat), true);
		if (ttProps.includeBilling) {
			if (isFlatRate) {
				addString(ttProps.naString, true);
				addString(ttProps.naString, true);
			} else {
				String rateStr = TimeMgmt.moneyNumToStr(hourlyRate, ttProps.includeCurrencySymbol);
				addString(rateStr, true);
				int money = TimeMgmt.secondsAndRateToMoney(duration, hourlyRate, true);
				String moneyStr = TimeMgmt.moneyNumToStr(money, ttProps.includeCurrencySymbol);
				addString(moneyStr, true);
			}
		}
	}

	/**
	 * A note cell is added only for a non-null note with notes enabled; CR and LF become spaces so
	 * the note cannot split the row.
	 */
	private void maybeAddNoteFor(String note) {
		if (note != null) {
			if (ttProps.includeNotes) {
				StringBuffer noteBuf = new StringBuffer(note);
				for (int idx = 0; idx < noteBuf.length(); ++idx) {
					if (noteBuf.charAt(idx) == '\n' || noteBuf.charAt(idx) == '\r') {
						noteBuf.setCharAt(idx, ' ');
					}
				}
				addString(noteBuf.toString(), true);
			}
		}
	}

	/**
	 * An instance passes if its start lies in the date range when that filter is on. A nonbillable
	 * instance also needs includeNonbillable and a billed one includeBilled; any other passes. In
	 * linear mode only the first passing instance starts a row, so the project's instances share
	 * one line. Sums use rounded durations while the hours cell shows the raw duration.
	 */
	private void addInstances(Enumeration instances, boolean isFlatRate, String ownerName) {
		boolean firstTime = true;
		while (instances.hasMoreElements()) {
			InstElement curInst = (InstElement) instances.nextElement();
			boolean includeThisOne = true;
			if (ttProps.exportDateRange) {
				long instStartTime = curInst.getStartTime().getTime();
				includeThisOne = (instStartTime >= sLoDate) && (instStartTime < sHiDate);
			}
			if (includeThisOne) {
				if (curInst.isNonbillable()) {
					includeThisOne = ttProps.includeNonbillable;
				} else if (curInst.isBilled()) {
					includeThisOne = ttProps.includeBilled;
				}
				if (includeThisOne) {
					sDidAnInstFromThisProj = true;
					if (!ttProps.exportLinear || firstTime) {
						firstTime = false;
						addString(sCurClientName, false);
						addString(sCurProjName, true);
						setSortString(curInst);
					}
					addString(curInst.getStringDateShort(), true);
					sCurTotal += curInst.getRoundedDuration(true);
					if (curInst.isUnbilled()) {
						sCurUnbilledTotal += curInst.getRoundedDuration(true);
					}
					addDuration(curInst.getDuration(), true, curInst.getHourlyRate(true), isFlatRate);
					if (ttProps.includeBilled) {
						if (curInst.isBilled()) {
							addString(YES_WORD, true);
						} else {
							addString(NO_WORD, true);
						}
					}
					maybeAddNoteFor(curInst.getNoteText());
				}
			}
		}
	}

	/**
	 * Uses the same filters and layout as addInstances, keyed on the expense date. The name takes
	 * the hours column, naString the rate column and the amount the total column; time sums are
	 * untouched. firstTime is local, so in linear mode expenses open a new row.
	 */
	private void addExpenses(ExpenseData expenseData) {
		boolean firstTime = true;
		for (int idx = 0; idx < expenseData.getNumItems(); ++idx) {
			ExpenseItem curItem = expenseData.getItemAt(idx);
			boolean includeThisOne = true;
			if (ttProps.exportDateRange) {
				long instStartTime = curItem.getDate().getTime();
				includeThisOne = (instStartTime >= sLoDate) && (instStartTime < sHiDate);
			}
			if (includeThisOne) {
				if (curItem.isNonbillable()) {
					includeThisOne = ttProps.includeNonbillable;
				} else if (curItem.isBilled()) {
					includeThisOne = ttProps.includeBilled;
				}
				if (includeThisOne) {
					sDidAnInstFromThisProj = true;
					if (!ttProps.exportLinear || firstTime) {
						firstTime = false;
						addString(sCurClientName, false);
						addString(sCurProjName, true);
						setSortString(curItem);
					}
					addString(curItem.getStringDateShort(), true);
					addString(curItem.getExpenseName(), true);
					if (ttProps.includeBilling) {
						addString(ttProps.naString, true);
						String moneyStr = TimeMgmt.moneyNumToStr(curItem.getMoney(), ttProps.includeCurrencySymbol);
						addString(moneyStr, true);
					}
					if (ttProps.includeBilled) {
						if (curItem.isBilled()) {
							addString(YES_WORD, true);
						} else {
							addString(NO_WORD, true);
						}
					}
					maybeAddNoteFor(curItem.getNoteText());
				}
			}
		}
	}

	/**
	 * Adding daily totals changes theLines, so getNumberOfRows afterwards counts them too.
	 */
	private String makeBigString(String lineSeparator, boolean isHtmlFile) {
		if ((ttProps.exportSortBy == 2) && ttProps.includeTotals) {
			String quoteStr = "";
			if (ttProps.exportUseQuotes) {
				quoteStr = "\"";
			}
			String curDateStr = null;
			int durTotal = 0;
			// At each change of date key a Daily Total row for the finished day is inserted before
			// the current row, which shifts down and is visited again, now matching the new key.
			// For rounded durations 600, 900 (day one) and 300 (day two): 1500 is inserted before
			// the day-two row, and the closing total shows 300.
			for (int idx = 0; idx < theLines.size(); ++idx) {
				OneLine oneLine = (OneLine) theLines.elementAt(idx);
				if (curDateStr == null) {
					curDateStr = oneLine.sortStr;
					durTotal += oneLine.getRoundedDuration();
				} else {
					if (curDateStr.equals(oneLine.sortStr)) {
						durTotal += oneLine.getRoundedDuration();
					} else {
						OneLine totLine = new OneLine();
						totLine.append(quoteStr + " " + quoteStr + ttProps.delimiter
										+ quoteStr + " " + quoteStr + ttProps.delimiter
										+ quoteStr + "Daily Total:" + quoteStr + ttProps.delimiter
										+ quoteStr + TimeMgmt.secondsToTimeStr(durTotal, true).trim() + quoteStr);
						theLines.insertElementAt(totLine, idx);
						curDateStr = oneLine.sortStr;
						durTotal = 0;
					}
				}
			}
			if (curDateStr != null) {
				OneLine totLine = new OneLine();
				totLine.append(quoteStr + " " + quoteStr + ttProps.delimiter
								+ quoteStr + " " + quoteStr + ttProps.delimiter
								+ quoteStr + "Daily Total:" + quoteStr + ttProps.delimiter
								+ quoteStr + TimeMgmt.secondsToTimeStr(durTotal, true).trim() + quoteStr);

				theLines.addElement(totLine);
			}
		}
		StringBuffer bigBuffer = new StringBuffer();
		// An HTML file gets one table row per line, one cell per field.
		if (isHtmlFile) {
			bigBuffer.append("<html><body><table border=\"1\">" + lineSeparator);
		}
		Enumeration e = theLines.elements();
		while (e.hasMoreElements()) {
			OneLine oneLine = (OneLine) e.nextElement();
			if (isHtmlFile) {
				// The split uses the literal delimiter with limit -1, so trailing empty cells
				// survive. & is escaped before < and > so their entities are not escaped twice.
				String[] cells = oneLine.line.toString().split(Pattern.quote(ttProps.delimiter), -1);
				bigBuffer.append("<tr>");
				for (int c = 0; c < cells.length; ++c) {
					bigBuffer.append("<td>" + cells[c].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</td>");
				}
				bigBuffer.append("</tr>" + lineSeparator);
			} else {
				bigBuffer.append(oneLine.line + lineSeparator);
			}
		}
		if (isHtmlFile) {
			bigBuffer.append("</table></body></html>" + lineSeparator);
		}
		return bigBuffer.toString();
	}

	/**
	 * Valid after makeExport; daily total rows bypass addString and are not measured.
	 */
	int getNumberOfColumns() {
		return maxColumns;
	}

	int getNumberOfRows() {
		if (theLines == null) {
			return 0;
		}
		return theLines.size();
	}

	/**
	 * Returns an empty string for no project data or no rows. Each call re-reads the date bounds
	 * and starts from fresh rows, so it can be repeated after settings change.
	 */
	String makeExport(String lineSeparator, boolean isHtmlFile) {
		if (projData == null) {
			return "";
		}
		setDates();
		theLines = new LineVector();
		curLine = null;
		maxColumns = 0;
		// The header appears only in non-linear mode. maxColumns starts at 4 for client, project,
		// date and hours and grows with each optional column written.
		if (!ttProps.exportLinear && ttProps.includeHeader) {
			addString(ttProps.clntMoniker, false);
			addString(ttProps.projMoniker, true);
			addString(DATE_WORD, true);
			addString(HOURS_WORD, true);
			maxColumns = 4;
			if (ttProps.includeBilling) {
				addString(RATE_WORD, true);
				addString(TOTAL_WORD, true);
				maxColumns += 2;
			}
			if (ttProps.includeBilled) {
				addString(BILLED_QUESTION, true);
				maxColumns += 1;
			}
			if (ttProps.includeNotes) {
				addString(NOTES_WORD, true);
				maxColumns += 1;
			}
		}
		for (int projNum = 0; projNum < projData.getNumProjects(); ++projNum) {


			ProjectInfo projInfo = projData.getProjectAt(projNum);
			if ((ttProps.includeDones || !projInfo.isDone())) {


				sCurProjName = projInfo.getProjectName();
				sCurClientName = projInfo.getClientName();


				sDidAnInstFromThisProj = false;
				sCurUnbilledTotal = 0;
				sCurTotal = 0;

				addInstances(projInfo.getInstances(), projInfo.isFlatRate(), projInfo.getOwnerName());
				addExpenses(projInfo.getExpenseData());
				// Project totals are skipped when rows are date-sorted, since daily totals replace
				// them. In non-linear mode each label starts a row that the following addDuration
				// fills; in linear mode the durations append to the project's row. Billed is total
				// minus unbilled, e.g. 7200 − 1800 = 5400 seconds. Without the billed column the
				// single Total: row carries the unbilled sum.
				if (ttProps.includeTotals && sDidAnInstFromThisProj && (ttProps.exportSortBy != 2)) {

					if (!ttProps.exportLinear) {
						addString(sCurClientName, false);
						addString(sCurProjName, true);
						addString(TOTAL_COLON, true);
					}
					if (ttProps.includeBilled) {
						addDuration(sCurTotal, true, projInfo.getHourlyRate(), projInfo.isFlatRate());
						if (!ttProps.exportLinear) {
							addString(sCurClientName, false);
							addString(sCurProjName, true);
							addString(BILLED_COLON, true);
						}
						addDuration(sCurTotal - sCurUnbilledTotal, true, projInfo.getHourlyRate(), projInfo.isFlatRate());
						if (!ttProps.exportLinear) {
							addString(sCurClientName, false);
							addString(sCurProjName, true);
							addString(UNBILLED_COLON, true);
						}
					}
					addDuration(sCurUnbilledTotal, true, projInfo.getHourlyRate(), projInfo.isFlatRate());
				}
			}
		}
		// Rows are filed only when the next one starts, so the last row needs this explicit flush.
		if ((curLine != null) && !curLine.isEmpty) {
			theLines.addElement(curLine);
			maxColumns = Math.max(maxColumns, curLine.numColumns);
		}
		if (theLines.size() == 0) {
			return "";
		} else {
			return makeBigString(lineSeparator, isHtmlFile);
		}
	}

}
