#!/usr/bin/env bash
# Prepara o que o Gradle faria para o app: desempacota os .aar que o Maven copiou, põe as classes
# de cada um em target/classes (as de teste em target/test-classes), gera as classes R e o
# resources.ap_ com o aapt do Debian e escreve a configuração com que o Robolectric acha os recursos.
# Uso: recursos-android.sh <target> <pasta dos fontes de R>
set -euo pipefail
target=$1
rdir=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$rdir"
res=()
pacotes=()
for tipo in main test; do
    destino=$target/classes
    [ "$tipo" = test ] && destino=$target/test-classes
    for aar in "$target/aar/$tipo"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$destino"
        fi
        if [ "$tipo" = main ] && [ -d "$dir/res" ]; then
            # O aapt 1 recusa <id name="x"/>; a forma antiga diz o mesmo.
            find "$dir/res" -path '*values*' -name '*.xml' \
                -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$dir/res")
            pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extras=$(printf '%s\n' "${pacotes[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$extras" -I "$framework" -J "$rdir" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=br.com.tallevel.somasegtecnico
PROPS
