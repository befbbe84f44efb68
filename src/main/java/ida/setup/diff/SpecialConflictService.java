/*
 * Adjusts a list of configuration file changes before merging, by flagging files whose conflicts
 * resolve in favour of the new version and by presetting choices on single properties.
 * markIgnoredConflicts runs the steps in order. A conflicted version.info enables take-new for
 * itself and for known-language translations, and sets foreign-language ones to no update. XSD
 * files always take new, keys unknown to the property group definitions take the new value, and
 * then selected keys keep their own value. Changes are found by file name with findAny, so only
 * one change per name is handled.
 */
package ida.setup.diff;

import ida.config.database.DatabaseConfigDefinition;
import ida.config.filepaths.FileConfigDefinition;
import ida.config.general.VariousConfigDefinition;
import ida.config.measurement.MeasurementConfigDefinition;
import ida.config.print.PrintConfigDefinition;
import ida.config.view.ViewConfigDefinition;
import ida.properties.AbstractPropertyGroupDefinition;
import ida.setup.IdaSetup;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class SpecialConflictService {
	
	/**
	 * Maps each standard properties file name to the definition whose key map lists the keys that
	 * file may hold.
	 */
	private static final Map<String, AbstractPropertyGroupDefinition> KEYS_IN_STD = new HashMap<>();

	static {
		KEYS_IN_STD.put("view.properties", ViewConfigDefinition.getInstance());
		KEYS_IN_STD.put("general.properties", VariousConfigDefinition.getInstance());
		KEYS_IN_STD.put("database.properties", DatabaseConfigDefinition.getInstance());
		KEYS_IN_STD.put("filePaths.properties", FileConfigDefinition.getInstance());
		KEYS_IN_STD.put("measurement.properties", MeasurementConfigDefinition.getInstance());
		KEYS_IN_STD.put("print.properties", PrintConfigDefinition.getInstance());
	}

	void markIgnoredConflicts(List<FileChange> stdConfigChanges) {
		Optional<FileChange> versionConfigFileChangeOpt = stdConfigChanges.stream()
				.filter(change -> "version.info".equals(change.getFile().getName())).findAny();
		// Translation files are only touched when version.info itself is conflicted.
		boolean versionConflict = false;
		if (versionConfigFileChangeOpt.isPresent()) {
			FileChange versionConfigFileChange = versionConfigFileChangeOpt.get();
			if (versionConfigFileChange.isConflicted()) {
				versionConflict = true;
				versionConfigFileChange.setIgnoreConflictsTakeNew(true);
			}
		}

		if (versionConflict) {
			Set<String> knownLanguages = getKnownLanguages();
			List<FileChange> trChanges = stdConfigChanges.stream()
					.filter(this::isTranslationChange)
					.collect(Collectors.toList());
			List<FileChange> foreignLanguage = trChanges.stream()
					.filter(fc -> isForeignLanguage(fc,knownLanguages))
					.collect(Collectors.toList());
			// After removeAll, only known-language translations remain, including
			// categories.properties and names without an underscore.
			trChanges.removeAll(foreignLanguage);
			trChanges.forEach(c -> c.setIgnoreConflictsTakeNew(true));
			foreignLanguage.forEach(fc -> fc.setUpdateOperation(UpdateOperationEnum.NONE));
		}
		stdConfigChanges.stream().filter(this::isXSDChange).forEach(c -> c.setIgnoreConflictsTakeNew(true));

		for (String stdConfigFileName : KEYS_IN_STD.keySet()) {
			Optional<FileChange> propertiesOpt = stdConfigChanges.stream()
					.filter(change -> stdConfigFileName.equals(change.getFile().getName())).findAny();
			if (propertiesOpt.isPresent()) {
				FileChange change = propertiesOpt.get();
				removeUnknownKeys(change, KEYS_IN_STD.get(stdConfigFileName));
			}
		}
		// This runs after removeUnknownKeys: a key already preset to NEW_VALUE no longer counts as
		// a conflict, so it is not overwritten here.
		setPredefinedOvertakeValue(stdConfigChanges, "general.properties", "NEW_OBJECT_PREFIX",
				OvertakeValueEnum.OWN_VALUE);
		setPredefinedOvertakeValue(stdConfigChanges, "export.properties", "*", OvertakeValueEnum.OWN_VALUE);
	}

	private Set<String> getKnownLanguages() {
		File configDir = IdaSetup.getInstance().getSetupResourcePaths().getNewStandardConfigDir();
		File langDir = new File(configDir,"languageResources");
		if (langDir.exists()) {
			// Only three-letter subdirectory names count as languages; an existing but empty
			// folder gives an empty set, which makes every underscore-prefixed translation
			// foreign.
			File[] childFiles = langDir.listFiles(f -> f.isDirectory() && f.getName().length() == 3);
			if (childFiles != null) {
				return Arrays.stream(childFiles).map(File::getName).collect(Collectors.toSet());
			} 
		}
		// Fallback when the folder is missing or cannot be listed.
		return Set.of("deu","eng");
	}

	private void setPredefinedOvertakeValue(List<FileChange> changes, String fileName, String key,
			OvertakeValueEnum predefined) {
		Optional<FileChange> propertiesOpt = changes.stream()
				.filter(change -> fileName.equals(change.getFile().getName())).findAny();
		if (propertiesOpt.isPresent()) {
			FileChange change = propertiesOpt.get();
			if (change.getPropertyDiffs()!=null) {
				// "*" presets every conflicting diff of the file; a named key is preset only if it
				// is present and conflicting, so agreeing values stay untouched.
				if (key.equals("*")) {
					change.getPropertyDiffs().stream()
						.filter(PropertyDiff::isConflict)
						.forEach(pd -> pd.setPredefinedOvertakeValue(predefined));
				} else {
					PropertyDiff diff = change.getPropertyDiff(key);
					if (diff != null && diff.isConflict()) {
						diff.setPredefinedOvertakeValue(predefined);
					}
				}
			}
		}
	}

	private void removeUnknownKeys(FileChange change,
			AbstractPropertyGroupDefinition abstractPropertyGroupDefinition) {
		Set<String> existingKeys = abstractPropertyGroupDefinition.getPropertyKeyMap().keySet();
		List<PropertyDiff> propertyDiffs = change.getPropertyDiffs();
		if (propertyDiffs != null) {
			for (PropertyDiff diff : propertyDiffs) {
				// Only keys that have an own value but are missing from the definition are forced
				// to NEW_VALUE, whether they conflict or not.
				if (diff.getOwnValue() != null && !existingKeys.contains(diff.getKey())) {
					diff.setPredefinedOvertakeValue(OvertakeValueEnum.NEW_VALUE);
				}
			}
		}
	}

	private boolean isXSDChange(FileChange change) {
		// The suffix check ignores case, so "a.XSD" also matches.
		return change.getFile().getName().toLowerCase().endsWith(".xsd");
	}

	private boolean isTranslationChange(FileChange change) {
		String fn = change.getFile().getName();
		if (fn.equals("categories.properties"))
			return true;
		return fn.endsWith(".tr");
	}
	
	private boolean isForeignLanguage(FileChange change, Set<String> knownLanguages) {
		String fn = change.getFile().getName();
		// Example: "fra_menu.tr" yields the prefix "fra", which is foreign unless listed; a name
		// without an underscore is never foreign.
		int endIndex = fn.indexOf('_');
		if (endIndex == -1)
			return false;
		String lang = fn.substring(0, endIndex);
		return !knownLanguages.contains(lang);
	} 
}
