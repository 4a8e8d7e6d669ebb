#!/usr/bin/env bash
# Starts MariaDB on loopback (if it is not running), creates the epv database and user, loads the schema.
set -e
here=$(cd "$(dirname "$0")" && pwd)
if ! mysqladmin ping --silent 2>/dev/null; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
  (mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mysqladmin ping --silent 2>/dev/null && break; sleep 1; done
fi
mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS epv;
CREATE USER IF NOT EXISTS 'epv'@'localhost' IDENTIFIED BY 'epv';
CREATE USER IF NOT EXISTS 'epv'@'127.0.0.1' IDENTIFIED BY 'epv';
GRANT ALL ON epv.* TO 'epv'@'localhost';
GRANT ALL ON epv.* TO 'epv'@'127.0.0.1';
SQL
mysql -uroot epv < "$here/schema.sql"
