#!/bin/bash
# Stops the stand-ins that stubs/start.sh started, each by the process id it wrote.
run=$(cd "$(dirname "$0")/.." && pwd)/stubs/run
for name in server postgres; do
  if [ -f "$run/$name.pid" ]; then
    pid=$(cat "$run/$name.pid")
    kill "$pid" 2>/dev/null && while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
    rm -f "$run/$name.pid"
  fi
done
