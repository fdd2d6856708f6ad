#!/bin/sh
# JVM options of the orchestration server, read by its start script. The control center keeps its
# own options (remote debugging) between the ##CC-START and ##CC-END lines.
CATALINA_OPTS="${CATALINA_OPTS} -Xmx2048m"
##CC-START
##CC-END
