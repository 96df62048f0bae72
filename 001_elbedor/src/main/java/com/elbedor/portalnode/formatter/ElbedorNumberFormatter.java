package com.elbedor.portalnode.formatter;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.portalnode.imp.AbstractElbedorImp;
import com.elbedor.portalnode.portal.Portal;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Number formatting helpers that use the portal language's locale. Input that cannot be read as a
 * number is treated as 0.
 */
public class ElbedorNumberFormatter extends AbstractElbedorImp 
								implements ElbedorPortalImpInterface {
	
	private Portal portal;
	
	public void setPortal(Portal portal) {
		this.portal = portal;
	}
	
	/**
	 * Falls back to the JVM default locale when no portal is set.
	 */
	private Locale getPortalLocale() {
		if (portal != null) {
			return portal.getLanguage().getLocale();
		} else {
			Logger.getLogger(getClass()).error("portal is not available anymore (null). using default locale."); 
			return Locale.getDefault();
		}
	}
	
	/**
	 * Scales by 10^precision and rounds half up: round(1.25, 1) computes 12.5, rounds to 13 and
	 * returns 1.3.
	 */
	private double round(double value, int precision) {
		double precFactor = Math.pow(10, precision);									
		double round = value * precFactor;
		
		return (double) Math.round(round) / precFactor;		
	}

	private String formatDouble(double value) {
		// A number instance shows at most three fraction digits by default; formatDouble(double, int)
		// allows more when a higher precision is requested.
		NumberFormat nf = NumberFormat.getNumberInstance(getPortalLocale());
		
		return nf.format(value);
	}

	private String formatDouble(double value, int precision) {
		NumberFormat nf = NumberFormat.getNumberInstance(getPortalLocale());
		nf.setMaximumFractionDigits(Math.max(precision, nf.getMaximumFractionDigits()));
		
		return nf.format(value);
	}
	
	private String formatInt(int value) {
		NumberFormat nf = NumberFormat.getIntegerInstance(getPortalLocale());
		
		return nf.format(value);		
	}
	
	/**
	 * formats a number with the number format of the current locale
	 * (applying grouping if the locale supports grouping)
	 * @param  value value to be formatted
	 * @return String     formatted String
	 */
	public String format(Object value) {
		return formatDouble(ObjectTransformer.getDouble(value, 0.));
	}

	/**
	 * Floors the given cipher, equals formatNumber:floor
	 * @param  cipher number to be floored
	 * @return String formatted String
	 */
	public String floor(Object cipher) {
		// The int cast clamps values outside the int range to Integer.MIN_VALUE or
		// Integer.MAX_VALUE; the same applies in ceil.
		int intVal = (int) Math.floor(ObjectTransformer.getDouble(cipher, 0.));
		
		return formatInt(intVal);
	}

	/**
	 * Ceils the given cipher.
	 * @param  cipher number to be ceiled
	 * @return String formatted String
	 */
	public String ceil(Object cipher) {
		double doubleVal = ObjectTransformer.getDouble(cipher, 0.);
		
		return formatInt((int) Math.ceil(doubleVal));
	}

	/**
	 * Round the given number to integer
	 * @param  value number to be rounded
	 * @return String formatted String
	 */
	public String round(Object value) {
		return round(value, 0);
	}

	/**
	 * Round the given number to the precision
	 * @param  value number to be rounded
	 * @param  precision number of decimal places
	 * @return String formatted String
	 */
	public String round(Object value, int precision) {
		double round = round(ObjectTransformer.getDouble(value, 0.), precision);
		
		return formatDouble(round, precision);
	}

	/**
	 * formats a number as currency in the default format of the current portal language
	 * @param  number cipher to be formatted
	 * @return string formatted String
	 */
	public String currency(Object number) {
		String loc = getPortalLocale().toString();
		
		return currency(number, loc);
	}

	/**
	 * formats a number as currency in the given locale format of the current portal language
	 * @param  number cipher to be formatted
	 * @param  locale locale where the cipher should be formatted one
	 * @return String formatted String
	 */
	public String currency(Object number, String locale) {
		// Only the "ll_CC" form is accepted, e.g. "de_AT" becomes Locale("de", "AT"). A
		// language-only portal locale such as "de" fails this check, and currency(Object) then
		// returns "".
		if (locale.length() == 5 && locale.indexOf("_") >= 0) {
			String[] localeParts = locale.split("_");
			
			if (localeParts.length != 2) {
				Logger.getLogger(getClass()).error("invalid locale format {" + locale + "}");
				
				return "";
			}
			
			Locale loc = new Locale(localeParts[0], localeParts[1]);
			
			// Locales unknown to the JVM are rejected and yield "" rather than a fallback format.
			if (Arrays.asList(Locale.getAvailableLocales()).contains(loc)) {
				
				NumberFormat format = NumberFormat.getCurrencyInstance(loc);
				double curDouble = ObjectTransformer.getDouble(number, 0.);
				return format.format(curDouble);
			} else {				
				Logger.getLogger(getClass()).error("invalid locale {" + locale + "}");
				
				return "";
			}
		}
		Logger.getLogger(getClass()).error("invalid locale length or missing _ in locale string {" + locale + "}");
		return "";
	}

	private static String[] filesizeUnits = new String[]{
		"B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"
	};

	/**
	 * formats a number of bytes to a human readable String.
	 * use two decimal places (for precision) before using grouping char
	 * @param  byteStr count of bytes
	 * @return String formatted String
	 */
	public String filesize(Object byteStr) {
		return filesize(byteStr, 2);
	}

	/**
	 * formats a number of bytes to a human readable String
	 * @param  byteStr count of bytes
	 * @param  precision how many decimal place it should user until it uses grouping char
	 * @return String formatted String
	 */
	public String filesize(Object byteStr, int precision) {
		double value = ObjectTransformer.getDouble(byteStr, 0.);
		
		int curUnit = 0;

		// Divides by 1024 per unit step, e.g. 1536 bytes gives 1.5 KB. Rounding happens after the
		// unit is chosen, so 1,048,575 bytes shows as 1024 KB, not 1 MB.
		while (value >= 1024.) {
			value /= 1024.;
			curUnit++;
		}

		value = round(value, precision);
		
		// Only values of 1024^9 bytes or more run past the unit table.
		if (curUnit > filesizeUnits.length - 1) {
			Logger.getLogger(getClass()).error("`" + byteStr + "` bytes is bigger than yottabyte - unable to apply formatting");

			return "";
		}
		
		return formatDouble(value, precision) + " " + filesizeUnits[curUnit];
	}

	/**
	 * formats a number of bytes to a human readable String in a custom unit (i.e 10 GB to KB)
	 * use two decimal places (for precision)
	 * @param  byteStr count of bytes to be converted to the user given unit
	 * @param  unit to be converted to and {B,KB,MB,...,YB}
	 * @return String formatted String
	 */
	public String bytesTo(Object byteStr, String unit) {
		return bytesTo(byteStr, unit, 2);
	}

	/**
	 * formats a number of bytes to a human readable String in a custom unit (i.e 10 GB to KB)
	 * @param  byteStr count of bytes to be converted to the user given unit
	 * @param  unit to be converted to and {B,KB,MB,...,YB}
	 * @param  precision how many decimal place it should user until it uses grouping char
	 * @return String formatted String
	 */
	public String bytesTo(Object byteStr, String unit, int precision) {
		// The match ignores case, so "kb" is accepted; unit must not be null.
		unit = unit.toUpperCase();
		double value = ObjectTransformer.getDouble(byteStr, 0.);
		int unitIndex = -1;

		for (int i = 0 ; i < filesizeUnits.length; i++) {
			if (filesizeUnits[i].equals(unit)) {
				unitIndex = i;

				break;
			}
		}
		if (unitIndex == -1) {
			Logger.getLogger(getClass()).error("desired unit {" + unit + "} not found in filesize unit table");

			return "";
		}

		// E.g. 10,737,418,240 bytes (10 GB) to "KB" divides by 1024^1, giving 10,485,760 KB.
		value /= Math.pow(1024., unitIndex);
		value = round(value, precision);

		return formatDouble(value, precision) + " " + filesizeUnits[unitIndex];
	}

	public void reset() {}
}
