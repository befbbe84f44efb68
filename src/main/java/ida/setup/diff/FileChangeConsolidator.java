/*
 * Groups equivalent file changes into parent FileChange entries so they can be handled together.
 * groupChanges walks the input in order and compares each change with every entry collected so
 * far, or with the first child when the entry is already a group. On the first match it either
 * wraps both changes in a new parent with a fresh group id, or appends to the existing group.
 * Afterwards each parent's update operations and property diffs are derived from its children.
 * isConsolidationEqual defines equivalence from user changes, move/add/remove state, change types,
 * description, light conflicts and file extension.
 */
package ida.setup.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class FileChangeConsolidator {
    /**
     * Extension families whose members count as equal, so a "pom" change can group with a "jar"
     * change.
     */
    private static final List<Set<String>> combinedExtensionGroups = new ArrayList<>();

    public final static Set<String> IMAGE_EXTENSIONS = Set.of("jpg", "jpeg", "gif", "png", "tiff", "tif");

    static {
        combinedExtensionGroups.add(Set.of("pom", "jar"));
        combinedExtensionGroups.add(IMAGE_EXTENSIONS);
        combinedExtensionGroups.add(Set.of("dll", "sys", "inf", "cat"));
    }

    public static List<FileChange> groupChanges(List<FileChange> changes) {
        List<FileChange> newFileChanges = new ArrayList<>();
        // Ids start at 1 and rise only when a new parent is created; changes joining an existing
        // group reuse that parent's id.
        int groupId = 1;
        for(FileChange fc : changes){
            boolean match = false;
            for(int i = 0; i < newFileChanges.size(); i++){
                FileChange nextFileChange = newFileChanges.get(i);
                List<FileChange> children = nextFileChange.getChildList();
                // compare with the change itself or with the first member of its group
                if(isConsolidationEqual(fc, children == null ? nextFileChange : children.get(0))){
                    match = true;
                    if(children == null){
                        // The parent takes its description and both change types from fc; its
                        // change descriptions are copied only when fc has no property diffs.
                        FileChange parent = new FileChange();
                        parent.setGroupId(groupId);
                        fc.setGroupId(groupId);
                        nextFileChange.setGroupId(groupId);
                        groupId++;
                        parent.getChildList().add(fc);
                        parent.getChildList().add(nextFileChange);
                        parent.setDescription(fc.getDescription());
                        if(fc.getPropertyDiffs() == null){
                            parent.setChangeDescription(fc.getDescriptor().getChangeDescription());
                            parent.getDescriptor().setUserChangeDescription(fc.getDescriptor().getUserChangeDescription());
                        }
                        parent.setChangeOldToNew(fc.getChangeOldToNew());
                        parent.setChangeNewToOwn(fc.getChangeNewToOwn());
                        // Replacing the entry in place keeps the group at the position of its
                        // earliest member.
                        newFileChanges.set(i, parent);
                    }else{
                        fc.setGroupId(nextFileChange.getGroupId());
                        children.add(fc);
                    }
                    // A change joins only the first matching entry.
                    break;
                }
            }
            if(!match){
                newFileChanges.add(fc);
            }
        }
        for(FileChange fc : newFileChanges){
            List<FileChange> cons = fc.getChildList();
            if(cons == null){
                continue;
            }
            // For a parent this keeps the update operation only when every child has the same one,
            // otherwise null. It narrows allowed operations to those all children allow, so each
            // child needs initUpdateOperations first.
            fc.initUpdateOperations();
            FileChange rep = cons.get(0);
            // The property diffs of all children are concatenated; three children with two diffs
            // each give six. A child without a diff list adds none.
            if(rep.getPropertyDiffs() != null){
                List<PropertyDiff> all = new ArrayList<>(cons.size() * 2);
                for(FileChange sub : cons){
                    if(sub.getPropertyDiffs() != null){
                        all.addAll(sub.getPropertyDiffs());
                    }
                }
                fc.setPropertyDiffs(all);
            }
            // Only a parent whose first grouped change had a null description falls back to its
            // first child's.
            if(fc.getDescription() == null){
                fc.setDescription(rep.getDescription());
            }
        }
        return newFileChanges;
    }

    private static boolean isConsolidationEqual(FileChange fc1, FileChange fc2) {
        if(fc1 == fc2){
            return true;
        }
        if(fc2 == null){
            return false;
        }
        String ext1 = fc1.getDescriptor().getExtension();
        String ext2 = fc2.getDescriptor().getExtension();

        FileChange fc1uc = fc1.getUserChange();
        FileChange fc2uc = fc2.getUserChange();
        // User changes are compared recursively: both null passes, only one null fails.
        if(fc1uc == null){
            if(fc2uc != null) return false;
        } else if(!isConsolidationEqual(fc1uc, fc2uc)) return false;

        if(fc1.isMoved() != fc2.isMoved()){
            return false;
        }
        if(fc1.isAdd() != fc2.isAdd()){
            return false;
        }
        if(fc1.isRemove() != fc2.isRemove()){
            return false;
        }
        if(fc1.getChangeOldToNew() != fc2.getChangeOldToNew() || fc1.getChangeNewToOwn() != fc2.getChangeNewToOwn()){
            return false;
        }
        if(!isEqual(fc1.getDescription(), fc2.getDescription())){
            return false;
        }
        // Lightly conflicted changes are never grouped, even with each other.
        if(fc1.isLightConflicted() || fc2.isLightConflicted()){
            return false;
        }

        // A missing extension matches anything; "png" and "gif" match through IMAGE_EXTENSIONS,
        // while "png" and "jar" do not.
        return ext1 == null
                || ext2 == null
                || Objects.equals(ext1, ext2)
                || combinedExtensionGroups.stream().anyMatch(ceg -> ceg.contains(ext1) && ceg.contains(ext2));
    }

    /**
     * Null-tolerant equality: two nulls are equal, a single null is not.
     */
    private static boolean isEqual(Object o1, Object o2) {
        if(o1 == o2){
            return true;
        }
        if(o1 == null){
            return false;
        }
        return o1.equals(o2);
    }

}
