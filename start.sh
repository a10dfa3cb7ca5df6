#!/bin/bash
# Starts the program on these Linux machines: builds it, starts the site stand-in (stubs/site) in the
# background on loopback, then the program pointed at it, with stubs/bin (rundll32, taskkill) first on
# PATH, in a working folder outside the tree (the data folder C:\easymenuonline-print is made there).
#   EASYPRINT_TRABALHO  working folder (default ~/easyprint); the site's data is copied to its site/
#   EASYPRINT_PORTA     the site stand-in's port (default 8765)
set -e
RAIZ=$(cd "$(dirname "$0")" && pwd)
TRABALHO=${EASYPRINT_TRABALHO:-$HOME/easyprint}
PORTA=${EASYPRINT_PORTA:-8765}

cd "$RAIZ"
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p "$TRABALHO"
[ -d "$TRABALHO/site" ] || cp -r stubs/site/dados "$TRABALHO/site"

java stubs/site/SiteCardapio.java "$PORTA" "$TRABALHO/site" &
SITE=$!
trap 'kill $SITE' EXIT
sleep 2

cd "$TRABALHO"
export PATH="$RAIZ/stubs/bin:$PATH"
PROGRAMA=(java -Dfile.encoding=UTF-8 -DdominioSite="http://127.0.0.1:$PORTA/"
          -cp "$RAIZ/target/classes:$(cat "$RAIZ/target/classpath.txt")" com.quatenex.easyprint.Main)
if [ -n "$DISPLAY" ]; then "${PROGRAMA[@]}"; else xvfb-run -a "${PROGRAMA[@]}"; fi
