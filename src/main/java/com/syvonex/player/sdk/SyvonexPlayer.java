package com.syvonex.player.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The view that a {@link SyvonexProcessor} shows its stream on.
 */
public class SyvonexPlayer extends TextureView {
    public SyvonexPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
