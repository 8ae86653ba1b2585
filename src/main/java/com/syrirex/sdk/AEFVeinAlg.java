/*
 * Wraps the native finger vein library behind one shared instance with integer result codes,
 * byte-array features and float scores. The three init entry points share one flag, so a single
 * successful native init serves quality, extraction and matching, and any destroy entry point
 * clears it for all. Images arrive as int pixel arrays, Bitmaps or strings decoded by BitmapUtils,
 * are turned into pixel arrays, then into enrol templates (3352 bytes) or match features (26904
 * bytes), which are scored one to one or one to many. The quality check and the one-to-one feature
 * score with a result array return 31001 or 32001 until an init call has succeeded; the extract
 * and scoring-list methods do not check the flag.
 */
package com.syrirex.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.syrirex.android.uitls.BitmapUtils;
import com.example.demo.ZHY_FingerVeinAlg;

import java.util.ArrayList;
import java.util.List;

public class AEFVeinAlg {
    private boolean init = false;
    /**
     * Holds 0 after a successful native init, otherwise the error code passed by the last failed
     * init call.
     */
    private int init_reason = 0; // 0 初始化成功，
    private static AEFVeinAlg mInstance = null;

    public static AEFVeinAlg getInstance() {
        if (mInstance == null)
            mInstance = new AEFVeinAlg();
        return mInstance;
    }

    private static final String VERSION = "FVV3162016042910";

    public String AEYE_VeinQuality_GetVersion() {
        return VERSION;
    }

    public String AEYE_VeinExtract_GetVersion() {
        return VERSION;
    }

    public String AEYE_VeinON_GetVersion() {
        return VERSION;
    }

    /**
     * Once init is true the native init is not called again and the stored reason is returned.
     * After a failure init stays false, so the next call retries. Example: a failed quality init
     * returns 31002, then a successful extract init resets the reason to 0.
     */
    private int init(int error) {
        if (!init) {
            int ret = ZHY_FingerVeinAlg.ZHY_FV_Init();
            Log.i("FingerVein", "version of FingerVeinAlg lib: " + ret);
            if (ret == 0) {
                init = true;
                init_reason = 0;
            } else {
                init_reason = error;
            }
        }
        return init_reason;
    }

    public int AEYE_VeinQuality_Init(Context context, Bundle config) {
        return init(31002);
    }

    public int AEYE_VeinExtract_Init(Context context, Bundle config) {
        return init(32002);
    }

    public int AEYE_VeinON_Init(Context context, Bundle config) {
        return init(33002);
    }

    public int AEYE_VeinQuality(int[] image, int width, int height) {
        if (!init || init_reason != 0)
            return 31001;

        // The last two arguments are the over-exposed and over-dark fractions the native check
        // allows.
        int ret = ZHY_FingerVeinAlg.ZHY_FV_QualityAssess(image, width, height, 0.035f, 0.13f);
        if (ret == 2001) {
            return 31010; // 采集区域有异物
        } else if (ret == 2002) {
            return 31012; //曝光过度
        } else if (ret == 2003) {
            return 31009; //  采集过暗
        }
        // The negative size and count codes are passed on as they are; any other native result
        // than 2001, 2002 or 2003 is reported as 0.
        return ret < 0 ? ret : 0;
    }

    public int AEYE_VeinQuality(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pix = new int[width * height];
        // With stride equal to width the pixels are packed row by row, so a 640x480 bitmap fills
        // 307200 ints.
        image.getPixels(pix, 0, width, 0, 0, width, height);
        return AEYE_VeinQuality(pix, width, height);
    }

    public byte[] AEYE_VeinExtract(int[] image, int width, int height) {
        byte[] feature = new byte[3352];
        // Enrols from this single image, passing null for the second and third images; a nonzero
        // native result yields null.
        int nflagenroll = ZHY_FingerVeinAlg.ZHY_FV_Enroll(image, null, null, width, height, feature);
        if (nflagenroll == 0) {
            return feature;
        }
        return null;
    }

    public byte[] AEYE_VeinExtractMatch(int[] image, int width, int height) {
        byte[] match = new byte[26904];
        int flag = ZHY_FingerVeinAlg.ZHY_FV_ExtractMatchFeature(image, width, height, match);
        if (flag == 0)
            return match;
        return null;
    }

    /**
     * The score array is filled by the native call. A native 1001 is mapped to 32001, the same
     * code as the not-initialised case; any other nonzero result becomes 32012.
     */
    public int AEYE_VeinRecogScore(byte[] feat, byte[] featMatch, float[] score) {
        if (!init || init_reason != 0)
            return 32001;
        if (feat == null)
            return 32009;
        if (featMatch == null)
            return 32010;
        int ret = ZHY_FingerVeinAlg.ZHY_FV_MatchFeature(feat, featMatch, score);
        if (ret == 0)
            return 0;
        else if (ret == 1001)
            return 32001;
        return 32012;
    }

