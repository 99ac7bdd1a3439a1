#!/usr/bin/env bash
# 启动摄像头驱动: mosquitto, /app/config/schema.json, 然后运行可执行 jar.
# 平台与 ISC 替身另用自己的命令启动: java -jar stubs/platform/target/platform-stub.jar
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/brokers.sh
[ -f 002_hikcamera/target/hikcamera-1.0.0.jar ] || mvn -B -q install -DskipTests
SUDO=""
[ "$(id -u)" = 0 ] || SUDO=sudo
$SUDO mkdir -p /app/config
$SUDO cp 002_hikcamera/src/main/resources/schema.json /app/config/schema.json
exec java -jar 002_hikcamera/target/hikcamera-1.0.0.jar "$@"
