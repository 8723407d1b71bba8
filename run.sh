#!/usr/bin/env bash
# Starts the web application at http://localhost:8080 with the servers it talks to, all on this
# machine: GreenMail (SMTP 3025, IMAP 3143, mail API 8083), S3Mock (S3 on 9090, bucket pelbeno),
# the payment gateway stand-in of stubs/ (8091) and the Facebook stand-in of stubs/ (HTTPS on
# 127.0.0.1:443). MariaDB must already run on 127.0.0.1:3306. Ctrl-C stops them all.
set -euo pipefail
cd "$(dirname "$0")"

mvn -B -q -DskipTests package dependency:build-classpath \
	-Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
# S3Mock keeps no objects between runs; a folder left by a stopped run would keep it from starting
rm -rf target/run/s3
mkdir -p target/run
trap 'kill $(jobs -p) 2>/dev/null' EXIT

java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.hostname=127.0.0.1 \
	-Dgreenmail.auth.disabled -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=8083 \
	-jar target/servers/greenmail-standalone.jar > target/run/greenmail.log 2>&1 &
initialBuckets=pelbeno root="$PWD/target/run/s3" java -jar target/servers/s3mock-exec.jar \
	--server.port=9191 --com.adobe.testing.s3mock.httpPort=9090 > target/run/s3mock.log 2>&1 &
java -cp "target/test-classes:$(cat target/classpath.txt)" gateway.PaymentGatewayStub 8091 \
	> target/run/gateway.log 2>&1 &

# The Facebook stand-in answers Facebook's own addresses: a certificate of its own for them,
# trusted by the application only, and a hosts file that points them at this machine.
rm -f target/run/facebook.p12 target/run/facebook.crt target/run/trust.p12
keytool -genkeypair -keystore target/run/facebook.p12 -storetype PKCS12 -storepass changeit \
	-alias facebook -keyalg RSA -validity 30 -dname CN=www.facebook.com \
	-ext SAN=dns:www.facebook.com,dns:graph.facebook.com 2>/dev/null
keytool -exportcert -keystore target/run/facebook.p12 -storepass changeit -alias facebook \
	-file target/run/facebook.crt 2>/dev/null
keytool -importcert -noprompt -keystore target/run/trust.p12 -storetype PKCS12 -storepass changeit \
	-alias facebook -file target/run/facebook.crt 2>/dev/null
printf '127.0.0.1 localhost %s\n127.0.0.1 www.facebook.com graph.facebook.com\n' "$(hostname)" \
	> target/run/hosts
java -cp "target/test-classes:$(cat target/classpath.txt)" facebook.FacebookStub 443 \
	target/run/facebook.p12 changeit > target/run/facebook.log 2>&1 &

# Hibernate's and Spring's class proxies need java.lang opened on this JDK
java --add-opens java.base/java.lang=ALL-UNNAMED -Djdk.net.hosts.file=target/run/hosts \
	-Djavax.net.ssl.trustStore=target/run/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
	-jar target/servers/jetty-runner.jar --port 8080 target/pelbeno-1.0-SNAPSHOT.war
