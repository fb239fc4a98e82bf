#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs onto the class path, makes the R classes and the
resource APK with Debian's aapt, and copies the sources that are not listed in build/excluded.txt into target/src."""
import glob, os, re, shutil, subprocess, sys, zipfile

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(top, 'target')
classes, work = os.path.join(target, 'classes'), os.path.join(target, 'aar')
os.makedirs(classes, exist_ok=True)
packages, res_dirs = [], []
for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
    out = os.path.join(work, os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        zipfile.ZipFile(aar).extractall(out)
        if os.path.exists(os.path.join(out, 'classes.jar')):
            zipfile.ZipFile(os.path.join(out, 'classes.jar')).extractall(classes)
        # aapt 10 does not read some forms of newer AARs: <id name=".."/>, the API 31 attribute android:lStar,
        # a format given to an android: attribute, and <macro> (its value is put where @macro/ names it)
        # resources for API 30 and later need a newer framework than Debian's
        for newer in glob.glob(os.path.join(out, 'res', '*-v3[0-9]*')):
            shutil.rmtree(newer)
        files = glob.glob(os.path.join(out, 'res', '*', '*.xml'))
        macros = {}
        for f in files:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()))
        for f in files:
            text = open(f, encoding='utf-8').read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', fixed)
            fixed = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', fixed)
            fixed = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', fixed)
            fixed = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros[m.group(1)], fixed)
            fixed = fixed.replace('"@id/', '"@+id/')
            if fixed != text:
                open(f, 'w', encoding='utf-8').write(fixed)
    manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    if os.path.isdir(os.path.join(out, 'res')) and os.listdir(os.path.join(out, 'res')):
        res_dirs.append(os.path.join(out, 'res'))

# AARs that only the tests use (Robolectric's androidx.test) go onto the test class path
for aar in glob.glob(os.path.join(target, 'test-aars', '*.aar')):
    if not os.path.exists(os.path.join(target, 'aars', os.path.basename(aar))):
        with zipfile.ZipFile(aar) as z:
            if 'classes.jar' in z.namelist():
                z.extract('classes.jar', os.path.join(work, 'test'))
                zipfile.ZipFile(os.path.join(work, 'test', 'classes.jar')).extractall(os.path.join(target, 'test-classes'))

packages += ['com.talentum.talouselama', 'fi.selbenix.editions', 'fi.selbenix.common', 'fi.selbenix.maggio.library',
             'fi.selbenix.maggio.library.standalone']
gen = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.join(top, 'src', 'main', 'AndroidManifest.xml'),
       '-I', '/usr/share/android-framework-res/framework-res.apk', '-S', os.path.join(top, 'src', 'main', 'res')]
for r in res_dirs:
    cmd += ['-S', r]
cmd += ['--extra-packages', ':'.join(sorted(set(packages))), '-J', gen, '-F', os.path.join(target, 'resources.ap_')]
if subprocess.run(cmd).returncode:
    sys.exit("aapt failed")

excluded = {l.strip() for l in open(os.path.join(top, 'build', 'excluded.txt')) if l.strip() and not l.startswith('#')}
src = os.path.join(target, 'src')
shutil.rmtree(src, ignore_errors=True)
for root in ('src/main/java', 'stubs/java'):
    for dirpath, _, names in os.walk(os.path.join(top, root)):
        for name in names:
            path = os.path.relpath(os.path.join(dirpath, name), top)
            if path not in excluded and not any(path.startswith(e) for e in excluded if e.endswith('/')):
                dest = os.path.join(src, os.path.relpath(path, root))
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                shutil.copy2(os.path.join(top, path), dest)
