#!/usr/bin/env bash
# Starts the example: Log4j loads this library from example/log4j2.xml and LogExample logs standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
ls target/apptemplate-log4j2-*.jar >/dev/null 2>&1 || mvn -q -B package -DskipTests >&2
jar=$(ls target/apptemplate-log4j2-*.jar | head -1)
mvn -q -B dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/example-classpath.txt >&2
cp="$jar:$(cat target/example-classpath.txt)"
javac -d target/example -cp "$cp" example/LogExample.java $(find stubs -name '*.java')
cp -r stubs/META-INF target/example/
exec java -cp "target/example:$cp" -Dlog4j2.configurationFile=example/log4j2.xml LogExample
