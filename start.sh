#!/usr/bin/env bash
# Builds the app, starts the server stand-in unless one listens already, and runs the app from
# Begin under Robolectric, reading commands from standard input (see README).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
exec java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=target/stub-key.jks -Djavax.net.ssl.trustStorePassword=changeit \
  org.junit.runner.JUnitCore com.garnoro.Start
