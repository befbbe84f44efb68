package ida.base;

import java.text.SimpleDateFormat;

/**
 * The date format IDA shows dates in, e.g. 12.03.2024.
 */
public final class IDASimpleDateFormat {

	private IDASimpleDateFormat() {
	}

	/** A new formatter each call, because SimpleDateFormat is not thread-safe. */
	public static SimpleDateFormat getStdDateFormatter() {
		return new SimpleDateFormat("dd.MM.yyyy");
	}
}
