package com.torritra.util;

import android.content.Context;
import android.content.res.Configuration;

import com.torritra.res.Res;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers of the app: device class, dates and prices as the feed and the provider keep them,
 * subscription periods, hash keys and unzipping.
 */
public final class Utils {

	/**
	 * Dates of purchases and subscriptions, kept as text that sorts in time order.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Cover dates as the provider keeps them, so the issue table sorts by cover_date.
	 */
	public static final String COVER_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Cover date forms accepted from the feed, tried in this order.
	 */
	private static final String[] FEED_DATE_FORMATS = { "yyyy-MM-dd", "MM/dd/yyyy", "MMMM d, yyyy",
			"MMM d, yyyy", "MMMM yyyy", "MMM yyyy", "yyyy-MM" };

	/**
	 * A period written at the end of a product id or in a free_trial value: a count and a unit,
	 * for example "1month", "12months", "1year" or "7days".
	 */
	private static final Pattern PERIOD_PATTERN = Pattern.compile("(?:^|[^0-9])(\\d+)\\s*(day|days|month|months|year|years)$",
			Pattern.CASE_INSENSITIVE);

	private Utils() {
	}

	/**
	 * A phone is a device whose smallest width, in dp, is below the device_min_width string.
	 */
	public static boolean isMobileDevice(Context context) {
		int minWidth = 600;
		try {
			minWidth = Integer.parseInt(context.getString(Res.string.device_min_width).trim());
		} catch (Exception e) {
			// keep the usual tablet threshold
		}
		Configuration config = context.getResources().getConfiguration();
		return config.smallestScreenWidthDp < minWidth;
	}

	/**
	 * Now, in DATE_FORMAT.
	 */
	public static String getCurrentDate() {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * Parses a period at the end of the text into its count and its Calendar field
	 * (Calendar.DAY_OF_MONTH, MONTH or YEAR), or returns null when the text names none.
	 */
	public static int[] parsePeriod(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = PERIOD_PATTERN.matcher(text.trim());
		if (!m.find()) {
			return null;
		}
		int count = Integer.parseInt(m.group(1));
		String unit = m.group(2).toLowerCase(Locale.US);
		int field;
		if (unit.startsWith("day")) {
			field = Calendar.DAY_OF_MONTH;
		} else if (unit.startsWith("month")) {
			field = Calendar.MONTH;
		} else {
			field = Calendar.YEAR;
		}
		return new int[] { count, field };
	}

	/**
	 * A subscription can be offered when its product id ends in the period it runs for, for example
	 * "com.torritra.superflymag1.sub.1month".
	 */
	public static boolean isSubscriptionAvailable(String productId) {
		int[] period = parsePeriod(productId);
		return period != null && period[0] > 0;
	}

	/**
	 * The period of a subscription as text, e.g. "1 month", "6 months", "1 year" or "7 days". Years
	 * above one are written as months. Empty when the id names no period.
	 */
	public static String getSubscriptionPeriod(Context context, String productId) {
		return periodToText(context, parsePeriod(productId));
	}

	/**
	 * The free-trial part of the period text, e.g. " with a 7 days free trial", or "" when the
	 * subscription has no free trial.
	 */
	public static String getFreeTrialPeriod(Context context, String freeTrial) {
		String period = periodToText(context, parsePeriod(freeTrial));
		if (period.isEmpty()) {
			return "";
		}
		return " " + context.getString(Res.string.with_a) + " " + period + " " + context.getString(Res.string.free_trial);
	}

	private static String periodToText(Context context, int[] period) {
		if (period == null) {
			return "";
		}
		int count = period[0];
		switch (period[1]) {
		case Calendar.DAY_OF_MONTH:
			return count + " " + context.getString(Res.string.days);
		case Calendar.YEAR:
			if (count == 1) {
				return count + " " + context.getString(Res.string.year);
			}
			count = count * 12;
			// more than one year is written in months
		default:
			return count + " " + context.getString(count == 1 ? Res.string.month : Res.string.months);
		}
	}

	/**
	 * The end of a period that starts at startDate (DATE_FORMAT), in DATE_FORMAT, or "" when the
	 * text names no period or the start cannot be read.
	 */
	public static String addPeriod(String startDate, String periodText) {
		int[] period = parsePeriod(periodText);
		if (period == null) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(format.parse(startDate));
			calendar.add(period[1], period[0]);
			return format.format(calendar.getTime());
		} catch (ParseException e) {
			return "";
		}
	}

	/**
	 * Returns the text unchanged: a String carries no typeface, so the font is left to the view
	 * that shows it.
	 */
	public static String getStringForCustomeFont(String fontName, Context context, String text) {
		return text;
	}

	/**
	 * A feed price as the provider keeps it: a leading currency sign is dropped, a zero price
	 * becomes "0" (free), others keep their digits without trailing zeros ("4.90" gives "4.9").
	 * Text that is not a number is returned trimmed, so it never reads as free.
	 */
	public static String convertToPrice(String price) {
		if (price == null) {
			return "";
		}
		String text = price.trim();
		try {
			BigDecimal value = new BigDecimal(text.replaceFirst("^[^0-9.\\-]+", ""));
			if (value.signum() == 0) {
				return "0";
			}
			return value.stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			return text;
		}
	}

	/**
	 * A feed cover date (e.g. "2014-03-01", "03/01/2014", "March 1, 2014" or "March 2014") as
	 * COVER_DATE_FORMAT; text in no known form is returned as it is.
	 */
	public static String displayDateToCoverDate(String displayDate) {
		if (displayDate == null) {
			return "";
		}
		for (String pattern : FEED_DATE_FORMATS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			try {
				Date date = format.parse(displayDate.trim());
				return new SimpleDateFormat(COVER_DATE_FORMAT, Locale.US).format(date);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return displayDate;
	}

	/**
	 * MD5 of the text in lower-case hex, fit for a preferences key.
	 */
	public static String makeHashKey(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return String.valueOf(text.hashCode());
		}
	}

	/**
	 * Extracts every entry of the zip file into destDir, keeping the folders. Returns false when
	 * the zip cannot be read, holds nothing, or a file cannot be written.
	 */
	public static boolean unZipFile(String zipPath, String destDir) {
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(zipPath));
			byte[] buffer = new byte[8192];
			int entries = 0;
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				entries++;
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
				try {
					int read;
					while ((read = zis.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
				}
			}
			// A file that is no zip reads as one without entries.
			return entries > 0;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
