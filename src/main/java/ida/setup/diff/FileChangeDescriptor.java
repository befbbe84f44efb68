/*
 * Builds the human-readable texts shown for one FileChange: a summary of the change from old to
 * new, the summary of any attached user change, a file name and extension (aggregated over child
 * entries when the change has no file of its own), and a description of the old, new and own
 * files. The two summaries are computed on first request and cached in fields; the setters can
 * preset them so the getters skip computation. canCompare, isXml and hasFreeKeys classify the
 * change by extension and name. The static getExtension(File) is also used by FileDescriptor.
 */
package ida.setup.diff;

import com.fasterxml.jackson.annotation.JsonIgnore;

import ida.base.IDAStringOperations;

import java.io.File;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import tf.base.Trans;

public class FileChangeDescriptor {

	private static final Logger log = Logger.getLogger(FileChangeDescriptor.class);

	public static final Trans NONE = new Trans("NONE", "Keine");
	public static final Trans NEW_FILE = new Trans("NEW_FILE", "Neue Datei");
	public static final Trans OLD_FILE = new Trans("OLD_FILE", "Alte Datei");
	public static final Trans OWN_FILE = new Trans("OWN_FILE", "Eigene Datei");

	public static final Trans ALL_FILES = new Trans("ALL_FILES", "Alle Dateien im Vergleich");

	public static final Trans X_FILES = new Trans("X_FILES", "%d Dateien (*.%s)");

	private static final Trans MOVED = new Trans("MOVED", "verschoben");
	private static final Trans CHANGED = new Trans("CHANGED", "geändert");
	private static final Trans FORMAT_CHANGED = new Trans("FORMAT_CHANGED", "Nur Format geändert");
	private static final Trans X_CHANGES = new Trans("X_CHANGES", "%d Änderungen");
	private static final Trans ADDED_FILE = new Trans("ADDED_FILE", "hinzugefügt");
	private static final Trans REMOVED_FILE = new Trans("REMOVED_FILE", "entfernt");

	/**
	 * Markup-type extensions; isXml tests against them and they are also added to the
	 * content-comparable set below.
	 */
	public static final Set<String> XML_EXTENSIONS = Set.of("xml", "htm", "html", "xsd", "svg");

	/**
	 * Dateien mit diesen Erweiterungen werden auf Inhaltsänderungen geprüft (im
	 * Gegensatz zu Bildern etc)
	 */
	public static final Set<String> extensionsContentComp = new HashSet<>();
	static {
		// Mutable set filled once at class load; canCompare accepts only files whose shared
		// extension is in it.
		extensionsContentComp.add("properties");
		//String -> Properties beinhalten Text für Sprachressourcen
		extensionsContentComp.add("tr");
		extensionsContentComp.add("sql");
		extensionsContentComp.add("url");
		//	Texte, welche man vergleichen will ("Lies mich"-Txt etc.)
		extensionsContentComp.add("txt");
		extensionsContentComp.add("csv");
		extensionsContentComp.addAll(XML_EXTENSIONS);
		//xml, html, ... enthalten Text
	}

	/**
	 * Returns the lower-cased text after the last dot, so "Report.TAR.GZ" gives "gz"; a null file
	 * or a name without a dot such as "README" gives null.
	 */
	public static String getExtension(File f) {
		if (f == null) {
			return null;
		}
		String fn = f.getName();
		int lDot = fn.lastIndexOf('.');
		if (lDot == -1) {
			return null;
		}
		return fn.substring(lDot + 1).toLowerCase();
	}

	/**
	 * For an existing file of 2048 bytes this gives the absolute path, then the size text from
	 * IDAStringOperations and " = 2048 Bytes" in parentheses; at 1024 bytes or less only the size
	 * text appears. A null or non-existent file yields the NONE text.
	 */
	public static String getLongFileRepresentation(File f) {
		if (f != null && f.exists()) {
			StringBuilder sb = new StringBuilder();
			sb.append(f.getAbsolutePath());
			sb.append(" (");
			long l = f.length();
			sb.append(IDAStringOperations.getByteSizeStr(l));
			if (l > 1024) {
				sb.append(" = ");
				sb.append(l);
				sb.append(" Bytes)");
			} else {
				sb.append(")");
			}
			return sb.toString();
		} else {
			return NONE.getTranslation();
		}
	}

	/**
	 * Beschreibt die Änderung menschenlesbar
	 */
	private String changeDescription;

	/**
	 * Cached after the first successful build: the moved flag comes first, then the old-to-new
	 * change type, and only if both add nothing is the file reported as added, removed or
	 * unchanged. A moved file with CONTENT change and no property diffs gives "verschoben,
	 * geändert".
	 */
	public String getChangeDescription() {
		if (changeDescription == null) {
			try {
				StringBuilder sb = new StringBuilder();
				if (fileChange.isMoved()) {
					sb.append(MOVED.getTranslation());
				}
				ChangeType oldToNew = fileChange.getChangeOldToNew();
				switch (Objects.requireNonNull(oldToNew)) {
					case NONE:
						break;
					default:
						// The separator is only needed when the moved text was already appended.
						if (sb.length() > 0) {
							sb.append(", ");
						}
						// Without property diffs, CONTENT counts as a real change and every other
						// non-NONE type as a format-only change; with property diffs the standard
						// diff count is shown instead.
						if (fileChange.getPropertyDiffs() == null) {
							//Ansonsten: Angabe noch weiter unten
							if (oldToNew == ChangeType.CONTENT) {
								sb.append(CHANGED.getTranslation());
							} else {
								sb.append(FORMAT_CHANGED.getTranslation());
							}
						} else {
							sb.append(X_CHANGES.getTranslation(fileChange.getStandardPropertyDiffCount()));
						}
				}
				// Added or removed status is reported only when neither a move nor a change was
				// described.
				if (sb.length() == 0) {
					if (fileChange.isAdd()) {
						sb.append(ADDED_FILE.getTranslation());
					} else if (fileChange.isRemove()) {
						sb.append(REMOVED_FILE.getTranslation());
					} else {
						sb.append(NONE.getTranslation());
					}
				}
				changeDescription = sb.toString();
			} catch (NullPointerException e) {
				log.warn("", e);
				throw e;
			}
		}
		return changeDescription;
	}

