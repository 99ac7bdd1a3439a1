#!/usr/bin/env bash
# 构建所有模块并运行全部测试(真实的 mosquitto 与 RabbitMQ, stubs/ 中的替身)
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/brokers.sh
mvn -B verify
