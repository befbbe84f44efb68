package ida.setup.diff;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ida.base.io.PropertyIO;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import lombok.NonNull;

/**
 * newFile and oldFile are written as relative paths through their getters, so the base directories
 * must be set before serializing a change that has files.
 */
@JsonPropertyOrder({"newFile", "oldFile", "description", "descriptor", "changeOldToNew", "changeNewToOwn", "moved", "updateOperation",
		"groupId", "conflictLevel", "propertyDiffs", "userChange", "childList"})
public class FileChange implements Comparable<FileChange> {

	@JsonIgnore
	private final File newFile;
	@JsonIgnore
	private final File oldFile;
	// Field initializers run before the constructor body, so newFile and oldFile are still null
	// when the descriptor receives this.
	private final FileChangeDescriptor descriptor = new FileChangeDescriptor(this);
	/**
	 * If this FileChange represents a group of several equivalent FileChanges,
	 * this contains the child changes.
	 */
	private final List<FileChange> childList;

	/**
	 * This is the file that exists based on the user's own changes.
	 */
	@JsonIgnore
	private File ownFile;
	/**
	 * Description of this file change.
	 */
	private String description;
	
	@JsonIgnore
	private String baseNewDir;
	@JsonIgnore
	private String baseOldDir;

	/**
	 * The change between the old and the new version.
	 */
	@NonNull
	private ChangeType changeOldToNew;
	/**
	 * The change between the new and the own version.
	 */
	@NonNull
	private ChangeType changeNewToOwn;

	/**
	 * Whether only the directory changed.
	 */
	private Boolean moved;
	/**
	 * The operationsmode to update this file.
	 */
	private UpdateOperationEnum updateOperation;
	/**
	 * The possible values for updateOperation.
	 */
	@JsonIgnore
	private UpdateOperationEnum[] allowedOperations;
	/**
	 * Whether to ignore every conflict and just take the new version.
	 */
	private Boolean ignoreConflictsTakeNew;
	/**
	 * Identifies FileChange groups or is null if there is no group.
	 * A group represents multiple files that are "the same" (e.g. all .sys files changed from version a to version b)
	 */
	private Integer groupId = null;

	/**
	 * The property changes of this file.
	 */
	private List<PropertyDiff> propertyDiffs;
	
	/**
	 * If the user made a change between the oldfile->newfile, then userChange stores this change in the same way a filechange created by a diff would look like.
	 */
	private FileChange userChange;


	// The group constructor has an empty child list and no files. A null child list marks a single
	// change.
	public FileChange() {
		this.childList = new ArrayList<>();
		newFile = null;
		oldFile = null;
	}
	public FileChange(File oldFile, File newFile) {
		this.newFile = newFile;
		this.oldFile = oldFile;
		this.description = FileDescriptor.getFileDescription(getFile());
		this.childList = null;
	}
	
	// Each change type can be set only once; a second call throws IllegalStateException.
	public void setChangeOldToNew(ChangeType change) {
		if(changeOldToNew != null){
			throw new IllegalStateException("already set change changeOldToNew");
		}
		changeOldToNew = change;
	}
	public void setChangeNewToOwn(ChangeType change) {
		if(changeNewToOwn != null){
			throw new IllegalStateException("already set change changeNewToOwn");
		}
		changeNewToOwn = change;
	}

	@JsonProperty("newFile")
	public String getNewFileRelPath() {
		if(newFile == null) return null;
		// Assumes baseNewDir is set and is a prefix of the absolute path. For example, base
		// "/a/new" and file "/a/new/x/y.txt" give "/x/y.txt", keeping the leading separator.
		return newFile.getAbsolutePath().substring(baseNewDir.length());
	}

	@JsonProperty("oldFile")
	public String getOldFileRelPath() {
		if(oldFile == null) return null;
		// Same rule as for newFile, using baseOldDir.
		return oldFile.getAbsolutePath().substring(baseOldDir.length());
	}

