package ida.base.io.xml;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the readers that build an object from an XML file (DOM), optionally validated against
 * an XML schema first.
 */
public abstract class AbstractXMLReader<T> {

	private static final Logger log = Logger.getLogger(AbstractXMLReader.class);

	/** The object being read; created by createEmptyObject before readObject(Element) fills it. */
	protected T object;

	/** Fills {@link #object} from the root element; false when the content is not usable. */
	protected abstract boolean readObject(Element root);

	/** The schema to validate against, null for no validation. */
	protected abstract File getXSDFile();

	protected abstract T createEmptyObject();

	/** The object read from the file; null (and a logged error) when it cannot be read. */
	public T readObject(File f) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler()); // fatal errors throw instead of printing to stderr
			Document doc = builder.parse(f);
			File xsd = getXSDFile();
			if (xsd != null) {
				SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd).newValidator()
						.validate(new DOMSource(doc));
			}
			object = createEmptyObject();
			if (readObject(doc.getDocumentElement())) {
				return object;
			}
			log.error("Invalid content in XML file '" + f.getAbsolutePath() + "'");
		} catch (ParserConfigurationException | SAXException | IOException e) {
			log.error("Cannot read XML file '" + f.getAbsolutePath() + "'", e);
		}
		return null;
	}
}
