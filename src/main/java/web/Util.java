/*
 * Joins the non-null parts with the separator; {"Ann", null, "Lee"} with " " gives "Ann Lee", and
 * empty or all-null input gives "".
 */
package web;

public class Util {
	public static String join(String separator, String[] parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts)
			if (part != null) {
				if (sb.length() > 0)
					sb.append(separator);
				sb.append(part);
			}
		return sb.toString();
	}
}
