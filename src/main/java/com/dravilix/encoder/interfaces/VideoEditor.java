package com.dravilix.encoder.interfaces;

import android.content.Context;

import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.widget.YfMediaEditor;

import java.util.List;

/**
 * Edits a recorded video into a new MP4: filters in their time sections, a speed change or a
 * repeated part, size, bitrate and codec, with progress reported while it saves.
 */
public interface VideoEditor {

    void addFilters(List<BaseFilter> filters);

    void encodeHEVC(boolean hevc);

    void enableHighQuality(boolean high);

    /** From start (ms) for duration (ms), the video plays speedScale times as fast. */
    void changeVideoSpeed(double start, double duration, double speedScale);

    /** Drops the speed change and the repeat. */
    void reset();

    /** The part from startTime (ms) for duration (ms) plays count times. */
    void repeatVideo(double startTime, double duration, int count);

    /** In kilobits per second. */
    void setBitrate(int bitrate);

    void setSize(int width, int height);

    void setSaveProgressListener(long unit, YfMediaEditor.SaveProgressListener listener);

    void startEdit(Context context, String startPath, String editPath) throws Throwable;

    void release();
}
