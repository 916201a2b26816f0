#!/usr/bin/env bash
# Starts or stops the local S3 server (s3proxy) on the endpoint named in s3proxy.properties.
# Usage: stubs/s3proxy/s3proxy.sh start|stop
set -e
cd "$(dirname "$0")"
case "$1" in
start)
	if [ -f s3proxy.pid ] && kill -0 "$(cat s3proxy.pid)" 2>/dev/null; then
		exit 0
	fi
	mvn -q -B dependency:build-classpath -Dmdep.outputFile=classpath.txt
	rm -rf data && mkdir -p data
	java -cp "$(cat classpath.txt)" org.gaul.s3proxy.Main --properties s3proxy.properties > s3proxy.log 2>&1 &
	echo $! > s3proxy.pid
	port=$(sed -n 's/^s3proxy.endpoint=.*:\([0-9]*\)$/\1/p' s3proxy.properties)
	for i in $(seq 60); do
		if (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null; then
			exit 0
		fi
		sleep 1
	done
	echo "s3proxy did not start, see stubs/s3proxy/s3proxy.log" >&2
	exit 1
	;;
stop)
	if [ -f s3proxy.pid ]; then
		kill "$(cat s3proxy.pid)" 2>/dev/null || true
		rm -f s3proxy.pid
	fi
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2
	;;
esac
