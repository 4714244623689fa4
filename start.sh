#!/usr/bin/env bash
# The start: builds the app, then runs it under Robolectric through the driver
# (src/test/java/com/cyvatro/android/AppDriver.java), which reads the user's input lines from standard input.
# ./start.sh [folder [-Dname=value...]]: the folder keeps the app's files and settings from one run to the next.
# The app runs in a Java process of its own, as on a device, so an exception escaping one of its threads
# reaches the default handler the app installs.
set -euo pipefail
cd "$(dirname "$0")"
# the device's shell, where the app looks for it (Android keeps it in /system/bin)
[ -e /system/bin/sh ] || { mkdir -p /system/bin && ln -s /bin/sh /system/bin/sh; }
data=(); props=(); main=com.cyvatro.android.AppDriver
if [ $# -gt 0 ]; then data=("-Dstart.data=$(realpath -m "$1")"); shift; fi
for a in "$@"; do case $a in -Dexec.mainClass=*) main=${a#*=} ;; *) props+=("$a") ;; esac; done
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath < /dev/null
exec java -cp "target/test-classes:target/classes:$(cat target/start.classpath)" \
  -Drobolectric.usePreinstrumentedJars=false "${data[@]}" "${props[@]}" "$main"
