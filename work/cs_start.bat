#!/bin/sh
# Start file of the communication server (Linux shell script under the Windows name that
# Server_Restart launches): starts the server from this folder, under a display of its own (xvfb-run),
# with the data sources CS_CW, CS_C3 and EasiNetLog in db/ and the classes of the build.
# This folder goes first on PATH, so the restart finds this file by its bare name, as Windows would.
# Further settings (serial ports -Dcomm.NAME=host:port) go in JAVA_TOOL_OPTIONS; a restarted server
# inherits them. Arguments are handed on to communication.Main.
cd "$(dirname "$0")" || exit 1
PATH="$(pwd):$PATH"
export PATH
exec xvfb-run -a java -Dfile.encoding=Cp1252 \
	-Dodbc.CS_CW="jdbc:h2:./db/CS_CW;INIT=RUNSCRIPT FROM 'schema/CS_CW.sql'" \
	-Dodbc.CS_C3="jdbc:h2:./db/CS_C3;INIT=RUNSCRIPT FROM 'schema/CS_C3.sql'" \
	-Dodbc.EasiNetLog="jdbc:h2:./db/EasiNetLog;INIT=RUNSCRIPT FROM 'schema/EasiNetLog.sql'" \
	-cp '../target/classes:../target/lib/*' communication.Main "$@"
