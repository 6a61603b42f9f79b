#!/usr/bin/env bash
# Installs MariaDB from Debian's packages if missing, starts it on localhost and makes the job engine's
# databases (ompconfig, srcdb, trgdb), its user and the config schema. Safe to run again.
set -euo pipefail
export PATH="$PATH:/usr/sbin:/sbin"
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || (mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld &&
    (mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &))
  for _ in $(seq 1 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi

mariadb <<'SQL'
create database if not exists ompconfig;
create database if not exists srcdb;
create database if not exists trgdb;
create user if not exists 'calnotor'@'localhost' identified by 'calnotor';
grant all on ompconfig.* to 'calnotor'@'localhost';
grant all on srcdb.* to 'calnotor'@'localhost';
grant all on trgdb.* to 'calnotor'@'localhost';
SQL
mariadb ompconfig < src/main/resources/jobconfig.sql
mariadb ompconfig < stubs/mdmdict.sql
echo "MariaDB ready on localhost:3306"
