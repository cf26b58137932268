"""Stand-in for the packer's NSO module reader (nso.py): the code modules of a dump at a version,
from a dump folder (its base/ or the update's exefs/, as DumpLayout resolves them) or from a .nup
(the package BuildCheck.mod reads; stored files only). Hashed into the rewrite key (RewriteKey)."""
import os
import struct

NONE = 0xFFFFFFFF


def modules(dump, version):
    """{name: bytes} of the exefs modules (the names without a dot), main first."""
    nup = dump.endswith(".nup") and os.path.isfile(dump)
    found = (nup_modules if nup else dir_modules)(dump, version)
    return dict(sorted(found.items(), key=lambda m: (m[0] != "main", m[0])))


def dir_modules(dump, v):
    base = os.path.join(dump, "base")
    # A folder with exefs/ and no base/ is a flattened base.
    if not os.path.isdir(base) and os.path.isdir(os.path.join(dump, "exefs")):
        base = dump
    out = {}
    # The update's own module wins over the base's.
    for d in [base] + ([os.path.join(dump, "updates", str(v))] if v else []):
        ex = os.path.join(d, "exefs")
        for n in sorted(os.listdir(ex)) if os.path.isdir(ex) else []:
            if "." not in n and os.path.isfile(os.path.join(ex, n)):
                with open(os.path.join(ex, n), "rb") as f:
                    out[n] = f.read()
    return out


def nup_modules(path, v):
    with open(path, "rb") as f:
        def at(off, n):
            f.seek(off)
            b = f.read(n)
            if len(b) != n:
                raise ValueError(path + ": cut short")
            return b
        h = at(0, 128)
        if h[:4] != b"NUP\x01":
            raise ValueError(path + ": not a .nup of format 1")
        toc, = struct.unpack_from("<Q", h, 8)
        npkg, = struct.unpack_from("<I", h, 72)
        dirs, files, pool = struct.unpack_from("<QQQ", at(toc + 8, 24))
        odir = toc + 48 + 64 * npkg
        ofile, okids = odir + 24 * dirs, odir + 24 * dirs + 80 * files
        pkgs = [struct.unpack_from("<QIIIIB", at(toc + 48 + 64 * i, 25)) for i in range(npkg)]
        # (title, root, exefs, romfs, version, kind): an update's own exefs, else the base's
        base = next((p for p in pkgs if p[5] == 0), None)
        own = next((p for p in pkgs if p[5] == 1 and p[4] == v), None) if v else base
        pick = own if own and own[2] != NONE else base if own else None
        if pick is None or pick[2] == NONE:
            raise ValueError("%s has no exefs for version %d" % (path, v))
        _, _, first, count = struct.unpack_from("<IIII", at(odir + 24 * pick[2], 16))
        out = {}
        for i in range(count):
            k, = struct.unpack_from("<I", at(okids + 4 * (first + i), 4))
            if k < dirs:
                continue
            rec = at(ofile + 80 * (k - dirs), 80)
            no, nl, size, eo = struct.unpack_from("<IIQQ", rec)
            name = at(toc + pool + no, nl).decode()
            if "." in name:
                continue
            if rec[64] != 0:
                raise ValueError("%s: %s is compressed; the stand-in reads stored files only"
                                 % (path, name))
            out[name] = at(eo, size) if size else b""
    return out
