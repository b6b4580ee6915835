#!/bin/bash
# Builds everything, assembles the IDE and runs the in-host JUnit tests in its workbench under
# Xvfb; prints "N passed, N failed" and exits non-zero on a failure.
# usage: host/test.sh [test class name]
set -e
ROOT=$(cd "$(dirname "$0")" && pwd)
cd $ROOT/.. && rm -rf $ROOT/eclipse/plugins && mvn -B -q package
$ROOT/assemble.sh
rm -rf $ROOT/ws-test
cd $ROOT/eclipse
ONLY=${1:+-Dtests.only=$1}
GDK_BACKEND=x11 xvfb-run -a -s "-screen 0 1280x800x24" \
	java $ONLY -Dobnonor.test.db.url=${OBNONOR_TEST_DB_URL:-jdbc:postgresql://127.0.0.1:5432/obnonor_test} \
	-jar plugins/org.eclipse.equinox.launcher_*.jar -configuration configuration -clean \
	-data $ROOT/ws-test -consoleLog -nosplash -application com.obnonor.tests.app
