"""Stand-in for the packer's shared tool runtime: what the stand-in tools (pack_android.py,
shader_split.py, vk_android_build.py) have in common. Each unit of work takes NXPACK_STANDIN_MS
milliseconds (100 when unset), so that a pause can catch a tool part way."""
import os
import sys
import time

REPO = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
# The shader chain these tools make libraries for: the folder the app reads them from.
VK = "v-31b81e5c07ac"


def work():
    time.sleep(int(os.environ.get("NXPACK_STANDIN_MS") or 100) / 1000)


def progress(done, total, stage=""):
    print("progress %d %d %s" % (done, total, stage))


def write(path, data):
    # Written beside the target and moved over it, so a reader never sees a part.
    with open(path + ".tmp", "wb") as f:
        f.write(data if isinstance(data, bytes) else data.encode())
    os.replace(path + ".tmp", path)


def game_file(game, name):
    return os.path.join(REPO, "dm", "games", game, name)


def rows(path):
    """The cells of a .tsv's lines, without comments and empty lines."""
    with open(path, encoding="utf-8") as f:
        return [l.rstrip("\n").split("\t") for l in f if l.strip() and not l.startswith("#")]


def game(gid):
    """The first value of each key of the game's game.tsv."""
    out = {}
    for r in rows(game_file(gid, "game.tsv")):
        out.setdefault(r[0], r[1] if len(r) > 1 else "")
    return out


def main(run):
    # SIGINT ends a tool with 130, the code PackService takes for an interruption.
    try:
        sys.exit(run(sys.argv[1:]))
    except KeyboardInterrupt:
        print("stopped (interrupted)")
        sys.exit(130)
    except (OSError, ValueError, KeyError) as e:
        print("[RED] %s: %s" % (type(e).__name__, e))
        sys.exit(1)