	@Override
	public String toString() {
		// Calling this fills both caches as a side effect.
		return getChangeDescription() + " ; userChange: " + getUserChangeDescription();
	}

	private String userChangeDescription;

	@JsonIgnore
	public String getUserChangeDescription() {
		// Delegates to the user change's own descriptor, so its summary is built and cached there;
		// without a user change the NONE text is stored.
		if (userChangeDescription == null) {
			userChangeDescription =
					fileChange.getUserChange() == null
							? NONE.getTranslation()
							: fileChange.getUserChange().getDescriptor().getChangeDescription();
		}
		return userChangeDescription;
	}

	/**
	 * A change with a file gives its lower-cased name; without one, the X_FILES text is filled
	 * with the number of children and their combined extension string.
	 */
	@JsonIgnore
	/**
	 * Gibt nur den Dateinamen aus, nicht aber Richtung oder Position im Dateibaum
	 */
	public String getFileName() {
		File f = fileChange.getFile();
		if (f != null) {
			return f.getName().toLowerCase();
		}
		return X_FILES.getTranslation(fileChange.getChildList().size(), getExtension());
	}

	/**
	 * With a file, its own extension; otherwise the distinct extensions of all children, sorted by
	 * the TreeSet and joined with "/". Children a.xml, b.PNG, c.xml and d give "png/xml"; no
	 * children or none with an extension give an empty string.
	 */
	@JsonIgnore
	public String getExtension() {
		File f = fileChange.getFile();
		if (f != null) {
			return getExtension(f);
		} else {
			//	= Verzeichnis
			Set<String> extensions = new TreeSet<>();
			for (FileChange c : fileChange.getChildList()) {
				String crtExt = getExtension(c.getFile());
				if (crtExt != null) {
					extensions.add(crtExt);
				}
			}
			//um immer gleich zu sortieren
			int i = 0;
			StringBuilder sb = new StringBuilder();
			for (String s : extensions) {
				sb.append(s);
				// Appending "/" only before the last element avoids a trailing separator.
				if (i < extensions.size() - 1) {
					sb.append("/");
				}
				i++;
			}
			return sb.toString();
		}
	}

	/**
	 * Prüft, ob eine Dateiänderung sich auf Änderungen im Dateiinhalt ("Beauty
	 * Comparision") öffnen lässt
	 */
	public boolean canCompare() {
		// Old and new extensions must match, where null equals null; "a.txt" against "a.TXT" both
		// give "txt" and are compared. A missing old file yields null, so only a new file without
		// extension would still match.
		String ext = getExtension(fileChange.getOldFile());
		if (!Objects.equals(ext, getExtension(fileChange.getNewFile()))) {
			//	alte und neue Datei haben unterschiedliche Erweiterungen
			return false;
		}
		if (ext == null) {
			//	keine Erweiterung
			return true;
		}
		return extensionsContentComp.contains(ext);
	}

	@JsonIgnore
	public String getFullFileDesc() {
		// One line each for old, new and own file, converted to HTML by IDAStringOperations.
		return IDAStringOperations.toHTML(
				OLD_FILE.getTranslation() + ": " +
						getLongFileRepresentation(fileChange.getOldFile()) +
						"\n" + NEW_FILE.getTranslation() + ": " +
						getLongFileRepresentation(fileChange.getNewFile()) +
						"\n" + OWN_FILE.getTranslation() + ": " +
						getLongFileRepresentation(fileChange.getOwnFile()) +
						"\n");
	}

	@JsonIgnore
	public boolean isXml() {
		// Uses the aggregated extension, so a directory change only counts as XML when every child
		// extension string reduces to one XML type; "png/xml" does not match.
		String ext = getExtension();
		return (ext != null && XML_EXTENSIONS.contains(ext));
	}

	@JsonIgnore
	public boolean hasFreeKeys() {
		// True only with property diffs, a non-tr extension and a file name ending in one of the
		// two suffixes; getFileName lower-cases, so the suffix test ignores case.
		if (fileChange.getPropertyDiffs() == null) {
			return false;
		}
		String ext = getExtension();
		if (ext == null) {
			return false;
		}
		if (ext.equals("tr")) {
			return false;
		}
		String fn = getFileName();
		return fn.endsWith(".view.properties")
				|| fn.endsWith("photocategories.properties");
	}

	/**
	 * Source of every value this class derives; set once in the constructor.
	 */
	@JsonIgnore
	private final FileChange fileChange;

	public FileChangeDescriptor(FileChange fileChange) {
		this.fileChange = fileChange;
	}

	/**
	 * A preset value is returned as is by getChangeDescription because the cache is no longer
	 * null.
	 */
	public void setChangeDescription(String changeDescription) {
		this.changeDescription = changeDescription;
	}

	public void setUserChangeDescription(String userChangeDescription) {
		this.userChangeDescription = userChangeDescription;
	}

}
