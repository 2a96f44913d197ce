#!/usr/bin/env python3
"""The build's resource step (run by Maven in generate-sources; argument: the target folder).

1. Each AAR under target/aar (unpacked beside itself): its classes.jar (and libs/*.jar) go into target/classes,
   those under target/test-aar into target/test-classes; classes that a stand-in in stubs/java replaces are left out.
2. Each AAR's res/ is copied to target/aar-res and made readable to aapt v1 (../shared/GUIDE.md §2).
3. Debian's aapt makes R (co.silento.chat and each AAR's package) and target/resources.ap_, which the JDK's
   jarsigner signs as the installed app; target/updates gets the update stand-in's signed packages.
4. com/android/tools/test_config.properties tells Robolectric where the manifest and resources are.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
base = os.path.dirname(target)
manifest = os.path.join(base, "src/main/AndroidManifest.xml")


stand_ins = {os.path.relpath(f, os.path.join(base, "stubs/java"))[:-5]
             for f in glob.glob(os.path.join(base, "stubs/java/**/*.java"), recursive=True)}


def extract_classes(aar, into):
    jars = [os.path.join(aar, "classes.jar")] + glob.glob(os.path.join(aar, "libs/*.jar"))
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for n in z.namelist():
                    if n.endswith(".class") and n[:-6].split("$")[0] not in stand_ins:
                        z.extract(n, into)


def transform_res(src, dst):
    shutil.copytree(src, dst)
    for d in os.listdir(dst):
        m = re.search(r"-v(\d+)$", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(dst, d))
    files = glob.glob(os.path.join(dst, "*/*.xml"))
    macros = {}
    for f in files:
        text = open(f, encoding="utf-8").read()
        for name, body in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', text, re.S):
            macros[name] = body.strip()
    for f in files:
        text = open(f, encoding="utf-8").read()
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
        new = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', "", new, flags=re.S)
        if "/values" in f:
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', new)
            new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            new = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        if "/layout" in f:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


res_dirs, packages = [], []
for group, classes in (("aar", "classes"), ("test-aar", "test-classes")):
    for file in sorted(glob.glob(os.path.join(target, group, "*.aar"))):
        if group != "aar" and os.path.exists(os.path.join(target, "aar", os.path.basename(file))):
            continue
        aar = file[:-4]
        if not os.path.isdir(aar):
            with zipfile.ZipFile(file) as z:
                z.extractall(aar)
        stamp = os.path.join(target, classes, ".aar-" + os.path.basename(aar))
        if not os.path.exists(stamp):
            os.makedirs(os.path.join(target, classes), exist_ok=True)
            extract_classes(aar, os.path.join(target, classes))
            open(stamp, "w").close()
        if group != "aar":
            continue
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(aar, "AndroidManifest.xml")).read()).group(1)
        if pkg not in packages:
            packages.append(pkg)
        res = os.path.join(aar, "res")
        if os.path.isdir(res) and os.listdir(res):
            dst = os.path.join(target, "aar-res", os.path.basename(aar))
            if not os.path.exists(dst):
                transform_res(res, dst)
            res_dirs.append(dst)

gen = os.path.join(target, "generated-sources/r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(target, "resources.ap_")
assets = os.path.join(base, "src/main/assets")
cmd = ["aapt", "package", "-f", "-m", "--non-constant-id", "-M", manifest, "-S", os.path.join(base, "src/main/res")]
if os.path.isdir(assets):
    cmd += ["-A", assets]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["--auto-add-overlay", "--extra-packages", ":".join(packages),
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen, "-F", apk]
subprocess.run(cmd, check=True)

# The app's APK is signed with the JDK's tools as a release is: resources.ap_ is the installed app, signed
# with the app's key; target/updates holds the update stand-in's packages of this app, one signed with that
# key and one with another signer's.
updates = os.path.join(target, "updates")
os.makedirs(updates, exist_ok=True)
def sign(path, signer):
    keystore = os.path.join(updates, signer + ".p12")
    if not os.path.exists(keystore):
        subprocess.run(["keytool", "-genkeypair", "-keystore", keystore, "-storetype", "PKCS12", "-storepass", "android",
                        "-alias", signer, "-keyalg", "RSA", "-keysize", "2048", "-validity", "10000",
                        "-dname", "CN=" + signer], check=True, stdout=subprocess.DEVNULL)
    subprocess.run(["jarsigner", "-keystore", keystore, "-storepass", "android", "-sigalg", "SHA256withRSA",
                    "-digestalg", "SHA-256", path, signer], check=True, stdout=subprocess.DEVNULL)
shutil.copyfile(apk, os.path.join(updates, "other-signer.apk"))
sign(os.path.join(updates, "other-signer.apk"), "other-signer")
sign(apk, "app")
shutil.copyfile(apk, os.path.join(updates, "app.apk"))

props = os.path.join(target, "test-classes/com/android/tools/test_config.properties")
os.makedirs(os.path.dirname(props), exist_ok=True)
with open(props, "w") as f:
    f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\nandroid_custom_package=co.silento.chat\n"
            f"android_merged_assets={os.path.join(base, 'src/main/assets')}\n")
