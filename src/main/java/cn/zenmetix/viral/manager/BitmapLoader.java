/*
 * Decodes image files into Bitmaps on background threads and shows each result in its ImageView on
 * the main thread, through one shared instance. A map ties each view to its latest load thread, so
 * a request for another path replaces the old load, and the posted callback applies a result only
 * while its thread is still registered. A second map keeps the bitmap each view shows, so it can
 * be recycled. Neither map is synchronized, and the callbacks change them on the main thread.
 */
package cn.zenmetix.viral.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Set;

public class BitmapLoader {

    private static Object                        LookObject     = new Object();
    private static BitmapLoader                  mBitmapLoader  = null;
    /**
     * Bound to the main looper, so results reach the UI thread whichever thread built the
     * singleton; after release it is null and finished decodes post nothing.
     */
    private Handler                              mMainLoopHandler;
    private HashMap<ImageView, BitmapLoadThread> mThreadMap;
    /**
     * Bitmap each view currently shows, recycled when a newer one replaces it or on release.
     */
    private HashMap<ImageView, Bitmap>           mBitmapCache;
    
    private BitmapLoader(){
        mMainLoopHandler = new Handler(Looper.getMainLooper());
        mThreadMap = new HashMap<ImageView, BitmapLoadThread>();
        mBitmapCache = new HashMap<ImageView, Bitmap>(10);
    }
    
    public static BitmapLoader getInstance(){
        synchronized (LookObject) {
            if(mBitmapLoader == null) mBitmapLoader = new BitmapLoader();
        }
        return mBitmapLoader;
    }
    
    public void release(){
        Set<ImageView> threadViewSet = mThreadMap.keySet();
        BitmapLoadThread thread = null;
        for(ImageView imageView : threadViewSet){
            thread = mThreadMap.get(imageView);
            if(thread != null && thread.isAlive()) thread.interrupt();
        }
        mThreadMap.clear();
        mThreadMap = null;
        
        Set<ImageView> bitmapViewSet = mBitmapCache.keySet();
        Bitmap bitmap = null;
        for(ImageView imageView : bitmapViewSet){
            bitmap = mBitmapCache.get(imageView);
            if(bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
        mBitmapCache.clear();
        mBitmapCache = null;
        mMainLoopHandler = null;
    }
    
    public void cancelLoad(ImageView imageView){
        // Removing the entry is what voids the result, because the callback compares itself with
        // the map entry.
        BitmapLoadThread thread = mThreadMap.remove(imageView);
        if(thread != null && thread.isAlive()) thread.interrupt();
    }
    
    public void loadBitmap(final ImageView imageView, final String pathName, final BitmapFactory.Options opts){
        BitmapLoadThread thread = mThreadMap.get(imageView);
        // With the same path (case ignored) and a thread still registered, nothing starts. A load
        // unregisters itself once shown, so asking for that path again later decodes it again.
        if(thread != null){
            if(!thread.pathName.equalsIgnoreCase(pathName)){
                // A dead but still registered thread has its callback queued; the put below
                // replaces its entry, so that callback ignores its result.
                if(thread.isAlive()){
                    thread.interrupt();
                    mThreadMap.remove(imageView);
                }
                thread = new BitmapLoadThread(imageView, pathName, opts);
                mThreadMap.put(imageView, thread);
                thread.start();
            }
        }else{
            thread = new BitmapLoadThread(imageView, pathName, opts);
            mThreadMap.put(imageView, thread);
            thread.start();
        }
    }
    
    private class BitmapLoadThread extends Thread{
        
        private final ImageView imageView;
        private final String    pathName;
        private final BitmapFactory.Options opts;
        
        public BitmapLoadThread(final ImageView imageView, final String pathName, final BitmapFactory.Options opts){
            this.imageView = imageView;
            this.pathName = pathName;
            this.opts = opts;
        }
        
        @Override
        public void run() {
            // decodeFile returns null if the file can't be decoded, and that null is then shown
            // and cached like a bitmap.
            final Bitmap newBitmap = BitmapFactory.decodeFile(pathName, opts);
            // Unregisters itself on the main looper once decoding ends, so a later request for the
            // same path on this view starts a fresh load. A load cancelled, replaced or released
            // meanwhile shows nothing.
            Handler handler = mMainLoopHandler;
            if(handler != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    if(mThreadMap == null || mThreadMap.get(imageView) != BitmapLoadThread.this) return;
                    mThreadMap.remove(imageView);
                    Bitmap lastBitmap = mBitmapCache.remove(imageView);
                    if(lastBitmap != null && !lastBitmap.isRecycled()) lastBitmap.recycle();
                    imageView.setImageBitmap(newBitmap);
                    mBitmapCache.put(imageView, newBitmap);
                }
            });
        }
        
    }

}
