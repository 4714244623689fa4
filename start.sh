#!/usr/bin/env bash
# The start: builds the app, then runs it under Robolectric through the driver
# (src/test/java/com/cyvatro/android/AppDriver.java), which reads the user's input lines from standard input.
# ./start.sh [folder [-Dname=value...]]: the folder keeps the app's files and settings from one run to the next.
set -euo pipefail
cd "$(dirname "$0")"
data=()
if [ $# -gt 0 ]; then data=("-Dstart.data=$(realpath -m "$1")"); shift; fi
mvn -q -B test-compile < /dev/null
exec mvn -q -B exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.cyvatro.android.AppDriver \
  -Drobolectric.usePreinstrumentedJars=false "${data[@]}" "$@"
