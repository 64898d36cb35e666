#!/usr/bin/env bash
# Starts the stand-in (stubs/StandIn.java) for the domain-list server and the site, runs a command
# beside it, then stops it. With no command, it starts the app under Robolectric (the Launcher).
# The pom points domains.example at this machine with the hosts file written here, and trusts the
# certificate made here with keytool.
set -u
cd "$(dirname "$0")/.."
out=stubs/out pass=stubpass port=18080
rm -rf $out && mkdir -p $out && cp -r stubs/www $out/www
printf '127.0.0.1 domains.example\n127.0.0.1 localhost\n' > $out/hosts
keytool -genkeypair -keystore $out/key.p12 -storepass $pass -alias site -keyalg RSA -validity 2 \
  -dname CN=domains.example -ext san=dns:domains.example >/dev/null 2>&1
keytool -exportcert -keystore $out/key.p12 -storepass $pass -alias site -file $out/site.cer >/dev/null 2>&1
keytool -importcert -noprompt -keystore $out/trust.p12 -storepass $pass -alias site -file $out/site.cer >/dev/null 2>&1
java stubs/StandIn.java $out/www $port $out/key.p12 $pass &
trap "kill $! 2>/dev/null" EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
[ $# -gt 0 ] || set -- mvn -B -q test -Dtest=Launcher
"$@"
