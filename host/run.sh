#!/bin/bash
# Starts the IDE with the product's plug-ins (build first with host/test.sh or
# `mvn package && host/assemble.sh`). usage: host/run.sh <workspace folder>
ROOT=$(cd "$(dirname "$0")" && pwd)
WS=$(realpath -m "${1:-$ROOT/ws}")
cd $ROOT/eclipse
RUN=(java -jar plugins/org.eclipse.equinox.launcher_*.jar -configuration configuration -clean -data "$WS" -consoleLog)
if [ -n "$DISPLAY" ]; then exec "${RUN[@]}"; fi
GDK_BACKEND=x11 exec xvfb-run -a -s "-screen 0 1280x800x24" "${RUN[@]}"
