package com.quarovan.makeimageqin.crop;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import java.io.InputStream;

/**
 * Helpers for the crop screen: reading EXIF orientation from a file or content Uri, and running a
 * job on a new thread behind a progress dialog the user cannot dismiss. BackgroundJob registers
 * itself as a lifecycle listener of the activity when it is built, runs the job, and always posts
 * its cleanup to the given handler. The cleanup removes the listener and dismisses the dialog if
 * it is still showing.
 */
class CropUtils {

    /**
     * Reads the picture's EXIF, or null when it has none or can't be read. Content Uris are read
     * from their stream, which needs API 24.
     */
    public static ExifInterface readExif(Context context, ContentResolver resolver, Uri uri) {
        InputStream in = null;
        try {
            if ("file".equals(uri.getScheme())) {
                // File Uris are read by path; other schemes below API 24 fall through and return
                // null.
                return new ExifInterface(uri.getPath());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                in = resolver.openInputStream(uri);
                return new ExifInterface(in);
            }
        } catch (Exception e) {
            CropLog.logError("Error reading Exif of " + uri, e);
        } finally {
            try {
                // Closed even when the ExifInterface constructor throws, since the finally covers
                // both paths.
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    // The rotation in degrees the EXIF asks for, 0 when there is none.
    public static int getExifOrientation(ExifInterface exif) {
        if (exif == null) {
            return 0;
        }
        // A missing tag counts as normal, and the flipped or transposed orientations also give 0.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Shows a progress dialog while job runs on its own thread; the dialog is dismissed through
     * handler when the job ends, or when the activity is destroyed first.
     */
    public static void showProgress(LifecycleActivity activity, String title, String message,
                                    Runnable job, Handler handler) {
        // Indeterminate and not cancelable, so the dialog stays up for the whole job.
        ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
        // The constructor registers the listener before the thread starts, so a destroy during the
        // job is seen.
        new Thread(new BackgroundJob(activity, job, dialog, handler)).start();
    }

    private static class BackgroundJob extends LifecycleActivity.LifecycleAdapter implements Runnable {

        private final LifecycleActivity activity;
        private final ProgressDialog dialog;
        private final Runnable job;
        private final Handler handler;
        private final Runnable cleanupRunner = new Runnable() {
            public void run() {
                activity.removeListener(BackgroundJob.this);
                if (dialog.isShowing()) dialog.dismiss();
            }
        };

        BackgroundJob(LifecycleActivity activity, Runnable job, ProgressDialog dialog, Handler handler) {
            this.activity = activity;
            this.dialog = dialog;
            this.job = job;
            this.handler = handler;
            activity.addListener(this);
        }

        public void run() {
            try {
                job.run();
            } finally {
                // In finally, so the dialog closes and the listener is removed even if the job
                // throws.
                handler.post(cleanupRunner);
            }
        }

        @Override
        public void onActivityDestroyed(LifecycleActivity activity) {
            // Called while the activity walks its listeners, so the listener is removed later.
            if (dialog.isShowing()) dialog.dismiss();
        }
    }
}