    /**
     * Templates are joined in list order and their count is passed as the number of stored
     * fingers. Example: two 3352-byte templates give a 6704-byte buffer and a count of 2.
     */
    public int AEYE_GetHighestScore(byte[] featMatch, List<byte[]> featN, float[] score) {
        int size = 0;
        for (int i = 0; i < featN.size(); i++)
            size += featN.get(i).length;
        byte[] model_all = new byte[size];
        int pos = 0;
        for (int i = 0; i < featN.size(); i++) {
            byte[] item = featN.get(i);
            System.arraycopy(item, 0, model_all, pos, item.length);
            pos += item.length;
        }
        int[] fpos = new int[1];
        float[] fscore = new float[1];
        int ret = ZHY_FingerVeinAlg.ZHY_FV_IndexFeature(model_all, featN.size(), featMatch, fpos, fscore);
        Log.i("FingerVin ", "Index pos = " + fpos[0] + " score = " + fscore[0]);
        // The caller's score array needs at least two slots; slot 0 receives the matched id as a
        // float and slot 1 the score, written before the native result is checked.
        score[0] = fpos[0];
        score[1] = fscore[0];

        if (ret == 0)
            return 0;
        else if (ret == 1001)
            return 33001;
        return 33009;
    }

    /**
     * The flag is cleared first, so guarded calls return 31001 or 32001 until an init succeeds
     * again. init_reason is left as it was, and 0 is returned whatever the native release reports.
     */
    private int destory() {
        init = false;
        int ret = ZHY_FingerVeinAlg.ZHY_FV_Release();
        Log.i("FingerVein", "ZHY_FV_Release lib: " + ret);
        return 0;
    }

    public int AEYE_VeinQuality_Destory() {
        return destory();
    }

    public int AEYE_VeinExtract_Destory() {
        return destory();
    }

    public int AEYE_VeinON_Destory() {
        return destory();
    }

    private byte[] getFeatureOfModel(Bitmap img1, Bitmap img2, Bitmap img3) {
        if (img1 == null) return null;

        // The first image's size is used for all three images, so the second and third bitmaps
        // must be at least that large or getPixels throws.
        int width = img1.getWidth();
        int height = img1.getHeight();
        int[] pix1 = new int[width * height];
        img1.getPixels(pix1, 0, width, 0, 0, width, height);

        int[] pix2 = new int[width * height];
        if (img2 != null) {
            img2.getPixels(pix2, 0, width, 0, 0, width, height);
        } else
            pix2 = null;

        int[] pix3 = new int[width * height];
        if (img3 != null) {
            img3.getPixels(pix3, 0, width, 0, 0, width, height);
        } else
            pix3 = null;

        byte[] feature = new byte[3352];
        int nflagenroll = ZHY_FingerVeinAlg.ZHY_FV_Enroll(pix1, pix2, pix3, width, height, feature);
        if (nflagenroll == 0) {
            return feature;
        }
        return null;
    }

    private byte[] getFeatureOfMatch(Bitmap img) {
        byte[] match = new byte[26904];
        int width = img.getWidth();
        int height = img.getHeight();
        int[] pix = new int[width * height];
        img.getPixels(pix, 0, width, 0, 0, width, height);
        int flag = ZHY_FingerVeinAlg.ZHY_FV_ExtractMatchFeature(pix, width, height, match);
        return (flag == 0) ? match : null;
    }

    private float getScoreUseImage(byte[] feature, Bitmap img) {
        int width = img.getWidth();
        int height = img.getHeight();
        int[] pix = new int[width * height];
        img.getPixels(pix, 0, width, 0, 0, width, height);
        float[] mscore = new float[1];
        // The native result code is not checked; a score the call leaves untouched reads as 0.
        ZHY_FingerVeinAlg.ZHY_FV_Match(pix, width, height, feature, mscore);
        Log.e("FingerVein", "Match score = " + mscore[0]);
        return mscore[0];

    }

    private float getScoreUseFeature(byte[] model, byte[] compare) {
        // A missing feature gives a score of 0, the same value a non-matching pair can return.
        if (model == null || compare == null)
            return 0;
        float[] mfscore = new float[1];
        ZHY_FingerVeinAlg.ZHY_FV_MatchFeature(model, compare, mfscore);
        Log.e("FingerVein", "Match Feature score = " + mfscore[0]);
        return mfscore[0];
    }

