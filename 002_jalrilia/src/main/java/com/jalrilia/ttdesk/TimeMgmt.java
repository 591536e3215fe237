package com.jalrilia.ttdesk;

import java.awt.FontMetrics;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * provides general functions for handling java date/time functions
 * primarily for converting datum to strings and vice versa
 *
 */
final class TimeMgmt {

	static final int DISP_TIME_HH_MM = 1;
	static final int DISP_TIME_TENTH = 2;
	static final int DISP_TIME_QUART = 3;
	static final int DISP_TIME_FRACT = 4;
	static final int DISP_TIME_SIXTH = 5;
	static final int DISP_TIME_HNDRD = 6;

	static final int DISP_DATE_MED = 11;
	static final int DISP_DATE_MDY = 12;
	static final int DISP_DATE_DMY = 13;
	static final int DISP_DATE_MED4 = 14;
	static final int DISP_DATE_MDY4 = 15;
	static final int DISP_DATE_DMY4 = 16;
	static final String DATE_MED_FORMAT = "dd-MMM-yy";
	static final String DATE_MDY_FORMAT = "M/d/yy";
	static final String DATE_DMY_FORMAT = "d.M.yy";
	static final String DATE_MED4_FORMAT = "dd-MMM-yyyy";
	static final String DATE_MDY4_FORMAT = "M/d/yyyy";
	static final String DATE_DMY4_FORMAT = "d.M.yyyy";

	static final String DATE_DAY_MED_FORMAT = "dd-MMM-yy EEE";
	static final String DATE_DAY_MDY_FORMAT = "M/d/yy EEE";
	static final String DATE_DAY_DMY_FORMAT = "d.M.yy EEE";
	static final String DATE_DAY_MED4_FORMAT = "dd-MMM-yyyy EEE";
	static final String DATE_DAY_MDY4_FORMAT = "M/d/yyyy EEE";
	static final String DATE_DAY_DMY4_FORMAT = "d.M.yyyy EEE";

	static final long MILLIS_IN_A_DAY = 86400000;

	static final char TIME_SEP_CHAR = ':';
	static final char RADIX_CHAR = '.';

	static final int SECONDS_IN_AN_DAY = 86400;
	static final int SECONDS_IN_AN_HOUR = 3600;
	static final int SECONDS_IN_A_MINUTE = 60;

	/**
	 * Seconds per display unit: 3600/100, 3600/10, 3600/6 and 3600/4. Parsing, rounding and money
	 * all divide or multiply by these.
	 */
	static final int HUNDREDTH_OF_HOUR = 36;
	static final int TENTH_OF_HOUR = 360;
	static final int SIXTH_OF_HOUR = 600;
	static final int QUARTER_HOUR = 900;

	private static final DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	private static final DateFormat mediumDateFormat = new SimpleDateFormat("dd-MMM-yy");
	private static final DateFormat mdyFormat = new SimpleDateFormat("M/d/yy");
	private static final DateFormat dmyFormat = new SimpleDateFormat("d.M.yy");
	
	private static final DateFormat medium4DateFormat = new SimpleDateFormat("dd-MMM-yyyy");
	private static final DateFormat mdy4Format = new SimpleDateFormat("M/d/yyyy");
	private static final DateFormat dmy4Format = new SimpleDateFormat("d.M.yyyy");
	
	private static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	private static final DateFormat timeFormatLong = DateFormat.getTimeInstance(DateFormat.MEDIUM);

	private static final SimpleDateFormat ymdFormat = new SimpleDateFormat("yyyy.MM.dd");
	private static final SimpleDateFormat ymdCondensedFormat = new SimpleDateFormat("yyyyMMdd");
	private static final SimpleDateFormat ymdTimeFormat = new SimpleDateFormat("yyyy.MM.dd hh:mm aaa");
	private static final SimpleDateFormat iphoneSqlDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * The formatter and the pattern string must stay paired. setDateFormat changes both, and
	 * dateToDayDateString rebuilds its formatter from the string and the time zone.
	 */
	private static DateFormat settableDateFormat = mediumDateFormat;
	private static String dateFormatString = DATE_MED_FORMAT;
	private static TimeZone timeZone = TimeZone.getDefault();
	private static boolean dateIncludeDay = false;
	private static long secondsFromGMT = 0;
	private static FontMetrics userTableFontMetrics;
	private static String leftPadSpaces = " ";

	private static NumberFormat numberFormat = NumberFormat.getInstance();
	static {
		// Pinned to GMT. setTimeZone never touches this formatter, so these strings stay in GMT
		// whatever zone the user picks.
		iphoneSqlDateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
	}

