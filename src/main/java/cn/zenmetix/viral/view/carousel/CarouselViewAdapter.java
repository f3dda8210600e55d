/*
 * Supplies the items, per-item bitmaps and shared image size that CarouselView copies on reload,
 * and keeps a set of the views it is attached to, so notifyDataSetChanged makes each of them
 * reload.
 */
package cn.zenmetix.viral.view.carousel;

import android.graphics.Bitmap;

import java.util.HashSet;

public abstract class CarouselViewAdapter<T> {
    /**
     * A view added twice is stored once; CarouselView.setAdapter adds and removes its entry.
     */
    private final HashSet<CarouselView> mCarouselViewSet = new HashSet<CarouselView>();

    public abstract int getCount();

    public abstract T getItem(int index);

    public abstract Bitmap getImage(int index, CarouselView carouselView);
    
    public abstract CarouselView.Size getImageSize();
    
    /**
     * May return null or a recycled bitmap; CarouselView then draws the getImage bitmap at full
     * opacity.
     */
    public abstract Bitmap getNonSelectImage(int index, CarouselView carouselView);

    public void notifyDataSetChanged() {
        for (CarouselView carouselView : mCarouselViewSet) {
            if (carouselView != null) {
                carouselView.reloadData();
            }
        }
    }

    final void addCarouselView(CarouselView carouselView) {
        mCarouselViewSet.add(carouselView);
    }

    final void removeCarouselView(CarouselView carouselView) {
        mCarouselViewSet.remove(carouselView);
    }
}
