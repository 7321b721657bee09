package com.dravilix.encoder.widget;

/**
 * The media editor's callbacks.
 */
public class YfMediaEditor {

    /** The save's progress in percent; 100 once the edited file is written. */
    public interface SaveProgressListener {
        void onSaveProgress(int progress);
    }
}
