#!/usr/bin/env bash
# GigaSpaces XAP stand-in (stubs/): the agent's process type "stopProcess": ends the process whose PID it is given.
kill "$1"
