#!/usr/bin/env bash
# Starts the app on its host stand-in (Robolectric): stubs/start.sh REFERENCE TEXT REFTEXT [STEP ...]
set -e
cd "$(dirname "$0")/.."
mkdir -p target
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test > target/build.log 2>&1 || { cat target/build.log; exit 1; }
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
	-cp "target/test-classes:target/classes:$(cat target/classpath.txt)" stubs.AppHost "$@"
