#!/usr/bin/env bash
# Starts on loopback every host Driver8's jobs and tests talk to. Safe to rerun: a host whose
# port already answers is left alone. Servers run in the background; logs and pids go to $HOSTS_DIR.
#   SMTP sink   127.0.0.1:2525   (no auth; messages printed to $HOSTS_DIR/smtp.log)
#   PostgreSQL  127.0.0.1:5432   d8user / d8pass, database d8db
#   Samba       127.0.0.1:1445   d8user / d8pass, share d8share
#   Kafka       127.0.0.1:9092   (KRaft controller on 127.0.0.1:9093)
#   MongoDB     127.0.0.1:27017  d8user / d8pass (stand-in from stubs/mongo)
set -euo pipefail
REPO=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
mkdir -p "${HOSTS_DIR:=/tmp/driver8-hosts}"
HOSTS_DIR=$(cd "$HOSTS_DIR" && pwd)
export DEBIAN_FRONTEND=noninteractive

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
# running NAME: the server this script started under NAME is still alive (maybe not listening yet)
running() { local pid; pid=$(cat "$HOSTS_DIR/$1.pid" 2>/dev/null) && kill -0 "$pid" 2>/dev/null; }
# bg NAME CMD...: run CMD in the background, output to NAME.log, pid to NAME.pid
bg() { local n=$1; shift; nohup "$@" >"$HOSTS_DIR/$n.log" 2>&1 </dev/null & echo $! >"$HOSTS_DIR/$n.pid"; }
# wait_port NAME PORT LOG: wait up to 90 s for PORT to answer, else print the log's tail and fail
wait_port() {
  local pid; pid=$(cat "$HOSTS_DIR/$1.pid" 2>/dev/null || true)
  for _ in $(seq 180); do
    if up "$2"; then echo "$1 up on 127.0.0.1:$2"; return; fi
    if [[ -n $pid ]] && ! kill -0 "$pid" 2>/dev/null; then break; fi  # died early
    sleep 0.5
  done
  echo "$1 did not come up on 127.0.0.1:$2; tail of $3:" >&2; tail -n 40 "$3" >&2; exit 1
}

# --- packages (installed without letting their init scripts start services) ---
missing=()
for p in samba python3-aiosmtpd; do
  dpkg -s "$p" 2>/dev/null | grep -q '^Status: install ok installed' || missing+=("$p")
done
if ((${#missing[@]})); then
  policy=/usr/sbin/policy-rc.d
  if [[ ! -e $policy ]]; then printf '#!/bin/sh\nexit 101\n' >"$policy"; chmod +x "$policy"; trap 'rm -f "$policy"' EXIT; fi
  apt-get update -q && apt-get install -y -q "${missing[@]}"
fi

# --- SMTP sink ---
up 2525 || running smtp || bg smtp /usr/bin/python3 -u -m aiosmtpd -n -l 127.0.0.1:2525

# --- PostgreSQL: Debian's cluster "main" of the newest installed version ---
PGV=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
if ! up 5432; then
  [[ -d /etc/postgresql/$PGV/main ]] || pg_createcluster -p 5432 "$PGV" main >/dev/null
  hba=/etc/postgresql/$PGV/main/pg_hba.conf  # password logins over TCP from 127.0.0.1
  grep -Eq '^host\s+all\s+all\s+127\.0\.0\.1/32\s+scram-sha-256' "$hba" || sed -i '1i host all all 127.0.0.1/32 scram-sha-256' "$hba"
  pg_ctlcluster "$PGV" main start
fi
wait_port postgres 5432 "/var/log/postgresql/postgresql-$PGV-main.log"
pg() { (cd / && runuser -u postgres -- psql -qAtX -v ON_ERROR_STOP=1 -c "$1"); }
[[ $(pg "select 1 from pg_roles where rolname='d8user'") == 1 ]] || pg "create role d8user"
pg "alter role d8user login password 'd8pass'"
[[ $(pg "select 1 from pg_database where datname='d8db'") == 1 ]] || pg "create database d8db owner d8user"

# --- Samba: own config and state under $HOSTS_DIR/samba ---
S=$HOSTS_DIR/samba
if ! up 1445 && ! running samba; then
  mkdir -p "$S"/{private,lock,state,cache,pid,ncalrpc,log,share} && chmod 777 "$S/share"
  cat >"$S/smb.conf" <<EOF
[global]
  workgroup = WORKGROUP
  server role = standalone server
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = 1445
  disable netbios = yes
  server min protocol = SMB2_02
  map to guest = never
  load printers = no
  printcap name = /dev/null
  disable spoolss = yes
  private dir = $S/private
  passdb backend = tdbsam:$S/private/passdb.tdb
  lock directory = $S/lock
  state directory = $S/state
  cache directory = $S/cache
  pid directory = $S/pid
  ncalrpc dir = $S/ncalrpc
  log file = $S/log/%m.log
[d8share]
  path = $S/share
  read only = no
  force user = root
  create mask = 0666
  directory mask = 0777
EOF
  id d8user >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin d8user
  printf 'd8pass\nd8pass\n' | smbpasswd -c "$S/smb.conf" -a -s d8user >/dev/null
  bg samba smbd --foreground --no-process-group --debug-stdout -s "$S/smb.conf"
fi

# --- Kafka: the broker jar from Maven Central, single KRaft node ---
K=$HOSTS_DIR/kafka
if ! up 9092 && ! running kafka; then
  mkdir -p "$K"
  cat >"$K/pom.xml" <<'EOF'
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
  <groupId>local</groupId><artifactId>kafka-broker</artifactId><version>1</version>
  <dependencies>
    <dependency><groupId>org.apache.kafka</groupId><artifactId>kafka_2.13</artifactId><version>3.9.0</version></dependency>
    <dependency><groupId>org.slf4j</groupId><artifactId>slf4j-simple</artifactId><version>1.7.36</version></dependency>
  </dependencies>
  <build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version></plugin></plugins></build>
</project>
EOF
  mvn -q -B -f "$K/pom.xml" dependency:build-classpath -Dmdep.outputFile="$K/classpath.txt"
  cat >"$K/server.properties" <<EOF
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$K/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
num.partitions=1
auto.create.topics.enable=true
delete.topic.enable=true
EOF
  cp=$(cat "$K/classpath.txt")
  if [[ ! -f $K/data/meta.properties ]]; then  # format the storage once, with a random cluster id
    id=$(head -c 16 /dev/urandom | base64 | tr '+/' '-_' | cut -c 1-22)
    java -cp "$cp" kafka.tools.StorageTool format -t "$id" -c "$K/server.properties" >"$K/format.log" 2>&1 \
      || { tail -n 20 "$K/format.log" >&2; exit 1; }
  fi
  bg kafka java -Xmx512m -cp "$cp" kafka.Kafka "$K/server.properties"
fi

# --- MongoDB stand-in (stubs/mongo) ---
M=$REPO/stubs/mongo
if ! up 27017 && ! running mongo; then
  mvn -q -B -f "$M/pom.xml" compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
  bg mongo env MONGO_STUB_HOST=127.0.0.1 MONGO_STUB_PORT=27017 MONGO_STUB_USER=d8user MONGO_STUB_PASSWORD=d8pass \
    java -cp "$M/target/classes:$(cat "$M/target/classpath.txt")" mongostub.MongoStub
fi

wait_port smtp 2525 "$HOSTS_DIR/smtp.log"
wait_port samba 1445 "$HOSTS_DIR/samba.log"
wait_port kafka 9092 "$HOSTS_DIR/kafka.log"
wait_port mongo 27017 "$HOSTS_DIR/mongo.log"
