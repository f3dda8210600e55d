/*
 * Plays a video whose sound and clock come from a MediaPlayer, while FFMpeg decodes the frame for
 * the player's current time into a bitmap that a chroma-key blend filter draws on a translucent GL
 * surface above the window. The UI thread controls playback through start, pause, seekTo and
 * setStopPosition, and the GL render thread reads the shared flags playing, refresh, stopPosition
 * and firstFrame in every onDrawFrame. setVideoPath must run before the GL surface is created,
 * because onSurfaceCreated reads the movie size from ffmpeg. The prepared and stop listeners are
 * called from the render thread, and the completion listener is called from the MediaPlayer
 * callback.
 */
package cn.zenmetix.viral.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import cn.zenmetix.viral.utils.FFMpeg;
import cn.zenmetix.viral.utils.Trace;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageChromaKeyBlendFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

public class OverlayVideoView extends GLSurfaceView
{
    public interface OnPreparedListener {
        void onPrepared();
    }
    public interface OnCompletionListener {
        void onCompletion();
    }
    public interface onStopListener {
        void onStop();
    }
    private FFMpeg ffmpeg;
    private OverlayVideoViewRenderer renderer;
    private String path;
    /**
     * Volatile because the GL render thread reads it on every frame while the UI thread writes it.
     */
    private volatile boolean playing;
    /**
     * Set by seekTo so that one new frame is decoded even while paused; onDrawFrame clears it
     * after that frame.
     */
    private boolean refresh = false;
    /**
     * Stop point in seconds; -1 means none. It is one-shot: onDrawFrame resets it to -1 once a
     * decoded frame passes it.
     */
    private double stopPosition = -1;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completeListener;
    private onStopListener stopListener;
    /**
     * True until the first onDrawFrame has decoded the frame at time 0 and fired the prepared
     * listener.
     */
    private boolean firstFrame = true;
    private MediaPlayer mediaPlayer;
    private double previousVideoTime = 0;

    public OverlayVideoView(Context context) {
        super(context);
        init();
    }
    public OverlayVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Compared against the frame position from ffmpeg, so it uses the same seconds scale; pass -1
     * to clear it.
     */
    public void setStopPosition(double time){
        stopPosition = time;
    }
    
