"""Copies an AAR's res/ folder, rewritten so that Debian's aapt (Android 10) can link it."""
import os, re, shutil, sys

src, dst = sys.argv[1], sys.argv[2]
shutil.rmtree(dst, ignore_errors=True)

macros = {}
for root, _, names in os.walk(src):
    for n in names:
        if n.endswith(".xml"):
            text = open(os.path.join(root, n), encoding="utf-8").read()
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[m.group(1)] = m.group(2).strip()


def styleable(m):
    seen = set()

    def attr(a):
        name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
        if name in seen or name == "android:lStar":
            return ""
        seen.add(name)
        return re.sub(r'\s+format="[^"]*"', "", a.group(0)) if name.startswith("android:") else a.group(0)
    return re.sub(r"[ \t]*<attr [^>]*?/>\n?", attr, m.group(0))


for root, _, names in os.walk(src):
    folder = os.path.basename(root)
    v = re.search(r"-v(\d+)$", folder)
    if v and int(v.group(1)) >= 30:
        continue
    out_dir = os.path.join(dst, os.path.relpath(root, src))
    os.makedirs(out_dir, exist_ok=True)
    for n in names:
        path = os.path.join(root, n)
        if not n.endswith(".xml"):
            shutil.copy(path, out_dir)
            continue
        text = open(path, encoding="utf-8").read()
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
        text = re.sub(r'[ \t]*<attr name="android:lStar"\s*/>\n?', "", text)
        text = re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", styleable, text, flags=re.S)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                      r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        if folder.startswith("layout"):
            text = re.sub(r'"@id/', '"@+id/', text)
        open(os.path.join(out_dir, n), "w", encoding="utf-8").write(text)
