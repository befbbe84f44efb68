/*
 * Defines the element and attribute names of the operations XML, and maps operation types to
 * element names and back.
 */
package ida.setup.update;

import ida.setup.update.SetupTaskOperations.SetupTaskOperationType;

public class SetupTaskOperationsXMLKeys {

    public static final String PERFORMED_FILE_OPERATIONS = "performedFileOperations";
    public static final String COPY = "copy";
    public static final String DELETE = "delete";
    public static final String TARGET = "target";
    public static final String BACKUP = "backup";

    /**
     * The default branch is not reached by the two current types.
     */
    public static String getXmlType(SetupTaskOperationType type) {
        switch (type) {
            case COPY:
                return COPY;
            case DELETE:
                return DELETE;
            default:
                return null;
        }
    }

    /**
     * Matching ignores case, so "Copy" maps to COPY. An unknown name gives null, and a null
     * argument throws a NullPointerException.
     */
    public static SetupTaskOperationType getType(String xmlType) {
        if (xmlType.equalsIgnoreCase(COPY)) {
            return SetupTaskOperationType.COPY;
        }
        if (xmlType.equalsIgnoreCase(DELETE)) {
            return SetupTaskOperationType.DELETE;
        }
        return null;
    }


}