    private float[] getScoreMoreUseImg(byte[] feature, Bitmap img, int num) {
        int[] pos = new int[1];
        float[] iscore = new float[1];

        // The buffer is ten 3352-byte template slots; only the first slot is copied from the given
        // feature.
        byte[] feature_all = new byte[33520];
        System.arraycopy(feature, 0, feature_all, 0, 3352);

        int width = img.getWidth();
        int height = img.getHeight();
        int[] pix = new int[width * height];
        img.getPixels(pix, 0, width, 0, 0, width, height);

        ZHY_FingerVeinAlg.ZHY_FV_Index(feature_all, num, pix, width, height, pos, iscore);
        Log.e("FingerVin ", "Index pos = " + pos[0]);
        Log.e("FingerVin ", "Index score = " + iscore[0]);

        float[] result = new float[2];
        result[0] = pos[0];

        result[1] = iscore[0];

        return result;
    }

    private float[] getScoreMoreUseFeature(byte[] feature, byte[] compareFeature, int num) {
        float[] ifscore = new float[1];
        int[] fpos = new int[1];
        // Stored templates come first and the probe feature second; the native result code is
        // ignored, and the returned pair is [id, score].
        ZHY_FingerVeinAlg.ZHY_FV_IndexFeature(feature, num, compareFeature, fpos, ifscore);

        Log.e("FingerVin ", "Index pos = " + fpos[0]);
        Log.e("FingerVin ", "Index score = " + ifscore[0]);

        float[] result = new float[2];
        result[0] = fpos[0];

        result[1] = ifscore[0];
        return result;

    }

    /**
     * Both sides go through the single-image paths: a match feature for the compare bitmap and a
     * one-image enrol for the model bitmap. A failure on either side returns 0.
     */
    private double recognizeFinger(Bitmap bitmapModel, Bitmap bitmapCompare) {
        byte[] compare = getFeatureOfMatch(bitmapCompare);
        byte[] model = getFeatureOfModel(bitmapModel, null, null);
        if (model == null || compare == null) return 0;
        double score = getScoreUseFeature(model, compare);
        Log.e("finger", "  score ： " + score);
        return score;
    }

    public double AEYE_VeinRecogScore(byte[] model, byte[] compare) {
        double score = getScoreUseFeature(model, compare);
        Log.e("finger", "  score ： " + score);
        return score;
    }

    public double AEYE_VeinRecogScore(Bitmap model, Bitmap compare) {
        return recognizeFinger(model, compare);
    }

    public double AEYE_VeinRecogScore(String model, String compare) {
        return recognizeFinger(BitmapUtils.convertStringToBitmap(model),
                BitmapUtils.convertStringToBitmap(compare));
    }

    /**
     * Unlike AEYE_GetHighestScore, this returns the raw [id, score] pair and drops the native
     * result code.
     */
    public float[] AEYE_VeinON_GetHighestScore(byte[] base, List<byte[]> compare) {
        int size = 0;
        for (int i = 0; i < compare.size(); i++)
            size += compare.get(i).length;
        byte[] model_all = new byte[size];
        int pos = 0;
        for (int i = 0; i < compare.size(); i++) {
            byte[] item = compare.get(i);
            System.arraycopy(item, 0, model_all, pos, item.length);
            pos += item.length;
        }
        return getScoreMoreUseFeature(model_all, base, compare.size());
    }

    public float[] AEYE_VeinON_GetHighestScore(Bitmap base, List<Bitmap> compare) {
        byte[] match = getFeatureOfMatch(base);
        List<byte[]> list = new ArrayList<>();
        int size = 0;
        for (int i = 0; i < compare.size(); i++) {
            // A bitmap that cannot be enrolled ends the scan at once with {0, 0}; a null bitmap in
            // the list does the same, since getFeatureOfModel returns null for it.
            byte[] model = getFeatureOfModel(compare.get(i), null, null);
            if (model == null) return new float[2];
            list.add(model);
            size += model.length;
        }
        int pos = 0;
        byte[] model_all = new byte[size];
        for (int i = 0; i < list.size(); i++) {
            byte[] item = list.get(i);
            System.arraycopy(item, 0, model_all, pos, item.length);
            pos += item.length;
        }
        return getScoreMoreUseFeature(model_all, match, list.size());
    }


    public float[] AEYE_VeinON_GetHighestScore(String base, List<String> compare) {
        Bitmap match = BitmapUtils.convertStringToBitmap(base);
        // Each string is decoded in order, so list positions match the ids that the index call
        // counts from.
        List<Bitmap> list = new ArrayList<>(compare.size());
        for (int i = 0; i < compare.size(); i++) {
            Bitmap model = BitmapUtils.convertStringToBitmap(compare.get(i));
            list.add(model);
        }
        return AEYE_VeinON_GetHighestScore(match, list);

    }

}
