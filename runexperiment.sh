#!/bin/sh
# Usage: ./runexperiment.sh <experiment> <algorithm> <#iterations> <id>
# Runs one experiment with one placement per step; set JAVA_OPTS for settings such as
# -DCdoRepositoryAddress=localhost:2036.
DIR=$(dirname "$0")
exec java $JAVA_OPTS -cp "$DIR/target/causa.jar:$DIR/target/lib/*" se.melsanor.cs.ds.causa.simulator.ExperimentRunner "$1" "$2" "$3" 1 "$4"
