#!/usr/bin/env bash
# The start: builds the project and runs the example host on standard input (see README.md).
set -e
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
    io.nebula.vpn_service.example.ExampleKt "$@"
