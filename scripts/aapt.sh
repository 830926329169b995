#!/usr/bin/env bash
# Unpacks each AAR (its classes.jar for the class paths, its res/ and manifest for aapt), then makes R
# (the app's and every AAR's R class) and the resource package with Debian's aapt.
# Arguments: the folder holding the AAR files, the folder to unpack them in, the build folder, the R source folder.
set -euo pipefail
files=$1; aars=$2; out=$3; rdir=$4
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$out/aapt
rm -rf "$work" "$rdir" "$aars"; mkdir -p "$work/res" "$rdir" "$aars"

python3 - "$files" "$aars" <<'PY'
import os, sys, zipfile
files, aars = sys.argv[1:]
for name in os.listdir(files):
    if name.endswith('.aar'):
        with zipfile.ZipFile(os.path.join(files, name)) as z:
            z.extractall(os.path.join(aars, name[:-4]),
                         [m for m in z.namelist() if m in ('classes.jar', 'AndroidManifest.xml') or m.startswith('res/')])
PY

# aapt1 rejects some forms that newer AAR values use: rewrite copies of them.
res_args=(); packages=()
for aar in "$aars"/*/; do
  name=$(basename "$aar")
  [ -d "$aar/res" ] || continue
  cp -r "$aar/res" "$work/res/$name"
  find "$work/res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
  res_args+=(-S "$work/res/$name")
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done

# android:lStar (API 31) is missing from Debian's API 29 framework-res: a one-attribute supplement gives it
# the id it has in SDK 35, which Robolectric runs.
sup=$work/supplement
mkdir -p "$sup/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$sup/AndroidManifest.xml"
cat > "$sup/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$sup/AndroidManifest.xml" -S "$sup/res" -I "$framework" -F "$sup/supplement.apk" >/dev/null

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --auto-add-overlay --extra-packages "$extra" -I "$framework" -I "$sup/supplement.apk" \
  -J "$rdir" -F "$out/visink.ap_" --non-constant-id 2> >(grep -v 'is beyond type entryCount' >&2)
