/*
 * Both tests use the singleton from getInstance, so each begins with eval calls that replace what
 * an earlier test left, and then queries hasOption and getArgument.
 */
package ida.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The setup's command line: "-option", "-name=value" (split at the first '='), anything else
 * ignored, and what a second evaluation keeps.
 */
class SetupArgumentsTest {

	@Test
	void optionsArgumentsAndValuesWithEquals() {
		SetupArguments args = SetupArguments.getInstance();
		// stray has no leading dash and must be ignored, and appFolder is given twice.
		args.eval(new String[] {"-no_gui", "-appFolder=C:\\IDA", "-output=a=b=c", "stray", "-appFolder=D:\\IDA"});

		assertTrue(args.hasOption("no_gui"));
		assertNull(args.getArgument("no_gui"));
		assertTrue(args.hasOption("appFolder"));
		assertEquals("D:\\IDA", args.getArgument("appFolder"), "the last of a repeated name");
		assertEquals("a=b=c", args.getArgument("output"));
		// Neither the undashed word nor a part of it counts as an option.
		assertFalse(args.hasOption("stray"));
		assertFalse(args.hasOption("tray"));
	}

	@Test
	void laterEvaluationKeepsOrClearsTheEarlierValues() {
		SetupArguments args = SetupArguments.getInstance();
		args.eval(new String[] {"-resourceFolder=R"});
		// With false the earlier values are kept, so resourceFolder stays set alongside the new
		// option.
		args.eval(new String[] {"-noResourceCheck"}, false);
		// eval with an empty array also keeps both values, while the eval with -no_gui below
		// clears them.
		args.eval(new String[0]);
		assertEquals("R", args.getArgument("resourceFolder"));
		assertTrue(args.hasOption("noResourceCheck"));

		args.eval(new String[] {"-no_gui"});
		assertNull(args.getArgument("resourceFolder"));
		assertFalse(args.hasOption("noResourceCheck"));
	}
}
