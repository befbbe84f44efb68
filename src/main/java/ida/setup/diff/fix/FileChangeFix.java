/*
 * Adds a user-side property override to a list of file changes when a standard config change
 * matches an expected old-to-new transition. getFileChangeWithKey finds the change by path suffix.
 * getFileChangeWithStdChange then requires that change's diff for the key to hold exactly the
 * given old and new standard values. addUserProperty attaches or reuses the user change, adds the
 * key's diff, recombines the diffs and switches the operation to property synchronisation.
 */
package ida.setup.diff.fix;

import ida.setup.IdaSetup;
import ida.setup.diff.ChangeType;
import ida.setup.diff.FileChange;
import ida.setup.diff.PropertyDiff;
import ida.setup.diff.UpdateOperationEnum;
import ida.setup.update.FileChangeTargetResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileChangeFix {

    /**
     * Returns true only when a matching standard change exists and its user change has no diff for
     * the key yet. If the key is already present, nothing is altered and false is returned.
     */
    protected boolean addUserProperty(List<FileChange> fileChanges, String filePathEnd,
                                   String key, String oldStdVal, String newStdVal, String newUserPropVal) {
        FileChange fc = getFileChangeWithStdChange(fileChanges, filePathEnd, key, oldStdVal, newStdVal);
        if (fc != null) {
            FileChange userChange = fc.getUserChange();
            if (userChange == null) {
                // Pairs the same old file with the resolved target file. Its new base directory is
                // the target config folder with a trailing slash appended.
                userChange = new FileChange(fc.getOldFile(), FileChangeTargetResolver.getTargetFile(fc));
                userChange.setBaseOldDir(fc.getBaseOldDir());
                userChange.setBaseNewDir(IdaSetup.getInstance().getSetupTargetPaths().getConfigFolder().getAbsolutePath() + "/");
                fc.setUserChange(userChange);
            }
            PropertyDiff userPropertyDiff = userChange.getPropertyDiff(key);
            if (userPropertyDiff == null) {
                List<PropertyDiff> userDiffs = userChange.getPropertyDiffs();
                if (userDiffs == null) {
                    userDiffs = new ArrayList<>(1);
                    userChange.setPropertyDiffs(userDiffs);
                }
                userPropertyDiff = new PropertyDiff(key, oldStdVal, newUserPropVal);
                userDiffs.add(userPropertyDiff);
                userPropertyDiff.setFileChange(userChange);
                // An existing user change keeps its own change type; it can be set only once.
                if (userChange.getChangeOldToNew() == null) userChange.setChangeOldToNew(ChangeType.CONTENT);
                fc.combinePropertyDiffs();
                userPropertyDiff.setFinalValue(newUserPropVal);
                UpdateOperationEnum oldOperation = fc.getUpdateOperation();
                // Only FULL_UPDATE and NONE become automatic property synchronisation; any other
                // operation is kept.
                switch (oldOperation) {
                    case FULL_UPDATE:
                    case NONE:
                        fc.setUpdateOperation(UpdateOperationEnum.AUTOMATIC_PROPERTY_SYNCHRONISATION);
                        break;
                }
                // The key's diff is read from fc again after combining, rather than reusing the
                // standard diff found earlier.
                PropertyDiff pDiff = fc.getPropertyDiff(key);
                pDiff.setFinalValue(newUserPropVal);
                return true;
            }
        }
        return false;
    }

    // returns fc with a property of matching key and matching old and new values
    protected FileChange getFileChangeWithStdChange(List<FileChange> fileChanges, String filePathEnd,
                                                 String key, String oldStdVal, String newStdVal) {
        FileChange fc = getFileChangeWithKey(fileChanges, filePathEnd, key);
        if (fc != null) {
            PropertyDiff std = fc.getPropertyDiff(key);
            if (std != null) {
                if (equals(std.getOldValue(), oldStdVal) && equals(std.getNewValue(), newStdVal)) {
                    return fc;
                }
            }
        }
        return null;
    }

    // returns fc with a property of matching key
    protected FileChange getFileChangeWithKey(List<FileChange> fileChanges,
                                           String filePathEnd, String key) {
        // A change with a child list contributes only its children, one level deep. The first path
        // match decides the result: if it has no diff for the key, null is returned and later
        // matches are not tried. filePathEnd must be lowercase, since only the path is lowercased.
        if (fileChanges != null) {
            List<FileChange> allFcs = fileChanges.stream()
                    .flatMap(fc -> fc.getChildList() != null ? fc.getChildList().stream() : Stream.of(fc))
                    .collect(Collectors.toList());
            for (FileChange fc : allFcs) {
                File file = fc.getFile();
                if (file != null) {
                    if (file.getAbsolutePath().toLowerCase().endsWith(filePathEnd)) {
                        if (fc.getPropertyDiff(key) != null) return fc;
                        else return null;
                    }
                }
            }
        }
        return null;
    }

    // null-safe comparison
    private boolean equals(Object obj1, Object obj2) {
        // Two nulls count as equal, so a null expected old value matches a diff whose old value is
        // unset.
        if (obj1 == null) return obj2 == null;
        return obj1.equals(obj2);
    }

}
