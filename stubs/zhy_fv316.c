/*
 * Stand-in for the vendor's native library libzhy_fv316.so, which can't be had. It is not the
 * vendor's algorithm but a plain one of its own, so that the SDK's calls run on real images:
 * - a pixel's gray level is its low byte (p & 0xFF);
 * - a feature is a GW x GH grid of local vein darkness: how much darker each cell is than the
 *   cells around it, so that veins stand out and the finger's overall brightness drops out;
 * - two grids score their best normalised correlation over small shifts (below 0 reads as 0).
 * A template (3352 bytes) and a match feature (26904 bytes) each hold a short header that says
 * which one it is, then the grid; the rest stays zero. Codes follow ZHY_FingerVeinAlg's Javadoc.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define GW 48           /* grid columns */
#define GH 24           /* grid rows */
#define CELLS (GW * GH)
#define HEAD 8          /* "ZFV", kind, version, image count, GW, GH */
#define TEMPLATE_LEN 3352
#define MATCH_LEN 26904
#define RADIUS 3        /* a cell's darkness is taken against the cells this far around it */
#define SHIFT 4         /* largest shift, in cells, tried when two grids are compared */
#define GAIN 8          /* gray levels of darkness to one step of a grid byte */
#define WHITE 250       /* a pixel this bright or brighter is over-exposed */
#define BLACK 10        /* a pixel this dark or darker is too dark */
#define FLAT 4.0        /* below this spread of gray levels the window shows no finger */

#define FN(name) JNIEXPORT jint JNICALL Java_com_example_demo_ZHY_1FingerVeinAlg_ZHY_1FV_1##name

static int ready = 0;

/* Copies an image's gray levels into a new buffer; NULL when the array is shorter than w * h. */
static int *gray_of(JNIEnv *env, jintArray image, int w, int h)
{
    int n = w * h;
    if ((*env)->GetArrayLength(env, image) < n)
        return NULL;
    int *px = malloc(sizeof(int) * n);
    (*env)->GetIntArrayRegion(env, image, 0, n, px);
    for (int i = 0; i < n; i++)
        px[i] &= 0xFF;
    return px;
}

/* Adds each cell's local darkness (neighbourhood mean less cell mean, at least 0) into acc. */
static void add_darkness(const int *px, int w, int h, float *acc)
{
    float mean[CELLS];
    for (int gy = 0; gy < GH; gy++)
        for (int gx = 0; gx < GW; gx++) {
            int x0 = gx * w / GW, x1 = (gx + 1) * w / GW, y0 = gy * h / GH, y1 = (gy + 1) * h / GH;
            long sum = 0;
            for (int y = y0; y < y1; y++)
                for (int x = x0; x < x1; x++)
                    sum += px[y * w + x];
            mean[gy * GW + gx] = (float)sum / ((x1 - x0) * (y1 - y0));
        }
    for (int gy = 0; gy < GH; gy++)
        for (int gx = 0; gx < GW; gx++) {
            float sum = 0;
            int n = 0;
            for (int y = gy - RADIUS; y <= gy + RADIUS; y++)
                for (int x = gx - RADIUS; x <= gx + RADIUS; x++)
                    if (x >= 0 && x < GW && y >= 0 && y < GH) {
                        sum += mean[y * GW + x];
                        n++;
                    }
            float d = sum / n - mean[gy * GW + gx];
            acc[gy * GW + gx] += d > 0 ? d : 0;
        }
}

/* Enrolls (kind 'T') or extracts (kind 'M') the 1 to 3 non-null images into out. */
static int extract(JNIEnv *env, jintArray *images, int w, int h, jbyteArray out, int len, char kind)
{
    if (!ready)
        return 4;
    int count = 0;
    for (int i = 0; i < 3; i++)
        count += images[i] != NULL;
    if (count == 0)
        return -1000;
    if (w < GW || h < GH || out == NULL || (*env)->GetArrayLength(env, out) < len)
        return -1001;
    float acc[CELLS] = {0};
    for (int i = 0; i < 3; i++) {
        if (images[i] == NULL)
            continue;
        int *px = gray_of(env, images[i], w, h);
        if (px == NULL)
            return -1001;
        add_darkness(px, w, h, acc);
        free(px);
    }
    unsigned char buf[HEAD + CELLS] = {'Z', 'F', 'V', kind, 1, count, GW, GH};
    for (int i = 0; i < CELLS; i++) {
        float q = acc[i] / count * GAIN;
        buf[HEAD + i] = q > 255 ? 255 : (unsigned char)q;
    }
    (*env)->SetByteArrayRegion(env, out, 0, HEAD + CELLS, (jbyte *)buf);
    return 0;
}

/* Reads the grid of the template or match feature at off; 0 when its header is not of kind. */
static int read_grid(JNIEnv *env, jbyteArray a, int off, char kind, unsigned char *grid)
{
    unsigned char head[HEAD];
    (*env)->GetByteArrayRegion(env, a, off, HEAD, (jbyte *)head);
    if (memcmp(head, "ZFV", 3) != 0 || head[3] != kind || head[6] != GW || head[7] != GH)
        return 0;
    (*env)->GetByteArrayRegion(env, a, off + HEAD, CELLS, (jbyte *)grid);
    return 1;
}