	/**
	 * returns a calendar for the current time zone
	 * 
	 * @return Calendar
	 */
	static Calendar getCalendarInstance() {
		return Calendar.getInstance(timeZone);
	}

	/**
	 * when we need to display the day abbreviation
	 */
	static void setDateIncludeDay(boolean includeDay) {
		dateIncludeDay = includeDay;
	}

	/**
	 * computes the spaces needed to pad one digit in the user table font
	 */
	static void setUserTableFontMetrics(FontMetrics fontMetrics) {
		userTableFontMetrics = fontMetrics;
		int numWidth = userTableFontMetrics.charWidth('0');
		int spaceWidth = userTableFontMetrics.charWidth(' ');
		// Integer division gives how many spaces fill one digit's width. For example, a digit 7 px
		// wide and a space 3 px wide gives 2. A zero-width space throws ArithmeticException.
		int spacesPerNum = numWidth / spaceWidth;
		// At least one space is always used, even when a digit is narrower than two spaces.
		leftPadSpaces = " ";
		for (int idx = 1; idx < spacesPerNum; idx++) {
			leftPadSpaces += " ";
		}
	}

	/**
	 * return if the supplied date is 'today'
	 * 
	 * @return boolean
	 * @param testDate
	 *            Date
	 */
	static boolean isToday(Date testDate) {
		return areSameDay(testDate, new Date());
	}

