package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Decides whether this phone can run a game, judging the Vulkan capability facts the host reports
 * against the host's own requirements and the game's requirements from the title JSON.
 */
final class Readiness {

    /**
     * INFO comes only from status(), and the verdict in summary() counts only FAIL and WARNING, so
     * an INFO row never changes it.
     */
    enum Status { PASS, WARNING, FAIL, INFO }

    /** One requirement: a named fact and the version it must meet. */
    static final class Req {
        final boolean required;
        final String fact;
        final String min;
        /** The short condition title (the text before ": "). */
        final String title;
        /** Why it is needed, in plain language (empty when the row has none). */
        final String why;
        Req(boolean required, String fact, String min, String whatWeNeed) {
            this.required = required;
            this.fact = fact;
            this.min = min;
            // c > 0, so text with no ": " or starting with ": " stays whole as the title.
            // "Swapchain: without it no picture..." gives the title "Swapchain" and the rest as
            // why.
            int c = whatWeNeed.indexOf(": ");
            this.title = c > 0 ? whatWeNeed.substring(0, c) : whatWeNeed;
            this.why = c > 0 ? whatWeNeed.substring(c + 2) : "";
        }
    }

    /** The host's requirements on this phone's own driver, in plain-language rows. */
    static final List<Req> HOST = Collections.unmodifiableList(List.of(
        new Req(true,  "android.sdk",        "33",  "Android 13 or newer: the app is built for it"),
        new Req(true,  "vk.instance",        "1.3", "Vulkan 1.3 loader: the graphics replay is written for Vulkan 1.3"),
        new Req(true,  "vk.api",             "1.3", "Vulkan 1.3 GPU driver: the graphics replay is written for Vulkan 1.3"),
        new Req(true,  "queue.graphicsCompute", "1", "A graphics and compute queue: everything is submitted to one such queue"),
        new Req(true,  "feature.timelineSemaphore", "1", "Timeline semaphores: the game's fences are built on them"),
        new Req(true,  "feature.dynamicRendering", "1", "Dynamic rendering: every render pass is recorded with it"),
        new Req(true,  "ext.VK_KHR_swapchain", "1", "Swapchain: without it no picture reaches the screen"),
        new Req(true,  "ext.VK_KHR_map_memory2", "1", "Memory map 2: placed memory maps need it"),
        new Req(true,  "ext.VK_EXT_map_memory_placed", "1",
                "Placed memory maps: the game's GPU memory is mapped at the game's own addresses; without them nothing is drawn"),
        new Req(true,  "feature.memoryMapPlaced", "1",
                "Placed memory maps: the game's GPU memory is mapped at the game's own addresses; without them nothing is drawn"),
        new Req(true,  "feature.descriptorBindingSampledImageUpdateAfterBind", "1",
                "Texture tables (update after bind): the game's texture pools live in them"),
        new Req(true,  "feature.descriptorBindingPartiallyBound", "1",
                "Texture tables (partially bound): the game's texture pools live in them"),
        new Req(true,  "feature.runtimeDescriptorArray", "1",
                "Texture tables (runtime arrays): the game's texture pools live in them")
    ));

    /** Parse the requirements the app packed into the title JSON ("required|fact|min|what;..."). */
    static List<Req> parseReqs(String packed) {
        List<Req> out = new ArrayList<>();
        if (packed == null) return out;
        // Segments split on ";" and fields on "|", so neither can appear inside the text. A
        // segment with fewer than four fields, or whose first field is neither "required" nor
        // "degraded", is dropped, and fields past the fourth are ignored.
        for (String seg : packed.split(";")) {
            // The -1 limit keeps an empty trailing field, so "required|fact|1|" still has four
            // fields. Its text then falls back to the fact name.
            String[] f = seg.split("\\|", -1);
            if (f.length >= 4 && (f[0].equals("required") || f[0].equals("degraded")) && !f[1].isEmpty() && !f[2].isEmpty())
                out.add(new Req(f[0].equals("required"), f[1].trim(), f[2].trim(),
                                (f[3].trim().isEmpty() ? f[1] : f[3]).trim()));
        }
        return out;
    }

