#!/usr/bin/env bash
# generate-sources step. Needs Debian packages aapt, android-framework-res, unzip.
# In: target/aars.txt (dependency:list). Out: aar classes in target/classes,
# R.java in target/generated-sources/r, target/resources.ap_ (for Robolectric).
set -euo pipefail
B=$1; T=$B/target; A=$T/aars; G=$T/generated-sources/r; C=$T/classes
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$A" "$G"; changed=0; keep=" "
# 1. unzip new/changed aars; rewrite AAPT2-only syntax that aapt1 rejects
while IFS=: read -r g a _ _ _ path; do
  d=$A/${g}_$a; keep="$keep${g}_$a "
  [ "$(cat "$d/.from" 2>/dev/null)" = "$path" ] && continue
  rm -rf "$d"; unzip -qo "$path" -d "$d"; changed=1
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr (format="[^"]*" )?name="(android:[^"]+)"( format="[^"]*")?#<attr name="\2"#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  echo "$path" > "$d/.from"
done < <(sed -n 's/^ *\([^ ]*:aar:[^ ]*\).*/\1/p' "$T/aars.txt")
for d in "$A"/*/; do case "$keep" in *" $(basename "$d") "*) ;; *) rm -rf "$d"; changed=1 ;; esac; done
# 2. aar classes.jar + libs/*.jar into target/classes (emptied when the aar set changed)
if [ $changed = 1 ] || [ ! -f "$C/.aars" ]; then
  rm -rf "$C"; mkdir -p "$C"
  for j in "$A"/*/classes.jar "$A"/*/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$C"; fi; done
  rm -f "$C/META-INF/MANIFEST.MF"; touch "$C/.aars"
fi
# 3. aapt (skipped when nothing changed)
M=$B/src/main/AndroidManifest.xml; R=$B/src/main/res
if [ $changed = 0 ] && [ -f "$G/.done" ] && [ -z "$(find "$R" "$M" "$0" -newer "$G/.done" | head -1)" ]; then exit 0; fi
# the app's assets and each aar's, merged as the Android build does
rm -rf "$T/assets"; mkdir -p "$T/assets"
for d in "$B/src/main/assets" "$A"/*/assets; do if [ -d "$d" ]; then cp -r "$d"/. "$T/assets"; fi; done
args=(-S "$R" -A "$T/assets")
for d in "$A"/*/; do if [ -n "$(ls -A "${d}res" 2>/dev/null)" ]; then args+=(-S "${d}res"); fi; done
rm -rf "$G"; mkdir -p "$G"
aapt package -f -m --auto-add-overlay -M "$M" -I "$FW" --extra-packages obmevio.common -J "$G" -F "$T/resources.ap_" --output-text-symbols "$T" "${args[@]}"
# 4. each library package's R: the symbols of its R.txt with the final ids from target/R.txt
for d in "$A"/*/; do
  [ -s "${d}R.txt" ] || continue
  echo "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1) ${d}R.txt"
done | sort | awk '{f[$1] = f[$1] " " $2} END {for (p in f) print p f[p]}' | while read -r p files; do
  mkdir -p "$G/${p//.//}"
  sort -u -k2,3 $files | awk -v pkg="$p" '
    NR == FNR { k = $2 " " $3; $1 = $2 = $3 = ""; v[k] = substr($0, 4); next }
    FNR == 1 { print "package " pkg ";\npublic final class R {" }
    !(($2 " " $3) in v) { next }   # symbol of an older version of a dependency
    $2 != t { if (t != "") print "}"; t = $2; print "public static final class " t " {" }
    { print "public static final " $1 " " $3 " = " v[$2 " " $3] ";" }
    END { if (t != "") print "}"; print "}" }' "$T/R.txt" - > "$G/${p//.//}/R.java"
done
touch "$G/.done"; echo "android-res: R for $(find "$G" -name R.java | wc -l) packages, $T/resources.ap_"
