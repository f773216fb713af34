/*
 * Shows one page as an ImageView, putting a thumbnail in the background first and then loading the
 * full image into the view with Universal Image Loader. For a magazine app type both images come
 * from assets under "magazine/"; otherwise they come from files resolved by FileLocator.
 * imageLoaded is set once the full image arrives. From then on it keeps a late thumbnail from
 * replacing the background, and render calls its listener at once. reset clears the bitmap and the
 * flag and cancels pending loads, so the next render loads the image again.
 */
package com.allalin.androidreader.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PageImageView extends ImageView {

	private Page page;
	/**
	 * Set only in the full-image completion callback and cleared by reset.
	 */
	private boolean imageLoaded;
	/**
	 * Never cleared, so each view tries the thumbnail at most until one load succeeds.
	 */
	private boolean previewLoaded;

	@SuppressWarnings("deprecation")
	public PageImageView(Context context, Page page) {
		super(context);
		this.page = page;
		// Long pages get no thumbnail; they wait for render.
		if (!page.isLongPage()) {
			previewLoaded = false;
			renderThumbnail();
		}
	}

	public void renderThumbnail() {
		TMLog.ed(getClass(), "renderThumbnail");
		if (!previewLoaded && !isImageLoaded()) {
			String url;
			if (ReaderApplication.appType == Publication.Type.magazine) {
				// first check if exists. If not, dont show errors!
				AssetManager am = ReaderApplication.getAppContext().getAssets();
				// Opening the asset only probes that it exists; a missing thumbnail makes the
				// method return without any error.
				try {
					InputStream is = am.open("magazine/" + page.getThumb());
					is.close();
					url = "assets://magazine/" + page.getThumb();
				} catch (IOException ioException) {
					return;
				}
			} else {
				File f = FileLocator.getPathForUrl(page.getThumb());
				// Directories are skipped as well as missing files.
				if (!f.exists() || f.isDirectory()) {
					return;
				}
				url = "file:///" + f.toString();
			}

			ImageLoader imageLoader = ImageLoader.getInstance();
			// loadImage is not bound to a view, so the bitmap is applied by hand as the background
			// below.
			imageLoader.loadImage(url, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// If the full image finished first, the thumbnail is not put behind it.
					if (!isImageLoaded()) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							// setBackgroundDrawable() is deprecated, use
							// setBackground() instead
							PageImageView.this.setBackground(new BitmapDrawable(getResources(), loadedImage));
						} else {
							setBackgroundDrawable(new BitmapDrawable(getResources(), loadedImage));
						}
					}
					// Set even when the thumbnail was skipped, so later calls do not load it
					// again.
					previewLoaded = true;
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});

		}
	}

	public void render() {
		this.render(null);
	}

	public void render(final ArticleLoadingListener articleLoadingListener) {
		TMLog.ed(getClass(), "render");

		if (!isImageLoaded()) {

			String url;
			if (ReaderApplication.appType == Publication.Type.magazine) {
				// Unlike the thumbnail, the full image is not checked for existence; a failure
				// only reaches onLoadingFailed and is logged.
				url = "assets://magazine/" + page.getFull();
			} else {
				File f = FileLocator.getPathForUrl(page.getFull());
				url = "file:///" + f.toString();
			}

			final ImageLoader imageLoader = ImageLoader.getInstance();
			// Cancels any earlier display task for this view, so repeated renders do not race to
			// set the bitmap.
			imageLoader.cancelDisplayTask(PageImageView.this);
			imageLoader.displayImage(url, PageImageView.this, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					TMLog.e(getClass(), failReason.getCause());
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					imageLoaded = true;
					// The thumbnail background is removed once the full bitmap covers the view.
					PageImageView.this.setBackgroundResource(0);

					if (articleLoadingListener != null) {
						articleLoadingListener.articleLoaded();
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		} else {
			// When the image is already loaded, the listener runs at once, inside this call.
			if (articleLoadingListener != null) {
				articleLoadingListener.articleLoaded();
			}
		}
	}

	public Page getPage() {
		return page;
	}

	public boolean isImageLoaded() {
		return imageLoaded;
	}

	/**
	 * Does not restore the thumbnail, and previewLoaded stays true.
	 */
	public void reset() {
		TMLog.ed(getClass(), "reset");

		setImageBitmap(null);
		imageLoaded = false;

		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.cancelDisplayTask(PageImageView.this);
	}

	/**
	 * Called once the full image is shown, or straight away if it was already loaded.
	 */
	public interface ArticleLoadingListener {
		public void articleLoaded();
	}

}
