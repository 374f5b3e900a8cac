#!/usr/bin/env bash
# Starts the signing service from this checkout: ./start.sh [ssl] [startup]
# Under Xvfb when there is no display.
set -eu
cd "$(dirname "$0")"
if [ -z "${DISPLAY:-}" ]; then
	exec xvfb-run -a -s "-screen 0 1280x1024x24" "$0" "$@"
fi
exec mvn -q -B compile javafx:run -Dargs="$*"
