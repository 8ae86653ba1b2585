/*
 * Checks AEFVeinAlg against fixed sample images and fixed expected codes, using only the quality
 * init before each test and tearing it down afterwards. Images are loaded as classpath resources,
 * sent through Base64 and BitmapUtils into Bitmaps, and flattened to ARGB ints. From those pixels
 * the tests build either a template (VeinExtract) or a match feature (VeinExtractMatch). Scoring
 * always takes the template first and the match feature second. Every test shares the one
 * instance, so its init and destroy calls affect later calls within the same test.
 */
package com.syrirex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import com.syrirex.android.uitls.BitmapUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Runs each public call through AEFVeinAlg.getInstance(), as an app does, on the sample images:
 * finger1_a and finger1_b are one finger captured twice, finger2 and finger3 are two other fingers.
 */
@RunWith(RobolectricTestRunner.class)
public class AEFVeinAlgTest {
    private final AEFVeinAlg alg = AEFVeinAlg.getInstance();

    /**
     * Encodes with Base64.DEFAULT, the same flag BitmapUtils decodes with, so the round trip gives
     * back the file bytes; a missing resource makes getResourceAsStream return null and the read
     * fails with a NullPointerException.
     */
    static String base64(String name) throws IOException {
        try (InputStream in = AEFVeinAlgTest.class.getResourceAsStream("/" + name)) {
            return Base64.encodeToString(in.readAllBytes(), Base64.DEFAULT);
        }
    }

    private static Bitmap bitmap(String name) throws IOException {
        return BitmapUtils.convertStringToBitmap(base64(name));
    }

    /**
     * A stride equal to the width packs rows with no gaps, so a 192x96 image gives 18432 ints, the
     * length the extract calls expect for that width and height.
     */
    private static int[] pixels(Bitmap b) {
        int[] pix = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pix, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return pix;
    }

    private byte[] template(String name) throws IOException {
        Bitmap b = bitmap(name);
        return alg.AEYE_VeinExtract(pixels(b), b.getWidth(), b.getHeight());
    }

    private byte[] matchFeature(String name) throws IOException {
        Bitmap b = bitmap(name);
        return alg.AEYE_VeinExtractMatch(pixels(b), b.getWidth(), b.getHeight());
    }

    /**
     * Only the quality stage is set up here, yet the extraction and scoring tests expect success
     * after this alone.
     */
    @Before
    public void init() {
        assertEquals(0, alg.AEYE_VeinQuality_Init(null, null));
    }

    @After
    public void release() {
        // The return code is ignored, unlike init's.
        alg.AEYE_VeinQuality_Destory();
    }

    @Test
    public void lifecycleDestoryThenInitAgain() throws IOException {
        assertEquals(0, alg.AEYE_VeinExtract_Init(null, null));
        assertEquals(0, alg.AEYE_VeinON_Init(null, null));
        // Destroying the 1:N stage is expected to make quality, scoring and extraction all fail,
        // even though quality was set up in init().
        assertEquals(0, alg.AEYE_VeinON_Destory());
        assertEquals(31001, alg.AEYE_VeinQuality(bitmap("finger1_a.png")));
        // The zero arrays have the sizes of a real template and match feature, so the expected
        // 32001 comes from the torn-down state rather than from the inputs, which give 32012 when
        // the algorithm is ready.
        assertEquals(32001, alg.AEYE_VeinRecogScore(new byte[3352], new byte[26904], new float[1]));
        // Extraction reports failure as null, not as a code.
        assertNull(alg.AEYE_VeinExtract(new int[192 * 96], 192, 96));
        // Re-running only the extract init is expected to bring quality back to 0.
        assertEquals(0, alg.AEYE_VeinExtract_Init(null, null));
        assertEquals(0, alg.AEYE_VeinQuality(bitmap("finger1_a.png")));
    }

