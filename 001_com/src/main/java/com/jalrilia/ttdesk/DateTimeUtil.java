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
 * All state is static and shared, including the SimpleDateFormat instances, which are not
 * thread-safe.
 */
final class DateTimeUtil {
	//-- DATE FORMATS --//
	//
	static final int TIME_FORMAT_ONE = 1;
	static final int TIME_FORMAT_TWO = 2;
	static final int TIME_FORMAT_THREE = 3;
	static final int TIME_FORMAT_FOUR = 4;
	static final int TIME_FORMAT_FIVE = 5;
	static final int TIME_FORMAT_SIX = 6;
	static final int FORMAT_UNUSED_ELEVEN = 11;
	static final int FORMAT_SHORT_SLASH = 12;
	static final int FORMAT_SHORT_DOT = 13;
	static final int FORMAT_LONG_DASH = 14;
	static final int FORMAT_LONG_SLASH = 15;
	static final int FORMAT_LONG_DOT = 16;

	static final String PATTERN_DD_MMM_YY = "dd-MMM-yy";
	static final String PATTERN_M_D_YY = "M/d/yy";
	static final String PATTERN_D_M_YY = "d.M.yy";
	static final String PATTERN_DD_MMM_YYYY = "dd-MMM-yyyy";
	static final String PATTERN_M_D_YYYY = "M/d/yyyy";
	static final String PATTERN_D_M_YYYY = "d.M.yyyy";
	static final String PATTERN_DD_MMM_YY_DAY = PATTERN_DD_MMM_YY + " EEE";
	static final String PATTERN_M_D_YY_DAY = PATTERN_M_D_YY + " EEE";
	static final String PATTERN_D_M_YY_DAY = PATTERN_D_M_YY + " EEE";
	static final String PATTERN_DD_MMM_YYYY_DAY = PATTERN_DD_MMM_YYYY + " EEE";
	static final String PATTERN_M_D_YYYY_DAY = PATTERN_M_D_YYYY + " EEE";
	static final String PATTERN_D_M_YYYY_DAY = PATTERN_D_M_YYYY + " EEE";

	/**
	 * 86,400,000, which still fits in an int.
	 */
	static final long MILLIS_PER_DAY = 60 * 60 * 24 * 1000;

	//-- SEPARATION FOR HOURS AND MINUTES IN A TIME --//
	//
	static final char TIME_SEPARATOR_COLON = ':';
	static final char TIME_SEPARATOR_DOT = '.';

	//-- DURATION UNITS --//
	//
	static final int SECONDS_PER_DAY = 60 * 60 * 24;
	static final int SECONDS_PER_HOUR = 60 * 60;
	static final int SECONDS_PER_MINUTE = 60;
	/**
	 * These divide evenly: 36, 360, 600 and 900 seconds.
	 */
	static final int SECONDS_PER_HUNDREDTH_HOUR = SECONDS_PER_MINUTE * 60 / 100;
	static final int SECONDS_PER_TENTH_HOUR = SECONDS_PER_MINUTE * 60 / 10;
	static final int SECONDS_PER_SIXTH_HOUR = SECONDS_PER_MINUTE * 60 / 6;
	static final int SECONDS_PER_QUARTER_HOUR = SECONDS_PER_MINUTE * 60 / 4;

	//-- DATE PARSING AND FORMATTING --//
	//

	private final static DateFormat localeDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

	// date formats selectable for display
	private final static DateFormat shortDashFormat = new SimpleDateFormat(PATTERN_DD_MMM_YY);
	private final static DateFormat shortSlashFormat = new SimpleDateFormat(PATTERN_M_D_YY);
	private final static DateFormat shortDotFormat = new SimpleDateFormat(PATTERN_D_M_YY);
	private final static DateFormat longDashFormat = new SimpleDateFormat(PATTERN_DD_MMM_YYYY);
	private final static DateFormat longSlashFormat = new SimpleDateFormat(PATTERN_M_D_YYYY);
	private final static DateFormat longDotFormat = new SimpleDateFormat(PATTERN_D_M_YYYY);

