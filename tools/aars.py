"""Puts the AAR dependencies on the class path: unpacks each one's classes.jar into the classes
folder, and writes the R class that its code refers to, from its R.txt, as an app build would.
Their resources are not packaged (Debian's aapt can't read them), so each name gets a unique id
of its own; the same type and name share one id across the libraries, as in a merged app.

usage: aars.py AAR_DIR CLASSES_DIR R_SOURCES_DIR
"""
import glob, io, os, re, sys, zipfile

aar_dir, classes_dir, r_dir = sys.argv[1:4]
ids = {}
type_ids = {}
for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar"))):
    with zipfile.ZipFile(aar) as archive:
        zipfile.ZipFile(io.BytesIO(archive.read("classes.jar"))).extractall(classes_dir)
        names = archive.namelist()
        symbols = archive.read("R.txt").decode().splitlines() if "R.txt" in names else []
        if not symbols:
            continue
        package = re.search(r'package="([^"]+)"', archive.read("AndroidManifest.xml").decode()).group(1)
    classes = {}
    for line in symbols:
        kind, rtype, name, value = line.split(" ", 3)
        if kind == "int[]":
            # The attrs of a styleable: the framework's keep their ids, the library's get theirs.
            attrs = [a.strip() for a in value.strip("{} ").split(",") if a.strip()]
            value = "{ " + ", ".join(a if a != "0x0" else "0" for a in attrs) + " }"
        elif rtype != "styleable":
            key = (rtype, name)
            if key not in ids:
                type_ids.setdefault(rtype, 0x20 + len(type_ids))
                ids[key] = 0x7F000000 | (type_ids[rtype] << 16) | sum(1 for t, _ in ids if t == rtype)
            value = hex(ids[key])
        classes.setdefault(rtype, []).append("        public static %s %s = %s;" % (kind, name, value))
    target = os.path.join(r_dir, *package.split("."))
    os.makedirs(target, exist_ok=True)
    with open(os.path.join(target, "R.java"), "w") as out:
        out.write("package %s;\n\npublic final class R {\n" % package)
        for rtype, fields in classes.items():
            out.write("    public static final class %s {\n%s\n    }\n" % (rtype, "\n".join(fields)))
        out.write("}\n")
