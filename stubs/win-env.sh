# shellcheck shell=bash
# Stand-in for a Windows machine's environment (README, "Stand-ins"), to be sourced:
#   IDA_RUN=/tmp/ida-run; source stubs/win-env.sh
# Points the Windows environment variables that IDA Setup reads at folders under $IDA_RUN,
# creates those folders (desktops, start menus with program groups), puts the cscript stand-in
# (stubs/bin) first on PATH, and sets IDA_JAVA and IDA_JVM_FLAGS: a JVM that reports Windows,
# with java.util.prefs (the registry) in files of the run's own.
# IDA_JVM_FLAGS is a bash array (os.name holds a space): "$IDA_JAVA" "${IDA_JVM_FLAGS[@]}" ...
if [ -z "${IDA_RUN:-}" ]; then
	echo "win-env.sh: set IDA_RUN to the run folder first" >&2
	return 1
fi
IDA_RUN=$(mkdir -p "$IDA_RUN" && cd "$IDA_RUN" && pwd)
IDA_STUBS=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
export IDA_RUN IDA_STUBS

export ProgramFiles="$IDA_RUN/ProgramFiles"
export programfiles="$ProgramFiles"
export USERPROFILE="$IDA_RUN/Users/user"
export APPDATA="$USERPROFILE/AppData/Roaming"
export LOCALAPPDATA="$USERPROFILE/AppData/Local"
export PUBLIC="$IDA_RUN/Users/Public"
export ProgramData="$IDA_RUN/ProgramData"
export TMP="$IDA_RUN/Temp"
export TEMP="$TMP"
export PATH="$IDA_STUBS/bin:$PATH"

startMenu="Microsoft/Windows/Start Menu/Programs"
mkdir -p "$ProgramFiles" "$APPDATA/$startMenu/Accessories" "$APPDATA/$startMenu/Tools" \
	"$LOCALAPPDATA" "$USERPROFILE/Desktop" "$PUBLIC/Desktop" \
	"$ProgramData/$startMenu/Administrative Tools" "$TMP" "$IDA_RUN/prefs/user" "$IDA_RUN/prefs/system"
unset startMenu

# Temurin 25: Java 17 refuses to start processes (IDA.exe, cscript) under os.name "Windows 10".
IDA_JAVA=$(compgen -G '/usr/lib/jvm/temurin-25*/bin/java' | head -n 1)
if [ -z "$IDA_JAVA" ]; then
	echo "win-env.sh: no /usr/lib/jvm/temurin-25*/bin/java; using java from PATH (cannot start IDA.exe or cscript)" >&2
	IDA_JAVA=java
fi
export IDA_JAVA
# shellcheck disable=SC2034  # used by the script that sources this file
IDA_JVM_FLAGS=(
	"-Dos.name=Windows 10"
	-Djava.util.prefs.PreferencesFactory=java.util.prefs.FileSystemPreferencesFactory
	"-Djava.util.prefs.userRoot=$IDA_RUN/prefs/user"
	"-Djava.util.prefs.systemRoot=$IDA_RUN/prefs/system"
	"-Djava.io.tmpdir=$TMP"
)
