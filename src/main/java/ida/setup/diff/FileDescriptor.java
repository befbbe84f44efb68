/*
 * Maps a single file to a translated text naming what kind of file it is, using only its name and
 * extension. The checks run in a fixed order and the first match wins: exact names of known
 * definition and settings files come before broader suffix and extension tests, so for example a
 * specific .xml file is not labelled as generic settings. A null file yields an empty string, an
 * unrecognised file yields null. The extension comes from FileChangeDescriptor.getExtension and is
 * therefore lower-cased, while name checks are partly case-sensitive and partly not.
 */
package ida.setup.diff;

import ida.base.config.database.DatabaseConfigTranslationKeys;
import ida.base.config.general.VariousConfigTranslationKeys;
import ida.base.config.measurement.MeasurementConfigTranslationKeys;
import ida.base.config.print.PrintConfigTranslationKeys;
import ida.base.config.view.ViewConfigTranslationKeys;
import ida.base.gui.tools.importexport.ExportConfigTranslationKeys;

import java.io.File;
import java.util.Locale;

import tf.base.LanguageResources;
import tf.base.Trans;

public class FileDescriptor {

	private static final Trans PROPERTIES = new Trans("PROPERTIES", "Einstellungen");

	private static final Trans PROPERTIES_X = new Trans("PROPERTIES_X", "Einstellungen: %s");

	private static final Trans IMAGE = new Trans("IMAGE", "Bild");

	private static final Trans GENERAL_DEFINITION = new Trans("GENERAL_DEFINITION", "%s-Definition");

	private static final Trans PROTOCOL_DEFINITION = new Trans("PROTOCOL_DEFINITION", "Definition eines Vermessungsprotokolls");

	private static final Trans PERSON = new Trans("PERSON", "Personen");

	private static final Trans INSTRUMENT = new Trans("INSTRUMENT", "Instrument");

	private static final Trans LANGUAGE_RESOURCES = new Trans("LANGUAGE_RESOURCES", "Sprachpaket %s");

	private static final Trans LANGUAGE_CATEGORIES = new Trans("LANGUAGE_CATEGORIES", "Sprachressourcen - Kategorien");

	private static final Trans INSTRUMENT_TYPES = new Trans("INSTRUMENT_TYPES", "Instrumenttypen");

	private static final Trans MEASUREMENT_OBJECTS = new Trans("MEASUREMENT_OBJECTS", "Messobjekt/Wölbung");

	private static final Trans APP_STATE = new Trans("APP_STATE", "Fenster-Status");

	private static final Trans JAVA_LIBRARY = new Trans("JAVA_LIBRARY", "Java-Bibliothek");

	private static final Trans ICONS_LIB = new Trans("ICONS_LIB", "Icon-Paket");

	private static final Trans NATIVE_LIBRARY_MAC = new Trans("NATIVE_LIBRARY_MAC", "native Bibliothek MacOSX");

	private static final Trans NATIVE_LIBRARY_UNIX = new Trans("NATIVE_LIBRARY_UNIX", "native Bibliothek Linux");

	private static final Trans NATIVE_LIBRARY_WIN = new Trans("NATIVE_LIBRARY_WIN", "native Bibliothek Windows");

	private static final Trans TEXT_FILE = new Trans("TEXT_FILE", "Textdatei");

	private static final Trans SVG_FILE = new Trans("SVG_FILE", "Vektorgrafiken für Ansichtsmodul (technische Zeichnungen)");

	private static final Trans ICC_FILE = new Trans("ICC_FILE", "Farbraum-Datensatz zum Einlesen von Bilddaten");

	private static final Trans CSV_FILE = new Trans("CSV_FILE", "Datensätze von Messkurven etc.");

	private static final Trans ICO_FILE = new Trans("ICO_FILE", "Icon-Datei");

	private static final Trans SQL_FILE = new Trans("SQL_FILE", "Datenbankabfrage-Statement für speziellen Datenbanktyp");

	private static final Trans XSD_FILE = new Trans("XSD_FILE", "XML-Schema Definition für komplexe Konfigurationsdateien");

	private static final Trans LIBRARY_LICENSE_FILE = new Trans("LIBRARY_LICENSE_FILE", "Lizenzdatei o.Ä. für Programmbibliothek");

	private static final Trans SHELL_SCRIPT = new Trans("SHELL_SCRIPT", "Shell-Skript für Unix-Systeme");

	private static final Trans BATCH_SCRIPT = new Trans("BATCH_SCRIPT", "Batch-Skript für Windows");

	private static final Trans IDA_WIN_START_SCRIPT = new Trans("IDA_WIN_START_SCRIPT", "IDA Start-Skript für Windows");

