/*
 * Checks the update operation, the allowed operations and the conflict level that
 * FileChange.initUpdateOperations picks. Each case comes from a one-file directory compare of old,
 * new and own trees. Property files are judged key by key, other files as a whole. A FileChange
 * with children takes what its children have in common. The ignore-conflicts flag must be set
 * before initUpdateOperations runs.
 */
package ida.setup.diff;

import static ida.setup.diff.UpdateOperationEnum.AUTOMATIC_PROPERTY_SYNCHRONISATION;
import static ida.setup.diff.UpdateOperationEnum.FULL_UPDATE;
import static ida.setup.diff.UpdateOperationEnum.MANUAL_PROPERTY_SYNCHRONISATION;
import static ida.setup.diff.UpdateOperationEnum.NONE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update operation and conflict level that FileChange chooses for one file of the old and new
 * standard configs and the user's own copy, compared as the ChangeAnalyser compares them.
 */
@Timeout(30)
class FileChangeTest {

	@TempDir
	File dir;
	/**
	 * Counts the calls to change, so each case gets its own numbered subfolder of the temporary
	 * directory.
	 */
	private int run;

	/** The change of one file in its own old/new/own trees; own null means the user kept the old file. */
	private FileChange change(String name, String old, String neu, String own) throws IOException {
		File base = new File(dir, String.valueOf(run++));
		DirectoryCompareTest.put(base, "old/" + name, old);
		DirectoryCompareTest.put(base, "new/" + name, neu);
		// Passing own as null copies the old content into the own tree, so only the release
		// changed the file.
		DirectoryCompareTest.put(base, "own/" + name, own != null ? own : old);
		// Creates the own folder in case no own file was written into it, as when the file is
		// absent from both old and own.
		new File(base, "own").mkdirs();
		return DirectoryCompareTest.change(DirectoryCompareTest.compare(base, null), name);
	}

	/**
	 * Sets the operations and returns the same change, so cases fit on one line.
	 */
	private static FileChange init(FileChange fc) {
		fc.initUpdateOperations();
		return fc;
	}

	@Test
	void propertyFileOperationFollowsUserChangeAndConflicts() throws IOException {
		// Only the release changed k, so FULL_UPDATE is chosen, all four operations are allowed
		// and the conflict level is 0.
		FileChange onlyStd = init(change("a.properties", "k=1", "k=2", null));
		assertEquals(FULL_UPDATE, onlyStd.getUpdateOperation());
		assertArrayEquals(new UpdateOperationEnum[] {NONE, FULL_UPDATE, MANUAL_PROPERTY_SYNCHRONISATION, AUTOMATIC_PROPERTY_SYNCHRONISATION},
				onlyStd.getAllowedOperations());
		assertEquals(0, onlyStd.getConflictLevel());

		assertEquals(NONE, init(change("a.properties", "k=1", "k=1", "k=3")).getUpdateOperation());
		// A key the user added to a *.view.properties file is allowed to stay, so nothing needs to
		// be done.
		assertEquals(NONE, init(change("a.view.properties", "k=1", "k=1", "k=1\nu=2")).getUpdateOperation(), "free keys");
		assertEquals(AUTOMATIC_PROPERTY_SYNCHRONISATION, init(change("a.properties", "k=1", "k=1", "k=1\nu=2")).getUpdateOperation(),
				"a key the user added where no free keys are allowed is dropped");

		// The release changed k and the user changed j, so the changes touch different keys and
		// can merge automatically at conflict level 1.
		FileChange apart = init(change("a.properties", "k=1\nj=1", "k=2\nj=1", "k=1\nj=3"));
		assertEquals(AUTOMATIC_PROPERTY_SYNCHRONISATION, apart.getUpdateOperation());
		assertEquals(1, apart.getConflictLevel());

		// Both sides set k to different values (2 against 3). Only a manual merge can settle this,
		// at level 2.
		FileChange conflict = init(change("a.properties", "k=1", "k=2", "k=3"));
		assertEquals(MANUAL_PROPERTY_SYNCHRONISATION, conflict.getUpdateOperation());
		assertEquals(2, conflict.getConflictLevel());
		// The new file empties k and the own file lacks it. An empty value counts as missing, so
		// the two sides agree and the level stays at 1.
		assertEquals(1, init(change("a.properties", "k=1\nj=1", "k=\nj=1", "j=1")).getConflictLevel(), "empty equals missing");
	}

