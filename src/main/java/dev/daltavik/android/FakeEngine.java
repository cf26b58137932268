/*
 * Simulates the pack tools: run picks a simulation by the tool's file name and arguments, then
 * writes the progress lines, output files and exit code the real tool would, with timed sleeps
 * standing in for the work. Every simulation appends to the log at logPath. A stop set by
 * interrupt makes the sleep throw, so run returns INTERRUPTED. translate keeps a progress mark in
 * the cache so a rerun resumes, and pack copies the library that library wrote into the same
 * cache, so vk_android_build.py must run before pack_android.py for that cache.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

/**
 * An engine that simulates the pack tools without running them.
 *
 * Simulates only what the code listens to: the progress lines, a
 * duration, a result, and the files. NX_FAKE_FAIL names a tool that fails
 * partway; NX_FAKE_RATE sets the simulated shaders a second.
 */
final class FakeEngine implements PackEngine {
  /** Shader total used when the game's profile gives none. */
  static final int DKB_SHADERS = 22852;

  /**
   * Volatile so that a stop set by interrupt on another thread is seen by work's loop on the
   * thread inside run.
   */
  private volatile boolean stop;

  @Override public boolean simulated() { return true; }
  @Override public void interrupt() { stop = true; }

  @Override
  public int run(String tool, String[] argv, String logPath) {
    // Cleared at the start of each run, so an interrupt only stops a run already under way; one
    // that comes before a run is lost.
    stop = false;
    List<String> args = Arrays.asList(argv);
    // Append mode lets several tool runs share one log, and autoflush makes each progress line
    // reach the file as soon as it is printed.
    try (PrintStream log = new PrintStream(
        new FileOutputStream(logPath, true), true, "UTF-8")) {
      try {
        log.println("[fake] " + tool + " " + String.join(" ", argv));
        String name = new File(tool).getName();
        // System.getenv returns null when NX_FAKE_FAIL is unset, so equals is false and nothing
        // fails.
        boolean fail = name.equals(System.getenv("NX_FAKE_FAIL"));
        // Checked before the plain pack branch because both branches match the same tool name.
        if (name.equals("pack_android.py") && args.contains("--code-only")) {
          return rewrite(log, new File(arg(args, "--out")), fail);
        }
        if (name.equals("pack_android.py")) {
          return pack(log, new File(arg(args, "--out")),
              new File(arg(args, "--shader-cache")));
        }
        if (name.equals("shader_split.py")) {
          return split(log, new File(argv[2]).getParentFile(), fail);
        }
        if (name.equals("vk_android_build.py")) {
          int rc = translate(log, new File(argv[3]), fail);
          // The library step runs only after translate returns 0.
          return rc != 0 ? rc : library(log, new File(argv[3]));
        }
        log.println("[RED] fake engine: no simulation for " + tool);
        return 2;
      } catch (IOException e) {
        log.println("[RED] " + e);
        return 1;
      }
    } catch (InterruptedException e) {
      return INTERRUPTED;
    } catch (IOException e) {
      // The log itself could not be opened.
      return 1;
    }
  }

  /**
   * Returns "." when the key is absent or is the last argument, so the path falls back to the
   * current folder.
   */
  private static String arg(List<String> a, String key) {
    int i = a.indexOf(key);
    return i >= 0 && i + 1 < a.size() ? a.get(i + 1) : ".";
  }

  /**
   * Sleeps in slices of 1 to 50 ms and checks stop between them. For example, 150 ms is about
   * three slices, so a stop is seen within about 50 ms.
   */
  private void work(long ms) throws InterruptedException {
    long end = System.nanoTime() + ms * 1_000_000L;
    while (System.nanoTime() < end) {
      if (stop) throw new InterruptedException();
      Thread.sleep(Math.min(50, Math.max(1, (end - System.nanoTime()) / 1_000_000L)));
    }
    if (stop) throw new InterruptedException();
  }

