"""Stand-in for the packer's dm/gfx/tools/vk_android_build.py (--target vulkan pkg/ lib/): gives
each shader of pkg/ a result file in DMSH_VK_RESULTS (ShaderResults: DMVKRES1, the body's length,
a JSON body), keeping the ones already ok so a rerun continues, then writes the shader library
lib/v-<chain>/dmsh_vk.lib (the 128-byte header of ShaderLibs, then the shaders' keys) and its
inputs.tsv (the game's shader inputs, which Pack.libraryProblem compares)."""
import json
import os
import shutil
import struct
import sys

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "..",
                                "scripts"))
import standin  # noqa: E402

CHAIN, ABI, MAGIC = "eda8d97a233b", "674db0a4ff79", b"DMVKRES1"


def ok(path):
    try:
        with open(path, "rb") as f:
            b = f.read()
    except OSError:
        return False
    return b[:8] == MAGIC and b'"st":"ok"' in b[12:]


def field(s, n):
    return s.encode()[:n].ljust(n, b"\0")


def run(args):
    pkg, lib = args[-2], args[-1]
    res, game = os.environ["DMSH_VK_RESULTS"], os.environ["DM_GAME"]
    keys = sorted(n[:-4] for n in os.listdir(pkg) if n.endswith(".bin"))
    os.makedirs(res, exist_ok=True)
    done = sum(ok(os.path.join(res, k + ".r")) for k in keys)
    if done:
        print("resuming: %d of %d shaders have results" % (done, len(keys)))
    print("translating %d shaders" % (len(keys) - done))
    for k in keys:
        r = os.path.join(res, k + ".r")
        if ok(r):
            continue
        standin.work()
        body = json.dumps({"st": "ok", "key": k, "err": ""}, separators=(",", ":")).encode()
        standin.write(r, MAGIC + struct.pack("<I", len(body)) + body)
        done += 1
        standin.progress(done, len(keys), "translate")

    inputs = standin.game(game)["shader_inputs"]
    tmp, final = os.path.join(lib, "." + standin.VK + ".tmp"), os.path.join(lib, standin.VK)
    shutil.rmtree(tmp, ignore_errors=True)
    os.makedirs(tmp)
    # The library stage keeps the shader counts: the app shows it by its name alone.
    standin.progress(done, len(keys), "library")
    for _ in range(4):
        standin.work()
    head = (struct.pack("<II", 0x4B56534D, 1) + field(CHAIN, 16) + field(standin.VK[2:], 16)
            + field(game, 16) + field(inputs, 16))
    head = head.ljust(116, b"\0") + field(ABI, 12)
    standin.write(os.path.join(tmp, "dmsh_vk.lib"), head + "".join(k + "\n" for k in keys).encode())
    standin.write(os.path.join(tmp, "inputs.tsv"), "game\t%s\ninputs\t%s\n" % (game, inputs))
    shutil.rmtree(final, ignore_errors=True)
    os.rename(tmp, final)
    return 0


standin.main(run)