	/**
	 * 
	 * @param dateOne
	 * @param dateTwo
	 * @return boolean
	 */
	static boolean areSameDay(Date dateOne, Date dateTwo) {
		Calendar calOne = getCalendarInstance();
		calOne.setTime(dateOne);
		Calendar calTwo = getCalendarInstance();
		calTwo.setTime(dateTwo);
		// Fields are read in the configured zone, so "same day" follows the user's zone, not the
		// JVM default.
		return calOne.get(Calendar.YEAR) == calTwo.get(Calendar.YEAR) && calOne.get(Calendar.MONTH) == calTwo.get(Calendar.MONTH)
				&& calOne.get(Calendar.DAY_OF_MONTH) == calTwo.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 
	 * @param dateStr
	 * @return Date
	 */
	static Date ymdStringToDate(String dateStr) {
		// The literal "null" is what the dateTo...String methods write for a null date, so that
		// round trip gives null back.
		if ((dateStr == null) || (dateStr.equals("null"))) {
			return null;
		}
		try {
			return ymdFormat.parse(dateStr);
		} catch (ParseException exp) {
			// Unlike the other parsers, a string that cannot be parsed yields the current time
			// rather than null.
			return new Date();
		}
	}

	/**
	 * 
	 * @param dateStr
	 * @return Date
	 */
	static Date ymdTimeStringToDate(String dateStr) {
		if ((dateStr == null) || (dateStr.equals("null"))) {
			return null;
		}
		try {
			return ymdTimeFormat.parse(dateStr);
		} catch (ParseException exp) {
			return null;
		}
	}

	/**
	 * 
	 * @param date
	 * @return String
	 */
	static String dateToIphoneSqlDateString(Date date) {
		if (date == null) {
			return "null";
		}
		return iphoneSqlDateTimeFormat.format(date);
	}

	/**
	 * 
	 * @param dateStr
	 * @return Date
	 */
	static Date iphoneSqlDateStringToDate(String dateStr) {
		if ((dateStr == null) || (dateStr.equals("null"))) {
			return null;
		}
		try {
			return iphoneSqlDateTimeFormat.parse(dateStr);
		} catch (ParseException exp) {
			return null;
		}
	}

	/**
	 * returns a string representation of the instance's date with day- of-week
	 * appended
	 * 
	 * @param date
	 *            Date
	 * @return String
	 */
	static String dateToDayDateString(Date date) {
		if (date == null) {
			return null;
		}
		// A new formatter is built on each call, so the day suffix follows the current setting.
		DateFormat dayDateFormat = new SimpleDateFormat(dateFormatString + (dateIncludeDay ? " EEE" : ""));
		dayDateFormat.setTimeZone(timeZone);
		return dayDateFormat.format(date);
	}

	/**
	 * returns a string representation of the instance's date
	 * 
	 * @param date
	 *            Date
	 * @return String
	 */
	static String dateToShortString(Date date) {
		return shortDateFormat.format(date);
	}

	/**
	 * returns a string representation of the instance's date
	 * 
	 * @param date
	 *            Date
	 * @return String
	 */
	static String dateToMediumString(Date date) {
		return dateToMediumString(date, true);
	}

	/**
	 * returns a string representation of the instance's date
	 * 
	 * @param date
	 *            Date
	 * @return String
	 */
	static String dateToMediumString(Date date, boolean adjustForTz) {
		if (adjustForTz) {
			return settableDateFormat.format(date);
		} else {
			return settableDateFormat.format(date);
		}
	}

	/**
	 * 
	 * @return String
	 */
	static String getDateFormatString() {
		return dateFormatString;
	}

	/**
	 * 
	 * @param date
	 * @param format
	 * @return String
	 */
	static String formatDate(Date date, int format) {
		// Any code not matched here, DISP_DATE_MED included, falls through to dd-MMM-yy.
		if (format == DISP_DATE_MDY) {
			return mdyFormat.format(date);
		} else if (format == DISP_DATE_MDY4) {
			return mdy4Format.format(date);
		} else if (format == DISP_DATE_DMY) {
			return dmyFormat.format(date);
		} else if (format == DISP_DATE_DMY4) {
			return dmy4Format.format(date);
		} else if (format == DISP_DATE_MED4) {
			return medium4DateFormat.format(date);
		}
		return mediumDateFormat.format(date);
	}

	/**
	 * sets the settable date format to the supplied format
	 * 
	 * @param format
	 *            int
	 */
	static void setDateFormat(int format) {
		// Unknown codes select the medium format, as in formatDate.
		if (format == DISP_DATE_MDY) {
			settableDateFormat = mdyFormat;
			dateFormatString = DATE_MDY_FORMAT;
		} else if (format == DISP_DATE_MDY4) {
			settableDateFormat = mdy4Format;
			dateFormatString = DATE_MDY4_FORMAT;
		} else if (format == DISP_DATE_DMY) {
			settableDateFormat = dmyFormat;
			dateFormatString = DATE_DMY_FORMAT;
		} else if (format == DISP_DATE_DMY4) {
			settableDateFormat = dmy4Format;
			dateFormatString = DATE_DMY4_FORMAT;
		} else if (format == DISP_DATE_MED4) {
			settableDateFormat = medium4DateFormat;
			dateFormatString = DATE_MED4_FORMAT;
		} else {
			settableDateFormat = mediumDateFormat;
			dateFormatString = DATE_MED_FORMAT;
		}
	}

	/**
	 * returns the month number for the supplied date
	 * 
	 * @param date
	 *            Date
	 * @return String
	 */
	static String getMonthName(Date date) {
		// M/d/yy has no leading zero, so March gives "3", not "03".
		String dateStr = formatDate(date, DISP_DATE_MDY);
		int slashPos = dateStr.indexOf("/");
		return dateStr.substring(0, slashPos);
	}

	/**
	 * strips time values from supplied date, returns 0 secs for date
	 * 
	 * @param date
	 *            Date
	 * @return Date
	 */
	static Date dateToMidnight(Date date) {
		if (date == null) {
			return null;
		}
		Calendar dateMidnight = getCalendarInstance();
		dateMidnight.setTime(date);
		// Done in the configured zone. For example, 14:35:10.250 becomes 00:00:00.000 of the same
		// calendar day.
		dateMidnight.set(Calendar.HOUR_OF_DAY, 0);
		dateMidnight.clear(Calendar.MINUTE);
		dateMidnight.clear(Calendar.SECOND);
		dateMidnight.clear(Calendar.MILLISECOND);
		long time = dateMidnight.getTime().getTime();
		return dateMidnight.getTime();
	}

	/**
	 * sets the time zone to be used by all formatters
	 * 
	 * @param tz
	 *            TimeZone
	 */
	static void setTimeZone(TimeZone tz) {
		timeZone = tz;
		// Raw offset excludes daylight saving; adjustDateForTz adds that hour separately. UTC-5
		// gives -18000.
		secondsFromGMT = tz.getRawOffset() / 1000;
		// The GMT-pinned iphone formatter is left out on purpose.
		shortDateFormat.setTimeZone(timeZone);
		mediumDateFormat.setTimeZone(timeZone);
		mdyFormat.setTimeZone(timeZone);
		dmyFormat.setTimeZone(timeZone);
		medium4DateFormat.setTimeZone(timeZone);
		mdy4Format.setTimeZone(timeZone);
		dmy4Format.setTimeZone(timeZone);
		timeFormat.setTimeZone(timeZone);
		timeFormatLong.setTimeZone(timeZone);
		ymdFormat.setTimeZone(timeZone);
		ymdCondensedFormat.setTimeZone(timeZone);
		ymdTimeFormat.setTimeZone(timeZone);
	}

	/**
	 * 
	 * @return boolean
	 */
	static boolean isDst() {
		return timeZone.inDaylightTime(new Date());
	}

	/**
	 * strips out time values from the supplied date
	 * 
	 * @param date
	 *            Date
	 * @return Date
	 */
	static Date dateToJustDate(Date date) {
		// Round-trips through yyyy.MM.dd to drop the time, giving midnight in the configured zone.
		String dateStr = ymdFormat.format(date);
		try {
			return ymdFormat.parse(dateStr);
		} catch (ParseException pexp) {
			return date;
		}
	}

	/**
	 * 
	 * @param date
	 * @return String
	 */
	static String dateToYmdString(Date date) {
		if (date == null) {
			return "null";
		}
		return ymdFormat.format(date);
	}

	/**
	 * returns a string representation of the supplied date in YMD format
	 * 
	 * @param date
	 *            Date
	 * @return String
	 */
	static String dateToYmdCondensedString(Date date) {
		if (date == null) {
			return "null";
		}
		return ymdCondensedFormat.format(date);
	}

	/**
	 * converts a representation in YYYYMMDD format to a java date
	 * 
	 * @param dateStr
	 *            String
	 * @return Date
	 */
	static Date ymdCondensedStringToDate(String dateStr) {
		if (dateStr == null) {
			return null;
		}
		try {
			return ymdCondensedFormat.parse(dateStr);
		} catch (ParseException exp) {
			return null;
		}
	}

	/**
	 * returns a string representation of the supplied date in YMD format
	 * 
	 * @param date
	 *            Date
	 * @return String
	 */
	static String dateToYmdTimeString(Date date) {
		if (date == null) {
			return "null";
		}
		return ymdTimeFormat.format(date);
	}

	/**
	 * shifts the date back by the zone's raw offset, and by one more hour
	 * when the result falls in daylight time
	 * 
	 * @param date
	 * @return Date
	 */
	static Date adjustDateForTz(Date date) {
		if (date == null) {
			return null;
		}

		// For a UTC+1 zone, 12:00 UTC becomes 11:00. If that shifted instant falls in daylight
		// time, it becomes 10:00.
		date = new Date(date.getTime() - (secondsFromGMT * 1000));
		if (timeZone.inDaylightTime(date)) {
			date = new Date(date.getTime() - 3600000);
		}
		return date;
	}

	/**
	 * returns a string representation of the supplied date, including short
	 * time
	 * 
	 * @param date
	 *            Date
	 * @return String
	 */
	static String dateToDateTimeString(Date date) {
		return settableDateFormat.format(date) + " " + timeFormat.format(date);
	}

	/**
	 * returns a string representation of the supplied date, including long time
	 * 
	 * @param date
	 *            Date
	 * @return String
	 */
	static String dateToDateTimeSecsString(Date date) {
		return settableDateFormat.format(date) + " " + timeFormatLong.format(date);
	}

	/**
	 * converts a palm date into a java date
	 * 
	 * @return java.util.Date
	 * @param palmDate
	 *            long
	 */
	static Date palmDateToJavaDate(long palmDate) {
		// Zero means no date.
		if (palmDate == 0) {
			return null;
		}
		// subtract seconds from 1904 to 1970
		// then convert secs to millis
		long javaTime = (palmDate - 2082844800) * 1000;
		return new Date(javaTime);
	}

	/**
	 * converts a string representation of a duration into seconds
	 * 
	 * @param durString
	 *            String
	 * @param timeFormat
	 *            int
	 * @return int
	 */
	static int parseDuration(String durString, int timeFormat) {
		// Blank input returns -1, which no valid duration can produce.
		if (durString == null || durString.trim().length() == 0) {
			return -1;
		}

		// if white space on end strip it
		durString = durString.trim();

		int sepIndex = -1;
		// HH:MM input splits on ':', and every other format splits on '.'. A leading separator
		// such as ".5" leaves the hours at 0.
		if (timeFormat == DISP_TIME_HH_MM) {
			sepIndex = durString.indexOf(TIME_SEP_CHAR);
		} else {
			sepIndex = durString.indexOf(RADIX_CHAR);
		}

		// format: may be either integer (no frct separator)
		// or float - hours+[minutes for HH:MM format]
		String hourStr = null;
		String fracStr = null;
		if (sepIndex < 0) {
			hourStr = durString;
		} else {
			if (sepIndex > 0) {
				hourStr = durString.substring(0, sepIndex);
			}
			fracStr = durString.substring(sepIndex + 1);
		}

		// extract # hours
		int hours = 0;
		int minutes = 0;
		int fracs = 0;
		try {
			if (hourStr != null) {
				hours = Integer.parseInt(hourStr);
			}
			// extract fracs. figure out how many decimal places need
			// to be shown
			if (fracStr != null) {
				if (timeFormat == DISP_TIME_HH_MM) {
					// A second colon carries seconds: "1:30:15" gives 3600 + 1800 + 15 = 5415.
					int colonIndex = fracStr.indexOf(TIME_SEP_CHAR);
					if (colonIndex < 0) {
						minutes = Integer.parseInt(fracStr);
						fracStr = "0";
					} else {
						minutes = Integer.parseInt(fracStr.substring(0, colonIndex));
						fracStr = fracStr.substring(colonIndex + 1);
					}

					// allow for fraction of hours
				} else if (timeFormat == DISP_TIME_HNDRD || timeFormat == DISP_TIME_QUART || timeFormat == DISP_TIME_FRACT) {
					// Two-digit fractions. ".5" is padded to "50" so it means half an hour, not 5
					// hundredths; extra digits are cut, so ".756" reads as 75.
					if (fracStr.length() == 1) {
						fracStr = fracStr + "0";
					} else if (fracStr.length() > 2) {
						fracStr = fracStr.substring(0, 2);
					}
				} else {
					// Tenths and sixths keep one digit: "2.35" reads as 3.
					if (fracStr.length() > 1) {
						fracStr = fracStr.substring(0, 1);
					}
				}
				fracs = Integer.parseInt(fracStr);
			}

		} catch (Exception exp) {
			// malformed parts are ignored; whatever was parsed is kept
		}

		// now do math for seconds
		int seconds = 0;
		if (fracs > 0 || minutes > 0) {
			if (timeFormat == DISP_TIME_HH_MM) {
				// In HH:MM the fraction holds seconds, not a fraction of an hour.
				seconds = (minutes * SECONDS_IN_A_MINUTE) + fracs;
			} else if (timeFormat == DISP_TIME_SIXTH) {
				seconds = fracs * SIXTH_OF_HOUR;
			} else if (timeFormat == DISP_TIME_TENTH) {
				seconds = fracs * TENTH_OF_HOUR;
			} else if (timeFormat == DISP_TIME_HNDRD) {
				seconds = fracs * HUNDREDTH_OF_HOUR;
			} else if (timeFormat == DISP_TIME_QUART || timeFormat == DISP_TIME_FRACT) {
				// The fraction is in hundredths, so 75 gives 75 * 900 / 25 = 2700 s, three
				// quarters of an hour.
				seconds = (fracs * QUARTER_HOUR) / 25;
			}
		}
		return (hours * SECONDS_IN_AN_HOUR) + seconds;
	}

	/**
	 * rounds duration according to the current time format
	 * 
	 * @param duration
	 *            int
	 * @return int
	 */
	static int roundDuration(int duration) {
		int timeFormat = TimeTrackerProperties.getInstance().timeFormat;
		return roundDurToDisplayType(duration, timeFormat);
	}

	/**
	 * 
	 * @param duration
	 * @param timeFormat
	 * @return int
	 */
	private static int roundDurToDisplayType(int duration, int timeFormat) {
		return roundDurToDisplayType(duration, timeFormat, false);
	}

	/**
	 * rounds the duration to whatever matches the user prefs
	 * 
	 * @param duration
	 * @param timeFormat
	 * @return int
	 */
	private static int roundDurToDisplayType(int duration, int timeFormat, boolean includeSeconds) {
		boolean alwaysRoundUp = TimeTrackerProperties.getInstance().alwaysRoundUp;
		boolean roundToMinute = true;
		// full is the rounding unit in seconds. Any format not listed, HH:MM included, rounds to
		// the minute, or to the second when seconds are shown.
		int full = 60;
		if (timeFormat == DISP_TIME_SIXTH) {
			full = SIXTH_OF_HOUR;
		} else if (timeFormat == DISP_TIME_TENTH) {
			full = TENTH_OF_HOUR;
		} else if (timeFormat == DISP_TIME_HNDRD) {
			full = HUNDREDTH_OF_HOUR;
		} else if (timeFormat == DISP_TIME_QUART || timeFormat == DISP_TIME_FRACT) {
			full = QUARTER_HOUR;
		} else if (roundToMinute || alwaysRoundUp) {
			if (!includeSeconds) {
				full = SECONDS_IN_A_MINUTE;
			} else {
				full = 1;
			}
		}
		int half;
		// Adding full - 1 rounds up; adding full / 2 rounds half up. In tenths, 1000 s rounds to
		// 1080 either way, while 1081 s rounds up to 1440 but to nearest gives 1080.
		if (alwaysRoundUp) {
			half = full - 1;
		} else {
			half = full / 2;
		}
		return (((duration + half) / full) * full);
	}

	/**
	 * converts milliseconds to minutes, returns default value if conversion
	 * fails
	 * 
	 * @param millis
	 *            int
	 * @returns String
	 */
	static String milliSecondsToMinuteStr(int millis) {
		try {
			int minutes = millis / 60000;
			// Never less than one minute.
			if (minutes < 1) {
				minutes = 1;
			}
			return String.valueOf(minutes);
		} catch (Exception exp) {
			return "10";
		}
	}

	/**
	 * converts minutes to milliseconds, returns default value if conversion
	 * fails
	 * 
	 * @param minuteStr
	 *            String
	 * @returns int
	 */
	static int minuteStrToMillis(String minuteStr) {
		int minutes;
		try {
			// Non-numeric or null input gives ten minutes; values below 1 become one minute.
			minutes = Integer.parseInt(minuteStr);
			if (minutes < 1) {
				minutes = 1;
			}
		} catch (Exception exp) {
			return 600000;
		}
		return minutes * 60000;
	}

	/**
	 * pads the single number with zero in front to make it more display
	 * friendly; e.g. 5 -> "05"
	 * 
	 * @param value
	 *            int
	 * @return String
	 */
	private static String zeroPad(int value) {
		StringBuffer valBuf = new StringBuffer();
		if (value < 10) {
			valBuf.append("0");
		}
		valBuf.append(String.valueOf(value));
		return valBuf.toString();
	}

	/**
	 * converts a seconds value into a time string
	 * 
	 * @param duration
	 *            int
	 * @return String
	 */
	static String secondsToTimeWithSecondsStr(int duration) {
		int timeFormat = TimeTrackerProperties.getInstance().timeFormat;
		// The rounded value comes first, then the raw one in brackets. In tenths, 1000 s gives
		// "0.3 (0:16:40)" after the hour padding.
		String retStr = secondsToTimeStr(duration, true, true, true);
		// for non HH:MM formats, also show the unrounded time with seconds
		if (timeFormat != DISP_TIME_HH_MM) {
			retStr += " (" + secondsToTimeStr(duration, false, false, true) + ")";
		}
		return retStr;
	}

	/**
	 * converts a seconds value into a time string
	 * 
	 * @param duration
	 *            int
	 * @param honorTimeFormat
	 *            boolean if true, round displayed value according to prefs
	 * @return String
	 */
	static String secondsToTimeStr(int duration, boolean honorTimeFormat) {
		return secondsToTimeStr(duration, honorTimeFormat, true);
	}

	/**
	 * converts a seconds value into a time string
	 * 
	 * @param duration
	 *            int
	 * @param honorTimeFormat
	 *            boolean if true, round displayed value according to prefs
	 * @param padLeft
	 *            boolean if true, add spaces to make columns align
	 * @return String
	 */
	static String secondsToTimeStr(int duration, boolean honorTimeFormat, boolean padLeft) {
		return secondsToTimeStr(duration, honorTimeFormat, padLeft, false);
	}

	/**
	 * converts a seconds value into a time string
	 * 
	 * @param duration
	 *            int
	 * @param honorTimeFormat
	 *            boolean if true, round displayed value according to prefs
	 * @param padLeft
	 *            boolean if true, add spaces to make columns align
	 * @return String
	 */
	static String secondsToTimeStr(int duration, boolean honorTimeFormat, boolean padLeft, boolean includeSeconds) {
		int timeFormat = TimeTrackerProperties.getInstance().timeFormat;
		int dur;
		if (honorTimeFormat) {
			dur = roundDurToDisplayType(duration, timeFormat, includeSeconds);
		} else {
			dur = duration;
		}
		int totalSeconds = dur;
		// dur now holds whole minutes, and the next line divides by 60 minutes per hour. 5415 s
		// gives 90 min, so 1 h 30 min and 15 s.
		dur = dur / SECONDS_IN_A_MINUTE;
		int hours = dur / SECONDS_IN_A_MINUTE;
		int minutes = dur % SECONDS_IN_A_MINUTE;
		int justSeconds = totalSeconds % SECONDS_IN_A_MINUTE;

		// need to convert back to tenths, this saves space on the display
		int sixths;
		int tenths;
		int hundredths;
		int quarters;
		StringBuffer timeBuf = new StringBuffer();
		// left justify hour field
		String hourStr = String.valueOf(hours);
		if (padLeft) {
			// Pads to three hour digits, with one leftPadSpaces unit per missing digit.
			for (int idx = 3; idx > hourStr.length(); idx--) {
				timeBuf.append(leftPadSpaces);
			}
		}
		timeBuf.append(hourStr);
		// format output
		if (timeFormat == DISP_TIME_HH_MM || !honorTimeFormat) {
			timeBuf.append(TIME_SEP_CHAR);
			timeBuf.append(zeroPad(minutes));
			if (includeSeconds) {
				timeBuf.append(TIME_SEP_CHAR);
				timeBuf.append(zeroPad(justSeconds));
			}
		} else if (timeFormat == DISP_TIME_SIXTH) {
			// 40 min gives .4 sixths, and 18 min gives .3 tenths below.
			sixths = minutes / 10;
			timeBuf.append(RADIX_CHAR);
			timeBuf.append(sixths);
		} else if (timeFormat == DISP_TIME_TENTH) {
			tenths = minutes / 6;
			timeBuf.append(RADIX_CHAR);
			timeBuf.append(tenths);
		} else if (timeFormat == DISP_TIME_HNDRD) {
			// Taken from the seconds within the hour, so 1800 s gives ".50".
			hundredths = (totalSeconds % SECONDS_IN_AN_HOUR) / HUNDREDTH_OF_HOUR;
			timeBuf.append(RADIX_CHAR);
			timeBuf.append(zeroPad(hundredths));
		} else if (timeFormat == DISP_TIME_QUART || timeFormat == DISP_TIME_FRACT) {
			quarters = minutes / 15;
			timeBuf.append(RADIX_CHAR);
			// 45 min gives 3 quarters, shown as ".75".
			timeBuf.append(zeroPad(quarters * 25));
		}
		return timeBuf.toString();
	}

	/**
	 * returns the separator we're supposed to be using for the time
	 * 
	 * @return String
	 */
	static String getTimeSeparator() {
		int timeFormat = TimeTrackerProperties.getInstance().timeFormat;
		if (timeFormat == DISP_TIME_HH_MM) {
			return ":";
		} else {
			return ".";
		}
	}

	/**
	 * splits duration into numbers array. in HH:MM or hundredths format, returns
	 * three elements: the hours and each of the two digits after the separator.
	 * otherwise, returns two elements: the hours and the fraction (in quarters
	 * for the quarter hour format)
	 * 
	 * @param duration
	 *            int
	 * @return int[]
	 */
	static int[] getDurationParts(int duration) {
		int timeFormat = TimeTrackerProperties.getInstance().timeFormat;
		// No padding, since leading spaces would end up in the hours token and break parseInt.
		String timeString = secondsToTimeStr(duration, true, false, false); // no padding, no seconds
		StringTokenizer st = new StringTokenizer(timeString, getTimeSeparator());
		String hours = st.nextToken();
		String fracs = st.nextToken();
		// HH:MM and hundredths always have a two-digit fraction from zeroPad. "1:05" gives {1, 0,
		// 5}.
		if (timeFormat == DISP_TIME_HH_MM || timeFormat == DISP_TIME_HNDRD) {
			int[] retvals = new int[3];
			retvals[0] = Integer.parseInt(hours);
			retvals[1] = Integer.parseInt("" + fracs.charAt(0));
			retvals[2] = Integer.parseInt("" + fracs.charAt(1));
			return retvals;
		} else if (timeFormat == DISP_TIME_QUART) {
			int[] retvals = new int[2];
			retvals[0] = Integer.parseInt(hours);
			retvals[1] = Integer.parseInt(fracs);
			// ".75" becomes 3 quarters.
			retvals[1] = retvals[1] / 25;
			return retvals;
		} else {
			int[] retvals = new int[2];
			retvals[0] = Integer.parseInt(hours);
			retvals[1] = Integer.parseInt(fracs);
			return retvals;
		}
	}

	/**
	 * converts a money amount in cents to a string; prepends the currency
	 * symbol and places a decimal point 2 digits from the right
	 * 
	 * @param money
	 *            int
	 * @return String
	 */
	static String moneyNumToStr(int money) {
		return moneyNumToStr(money, true);
	}

	/**
	 * converts a money amount in cents to a string; places a decimal point
	 * 2 digits from the right
	 * 
	 * @param money
	 *            int
	 * @param addMoneySign
	 *            boolean
	 * @return String
	 */
	static String moneyNumToStr(int money, boolean addMoneySign) {
		String currencySymbol = TimeTrackerProperties.getInstance().currencySymbol;
		if (money == 0) {
			return (addMoneySign ? currencySymbol : "") + "0.00";
		}

		String moneyStr = Integer.toString(Math.abs(money));
		// The amount is in cents. 5 gives "0.05", 42 gives "0.42" and 12345 gives "123.45".
		if (moneyStr.length() == 1) {
			moneyStr = "0.0" + moneyStr;
		} else if (moneyStr.length() == 2) {
			moneyStr = "0." + moneyStr;
		} else {
			StringBuffer buf = new StringBuffer(moneyStr);
			buf.insert(moneyStr.length() - 2, ".");
			moneyStr = buf.toString();
		}
		return (money < 0 ? "-" : "") + (addMoneySign ? currencySymbol : "") + moneyStr;
	}

	/**
	 * convert the rate and duration into a money amount
	 * 
	 * @param duration
	 *            int
	 * @param hourlyRate
	 *            int
	 * @return int
	 */
	static int secondsAndRateToMoney(int duration, int hourlyRate, boolean honorTimeFormat) {
		double hourlyRateDbl = hourlyRate;
		double money = 0;
		int timeFormat = TimeTrackerProperties.getInstance().timeFormat;
		int dur;
		if (honorTimeFormat) {
			// Rounds with the two-argument variant, so seconds are never kept here.
			dur = roundDurToDisplayType(duration, timeFormat);
		} else {
			dur = duration;
		}
		int seconds = dur;
		// As in secondsToTimeStr, dur becomes minutes before hours and minutes are split.
		dur = dur / SECONDS_IN_A_MINUTE;
		int hours = dur / SECONDS_IN_A_MINUTE;
		int minutes = dur % SECONDS_IN_A_MINUTE;

		double sixths;
		double tenths;
		double hundredths;
		double quarters;
		// For example, a rate of 6000 over 5400 s in HH:MM gives 6000 + 30 * 100 = 9000.
		money = hours * hourlyRateDbl;

		// format
		if (timeFormat == DISP_TIME_HH_MM || !honorTimeFormat) {
			money += (minutes * (hourlyRateDbl / 60.0));
		} else if (timeFormat == DISP_TIME_SIXTH) {
			// Integer division before widening, so only whole units are billed. 59 min gives 5
			// sixths.
			sixths = minutes / 10;
			money += (sixths * (hourlyRateDbl / 6.0));
		} else if (timeFormat == DISP_TIME_TENTH) {
			tenths = minutes / 6;
			money += (tenths * (hourlyRateDbl / 10.0));
		} else if (timeFormat == DISP_TIME_HNDRD) {
			hundredths = (seconds % SECONDS_IN_AN_HOUR) / HUNDREDTH_OF_HOUR;
			money += hundredths * (hourlyRateDbl / 100);
		} else if (timeFormat == DISP_TIME_QUART || timeFormat == DISP_TIME_FRACT) {
			quarters = minutes / 15;
			money += quarters * (hourlyRateDbl / 4.0);
		}

		// Rounded to the nearest whole unit of the rate.
		return (int) Math.round(money);
	}

	/**
	 * converts the supplied money string to a number of cents
	 * 
	 * @param moneyStr
	 *            String
	 * @return int
	 */
	static int moneyStrToNum(String moneyStr) {
		int decimalMultiplier = 100;
		boolean seenDot = false;
		StringBuffer buf = new StringBuffer();
		if (moneyStr == null || moneyStr.length() == 0) {
			return 0;
		}

		for (int idx = 0; idx < moneyStr.length(); idx++) {
			if (moneyStr.charAt(idx) == '.') {
				seenDot = true;
			} else {
				buf.append(moneyStr.charAt(idx));
				// Only two decimals are kept. "12.3" gives 123 * 10 = 1230; "12.345" stops at 1234
				// * 1; "12" gives 1200.
				if (seenDot) {
					decimalMultiplier /= 10;
					if (decimalMultiplier == 1) {
						break;
					}
				}
			}
		}

		// Any character other than digits and dots, such as a currency sign, makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(buf.toString()) * decimalMultiplier;
	}

}
