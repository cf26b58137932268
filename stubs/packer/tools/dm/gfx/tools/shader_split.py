"""Stand-in for the packer's dm/gfx/tools/shader_split.py (romfs exefs pkg/ shader_map.tsv
shader_facts.tsv shader_pairs.tsv pso_pairs.tsv): finds the shaders of the game (DM_GAME) as its
shader_map.tsv in the tools lists them, one file each in pkg/, and writes the tables; the map is
the game's own, byte for byte. What it found is kept in DM_SPLIT_RESUME, so a rerun continues."""
import os
import shutil
import sys

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "..",
                                "scripts"))
import standin  # noqa: E402


def run(args):
    pkg, smap, facts, pairs, pso = args[2:7]
    game = os.environ["DM_GAME"]
    listed = standin.game_file(game, "shader_map.tsv")
    shaders = standin.rows(listed)
    scan = os.environ.get("DM_SPLIT_RESUME") or pkg + ".scan"
    os.makedirs(scan, exist_ok=True)
    os.makedirs(pkg, exist_ok=True)
    n, had = len(shaders), sum(os.path.isfile(os.path.join(scan, s[0] + ".bin")) for s in shaders)
    if had:
        print("resuming: %d of %d shaders found before" % (had, n))
    for i, (key, stage) in enumerate(shaders):
        print("progress: %d/%d" % (i, n))
        found = os.path.join(scan, key + ".bin")
        if not os.path.isfile(found):
            standin.work()
            standin.write(found, "stand-in %s shader %s of %s\n" % (stage, key, game))
        shutil.copyfile(found, os.path.join(pkg, key + ".bin"))
    print("progress: %d/%d" % (n, n))
    shutil.copyfile(listed, smap)
    standin.write(facts, "".join("%s\t%s\t%d\n" % (k, s, os.path.getsize(
        os.path.join(pkg, k + ".bin"))) for k, s in shaders))
    # Each vertex shader with the fragment shader after it.
    vs = [k for k, s in shaders if s == "vertex"]
    fs = [k for k, s in shaders if s == "fragment"]
    standin.write(pairs, "".join("%s\t%s\n" % p for p in zip(vs, fs)))
    standin.write(pso, "".join("pso_%d\t%s\t%s\n" % (i, v, f) for i, (v, f) in enumerate(zip(vs, fs))))
    return 0


standin.main(run)
