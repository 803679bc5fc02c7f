package com.greedygame.android.core.campaign.units.floatunit;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.greedygame.android.core.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Gif image view
 */
public class GGGifImageView extends AbstractImageView implements Runnable {

    //-----------------------------------CONSTANTS-------------------------------------------//
    private static final int    DEFAULT_BYTE_SIZE = 1024;
    private static final String TAG               = "GifImgV";
    private static final int STATUS_OK = 0;

    //---------------------------------VARIABLES--------------------------------------------//
    private boolean       animating;
    private GifDecoder    gifDecoder;
    private Bitmap        tmpBitmap;
    // Frames are decoded on a background thread, but the view is only updated through this
    // main-looper handler. It is static because prepareView starts that thread from the super
    // constructor, before this class's constructors run.
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private Thread animationThread;
    private boolean shouldClear ;
    private OnFrameAvailable frameCallback = null ;

    private String        mUnitId;

    /**
     * Custom time duration for changing the frame.
     */
    private long framesDisplayDuration = -1L ;

    //------------------------------------INITIALIZER----------------------------------------//

    private final Runnable updateResults = new Runnable() {
        public void run() {
            // A frame recycled between posting and running is skipped.
            if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                setImageBitmap(tmpBitmap);
            }
        }
    };

    private final Runnable cleanupRunnable = new Runnable() {

        // Runs on the main thread. shouldClear stays true, so any later run() exits at once.
        public void run() {
            tmpBitmap = null;
            gifDecoder = null;
            animationThread = null;
            shouldClear = true;
        }
    };

    //-------------------------------CONSTRUCTORS--------------------------------------------//

    public GGGifImageView(Context context, String filePath, String unitId) {
            super(context,filePath,unitId);
            shouldClear = false ;
    }

    public GGGifImageView(Context context, AttributeSet attrs, String filePath, String unitId) {
            super(context,attrs,filePath,unitId);
            shouldClear = false ;
    }

    //------------------------------------SET GIF-------------------------------------------//


    @Override
    boolean prepareView(String filePath) {
        // Do the set Gif logic here
        if(filePath != null) {
            // Any running animation stops before a new file is decoded, so the old thread can't
            // read the replaced decoder.
            stopAnimation();
            try {
              return analyzeFile(filePath);
            } catch (IOException e) {
                Logger.d(TAG, "[ERROR] Error in calling setGif" + e.getMessage());
            }
        }

        return false;
    }

  /** Analyze the file and get the Gif status */
  private boolean analyzeFile(String filePath) throws IOException {
    boolean isSetGif = false;
    File f = new File(filePath);
    byte[] gifBytes = new byte[(int)f.length()];

    // Read the input stream to obtain the gif and assign it to the gif bytes
    FileInputStream fin = new FileInputStream(f);
    int              n;
    ByteArrayOutputStream memStream = new ByteArrayOutputStream(DEFAULT_BYTE_SIZE);
    byte[] buffer   = new byte[DEFAULT_BYTE_SIZE];

    // The whole file is buffered in memory before decoding; very large GIFs can trigger the
    // OutOfMemoryError caught below.
    while((n = fin.read(buffer)) >= 0) {
      memStream.write(buffer, 0, n);
    }
    fin.close();
    gifBytes = memStream.toByteArray();

    gifDecoder = new GifDecoder();

    try {
      final int readStatus = gifDecoder.read(gifBytes);

      Logger.d(TAG, "gif read status " + readStatus + toString());

      if (readStatus != STATUS_OK) {
        return isSetGif;
      }
    } catch (final OutOfMemoryError e) {
      // With the decoder nulled, canStart() is false and no animation thread starts.
      gifDecoder = null;
      Logger.e(TAG, "GIFImageView is out of memory " + e.toString());
      return isSetGif;
    } catch (NullPointerException e) {
      gifDecoder = null;
      Logger.e(TAG, "GIFImageView is probably being given a corrupted gif "
          + e.toString());
      return isSetGif;
    }


    //----------------------- THE GIF IS SET SUCCESSFULLY -----------------------------//
    gifDecoder.advance();

    // Start the Gif Animation after decoding it
    startAnimation();

    isSetGif = true;

    return isSetGif;
  }

    //----------------------------------GIF HELPER METHODS-----------------------------//

    /** helper  method to start the animation  */
    private void startAnimationThread(byte gifData[]) {

        if (canStart()) {
            animationThread = new Thread(this);
            animationThread.start();
        }
    }

    /**
     * @return the desired frames display duration.
     */
    public long getFramesDisplayDuration() {
        return framesDisplayDuration;
    }

    /**
     * This allows the user to override the default frame timing with a custom
     * limit. This could be used to reduce the speed of fast gifs.
     *
     * @param framesDisplayDuration
     *            the timelimit the user wishes to use
     */
    public void setFramesDisplayDuration(long framesDisplayDuration) {
        this.framesDisplayDuration = framesDisplayDuration;
    }

    /** Starts the animation thread */
    private void startAnimation() {
        animating = true;

        if (canStart()) {
            animationThread = new Thread(this);
            animationThread.start();
        }
    }

    /**
     * @return true if the gif is animating
     */
    public boolean isAnimating() {
        return animating;
    }

    /** stops / interrupts the animation thread */
    private void stopAnimation() {
        animating = false;

        if(animationThread != null) {
            this.animationThread.interrupt();
            // Waits for the old thread, so it no longer reads the decoder that a new file replaces.
            try {
                this.animationThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        this.animationThread = null;
    }

    /**
     * the frames are cleared causing the thread looping to exit
     */
    @Override
    public void clear() {
        this.animating = false;
        // Setting shouldClear before the cleanup post makes a thread that hasn't begun run() exit
        // without decoding.
        shouldClear = true;
        stopAnimation();
        handler.post(cleanupRunnable);
    }


    private boolean canStart() {
        // Only one animation thread at a time. stopAnimation() clears the reference so a later
        // start can create a new one.
        return animating && gifDecoder != null && animationThread == null;
    }

    /** @return the gif's width */
    public int getGifWidth() {
        return gifDecoder.getWidth();
    }

    /** @return the gif's height */
    public int getGifHeight() {
        return gifDecoder.getHeight();
    }

    //----------------------------------------THREAD START-----------------------------------//

    @Override
    public void run() {
        if (shouldClear) {
            handler.post(cleanupRunnable);
            return;
        }

        try {
            // The inner loop takes n steps per pass and repeats while animating is true.
            final int n = gifDecoder.getFrameCount();

            do {
                for (int i = 0; i < n; i++) {
                    if (!animating)
                        break;

                    long millisSinceStart = 0;
                    try {

                        final long startTime = System.nanoTime();
                        tmpBitmap = gifDecoder.getNextFrame();

                        // Nanoseconds to milliseconds: 30,000,000 ns gives 30.
                        millisSinceStart = (System.nanoTime() - startTime) / 1000000;
                        if (frameCallback != null) {
                            // The callback may swap the frame; its return value is what gets
                            // displayed.
                            tmpBitmap = frameCallback.onFrameAvailable(tmpBitmap);
                        }
                        if (animating) {
                            handler.post(updateResults);
                        }
                    } catch (final ArrayIndexOutOfBoundsException e) {
                        Logger.d(TAG, "[ERROR] Exception while decoding gif" + e.getMessage());
                    }catch (final IllegalArgumentException e) {
                        Logger.d(TAG, "[ERROR] Illegal Argument while decoding gif" + e.getMessage());
                    }

                    if (!animating) {
                        break;
                    }

                    gifDecoder.advance();
                    // Decode time is taken off getNextDelay(). For example, a delay of 100 with
                    // a 30 ms decode sleeps 70 ms.
                    millisSinceStart = gifDecoder.getNextDelay() - millisSinceStart;

                    final int waitTime = (int) millisSinceStart ;

                    // A custom duration applies only when the computed wait is positive; with no
                    // wait left there is no sleep at all.
                    if (waitTime > 0)
                        Thread.sleep(framesDisplayDuration > 0 ? framesDisplayDuration : waitTime);

                }
            } while (animating);
        } catch (final InterruptedException e) {

            Logger.d(TAG, "Thread interrupted to decode next Gif frame");
        }
    }

    //---------------------------------------GETTERS-----------------------------------------//
    public OnFrameAvailable getOnFrameAvailable() {
        return frameCallback;
    }

    public void setOnFrameAvailable(final OnFrameAvailable onFrameAvailable) {
        this.frameCallback = onFrameAvailable;
    }

    //---------------------------------------FRAME HANDLER------------------------------------//
    public interface OnFrameAvailable {
        Bitmap onFrameAvailable(Bitmap bitmap);
    }
}
