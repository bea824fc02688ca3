#!/usr/bin/env bash
# Starts the stand-in for the app's backend (server.js): installs its npm packages, makes a
# self-signed certificate for the app's host names and a trust store for the test JVM, makes sure
# MariaDB runs with the database diosting, its user and tables, then starts the server in the
# background and waits until it answers. Log: stubs/run/server.log.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p run

[ -d node_modules/socket.io ] && [ -d node_modules/mysql ] || npm install --no-audit --no-fund --loglevel=error

if [ ! -f run/truststore.jks ]; then
  names=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sDNS:%s", (i > 2 ? "," : ""), $i}' hosts)
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=stub" -addext "subjectAltName=$names" \
    -keyout run/key.pem -out run/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias stub -file run/cert.pem -keystore run/truststore.jks -storepass changeit >/dev/null
fi

sql() { mysql -uroot -h127.0.0.1 "$@"; }
if ! sql -e 'SELECT 1' >/dev/null 2>&1; then
  command -v mariadbd >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null; }
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
  for _ in $(seq 60); do sql -e 'SELECT 1' >/dev/null 2>&1 && break; sleep 1; done
fi
sql <<'SQL'
CREATE DATABASE IF NOT EXISTS diosting DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'DB_USER'@'%' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'DB_USER'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL ON diosting.* TO 'DB_USER'@'%';
GRANT ALL ON diosting.* TO 'DB_USER'@'localhost';
SQL
sql diosting < ../src/main/sql/chat_user_messages.sql
sql diosting < schema.sql

if [ -f run/server.pid ] && kill -0 "$(cat run/server.pid)" 2>/dev/null; then kill "$(cat run/server.pid)"; sleep 1; fi
nohup node server.js >> run/server.log 2>&1 &
echo $! > run/server.pid
for _ in $(seq 30); do
  curl -s -o /dev/null http://127.0.0.1/app/index.php/board/notice/ && exit 0
  sleep 1
done
echo "stub server did not answer; see stubs/run/server.log" >&2
exit 1
