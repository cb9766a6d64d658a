/*
 * Base for background tasks that shows a modal progress dialog while the task runs and holds the
 * screen orientation when the context is an Activity. onPostExecute stores the result, dismisses
 * the dialog and restores the orientation. The dialog's detach callback then calls onComplete
 * unless the task was cancelled, and clears the stored result and dialog. Subclasses supply
 * doInBackground and onComplete, because onPostExecute and onCancelled are final.
 */
package com.miritec.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Surface;

public abstract class ProgressAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private Context context;
    private ProgressDialog progressDialog;
    private String message;
    private int oldOrientation;
    /**
     * Holds the result from onPostExecute until the dialog's detach callback hands it to
     * onComplete.
     */
    private Result result;

    public ProgressAsyncTask(Context context) {
        this(context, null);
    }

    public ProgressAsyncTask(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    /**
     * Before the dialog exists this only stores the text that onPreExecute will show; while the
     * dialog is showing it changes the displayed text too.
     */
    protected void setMessage(String message) {
        this.message = message;
        if ((progressDialog != null) && (progressDialog.isShowing()))
            progressDialog.setMessage(message);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context) {
            @Override
            public void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                ProgressAsyncTask.super.onPostExecute(result);
                // Skipped after a cancel, because onCancelled also dismisses the dialog and the
                // detach callback runs then as well.
                if (!ProgressAsyncTask.this.isCancelled())
                    onComplete(result);
                result = null;
                progressDialog = null;
            }
        };
        progressDialog.setMessage(TextUtils.isEmpty(message) ? "Please wait..." : message);
        progressDialog.show();

        // Lock the current screen orientation while the task runs
        oldOrientation = Integer.MIN_VALUE;
        if (context instanceof Activity) {
            oldOrientation = ((Activity) context).getRequestedOrientation();
            int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            int currentOrientation = ((Activity) context).getResources().getConfiguration().orientation;
            int rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getOrientation();
            // Maps the current rotation and configuration to a fixed orientation: rotation 0 or 90
            // gives portrait or landscape, and 180 or 270 gives the reverse form, so rotation 270
            // in landscape gives reverse landscape. Any other combination stays portrait.
            if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90)) {
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if ((rotation == Surface.ROTATION_180) || (rotation == Surface.ROTATION_270)) {
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
            ((Activity) context).setRequestedOrientation(orientation);
        }

        super.onPreExecute();
    }

    @Override
    protected final void onPostExecute(Result result) {
        super.onPostExecute(result);
        this.result = result;

        if ((progressDialog != null) && (progressDialog.isShowing()))
            progressDialog.dismiss();

        // Restores the orientation the activity requested before the task started.
        if (oldOrientation != Integer.MIN_VALUE)
            ((Activity) context).setRequestedOrientation(oldOrientation);
    }

    @Override
    protected final void onCancelled() {
        if (progressDialog != null)
            progressDialog.dismiss();

        if (oldOrientation != Integer.MIN_VALUE)
            ((Activity) context).setRequestedOrientation(oldOrientation);
    }

    protected abstract void onComplete(Result result);
}
