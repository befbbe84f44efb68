package ida.base.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Reads and writes property files in the Java standard format (ISO-8859-1 with unicode escapes).
 */
public class PropertyIO {

	private static final Logger log = Logger.getLogger(PropertyIO.class);

	/** The properties of the file; null when it is missing or cannot be read. */
	public Properties readPropertyFile(File f) {
		if (f == null || !f.isFile()) {
			return null;
		}
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(f.toPath())) {
			props.load(in);
			return props;
		} catch (IOException | IllegalArgumentException e) {
			log.warn("Cannot read property file '" + f.getAbsolutePath() + "'", e);
			return null;
		}
	}

	/** Writes the properties sorted by key, creating the parent folders. */
	public void writePropertyFile(File f, Properties props) throws IOException {
		File parent = f.getAbsoluteFile().getParentFile();
		if (parent != null) {
			Files.createDirectories(parent.toPath());
		}
		// Properties.store writes the entries in the order of entrySet()
		Properties sorted = new Properties() {
			private static final long serialVersionUID = 1L;

			@Override
			public Set<Map.Entry<Object, Object>> entrySet() {
				Set<Map.Entry<Object, Object>> entries = new TreeSet<>(Comparator.comparing(e -> e.getKey().toString()));
				entries.addAll(super.entrySet());
				return entries;
			}
		};
		sorted.putAll(props);
		try (OutputStream out = Files.newOutputStream(f.toPath())) {
			sorted.store(out, null);
		}
	}
}
