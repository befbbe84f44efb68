/*
 * Compares an old and a new directory tree file by file and records each difference as a
 * FileChange, optionally tagged with the user's own edits from a nested comparison. analyseChanges
 * first analyses that nested comparison, then pairs old and new files by identical relative path,
 * then by matching name, then by equal extension and size. Old files still unpaired become deletes
 * and new files still unpaired become additions. Properties and .tr files are compared key by key,
 * XML files also as documents, and all others by length and bytes. The results stay in changes for
 * initUpdateOperations and groupChanges.
 */
package ida.setup.diff;

import ida.base.io.PropertyIO;
import ida.setup.update.FileChangeTargetResolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class DirectoryCompare {
	private static final Logger log = Logger.getLogger(DirectoryCompare.class);
	final private File newDir;
	final private File oldDir;
	/**
	 * Absolute path plus a trailing separator, so that stripping it from a file's absolute path
	 * leaves a relative path with no leading separator; null when the directory is null.
	 */
	private String newDirBaseName;
	private String oldDirBaseName;
	private List<FileChange> changes = new ArrayList<>(5);
	/**
	 * Keyed by each user change's old file; user additions have no old file and are handled apart.
	 */
	private Map<File, FileChange> userChangesMap; // filled in analyseChanges
	final private DirectoryCompare userDirectoryCompare;
	private final Set<String> excludes;

	/**
	 * These are lazy caches. compareDirs removes paired files from a copy of the new list, so a
	 * repeated analysis starts again from all new files.
	 */
	private transient List<File> newFiles = null;
	private transient List<File> oldFiles = null;
	/**
	 * For these endings, files of equal length count as unchanged without reading their bytes.
	 */
	private static final Set<String> fileEndingsWithoutContentCompare = new HashSet<>(List.of("jar", "dll", "exe", "lib", "dat", "md", "security"));

	static {
		fileEndingsWithoutContentCompare.addAll(FileChangeConsolidator.IMAGE_EXTENSIONS);
	}

	public DirectoryCompare(File oldDir, File newDir) {
		this(oldDir, newDir, null, null);
	}

	public DirectoryCompare(File oldDir, File newDir, DirectoryCompare userChanges, Set<String> excludes) {
		this.newDir = newDir;
		this.oldDir = oldDir;
		this.excludes = excludes;
		this.userDirectoryCompare = userChanges;
		if (newDir != null) {
			newDirBaseName = newDir.getAbsolutePath() + File.separatorChar;
		}
		if (oldDir != null) {
			oldDirBaseName = oldDir.getAbsolutePath() + File.separatorChar;
		}
	}

	public void analyseChanges() {
		List<FileChange> userAdds = new ArrayList<>(2);
		// Rebuilt on every run so user changes from an earlier analysis are not reused.
		userChangesMap = new HashMap<>();
		if (userDirectoryCompare != null) {
			userDirectoryCompare.analyseChanges();
			for (FileChange uc : userDirectoryCompare.getChanges()) {
				if (uc.getOldFile() != null) {
					userChangesMap.put(uc.getOldFile(), uc);
				} else {
					userAdds.add(uc);
				}
			}
		}
		log.info("analysing changes from '" + oldDirBaseName + "' to '" + newDirBaseName + "'");
		compareDirs();
		log.info("found " + changes.size() + " changes from '" + oldDirBaseName + "' to '" + newDirBaseName + "'");
		if (!userAdds.isEmpty()) {
			log.info("adding " + userAdds.size() + " user changes");
			// Runs after compareDirs because user additions are matched against the changes it
			// produced.
			addUserAdditions(userAdds);
		}
		combinePropertyDiffs();
	}

	private void compareDirs() {
		// Reset so that a repeated analysis does not add to the earlier results.
		changes = new ArrayList<>(5);
		List<File> oldFiles = getAllOldFiles();
		// A copy is used, because pairing removes entries from it and the cached list must stay
		// complete.
		List<File> newFiles = getAllNewFiles() != null ? new ArrayList<>(getAllNewFiles()) : null;
		Map<String, File> potentialDeletes = new HashMap<>();
		// compare all old files with new files; if a new file exists, a FileChange is added,
		// otherwise the old file is collected as potential delete
		if (oldFiles != null && !oldFiles.isEmpty()) {
			long before = System.currentTimeMillis();
			compareOldAgainstNew(oldFiles, newFiles, potentialDeletes);
			log.info(String.format("Compared old against new files in %dms", System.currentTimeMillis() - before));
		}
		// check if a remaining new file has the same name as a potentially deleted file, then it is a move
		if (newFiles != null && !newFiles.isEmpty()) {
			searchForMoveWithSameFilename(newFiles, potentialDeletes);
		}
		// Old files left unpaired are resolved here as moves or deletes; every new file still
		// listed afterwards is recorded as an addition.
		checkPotentialDeletes(newFiles, potentialDeletes);
		if (newFiles == null || newFiles.isEmpty()) {
			return;
		}
		for (File newFile : newFiles) {
			addChange(null, newFile);
		}
	}

	public void initUpdateOperations() {
		for (FileChange fc : changes) {
			fc.initUpdateOperations();
		}
	}

	private void combinePropertyDiffs() {
		for (FileChange fc : changes) {
			fc.combinePropertyDiffs();
		}
	}

	private void addUserAdditions(List<FileChange> userAdds) {
		// A user addition is skipped when some change already has it as its own file. Otherwise it
		// is attached to each standard addition with the same name whose resolved target equals
		// the user's file. If none match, a placeholder change with no old or new file carries it,
		// with both directions set to NONE.
		nextAdd: for (FileChange userAdd : userAdds) {
			File newUserFile = userAdd.getNewFile();
			for (FileChange fc : changes) {
				if (fc.getOwnFile() != null && fc.getOwnFile().equals(newUserFile)) {
					// already added
					continue nextAdd;
				}
			}
			boolean resolved = false;
			String fileName = userAdd.getFile().getName();
			for (FileChange stdChange : changes) {
				if (stdChange.isAdd() && fileName.equals(stdChange.getFile().getName())) {
					File target = FileChangeTargetResolver.getTargetFile(stdChange);
					if (Objects.equals(target, userAdd.getNewFile())) {
						resolved = true;
						stdChange.setUserChange(userAdd);
					}
				}
			}
			if (!resolved) {
				FileChange stdFc = new FileChange(null, null);
				stdFc.setUserChange(userAdd);
				stdFc.setChangeNewToOwn(ChangeType.NONE);
				stdFc.setChangeOldToNew(ChangeType.NONE);
				changes.add(stdFc);
			}
		}
	}

	public List<File> getAllOldFiles() {
		// When getAllFiles returns null because the old dir is not a directory, nothing is cached
		// and later calls list again.
		if (oldFiles == null && oldDir != null) {
			long start = System.currentTimeMillis();
			oldFiles = getAllFiles(oldDir, excludes);
			if (oldFiles != null) {
				log.info("Found " + oldFiles.size() + " files in old directory " + oldDir + " in " + (System.currentTimeMillis() - start)
				        + "ms");
			}
		}
		return oldFiles;
	}

	public List<File> getAllNewFiles() {
		// A new dir that is not a directory yields an empty list that is not cached; null is
		// returned only when newDir itself is null.
		if (newFiles == null && newDir != null) {
			long start = System.currentTimeMillis();
			newFiles = getAllFiles(newDir, excludes);
			if (newFiles == null) {
				return Collections.emptyList();
			}
			log.info("Found " + newFiles.size() + " files in new directory " + newDir + " in " + (System.currentTimeMillis() - start) + "ms");
		}
		return newFiles;
	}

	/**
	 * the main method to check the difference between old and newFiles. The newFiles list is modified and not read-only!
	 */
	private void compareOldAgainstNew(List<File> oldFiles, List<File> newFiles, Map<String, File> potentialDelete) {
		if (oldDirBaseName == null) {
			return;
		}
		for (File oldFile : oldFiles) {
			// Example: base C:\old\ and file C:\old\conf\x.xml give conf\x.xml, which is looked up
			// as C:\new\conf\x.xml.
			String relPath = getRelPath(oldFile, oldDirBaseName);
			// check if the corresponding newFile exist
			File newFile = new File(newDirBaseName + relPath);
			if (newFile.exists()) {
				// we have a corresponding newFile
				if (!newFiles.remove(newFile)) {
					log.warn("added file change without move, but newFile not found in list:" + newFile.getAbsolutePath());
				}
				addChange(oldFile, newFile);
			} else {
				// found no new file for the old, but this could mean it was deleted or moved
				potentialDelete.put(relPath, oldFile);
			}
		}
	}

	/**
	 * Names are compared lower-cased, and newWithSameName always contains the file itself. A name
	 * that is unique among both the remaining new files and the potential deletes is paired as a
	 * move. For database.properties with two new candidates and one old file, the candidate whose
	 * path contains firebird is chosen. Any other counts stay unpaired. Each pair removes its
	 * delete entry, so a later file with that name no longer finds it.
	 */
	private void searchForMoveWithSameFilename(List<File> newFiles, Map<String, File> potentialDelete) {
		List<File> remove = new ArrayList<>();
		for (File newFile : newFiles) {
			String fn = newFile.getName().toLowerCase();
			List<File> newWithSameName = newFiles.stream().filter(nf -> nf.getName().toLowerCase().equals(fn)).collect(Collectors.toList());
			if (!newWithSameName.isEmpty()) {
				List<Map.Entry<String, File>> deleteEntries = potentialDelete.entrySet().stream()
				        .filter(e -> e.getValue().getName().toLowerCase().equals(fn)).collect(Collectors.toList());
				if (!deleteEntries.isEmpty()) {
					if (newWithSameName.size() == 1 && deleteEntries.size() == 1) {
						Map.Entry<String, File> entry = deleteEntries.get(0);
						potentialDelete.remove(entry.getKey());
						remove.add(newFile);
						addChange(entry.getValue(), newFile);
					} else if (newWithSameName.size() == 2 && deleteEntries.size() == 1) {
						if (fn.equals("database.properties")) {
							Optional<File> newFirebirdProperties = newWithSameName.stream()
									.filter(nf -> nf.getAbsolutePath().toLowerCase(Locale.ROOT).contains("firebird")).findAny();
							if (newFirebirdProperties.isPresent()) {
								Map.Entry<String, File> entry = deleteEntries.get(0);
								potentialDelete.remove(entry.getKey());
								remove.add(newFirebirdProperties.get());
								addChange(entry.getValue(), newFirebirdProperties.get());
							}
						}
					}
				}
			}
		}
		// Removal waits until after the loop, because changing the list while iterating it would
		// throw ConcurrentModificationException.
		newFiles.removeAll(remove);
	}

	/**
	 * Example: an unpaired old foo.xml of 1200 bytes and a remaining new bar.xml of 1200 bytes are
	 * paired as a move. Each chosen new file is removed, so it serves as destination only once. An
	 * old file with no such match is recorded as deleted.
	 */
	private void checkPotentialDeletes(List<File> newFiles, Map<String, File> potentialDelete) {
		for (File potentialDeletedFile : potentialDelete.values()) {
			String extOfDeleted = FileChangeDescriptor.getExtension(potentialDeletedFile);
			// check if the deleted file has the same extension as a new file and has same size,
			// then assume it is moved
			Optional<File> moveDestOpt = newFiles.stream().filter(newFile -> {
				String extOfNew = FileChangeDescriptor.getExtension(newFile);
				return Objects.equals(extOfDeleted, extOfNew) && newFile.length() == potentialDeletedFile.length();
			}).findAny();
			if (moveDestOpt.isPresent()) {
				// consider the file as moved
				File moveDestination = moveDestOpt.get();
				if (!newFiles.remove(moveDestination)) {
					log.warn("detected move from '' to '', but newFile not found in list:" + moveDestination.getAbsolutePath());
				}
				addChange(potentialDeletedFile, moveDestination);
			} else {
				addChange(potentialDeletedFile, null);
			}
		}
	}

	private String getRelPath(File file, String dirBaseName) {
		return file.getAbsolutePath().substring(dirBaseName.length());
	}

	/**
	 * compareFile returns null when nothing needs recording.
	 */
	private void addChange(File o, File n) {
		FileChange change = compareFile(o, n, newDirBaseName, oldDirBaseName);
		if (change != null) {
			setChangeNewToOwnFlags(change);
			changes.add(change);
		}
	}

	/**
	 * The new-to-own comparison runs only when both files exist; otherwise, or if no type was set,
	 * NONE is stored.
	 */
	private void setChangeNewToOwnFlags(FileChange change) {
		File newFile = change.getNewFile();
		File ownFile = change.getOwnFile();
		if (newFile != null && ownFile != null && newFile.exists() && ownFile.exists()) {
			String ext = FileChangeDescriptor.getExtension(change.getFile());
			if (ext != null && (ext.equals("properties") || ext.equals("tr"))) {
				List<PropertyDiff> diffs = comparePropContent(newFile, ownFile);
				change.setChangeNewToOwn(diffs.isEmpty() ? ChangeType.NONE : ChangeType.CONTENT);
			} else {
				change.setChangeNewToOwn(analyseChanges(newFile, ownFile, ext));
			}
		}
		if (change.getChangeNewToOwn() == null) {
			change.setChangeNewToOwn(ChangeType.NONE);
		}
	}

	/**
	 * Attaches the user change registered for the old file and classifies the old-to-new change. A
	 * pair with NONE that has no user change and is not reported as moved is dropped by returning
	 * null. One-sided changes are kept with NONE, and null is returned only when both files are
	 * null.
	 */
	private FileChange compareFile(File oldFile, File newFile, String nd, String od) {
		FileChange fc = new FileChange(oldFile, newFile);
		fc.setBaseNewDir(nd);
		fc.setBaseOldDir(od);
		if (oldFile != null) {
			FileChange userChange = userChangesMap.get(oldFile);
			if (userChange != null) {
				fc.setUserChange(userChange);
			}
		}
		if (oldFile != null && newFile != null) {
			String ext = fc.getDescriptor().getExtension();
			if (ext != null && (ext.equals("properties") || ext.equals("tr"))) {
				List<PropertyDiff> diffs = comparePropContent(oldFile, newFile);
				diffs.forEach(d -> d.setFileChange(fc));
				fc.setPropertyDiffs(diffs);
				fc.setChangeOldToNew(!diffs.isEmpty() ? ChangeType.CONTENT : ChangeType.NONE);
			} else {
				fc.setChangeOldToNew(analyseChanges(oldFile, newFile, ext));
			}
			// check if nothing relevant changed, then do not add the change
			if (!fc.isMoved() && fc.getUserChange() == null && fc.getChangeOldToNew() == ChangeType.NONE) {
				return null;
			}
			return fc;
		}
		if (oldFile == null && newFile == null) {
			return null;
		}
		fc.setChangeOldToNew(ChangeType.NONE);
		return fc;
	}

	/**
	 * For XML files whose bytes differ, two non-empty files that XMLDiffAnalyser finds equal in
	 * content count as FORMAT. Identical bytes or a read error fall through to the generic check.
	 * That check returns CONTENT for different lengths, NONE for listed endings or a file named
	 * modules, and otherwise lets the bytes decide. An IOException there counts as CONTENT.
	 */
	private static ChangeType analyseChanges(File oldFile, File newFile, String ext) {
		if (ext != null && FileChangeDescriptor.XML_EXTENSIONS.contains(ext)) {
			// XML-Diff
			try {
				boolean somethingChanged = !FileUtils.contentEquals(oldFile, newFile);
				if (somethingChanged) {
					// pruefen, ob es sich um eine Format-Aenderung handelt
					if (oldFile.length() > 0 && newFile.length() > 0 && XMLDiffAnalyser.isXMLEqualContentWise(oldFile, newFile)) {
						return ChangeType.FORMAT;
					} else {
						return ChangeType.CONTENT;
					}
				}
			} catch (Exception e) {
				// evtl ist das XML kaputt oder so. Weiter versuchen mit Pruefsumme
				log.warn("cannot read xml document to check if content was changed. Will evaluate based on checksum", e);
			}
		}

		try {
			if (oldFile.length() != newFile.length()) {
				return ChangeType.CONTENT;
			}
			if (fileEndingsWithoutContentCompare.contains(ext) || oldFile.getName().equals("modules")) {
				return ChangeType.NONE;
			}
			// compare based on bytes
			if (!FileUtils.contentEquals(oldFile, newFile)) {
				return ChangeType.CONTENT;
			}
		} catch (IOException e) {
			log.error("cannot compare files '" + oldFile.getAbsolutePath() + "' and '" + newFile.getAbsolutePath() + "'", e);
			// just probably content changed
			return ChangeType.CONTENT;
		}

		return ChangeType.NONE;
	}

	/**
	 * Old keys are removed from newProps as they are visited, so the second loop sees only keys
	 * new to the new file. Example: old {a=1, b=2} and new {a=1, c=3} give diffs b 2→null and c
	 * null→3. If either file reads as null, the result is empty.
	 */
	private static List<PropertyDiff> comparePropContent(File oldFile, File newFile) {
		List<PropertyDiff> list = new ArrayList<>();
		Properties oldProps = new PropertyIO().readPropertyFile(oldFile);
		Properties newProps = new PropertyIO().readPropertyFile(newFile);
		if (oldProps != null && newProps != null) {
			for (Object key : oldProps.keySet()) {
				Object oldObj = oldProps.get(key);
				Object newObj = newProps.remove(key);
				if (!Objects.equals(oldObj, newObj)) {
					list.add(new PropertyDiff(key, oldObj, newObj));
				}
			}
			if (!newProps.isEmpty()) {
				// add other properties of new file
				for (Object key : newProps.keySet()) {
					Object oldObj = oldProps.get(key);
					Object newObj = newProps.get(key);
					if (!Objects.equals(oldObj, newObj)) {
						list.add(new PropertyDiff(key, oldObj, newObj));
					}
				}
			}
		}
		return list;
	}

	/**
	 * Returns null for a non-directory and an empty list if listing fails. An excluded folder is
	 * skipped with all its content, at any depth.
	 */
	private List<File> getAllFiles(File dir, Set<String> excludes) {
		if (!dir.isDirectory()) {
			return null;
		}
		File[] childs = dir.listFiles();
		if (childs == null) {
			return Collections.emptyList();
		}

		if (excludes == null) {
			excludes = Collections.emptySet();
		}
		List<Pattern> excludeRegexList = excludes.stream().map(Pattern::compile).collect(Collectors.toList());
		List<File> list = new ArrayList<>(childs.length);
		for (File child : childs) {
			if (excludeRegexList.stream().anyMatch(p -> p.matcher(child.getName()).matches())) {
				continue;
			}
			if (child.isDirectory()) {
				List<File> allFiles = getAllFiles(child, excludes);
				if (allFiles != null) {
					list.addAll(allFiles);
				}
			} else if (child.isFile()) {
				// Entries are absolute paths, which the base-name stripping in getRelPath and
				// findOwnFile depends on.
				list.add(new File(child.getAbsolutePath()));
			}
		}
		return list;
	}

	// Getters:

	public List<FileChange> getChanges() {
		return changes;
	}

	/**
	 * Groups the current changes, so it reflects the last analyseChanges run.
	 */
	public Collection<? extends FileChange> groupChanges() {
		return FileChangeConsolidator.groupChanges(getChanges());
	}

	public DirectoryCompare getUserDirectoryCompare() {
		return userDirectoryCompare;
	}

}
