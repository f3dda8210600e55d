/*
 * Supplies a CarouselView with the OverlayData list and two bitmaps per entry. The bitmaps are
 * decoded in the constructor from each entry's thumbnail and non-select thumbnail resource ids.
 * Every get call then only indexes into lists that line up with the data list by position.
 * release() recycles and empties both bitmap lists, so it must come after the carousel's last
 * image request.
 */
package cn.zenmetix.viral.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.zenmetix.viral.data.OverlayData;
import cn.zenmetix.viral.view.carousel.CarouselView;
import cn.zenmetix.viral.view.carousel.CarouselViewAdapter;

import java.util.ArrayList;

/**
 * Gives the carousel one selected and one non-selected image per theme. The images are decoded
 * once in the constructor and recycled by release().
 */
public class ThemeSelectAdapter extends CarouselViewAdapter<OverlayData> {
	private ArrayList<OverlayData> mOverlayDataList;
	private ArrayList<Bitmap> mImageList;
	private ArrayList<Bitmap> mNonSelectImageList;

	public ThemeSelectAdapter(Context context, ArrayList<OverlayData> overlayDataList) {
		mOverlayDataList = overlayDataList;
		// Both lists are sized to the data list and filled in the same loop, so image i always
		// belongs to OverlayData i.
		mImageList = new ArrayList<Bitmap>(overlayDataList.size());
		mNonSelectImageList = new ArrayList<Bitmap>(overlayDataList.size());
		for (OverlayData data : overlayDataList) {
			mImageList.add(BitmapFactory.decodeResource(context.getResources(),
					data.getThumbnailResId()));
			mNonSelectImageList.add(BitmapFactory.decodeResource(
					context.getResources(), data.getThumbnailNonSelectResId()));
		}
	}

	@Override
	public int getCount() {
		return mOverlayDataList.size();
	}

	@Override
	public OverlayData getItem(int index) {
		return mOverlayDataList.get(index);
	}

	@Override
	public Bitmap getImage(int index, CarouselView carouselView) {
		return mImageList.get(index);
	}

	@Override
	public CarouselView.Size getImageSize() {
		// Reports the first selected image's size for the whole adapter. An empty list, including
		// after release(), gives 0 by 0.
		if (mImageList.isEmpty()) {
			return new CarouselView.Size(0, 0);
		}
		Bitmap image = mImageList.get(0);
		return new CarouselView.Size(image.getWidth(), image.getHeight());
	}

	@Override
	public Bitmap getNonSelectImage(int index, CarouselView carouselView) {
		return mNonSelectImageList.get(index);
	}

	public void release() {
		for (Bitmap bitmap : mImageList) {
			// Recycling frees each bitmap's pixel memory at once instead of waiting for garbage
			// collection; a recycled bitmap can no longer be drawn.
			bitmap.recycle();
		}
		for (Bitmap bitmap : mNonSelectImageList) {
			bitmap.recycle();
		}
		// Clearing after recycling leaves no recycled bitmap reachable through the getters.
		mImageList.clear();
		mNonSelectImageList.clear();
	}
}