    @Test
    public void qualityCodesOnPixelsAndBitmaps() throws IOException {
        Bitmap finger = bitmap("finger1_a.png");
        assertEquals(0, alg.AEYE_VeinQuality(finger));
        // The int[] overload and the Bitmap overload must give the same code for the same image.
        assertEquals(0, alg.AEYE_VeinQuality(pixels(finger), 192, 96));
        int[][] grayAndCode = {{128, 31010}, {255, 31012}, {0, 31009}};
        for (int[] c : grayAndCode) {
            int[] flat = new int[64 * 32];
            // Multiplying by 0x010101 copies the gray level into red, green and blue, and the OR
            // makes it opaque; gray 128 gives 0xFF808080.
            Arrays.fill(flat, 0xFF000000 | c[0] * 0x010101);
            assertEquals(c[1], alg.AEYE_VeinQuality(flat, 64, 32));
            // The bitmap is built from the same array, so both overloads see identical pixels.
            assertEquals(c[1], alg.AEYE_VeinQuality(Bitmap.createBitmap(flat, 64, 32, Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void extractGivesTemplateAndMatchFeatureOrNull() throws IOException {
        assertEquals(3352, template("finger1_a.png").length);
        assertEquals(26904, matchFeature("finger1_a.png").length);
        int[] pix = pixels(bitmap("finger1_a.png"));
        // A height of 97 declares more pixels than the 192*96 array holds, and both extractors
        // return null.
        assertNull(alg.AEYE_VeinExtract(pix, 192, 97));
        assertNull(alg.AEYE_VeinExtractMatch(pix, 192, 97));
        // A blank 16x8 image also yields null, which the highest-score test relies on.
        assertNull(alg.AEYE_VeinExtract(new int[16 * 8], 16, 8));
    }

    @Test
    public void recogScoreFromFeatures() throws IOException {
        byte[] model = template("finger1_a.png");
        byte[] same = matchFeature("finger1_b.png");
        byte[] other = matchFeature("finger2.png");
        float[] score = new float[1];
        assertEquals(0, alg.AEYE_VeinRecogScore(model, same, score));
        float sameScore = score[0];
        assertEquals(0, alg.AEYE_VeinRecogScore(model, other, score));
        // The same finger must score above 0.6 and beat the other finger by more than 0.3; the
        // message shows both scores when this fails.
        assertTrue(sameScore + " vs " + score[0], sameScore > 0.6f && score[0] < sameScore - 0.3f);
        // The two-argument overload returns the score directly instead of filling an array.
        assertEquals(sameScore, alg.AEYE_VeinRecogScore(model, same), 1e-6);

        assertEquals(32009, alg.AEYE_VeinRecogScore(null, same, score));
        assertEquals(32010, alg.AEYE_VeinRecogScore(model, null, score));
        // A zero-filled match feature of the right size is rejected, and -1002 is still written
        // into the score slot.
        assertEquals(32012, alg.AEYE_VeinRecogScore(model, new byte[26904], score));
        assertEquals(-1002, score[0], 0);
        // Swapping template and match feature is rejected with the same code, so argument order
        // matters.
        assertEquals(32012, alg.AEYE_VeinRecogScore(same, model, score));
    }

    @Test
    public void recogScoreFromBitmapsAndStrings() throws IOException {
        // The Bitmap overloads extract both features themselves.
        double same = alg.AEYE_VeinRecogScore(bitmap("finger1_a.png"), bitmap("finger1_b.png"));
        double other = alg.AEYE_VeinRecogScore(bitmap("finger1_a.png"), bitmap("finger3.png"));
        assertTrue(same + " vs " + other, same > 0.6 && other < same - 0.3);
        // The String overload takes Base64 text and must agree with the Bitmap result.
        assertEquals(same, alg.AEYE_VeinRecogScore(base64("finger1_a.png"), base64("finger1_b.png")), 1e-6);
    }

    @Test
    public void highestScoreFromFeatures() throws IOException {
        byte[] probe = matchFeature("finger1_b.png");
        List<byte[]> models = Arrays.asList(template("finger2.png"), template("finger1_a.png"),
                template("finger3.png"));
        float[] score = new float[2];
        assertEquals(0, alg.AEYE_GetHighestScore(probe, models, score));
        // The matching template sits at list index 1 but the expected position is 2, so positions
        // count from 1; score[1] holds the best score.
        assertEquals(2, score[0], 0);
        assertTrue(score[1] > 0.6f);
        // This overload returns the same {position, score} pair in a new array.
        assertArrayEquals(score, alg.AEYE_VeinON_GetHighestScore(probe, models), 1e-6f);

        // An empty model list gives 33009, and the position slot is reset to 0.
        assertEquals(33009, alg.AEYE_GetHighestScore(probe, Collections.emptyList(), score));
        assertEquals(0, score[0], 0);
        alg.AEYE_VeinON_Destory();
        // Once the 1:N stage is destroyed, the same call gives 33001.
        assertEquals(33001, alg.AEYE_GetHighestScore(probe, models, score));
    }

    @Test
    public void highestScoreFromBitmapsAndStrings() throws IOException {
        float[] fromBitmaps = alg.AEYE_VeinON_GetHighestScore(bitmap("finger1_b.png"),
                Arrays.asList(bitmap("finger3.png"), bitmap("finger2.png"), bitmap("finger1_a.png")));
        // finger1_a is third in this list, so its position is 3.
        assertEquals(3, fromBitmaps[0], 0);
        float[] fromStrings = alg.AEYE_VeinON_GetHighestScore(base64("finger1_b.png"),
                Arrays.asList(base64("finger1_a.png"), base64("finger3.png")));
        // In this list finger1_a comes first, so its position is 1. The pair compared is the same,
        // so the scores must match.
        assertEquals(1, fromStrings[0], 0);
        assertEquals(fromBitmaps[1], fromStrings[1], 1e-6f);

        Bitmap tooSmall = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        float[] failed = alg.AEYE_VeinON_GetHighestScore(bitmap("finger1_b.png"),
                Arrays.asList(bitmap("finger1_a.png"), tooSmall));
        // A single image that cannot be extracted makes the whole call return {0, 0}, with no
        // partial result for the valid finger1_a.
        assertArrayEquals(new float[2], failed, 0);
    }
}