	// The result is cached, except while either base directory is unset. In that case false is
	// returned without caching, so a later call can still compute it. Added or removed files are
	// never moved.
	public boolean isMoved() {
		if(moved == null){
			if(newFile == null || oldFile == null){
				moved = false;
			}else{
				if(baseOldDir != null && baseNewDir != null){
					moved = !Objects.equals(getNewFileRelPath(), getOldFileRelPath());
				}else{
					// unable yet to determine absPath:
					return false;
				}
			}
		}
		return moved != null ? moved : false;
	}

	@JsonIgnore
	public String getRelPath() {
		if(newFile != null){
			return getNewFileRelPath();
		}else if(oldFile != null){
			return getOldFileRelPath();
		}else if(userChange != null){
			return userChange.getRelPath();
		}else{
			return null;
		}
	}
	
	public void setPropertyDiffs(List<PropertyDiff> propertyDiffs) {
		this.propertyDiffs = propertyDiffs;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if(childList == null){
			sb.append(getFile().getName());
		}else{
			sb.append(childList.size()).append(" consolidated fileChanges");
		}
		sb.append(";");
		sb.append("change old->new:")
			.append(getChangeOldToNew()).append(", ")
			.append("change new->own:")
			.append(getChangeNewToOwn()).append(", ")
			.append("move:")
			.append(isMoved());
		if(propertyDiffs != null){
			sb.append(", properties changed:")
				.append(propertyDiffs.size());
		}
		sb.append("; ");

		if(childList == null){
			sb.append(oldFile != null ? oldFile.getAbsolutePath() : "none");
			sb.append("->");
			sb.append(newFile != null ? newFile.getAbsolutePath() : "none");
			if(ownFile != null) sb.append(" (own:").append(ownFile.getAbsolutePath()).append(")");
		}
		
		return sb.toString();
	}

	public void setChangeDescription(String s) {
		descriptor.setChangeDescription(s);
	}

	// For a group, the children must be initialized first, because their operations are read. An
	// update operation that is already set is kept; only the allowed operations are recomputed.
	public void initUpdateOperations() {
		if(childList != null){
			consolidateUpdateOperations();
			return;
		}
		boolean props = propertyDiffs != null || (userChange != null && userChange.getPropertyDiffs() != null);
		initAllowedUpdateOperations(props);

		if(updateOperation != null){
			// already initialized
		}else{
			if(props){
				updateOperation = getPropertyUpdateOperation();
			}else{
				updateOperation = getNonPropertyUpdateOperation();
			}

			if(updateOperation == null){
				throw new IllegalStateException("Update operation not initially evaluated for " + toString());
			}
		}
		// Runs even when the update operation was already set.
		if(propertyDiffs != null){
			for(PropertyDiff pd : propertyDiffs){
				pd.initFinalValue();
			}
		}
	}

	private void initAllowedUpdateOperations(boolean properties) {
		List<UpdateOperationEnum> list = new ArrayList<>();
		list.add(UpdateOperationEnum.NONE);
		list.add(UpdateOperationEnum.FULL_UPDATE);
		if(properties){
			list.add(UpdateOperationEnum.MANUAL_PROPERTY_SYNCHRONISATION);
			list.add(UpdateOperationEnum.AUTOMATIC_PROPERTY_SYNCHRONISATION);
		}
		allowedOperations = list.toArray(new UpdateOperationEnum[0]);
	}

	private UpdateOperationEnum getNonPropertyUpdateOperation() {
		UpdateOperationEnum updateOperation;
		if(isOnlyUserChange()){
			// when only the user made a change - do nothing
			updateOperation = UpdateOperationEnum.NONE;
		}else if(isRemove() && userChange != null && !userChange.isRemove()){
			// when the user added a file, but the update removed the containing folder -> do not include that
			updateOperation = UpdateOperationEnum.NONE;
		}else if(getChangeOldToNew() == ChangeType.CONTENT || isMoved() || isAdd() || isRemove()){
			updateOperation = UpdateOperationEnum.FULL_UPDATE;
		}else{
			// no difference - no update, do nothing
			updateOperation = UpdateOperationEnum.NONE;
		}
		return updateOperation;
	}

