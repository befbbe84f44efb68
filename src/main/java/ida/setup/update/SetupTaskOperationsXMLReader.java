/*
 * Rebuilds an operations journal from its XML file. The root attributes supply the versions. Each
 * child element named copy or delete becomes an operation, in document order, with its target and
 * backup attributes read as files. The base reader supplies the object through createEmptyObject,
 * and no XSD file is provided.
 */
package ida.setup.update;

import ida.base.io.xml.AbstractXMLReader;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SetupTaskOperationsXMLReader extends AbstractXMLReader<SetupTaskOperations> {

	private static final Logger log = Logger.getLogger(SetupTaskOperationsXMLReader.class);

	@Override
	protected boolean readObject(Element root) {
		object.setFromVersion(root.getAttribute("fromVersion"));
		object.setToVersion(root.getAttribute("toVersion"));

		NodeList nl = root.getChildNodes();
		for (int ei = 0; ei < nl.getLength(); ei++) {
			Node elem = nl.item(ei);
			String name = elem.getNodeName();
			// Element names other than copy and delete are read but add nothing.
			if (!name.equals("#text")) { // that would indicate a whitespace text
				File target = getFileFromAttr(elem, SetupTaskOperationsXMLKeys.TARGET);
				File backup = getFileFromAttr(elem, SetupTaskOperationsXMLKeys.BACKUP);
				if (name.equals(SetupTaskOperationsXMLKeys.COPY)) {
					object.addCopy(target, backup);

				} else if (name.equals(SetupTaskOperationsXMLKeys.DELETE)) {
					object.addDelete(target, backup);
				}
			}
		}
		// Always reports success, even when no operation was found.
		return true;
	}

	/**
	 * A missing attribute gives null, so a copy saved without a backup reads back as a newly added
	 * file.
	 */
	private File getFileFromAttr(Node elem, String attrName) {
		NamedNodeMap attributes = elem.getAttributes();
		Node attr = attributes.getNamedItem(attrName);
		if (attr != null) {
			return new File(attr.getTextContent());
		}
		return null;
	}

	@Override
	protected File getXSDFile() {
		return null;
	}

	@Override
	protected SetupTaskOperations createEmptyObject() {
		return new SetupTaskOperations();
	}
}
