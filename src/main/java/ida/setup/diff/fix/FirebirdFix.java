package ida.setup.diff.fix;

import ida.setup.diff.DirectoryCompare;
import ida.setup.diff.FileChange;

import java.io.File;
import java.util.List;

public class FirebirdFix extends FileChangeFix {

    /**
     * Each fix matches its own file and key, so one can apply while the other finds nothing.
     */
    public void fix(DirectoryCompare stdConfigChanges) {
        fixDBType(stdConfigChanges.getChanges());
        changeDBName(stdConfigChanges.getChanges());
    }

    // The DB name used to be "data.FDB", but is now "idadb.fdb". So we need to change DATABASE_URL.
    private void changeDBName(List<FileChange> stdConfigChanges) {
        // This is built with File.separator because it is matched against an absolute path.
        String filePathEnd = "firebird" + File.separator + "database.properties";
        String key = "DATABASE_URL";
        String newUserVal = "//localhost:3050/${DB_PATH}/data.FDB";
        // The fix applies only if the old standard value was exactly this string.
        String oldStdVal = "localhost:3050/${IDA_DIR}/db/data.FDB";
        String newStdVal = "//localhost:3050/${DB_PATH}/idadb.fdb";
        addUserProperty(stdConfigChanges, filePathEnd, key, oldStdVal, newStdVal, newUserVal);
    }

    private void fixDBType(List<FileChange> stdConfigChanges) {
        String filePathEnd = "general.properties";
        // This keeps DB_TYPE at firebird for the user while the standard value moves to sqlite.
        if (!addUserProperty(stdConfigChanges, filePathEnd, "DB_TYPE", "firebird", "sqlite", "firebird")) {
            // otherwise try the case where the old standard value was not set
            addUserProperty(stdConfigChanges, filePathEnd, "DB_TYPE", null, "sqlite", "firebird");
        }
    }


}
