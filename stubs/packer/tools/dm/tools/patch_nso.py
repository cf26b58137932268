"""Stand-in for the packer's NSO rewriter (patch_nso.py): rewrite() leaves a module's code as it
is, key() gives the module's .android.key as RewriteKey computes it: SHA-256 over the rewriter's
files (below, with their names), the module's name and bytes, the game's patches.py when it has
one, and the build rows of its game.tsv."""
import hashlib
import os

PARTS = ("patch_nso.py nso.py nso_code.py nso_asm.py nso_match.py sdk_patches.py ue_cvar.py"
         " ue_malloc.py ue_region.py loader_census.py").split()
TOOLS = os.path.dirname(os.path.abspath(__file__))


def rewrite(body):
    return body


def build_rows(tsv):
    out = ""
    for line in tsv.decode("latin-1").split("\n"):
        cols = [c.strip(" \r\x0b\x0c") for c in line.split("\t")]
        if cols[0] == "build":
            out += "\t".join(cols) + "\n"
    return out.encode("latin-1")


def key(game, module, body):
    h = hashlib.sha256()

    def part(name, b):
        h.update(name.encode() + b"\0")
        h.update(b)

    def read(p):
        with open(p, "rb") as f:
            return f.read()
    for n in PARTS:
        part(n, read(os.path.join(TOOLS, n)))
    h.update(module.encode() + b"\0")
    h.update(body)
    gd = os.path.join(os.path.dirname(TOOLS), "games", game)
    if os.path.isfile(os.path.join(gd, "patches.py")):
        part("patches.py", read(os.path.join(gd, "patches.py")))
    part("game.tsv build rows", build_rows(read(os.path.join(gd, "game.tsv"))))
    return h.hexdigest() + " target=android"
