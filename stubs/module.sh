#!/bin/bash
# Starts the stand-in SUSHI module (SushiModule.java) on a virtual serial port pair made by socat.
# The program's end of the pair is DIR/ttyProg; the module writes boot.bin and flash.bin to DIR.
dir=${1:-/tmp/sushi}
mkdir -p "$dir"
rm -f "$dir/ttyProg" "$dir/ttyModule"
socat pty,raw,echo=0,link="$dir/ttyProg" pty,raw,echo=0,link="$dir/ttyModule" &
while [ ! -e "$dir/ttyModule" ]; do sleep 0.1; done
exec java "$(dirname "$0")/SushiModule.java" "$dir/ttyModule" "$dir"
