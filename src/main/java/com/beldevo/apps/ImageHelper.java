/*
 * Looks up a drawable by its resource id and puts it on the given image view.
 */
package com.beldevo.apps;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Sets images on views.
 */
public class ImageHelper {

	public static void setImage(ImageView view, Resources resources, int drawableId) {
		view.setImageDrawable(resources.getDrawable(drawableId));
	}
}
