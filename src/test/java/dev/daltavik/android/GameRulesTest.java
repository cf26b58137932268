/*
 * Robolectric tests for the rules behind Play and the game screen. probe() and verdict() feed a
 * synthetic GPU report through Readiness.merge, evaluate and summary against the host requirements
 * and this profile's own. They then cut the summary down to its verdict and its missing lists. The
 * other tests set frame rate caps through Prefs and read back the value kept, and ask a profile
 * for its resolution environment lines.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules Play and the game screen rest on: readiness verdicts, the frame rate caps offered
 *  and kept, and the scale lines of a game's environment. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    /**
     * Built once from Fixtures.DKB; its reqs string is parsed by both probe() and verdict(), so
     * every fact the probe reports is judged against the same list.
     */
    private static final Profile DKB = Profile.of(Fixtures.DKB);

    /** A probe reporting every fact the host and Bananza ask about, but those dropped. */
    private static String probe(String... drop) {
        // Copied into a new list so that addAll does not grow the shared Readiness.HOST list.
        List<Readiness.Req> all = new ArrayList<>(Readiness.HOST);
        all.addAll(Readiness.parseReqs(DKB.reqs));
        // The GPU name opens the report, so the summary carries a "; G..." device tail, which
        // verdict() removes.
        StringBuilder s = new StringBuilder("gpu.name=G\n");
        // Facts under "android." and ram_gib are left out here, because verdict() hands memory and
        // the SDK level to merge as arguments; 999999 is large enough to pass every numeric or
        // version check.
        for (Readiness.Req r : all)
            if (!r.fact.startsWith("android.") && !r.fact.equals("ram_gib") && !List.of(drop).contains(r.fact))
                s.append(r.fact).append("=999999\n");
        return s.toString();
    }

    /** The verdict line's verdict and its missing parts. */
    private static String verdict(String probe, double gib) {
        // Merges the probe text with the memory figure and SDK level 35 into one fact map, which
        // evaluate then judges.
        Map<String, String> f = Readiness.merge(probe, gib, 35);
        String s = Readiness.summary("t", f, Readiness.evaluate(f, Readiness.parseReqs(DKB.reqs)));
        // Drops the device description, whether a GPU was named or not, and the "[readiness] t: "
        // prefix. For example, "[readiness] t: PASS; G ... SDK 35" becomes "PASS".
        return s.replaceAll("; G.*SDK 35|; GPU not reported.*SDK 35", "").substring("[readiness] t: ".length());
    }

    @Test public void readinessVerdicts() {
        assertEquals("PASS", verdict(probe(), 16));
        // Memory below the tested 14 GiB runs with less; below 10 it fails, once.
        assertEquals("WARN; missing (degraded): Memory", verdict(probe(), 11.6));
        // 7.6 GiB is under the 10 GiB floor, so memory turns from degraded into required.
        assertEquals("FAIL; missing (required): Memory", verdict(probe(), 7.6));
        // Both halves of placed memory maps missing are one finding; an optional row is not.
        assertEquals("FAIL; missing (required): Placed memory maps; missing (degraded): 64-bit integers in shaders",
                verdict(probe("ext.VK_EXT_map_memory_placed", "feature.memoryMapPlaced", "feature.shaderInt64"), 16));
        // A driver that cannot be used is one GPU finding; memory is still judged.
        assertEquals("FAIL; missing (required): GPU features, Memory", verdict("error=no Vulkan 1.3 driver", 8));
        // With no probe at all, the GPU counts as degraded rather than failed.
        assertEquals("WARN; missing (degraded): GPU features", verdict(null, 16));
        // Versions compare part by part as numbers: 1.10 beats 1.9, a longer version beats its
        // prefix, and hex 0x8000 equals decimal 32768.
        assertTrue(Readiness.compare("1.3.280", "1.3") > 0 && Readiness.compare("1.2.189", "1.3") < 0
                && Readiness.compare("0x8000", "32768") == 0 && Readiness.compare("1.10", "1.9") > 0);
    }

    @Test public void theCapKeptIsOneOnOffer() {
        Context c = RuntimeEnvironment.getApplication();
        // -1 is what the getter returns while no cap has been set for the game or for all games.
        assertEquals(-1, Prefs.fpsCap(c, Fixtures.DKB));
        Prefs.fpsCap(c, 45);
        // The all-games cap of 45 is not used as it stands: the game reads 30.
        assertEquals(30, Prefs.fpsCap(c, Fixtures.DKB));
        Prefs.fpsCap(c, Fixtures.DKB, 144);
        // A per-game cap of 144 comes back as 60, and below, 10 comes back as 0.
        assertEquals(60, Prefs.fpsCap(c, Fixtures.DKB));
        Prefs.fpsCap(c, Fixtures.DKB, 10);
        assertEquals(0, Prefs.fpsCap(c, Fixtures.DKB));
        Prefs.fpsCap(c, Fixtures.DKB, null);
        // Clearing the per-game cap with null falls back to the all-games value, which reads 30
        // again.
        assertEquals(30, Prefs.fpsCap(c, Fixtures.DKB));
    }

    @Test public void aScaledGameGetsTheScaleOfItsSize() {
        Profile mkw = Profile.of("0400C3F00006E000");
        // At 1280x720 this profile adds a scale line and an op-mode line; the "original" size adds
        // none.
        assertEquals(List.of("DM_GRAPHICS_SCALE=2", "DM_OPMODE=0"), mkw.resolutionEnv("1280x720"));
        assertEquals(List.of(), mkw.resolutionEnv("original"));
    }
}
