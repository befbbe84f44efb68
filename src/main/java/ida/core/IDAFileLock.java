package ida.core;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.log4j.Logger;

import ida.base.config.PathResolver;

/**
 * The lock file ${LOCALAPPDATA}/IDA/ida.lock that a running IDA holds; whoever gets its lock keeps
 * it until the process ends.
 */
public final class IDAFileLock {

	private static final Logger log = Logger.getLogger(IDAFileLock.class);

	/** Held for the rest of the run; it keeps its channel (and so the open file) reachable. */
	private static FileLock lock;

	private IDAFileLock() {
	}

	/**
	 * True when this process holds the lock (taken now or earlier); false while another process
	 * (or another channel in this one) holds it.
	 */
	public static synchronized boolean openIDALockFileWriter() {
		if (lock != null && lock.isValid()) {
			return true;
		}
		File lockFile = new File(PathResolver.getAppDataLocalDir(), "ida.lock");
		FileChannel ch = null;
		try {
			Files.createDirectories(lockFile.getParentFile().toPath());
			ch = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			FileLock l = ch.tryLock();
			if (l != null) {
				lock = l;
				log.debug("Holding lock on '" + lockFile.getAbsolutePath() + "'");
				return true;
			}
		} catch (OverlappingFileLockException e) {
			log.debug("Lock on '" + lockFile.getAbsolutePath() + "' is held in this process");
		} catch (IOException e) {
			log.warn("Cannot lock '" + lockFile.getAbsolutePath() + "'", e);
		}
		closeQuietly(ch);
		return false;
	}

	private static void closeQuietly(FileChannel ch) {
		if (ch != null) {
			try {
				ch.close();
			} catch (IOException e) {
				log.debug("Cannot close lock file channel", e);
			}
		}
	}
}
