package eu.pelnemex.conversations.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/** The seek bar of the audio player in a message. */
public class AudioWaveformSeekBar extends AppCompatSeekBar {

    public AudioWaveformSeekBar(final Context context) {
        super(context);
    }

    public AudioWaveformSeekBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
