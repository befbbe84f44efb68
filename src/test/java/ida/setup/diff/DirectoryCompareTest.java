/*
 * Builds small file trees in a temporary folder and runs DirectoryCompare on them to pin down its
 * rules. The compare helper runs an old/ to new/ comparison, linked to an old/ to own/ comparison
 * when own/ exists, and calls analyseChanges. The change helper looks a result up by file name and
 * fails if a name yields two changes. The tests cover several rules: content, add and remove
 * detection, moves, the firebird choice for database.properties, exclude patterns, XML format
 * changes, key-based property diffs, and the linking of user changes.
 */
package ida.setup.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * DirectoryCompare on small trees under old/, new/ and own/: what counts as a change, a move, an
 * exclusion, and how the user's changes are linked to the standard ones.
 */
@Timeout(30)
class DirectoryCompareTest {

	/**
	 * A fresh folder for each test, so trees from different tests never mix.
	 */
	@TempDir
	File dir;

	/** Writes text to dir/rel; null text writes nothing. */
	static File put(File dir, String rel, String text) throws IOException {
		File f = new File(dir, rel);
		// With null, nothing is created, not even the parent folders, yet the File is still
		// returned.
		if (text != null) {
			f.getParentFile().mkdirs();
			Files.writeString(f.toPath(), text);
		}
		return f;
	}

	/** Writes pairs of relative path and text. */
	private void tree(String... relAndText) throws IOException {
		// Steps by two through the arguments; an odd count would throw
		// ArrayIndexOutOfBoundsException on the last path.
		for (int i = 0; i < relAndText.length; i += 2) {
			put(dir, relAndText[i], relAndText[i + 1]);
		}
	}

	/** Compares old/ with new/ under base, linked to the compare of old/ with own/ when own/ exists. */
	static DirectoryCompare compare(File base, Set<String> excludes) {
		File own = new File(base, "own");
		// The user comparison gets null as its own user comparison, so only one level of linking
		// exists.
		DirectoryCompare user = own.exists() ? new DirectoryCompare(new File(base, "old"), own, null, excludes) : null;
		// excludes may be null, and the tests that pass null expect no file to be left out.
		DirectoryCompare dc = new DirectoryCompare(new File(base, "old"), new File(base, "new"), user, excludes);
		dc.analyseChanges();
		return dc;
	}

	static FileChange change(DirectoryCompare dc, String name) {
		// Names come from getFile, which must give the old file for a remove and the own file for
		// a user-only add, as gone.cfg and mine.csv are found this way.
		List<FileChange> found = dc.getChanges().stream().filter(c -> c.getFile().getName().equals(name)).collect(Collectors.toList());
		// At most one change per name; a second one would mean one file produced two changes.
		assertTrue(found.size() <= 1, "one change per file: " + found);
		return found.isEmpty() ? null : found.get(0);
	}

	@Test
	void changedAddedAndRemovedFilesButNotSameLengthBinaries() throws IOException {
		// core.jar differs only in content at the same length and must not count, so changed.txt,
		// gone.cfg and added.ini give the 3 changes.
		tree("old/same.txt", "abc", "new/same.txt", "abc",
				"old/changed.txt", "abc", "new/changed.txt", "abd",
				"old/core.jar", "abc", "new/core.jar", "abd",
				"old/gone.cfg", "12345678", "new/added.ini", "x");

		DirectoryCompare dc = compare(dir, null);

		assertEquals(3, dc.getChanges().size(), dc.getChanges().toString());
		assertEquals(ChangeType.CONTENT, change(dc, "changed.txt").getChangeOldToNew());
		assertTrue(change(dc, "gone.cfg").isRemove());
		assertTrue(change(dc, "added.ini").isAdd());
	}

	@Test
	void movesBySameNameThenBySameExtensionAndSize() throws IOException {
		// Moved.txt must pair with moved.TXT by name despite the different case, folder and
		// content.
		File oldByName = put(dir, "old/a/Moved.txt", "one");
		put(dir, "new/b/moved.TXT", "three");
		// old.dat and new.dat both have 5 bytes and the extension dat, so they pair as a move with
		// no content change; other.dat has 7 bytes and stays a remove.
		File oldBySize = put(dir, "old/x/old.dat", "12345");
		put(dir, "new/y/new.dat", "abcde");
		put(dir, "old/z/other.dat", "1234567");

		DirectoryCompare dc = compare(dir, null);

		assertEquals(3, dc.getChanges().size(), dc.getChanges().toString());
		FileChange byName = change(dc, "moved.TXT");
		assertTrue(byName.isMoved());
		assertEquals(oldByName, byName.getOldFile());
		assertEquals(ChangeType.CONTENT, byName.getChangeOldToNew());
		FileChange bySize = change(dc, "new.dat");
		assertTrue(bySize.isMoved());
		assertEquals(oldBySize, bySize.getOldFile());
		assertEquals(ChangeType.NONE, bySize.getChangeOldToNew());
		assertTrue(change(dc, "other.dat").isRemove());
	}