	private static final Trans IDA_TRANS_WIN_START_SCRIPT = new Trans("IDA_TRANS_WIN_START_SCRIPT", "IDA-Übersetzer Start-Skript für Windows");

	private static final Trans IDA_UNIX_START_SCRIPT = new Trans("IDA_UNIX_START_SCRIPT", "IDA Start-Skript für Unix-Systeme");

	private static final Trans IDA_TRANS_UNIX_START_SCRIPT = new Trans("IDA_TRANS_UNIX_START_SCRIPT", "IDA-Übersetzer Start-Skript für Unix-Systeme");

	private static final Trans IDA_WIN_START_WRAPPER = new Trans("IDA_WIN_START_WRAPPER", "Start-Wrapper für IDA in Windows");

	private static final Trans IDA_TR_WIN_START_WRAPPER = new Trans("IDA_TR_WIN_START_WRAPPER", "Start-Wrapper für IDA-Übersetzer in Windows");

	private static final Trans VERSION_INFO_FILE = new Trans("VERSION_INFO_FILE", "Versions-Informationen");

	private static final Trans DATABASE_FILE = new Trans("DATABASE_FILE", "Datenbankdatei");

	private static final Trans WEBLINK = new Trans("WEBLINK", "Weblink");

	private static final Trans THEME = new Trans("THEME", "Look&Feel Theme (Farbschema für Oberfläche von IDA)");

	private static final Trans INI = new Trans("INI", "Standardargumente für Programmaufruf");

