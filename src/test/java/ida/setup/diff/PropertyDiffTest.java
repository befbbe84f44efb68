/*
 * Checks a single PropertyDiff for key "K": when it counts as a conflict, which value it takes
 * first, the final value that gives, and which values the user may pick. Each diff hangs on a
 * FileChange whose file name decides whether added keys may stay, which is the case for
 * *.view.properties.
 */
package ida.setup.diff;

import static ida.setup.diff.OvertakeValueEnum.NEW_VALUE;
import static ida.setup.diff.OvertakeValueEnum.OLD_VALUE;
import static ida.setup.diff.OvertakeValueEnum.OWN_VALUE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ida.setup.gui.table.PropertyMergeTableCellRenderer;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * One key's old, new and own value: when it conflicts, which value is taken first, and which the
 * user may choose, in a file without free keys and in a *.view.properties file that has them.
 */
class PropertyDiffTest {

	/**
	 * The file name passed here decides the free-keys rule. The change is given an empty list of
	 * property diffs.
	 */
	private static PropertyDiff diff(String file, String old, String neu, String own) {
		FileChange fc = new FileChange(new File(file), new File(file));
		fc.setPropertyDiffs(List.of());
		PropertyDiff d = new PropertyDiff("K", old, neu);
		d.setFileChange(fc);
		d.setOwnValue(own);
		return d;
	}

	private static PropertyDiff diff(String old, String neu, String own) {
		return diff("a.properties", old, neu, own);
	}

	@Test
	void conflictOnlyWhenOldNewAndOwnAllDifferAndNothingIsPredefined() {
		// A conflict needs old, new and own values that all differ. Setting a predefined value
		// removes the conflict.
		assertTrue(diff("1", "2", "3").isConflict());
		assertFalse(diff("1", "1", "3").isConflict());
		assertFalse(diff("1", "2", "2").isConflict());
		assertFalse(diff("1", "2", "1").isConflict());
		PropertyDiff predefined = diff("1", "2", "3");
		predefined.setPredefinedOvertakeValue(OWN_VALUE);
		assertFalse(predefined.isConflict());
	}

	@Test
	void initialOvertakeValueAndTheFinalValueItGives() {
		PropertyDiff predefined = diff("1", "2", "3");
		predefined.setPredefinedOvertakeValue(OLD_VALUE);
		// A predefined OLD_VALUE makes the final value the old "1".
		predefined.initFinalValue();
		assertEquals("1", predefined.getFinalValue());

		// The release dropped the key, so a plain property file takes the drop, while a view file
		// keeps the own value.
		assertEquals(NEW_VALUE, diff("1", null, "3").getInitialOvertakeValue(), "key dropped by the release");
		assertEquals(OWN_VALUE, diff("x.view.properties", "1", null, "3").getInitialOvertakeValue(), "free keys stay");
		assertEquals(OWN_VALUE, diff("1", "1", "3").getInitialOvertakeValue());
		assertEquals(NEW_VALUE, diff("1", "2", "1").getInitialOvertakeValue());
		// A blank own value is overridden by the new value, just like an own value equal to the
		// old one.
		assertEquals(NEW_VALUE, diff("1", "2", " ").getInitialOvertakeValue());
		PropertyDiff own = diff("1", "2", "3");
		assertEquals(OWN_VALUE, own.getInitialOvertakeValue());
		own.initFinalValue();
		assertEquals("3", own.getFinalValue());
		PropertyDiff dropped = diff("1", null, "3");
		dropped.initFinalValue();
		// Taking the new value of a dropped key gives a null final value, meaning the key is not
		// written.
		assertNull(dropped.getFinalValue());
	}

	@Test
	void allowedValuesAreOnlyNewWhenTheReleaseDropsANonFreeKey() {
		String noEntry = PropertyMergeTableCellRenderer.NO_ENTRY.getTranslation();
		// When the release drops a key that may not stay, NEW_VALUE is the only choice, shown as
		// the no-entry text.
		assertArrayEquals(new OvertakeValueEnum[] {NEW_VALUE}, diff("1", null, "3").getAllowedOvertakeValues());
		assertArrayEquals(new String[] {noEntry}, diff("1", null, "3").getAllowedOvertakeValuesResolved());
		assertArrayEquals(new OvertakeValueEnum[] {OLD_VALUE, NEW_VALUE, OWN_VALUE}, diff("x.view.properties", "1", null, "3").getAllowedOvertakeValues());
		// In a view file, old, new and own are all offered. The resolved list holds "", the old
		// "1", the own "3" and the no-entry text for the missing new value.
		assertArrayEquals(new String[] {"", "1", "3", noEntry}, diff("x.view.properties", "1", null, "3").getAllowedOvertakeValuesResolved());
		// An own value equal to the old one adds no extra entry, so the list holds "", "1" and
		// "2".
		assertArrayEquals(new String[] {"", "1", "2"}, diff("1", "2", "1").getAllowedOvertakeValuesResolved());
	}
}
