/*
 * Runnable wrapper around MediaProjectionService: mode 0 calls the instance's getScreenImage, and
 * any other mode passes the service to the static refreshScreenImage.
 */
package top.ralravex.script.service;

public final class MediaProjectionRunnable implements Runnable {

    public final MediaProjectionService projectionService;

    public final int mode;

    public MediaProjectionRunnable(MediaProjectionService projectionService, int mode) {
        this.mode = mode;
        this.projectionService = projectionService;
    }

    @Override
    public final void run() {
        switch (mode) {

            // Any return value of getScreenImage is discarded here.
            case 0 -> projectionService.getScreenImage();
            default -> MediaProjectionService.refreshScreenImage(projectionService);
        }
    }
}