	/**
	 * Gibt eine sprechende Beschreibung der Datei anhand ihres Namens bzw. ihrer Erweiterung aus.
	 * Für {@code null} wird ein leerer Text, für unbekannte Dateien {@code null} geliefert.
	 */
	public static String getFileDescription(File f) {
		// Null and unknown files return different values, "" and null, so callers can tell a
		// missing file from an unrecognised one.
		if (f == null) {
			return "";
		}
		String ext = FileChangeDescriptor.getExtension(f);
		// Replacing a missing extension with "" lets the ext.equals tests below run without a null
		// check; they simply never match.
		if (ext == null) {
			ext = "";
		}
		String fn = f.getName();
		// These case-sensitive exact names must be tested before the generic xml branch;
		// "personDefinition.xml" gets the GENERAL_DEFINITION text with the person text as its
		// argument instead of the plain settings text.
		if (fn.equals("personDefinition.xml")) {
			return GENERAL_DEFINITION.getTranslation(PERSON.getTranslation());
		}
		if (fn.equals("instrumentDefinition.xml")) {
			return GENERAL_DEFINITION.getTranslation(INSTRUMENT.getTranslation());
		}
		if (fn.equals("instrumentTypes.xml")) {
			return GENERAL_DEFINITION.getTranslation(INSTRUMENT_TYPES.getTranslation());
		}
		if (fn.equals("measurementObjects.xml")) {
			return GENERAL_DEFINITION.getTranslation(MEASUREMENT_OBJECTS.getTranslation());
		}
		// Known settings files take their group title from the matching config translation key
		// class, filled into the PROPERTIES_X text.
		if (fn.equals("view.properties")) {
			return PROPERTIES_X.getTranslation(ViewConfigTranslationKeys.VIEW_GROUP.getTranslation());
		}
		if (fn.equals("general.properties")) {
			return PROPERTIES_X.getTranslation(VariousConfigTranslationKeys.VARIOUS_GROUP.getTranslation());
		}
		if (fn.equals("database.properties")) {
			return PROPERTIES_X.getTranslation(DatabaseConfigTranslationKeys.DATABASE_GROUP.getTranslation());
		}
		if (fn.equals("print.properties")) {
			return PROPERTIES_X.getTranslation(PrintConfigTranslationKeys.PRINT_GROUP.getTranslation());
		}
		if (fn.equals("measurement.properties")) {
			return PROPERTIES_X.getTranslation(MeasurementConfigTranslationKeys.ARCHING_MEASUREMENT_GROUP.getTranslation());
		}
		if (fn.equals("export.properties")) {
			return PROPERTIES_X.getTranslation(ExportConfigTranslationKeys.EXPORT_CONFIG_GROUP.getTranslation());
		}
		// The suffix check uses the unmodified name, so "A.PD.XML" misses here and falls through
		// to the generic settings branch via its lower-cased extension.
		if (fn.endsWith(".pd.xml")) {
			return PROTOCOL_DEFINITION.getTranslation();
		}
		if (fn.equals("categories.properties")) {
			return LANGUAGE_CATEGORIES.getTranslation();
		}
		if (fn.equals("appState.xml")) {
			return APP_STATE.getTranslation();
		}
		// Images are tested before the properties/xml branch using the image extension set of
		// FileChangeConsolidator; the extension is already lower-case, so "photo.JPG" is compared
		// as "jpg".
		if (FileChangeConsolidator.IMAGE_EXTENSIONS.contains(ext)) {
			return IMAGE.getTranslation();
		}
		// Any .properties or .xml file not matched by name above ends here, including
		// "categories.properties" only if it had not been caught earlier.
		if (ext.equals("properties") || ext.equals("xml")) {
			return PROPERTIES.getTranslation();
		}
		if (ext.equals("tr")) {
			// The file name is split by LanguageResources; the first part is a language shortcut
			// turned into a Locale whose display name, in the default locale, fills the
			// placeholder.
			String[] languageFileParts = LanguageResources.analyseLanguageFile(f.getName());
			if (languageFileParts == null) {
				// When the name cannot be analysed the placeholder is filled with an empty string
				// and trim removes the space left before it.
				return LANGUAGE_RESOURCES.getTranslation("").trim();
			}
			String langShortcut = languageFileParts[0];
			Locale language = LanguageResources.getLocaleFromShortcut(langShortcut);
			return LANGUAGE_RESOURCES.getTranslation(language.getDisplayName());
		}
		if (fn.equals("version.info")) {
			return VERSION_INFO_FILE.getTranslation();
		}
		// Both wrapper names are compared case-sensitively, unlike the script names below.
		if (fn.equals("IDA.exe")) {
			return IDA_WIN_START_WRAPPER.getTranslation();
		}
		if (fn.equals("IDATranslator.exe")) {
			return IDA_TR_WIN_START_WRAPPER.getTranslation();
		}
		// Specific start scripts are matched ignoring case and before the generic bat and sh
		// branches, so "IDA.BAT" is a start script rather than a plain batch script.
		if (fn.equalsIgnoreCase("idaTranslator.bat")) {
			return IDA_TRANS_WIN_START_SCRIPT.getTranslation();
		}
		if (fn.equalsIgnoreCase("ida.bat")) {
			return IDA_WIN_START_SCRIPT.getTranslation();
		}
		if (fn.equalsIgnoreCase("idaTranslator.sh")) {
			return IDA_TRANS_UNIX_START_SCRIPT.getTranslation();
		}
		if (fn.equalsIgnoreCase("IDA.sh")) {
			return IDA_UNIX_START_SCRIPT.getTranslation();
		}
		// Checked before the jar branch, otherwise the icon package would be described as a plain
		// Java library.
		if (fn.equalsIgnoreCase("icons.jar")) {
			return ICONS_LIB.getTranslation();
		}
		if (ext.equals("jar") || ext.equals("pom")) {
			return JAVA_LIBRARY.getTranslation();
		}
		if (ext.equals("bat")) {
			return BATCH_SCRIPT.getTranslation();
		}
		if (ext.equals("sh")) {
			return SHELL_SCRIPT.getTranslation();
		}
		if (ext.equals("jnilib")) {
			return NATIVE_LIBRARY_MAC.getTranslation();
		}
		if (ext.equals("so")) {
			return NATIVE_LIBRARY_UNIX.getTranslation();
		}
		// Four Windows-specific extensions share the native Windows library text.
		if (ext.equals("dll") || ext.equals("sys") || ext.equals("inf") || ext.equals("cat")) {
			return NATIVE_LIBRARY_WIN.getTranslation();
		}
		if (ext.equals("txt")) {
			return TEXT_FILE.getTranslation();
		}
		if (ext.equals("svg")) {
			return SVG_FILE.getTranslation();
		}
		if (ext.equals("icc")) {
			return ICC_FILE.getTranslation();
		}
		if (ext.equals("csv")) {
			return CSV_FILE.getTranslation();
		}
		if (ext.equals("ico")) {
			return ICO_FILE.getTranslation();
		}
		if (ext.equals("sql")) {
			return SQL_FILE.getTranslation();
		}
		if (ext.equals("xsd")) {
			return XSD_FILE.getTranslation();
		}
		// These names usually have no extension, so they can only be recognised by exact,
		// case-sensitive comparison.
		if (fn.equals("KEYS") || fn.equals("LICENSE") || fn.equals("NOTICE") || fn.equals("RELEASE_NOTES")) {
			return LIBRARY_LICENSE_FILE.getTranslation();
		}
		if (ext.equals("fdb") || ext.equals("sqlite")) {
			return DATABASE_FILE.getTranslation();
		}
		if (ext.equals("url")) {
			return WEBLINK.getTranslation();
		}
		if (ext.equals("theme")) {
			return THEME.getTranslation();
		}
		// Only this exact name is recognised; other .ini files reach the final null.
		if (fn.equals("IDA.l4j.ini")) {
			return INI.getTranslation();
		}
		return null;
	}

}
