/*
 * Turns Base64 text back into an Android Bitmap by decoding it to raw bytes and letting
 * BitmapFactory parse them, so images can travel as strings.
 */
package com.syrirex.android.uitls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class BitmapUtils {

    /**
     * Decodes a Base64 (DEFAULT) encoded image file, such as a PNG, into a Bitmap. Gives null when
     * the bytes are no image.
     */
    public static Bitmap convertStringToBitmap(String string) {
        byte[] bytes = Base64.decode(string, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
