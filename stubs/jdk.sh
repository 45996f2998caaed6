#!/usr/bin/env bash
# Prints the home of a JDK 21 or newer: JAVA_HOME when it is one, else one found under /usr/lib/jvm.
for candidate in "${JAVA_HOME:-}" $(ls -d /usr/lib/jvm/*/ 2>/dev/null | sort -rV); do
    candidate=${candidate%/}
    [ -x "$candidate/bin/javac" ] || continue
    version=$("$candidate/bin/java" -XshowSettings:properties -version 2>&1 \
        | sed -n 's/^ *java.specification.version = //p')
    if [ "${version%%.*}" -ge 21 ] 2>/dev/null; then
        echo "$candidate"
        exit 0
    fi
done
echo "No JDK 21 or newer was found; set JAVA_HOME to one." >&2
exit 1
