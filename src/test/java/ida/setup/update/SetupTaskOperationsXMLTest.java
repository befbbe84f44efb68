/*
 * Writes an update record of versions and ordered copy and delete operations with
 * SetupTaskOperationsXMLWriter, then reads it back with SetupTaskOperationsXMLReader. It checks
 * that versions, order, types, targets and backup files survive the round trip, including a
 * missing backup.
 */
package ida.setup.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ida.setup.update.SetupTaskOperations.SetupTaskOperation;
import ida.setup.update.SetupTaskOperations.SetupTaskOperationType;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The record of an update is written by SetupTaskOperationsXMLWriter and read back by
 * SetupTaskOperationsXMLReader for a rollback.
 */
class SetupTaskOperationsXMLTest {

	@TempDir
	File dir;

	@Test
	void writtenRecordReadsBackInOrderWithTypesAndMissingBackup() {
		SetupTaskOperations ops = new SetupTaskOperations();
		ops.setFromVersion("1.5.3");
		ops.setToVersion("1.5.4");
		// A copy with no backup file, as for a file that did not exist before the update.
		ops.addCopy(new File(dir, "lib/new.jar"), null);
		ops.addDelete(new File(dir, "readme.txt"), new File(dir, "backup/IDA/readme.txt"));
		ops.addCopy(new File(dir, "config/general.properties"), new File(dir, "backup/config/general.properties"));
		File xml = new File(dir, "backup/" + SetupTask.UPDATE_DESCRIPTION_FILE_NAME);

		new SetupTaskOperationsXMLWriter().writeObject(ops, xml);
		SetupTaskOperations read = new SetupTaskOperationsXMLReader().readObject(xml);

		// Both version strings come back unchanged.
		assertEquals("1.5.3", read.getFromVersion());
		assertEquals("1.5.4", read.getToVersion());
		List<SetupTaskOperation> list = read.getOperations();
		assertEquals(3, list.size());
		assertEquals(SetupTaskOperationType.COPY, list.get(0).getType());
		// Paths come back as absolute files, so they are compared with getAbsoluteFile.
		assertEquals(new File(dir, "lib/new.jar").getAbsoluteFile(), list.get(0).getTarget());
		// The missing backup is read back as null.
		assertNull(list.get(0).getBackupFile());
		assertEquals(SetupTaskOperationType.DELETE, list.get(1).getType());
		assertEquals(new File(dir, "backup/IDA/readme.txt").getAbsoluteFile(), list.get(1).getBackupFile());
		assertEquals(SetupTaskOperationType.COPY, list.get(2).getType());
		assertEquals(new File(dir, "config/general.properties").getAbsoluteFile(), list.get(2).getTarget());
	}
}
