#!/usr/bin/env bash
# Starts the web application at http://localhost:8080 with the servers it talks to, all on this
# machine: GreenMail (SMTP 3025, IMAP 3143, mail API 8083), S3Mock (S3 on 9090, bucket pelbeno)
# and the payment gateway stand-in of stubs/ (8091). MariaDB must already run on 127.0.0.1:3306.
# Ctrl-C stops them all.
set -euo pipefail
cd "$(dirname "$0")"

mvn -B -q -DskipTests test-compile dependency:copy@servers dependency:build-classpath \
	-Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
mkdir -p target/run
trap 'kill $(jobs -p) 2>/dev/null' EXIT

java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.hostname=127.0.0.1 \
	-Dgreenmail.auth.disabled -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=8083 \
	-jar target/servers/greenmail-standalone.jar > target/run/greenmail.log 2>&1 &
initialBuckets=pelbeno root="$PWD/target/run/s3" java -jar target/servers/s3mock-exec.jar \
	--server.port=9191 --com.adobe.testing.s3mock.httpPort=9090 > target/run/s3mock.log 2>&1 &
java -cp "target/test-classes:$(cat target/classpath.txt)" gateway.PaymentGatewayStub 8091 \
	> target/run/gateway.log 2>&1 &

# Hibernate's and Spring's class proxies need java.lang opened on this JDK
MAVEN_OPTS="${MAVEN_OPTS:-} --add-opens java.base/java.lang=ALL-UNNAMED" mvn -B jetty:run
