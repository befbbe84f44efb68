package ida.setup.diff;

/**
 * all thinkable change types we might need to handle.
 */
public enum ChangeType {
	/** the file seems to have a different content or length */
	CONTENT,
	/**
	 * the file has a different format, but is xml so the formatting is different (line breaks, spaces), but the xml document has the
	 * same content
	 */
	FORMAT,
	/** nothing change except the last modified date which is not interesting */
	NONE;
}
