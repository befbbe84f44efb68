package ida.setup;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Parses the user provided startup parameters (commandline / startUp.bat)
 */
public class SetupArguments {
    private static final Logger log = Logger.getLogger(SetupArguments.class);

    /**
     * the name of the argument identifying the full path where the setup resources reside
     */
    public static final String ARG_SETUP_RESOURCE_FOLDER = "resourceFolder";

    /**
     * name of the argument to identify the full path of the IDA Installation
     */
    public static final String ARG_IDA_FOLDER_APPLICATION = "appFolder";

    /**
     * name of argument to identify the full path of the folder where the config data is stored.
     */
    public static final String ARG_IDA_FOLDER_CONFIG = "userConfigFolder";

    /**
     * Filename for the ResourceCollector output
     */
    public static final String ARG_RESOURCE_COLLECTOR_OUTPUT = "output";

    /**
     * name of the option to run without graphical user interface
     */
    public static final String OPTION_NO_GUI = "no_gui";

    /**
     * name of the option to skip resource checks
     */
    public static final String OPTION_NO_RESOURCE_CHECK = "noResourceCheck";

    private final Map<String, String> argsMap = new HashMap<>();

    private static SetupArguments instance;

    /**
     * Lazily created single instance shared by all callers.
     */
    public static SetupArguments getInstance() {
        if (instance == null) {
            instance = new SetupArguments();
        }
        return instance;
    }

    public void eval(String[] args) {
        eval(args, true);
    }

    /**
     * Accepts "-name" as an option with a null value, or "-name=value". Only the first '=' splits,
     * so the value may contain '='. A repeated name keeps the last value. Empty args return before
     * clearing, so earlier values survive even with clear=true. An empty string element throws
     * StringIndexOutOfBoundsException.
     */
    public void eval(String[] args, boolean clear) {
        if (args.length == 0) {
            log.debug("no arguments given");
            return;
        }
        if (clear) {
            argsMap.clear();
        }

        // collect arguments or options
        // both start with a minus sign; an argument additionally carries a value after an equal sign
        String argName;
        String val;
        for (String s : args) {
            char first = s.charAt(0);
            if (first != '-') {
                // if string does not start with '-' ignore argument!
                log.warn("unknown argument '" + s + "'");
            } else {
                int equalIdx = s.indexOf('=');
                val = null;
                if (equalIdx == -1) { // only option given
                    argName = s.substring(1);
                } else {
                    argName = s.substring(1, equalIdx);
                    val = s.substring(equalIdx + 1);
                }
                argsMap.put(argName, val);
                File mustExist = null;
                // Missing folders are only warned about. The value is already stored.
                if (val != null && (argName.equals(ARG_IDA_FOLDER_APPLICATION) || argName.equals(ARG_IDA_FOLDER_CONFIG) || argName.equals(ARG_SETUP_RESOURCE_FOLDER))) {
                    mustExist = new File(val);
                }
                if (val != null) {
                    log.debug("detected argument: " + argName + "=" + val);
                } else {
                    log.debug("detected option '" + argName + "'");
                }
                if (mustExist != null && !mustExist.exists()) {
                    log.warn("file/folder " + mustExist.getAbsolutePath() + " given in argument '" + argName + "' does not exist");
                }
            }
        }
    }

    public String getArgument(String argName) {
        return argsMap.get(argName);
    }

    /**
     * Also true for arguments that carry a value.
     */
    public boolean hasOption(String argName) {
        return argsMap.containsKey(argName);
    }

    private SetupArguments() {
    }
}
