#!/usr/bin/env bash
# Packs src/main/res, src/main/assets and the manifest into target/resources.ap_ for Robolectric.
# Every resource keeps the id that the checked-in R.java gives it: a public.xml is derived from
# R.java, and the R.java that aapt writes is compared with it.
set -euo pipefail
cd "$(dirname "$0")/.."
R=src/main/java/cn/zenmetix/viral/R.java
PUB=target/public-res/values
mkdir -p "$PUB" target/aapt-gen
awk '
  /public static final class/ { type = $5; next }
  /public static final int/ {
    split($5, kv, "="); sub(/;.*/, "", kv[2])
    if (type == "id") ids = ids "  <item type=\"id\" name=\"" kv[1] "\"/>\n"
    pub = pub "  <public type=\"" type "\" name=\"" kv[1] "\" id=\"" kv[2] "\"/>\n"
  }
  END { printf "<resources>\n%s%s</resources>\n", ids, pub }
' "$R" > "$PUB/public.xml"
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S target/public-res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F target/resources.ap_ -J target/aapt-gen
ids() { grep -o '[A-Za-z0-9_]*=0x7f[0-9a-f]*' "$1" | sort; }
if ! diff <(ids "$R") <(ids target/aapt-gen/R.java); then
  echo "aapt gave ids other than those of $R" >&2
  exit 1
fi
