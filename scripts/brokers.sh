#!/usr/bin/env bash
# 安装(缺少时, 用 apt-get)并启动 Debian 的 mosquitto(1883)与 rabbitmq-server(5672), 等它们可用
set -euo pipefail
SUDO=""
[ "$(id -u)" = 0 ] || SUDO=sudo
need=()
[ -x /usr/sbin/mosquitto ] || need+=(mosquitto)
[ -x /usr/sbin/rabbitmq-server ] || need+=(rabbitmq-server)
if [ ${#need[@]} -gt 0 ]; then
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq "${need[@]}" >/dev/null
fi
open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
open 1883 || $SUDO /usr/sbin/mosquitto -d
open 5672 || $SUDO /usr/sbin/rabbitmq-server -detached
for _ in $(seq 120); do open 1883 && open 5672 && break; sleep 1; done
$SUDO /usr/sbin/rabbitmqctl await_startup >/dev/null