	// The order matters. Without a user change the file is fully updated. A user-only change is
	// kept unless it adds keys while the descriptor has no free keys. Conflicts need manual
	// synchronisation unless the ignore flag is set, and with that flag a removal is not applied.
	private UpdateOperationEnum getPropertyUpdateOperation() {
		UpdateOperationEnum updateOperation;
		if(userChange == null){
			updateOperation = UpdateOperationEnum.FULL_UPDATE;
		}else if(isOnlyUserChange() && !userAddedInvalidKeys()){
			updateOperation = UpdateOperationEnum.NONE;
		}else if(containsPropertyConflicts() && !shouldIgnoreConflictsAndTakeNew()){
			updateOperation = UpdateOperationEnum.MANUAL_PROPERTY_SYNCHRONISATION;
		}else if(shouldIgnoreConflictsAndTakeNew() && isRemove()){
			updateOperation = UpdateOperationEnum.NONE;
		}else{
			updateOperation = UpdateOperationEnum.AUTOMATIC_PROPERTY_SYNCHRONISATION;
		}
		return updateOperation;
	}

	private boolean userAddedInvalidKeys() {
		return !descriptor.hasFreeKeys() // TODO: feature: allow keys other than free keys
			&& propertyDiffs.stream().anyMatch(PropertyDiff::isAdd);
	}
	@JsonIgnore
	public boolean isOnlyUserChange(){
		if(getUserChange() == null) return false;
		// With neither file set, the change can only come from the user.
		if(oldFile == null && newFile == null) return true; // property changes assume that oldFile == newFile
		return oldFile != null && newFile != null && !isMoved() && getChangeOldToNew() == ChangeType.NONE;
	}

	// Groups derive their state from their children, which must be non-empty and already have
	// allowed operations set. A group keeps an update operation only when every child has the same
	// one; otherwise it is null.
	private void consolidateUpdateOperations() {
		UpdateOperationEnum[] all = UpdateOperationEnum.values();
		List<UpdateOperationEnum> consolidatedUpdateOperations = new ArrayList<>(all.length);
		consolidatedUpdateOperations.addAll(Arrays.asList(all));

		UpdateOperationEnum first = childList.get(0).getUpdateOperation();
		if(childList.stream().anyMatch(c -> c.getUpdateOperation() != first)){
			updateOperation = null;
		}else{
			updateOperation = first;
		}

		for(FileChange fc : childList){
			// if child list does not support some operation, this list should not support it
			consolidatedUpdateOperations.removeIf(uo -> Arrays.stream(fc.getAllowedOperations()).noneMatch(a -> a == uo));
		}
		allowedOperations = consolidatedUpdateOperations.toArray(new UpdateOperationEnum[0]);
	}

	// A key conflicts only when upstream changed it and the own value matches neither the old nor
	// the new value. For example, old "1", new "2" and own "3" conflict, while own "1" or own "2"
	// does not.
	private boolean containsPropertyConflicts() {
		if(shouldIgnoreConflictsAndTakeNew()
			|| propertyDiffs == null || propertyDiffs.isEmpty()
			|| userChange == null || userChange.getPropertyDiffs() == null || userChange.getPropertyDiffs().isEmpty()){
			return false;
		}

		for(PropertyDiff stdProperty : propertyDiffs){
			if(stdProperty.getPredefinedOvertakeValue() != null){
				continue; // predefined results are always applied
			}
			// treat empty and null the same
			String oldStdVal = emptyToNull(stdProperty.getOldValue());
			String newStdVal = emptyToNull(stdProperty.getNewValue());
			if(Objects.equals(oldStdVal, newStdVal)){
				continue; // no official upstream change of this standard value
			}

			// there was a change, check whether it conflicts with own
			String ownValue = emptyToNull(stdProperty.getOwnValue());
			if(Objects.equals(oldStdVal, ownValue) || Objects.equals(newStdVal, ownValue)){
				continue; // no OWN change or agrees with NEW
			}
			return true;
		}
		return false;
	}

	private String emptyToNull(String val) {
		// Whitespace-only values count as null too, so "" and " " never differ from a missing
		// value.
		if(val != null && val.isBlank()) val = null;
		return val;
	}

