package eu.quavobex.indi;

import java.util.StringTokenizer;

/**
 * Formats numbers in hexagesimal notation
 * 
 */
public class HexagesimalFormat {

	/**
	 * Each token is worth 1/60 of the one before it, for example "-12:30:36" gives -12 - 30/60 -
	 * 36/3600 = -12.51. The sign of the running total decides whether later parts are added or
	 * subtracted; while the total is zero the sign of the first token decides, so "-0:30" gives
	 * -0.5. Empty input gives 0, and an unparsable token gives NaN.
	 */
	public static double parse(String hx) {
		double hexagesi = 0;
		try {
			int p2 = 1;
			boolean negative = false;
			for (StringTokenizer st = new StringTokenizer(hx," :;\u00b0'\""); st.hasMoreTokens();) {
				String tk = st.nextToken();
				if (tk.length() > 0) {
					if (hexagesi > 0 || hexagesi == 0 && !negative)
						hexagesi += Double.parseDouble(tk) / p2;
					else
						hexagesi -= Double.parseDouble(tk) / p2;
					negative |= p2 == 1 && tk.startsWith("-");
					p2 *= 60;
				}
			}
		} catch (Exception e) {
			return Double.NaN;
		}
		return hexagesi;
	}

	public static String format(double hexagesi) {
		return format(hexagesi, ":", ":", "", 0);
	}

	/**
	 * The fractional part is split into minutes and seconds, for example 12.51 gives min 30.6 and
	 * sec 36, shown as "12:30:36". The sign is written before the degrees, so -0.5 is shown as
	 * "-0:30:00". Which tokens are null decides how many fields are printed.
	 */
	public static synchronized String format(double hexagesi,
			String degreeToken, String minuteToken, String secondToken, int precission) {
		if (Double.isNaN(hexagesi))
			return "";
		// A nudge far below any precision shown, so that a value held a hair low in binary, such
		// as 12.51, keeps its 36 seconds instead of dropping to 35.
		double f = Math.abs(hexagesi) + 1e-9;
		double min = 60.0 * (f - (int) f);
		double sec = 60.0 * (min - (int) min);
		if (hexagesi < 0 && (int) f == 0)
			return "-" + format(-hexagesi, degreeToken, minuteToken, secondToken, precission);
		if (hexagesi < 0)
			f = -f;
		if (degreeToken != null) {
			if (minuteToken != null) {
				if (secondToken != null) {
					if (precission == 0)
						return String.format("%2d%s%02d%s%02d%s",
								(int)f, degreeToken, (int)min, minuteToken, (int)sec, secondToken).trim();
					else
						return String.format("%2d%s%02d%s%0"+(precission+3)+"."+precission+"f%s", 
								(int)f, degreeToken, (int)min, minuteToken, sec, secondToken).trim();
				} else {
					if (precission == 0)
						return String.format("%2d%s%02d%s",
								(int)f, degreeToken, (int)min, minuteToken).trim();
					else
						return String.format("%2d%s%0"+(precission+3)+"."+precission+"f%s", 
								(int)f, degreeToken, min, minuteToken).trim();
				}
			} else {
				if (precission == 0)
					return String.format("%d%s", (int)f, degreeToken).trim();
				else
					return String.format("%"+(precission+4)+"."+precission+"f%s", f, degreeToken).trim();
			}
		} else {
			// With no degree token the raw value is returned without any sexagesimal split.
			return Double.toString(hexagesi);
		}
	}
}
