package com.dravilix.encoder.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;

import com.dravilix.encoder.filter.utils.FilterLog;
import com.dravilix.encoder.filter.utils.OpenGlUtils;

/**
 * Plays a GIF over the image: android.graphics.Movie decodes it, and each frame the GIF's frame
 * for the time since it was set is drawn into a bitmap that goes up as the mark texture.
 */
public class YfGifFilter extends YfWaterMarkFilter {
    private static final String TAG = "Yf_GifFilter";

    private Movie mMovie;
    private Canvas mCanvas;
    private long mMovieStart;

    /**
     * Plays the GIF file with its top-left corner x, y pixels from the input's top-left corner.
     * Returns false, and keeps what played before, when the file can't be decoded.
     */
    public boolean setGif(String path, int x, int y) {
        final Movie movie = Movie.decodeFile(path);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            FilterLog.e(TAG, "can't decode gif: " + path);
            return false;
        }
        final Bitmap frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                mMovie = movie;
                mCanvas = new Canvas(frame);
                mMovieStart = SystemClock.elapsedRealtime();
            }
        });
        setWaterMark(frame, x, y);
        return true;
    }

    @Override
    protected void onUpdateMark() {
        if (mMovie != null) {
            int duration = mMovie.duration();
            long elapsed = SystemClock.elapsedRealtime() - mMovieStart;
            mMovie.setTime(duration > 0 ? (int) (elapsed % duration) : 0);
            mBitmap.eraseColor(Color.TRANSPARENT);
            mMovie.draw(mCanvas, 0, 0);
            if (mMarkTexture != OpenGlUtils.NO_TEXTURE) {
                OpenGlUtils.loadTexture(mBitmap, mMarkTexture);
                return;
            }
        }
        super.onUpdateMark();
    }
}
