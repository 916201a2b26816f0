package com.pelmedex.tools;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The player view of VideoPlayerForm, declared in its video_player layout.
 */
public class VideoView extends android.widget.VideoView
{
    public VideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
