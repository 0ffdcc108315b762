/*
 * Loads each picture straight into the ImageView by uri, with no scaling or caching, for every
 * view of the picker.
 */
package cn.normevik.kinglex.util;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * The image loader that PictureSelector requires: shows a picture (path, file or content uri)
 * in the given ImageView.
 */
public class PhotoImageEngine implements ImageEngine {

	@Override
	public void loadImage(Context context, String url, ImageView imageView) {
		// Uri.parse of a plain path gives a uri without a scheme, which setImageURI still opens as
		// a file path.
		imageView.setImageURI(Uri.parse(url));
	}

	@Override
	public void loadImage(Context context, String url, ImageView imageView,
			SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
		imageView.setImageURI(Uri.parse(url));
	}

	@Override
	public void loadFolderImage(Context context, String url, ImageView imageView) {
		imageView.setImageURI(Uri.parse(url));
	}

	@Override
	public void loadGridImage(Context context, String url, ImageView imageView) {
		// Grid thumbnails get the full picture too, since no size is requested.
		imageView.setImageURI(Uri.parse(url));
	}

}