/* Best normalised correlation of two grids over shifts of up to SHIFT cells, below 0 read as 0. */
static float similarity(const unsigned char *a, const unsigned char *b)
{
    double best = 0;
    for (int dy = -SHIFT; dy <= SHIFT; dy++)
        for (int dx = -SHIFT; dx <= SHIFT; dx++) {
            double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
            int n = 0;
            for (int y = 0; y < GH; y++)
                for (int x = 0; x < GW; x++) {
                    int u = x + dx, v = y + dy;
                    if (u < 0 || u >= GW || v < 0 || v >= GH)
                        continue;
                    double p = a[y * GW + x], q = b[v * GW + u];
                    sa += p, sb += q, saa += p * p, sbb += q * q, sab += p * q;
                    n++;
                }
            double va = saa - sa * sa / n, vb = sbb - sb * sb / n;
            if (va > 0 && vb > 0) {
                double r = (sab - sa * sb / n) / sqrt(va * vb);
                if (r > best)
                    best = r;
            }
        }
    return (float)best;
}

static void put_float(JNIEnv *env, jfloatArray a, float value)
{
    if (a != NULL && (*env)->GetArrayLength(env, a) > 0)
        (*env)->SetFloatArrayRegion(env, a, 0, 1, &value);
}

static void put_int(JNIEnv *env, jintArray a, int value)
{
    if (a != NULL && (*env)->GetArrayLength(env, a) > 0)
        (*env)->SetIntArrayRegion(env, a, 0, 1, &value);
}

FN(Init)(JNIEnv *env, jclass cls)
{
    ready = 1;
    return 0;
}

FN(Release)(JNIEnv *env, jclass cls)
{
    ready = 0;
    return 0;
}

FN(QualityAssess)(JNIEnv *env, jclass cls, jintArray image, jint w, jint h, jfloat overExpose,
                  jfloat overDark)
{
    if (image == NULL)
        return -1000;
    if (w < 1 || h < 1)
        return -1001;
    int *px = gray_of(env, image, w, h);
    if (px == NULL)
        return -1001;
    int n = w * h, white = 0, black = 0;
    double sum = 0, squares = 0;
    for (int i = 0; i < n; i++) {
        white += px[i] >= WHITE;
        black += px[i] <= BLACK;
        sum += px[i];
        squares += (double)px[i] * px[i];
    }
    free(px);
    if ((float)white / n > overExpose)
        return 2002;
    if ((float)black / n > overDark)
        return 2003;
    double mean = sum / n;
    if (sqrt(squares / n - mean * mean) < FLAT)
        return 2001;
    return 0;
}

FN(Enroll)(JNIEnv *env, jclass cls, jintArray image1, jintArray image2, jintArray image3, jint w,
           jint h, jbyteArray features)
{
    jintArray images[3] = {image1, image2, image3};
    return extract(env, images, w, h, features, TEMPLATE_LEN, 'T');
}

FN(ExtractMatchFeature)(JNIEnv *env, jclass cls, jintArray image, jint w, jint h,
                        jbyteArray matchingFeatures)
{
    jintArray images[3] = {image, NULL, NULL};
    return extract(env, images, w, h, matchingFeatures, MATCH_LEN, 'M');
}

FN(MatchFeature)(JNIEnv *env, jclass cls, jbyteArray model, jbyteArray matchingFeatures,
                 jfloatArray matchingScore)
{
    if (!ready)
        return 1001;
    unsigned char a[CELLS], b[CELLS];
    if (model == NULL || matchingFeatures == NULL
        || (*env)->GetArrayLength(env, model) != TEMPLATE_LEN
        || (*env)->GetArrayLength(env, matchingFeatures) != MATCH_LEN
        || !read_grid(env, model, 0, 'T', a) || !read_grid(env, matchingFeatures, 0, 'M', b)) {
        put_float(env, matchingScore, -1002);
        return -1;
    }
    put_float(env, matchingScore, similarity(a, b));
    return 0;
}

FN(IndexFeature)(JNIEnv *env, jclass cls, jbyteArray multiFingers, jint numOfFingers,
                 jbyteArray matchingFeatures, jintArray id, jfloatArray matchingScore)
{
    if (!ready)
        return 1001;
    unsigned char a[CELLS], b[CELLS];
    int valid = numOfFingers >= 1 && multiFingers != NULL && matchingFeatures != NULL
        && (*env)->GetArrayLength(env, multiFingers) == numOfFingers * TEMPLATE_LEN
        && (*env)->GetArrayLength(env, matchingFeatures) == MATCH_LEN
        && read_grid(env, matchingFeatures, 0, 'M', b);
    int best_id = 0;
    float best = -1;
    for (int i = 0; valid && i < numOfFingers; i++) {
        valid = read_grid(env, multiFingers, i * TEMPLATE_LEN, 'T', a);
        float s = valid ? similarity(a, b) : -1;
        if (s > best) {
            best = s;
            best_id = i + 1;
        }
    }
    if (!valid) {
        put_int(env, id, 0);
        put_float(env, matchingScore, -1002);
        return -1;
    }
    put_int(env, id, best_id);
    put_float(env, matchingScore, best);
    return 0;
}