	// A null flag counts as false.
	private boolean shouldIgnoreConflictsAndTakeNew() {
		return ignoreConflictsTakeNew != null && ignoreConflictsTakeNew;
	}

	// An explicit own file takes precedence over the user change's new file.
	public File getOwnFile() {
		if(ownFile != null) return ownFile;
		if(userChange == null){
			return null;
		}else{
			return userChange.getNewFile();
		}
	}
	@JsonIgnore
	public boolean isAdd() {
		// A group checks its first child, so an empty group throws NoSuchElementException.
		FileChange check = getFirstRealFileChange();
		return check.oldFile == null && check.newFile != null;
	}
	@JsonIgnore
	public boolean isRemove() {
		FileChange check = getFirstRealFileChange();
		return check.newFile == null && check.oldFile != null;
	}

	@JsonIgnore
	private FileChange getFirstRealFileChange() {
		FileChange check = this;
		if(getChildList() != null) check = getChildList().iterator().next();
		return check;
	}

	// Prefers the new file, then the own file, then the old file, so the newest existing version
	// is used.
	@JsonIgnore
	public File getFile() {
		if(newFile != null) return newFile;
		File ownFile = getOwnFile();
		if(ownFile != null) return ownFile;
		return oldFile;
		// TODO: rename into getDefaultFile, the default is the newest file that exists
	}
	// Requires a light conflict. Without property diffs, a light conflict already counts as a full
	// conflict; with them, only a real property conflict does.
	@JsonIgnore
	public boolean isConflicted() {
		if(!isLightConflicted() || shouldIgnoreConflictsAndTakeNew()) return false;
		if(propertyDiffs == null) return true;
		return containsPropertyConflicts();
	}
	@JsonIgnore
	public boolean isLightConflicted() {
		if(getUserChange() == null || shouldIgnoreConflictsAndTakeNew()) return false;
		return getChangeOldToNew() == ChangeType.CONTENT
				&& userChange.getChangeOldToNew() == ChangeType.CONTENT
				&& getChangeNewToOwn() == ChangeType.CONTENT;
	}

	@Override
	public int compareTo(FileChange other) {
		if(other == null) return 1;
		int conflictLevelDiff = getConflictLevel() - other.getConflictLevel();
		if(conflictLevelDiff != 0) return conflictLevelDiff;
		
		int changeOperationLevelDiff = getChangeOperationLevel() - other.getChangeOperationLevel();
		if(changeOperationLevelDiff != 0) return changeOperationLevelDiff;

		File f = getFile();
		File o = other.getFile();
		if(f != null){
			if(o != null){
				return Objects.compare(f, o, Comparator.comparing(File::getAbsolutePath));
			}
			return -1;
		}else{
			return o != null ? 1 : 0;
		}
	}
	public int getConflictLevel() {
		// Level 2 is conflicted, 1 is only lightly conflicted, and 0 is everything else.
		if(isConflicted()) return 2;
		return isLightConflicted() ? 1 : 0;
	}
	
	@JsonIgnore
	private int getChangeOperationLevel() {
		if(getChangeOldToNew() == ChangeType.CONTENT){
			if(getPropertyDiffs() == null){
				if(getChildList() == null){
					long diff = oldFile.length() - newFile.length();
					
					return 6 + (int)Math.abs(diff);
				}else{
					return 7 + getChildList().size();
				}
			}else{
				return 5 + getPropertyDiffs().size();
			}
		}else if(isAdd()){
			return 4;
		}else if(isRemove()){
			return 3;
		}else if(isMoved()){
			return 2;
		}else{
			return 1;
		}
	}

	// properties

