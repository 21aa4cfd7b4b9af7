#!/usr/bin/env bash
# The start: runs the processor the way its host does, KSP1 inside the Kotlin compiler, over a
# folder of annotated sources (default: example/). The generated Kotlin goes to target/start/kotlin.
# Prints the errors that the processor reports (its info log is left out), then the files written.
set -eo pipefail
cd "$(dirname "$0")"
sources=$(realpath "${1:-example}")
rm -rf target/start
mvn -q -B -Dstyle.color=never -DskipTests package exec:exec@start -Dstart.sources="$sources" \
    2>&1 | awk '/^(info|warning|logging): |^\[/{show=0} /^(error|exception): /{show=1} show'
find target/start/kotlin -name '*.kt' | sort
