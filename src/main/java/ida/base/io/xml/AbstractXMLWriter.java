package ida.base.io.xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the writers that store an object as an indented UTF-8 XML file (DOM).
 */
public abstract class AbstractXMLWriter<T> {

	private static final Logger log = Logger.getLogger(AbstractXMLWriter.class);

	/** The object being written. */
	protected T object;

	/** The document being built, for creating elements in fillDocument. */
	protected Document currentDoc;

	protected abstract String getRootElementName();

	/** Adds the object's content to the root element; false when it cannot be written. */
	protected abstract boolean fillDocument(Element root);

	/** The object's name for log messages. */
	protected abstract String getObjectName();

	/** Writes obj to f, creating the parent folders; false (and a logged error) on failure. */
	public boolean writeObject(T obj, File f) {
		object = obj;
		try {
			currentDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = currentDoc.createElement(getRootElementName());
			currentDoc.appendChild(root);
			if (!fillDocument(root)) {
				log.error("Cannot write " + getObjectName() + " to '" + f.getAbsolutePath() + "'");
				return false;
			}
			File parent = f.getAbsoluteFile().getParentFile();
			if (parent != null) {
				Files.createDirectories(parent.toPath());
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			try (OutputStream out = Files.newOutputStream(f.toPath())) {
				transformer.transform(new DOMSource(currentDoc), new StreamResult(out));
			}
			return true;
		} catch (ParserConfigurationException | TransformerException | IOException e) {
			log.error("Cannot write " + getObjectName() + " to '" + f.getAbsolutePath() + "'", e);
			return false;
		}
	}
}
