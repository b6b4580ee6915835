#!/bin/bash
# Starts the local PostgreSQL the database jobs are tried and tested on (127.0.0.1:5432), with
# the database obnonor_test (user obnonor, password obnonor) holding two tables.
set -eu
dpkg -s postgresql >/dev/null 2>&1 || { apt-get update -qq; DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null; }
pg_lsclusters -h | grep -q online || pg_ctlcluster $(pg_lsclusters -h | head -1 | cut -d' ' -f1) main start
cd /tmp
su postgres -c "psql -q -v ON_ERROR_STOP=1" <<'SQL'
SELECT 'CREATE ROLE obnonor LOGIN PASSWORD ''obnonor''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'obnonor')\gexec
SELECT 'CREATE DATABASE obnonor_test OWNER obnonor' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'obnonor_test')\gexec
SQL
PGPASSWORD=obnonor psql -q -h 127.0.0.1 -U obnonor obnonor_test <<'SQL'
CREATE TABLE IF NOT EXISTS customer (id integer PRIMARY KEY, name varchar(80), city varchar(80));
CREATE TABLE IF NOT EXISTS orders (id integer PRIMARY KEY, customer_id integer REFERENCES customer(id), amount numeric(10,2));
SQL
