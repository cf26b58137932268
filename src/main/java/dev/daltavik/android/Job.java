/*
 * Holds one on-device pack job as a JSONObject and mirrors it to work/ondevice/job.json. create()
 * or adopt() builds a fresh job, read() or of() loads one, and save() writes it out by replacing
 * the file in one move. While the job runs, each step is driven through stepState, start/ended and
 * stepProgress, by name, while next(), current() and the text methods work with step indexes into
 * STEPS. overall(), stepText() and statusText() turn those states and counts into what the UI
 * shows. The tool identity stamped at creation lets apkChanged() notice new shader tools, and
 * resetChainSteps() then redoes the affected steps.
 */
package dev.daltavik.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** The file job.json of a device job: what the job was started for, its state, each step's state and
 *  progress, the app identity it was made with, plus the last failure in words. */
final class Job {

    /** The steps in run order. */
    static final String[] STEPS = {"identify", "rewrite", "split", "shaders", "pack"};
    /** What the user reads for each step. */
    static final String[] STEP_TEXT = {"Checking the dump", "Rewriting the game code",
            "Finding the shaders", "Translating shaders", "Finishing the pack"};
    /** Estimated share of each step in the overall progress. */
    private static final int[] WEIGHT = {1, 5, 12, 78, 4};

    /**
     * read() rejects any job whose format differs, so a job written in another layout is refused
     * rather than misread.
     */
    static final int FORMAT = 2;
    /** Index of the shader step. */
    static final int SHADERS = 3;
    /** First step reset when the app's shader tools changed, if the split step finished. */
    static final int FIRST_CHAIN_STEP = 3;

    final File file;
    /**
     * All job state lives in this object. Every method that touches it is synchronized on the Job,
     * except dir(), which only reads the final file field.
     */
    private JSONObject o;

    private Job(File file, JSONObject o) {
        this.file = file;
        this.o = o;
    }

    /** Where the job of a work directory lives: work/ondevice/job.json. */
    static File fileOf(File work) {
        // This only computes a path; nothing is created until save().
        return new File(new File(work, "ondevice"), "job.json");
    }

    /** A new job for this analyzed dump, not saved yet; own_pack records whether the pack directory
     *  was missing or empty. */
    static Job create(DumpCheck.Result target, File ownPack) throws JSONException {
        // The name comes from the game's Profile when there is one, else the title id. apk()
        // stamps the current tool identity for apkChanged().
        JSONObject o = new JSONObject()
                .put("format", FORMAT)
                .put("title_id", target.titleId)
                .put("name", Profile.of(target.titleId) != null ? Profile.of(target.titleId).name : target.titleId)
                .put("version", target.version)
                .put("dump", target.dump.getPath())
                .put("work", target.work.getPath())
                .put("apk", apk())
                .put("state", "pending")
                .put("reason", "")
                .put("error", "")
                .put("step", STEPS[0])
                .put("created", System.currentTimeMillis());
        // This build's engine is "native", never the fake stand-in.
        File pack = "fake".equals(BuildConfig.NX_PACK_ENGINE) ? new File(target.work, "ondevice/fake-pack") : ownPack;
        o.put("pack", pack.getPath());
        // own_pack is decided now, before anything is written into the pack: it is true only if
        // the directory was missing or empty.
        o.put("own_pack", isNew(pack));
        JSONObject steps = new JSONObject();
        for (String step : STEPS)
            steps.put(step, new JSONObject().put("state", "pending").put("done", 0).put("total", 0).put("stage", ""));
        o.put("steps", steps);
        // The job file's location comes from the work directory, not from the pack.
        return new Job(fileOf(target.work), o);
    }