    /**
     * Opens the same path twice: MediaPlayer for sound and timing, FFMpeg for frames. prepare() is
     * synchronous, and its exceptions are only printed, so a failed prepare leaves a player that
     * later calls may reject.
     */
    public void setVideoPath(final String url){
        Trace.Error("setVideoPath: " + url);
        path = url;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(completeListener != null){
                    completeListener.onCompletion();
                }
            }
        });
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ffmpeg = new FFMpeg();
        ffmpeg.initFFMpeg();
        ffmpeg.openMovie(path);
    }

    public void setOnPreparedListener(OnPreparedListener listener){
        preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener){
        completeListener = listener;
    }

    public void setOnStopListener(onStopListener listener){
        stopListener = listener;
    }

    public double getCurrentPosition(){
        // Converts milliseconds to seconds, e.g. 2500 ms gives 2.5; returns 0 before setVideoPath
        // and after close.
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition()/1000.0f:0;
    }

    public double getDuration(){
        return ffmpeg.getDuration();
    }

    public void start(){
        mediaPlayer.start();
        playing = true;
    }

    public void pause(){
        mediaPlayer.pause();
        playing = false;
    }

    public void close(){
        // The render thread is stopped first, as it reads the player and the bitmap released here.
        playing = false;
        onPause();
        // Nulling the player makes getCurrentPosition return 0 from now on.
        mediaPlayer.release();
        mediaPlayer = null;
        if(renderer != null)
        {
            renderer.release();
            renderer = null;
        }
    }

    public boolean isPlaying(){
        return playing;
    }

    /**
     * ffmpeg seeks first and returns the time it actually reached, and MediaPlayer follows that
     * time so audio and frames agree, e.g. a return of 3.04 seeks the player to 3040 ms.
     */
    public double seekTo(double sec){
        double ret = ffmpeg.seekTo(sec);
        mediaPlayer.seekTo((int)(ret*1000));

        refresh = true;
        return ret;
    }

    /**
     * Asks for a GLES 2 context with an 8-bit alpha channel and an RGBA surface placed on top, so
     * pixels left transparent show the views beneath; continuous mode calls onDrawFrame every
     * frame.
     */
    private void init(){
        renderer = new OverlayVideoViewRenderer(new GPUImageChromaKeyBlendFilter());
        this.setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        requestRender();
        setZOrderOnTop(true);
    }

    private class OverlayVideoViewRenderer implements GLSurfaceView.Renderer {
        public static final int NO_IMAGE = -1;
        /**
         * Full-viewport quad in normalized device coordinates, ordered bottom-left, bottom-right,
         * top-left, top-right.
         */
        final float CUBE[] = {
                -1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f, 1.0f,
                1.0f, 1.0f,
        };
        private GPUImageChromaKeyBlendFilter mFilter;
        private Bitmap mBitmap;
        private int mGLTextureId = NO_IMAGE;
        private final FloatBuffer mGLCubeBuffer;
        private final FloatBuffer mGLTextureBuffer;
        private int mOutputWidth;
        private int mOutputHeight;
        private int mImageWidth;
        private int mImageHeight;

        public OverlayVideoViewRenderer(GPUImageChromaKeyBlendFilter filter) {
            mFilter = filter;
            // Four bytes per float, in native byte order so GL reads the direct buffer correctly.
            mGLCubeBuffer = ByteBuffer.allocateDirect(CUBE.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mGLCubeBuffer.put(CUBE).position(0);
            mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            // At construction every size is still 0, so both ratios are NaN, Math.round gives 0,
            // both ratio terms stay 1, the distances are 0, and the texture buffer receives the
            // unmodified NORMAL coordinates; this is the method's only caller.
            adjustImageScaling();
        }
        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // Clearing to alpha 0 keeps areas without video transparent over the views beneath.
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);

            GLES20.glEnable(GLES20.GL_BLEND);
            // Premultiplied-alpha blending, which matches Android bitmaps whose colour is already
            // multiplied by alpha.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);

            GLES20.glEnable(GLES20.GL_TEXTURE_2D);
            GLES20.glEnable(GLES20.GL_BLEND);

            // Uploads a transparent bitmap at the movie's size so the texture exists before any
            // frame is decoded; passing NO_IMAGE makes OpenGlUtils create a new texture id. The
            // filter's init must also run here, where the GL context is current.
            Bitmap bitmap = Bitmap.createBitmap(ffmpeg.getMovieWidth(), ffmpeg.getMovieHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
            mGLTextureId = OpenGlUtils.loadTexture(bitmap, mGLTextureId);
            mFilter.init();
        }
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            mOutputWidth = width;
            mOutputHeight = height;
            GLES20.glViewport(0, 0, width, height);
            mFilter.onOutputSizeChanged(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Depth testing is enabled, so the depth buffer is cleared along with the colour.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            // A new frame is decoded only while playing or right after a seek; otherwise the
            // filter keeps its last bitmap.
            if(playing || refresh)
            {
                // The MediaPlayer position is the clock, so the video follows the audio.
                float time = mediaPlayer.getCurrentPosition()/1000.0f;
                // Created once at the movie's size and reused for every decoded frame.
                if(mBitmap == null){
                    mBitmap = Bitmap.createBitmap(ffmpeg.getMovieWidth(), ffmpeg.getMovieHeight(), Bitmap.Config.ARGB_8888);
                }
                double position = ffmpeg.getVideoData(mBitmap, time);
                // A result of -1 is excluded from the check; e.g. with a stop point of 5.0 and a
                // frame at 5.04, playback pauses, the stop point is cleared and the listener fires
                // on the render thread.
                if(-1 != position && -1 != stopPosition && position > stopPosition){
                    playing = false;
                    mediaPlayer.pause();
                    stopPosition = -1;
                    if(stopListener != null){
                        stopListener.onStop();
                    }
                }
                mFilter.setBitmap(mBitmap);
                previousVideoTime = position;
                if(refresh){
                    refresh = false;
                }
            }
            // Runs once and decodes the frame at time 0, so the view shows a picture before
            // playback starts; in that same draw it replaces any frame decoded above.
            if(firstFrame)
            {
                if(mBitmap == null){
                    mBitmap = Bitmap.createBitmap(ffmpeg.getMovieWidth(), ffmpeg.getMovieHeight(), Bitmap.Config.ARGB_8888);
                }
                ffmpeg.getVideoData(mBitmap, 0.0f);
                if(firstFrame && preparedListener != null){
                    preparedListener.onPrepared();
                }
                mFilter.setBitmap(mBitmap);
                firstFrame = false;
            }

            // Draws every frame, even when no new bitmap arrived, so the last image stays on
            // screen.
            mFilter.onDraw(mGLTextureId, mGLCubeBuffer, mGLTextureBuffer);
        }

        /**
         * Called from close after the render thread is paused; a bitmap that is already recycled
         * is skipped.
         */
        public void release(){
            if(mBitmap != null && !mBitmap.isRecycled()){
                mBitmap.recycle();
            }
        }
        /**
         * Scales the image by the smaller of the two output-to-image ratios, then moves the
         * texture coordinates by (1/ratio - 1)/2 on the mismatched axis; e.g. output 1000x1000
         * with image 500x250 gives ratios 2 and 4, a 1000x500 fit, ratioHeight0 of 0.5 and
         * distVertical of 0.5.
         */
        private void adjustImageScaling() {
            float outputWidth = mOutputWidth;
            float outputHeight = mOutputHeight;
            float ratioWidth = outputWidth / mImageWidth;
            float ratioHeight = outputHeight / mImageHeight;
            float ratioMin = Math.min(ratioWidth, ratioHeight);
            mImageWidth = Math.round(mImageWidth * ratioMin);
            mImageHeight = Math.round(mImageHeight * ratioMin);
            float ratioWidth0 = 1.0f;
            float ratioHeight0 = 1.0f;
            if (mImageWidth != outputWidth) {
                ratioWidth0 = mImageWidth / outputWidth;
            } else if(mImageHeight != outputHeight) {
                ratioHeight0 = mImageHeight / outputHeight;
            }

            float textureCords[] = TextureRotationUtil.getRotation(Rotation.NORMAL, false, false);
            float distHorizontal = (1 / ratioWidth0 - 1) / 2;
            float distVertical = (1 / ratioHeight0 - 1) / 2;
            textureCords = new float[]{
                    addDistance(textureCords[0], distVertical), addDistance(textureCords[1], distHorizontal),
                    addDistance(textureCords[2], distVertical), addDistance(textureCords[3], distHorizontal),
                    addDistance(textureCords[4], distVertical), addDistance(textureCords[5], distHorizontal),
                    addDistance(textureCords[6], distVertical), addDistance(textureCords[7], distHorizontal),
            };

            // Rewinds both buffers to position 0 so the filter reads them from the start.
            mGLCubeBuffer.clear();
            mGLCubeBuffer.put(CUBE).position(0);
            mGLTextureBuffer.clear();
            mGLTextureBuffer.put(textureCords).position(0);
        }
        /**
         * Maps a coordinate of 0 to the distance and any other coordinate to 1 minus the distance.
         */
        private float addDistance(float coordinate, float distance) {
            return coordinate == 0.0f ? distance : 1 - distance;
        }
    }

}
