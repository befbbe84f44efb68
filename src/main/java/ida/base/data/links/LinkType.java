package ida.base.data.links;

/**
 * What an {@link ExternalLink} points at.
 */
public enum LinkType {
	/** A file or folder, opened with the system (a folder in the file manager). */
	FILE,
	/** A web address, opened in the browser. */
	BROWSE
}
