#!/usr/bin/env bash
# Installs memcached and redis-server from Debian's packages when they are missing, and starts each
# on 127.0.0.1 (11211 and 6379) unless something already listens there.
set -e
if ! command -v memcached >/dev/null || ! command -v redis-server >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq memcached redis-server >/dev/null
fi
listening() {
	(exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}
if ! listening 11211; then
	memcached -d -u root -l 127.0.0.1 -p 11211
fi
if ! listening 6379; then
	redis-server --bind 127.0.0.1 --port 6379 --save "" --daemonize yes >/dev/null
fi
for port in 11211 6379; do
	for i in $(seq 50); do
		listening $port && break
		sleep 0.1
	done
	listening $port || { echo "nothing listens on 127.0.0.1:$port" >&2; exit 1; }
done
