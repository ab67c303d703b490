#!/usr/bin/env bash
# Stand-in for the integration server's engine process (stubs/engine): the grid agent's process type "xpi-engine"
# (GlobalSettings.magicXPIconfigFileName); runs one server with the argument the agent passes.
here=$(cd "$(dirname "$0")" && pwd)
engine="$here/../../../engine"
exec java --add-exports java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED \
	--add-exports java.xml/com.sun.org.apache.xml.internal.utils=ALL-UNNAMED \
	--add-exports java.xml/com.sun.org.apache.xml.internal.serializer=ALL-UNNAMED \
	-cp "$engine/target/classes:$(cat "$engine/target/classpath.txt")" standin.engine.Engine "$1"
