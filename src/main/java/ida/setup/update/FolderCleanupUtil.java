/*
 * Removes directories that contain no files from the app and config folders of a setup target.
 * deleteEmptyFoldersInTargets hands each direct subdirectory of those two folders to the recursive
 * deleteEmptyFolders, which deletes bottom up through deleteFile, so the two top folders
 * themselves are never removed. Delete failures are logged as warnings and are not thrown.
 */
package ida.setup.update;

import ida.setup.SetupTargetPaths;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

public class FolderCleanupUtil {

    private static final Logger log = Logger.getLogger(FolderCleanupUtil.class);

    /**
     * Recursively deletes all empty folders (bottom up) in the app and config folders.
     */
    public static void deleteEmptyFoldersInTargets(SetupTargetPaths setupTargetPaths) {
        File appFolder = setupTargetPaths.getAppFolder();
        File configFolder = setupTargetPaths.getConfigFolder();
        for (File dir : List.of(appFolder, configFolder)) {
            // listFiles gives null when the folder is missing or cannot be read, and then that
            // folder is skipped.
            File[] childDirs = dir.listFiles(File::isDirectory);
            if (childDirs != null) {
                log.info("deleting empty directories recursively from " + dir.getAbsolutePath());
                for (File childDir : childDirs) {
                    deleteEmptyFolders(childDir);
                }
            }
        }
    }

    /**
     * Returns true only if dir itself was deleted. A folder counts as empty when every child is a
     * directory that was deleted first. For example, with a/b empty and a/c.txt present, b is
     * deleted and a is kept. The loop visits all children even after one blocks deletion, so empty
     * sibling folders still go.
     */
    private static boolean deleteEmptyFolders(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            if (children.length == 0) {
                return deleteFile(dir);
            }
            // possibly empty:
            boolean canDeleteNow = true;
            for (File child : children) {
                if (child.isFile()) {
                    canDeleteNow = false;
                } else if (!deleteEmptyFolders(child)) {
                    canDeleteNow = false;
                }
            }
            if (canDeleteNow) {
                return deleteFile(dir);
            }
        }
        return false;
    }

    private static boolean deleteFile(File dir) {
        // A false result here propagates up and keeps every parent folder.
        if (!dir.delete()) {
            log.warn("could not delete empty directory " + dir.getAbsolutePath());
            return false;
        }
        log.info("deleted empty directory " + dir.getAbsolutePath());
        return true;
    }
}
