#!/usr/bin/env bash
# Starts a throwaway MariaDB for this project on 127.0.0.1:3306 (root, no password),
# with its data under target/mariadb, unless a server already answers there.
set -eu
cd "$(dirname "$0")"
answers() { mariadb-admin --protocol=tcp -h 127.0.0.1 -P 3306 -u root ping >/dev/null 2>&1; }
answers && exit 0
dir="$PWD/target/mariadb"
if [ ! -d "$dir/data/mysql" ]; then
  mkdir -p "$dir"
  mariadb-install-db --no-defaults --user="$(id -un)" --datadir="$dir/data" \
    --auth-root-authentication-method=normal --skip-test-db >"$dir/install.log" 2>&1
fi
nohup mariadbd --no-defaults --user="$(id -un)" --datadir="$dir/data" --bind-address=127.0.0.1 --port=3306 \
  --socket="$dir/mariadb.sock" --pid-file="$dir/mariadb.pid" >"$dir/server.log" 2>&1 &
for _ in $(seq 60); do answers && exit 0; sleep 1; done
echo "MariaDB did not start, see $dir/server.log" >&2
exit 1
