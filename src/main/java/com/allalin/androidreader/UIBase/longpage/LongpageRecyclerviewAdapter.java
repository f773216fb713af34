/*
 * Decodes a long page image strip by strip for a RecyclerView, with one region decoder opened on
 * first use. The constructor fixes the on-screen height, which getItemCount and getPieceTop split
 * into strips. onBindViewHolder sizes each view and asks decodePiece for the matching source rows.
 */
package com.allalin.androidreader.UIBase.longpage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a long page's full image as a column of pieces, each PIECE_HEIGHT screen px high (the
 * last one shorter), decoded only while on screen. Together they are the page height times
 * ReaderApplication.scale, like the interactive layer above them.
 */
public class LongpageRecyclerviewAdapter extends RecyclerView.Adapter<LongpageRecyclerviewAdapter.PieceHolder> {

	/**
	 * Strip height in screen px, and the layout height a new holder starts with before bind trims
	 * the last strip.
	 */
	private static final int PIECE_HEIGHT = 1024;

	private final TwixlReaderAndroidActivity mActivity;
	private final Page mPage;
	private final int mTotalHeight;
	private BitmapRegionDecoder mDecoder;

	static class PieceHolder extends RecyclerView.ViewHolder {
		PieceHolder(ImageView view) {
			super(view);
		}
	}

	public LongpageRecyclerviewAdapter(TwixlReaderAndroidActivity activity, Page page) {
		mActivity = activity;
		mPage = page;
		// Rounded once here, since every strip boundary and the source-to-screen ratio in
		// decodePiece come from this value.
		mTotalHeight = (int) Math.round(page.getHeight() * ReaderApplication.scale);
	}

	int getTotalHeight() {
		return mTotalHeight;
	}

	int getPieceTop(int position) {
		return position * PIECE_HEIGHT;
	}

	@Override
	public int getItemCount() {
		// Ceiling division: a total of 2500 gives (2500+1023)/1024 = 3 strips, the last one
		// 2500-2048 = 452 px high; a total of 0 gives no items.
		return (mTotalHeight + PIECE_HEIGHT - 1) / PIECE_HEIGHT;
	}

	@Override
	public PieceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		TMLog.ed(getClass(), "onCreateViewHolder");
		ImageView piece = new ImageView(mActivity);
		piece.setScaleType(ImageView.ScaleType.FIT_XY);
		piece.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, PIECE_HEIGHT));
		return new PieceHolder(piece);
	}

	@Override
	public void onBindViewHolder(PieceHolder holder, int position) {
		TMLog.ed(getClass(), "onBindViewHolder");
		int top = getPieceTop(position);
		int height = Math.min(PIECE_HEIGHT, mTotalHeight - top);
		// Set on every bind because holders are reused, so one that showed the short last strip
		// grows back to full height.
		holder.itemView.getLayoutParams().height = height;
		((ImageView) holder.itemView).setImageBitmap(decodePiece(top, height));
	}

	@Override
	public void onViewRecycled(PieceHolder holder) {
		((ImageView) holder.itemView).setImageDrawable(null);
	}

	/** The part of the page image behind screen rows top..top+height, or null if it can't be read. */
	private Bitmap decodePiece(int top, int height) {
		TMLog.ed(getClass(), "decodePiece");
		try {
			if (mDecoder == null) {
				InputStream is;
				if (ReaderApplication.appType == Publication.Type.magazine) {
					is = ReaderApplication.getAppContext().getAssets().open("magazine/" + mPage.getFull());
				} else {
					is = new FileInputStream(FileLocator.getPathForUrl(mPage.getFull()));
				}
				// With isShareable false the decoder keeps its own copy of the data, so the stream
				// is not needed for later decodes.
				mDecoder = BitmapRegionDecoder.newInstance(is, false);
				is.close();
			}
		} catch (IOException e) {
			// When opening fails, mDecoder stays null, so the next bind tries again; this strip
			// stays blank.
			TMLog.e(getClass(), "Could not read long page " + mPage.getFull(), e);
			return null;
		}
		// Source rows per screen row: a 5000-row image shown 2500 px high gives 2.0, so the strip
		// at 1024 reads rows 2048..4096.
		double sourcePerPixel = mDecoder.getHeight() / (double) mTotalHeight;
		Rect region = new Rect(0, (int) Math.round(top * sourcePerPixel), mDecoder.getWidth(),
				Math.min(mDecoder.getHeight(), (int) Math.round((top + height) * sourcePerPixel)));
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Halve the decoded size while it stays at least as wide as the screen.
		options.inSampleSize = 1;
		// A source 3000 wide on a 1080 screen: 3000/2 = 1500 passes, then 3000/4 = 750 fails, so
		// inSampleSize is 2.
		while (mDecoder.getWidth() / (options.inSampleSize * 2) >= ReaderApplication.width) {
			options.inSampleSize *= 2;
		}
		return mDecoder.decodeRegion(region, options);
	}
}
