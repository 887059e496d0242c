/*
 * Blinks the camera torch through one shared FlashManager: getInstance overwrites that instance's
 * timing and permission fields, and run reads them. run opens the camera and switches the torch on
 * and off `times` times. It releases the camera however the loop ends.
 */
package com.first.flashalert.alert;

import android.hardware.Camera;

/**
 * Flashes the camera light on for onMillis, then off for offMillis, times times; runs on its own thread.
 */
public class FlashManager implements Runnable {
    private static FlashManager instance;
    private int onMillis;
    private int offMillis;
    private int times;
    private boolean isFlashAllowed;

    public static synchronized FlashManager getInstance(int onMillis, int offMillis, int times,
                                                        boolean isFlashAllowed) {
        if (instance == null) instance = new FlashManager();
        // Each call replaces all four settings on the same object. The loop reads them on every
        // cycle, so a later call can also change a run already in progress.
        instance.onMillis = onMillis;
        instance.offMillis = offMillis;
        instance.times = times;
        instance.isFlashAllowed = isFlashAllowed;
        return instance;
    }

    @Override
    public void run() {
        // Returns before Camera.open, so a forbidden alert never touches the camera.
        if (!isFlashAllowed) return;
        Camera camera = Camera.open();
        try {
            Camera.Parameters parameters = camera.getParameters();
            for (int i = 0; i < times; i++) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                Thread.sleep(onMillis);
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                Thread.sleep(offMillis);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag after sleep cleared it. The remaining cycles are
            // skipped, and finally still releases the camera.
            Thread.currentThread().interrupt();
        } finally {
            camera.release();
        }
    }
}
