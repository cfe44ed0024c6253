package net.daldanor.sdk.floating;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Image view of the Floating Icon, showing the downloaded icon.
 */
public class FloatImageView extends ImageView {

    public FloatImageView(Context context, Drawable drawable) {
        super(context);
        setImageDrawable(drawable);
    }
}
