package ida.setup.gui.table;

import ida.base.gui.basement.IDAOptionDialog;
import ida.base.gui.basement.UMH;
import ida.setup.diff.FileChange;
import ida.setup.diff.XMLDiffAnalyser;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.custommonkey.xmlunit.Difference;

/**
 * Viewer for comparing two existing XML files
 */
public class XMLDiffViewer {

	/** Types of comparing for old, new, and own file */
	private static enum XMLDiffOption {

		/**
		 * Labels serve as button texts and are matched back to the enum, so they must stay unique.
		 */
		OLD_TO_NEW("old to new"),
		OLD_TO_OWN("old to own"),
		OWN_TO_NEW("own to new");

		private final String label;

		XMLDiffOption(String label) {
			this.label = label;
		}
	}


	/**
	 * Shows the difference between two XML file version as choosable by the user
	 * 
	 * @param fc    The file change
	 * @param parent The UI owner
	 */
	void showDiffs(FileChange fc, Window parent) {
		String message = "which changes?";
		File oldFile = fc.getOldFile();
		if (oldFile != null) {
			message += "\nold file:" + oldFile;
		}
		File newFile = fc.getNewFile();
		if (newFile != null) {
			message += "\nnew file:" + newFile;
		}
		File ownFile = fc.getOwnFile();
		if (ownFile != null) {
			message += "\nown file:" + ownFile;
		}
		// A pair is offered only when both of its files exist.
		List<String> options = new ArrayList<>();
		if(oldFile != null) {
			if(newFile != null) {
				options.add(XMLDiffOption.OLD_TO_NEW.label);
			}
			if(ownFile != null) {
				options.add(XMLDiffOption.OLD_TO_OWN.label);
			}
		}
		if(ownFile != null && newFile != null) {
			options.add(XMLDiffOption.OWN_TO_NEW.label);
		}

		// Needs at least one option, meaning two existing files. The last offered pair is the
		// default button.
		int option = IDAOptionDialog.showOptionDialog(parent, message, "XML diff analyser",
				JOptionPane.QUESTION_MESSAGE, null, options.toArray(new String[0]), options.get(options.size()-1));

		// A closed dialog leaves no choice. Otherwise the index refers to options.
		if(option != JOptionPane.CLOSED_OPTION) {
			String selected = options.get(option);
			Optional<XMLDiffOption> diffOptionOpt = Arrays.stream(XMLDiffOption.values())
					.filter(diffOption -> diffOption.label.equals(selected)).findAny();

			if(diffOptionOpt.isPresent()) {
				XMLDiffOption diffOption = diffOptionOpt.get();
				switch(diffOption) {
					case OLD_TO_NEW: showDiffs(diffOption, oldFile, newFile); break;
					case OLD_TO_OWN: showDiffs(diffOption, oldFile, ownFile); break;
					case OWN_TO_NEW: showDiffs(diffOption, ownFile, newFile); break;
				}
			}
		}
	}


	/** Shows difference between two XML files. */
	private void showDiffs(XMLDiffOption diffOption, File file1, File file2) {
		try {
			List<Difference> diffs = XMLDiffAnalyser.getAllDifferences(file1, file2);
			// For example, with two differences the message reads "2 changes from old to new:",
			// then the first file quoted and the second file after "->".
			String between = " changes from " + diffOption.label + ":\n  '" + file1 + "'\n->'" + file2 + "'";
			String diff;
			if (diffs.isEmpty()) {
				diff = "No " + between;
			}
			else {
				diff = diffs.size() + between + ":\n" +
						diffs.stream().map(Difference::toString).collect(Collectors.joining("\n"));
			}
			UMH.info(diff);
		}
		catch (Exception e) {
			UMH.error("Could not evaluate diffs", e);
		}
	}
}
