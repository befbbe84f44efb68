package ida.setup;

/**
 * Setup Operation to be done
 */
public enum SetupOperation {
    /**
     * full update
     */
    FULL_UPDATE,

    /**
     * only a configuration update
     */
    CONFIG_UPDATE,

    /**
     * a first install to the installation path.
     */
    INSTALLATION,

    /**
     * deinstallation of IDA
     */
    DEINSTALLATION,

    /**
     * repairing the installation
     */
    REPAIR,

    /**
     * operation is not defined
     */
    UNKNOWN
}
