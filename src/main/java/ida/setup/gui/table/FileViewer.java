/*
 * Shows the text of one or several files in a dialog, each with a button that hands the file to
 * FileOperations.editOrOpenFile. readFile loads at most 512000 bytes as UTF-8, createPanel wraps
 * that text in a scrollable area, and the constructors place one panel, a split pane for exactly
 * two readable files, or a grid. The static extension sets let callers classify a file beforehand
 * as binary, image or document format.
 */
package ida.setup.gui.table;

import ida.base.FileOperations;
import ida.setup.diff.FileChangeDescriptor;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import tf.base.Trans;

public class FileViewer extends JDialog {

	private static final long serialVersionUID = 1L;
	
	private static final Trans OPEN_WITH_SYSTEM_EDITOR = new Trans("OPEN_WITH_SYSTEM_EDITOR","Mit Systemeditor öffnen");

	/**
	 * @param parent
	 * @param f file to show
	 */
	public FileViewer(Window parent, File f) {
		super(parent);
		this.setTitle(f.getAbsolutePath());
		// If the file cannot be read, the dialog keeps its default empty content pane.
		this.init(f);
	}
	
	/**
	 * Lowercase extension names; lookups lowercase the extension first, so "PNG" matches "png".
	 */
	private static final Set<String> binFileExtensions = new HashSet<>();
	private static final Set<String> documentBinExtensions = new HashSet<>();
	private static final Set<String> imageExtensions = new HashSet<>();

	/**
	 * @param f
	 * @return true if the file is an image
	 */
	public static boolean openWithSystem(File f) {
		// True only for the listed image extensions; a file without extension gives false.
		String ext = FileChangeDescriptor.getExtension(f);
		if (ext != null) {
			ext = ext.toLowerCase();
			return imageExtensions.contains(ext);
		} else {
			return false;
		}		
	}

	public static boolean editWithSystem(File f) {
		String ext = FileChangeDescriptor.getExtension(f);
		if (ext != null) {
			ext = ext.toLowerCase();
			// True only for the listed document formats such as "pdf" or "docx".
			return documentBinExtensions.contains(ext);
		} else {
			return false;
		}		
	}


	/**
	 * Is the document a binary file?
	 * @param f
	 * @return true for binary files or files without extension
	 */
	public static boolean isBinFile(File f) {
		String ext = FileChangeDescriptor.getExtension(f);
		if (ext != null) {
			ext = ext.toLowerCase();
		}
		// A file with no or a blank extension counts as binary, as do listed ones such as "exe" or
		// "jar".
		if (ext == null || ext.trim().isEmpty()) {
			return true;
		}
		return binFileExtensions.contains(ext);
	}


	/**
	 * Set only when exactly two panels are shown; restoreDefaults relies on it.
	 */
	private JSplitPane sp = null;

	static {
		binFileExtensions.add("exe");
		binFileExtensions.add("bin");
		binFileExtensions.add("dll");
		binFileExtensions.add("so");
		binFileExtensions.add("jnilib");
		binFileExtensions.add("jar");
		binFileExtensions.add("ddd");
		documentBinExtensions.add("doc");
		documentBinExtensions.add("odt");
		documentBinExtensions.add("pdf");
		documentBinExtensions.add("xps");
		documentBinExtensions.add("rtf");
		documentBinExtensions.add("docx");
		imageExtensions.add("bmp");
		imageExtensions.add("png");
		imageExtensions.add("jpg");
		imageExtensions.add("jpeg");
		imageExtensions.add("gif");
		imageExtensions.add("icn");
		imageExtensions.add("icon");
		imageExtensions.add("tif");
		imageExtensions.add("tiff");
	}
	
	/**
	 * 
	 * @param parent
	 * @param files map: type name -> file
	 */
	public FileViewer(Window parent, Map<String,File> files) {
		super(parent);
		// The title comes from whichever file the map yields first.
		this.setTitle(files.values().iterator().next().getName());
		// A single entry reuses the single-file layout, without a titled border.
		if (files.size() == 1) {
			this.init(files.values().iterator().next());
			return;
		}
		List<JPanel> panels = new ArrayList<>(files.size());
		for (String s : files.keySet()) {
			File f = files.get(s);
			JPanel p = createPanel(f);
			// Unreadable files are skipped, so fewer panels than map entries may remain.
			if (p == null) {
				continue;
			}
			p.setBorder(BorderFactory.createTitledBorder(s + ": " + f.getAbsolutePath()));
			panels.add(p);
		}

		// Exactly two readable files go into a resizable split pane; any other count uses a grid
		// with one column per map entry.
		if (panels.size() == 2) {
			sp = new JSplitPane();
			sp.setLeftComponent(panels.get(0));
			sp.setRightComponent(panels.get(1));
			setContentPane(sp);
		} else {
			JPanel cp = new JPanel(new GridLayout(0, files.size()));
			for (JPanel p : panels) {
				cp.add(p);
			}
			setContentPane(cp);
		}
	}


	/**
	 * @param f
	 */
	private void init(File f) {
		JPanel p = createPanel(f);
		if (p == null) {
			return;
		}
		setContentPane(p);
	}

	
	
	/**
	 * Read file to string.
	 * @param f
	 * @return the content, or null if the file could not be read
	 */
	public static String readFile(File f) {
		// Upper bound on the bytes read; longer files are cut off.
		int max = 512000;	

		long fileLength = f.length();
		try (FileInputStream fis = new FileInputStream(f)) {
			// The buffer is as long as the file up to the cap: a 100-byte file gets 100 bytes, a
			// 600000-byte file 512000.
			byte[] buffer = new byte[Math.min(max,(int) fileLength)];

			int bytesRead = fis.read(buffer);

			StringBuilder s = new StringBuilder();
			s.append(new String(buffer,StandardCharsets.UTF_8));
			// When fewer bytes than the file length were read, a note is appended; for a
			// 600000-byte file it reads "... (88000 more bytes)".
			if (fileLength > bytesRead) {
				s.append("\n");
				s.append("... (").append(fileLength-max).append(" more bytes)");
			}
			return s.toString();
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * @param f
	 * @return the panel, or null if the file could not be read
	 */
	public static JPanel createPanel(File f)  {

		JTextArea textArea = new JTextArea();
		String s = readFile(f);
		if (s == null) {
			return null;
		}
		// Tabs are shown as two spaces.
		s = s.replace("\t", "  ");
		textArea.setText(s);

		JPanel p = new JPanel(new BorderLayout());
		p.add(new JScrollPane(textArea),BorderLayout.CENTER);

		// System editor button
		JButton open = new JButton(OPEN_WITH_SYSTEM_EDITOR.getTranslation());
		open.addActionListener( e -> FileOperations.editOrOpenFile(f));
		p.add(open,BorderLayout.SOUTH);
		return p;

	}

	public void restoreDefaults() {
		if (sp != null) {
			// Queued with invokeLater so the divider is centered after events already pending on
			// the event thread; other layouts are left alone.
			SwingUtilities.invokeLater(()-> sp.setDividerLocation(0.5));
		}

	}

}