	private final static DateFormat localeTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	private final static DateFormat mediumLocaleTimeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);

	private final static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy.MM.dd");
	private final static SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
	private final static SimpleDateFormat timestamp12hFormat = new SimpleDateFormat("yyyy.MM.dd hh:mm aaa");
	private final static SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// the display format currently chosen by the user, and its pattern
	private static DateFormat currentDateFormat = shortDashFormat;
	/**
	 * Must always match currentDateFormat; setDateFormat changes both together.
	 */
	private static String currentPattern = PATTERN_DD_MMM_YY;
	private static TimeZone timeZone = TimeZone.getDefault();
	private static boolean showDayName;

	// keep the standard (raw) timezone offset in seconds to convert to UTC
	private static long rawOffsetSeconds = 0;

	private static FontMetrics fontMetrics;

	// spaces as wide as one digit, measured with the font metrics
	private static String spaceFill = " ";

	// formatter for money values - set to two decimals by default
	static private NumberFormat currencyFormat = NumberFormat.getInstance();

	static {
		// This format stays in GMT; setTimeZone never changes it, unlike the other formats.
		isoDateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		currencyFormat.setMaximumFractionDigits(2);
		currencyFormat.setMinimumFractionDigits(2);
	}

	static Calendar getCalendar() {
		return Calendar.getInstance(timeZone);
	}

	static void setShowDayName(boolean showDayName) {
		DateTimeUtil.showDayName = showDayName;
	}

	static void setFontMetrics(FontMetrics fontMetrics) {
		DateTimeUtil.fontMetrics = fontMetrics;

		int width0 = DateTimeUtil.fontMetrics.charWidth('0');
		int widthSpace = DateTimeUtil.fontMetrics.charWidth(' ');

		// Integer division. For example, a '0' 7 pixels wide and a space 3 pixels wide give 2
		// spaces. The fill is at least one space, and the space width must not be zero.
		int spaceCount = width0 / widthSpace;

		spaceFill = " ";

		for (int i = 1; i < spaceCount; i++)
			spaceFill += " ";

	}

	// checks whether the date falls on today
	static boolean isToday(Date date) {
		return isSameDay(date, new Date());
	}

	// compares two dates down to the day
	static boolean isSameDay(Date firstDate, Date secondDate) {
		Calendar calendar1 = DateTimeUtil.getCalendar();
		calendar1.setTime(firstDate);

		Calendar calendar2 = DateTimeUtil.getCalendar();
		calendar2.setTime(secondDate);

		return (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR))
				&& (calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH))
				&& (calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH));
	}

	static Date parseIsoDate(String dateString) {
		// The literal "null" is the text formatIsoDate writes for a missing date.
		if (dateString == null || dateString.equals("null"))
			return null;

		try {
			return isoDateFormat.parse(dateString);
		} catch (ParseException pe) {
			// Unlike the other parse methods, unparsable text gives the current date rather than
			// null.
			return new Date();
		}
	}

	static Date parseTimestamp12h(String dateString) {
		if (dateString == null || dateString.equals("null"))
			return null;

		try {
			return timestamp12hFormat.parse(dateString);
		} catch (ParseException pe) {
			return null;
		}
	}

	static String formatIsoDateTime(Date date) {
		if (date == null)
			return "null";
		return isoDateTimeFormat.format(date);
	}

	static Date parseIsoDateTime(String dateString) {
		if (dateString == null || dateString.equals("null"))
			return null;

		try {
			return isoDateTimeFormat.parse(dateString);
		} catch (ParseException pe) {
			return null;
		}
	}

	static String formatDateWithDay(Date date) {
		if (date == null)
			return null;
		// The pattern follows the chosen display format, with the day name appended when enabled.
		SimpleDateFormat dayFormat = new SimpleDateFormat(currentPattern + (showDayName ? " EEE" : ""));
		dayFormat.setTimeZone(timeZone);
		return dayFormat.format(date);
	}

	static String formatLocaleDate(Date date) {
		return localeDateFormat.format(date);
	}

	static String formatCurrentDate(Date date) {
		return formatDateCurrent(date, true);
	}

	static String formatDateCurrent(Date date, boolean isEntry) {
		// use the date format of the user's choice
		if (isEntry) {
			return currentDateFormat.format(date);
		} else {
			return currentDateFormat.format(date);
		}
	}

	static String getDatePattern() {
		return currentPattern;
	}

	/**
	 * Any code not listed, including the time formats, falls back to the short dash format.
	 */
	static String formatDateByFormat(Date date, int format) {
		if (format == FORMAT_SHORT_SLASH)
			return shortSlashFormat.format(date);
		else if (format == FORMAT_LONG_SLASH)
			return longSlashFormat.format(date);
		else if (format == FORMAT_SHORT_DOT)
			return shortDotFormat.format(date);
		else if (format == FORMAT_LONG_DOT)
			return longDotFormat.format(date);
		else if (format == FORMAT_LONG_DASH)
			return longDashFormat.format(date);
		else
			return shortDashFormat.format(date);
	}

	static void setDateFormat(int format) {
		if (format == FORMAT_SHORT_SLASH) {
			currentDateFormat = shortSlashFormat;
			currentPattern = PATTERN_M_D_YY;
		} else if (format == FORMAT_LONG_SLASH) {
			currentDateFormat = longSlashFormat;
			currentPattern = PATTERN_M_D_YYYY;
		} else if (format == FORMAT_SHORT_DOT) {
			currentDateFormat = shortDotFormat;
			currentPattern = PATTERN_D_M_YY;
		} else if (format == FORMAT_LONG_DOT) {
			currentDateFormat = longDotFormat;
			currentPattern = PATTERN_D_M_YYYY;
		} else if (format == FORMAT_LONG_DASH) {
			currentDateFormat = longDashFormat;
			currentPattern = PATTERN_DD_MMM_YYYY;
		} else {
			currentDateFormat = shortDashFormat;
			currentPattern = PATTERN_DD_MMM_YY;
		}
	}

	static String getMonth(Date date) {
		String dateString = formatDateByFormat(date, FORMAT_SHORT_SLASH);
		// The M/d/yy pattern has no leading zero, so the month comes out as "7" rather than "07".
		return dateString.substring(0, dateString.indexOf("/"));
	}

	static Date truncateToDay(Date time) {
		// Gives midnight at the start of the day in the configured time zone.
		Calendar day = DateTimeUtil.getCalendar();
		day.setTime(time);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.clear(Calendar.MINUTE);
		day.clear(Calendar.SECOND);
		day.clear(Calendar.MILLISECOND);
		day.getTime().getTime();

		return day.getTime();
	}

	//-- TIME ZONE METHODS --//
	//

	static void setTimeZone(TimeZone zone) {
		DateTimeUtil.timeZone = zone;

		// store this value to recalculate UTC from raw offset
		rawOffsetSeconds = timeZone.getRawOffset() / 1000;

		DateTimeUtil.localeDateFormat.setTimeZone(DateTimeUtil.timeZone);
		DateTimeUtil.shortDashFormat.setTimeZone(DateTimeUtil.timeZone);
		DateTimeUtil.shortSlashFormat.setTimeZone(DateTimeUtil.timeZone);
		DateTimeUtil.shortDotFormat.setTimeZone(DateTimeUtil.timeZone);
		DateTimeUtil.longDashFormat.setTimeZone(DateTimeUtil.timeZone);
		DateTimeUtil.longSlashFormat.setTimeZone(DateTimeUtil.timeZone);
		DateTimeUtil.longDotFormat.setTimeZone(DateTimeUtil.timeZone);
		DateTimeUtil.localeTimeFormat.setTimeZone(DateTimeUtil.timeZone);
		DateTimeUtil.mediumLocaleTimeFormat.setTimeZone(DateTimeUtil.timeZone);
		DateTimeUtil.isoDateFormat.setTimeZone(DateTimeUtil.timeZone);
		DateTimeUtil.compactDateFormat.setTimeZone(DateTimeUtil.timeZone);
		DateTimeUtil.timestamp12hFormat.setTimeZone(DateTimeUtil.timeZone);
	}

	static boolean isDaylightTime() {
		return timeZone.inDaylightTime(new Date());
	}

	//-- ISO DATE AND TIME FORMATTERS --//
	//

	// round-trips the date through the ISO date format, dropping the time of day;
	// the original date is returned if it cannot be parsed back
	//
	static Date normalizeIsoDate(Date time) {
		String dateString = isoDateFormat.format(time);
		try {
			return isoDateFormat.parse(dateString);
		} catch (ParseException pe) {
			return time;
		}
	}

	static String formatIsoDate(Date date) {
		if (date == null)
			return "null";
		return isoDateFormat.format(date);
	}

	static String formatCompactDate(Date date) {
		if (date == null)
			return "null";
		return compactDateFormat.format(date);
	}

	static Date parseCompactDate(String dateString) {
		if (dateString == null)
			return null;
		try {
			return compactDateFormat.parse(dateString);
		} catch (ParseException pe) {
			return null;
		}
	}

	static String formatTimestamp12h(Date date) {
		if (date == null)
			return "null";
		return timestamp12hFormat.format(date);
	}

	// returns a date expressed as Coordinated Universal Time (= GMT, with daylight
	// savings corrections)
	//
	static Date toUtcDate(Date date) {
		if (date == null)
			return null;

		// shift by the raw offset of the time zone
		Date utcDate = new Date(date.getTime() - rawOffsetSeconds * 1000);

		// during daylight time, subtract one more hour
		if (timeZone.inDaylightTime(utcDate)) {
			utcDate = new Date(utcDate.getTime() - 60 * 60 * 1000);
		}

		return utcDate;
	}

	static String formatDateAndTime(Date date) {
		StringBuffer result = new StringBuffer();

		result.append(currentDateFormat.format(date));
		result.append(" ");
		result.append(localeTimeFormat.format(date));

		return result.toString();
	}

	static String formatDateAndShortTime(Date date) {
		StringBuffer result = new StringBuffer();

		result.append(currentDateFormat.format(date));
		result.append(" ");
		result.append(mediumLocaleTimeFormat.format(date));

		return result.toString();
	}

	// converts Macintosh time to a date
	static Date fromMacDate(long macDate) {
		// Zero means no date and gives null. Otherwise the input is in seconds: the offset is
		// subtracted before scaling to milliseconds.
		if (macDate == 0)
			return null;

		long millisDate = (macDate - 2082844800) * 1000;

		return new Date(millisDate);
	}

	//-- DURATION METHODS --//

	// parses a duration typed in the given time format into seconds; returns -1 for
	// an empty value
	static int parseDuration(String timeString, int format) {
		if (timeString == null || timeString.trim().length() == 0)
			return -1;

		String trimmedString = timeString.trim();

		int colon = -1;
		if (format == TIME_FORMAT_ONE)
			colon = trimmedString.indexOf(TIME_SEPARATOR_COLON);
		else
			colon = trimmedString.indexOf(TIME_SEPARATOR_DOT);

		String hourValue = null;
		String minuteValue = null;
		// With no separator the whole text is hours. With a leading separator, as in ".5", hours
		// stay 0.
		if (colon < 0) {
			hourValue = trimmedString;
		} else {
			if (colon > 0) {
				hourValue = trimmedString.substring(0, colon);
			}
			minuteValue = trimmedString.substring(colon + 1);
		}

		int hours = 0;
		int minutes = 0;
		int seconds = 0;

		try {
			if (hourValue != null)
				hours = Integer.parseInt(hourValue);

			if (minuteValue != null) {
				// the colon format may carry minutes and seconds
				if (format == TIME_FORMAT_ONE) {
					int secondColon = minuteValue.indexOf(TIME_SEPARATOR_COLON);
					if (secondColon < 0) {
						minutes = Integer.parseInt(minuteValue);
						// No seconds were given, so the value later read as seconds is "0".
						minuteValue = "0";
					} else {
						// "1:30:15" gives 30 minutes and 15 seconds, 5415 seconds in all.
						minutes = Integer.parseInt(minuteValue.substring(0, secondColon));
						minuteValue = minuteValue.substring(secondColon + 1);
					}
				} else if (format == TIME_FORMAT_SIX || format == TIME_FORMAT_THREE || format == TIME_FORMAT_FOUR) {
					// two digits past the decimal, zero-extended
					if (minuteValue.length() == 1)
						minuteValue = minuteValue + "0";
					else if (minuteValue.length() > 2)
						minuteValue = minuteValue.substring(0, 2);
				} else {
					// a single digit past the decimal
					if (minuteValue.length() > 1)
						minuteValue = minuteValue.substring(0, 1);
				}

				// the digits past the separator are scaled by the time format below
				seconds = Integer.parseInt(minuteValue);
			}

		} catch (Exception e) {
			// badly formatted values are ignored
		}

		int partialSeconds = 0;
		if (minutes > 0 || seconds > 0) {
			// convert the part after the separator into real seconds
			if (format == TIME_FORMAT_ONE) {
				partialSeconds = minutes * SECONDS_PER_MINUTE + seconds;
			} else if (format == TIME_FORMAT_FIVE) {
				partialSeconds = seconds * SECONDS_PER_SIXTH_HOUR;
			} else if (format == TIME_FORMAT_TWO) {
				partialSeconds = seconds * SECONDS_PER_TENTH_HOUR;
			} else if (format == TIME_FORMAT_SIX) {
				partialSeconds = seconds * SECONDS_PER_HUNDREDTH_HOUR;
			} else if (format == TIME_FORMAT_THREE || format == TIME_FORMAT_FOUR) {
				partialSeconds = (seconds * DateTimeUtil.SECONDS_PER_QUARTER_HOUR) / 25;
			}
		}

		return (hours * SECONDS_PER_HOUR) + partialSeconds;
	}

	// rounds a duration to the current format value
	static int roundDuration(int time) {
		int format = TimeTrackerProperties.getInstance().timeFormat;

		return roundUnits(time, format);
	}

	// rounds (unit) time by the desired time format granularity
	private static int roundUnits(int time, int format) {
		return roundWithMode(time, format, false);
	}

	// with showSeconds, the colon format rounds to whole seconds instead of minutes
	private static int roundWithMode(int time, int format, boolean showSeconds) {
		boolean roundUp = TimeTrackerProperties.getInstance().alwaysRoundUp;

		int scaleValue = 1;

		if (format == TIME_FORMAT_FIVE) {
			scaleValue = SECONDS_PER_SIXTH_HOUR;
		} else if (format == TIME_FORMAT_TWO) {
			scaleValue = SECONDS_PER_TENTH_HOUR;
		} else if (format == TIME_FORMAT_SIX) {
			scaleValue = SECONDS_PER_HUNDREDTH_HOUR;
		} else if (format == TIME_FORMAT_THREE || format == TIME_FORMAT_FOUR) {
			scaleValue = SECONDS_PER_QUARTER_HOUR;
		} else if ((scaleValue == 0 && !roundUp) || showSeconds) {
			scaleValue = 1;
		} else {
			scaleValue = SECONDS_PER_MINUTE;
		}

		// round to the nearest unit by default, or always up as an option
		int adjust;
		if (roundUp)
			adjust = scaleValue - 1;
		else
			adjust = scaleValue / 2;

		// this rounds the value
		return ((time + adjust) / scaleValue) * scaleValue;
	}

	// formats milliseconds as whole minutes, at least one
	static String formatMinutes(int time) {
		try {
			int minutes = time / 60000;
			if (minutes < 1)
				minutes = 1;
			return String.valueOf(minutes);
		} catch (Exception e) {
			return "10";
		}
	}

	// parses a user-defined value for a granularity in minutes with a one-minute
	// minimum, returned in milliseconds
	static int parseMinutes(String minuteString) {
		// Text that is not a number gives 10 minutes (600000). Zero or negative values give one
		// minute (60000).
		try {
			int minutes = Integer.parseInt(minuteString);
			// one minute minimum
			if (minutes < 1)
				minutes = 1;
			return minutes * 60000;
		} catch (Exception e) {
			return 10 * 60000;
		}
	}

	private static String padTwoDigits(int time) {
		StringBuffer result = new StringBuffer();

		if (time < 10)
			result.append("0");

		result.append(String.valueOf(time));

		return result.toString();
	}

	// formats a duration with seconds, adding the unrounded value for formats other
	// than the colon format
	static String formatDurationLabel(int time) {
		TimeTrackerProperties properties = TimeTrackerProperties.getInstance();

		int format = properties.timeFormat;

		boolean showSeconds = true;

		// every format shows rounded time
		String result = formatDurationFull(time, true, true, showSeconds);

		// display the unrounded value as well
		if (format != TIME_FORMAT_ONE) {
			result += " (" + formatDurationFull(time, false, false, showSeconds) + ")";
		}

		return result;
	}

	static String formatDurationOptional(int time, boolean round) {
		return formatDuration(time, round, true);
	}

	static String formatDuration(int time, boolean round, boolean usePadding) {
		return formatDurationFull(time, round, usePadding, false);
	}

	static String formatDurationFull(int time, boolean round, boolean usePadding, boolean showSeconds) {
		TimeTrackerProperties properties = TimeTrackerProperties.getInstance();

		int format = properties.timeFormat;

		// The remainder is split into hours, minutes and seconds after rounding, so 5399 seconds
		// rounded to minutes shows as 1:30.
		if (round)
			time = roundWithMode(time, format, showSeconds);
		int seconds = time % 60;
		int minutes = time / 60;
		int hours = minutes / 60;
		minutes = minutes % 60;

		StringBuffer result = new StringBuffer();
		String hourString = String.valueOf(hours);
		int count = 3;

		// Hours are padded to three digit widths with spaceFill, so "5" gets two fills; four or
		// more digits get none.
		if (usePadding) {
			// pad the hours to a width of three digits
			while (count > hourString.length()) {
				result.append(spaceFill);
				count--;
			}
		}

		result.append(hourString);

		// Unrounded values always use hours:minutes, whatever the chosen format.
		if (format == TIME_FORMAT_ONE || !round) {
			result.append(TIME_SEPARATOR_COLON);
			result.append(padTwoDigits(minutes));

			if (showSeconds) {
				result.append(TIME_SEPARATOR_COLON);
				result.append(padTwoDigits(seconds));
			}
		} else {
			// ten minutes - sixths of an hour as a single digit
			if (format == TIME_FORMAT_FIVE) {
				minutes = minutes / 10;
				result.append(TIME_SEPARATOR_DOT);
				result.append(minutes);
			}
			// six minutes - tenths of an hour as a single digit
			else if (format == TIME_FORMAT_TWO) {
				minutes = minutes / 6;
				result.append(TIME_SEPARATOR_DOT);
				result.append(minutes);
			}
			// hundredth hours: the seconds within the hour divided by 36 (seconds in a
			// hundredth), shown as two digits
			else if (format == TIME_FORMAT_SIX) {
				// Example: 5400 seconds gives (1800 / 36) = 50, shown as "1.50".
				minutes = (time % 3600) / 36;
				result.append(TIME_SEPARATOR_DOT);
				result.append(padTwoDigits(minutes));
			}
			// fifteen minutes - quarters shown as two digits past the decimal
			else if (format == TIME_FORMAT_THREE || format == TIME_FORMAT_FOUR) {
				minutes = minutes / 15;
				result.append(TIME_SEPARATOR_DOT);
				// Quarters are shown as hundredths: 1:45 gives 3 × 25 = 75, shown as "1.75".
				result.append(padTwoDigits(minutes * 25));
			}
		}

		return result.toString();
	}

	// returns the separator between hours and the rest of a formatted duration
	static String getTimeSeparator() {
		TimeTrackerProperties properties = TimeTrackerProperties.getInstance();
		return (properties.timeFormat == TIME_FORMAT_ONE) ? ":" : ".";
	}

	// returns an array of time in the user's format, with decimals separated into
	// the last array value
	static int[] splitDuration(int time) {
		TimeTrackerProperties properties = TimeTrackerProperties.getInstance();

		int format = properties.timeFormat;

		// Unpadded, so the first token is just the hour digits.
		String formatted = formatDurationFull(time, true, false, false);
		StringTokenizer timeTokens = new StringTokenizer(formatted, getTimeSeparator());

		String firstToken = timeTokens.nextToken();
		String secondToken = timeTokens.nextToken();

		int[] values;

		// three values for minutes and hundredth hours
		if (format == TIME_FORMAT_ONE || format == TIME_FORMAT_SIX) {
			values = new int[3];
			values[0] = Integer.parseInt(firstToken);
			// The second token has two digits here, e.g. "1:05" gives {1, 0, 5} and "1.50" gives
			// {1, 5, 0}.
			values[1] = Integer.parseInt("" + secondToken.charAt(0)); // convert to digit
			values[2] = Integer.parseInt("" + secondToken.charAt(1));
		}
		// decimal hours, divide by 25 to get quarters
		else if (format == TIME_FORMAT_THREE) {
			values = new int[2];
			values[0] = Integer.parseInt(firstToken);
			values[1] = Integer.parseInt(secondToken);
			// "1.75" gives {1, 3}: 75 hundredths is three quarters.
			values[1] = values[1] / 25;
		} else {
			values = new int[2];
			values[0] = Integer.parseInt(firstToken);
			values[1] = Integer.parseInt(secondToken);
		}

		return values;
	}

	//-- MONEY METHODS --//
	//

	static String formatCurrency(int amount) {
		return formatMoney(amount, true);
	}

	// formats an amount in hundredths with two decimals
	static String formatMoney(int amount, boolean currencyPrefix) {
		TimeTrackerProperties properties = TimeTrackerProperties.getInstance();

		String currencySymbol = properties.currencySymbol;

		// Amounts are in hundredths, so 5 gives "0.05", 45 gives "0.45" and 12345 gives "123.45".
		if (amount == 0) {
			return (currencyPrefix ? currencySymbol : "") + "0.00";
		}

		String amountString = Integer.toString(amount);
		StringBuffer result = new StringBuffer(amountString);

		if (amountString.length() == 1) {
			result.insert(0, "0.0");
		} else if (amountString.length() == 2) {
			result.insert(0, "0.");
		} else {
			result.insert(amountString.length() - 2, ".");
		}
		return (currencyPrefix ? currencySymbol : "") + result.toString();
	}

	// given a time in seconds and a rate in hundredths, computes the value of the
	// time in hundredths; when requested, the time is first rounded by the time
	// format and only whole units of the format are charged
	//
	static int computeAmount(int time, int rate, boolean round) {
		double amount = rate;
		double result = 0;

		TimeTrackerProperties properties = TimeTrackerProperties.getInstance();

		int format = properties.timeFormat;

		// round this time number by the rounding format, if requested
		if (round)
			time = roundUnits(time, format);

		int minutes = time / 60;
		int hours = minutes / 60;
		minutes = minutes % 60;

		// Example: a rate of 6000 (60.00 an hour) and 5400 seconds give 6000 + 30 × 100 = 9000 in
		// format one. In format two, rounded, they give 6000 + 5 × 600 = 9000.
		result = hours * amount;

		// minutes are charged at the rate per minute
		if (format == TIME_FORMAT_ONE || !round) {
			// Seconds below a whole minute are never charged here.
			result += ((minutes) * (amount / 60));
		}
		// ten minutes is one sixth of an hour
		else if (format == TIME_FORMAT_FIVE) {
			result += ((minutes / 10) * (amount / 6));
		}
		// six minutes is exactly 1/10 hour
		else if (format == TIME_FORMAT_TWO) {
			result += ((minutes / 6) * (amount / 10));
		}
		// hundredths of an hour from the seconds within the hour
		else if (format == TIME_FORMAT_SIX) {
			minutes = (time % 3600) / 36;
			result += ((minutes) * (amount / 100));
		}
		// fifteen minutes is exactly one quarter
		else if (format == TIME_FORMAT_THREE || format == TIME_FORMAT_FOUR) {
			result += ((minutes / 15) * (amount / 4));
		}

		// The fractional rate per unit is rounded once at the end, to the nearest hundredth.
		return (int) Math.round(result);
	}

	/**
	 * Text in decimal hours becomes hundredths: "2" gives 200, "1.5" gives 150 and "1.25" gives
	 * 125. Digits past the second decimal are dropped, so "1.255" also gives 125.
	 */
	static int parseDecimalToHundredths(String hoursString) {
		boolean afterDecimal = false;
		int decimalFraction = 100;

		StringBuffer decimalValue = new StringBuffer();

		// Null or empty gives 0. Any other non-digit apart from '.' makes parseInt throw.
		if (hoursString == null || hoursString.length() == 0)
			return 0;

		for (int i = 0; i < hoursString.length(); i++) {
			// digits after the decimal point lower the remaining multiplier
			if (hoursString.charAt(i) == '.') {
				afterDecimal = true;
			} else {
				decimalValue.append(hoursString.charAt(i));
				// if after decimal, add a decimal place
				if (afterDecimal) {
					decimalFraction /= 10;

					// stop after two decimal places
					if (decimalFraction == 1)
						break;
				}

			}
		}

		return Integer.parseInt(decimalValue.toString()) * decimalFraction;
	}

}