    /** A job for an existing pack, dir: the steps not forced are marked done, and with nothing forced
     *  the whole job is done at once. */
    static Job adopt(DumpCheck.Result target, File dir, boolean force, boolean shadersForced)
            throws JSONException {
        // A normal job is built first. pack is then overwritten with dir, except when the engine
        // is "fake" and something is forced.
        Job job = create(target, dir);
        boolean fake = "fake".equals(BuildConfig.NX_PACK_ENGINE);
        // With nothing forced, every step is marked done and the job is finished without running
        // anything.
        boolean done = !force && !shadersForced;
        if (done || !fake) job.o.put("pack", dir.getPath());
        // Example: force=false with shadersForced=true marks identify and rewrite done, leaving
        // split, shaders and pack pending. force=true with shadersForced=false marks identify,
        // split and shaders done, leaving rewrite and pack. pack is marked done only when nothing
        // is forced.
        for (String step : STEPS) {
            boolean shader = step.equals("split") || step.equals("shaders");
            // identify is always done; rewrite unless the code is forced, the shader steps unless
            // the shaders are forced.
            if (done || step.equals("identify")
                    || (!force && step.equals("rewrite")) || (!shadersForced && shader)) {
                job.stepState(step, "done");
            }
        }
        // Shaders kept but not done as a whole: the pack's own shader cache is used.
        if (!shadersForced && !done && !fake)
            job.o.put("shader_cache", new File(dir, "shaders").getPath());
        if (done) job.o.put("state", "done");
        // adopted is set in every case, which makes ownsPack() false for this job.
        job.o.put("adopted", dir.getPath());
        return job;
    }

    static Job read(File file) throws IOException {
        try {
            // The whole file is read as UTF-8; a missing file surfaces as the IOException thrown
            // by Files.readAllBytes.
            JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // optInt gives 0 for a missing field, so a file without a format is rejected as format
            // 0.
            if (o.optInt("format") != FORMAT)
                throw new IOException(file + ": job format " + o.optInt("format") + ", this app writes " + FORMAT);
            return new Job(file, o);
        } catch (JSONException e) {
            // Parse errors are rethrown as IOException with the file name, so callers deal with
            // only one exception type.
            throw new IOException(file + ": " + e.getMessage());
        }
    }

