/*
 * Runs the SDK on images from the command line and prints each result instead of asserting it, so
 * the test passes whatever the codes are. All three stages are set up, and every image is decoded
 * and its quality printed. The first image becomes a match feature and the rest become templates.
 * That feature is then scored 1:1 against the second image and 1:N against all the later ones.
 */
package com.syrirex.sdk;

import android.graphics.Bitmap;
import android.util.Base64;

import com.syrirex.android.uitls.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * An example of the SDK on the images named by -Dimages=a.png,b.png,...: the first image is
 * scored against the others, 1:1 against the second and 1:N against all of them.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static int[] pixels(Bitmap image) {
        int[] pix = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pix, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pix;
    }

    @Test
    public void run() throws Exception {
        AEFVeinAlg alg = AEFVeinAlg.getInstance();
        System.out.println("version: " + alg.AEYE_VeinQuality_GetVersion());
        System.out.println("init: " + alg.AEYE_VeinQuality_Init(null, null) + " "
                + alg.AEYE_VeinExtract_Init(null, null) + " " + alg.AEYE_VeinON_Init(null, null));

        // The images property is required; without it getProperty returns null and split throws.
        // At least two names are needed, or templates.get(0) fails.
        String[] names = System.getProperty("images").split(",");
        List<Bitmap> images = new ArrayList<>();
        for (String name : names) {
            // Paths are resolved against the working directory. Encoding to Base64 lets the same
            // BitmapUtils decoder be used as in the tests.
            String base64 = Base64.encodeToString(Files.readAllBytes(Paths.get(name)), Base64.DEFAULT);
            Bitmap image = BitmapUtils.convertStringToBitmap(base64);
            images.add(image);
            System.out.println("quality of " + name + ": " + alg.AEYE_VeinQuality(image));
        }

        List<byte[]> templates = new ArrayList<>();
        // Starting at 1 leaves the first image as the probe, so templates.get(0) is the second
        // image.
        for (int i = 1; i < images.size(); i++) {
            Bitmap image = images.get(i);
            templates.add(alg.AEYE_VeinExtract(pixels(image), image.getWidth(), image.getHeight()));
        }
        Bitmap first = images.get(0);
        byte[] match = alg.AEYE_VeinExtractMatch(pixels(first), first.getWidth(), first.getHeight());

        float[] score = new float[1];
        int ret = alg.AEYE_VeinRecogScore(templates.get(0), match, score);
        System.out.println("1:1 " + names[0] + " vs " + names[1] + ": code " + ret + ", score " + score[0]);

        float[] best = new float[2];
        ret = alg.AEYE_GetHighestScore(match, templates, best);
        // The position counts from 1, as AEFVeinAlgTest expects, and 0 means no match was found.
        System.out.println("1:N " + names[0] + " vs the others: code " + ret + ", best position "
                + (int) best[0] + ", score " + best[1]);

        // Only the 1:N stage is destroyed here; the quality and extract stages stay set up.
        System.out.println("destory: " + alg.AEYE_VeinON_Destory());
    }
}
