#!/bin/sh
# Usage: ./runbenchmark.sh <experiment> <algorithm> <action> <id>
DIR=$(dirname "$0")
exec java $JAVA_OPTS -cp "$DIR/target/causa.jar:$DIR/target/lib/*" se.melsanor.cs.ds.causa.simulator.BenchmarkRunner "$1" "$2" "$3" "$4"