    /** A job from its JSON text (see json()); null if the text does not parse. */
    static Job of(File file, String json) {
        try {
            // Unlike read(), this does not check the format; file only names the place save() will
            // write to.
            return new Job(file, new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /** The app's identity, stamped into each job when it is created and compared later. */
    static JSONObject apk() {
        // JSONException is turned into IllegalStateException, so callers need no throws clause for
        // it.
        try {
            // apkChanged compares all but version_code.
            return new JSONObject()
                    .put("engine", BuildConfig.NX_PACK_ENGINE)
                    .put("dmsh_chain", BuildConfig.NX_DMSH_CHAIN)
                    .put("dmsh_vk_chain", BuildConfig.NX_DMSH_VK_CHAIN)
                    .put("xlate_source", BuildConfig.NX_XLATE_SOURCE)
                    .put("version_code", BuildConfig.VERSION_CODE);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the app's identity has changed since the job was stamped; a job without a stamp counts
     *  as changed. */
    synchronized boolean apkChanged() {
        JSONObject recorded = o.optJSONObject("apk");
        JSONObject mine = apk();
        if (recorded == null) return true; // no stamp, unknown
        // version_code is not compared, so an update with the same engine and shader chains does
        // not count as a change. optString is used on both sides, so a field missing from both
        // matches.
        for (String field : new String[]{"engine", "dmsh_chain", "dmsh_vk_chain", "xlate_source"})
            if (!mine.optString(field).equals(recorded.optString(field))) return true;
        return false;
    }

    /** Resets the chain steps after an identity change: the split step is kept when its output is
     *  complete, the later steps go back to pending, and the job gets the current identity. */
    synchronized void resetChainSteps() throws JSONException {
        // Example: if the split output is complete, start is 3 and shaders and pack are reset;
        // otherwise start is 2 and split is reset as well. identify and rewrite keep their state
        // either way.
        int start = Outputs.complete(new File(dir(), "split")) ? FIRST_CHAIN_STEP : FIRST_CHAIN_STEP - 1;
        for (int s = start; s < STEPS.length; s++)
            o.getJSONObject("steps").put(STEPS[s], new JSONObject()
                    .put("state", "pending").put("done", 0).put("total", 0).put("stage", ""));
        // A shader_cache path left by adopt() is dropped, so shaderCache() goes back to lib/ in
        // the job directory for the new translation.
        o.remove("shader_cache");
        o.put("apk", apk());
        // Only a finished job is moved to paused with reason apk; a running, paused or failed job
        // keeps its state.
        if ("done".equals(state())) o.put("state", "paused").put("reason", "apk");
    }

    synchronized void save() throws IOException {
        try {
            // updated is stamped on every save, so it marks the last write, not the last change.
            o.put("updated", System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File dir = file.getParentFile();
        // On the first save the parent directory, work/ondevice, is created.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot make " + dir);
        // Written to a temporary file, then moved over the job file at once.
        File tmp = new File(dir, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(o.toString(1).getBytes(StandardCharsets.UTF_8));
            // sync pushes the bytes to storage before the move, so the job file is only ever
            // replaced by fully written content.
            out.getFD().sync();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // With ATOMIC_MOVE the swap happens in a single step within the same directory; if the
        // file system cannot do that, Files.move throws AtomicMoveNotSupportedException.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    synchronized String json() {
        // This gives compact JSON, the counterpart of of(); save() writes an indented form
        // instead.
        return o.toString();
    }

    synchronized String state() {
        return o.optString("state");
    }

    synchronized String reason() {
        return o.optString("reason");
    }

    synchronized String error() {
        return o.optString("error");
    }

    synchronized String name() {
        return o.optString("name");
    }

    synchronized String titleId() {
        return o.optString("title_id");
    }

    synchronized long version() {
        // optLong gives 0 for a missing field; updated() and created() behave the same way.
        return o.optLong("version");
    }

    synchronized long updated() {
        return o.optLong("updated");
    }

    synchronized long created() {
        return o.optLong("created");
    }

    synchronized File dump() {
        return new File(o.optString("dump"));
    }

    synchronized File work() {
        return new File(o.optString("work"));
    }

    synchronized File pack() {
        return new File(o.optString("pack"));
    }

    /** Where the shader cache is read and written: the path recorded in the job, or lib/ in the
     *  job's directory. */
    synchronized File shaderCache() {
        // A path recorded by adopt() points at the adopted pack's shaders directory. Without one,
        // including after resetChainSteps() removes it, the cache is lib/ next to job.json.
        String recorded = o.optString("shader_cache", "");
        return recorded.isEmpty() ? new File(dir(), "lib") : new File(recorded);
    }

    /** Whether dir is missing or empty. */
    static boolean isNew(File dir) {
        // list() returns null for a missing path or one that is not a directory, so an existing
        // plain file counts as not new.
        String[] contents = dir.list();
        return !dir.exists() || (contents != null && contents.length == 0);
    }

    synchronized boolean ownsPack() {
        // An adopted job never owns its pack.
        return o.optBoolean("own_pack", false) && adopted().isEmpty();
    }

    /** Points the job at a different pack directory. */
    synchronized void pack(File dir) {
        try {
            // own_pack is worked out again for the new directory, so switching to an empty one
            // makes it owned again, subject to the adopted check in ownsPack().
            o.put("own_pack", isNew(dir));
            o.put("pack", dir.getPath());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The directory the job file is in (work/ondevice). */
    File dir() {
        // This needs no lock, because it reads only the final file field.
        return file.getParentFile();
    }

    /** The pack directory this job was adopted from, or the empty string. */
    synchronized String adopted() {
        return o.optString("adopted", "");
    }

    synchronized void state(String state, String reason, String error) {
        try {
            // A null reason or error is stored as an empty string.
            o.put("state", state).put("reason", reason == null ? "" : reason).put("error", error == null ? "" : error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * This lookup only reads. A missing steps object or step gives a fresh, unattached object, so
     * callers see the defaults (pending, 0) without changing the job.
     */
    private JSONObject step(String step) {
        JSONObject steps = o.optJSONObject("steps");
        JSONObject s = steps == null ? null : steps.optJSONObject(step);
        return s != null ? s : new JSONObject();
    }

    synchronized String stepState(String step) {
        // A step that was never recorded reads as pending.
        return step(step).optString("state", "pending");
    }

    /** Sets a step's state; a running step also becomes the job's current step. */
    synchronized void stepState(String step, String state) {
        try {
            writableStep(step).put("state", state);
            // Only running moves the step marker. done, failed or pending leave it on the last
            // step that ran, and current() ignores the marker unless that step is still running.
            if (state.equals("running")) o.put("step", step);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Counts one more start of the step; ended clears the count. @return the count after this
     *  start. */
    synchronized int start(String step) {
        try {
            JSONObject s = writableStep(step);
            // Example: two starts without ended() return 1, then 2. The count is part of the job
            // JSON, so once saved it carries over to a job read back from the file.
            int n = s.optInt("starts", 0) + 1;
            s.put("starts", n);
            return n;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The step finished: its start count goes back to 0. */
    synchronized void ended(String step) {
        try {
            writableStep(step).put("starts", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clears the start counts of all steps. */
    synchronized void endedAll() {
        for (String step : STEPS) ended(step);
    }

    /** Records a step's progress: done of total, in the named stage. */
    synchronized void stepProgress(String step, long done, long total, String stage) {
        try {
            // done, total and stage are overwritten together; a null stage is stored as empty.
            writableStep(step).put("done", done).put("total", total).put("stage", stage == null ? "" : stage);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject writableStep(String step) throws JSONException {
        JSONObject steps = o.optJSONObject("steps");
        // Unlike step(), this creates and attaches missing records in the default shape, so later
        // puts land in the job.
        if (steps == null) o.put("steps", steps = new JSONObject());
        JSONObject s = steps.optJSONObject(step);
        if (s == null) steps.put(step, s = new JSONObject()
                .put("state", "pending").put("done", 0).put("total", 0).put("stage", ""));
        return s;
    }

    /** The next step not yet done, or -1 when everything is done. */
    synchronized int next() {
        // Example: with identify and rewrite done and split pending, the result is 2, even if a
        // later step is already done.
        for (int i = 0; i < STEPS.length; i++) if (!"done".equals(stepState(STEPS[i]))) return i;
        return -1;
    }

    /** The step to show: the marked one if it is running, else the next step not done, else the last
     *  (when all is done). */
    synchronized int current() {
        // indexOf gives -1 for an unknown name. Example: the marker is rewrite and rewrite is
        // running, so 1 is shown; once rewrite is no longer running and split is the first step
        // not done, 2 is shown.
        int marked = Arrays.asList(STEPS).indexOf(o.optString("step"));
        int step = next();
        if (step < 0) return STEPS.length - 1;
        return marked >= 0 && "running".equals(stepState(STEPS[marked])) ? marked : step;
    }

    /** All steps on one bar, weighted by WEIGHT; a step with no known total counts 0. */
    synchronized double overall() {
        // The weights add up to 100, so the result runs from 0.0 to 1.0. Example: identify and
        // rewrite done and split at 6 of 12 give (1 + 5 + 12 × 0.5) / 100 = 0.12. min caps a done
        // count that exceeds the total.
        double sum = 0, all = 0;
        for (int i = 0; i < STEPS.length; i++) {
            all += WEIGHT[i];
            JSONObject s = step(STEPS[i]);
            if ("done".equals(s.optString("state")))
                sum += WEIGHT[i];
            else if (s.optLong("total") > 0)
                sum += WEIGHT[i] * Math.min(1.0, (double) s.optLong("done") / s.optLong("total"));
        }
        return sum / all;
    }

    synchronized long stepDone(int index) {
        return step(STEPS[index]).optLong("done");
    }

    synchronized long stepTotal(int index) {
        return step(STEPS[index]).optLong("total");
    }

    /** The shader step's progress, counted per shader. */
    synchronized long shadersDone() {
        // Once the shader step is done, the total is reported as the done count, so the display
        // reads as complete.
        return "done".equals(stepState(STEPS[SHADERS])) ? shadersTotal() : stepDone(SHADERS);
    }

    /** The recorded shader total; before a real one is known, the game profile's estimate. */
    synchronized long shadersTotal() {
        // A total of 0 or 1 with no stage set counts as unknown and is replaced by the profile's
        // shaderTotal, or 0 without a profile. Once any stage is set, the recorded total is used
        // even if it is 0 or 1.
        long total = stepTotal(SHADERS);
        Profile profile = Profile.of(titleId());
        return total > 1 || !step(STEPS[SHADERS]).optString("stage").isEmpty() ? total
                : profile != null ? profile.shaderTotal : 0;
    }

    /** The current step in words, with its progress. */
    synchronized String stepText() {
        int i = current();
        if (i == SHADERS) {
            String stage = step(STEPS[i]).optString("stage");
            // The library, done and check stages show a fixed phrase instead of a shader count.
            if (stage.equals("library") || stage.equals("done")) return "Writing the shader library";
            if (stage.equals("check")) return "Checking the shader library";
            return String.format(Locale.getDefault(), "%s: %,d of %,d",
                    STEP_TEXT[i], shadersDone(), shadersTotal());
        }
        // Example: done 3 of total 10 gives "Rewriting the game code 3 / 10". Total 1, or nothing
        // done, adds nothing, and total 0 with done 5 adds " 5". Digit grouping follows the
        // default locale.
        long done = stepDone(i), total = stepTotal(i);
        return STEP_TEXT[i]
                + (total > 1 ? String.format(Locale.getDefault(), " %,d / %,d", done, total)
                   : total == 1 || done == 0 ? "" : String.format(Locale.getDefault(), " %,d", done));
    }

    /** The job's state in words; a running job whose service is gone reads as interrupted. */
    synchronized String statusText(boolean live) {
        String state = state();
        // current() is 0-based while the text is 1-based: index 3 reads as "step 4 of 5".
        String location = "step " + (current() + 1) + " of " + STEPS.length;
        switch (state) {
            case "done": return "Ready to play.";
            case "pending": return "Not started yet.";
            case "running":
                // live is supplied by the caller; a job in the running state with live false is
                // shown as interrupted.
                return live ? stepText() + " (" + location + ")."
                        : "Interrupted at " + stepText() + ". Tap Resume to go on.";
            case "paused": return "Paused: " + reasonText(reason()) + ". " + stepText() + ".";
            case "failed":
                // Trailing dots and whitespace are stripped from the error so that the sentence
                // ends with a single period.
                return "Stopped at " + STEP_TEXT[current()].toLowerCase(Locale.ROOT)
                        + ": " + error().replaceAll("[.\\s]+$", "") + ". Tap Retry to go on.";
            // An unknown state is shown under its raw name.
            default: return state;
        }
    }

    static String reasonText(String reason) {
        switch (reason) {
            case "user": return "by you";
            case "thermal": return "the phone is too hot: it goes on when it has cooled";
            case "battery": return "battery below 20 %: plug in the charger to go on";
            case "timeout": return "Android's daily limit for background work: open the app and tap Resume";
            case "refused": return "Android did not let it start in the background: open the app and tap Resume";
            case "apk": return "the app was updated with other shader tools: the shaders are translated again";
            // An unknown reason is shown as stored, and an empty one reads as "stopped".
            default: return reason.isEmpty() ? "stopped" : reason;
        }
    }

    /** Where the split scan of this title keeps its state: no-backup storage, per title. */
    synchronized File splitScan(Context ctx) {
        // The state is kept in no-backup storage under the title id, outside the work directory,
        // so every job for that title shares it.
        return new File(ctx.getNoBackupFilesDir(), "split.scan/" + titleId());
    }

    /** Deletes dir and everything in it. */
    static void deleteTree(File dir) {
        Outputs.deleteTree(dir);
    }

    /** The remembered job file, or null. */
    static File remembered(Context ctx) {
        // Only a path is stored in the ondevice preferences, and the file it names may no longer
        // exist.
        String pinned = Prefs.open(ctx, "ondevice").getString("job", null);
        return pinned != null ? new File(pinned) : null;
    }

    /** Remembers a job file; file == null forgets the old one. */
    static void remember(Context ctx, File file) {
        // With SharedPreferences, putString with a null value removes the key, so remembered()
        // then returns null.
        Prefs.open(ctx, "ondevice").edit().putString("job", file == null ? null : file.getPath()).commit();
    }
}
