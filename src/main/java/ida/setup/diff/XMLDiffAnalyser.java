package ida.setup.diff;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.custommonkey.xmlunit.DetailedDiff;
import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.Difference;
import org.custommonkey.xmlunit.XMLUnit;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Compares two XML files with XMLUnit, leaving formatting aside: whitespace between elements and
 * around text, comments and the order of attributes do not count. The order of child elements
 * does count.
 * <p>
 * XMLUnit's settings are global; each call sets the ones it needs and restores the previous
 * values afterwards (the methods are synchronized, so two calls do not mix them).
 */
public final class XMLDiffAnalyser {

	private XMLDiffAnalyser() {
	}

	/**
	 * @return True when both files hold the same XML apart from formatting
	 * @throws Exception when a file cannot be read or parsed
	 */
	public static synchronized boolean isXMLEqualContentWise(File a, File b) throws Exception {
		boolean[] saved = applySettings();
		try {
			return createDiff(a, b).identical();
		} finally {
			restoreSettings(saved);
		}
	}

	/**
	 * @return The differences from a to b apart from formatting, empty when there are none
	 * @throws Exception when a file cannot be read or parsed
	 */
	public static synchronized List<Difference> getAllDifferences(File a, File b) throws Exception {
		boolean[] saved = applySettings();
		try {
			return new DetailedDiff(createDiff(a, b)).getAllDifferences();
		} finally {
			restoreSettings(saved);
		}
	}

	private static Diff createDiff(File control, File test) throws Exception {
		Document controlDoc = parse(XMLUnit.newControlParser(), control);
		Document testDoc = parse(XMLUnit.newTestParser(), test);
		return new Diff(controlDoc, testDoc);
	}

	private static Document parse(DocumentBuilder parser, File file) throws Exception {
		// Parse errors are thrown only, not also printed to System.err as by the default handler.
		parser.setErrorHandler(new DefaultHandler());
		// Parsed from the file itself, so the parser reads the encoding from the XML declaration.
		return XMLUnit.buildDocument(parser, new InputSource(file.toURI().toString()));
	}

	/** Sets the ignore flags this analyser needs and returns the previous ones. */
	private static boolean[] applySettings() {
		boolean[] saved = { XMLUnit.getIgnoreWhitespace(), XMLUnit.getIgnoreComments(), XMLUnit.getIgnoreAttributeOrder() };
		XMLUnit.setIgnoreWhitespace(true);
		XMLUnit.setIgnoreComments(true);
		XMLUnit.setIgnoreAttributeOrder(true);
		return saved;
	}

	private static void restoreSettings(boolean[] saved) {
		XMLUnit.setIgnoreWhitespace(saved[0]);
		XMLUnit.setIgnoreComments(saved[1]);
		XMLUnit.setIgnoreAttributeOrder(saved[2]);
	}
}