	@Test
	void ignoreConflictsFlagTakesNewButLeavesARemovedFile() throws IOException {
		FileChange conflict = change("a.properties", "k=1", "k=2", "k=3");
		// The flag is read by initUpdateOperations, so it takes effect only when it is set before
		// init. It turns the level-2 conflict into an automatic merge at level 0.
		conflict.setIgnoreConflictsTakeNew(true);
		assertEquals(AUTOMATIC_PROPERTY_SYNCHRONISATION, init(conflict).getUpdateOperation());
		assertEquals(0, conflict.getConflictLevel());

		// The release removed the file and the user edited it. That gives an automatic merge
		// without the flag, but NONE with it, so the user's file is left in place.
		assertEquals(AUTOMATIC_PROPERTY_SYNCHRONISATION, init(change("a.properties", "k=1", null, "k=3")).getUpdateOperation());
		FileChange removed = change("a.properties", "k=1", null, "k=3");
		removed.setIgnoreConflictsTakeNew(true);
		assertEquals(NONE, init(removed).getUpdateOperation());
	}

	@Test
	void otherFileOperationFollowsChangeKindAndUserChange() throws IOException {
		FileChange changed = init(change("a.txt", "x", "yy", null));
		assertEquals(FULL_UPDATE, changed.getUpdateOperation());
		// Files other than property files offer only NONE and FULL_UPDATE.
		assertArrayEquals(new UpdateOperationEnum[] {NONE, FULL_UPDATE}, changed.getAllowedOperations());
		// XML that differs only in layout counts as unchanged.
		assertEquals(NONE, init(change("a.xml", "<a><b/></a>", "<a>\n <b/>\n</a>", null)).getUpdateOperation(), "format only");
		assertEquals(FULL_UPDATE, init(change("a.txt", null, "x", null)).getUpdateOperation());
		assertEquals(FULL_UPDATE, init(change("a.txt", "x", null, null)).getUpdateOperation());
		assertEquals(NONE, init(change("a.txt", "x", "x", "yy")).getUpdateOperation(), "only the user changed it");
		assertEquals(NONE, init(change("a.txt", "x", null, "yy")).getUpdateOperation(), "removed, but the user changed it");

		// When both sides changed a non-property file, FULL_UPDATE is still chosen, but the
		// conflict level is 2.
		FileChange both = init(change("a.txt", "x", "yy", "zzz"));
		assertEquals(FULL_UPDATE, both.getUpdateOperation());
		assertEquals(2, both.getConflictLevel());
	}

	@Test
	void groupTakesTheCommonOperationAndOnlyOperationsAllChildrenAllow() throws IOException {
		// A FileChange from the no-argument constructor acts as a group. Its children are
		// initialised first because the group derives its values from theirs.
		FileChange group = new FileChange();
		group.getChildList().add(init(change("a.properties", "k=1", "k=2", null)));
		group.getChildList().add(init(change("a.txt", "x", "yy", null)));
		group.initUpdateOperations();
		assertEquals(FULL_UPDATE, group.getUpdateOperation());
		// The property child allows four operations and the text child two. The group offers only
		// the two that both allow.
		assertArrayEquals(new UpdateOperationEnum[] {NONE, FULL_UPDATE}, group.getAllowedOperations());

		group.getChildList().add(init(change("a.xml", "<a/>", "<a />", null)));
		group.initUpdateOperations();
		// The layout-only XML child has NONE while the others have FULL_UPDATE. With no common
		// operation, the group's operation is null.
		assertNull(group.getUpdateOperation());
	}
}
