/*
 * Holds the journal of an update: the from and to version strings and an ordered list of file
 * operations. Each operation has a type, a target file and an optional backup file. Entries are
 * added through addCopy and addDelete. getOperations returns the live list, so a caller iterating
 * it sees later additions.
 */
package ida.setup.update;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SetupTaskOperations {

	private String fromVersion;
	private String toVersion;
	/**
	 * Keeps insertion order and allows duplicates, so the same target can appear several times.
	 */
	private final List<SetupTaskOperation> operations = new ArrayList<>();

	public void addDelete(File target, File backupFile) {
		operations.add(new SetupTaskOperation(SetupTaskOperationType.DELETE, target, backupFile));
	}

	public void addCopy(File target, File backupFile) {
		operations.add(new SetupTaskOperation(SetupTaskOperationType.COPY, target, backupFile));
	}

	public String getFromVersion() {
		return fromVersion;
	}

	public String getToVersion() {
		return toVersion;
	}

	public List<SetupTaskOperation> getOperations() {
		return operations;
	}

	public void setFromVersion(String fromVersion) {
		this.fromVersion = fromVersion;
	}

	public void setToVersion(String toVersion) {
		this.toVersion = toVersion;
	}

	public static class SetupTaskOperation {

		private final SetupTaskOperationType type;
		private final File target;
		/**
		 * For a COPY, a null backup marks the target as newly created, and a rollback then deletes
		 * it.
		 */
		private final File backupFile;

		public SetupTaskOperation(SetupTaskOperationType type, File target, File backupFile) {
			this.type = type;
			this.target = target;
			this.backupFile = backupFile;
		}

		public SetupTaskOperationType getType() {
			return type;
		}

		public File getTarget() {
			return target;
		}

		public File getBackupFile() {
			return backupFile;
		}

		@Override
		public String toString() {
			return "SetupTaskOperations.SetupTaskOperation(type=" + this.getType() + ", target=" + this.getTarget() + ", backupFile="
					+ this.getBackupFile() + ")";
		}
	}

	public enum SetupTaskOperationType {
		COPY, DELETE
	}
}