	/**
	 * Merges property changes from the user changes list into the changes list of this object.
	 */
	@JsonIgnore
	public void combinePropertyDiffs() {
		List<PropertyDiff> userDiffs = userChange != null ? userChange.getPropertyDiffs() : null;
		if(userDiffs != null){
			boolean stdDiffs = propertyDiffs != null;
			if(!stdDiffs){
				propertyDiffs = new ArrayList<>(userDiffs.size());
			}
			for(PropertyDiff userDiff : userDiffs){
				// this is according to usercode not standardcode, let the standard diff inherit the value from the user
				PropertyDiff stdDiff = stdDiffs ? getPropertyDiff(userDiff.getKey()) : null;
				if(stdDiff == null){
					// The old value is used for both old and new, so the key shows no upstream
					// change and can never conflict.
					stdDiff = new PropertyDiff(userDiff.getKey(), userDiff.getOldValue(), userDiff.getOldValue());
					stdDiff.setFileChange(this);
					propertyDiffs.add(stdDiff);
				}
				stdDiff.setOwnValue(userDiff.getNewValue());
			}
			if(stdDiffs){
				// reset any other old values to standard old
				for(PropertyDiff stdDiff : propertyDiffs){
					if(null == userChange.getPropertyDiff(stdDiff.getKey())){
						stdDiff.setOwnValue(stdDiff.getOldValue());
					}
				}
			}

		}else if(propertyDiffs != null){ // user did not create any property changes, so just initialize ownValue with current ownValue
			File of = getOwnFile();
			// Without an existing own file, the own values are left as they are.
			if(of == null || !of.exists()) return;
			
			Properties ownProps = new PropertyIO().readPropertyFile(of);
			for(PropertyDiff pd : propertyDiffs){
				String key = pd.getKey();
				// Keys missing from the own file get a null own value.
				pd.setOwnValue(ownProps.getProperty(key));
			}
		}
	}
	/**
	 * Return the property change of this object with the given key property, or null.
	 */
	@JsonIgnore
	public PropertyDiff getPropertyDiff(String key) {
		if(propertyDiffs == null) return null;
		for(PropertyDiff diff : propertyDiffs){
			// Returns the first diff with this key, so the key of every stored diff must be
			// non-null.
			if(diff.getKey().equals(key)){
				return diff;
			}
		}
		return null;
	}

	@JsonIgnore
	public int getChangesSize() {
		// TODO propagate better when there are some children without properties diffs
		return childList == null ? 1 : childList.size();
	}
	
	@JsonIgnore
	public int getStandardPropertyDiffCount() {
		return propertyDiffs != null ? propertyDiffs.size() : 0;
	}

	public File getNewFile() {
		return newFile;
	}

	public File getOldFile() {
		return oldFile;
	}

	public FileChangeDescriptor getDescriptor() {
		return descriptor;
	}

	public List<FileChange> getChildList() {
		return childList;
	}

	public String getDescription() {
		return description;
	}

	public String getBaseNewDir() {
		return baseNewDir;
	}

	public String getBaseOldDir() {
		return baseOldDir;
	}

	@NonNull
	public ChangeType getChangeOldToNew() {
		return changeOldToNew;
	}

	@NonNull
	public ChangeType getChangeNewToOwn() {
		return changeNewToOwn;
	}

	public Boolean getMoved() {
		return moved;
	}

	public UpdateOperationEnum getUpdateOperation() {
		return updateOperation;
	}

	public UpdateOperationEnum[] getAllowedOperations() {
		return allowedOperations;
	}

	public Boolean getIgnoreConflictsTakeNew() {
		return ignoreConflictsTakeNew;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public List<PropertyDiff> getPropertyDiffs() {
		return propertyDiffs;
	}

	public FileChange getUserChange() {
		return userChange;
	}

	@JsonIgnore
	public void setOwnFile(File ownFile) {
		this.ownFile = ownFile;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@JsonIgnore
	public void setBaseNewDir(String baseNewDir) {
		this.baseNewDir = baseNewDir;
	}

	@JsonIgnore
	public void setBaseOldDir(String baseOldDir) {
		this.baseOldDir = baseOldDir;
	}

	public void setMoved(Boolean moved) {
		this.moved = moved;
	}

	public void setUpdateOperation(UpdateOperationEnum updateOperation) {
		this.updateOperation = updateOperation;
	}

	public void setIgnoreConflictsTakeNew(Boolean ignoreConflictsTakeNew) {
		this.ignoreConflictsTakeNew = ignoreConflictsTakeNew;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public void setUserChange(FileChange userChange) {
		this.userChange = userChange;
	}
}
