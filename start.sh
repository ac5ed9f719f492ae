#!/usr/bin/env bash
# Starts the GloftLEGO MIDlet in MicroEmulator (from Maven) on a 240 x 320 screen.
# Without a display it starts one with Xvfb (DISPLAY :99); set DISPLAY to use your own.
set -e
cd "$(dirname "$0")"
[ -d target/classes ] || mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
if [ -z "$DISPLAY" ]; then
  export DISPLAY=:99
  Xvfb "$DISPLAY" -screen 0 800x600x24 >/dev/null 2>&1 &
  sleep 1
fi
exec java -cp "$(cat target/classpath.txt):target/classes" org.microemu.app.Main \
  --usesystemclassloader --resizableDevice 240 320 GloftLEGO
