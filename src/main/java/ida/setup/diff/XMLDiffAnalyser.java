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
 * XMLUnit's settings are global; only this class uses XMLUnit, so they are set once. The methods
 * are synchronized because XMLUnit's parser factories are shared.
 */
public final class XMLDiffAnalyser {

	static {
		XMLUnit.setIgnoreWhitespace(true);
		XMLUnit.setIgnoreComments(true);
		XMLUnit.setIgnoreAttributeOrder(true);
	}

	private XMLDiffAnalyser() {
	}

	/**
	 * @return True when both files hold the same XML apart from formatting
	 * @throws Exception when a file cannot be read or parsed
	 */
	public static synchronized boolean isXMLEqualContentWise(File a, File b) throws Exception {
		return createDiff(a, b).identical();
	}

	/**
	 * @return The differences from a to b apart from formatting, empty when there are none
	 * @throws Exception when a file cannot be read or parsed
	 */
	public static synchronized List<Difference> getAllDifferences(File a, File b) throws Exception {
		return new DetailedDiff(createDiff(a, b)).getAllDifferences();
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
}