	@Test
	void movedDatabasePropertiesGoesToTheFirebirdOneOfTwoNew() throws IOException {
		// One old file and two new files with the same name: the one in the firebird folder takes
		// the move, and the other becomes an add.
		File old = put(dir, "old/db/database.properties", "DATABASE_URL=a");
		File plain = put(dir, "new/database.properties", "DATABASE_URL=b");
		File firebird = put(dir, "new/firebird/database.properties", "DATABASE_URL=c");

		List<FileChange> changes = compare(dir, null).getChanges();

		assertEquals(2, changes.size(), changes.toString());
		FileChange move = changes.stream().filter(FileChange::isMoved).findAny().orElseThrow();
		assertEquals(old, move.getOldFile());
		assertEquals(firebird, move.getNewFile());
		FileChange add = changes.stream().filter(FileChange::isAdd).findAny().orElseThrow();
		assertEquals(plain, add.getNewFile());
	}

	@Test
	void excludesDropFilesAndWholeFoldersByFullName() throws IOException {
		for (String side : List.of("old/", "new/")) {
			// Each side gets a file in a ureg folder, a log file and filePaths.properties, and all
			// of them match the excludes.
			put(dir, side + "ureg1/a.txt", side);
			put(dir, side + "run.log", side);
			put(dir, side + "filePaths.properties", side + "=1");
		}
		// This file would also be dropped if a pattern could match part of a name, so its single
		// remove shows that patterns must match the whole name.
		put(dir, "old/xfilePaths.properties", "k=1");

		// Patterns are regular expressions: ureg.* drops the whole ureg1 folder, and .*\\.log
		// drops the log file.
		DirectoryCompare dc = compare(dir, Set.of("ureg.*", "filePaths.properties", ".*\\.log"));

		assertEquals(1, dc.getChanges().size(), dc.getChanges().toString());
		assertTrue(change(dc, "xfilePaths.properties").isRemove());
	}

	@Test
	void xmlThatOnlyChangedItsFormatIsFormatElseContent() throws IOException {
		// The first pair differs only in whitespace and attribute order, the second in an
		// element's text.
		tree("old/format.xml", "<a><b x=\"1\" y=\"2\">1</b></a>", "new/format.xml", "<a>\n  <b y=\"2\" x=\"1\">1</b>\n</a>\n",
				"old/content.xml", "<a><b>1</b></a>", "new/content.xml", "<a><b>2</b></a>");

		DirectoryCompare dc = compare(dir, null);

		assertEquals(ChangeType.FORMAT, change(dc, "format.xml").getChangeOldToNew());
		assertEquals(ChangeType.CONTENT, change(dc, "content.xml").getChangeOldToNew());
	}

	@Test
	void propertyFilesDifferByKeyAndValueNotByOrderOrComments() throws IOException {
		// In p.properties, b changes, c is removed and d is added, while the comment and the new
		// order do not count; same.tr is only reordered, so 1 change is left.
		tree("old/p.properties", "a=1\nb=2\nc=3\n", "new/p.properties", "# new\nd=4\nb=5\na=1\n",
				"old/same.tr", "x=1\ny=2\n", "new/same.tr", "# only reordered\ny=2\nx=1\n");

		DirectoryCompare dc = compare(dir, null);

		assertEquals(1, dc.getChanges().size(), dc.getChanges().toString());
		FileChange p = change(dc, "p.properties");
		assertEquals(ChangeType.CONTENT, p.getChangeOldToNew());
		// Each diff is written as key:old>new, with null for a side that lacks the key.
		assertEquals(Set.of("b:2>5", "c:3>null", "d:null>4"),
				p.getPropertyDiffs().stream().map(d -> d.getKey() + ":" + d.getOldValue() + ">" + d.getNewValue()).collect(Collectors.toSet()));
		// Each property diff points back to the very FileChange that holds it.
		assertSame(p, p.getPropertyDiff("b").getFileChange());
	}

	@Test
	void userChangesAreLinkedByOldFileAndGiveTheOwnValues() throws IOException {
		File oldP = put(dir, "old/p.properties", "a=1\nb=2\n");
		// new changes a, and own changes b and adds u; t.txt is the same in old and new but
		// changed in own.
		tree("new/p.properties", "a=5\nb=2\n", "own/p.properties", "a=1\nb=7\nu=9\n",
				"old/t.txt", "x", "new/t.txt", "x", "own/t.txt", "yy");
		File mine = put(dir, "own/sub/mine.csv", "m");

		// own/ exists here, so compare links a user comparison.
		DirectoryCompare dc = compare(dir, null);

		FileChange p = change(dc, "p.properties");
		assertEquals(oldP, p.getUserChange().getOldFile());
		assertEquals(ChangeType.CONTENT, p.getChangeNewToOwn());
		// Each diff now carries the own value: a has own 1 against new 5, b has own 7, and u,
		// present only in own, has null old and new values.
		assertEquals(Set.of("a:1>5=1", "b:2>2=7", "u:null>null=9"), p.getPropertyDiffs().stream()
				.map(d -> d.getKey() + ":" + d.getOldValue() + ">" + d.getNewValue() + "=" + d.getOwnValue()).collect(Collectors.toSet()));
		FileChange t = change(dc, "t.txt");
		assertEquals(ChangeType.NONE, t.getChangeOldToNew());
		// t.txt is unchanged between old and new, so its change exists only because of the user's
		// edit.
		assertTrue(t.isOnlyUserChange());
		FileChange added = change(dc, "mine.csv");
		// A file present only in own/ has neither an old nor a new file, and it is not counted as
		// an add.
		assertNull(added.getOldFile());
		assertNull(added.getNewFile());
		assertEquals(mine, added.getOwnFile());
		assertFalse(added.isAdd());
	}
}