  /**
   * Writes a .tmp file and then moves it over the target in one step, so a reader sees either the
   * old file or the new one, never a partial file.
   */
  private static void write(File f, String text) throws IOException {
    File tmp = new File(f.getPath() + ".tmp");
    Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
    Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING);
  }

  private int rewrite(PrintStream log, File out, boolean fail)
      throws InterruptedException, IOException {
    out.mkdirs();
    String[] modules = {"main", "sdk"};
    for (int i = 0; i < modules.length; i++) {
      log.println("progress " + i + " " + modules.length + " rewrite " + modules[i]);
      // The failure comes after the first module's wait and before its file is written, so a
      // failed rewrite leaves no patched files.
      work(4000); // four seconds per module
      if (fail) {
        log.println("[RED] simulated failure (NX_FAKE_FAIL)");
        return 1;
      }
      write(new File(out, modules[i] + ".patched.bin"), "");
      log.println("rewrote " + modules[i] + " (simulated)");
    }
    log.println("progress " + modules.length + " " + modules.length + " rewrite");
    return 0;
  }

  private int split(PrintStream log, File out, boolean fail)
      throws InterruptedException, IOException {
    out.mkdirs();
    // d runs from 0 to 158000 in steps of 2000, which gives 81 lines. A failure comes at d=80000,
    // after 40 waits of 150 ms.
    final int total = 158000;
    // A progress line every 2000 of the total.
    for (int d = 0; d <= total; d += 2000) {
      log.println("progress: " + d + "/" + total);
      if (fail && d > total / 2) {
        log.println("[RED] simulated failure (NX_FAKE_FAIL)");
        return 1;
      }
      work(150);
    }
    new File(out, "pkg").mkdirs();
    for (String t : new String[] {"shader_map.tsv", "shader_facts.tsv",
        "shader_pairs.tsv", "pso_pairs.tsv"}) {
      write(new File(out, t), "# simulated\n");
    }
    return 0;
  }

  private int translate(PrintStream log, File cache, boolean fail)
      throws InterruptedException, IOException {
    cache.mkdirs();
    // Uses the profile's shaderTotal only when it is positive; otherwise DKB_SHADERS.
    int total = Profile.of(game()) != null
        && Profile.of(game()).shaderTotal > 0
        ? Profile.of(game()).shaderTotal : DKB_SHADERS;
    // Resume from the fake's own progress mark: a rerun after a failure
    // continues, it does not start over.
    File count = new File(cache, "fake.done");
    int done = 0;
    try {
      // A missing or unreadable mark leaves done at 0.
      done = Integer.parseInt(new String(
          Files.readAllBytes(count.toPath()), StandardCharsets.UTF_8).trim());
    } catch (IOException | NumberFormatException ignored) {
    }
    if (done > 0) log.println("resuming: " + done + " of " + total + " shaders have results");
    // Simulated shaders a second, NX_FAKE_RATE or 250.
    int rate = 250;
    // An unset variable makes parseInt throw, which keeps 250. Math.max keeps the rate at least 1,
    // so the division below never divides by zero.
    try { rate = Math.max(1, Integer.parseInt(System.getenv("NX_FAKE_RATE"))); }
    catch (NumberFormatException ignored) {}
    // The worker count is only reported.
    int jobs = 1;
    try { jobs = Integer.parseInt(System.getenv("NX_PACK_JOBS")); }
    catch (NumberFormatException ignored) {}
    log.println("translating " + (total - done) + " shaders with " + jobs
        + " workers (simulated, " + rate + " a second)");
    long last = 0;
    while (done < total) {
      try {
        int n = Math.min(25, total - done);
        // At 250 a second, a batch of 25 waits 25*1000/250 = 100 ms.
        work(Math.max(1, n * 1000L / rate)); // n shaders at the rate
        done += n;
        if (fail && done > total / 2) {
          log.println("[RED] simulated failure (NX_FAKE_FAIL)");
          return 1;
        }
        // The mark is saved only at multiples of 100 or at the end, so a stop loses at most the
        // last 75 shaders.
        if (done % 100 == 0 || done == total) write(count, String.valueOf(done));
        // At most four progress lines a second, and always the last one.
        long now = System.nanoTime();
        if (now - last > 250_000_000L || done == total) {
          log.println("progress " + done + " " + total + " translate");
          last = now;
        }
      } catch (InterruptedException e) {
        // Logs the count and rethrows, so run returns INTERRUPTED.
        log.println("stopped after " + done + " shaders");
        throw e;
      }
    }
    return 0;
  }

  private int library(PrintStream log, File cache)
      throws InterruptedException, IOException {
    File lib = new File(cache, "v-" + BuildConfig.NX_DMSH_VK_CHAIN);
    // Clears any library left by an earlier run before writing the new one.
    Job.deleteTree(lib);
    lib.mkdirs();
    for (int i = 0; i <= 10; i++) {
      log.println("progress " + i + " 10 library");
      work(600);
    }
    write(new File(lib, "dmsh_vk.lib"), "");
    write(new File(lib, "inputs.tsv"), "game\t" + game() + "\n");
    return 0;
  }

  private static String game() {
    String g = System.getenv("DM_GAME");
    // Falls back to the first profile's title id when DM_GAME is unset or empty.
    return g != null && !g.isEmpty() ? g : Profile.first().titleId;
  }

  private int pack(PrintStream log, File out, File cache)
      throws InterruptedException, IOException {
    log.println("progress 0 1 pack");
    work(1500);
    String rel = "shaders/v-" + BuildConfig.NX_DMSH_VK_CHAIN + "/dmsh_vk.lib";
    File lib = new File(out, rel);
    lib.getParentFile().mkdirs();
    File src = new File(cache, "v-" + BuildConfig.NX_DMSH_VK_CHAIN + "/dmsh_vk.lib");
    // pack needs the library that library wrote under the same cache and NX_DMSH_VK_CHAIN folder.
    if (!src.isFile()) {
      log.println("[RED] no library in " + cache);
      return 1;
    }
    Files.copy(src.toPath(), lib.toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    for (String m : new String[] {"main", "sdk"}) {
      File f = new File(out, m + ".patched.bin");
      // Writes empty patched files only when no code-only rewrite has made them.
      if (!f.isFile()) write(f, "");
    }
    // The romfs line is base when NX_PACK_VERSION is "0"; otherwise it is updates/ followed by
    // that value.
    write(new File(out, "pack.tsv"), "format\t1\ntarget\tandroid\ntitle_id\t"
        + game() + "\nname\t" + (Profile.of(game()) != null ? Profile.of(game()).name : game())
        + " (simulated)\nversion\t" + System.getenv("NX_PACK_VERSION")
        + "\nmodules\tmain sdk\nromfs\t"
        + ("0".equals(System.getenv("NX_PACK_VERSION"))
            ? "base" : "updates/" + System.getenv("NX_PACK_VERSION"))
        + "/romfs\nshaders\t" + rel + "\nsimulated\t1\n");
    log.println("progress 1 1 pack");
    return 0;
  }
}
