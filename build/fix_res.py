#!/usr/bin/env python3
"""Rewrites an unpacked AAR's res/ into what Debian's aapt (v1) reads: `<id name="x"/>` becomes
`<item type="id" name="x"/>`, `format` goes from `<attr name="android:...">`, percent dimens
become fraction items and res/*-v30+ folders go. With --ids OUT -S DIR ...: writes OUT declaring
every `@+id/...` of those res folders, since aapt v1 fails on forward references."""
import os, re, shutil, sys

def fix(res):
    for folder in os.listdir(res):
        m = re.search(r"-v(\d+)", folder)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, folder))
            continue
        if not folder.startswith("values"):
            continue
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            text = open(path, encoding="utf-8").read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
            new = re.sub(r'<dimen name="([^"]+)">([-\d.]+%)</dimen>',
                         r'<item name="\1" type="fraction">\2</item>', new)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)

def ids(out, dirs):
    found = set()
    for d in dirs:
        for root, _, files in os.walk(d):
            for f in files:
                if f.endswith(".xml"):
                    found.update(re.findall(r"@\+id/([A-Za-z0-9_.]+)", open(os.path.join(root, f), encoding="utf-8").read()))
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w", encoding="utf-8") as w:
        w.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for i in sorted(found):
            w.write(f'    <item type="id" name="{i}"/>\n')
        w.write("</resources>\n")

if sys.argv[1] == "--ids":
    ids(sys.argv[2], [a for a in sys.argv[3:] if a != "-S"])
else:
    fix(sys.argv[1])
