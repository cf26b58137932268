"""Stand-in for the packer's scripts/pack_android.py. With --code-only it rewrites each code
module of the dump at --version into --out: <module>.patched.bin, then <module>.android.key (a
rerun keeps the modules whose key is already right). Otherwise it finishes the pack in --out: the
shader library from --shader-cache into shaders/, then pack.tsv (Pack.read)."""
import os
import shutil
import sys

import standin
sys.path.insert(0, os.path.join(standin.REPO, "dm", "tools"))
import nso  # noqa: E402
import patch_nso  # noqa: E402


def opt(args, k):
    return args[args.index(k) + 1]


def rewrite(out, game, mods):
    n = len(mods)
    for i, (m, body) in enumerate(mods.items()):
        standin.progress(i, n, "rewrite")
        k = patch_nso.key(game, m, body)
        kf, bf = os.path.join(out, m + ".android.key"), os.path.join(out, m + ".patched.bin")
        if os.path.isfile(bf) and os.path.isfile(kf) and open(kf).read().strip() == k:
            print("kept", m)
            continue
        # The key goes first, so a rewrite stopped here leaves the module unfinished.
        if os.path.exists(kf):
            os.remove(kf)
        standin.work()
        standin.write(bf, patch_nso.rewrite(body))
        standin.write(kf, k + "\n")
        print("rewrote", m)
    standin.progress(n, n, "rewrite")
    return 0


def pack(out, game, ver, mods, cache):
    standin.progress(0, 1, "pack")
    for m in mods:
        if not os.path.isfile(os.path.join(out, m + ".android.key")):
            print("[RED] %s is not rewritten in %s: the rewrite comes first" % (m, out))
            return 1
    src, dst = os.path.join(cache, standin.VK), os.path.join(out, "shaders", standin.VK)
    if not os.path.isfile(os.path.join(src, "dmsh_vk.lib")):
        print("[RED] no shader library in " + cache)
        return 1
    standin.work()
    # An adopted pack's cache is its own shaders/ folder: nothing to copy then.
    if not (os.path.isdir(dst) and os.path.samefile(src, dst)):
        tmp = os.path.join(out, "shaders", "." + standin.VK + ".tmp")
        shutil.rmtree(tmp, ignore_errors=True)
        shutil.copytree(src, tmp)
        shutil.rmtree(dst, ignore_errors=True)
        os.rename(tmp, dst)
    rows = [("format", "1"), ("target", "android"), ("title_id", game),
            ("name", standin.game(game).get("name", game)), ("version", str(ver)),
            ("modules", " ".join(mods)),
            ("romfs", "base/romfs" if ver == 0 else "updates/%d/romfs" % ver)]
    rows += [("build", "%s=%s" % (m, b[0x40:0x60].hex())) for m, b in mods.items()
             if b[:4] == b"NSO0" and len(b) >= 0x60]
    rows.append(("shaders", "shaders/%s/dmsh_vk.lib" % standin.VK))
    standin.write(os.path.join(out, "pack.tsv"), "".join("%s\t%s\n" % r for r in rows))
    standin.progress(1, 1, "pack")
    return 0


def run(args):
    out, ver, game = opt(args, "--out"), int(opt(args, "--version")), os.environ["DM_GAME"]
    mods = nso.modules(args[0], ver)
    if not mods:
        print("[RED] %s has no code modules at version %d" % (args[0], ver))
        return 1
    os.makedirs(out, exist_ok=True)
    if "--code-only" in args:
        return rewrite(out, game, mods)
    return pack(out, game, ver, mods, opt(args, "--shader-cache"))


standin.main(run)
