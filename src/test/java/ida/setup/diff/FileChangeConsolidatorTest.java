/*
 * Checks how FileChangeConsolidator.groupChanges folds the changes of one directory compare into
 * groups. Each test lays out old, new and own trees under a temporary folder and compares them. It
 * then calls initUpdateOperations on the compare before grouping. It checks which changes end up
 * sharing a group, the group ids, descriptions and pooled property diffs, and which changes stay
 * on their own.
 */
package ida.setup.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Grouping of the changes of one compare: equal changes of related extensions share a group and
 * its id, lightly conflicting changes stay alone.
 */
@Timeout(30)
class FileChangeConsolidatorTest {

	@TempDir
	File dir;

	@Test
	void equalChangesOfRelatedExtensionsShareAGroupWithItsOwnId() throws IOException {
		// Each pair is a file name and its new content. Every old file holds "k=1" except
		// y.properties, which holds the keys j and i, so the property group ends up with three key
		// diffs.
		String[][] files = {{"a.jar", "11"}, {"b.jar", "22"}, {"c.pom", "33"}, {"d.png", "44"}, {"e.gif", "55"}, {"f.txt", "66"},
				{"h.txt", "77"}, {"i.txt", "77"}, {"x.properties", "k=2"}, {"y.properties", "j=2\ni=2"}};
		for (String[] f : files) {
			DirectoryCompareTest.put(dir, "old/" + f[0], f[0].endsWith("y.properties") ? "j=1\ni=1" : "k=1");
			DirectoryCompareTest.put(dir, "new/" + f[0], f[1]);
		}
		// The own tree starts as a copy of old, so only the release changed most files. h.txt and
		// i.txt are then edited by the user as well, so both sides changed them.
		FileUtils.copyDirectory(new File(dir, "old"), new File(dir, "own"));
		DirectoryCompareTest.put(dir, "own/h.txt", "888");
		DirectoryCompareTest.put(dir, "own/i.txt", "888");
		DirectoryCompare dc = DirectoryCompareTest.compare(dir, null);
		// Sets each change's update operation before grouping, because the group's own operation
		// is asserted below.
		dc.initUpdateOperations();

		List<FileChange> grouped = FileChangeConsolidator.groupChanges(dc.getChanges());

		// The ten changes shrink to six entries: a.jar, b.jar and c.pom form one group, d.png and
		// e.gif another, and both property files a third. f.txt, h.txt and i.txt remain single.
		assertEquals(6, grouped.size(), grouped.toString());
		// Collectors.toMap throws on a repeated key, so this also proves that no two groups share
		// an extension label.
		Map<String, FileChange> groups = grouped.stream().filter(g -> g.getChildList() != null)
				.collect(Collectors.toMap(g -> g.getDescriptor().getExtension(), g -> g));
		assertEquals(Set.of("jar/pom", "gif/png", "properties"), groups.keySet());
		assertEquals(Set.of(1, 2, 3), groups.values().stream().map(FileChange::getGroupId).collect(Collectors.toSet()));
		for (FileChange g : groups.values()) {
			g.getChildList().forEach(c -> assertEquals(g.getGroupId(), c.getGroupId()));
			// A group takes the description of its first child.
			assertEquals(g.getChildList().get(0).getDescription(), g.getDescription());
		}
		assertEquals(3, groups.get("jar/pom").getChildList().size());
		// The children's key diffs are pooled: one from x.properties plus two from y.properties
		// gives three.
		assertEquals(3, groups.get("properties").getPropertyDiffs().size());
		assertEquals(UpdateOperationEnum.FULL_UPDATE, groups.get("properties").getUpdateOperation());
		List<FileChange> single = grouped.stream().filter(g -> g.getChildList() == null).collect(Collectors.toList());
		assertEquals(Set.of("f.txt", "h.txt", "i.txt"), single.stream().map(c -> c.getFile().getName()).collect(Collectors.toSet()));
		single.forEach(c -> assertNull(c.getGroupId()));
	}

	@Test
	void aChangeWithoutExtensionJoinsOnlyTheFirstMatch() throws IOException {
		for (String f : List.of("a.abc", "b.xyz", "c")) {
			DirectoryCompareTest.put(dir, "old/" + f, "1");
			DirectoryCompareTest.put(dir, "new/" + f, "22");
		}
		DirectoryCompare dc = DirectoryCompareTest.compare(dir, null);
		dc.initUpdateOperations();
		List<FileChange> changes = dc.getChanges();
		// Sorting by name gives the order a.abc, b.xyz, c. The change without an extension
		// therefore meets a.abc's group first, and changes.get(2) is c.
		changes.sort(Comparator.comparing(c -> c.getFile().getName()));

		List<FileChange> grouped = FileChangeConsolidator.groupChanges(changes);

		// Two entries remain: a.abc grouped with c, and b.xyz alone. c joins only the first group
		// that can take it.
		assertEquals(2, grouped.size(), grouped.toString());
		FileChange group = grouped.get(0);
		assertEquals(Set.of("a.abc", "c"), group.getChildList().stream().map(c -> c.getFile().getName()).collect(Collectors.toSet()));
		assertEquals(group.getGroupId(), changes.get(2).getGroupId(), "c");
		assertNull(grouped.get(1).getChildList());
	}
}
