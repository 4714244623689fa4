#!/usr/bin/env bash
# The start: builds the app, then runs it under Robolectric through the driver
# (src/test/java/com/cyvatro/android/AppDriver.java), which reads the user's input lines from standard input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile < /dev/null
exec mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.cyvatro.android.AppDriver \
  -Drobolectric.usePreinstrumentedJars=false
