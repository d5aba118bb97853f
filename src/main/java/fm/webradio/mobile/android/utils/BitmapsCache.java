/*
 * Keeps a process-wide map from image URL to Bitmap, in front of the shared ImageLoader.
 * displayImageInView serves a mapped bitmap at once, or else has the loader fetch the image into
 * the view with a headphone placeholder, and the listener stores the result when it completes.
 * loadBitmap fills the same map synchronously, and getBitmap only reads it. Nothing in this class
 * removes entries, so each URL stays mapped once loaded.
 */
package fm.webradio.mobile.android.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fm.webradio.mobile.android.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BitmapsCache {

	/**
	 * A synchronized map, so each single get or put from loader callbacks and loading threads is
	 * locked on its own.
	 */
	private static final Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	/**
	 * The loader caches on disk but not in memory; in-memory reuse comes from bitmapCache instead.
	 */
	private static DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
	        .showImageOnLoading(R.drawable.img_headphone)
	        .showImageForEmptyUri(R.drawable.img_headphone)
	        .showImageOnFail(R.drawable.img_headphone)
	        .cacheInMemory(false)
	        .cacheOnDisk(true)
	        .build();

	private static ImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			super.onLoadingComplete(imageUri, view, loadedImage);
			// Stores each bitmap the loader finishes, keyed by the same URI the caller passed in.
			bitmapCache.put(imageUri, loadedImage);
		}

	};

	public static void displayImageInView(String imageUrl, ImageView imageView) {
		// A cached URL skips the loader, so no placeholder is shown and no listener is called.
		if (bitmapCache.containsKey(imageUrl)) {
			imageView.setImageBitmap(bitmapCache.get(imageUrl));
		} else {
			ImageAware imageAware = new ImageViewAware(imageView, false);
			ImageLoader.getInstance().displayImage(imageUrl, imageAware, displayImageOptions, imageLoadingListener);
		}
	}

	public static Bitmap getBitmap(String imageUrl) {
		return bitmapCache.get(imageUrl);
	}

	public static void loadBitmap(String imageUrl) {
		if (!bitmapCache.containsKey(imageUrl)) {
			// Blocks the calling thread until the image loads, so it must not be called on the UI
			// thread. A failed load is not kept, so a later call tries again.
			Bitmap bitmap = ImageLoader.getInstance().loadImageSync(imageUrl, displayImageOptions);
			if (bitmap != null) {
				bitmapCache.put(imageUrl, bitmap);
			}
		}
	}
}
