// Stand-in for the SiliCompressor library (com.iceteck.silicompressorr, not served by any registry).
// Transcoding is not rebuilt: compressVideo copies the video unchanged into the destination folder and
// returns the copy's path ("" if the copy fails). It blocks, so call it off the UI thread.
package com.iceteck.silicompressorr;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SiliCompressor {
    private static SiliCompressor instance;

    public static synchronized SiliCompressor with(Context context) {
        if (instance == null) {
            instance = new SiliCompressor();
        }
        return instance;
    }

    /** outWidth, outHeight and bitrate are ignored: the video is copied, not transcoded. */
    public String compressVideo(String videoFilePath, String destinationDir, int outWidth, int outHeight, int bitrate)
            throws URISyntaxException {
        File dir = new File(destinationDir);
        dir.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File dest = new File(dir, "VIDEO_" + timeStamp + ".mp4");
        try {
            InputStream in = new FileInputStream(videoFilePath);
            try {
                OutputStream out = new FileOutputStream(dest);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            dest.delete();
            return "";
        }
        return dest.getAbsolutePath();
    }
}
