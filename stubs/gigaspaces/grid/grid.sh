#!/usr/bin/env bash
# GigaSpaces XAP stand-in (stubs/): starts the grid of this machine: a lookup service on the locator port, a
# deployment manager and container for processing units, and an agent that runs the process types in processes/.
# Usage: grid.sh [-group NAME] [-port PORT]    (defaults: group MAGIC_XPI_DEFAULT_GROUP, port 4174)
# The processing units it runs look the grid up as LOOKUPGROUPS / LOOKUPLOCATORS say, which this script sets.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
group=MAGIC_XPI_DEFAULT_GROUP
port=4174
while [ $# -gt 1 ]; do
	case "$1" in
		-group) group=$2 ;;
		-port) port=$2 ;;
		*) echo "usage: grid.sh [-group NAME] [-port PORT]" >&2; exit 2 ;;
	esac
	shift 2
done
export LOOKUPGROUPS=$group LOOKUPLOCATORS=localhost:$port
exec java --add-exports java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED \
	--add-exports java.xml/com.sun.org.apache.xml.internal.utils=ALL-UNNAMED \
	--add-exports java.xml/com.sun.org.apache.xml.internal.serializer=ALL-UNNAMED \
	-cp "$here/../target/classes:$(cat "$here/../target/classpath.txt")" \
	standin.gigaspaces.Grid -group "$group" -port "$port" -host localhost -processes "$here/processes"
