#!/usr/bin/env bash
# Runs a command with local replacements of the servers the library talks to, on 127.0.0.1:
# DynamoDB = dynalite (npm, pinned in stubs/package.json), S3 = S3Proxy (Maven, stubs/s3proxy/pom.xml)
# with the in-memory blob store. Installs what is missing, starts both on free ports, exports
#   DYNAMODB_ENDPOINT, S3_ENDPOINT, S3_ACCESS_KEY, S3_SECRET_KEY
# runs the command, stops both servers and exits with the command's exit code.
# Usage: bash stubs/with-servers.sh COMMAND [ARGS...]
set -euo pipefail

STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
[ $# -gt 0 ] || { echo "usage: $0 COMMAND [ARGS...]" >&2; exit 2; }

# 1. install what is missing (install output goes to stderr)
if [ ! -d "$STUBS/node_modules" ]; then
	(cd "$STUBS" && npm ci --ignore-scripts --no-audit --no-fund >&2)
fi
CPFILE="$STUBS/s3proxy/target/classpath.txt"
if [ ! -f "$CPFILE" ] || [ ! -f "$(cut -d: -f1 "$CPFILE")" ]; then
	mvn -B -q -f "$STUBS/s3proxy/pom.xml" dependency:build-classpath -Dmdep.outputFile="$CPFILE" >&2
fi

# 2. start both servers on free ports
LOGS="$(mktemp -d)"
DYN_PID=""
S3_PID=""
cleanup() {
	local rc=$?
	for pid in $DYN_PID $S3_PID; do
		kill "$pid" 2>/dev/null || true
		wait "$pid" 2>/dev/null || true
	done
	if [ "$rc" -eq 0 ]; then rm -rf "$LOGS"; else echo "with-servers.sh: exit $rc; server logs in $LOGS" >&2; fi
}
trap cleanup EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

read -r DYN_PORT S3_PORT < <(node -e '
const net = require("net"), a = net.createServer(), b = net.createServer();
a.listen(0, "127.0.0.1", () => b.listen(0, "127.0.0.1", () => {
	console.log(a.address().port + " " + b.address().port); a.close(); b.close();
}));')

S3_ACCESS_KEY=local
S3_SECRET_KEY=local
cat > "$LOGS/s3proxy.properties" <<EOF
s3proxy.endpoint=http://127.0.0.1:$S3_PORT
s3proxy.authorization=aws-v2-or-v4
s3proxy.identity=$S3_ACCESS_KEY
s3proxy.credential=$S3_SECRET_KEY
jclouds.provider=transient
jclouds.identity=$S3_ACCESS_KEY
jclouds.credential=$S3_SECRET_KEY
EOF
cat > "$LOGS/logback.xml" <<EOF
<configuration><appender name="out" class="ch.qos.logback.core.ConsoleAppender"><encoder><pattern>%d %-5level %logger{20} - %msg%n</pattern></encoder></appender><root level="INFO"><appender-ref ref="out"/></root></configuration>
EOF

node "$STUBS/node_modules/dynalite/cli.js" --host 127.0.0.1 --port "$DYN_PORT" \
	--createTableMs 0 --deleteTableMs 0 --updateTableMs 0 >"$LOGS/dynalite.log" 2>&1 &
DYN_PID=$!
java -Dlogback.configurationFile="$LOGS/logback.xml" -cp "$(cat "$CPFILE")" org.gaul.s3proxy.Main --properties "$LOGS/s3proxy.properties" >"$LOGS/s3proxy.log" 2>&1 &
S3_PID=$!

# wait (at most 60 s) until both accept connections
for port in $DYN_PORT $S3_PORT; do
	for i in $(seq 600); do
		if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then break; fi
		if [ "$i" -eq 600 ] || ! kill -0 "$DYN_PID" 2>/dev/null || ! kill -0 "$S3_PID" 2>/dev/null; then
			echo "with-servers.sh: the servers did not start (port $port)" >&2
			tail -n 50 "$LOGS"/*.log >&2
			exit 1
		fi
		sleep 0.1
	done
done

# 3. run the command
export DYNAMODB_ENDPOINT="http://127.0.0.1:$DYN_PORT"
export S3_ENDPOINT="http://127.0.0.1:$S3_PORT"
export S3_ACCESS_KEY S3_SECRET_KEY
set +e
"$@"
exit $?
