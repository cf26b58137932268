package dev.daltavik.android;

import java.util.Locale;

// Memory figures for the overlay, in GiB
final class MemText {
	private static final String KEY = "VmRSS:";
	private static final double GIB = 1024.0 * 1024 * 1024;

	private MemText() {}

	// The VmRSS line of a status dump, in bytes; -1 when it is not there
	static long vmRss(CharSequence status) {
		int n = status.length();
		for (int i = 0; i + KEY.length() <= n; i++) {
			// Matches only at the start of a line, so the key inside another line is not counted.
			if (i > 0 && status.charAt(i - 1) != '\n')
				continue;
			boolean match = true;
			for (int j = 0; j < KEY.length() && match; j++)
				match = status.charAt(i + j) == KEY.charAt(j);
			if (!match)
				continue;

			int p = i + KEY.length();
			while (p < n && (status.charAt(p) == ' ' || status.charAt(p) == '\t'))
				p++;

			long kB = 0;
			int digits = 0;
			while (p < n && status.charAt(p) >= '0' && status.charAt(p) <= '9') {
				kB = kB * 10 + (status.charAt(p) - '0');
				p++;
				digits++;
			}
			// The figure is in kB. "VmRSS:  2048 kB" gives 2048 * 1024 = 2097152 bytes. A key
			// without digits gives -1.
			return digits > 0 ? kB * 1024 : -1;
		}
		return -1;
	}

	private static String gib(long bytes) {
		// Locale.ROOT keeps "." as the decimal separator on every device.
		return String.format(Locale.ROOT, "%.1f", bytes / GIB);
	}

	// The app's own resident set; unknown (negative) is shown as "?"
	static String app(long rss) {
		return rss < 0 ? "App ? GiB" : "App " + gib(rss) + " GiB";
	}

	// The whole device: used (total minus available) over total
	static String system(long totalBytes, long availBytes) {
		if (totalBytes <= 0)
			return "RAM ?";
		// A negative available value counts as 0, and used never drops below 0. For example, 8 GiB
		// total and 3 GiB available give "RAM 5.0/8.0 GiB".
		long used = Math.max(0, totalBytes - Math.max(0, availBytes));
		return "RAM " + gib(used) + "/" + gib(totalBytes) + " GiB";
	}
}