    /** Parse the host's key=value probe into a map. */
    static Map<String, String> facts(String vulkanKeyValue) {
        // LinkedHashMap keeps the probe's order, which report() prints under "-- facts --".
        Map<String, String> m = new LinkedHashMap<>();
        if (vulkanKeyValue == null) return m;
        for (String line : vulkanKeyValue.split("\n")) {
            // eq > 0 skips lines with no '=' or an empty key. The value is everything after the
            // first '=', and a repeated key keeps its last value.
            int eq = line.indexOf('=');
            if (eq > 0) m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return m;
    }

    /** Compare dotted (and hex) version strings: negative, zero, or positive. */
    static int compare(String a, String b) {
        // Parts compare as numbers and a missing part counts as 0. So "1.3" equals "1.3.0", "1.10"
        // is above "1.9", and "1.2.189" is below "1.3".
        String[] pa = a.trim().split("\\."), pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            double x = i < pa.length ? num(pa[i]) : 0, y = i < pb.length ? num(pb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static double num(String s) {
        // A part that does not parse counts as 0, and so does hex too long for a long. A garbled
        // fact therefore fails any minimum above 0.
        try { return s.startsWith("0x") || s.startsWith("0X") ? Long.parseLong(s.substring(2), 16) : Double.parseDouble(s); }
        catch (NumberFormatException e) { return 0; }
    }

    /** The facts this phone reports: the host's Vulkan probe (or its reason for none), memory, and the
     * Android API. A missing probe is marked as unchecked unless the host already said why. */
    static Map<String, String> merge(String vulkanKeyValue, double ramGiB, int sdkInt) {
        Map<String, String> m = facts(vulkanKeyValue);
        // facts(null) is empty, so a null probe always gets this reason. A non-null probe is kept
        // as given, including any "error" or "unchecked" line it holds.
        if (vulkanKeyValue == null && !m.containsKey("unchecked"))
            m.put("unchecked", "this build's host cannot report the GPU's features");
        // Locale.ROOT keeps the decimal point, so compare() can split it: 7.64 GiB becomes "7.6",
        // read as 7 then 6. A comma would make the first part "7,6", which parses as 0.
        m.put("ram_gib", String.format(Locale.ROOT, "%.1f", ramGiB));
        // Written after the probe entries, so these replace any same-named key the probe sent.
        m.put("android.sdk", String.valueOf(sdkInt));
        return m;
    }

    /**
     * The checks judged against the phone's reported facts: the HOST requirements plus the game's rows,
     * each PASS, FAIL (required) or WARNING (degraded), or one GPU finding when the driver could not be
     * used or was not checked.
     */
    static List<Check> evaluate(Map<String, String> fmap, List<Req> game) {
        List<Check> out = new ArrayList<>();
        String error = fmap.get("error");
        String unchecked = fmap.get("unchecked");
        // HOST rows come first, so when the game repeats one of them, the host's row is the one
        // shown.
        List<Req> reqs = new ArrayList<>(HOST);
        reqs.addAll(game);
        List<String> failed = new ArrayList<>(), seen = new ArrayList<>();
        for (Req r : reqs) {
            String have = fmap.get(r.fact);
            // Only driver facts fall under the single GPU finding. Memory and Android facts are
            // always judged on their own.
            boolean driver = !r.fact.equals("ram_gib") && !r.fact.startsWith("android.");
            // Reported driver facts are still judged when the probe also gave an error. Only the
            // missing ones collapse into one finding.
            if (have == null && driver && (error != null || unchecked != null)) {
                // The "error" marker in seen limits this to one finding, and an error outranks an
                // unchecked reason.
                if (!seen.contains("error")) {
                    seen.add("error");
                    out.add(error != null
                        ? new Check("GPU features", Status.FAIL,
                            "The GPU driver could not be used (" + error + "): the game needs Vulkan 1.3.", "driver")
                        : new Check("GPU features", Status.WARNING,
                            "Not checked (" + unchecked + "): whether this GPU has what the game needs is not known.", null));
                }
                continue;
            }
            // an optional row does not repeat once its required half has failed
            if ((!r.required && failed.contains(r.fact)) || failed.contains("title " + r.title)) continue;
            // The key omits the required flag, so a degraded row identical to an earlier required
            // one is dropped.
            String dedup = r.fact + " " + r.min + " " + r.title;
            if (seen.contains(dedup)) continue;
            seen.add(dedup);
            // An unreported fact fails. Only failures of required rows are recorded in failed.
            boolean pass = have != null && compare(have, r.min) >= 0;
            String says = have == null ? "not reported" : "reports " + have;
            if (pass)
                out.add(new Check(r.title, Status.PASS, "Present (" + label(r.fact) + " " + have + ", needs " + r.min + ").", null));
            else {
                if (r.required) { failed.add(r.fact); failed.add("title " + r.title); }
                // Only the first letter of why is capitalized; an empty why adds nothing.
                String msg = (r.required ? "This device lacks it; this game needs it. " : "Missing: this game runs without it, with less. ")
                        + (r.why.isEmpty() ? "" : r.why.substring(0, 1).toUpperCase(Locale.ROOT) + r.why.substring(1) + ". ")
                        + "(" + label(r.fact) + " " + says + ", needs " + r.min + ")";
                // Every failure other than memory, the Android SDK included, is tagged "driver".
                String fix = r.fact.equals("ram_gib") ? "memory" : "driver";
                // fact is set only on these rows. The GPU finding and status() leave it null.
                out.add(new Check(r.title, r.required ? Status.FAIL : Status.WARNING, msg, fix, r.fact));
            }
        }
        return out;
    }

    /** A finding for the game's own status line ("bring-up", ...), or null when playable or unset. */
    static Check status(String statusLine) {
        if (statusLine == null || statusLine.isEmpty() || statusLine.equals("playable")) return null;
        if (statusLine.equals("bring-up"))
            return new Check("Status on Android", Status.WARNING,
                "This game is still being brought up on Android: it may stop or draw wrongly on any phone, this one included.", null);
        // Any other status text is shown as is, as INFO.
        return new Check("Status on Android", Status.INFO, statusLine, null);
    }

    /** The Vulkan driver entries of an env block (DM_VK_DRIVER and DM_VK_HOOKDIR). */
    static String[] driverEnv(List<String> envOverride) {
        List<String> out = new ArrayList<>();
        for (String kv : envOverride)
            if (kv.startsWith("DM_VK_DRIVER=") || kv.startsWith("DM_VK_HOOKDIR=")) out.add(kv);
        return out.toArray(new String[0]);
    }

    /** A fact's display label: memory and the Android API read in their own terms. */
    private static String label(String fact) {
        if (fact.equals("ram_gib")) return "memory in GiB:";
        if (fact.equals("android.sdk")) return "Android SDK";
        return fact + ":";
    }

    static boolean any(List<Check> c, Status s) {
        for (Check k : c) if (k.status == s) return true;
        return false;
    }

    static List<Check> of(List<Check> c, Status s) {
        List<Check> out = new ArrayList<>();
        for (Check k : c) if (k.status == s) out.add(k);
        return out;
    }

    /** The GPU and driver line: detected Vulkan and driver identity, system or custom driver, and why
     * there is none when it is missing. */
    static String gpu(Map<String, String> facts) {
        if (!facts.containsKey("gpu.name")) {
            // An error reason wins over an unchecked one, the same precedence evaluate() uses.
            String why = facts.containsKey("error") ? " (" + facts.get("error") + ")"
                       : facts.containsKey("unchecked") ? " (" + facts.get("unchecked") + ")" : "";
            return "GPU not reported" + why;
        }
        StringBuilder s = new StringBuilder(facts.get("gpu.name"))
            .append(", Vulkan ").append(facts.getOrDefault("vk.api", "?"));
        s.append("; driver ").append(facts.getOrDefault("driver.name", "?"));
        String info = facts.getOrDefault("driver.info", "");
        if (!info.isEmpty()) s.append(" (").append(info).append(')');
        s.append(", driver ID ").append(facts.getOrDefault("driver.id", "?"));
        s.append(", version ").append(facts.getOrDefault("driver.version", "?"));
        String custom = facts.getOrDefault("driver.custom", "");
        s.append(custom.isEmpty() ? ", the system's driver" : ", custom driver " + custom);
        return s.toString();
    }

    /** The one-line verdict for logs and bug reports. */
    static String summary(String title, Map<String, String> facts, List<Check> checks) {
        StringBuilder s = new StringBuilder("[readiness] ").append(title).append(": ");
        // FAIL outranks WARN. With only PASS and INFO rows the verdict is PASS.
        s.append(any(checks, Status.FAIL) ? "FAIL" : any(checks, Status.WARNING) ? "WARN" : "PASS");
        s.append("; ").append(gpu(facts))
         .append("; RAM ").append(facts.get("ram_gib")).append(" GiB, Android SDK ").append(facts.get("android.sdk"));
        // FAIL titles are listed before WARNING ones, each group in check order.
        for (Status st : new Status[] { Status.FAIL, Status.WARNING }) {
            List<Check> m = of(checks, st);
            if (!m.isEmpty()) {
                s.append("; ").append(st == Status.FAIL ? "missing (required): " : "missing (degraded): ");
                for (int i = 0; i < m.size(); i++) s.append(i == 0 ? "" : ", ").append(m.get(i).title);
            }
        }
        return s.toString();
    }

    /** The full copyable report: header, GPU line, every check, and the raw facts. */
    static String report(String title, Map<String, String> facts, List<Check> checks) {
        StringBuilder s = new StringBuilder(title).append('\n');
        s.append("GPU: ").append(gpu(facts)).append('\n');
        s.append("RAM: ").append(facts.get("ram_gib")).append(" GiB; Android SDK ").append(facts.get("android.sdk")).append('\n');
        for (Check c : checks) s.append(c).append('\n');
        s.append("-- facts --\n");
        // Printed in map order. From merge() that is the probe's order followed by ram_gib and
        // android.sdk, though a key the probe already sent keeps its place.
        for (Map.Entry<String, String> e : facts.entrySet()) s.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        return s.toString();
    }

    static final class Check {
        final String fact;
        final String title, message, fix;
        final Status status;
        Check(String title, Status status, String message, String fix) { this(title, status, message, fix, null); }
        Check(String title, Status status, String message, String fix, String fact) {
            this.fact = fact; this.title = title; this.status = status; this.message = message; this.fix = fix;
        }
        @Override public String toString() { return "[" + status + "] " + title + ": " + message; }
    }
}
