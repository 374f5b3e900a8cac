#!/usr/bin/env bash
# Installs what the tests need (Debian packages), starts the stand-ins in stubs/ and runs the
# whole test suite under Xvfb.
set -eu
cd "$(dirname "$0")"
packages="xvfb xauth libgtk-3-0 libxtst6 fonts-dejavu-core"
if ! dpkg -s $packages >/dev/null 2>&1; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q $packages
fi
mkdir -p target/test-work
stubs/card.sh start target/test-work
stubs/card.sh reset
xvfb-run -a -s "-screen 0 1280x1024x24" mvn -B test
