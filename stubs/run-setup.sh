#!/usr/bin/env bash
# Starts IDA Setup under the Windows stand-in (README, "Stand-ins"; stubs/win-env.sh) on the sample data
# of stubs/sample, from the repo root:
#   bash stubs/run-setup.sh update  [setup args]  update the installed IDA 1.5.3 (with user config) to release 1.5.4
#   bash stubs/run-setup.sh install [setup args]  install release 1.5.4 into an empty "Program Files"
#   bash stubs/run-setup.sh shortcuts             the shortcut page (IdaShortcutPanel) alone
# The setup's classpath starts with the stand-in classes of stubs/java (mslinks.ShellLink: the
# real library writes links only for Windows drive paths), compiled into $IDA_RUN/stubs-classes.
# The run folder (IDA_RUN, default /tmp/ida-run) is wiped and laid anew on each start and kept
# afterwards, so its files can be looked at. Builds the jar first when it is missing.
set -euo pipefail
cd "$(dirname "$0")/.."

mode=${1:-}
case "$mode" in
	update|install|shortcuts) shift ;;
	*) echo "usage: bash stubs/run-setup.sh update|install [setup args, e.g. -noResourceCheck] | shortcuts" >&2; exit 2 ;;
esac

jar=target/ida-setup-1.5.4.jar
[ -f "$jar" ] || mvn -q package -DskipTests

IDA_RUN=${IDA_RUN:-/tmp/ida-run}
case "$(cd / && realpath -m "$IDA_RUN")" in
	/|/tmp|"$HOME"|"$PWD") echo "run-setup.sh: refusing to wipe IDA_RUN=$IDA_RUN" >&2; exit 2 ;;
esac
rm -rf -- "$IDA_RUN"
# shellcheck source=stubs/win-env.sh
source stubs/win-env.sh

stubClasses="$IDA_RUN/stubs-classes"
javac="$(dirname "$IDA_JAVA")/javac"
[ -x "$javac" ] || javac=javac
"$javac" -nowarn -d "$stubClasses" stubs/java/mslinks/ShellLink.java
classpath="$stubClasses:$jar:target/lib/*"
if [ "$mode" = shortcuts ]; then
	exec "$IDA_JAVA" "${IDA_JVM_FLAGS[@]}" -cp "$classpath" ida.setup.gui.IdaShortcutPanel
fi

sample=stubs/sample
release="$IDA_RUN/release/deploy"
mkdir -p "$IDA_RUN/release"
cp -R "$sample/release/deploy" "$release"
args=("-resourceFolder=$release")
if [ "$mode" = update ]; then
	cp -R "$sample/installed/IDA" "$ProgramFiles/IDA"
	mkdir -p "$APPDATA/IDA"
	cp -R "$sample/userconfig" "$APPDATA/IDA/config"
	args=("-appFolder=$ProgramFiles/IDA" "${args[@]}")
fi

echo "Run folder: $IDA_RUN ($mode; installation under $ProgramFiles, user config under $APPDATA/IDA/config)"
status=0
"$IDA_JAVA" "${IDA_JVM_FLAGS[@]}" -cp "$classpath" ida.setup.IdaSetup "${args[@]}" "$@" || status=$?
echo "Setup ended with exit status $status; files left in the run folder: $IDA_RUN"
exit "$status"
