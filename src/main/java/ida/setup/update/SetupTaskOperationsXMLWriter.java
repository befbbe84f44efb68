/*
 * Writes a SetupTaskOperations record as XML, using the object and current document supplied by
 * the inherited writer. The root holds the version range, and each operation becomes a child
 * element named by its type.
 */
package ida.setup.update;

import ida.base.io.xml.AbstractXMLWriter;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class SetupTaskOperationsXMLWriter extends
		AbstractXMLWriter<SetupTaskOperations> {

	private static final Logger log = Logger
			.getLogger(SetupTaskOperationsXMLWriter.class);

	@Override
	protected String getRootElementName() {
		return SetupTaskOperationsXMLKeys.PERFORMED_FILE_OPERATIONS;
	}

	@Override
	protected boolean fillDocument(Element root) {
		root.setAttribute("fromVersion", object.getFromVersion());
		root.setAttribute("toVersion", object.getToVersion());

		// Children follow the order of getOperations, and paths are written as absolute paths.
		for (SetupTaskOperations.SetupTaskOperation op : object.getOperations()) {
			Element operationElement = currentDoc
					.createElement(SetupTaskOperationsXMLKeys.getXmlType(op
							.getType()));
			operationElement.setAttribute(SetupTaskOperationsXMLKeys.TARGET, op.getTarget()
					.getAbsolutePath());
			
			// When there is no backup file, the backup attribute is left out, so readers must
			// treat it as optional.
			if( op.getBackupFile() != null ){
				operationElement.setAttribute(SetupTaskOperationsXMLKeys.BACKUP, op.getBackupFile()
						.getAbsolutePath());
			}			
			root.appendChild(operationElement);
		}

		// Always reports success, whatever the input.
		return true;
	}

	@Override
	protected String getObjectName() {
		return SetupTaskOperations.class.getSimpleName();
	}

}
