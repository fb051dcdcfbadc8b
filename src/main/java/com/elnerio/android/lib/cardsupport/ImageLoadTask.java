/*
 * Loads an image into an ImageView. runInBackground downloads a bitmap from the first parameter
 * string, then handleResult shows it or handleFailure shows the fallback resource.
 */
package com.elnerio.android.lib.cardsupport;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Asynchronous task to handle loading of thumbnails or images from external links.
 *
 */
public final class ImageLoadTask extends ServerTask
{
    private ImageView imageView;
    private int resourceId;

    /**
     * The constructor is protected on a final class, so only code in this package can create the
     * task.
     */
    protected ImageLoadTask(Context context, ImageView image, int resource)
    {
        super(context);
        this.imageView = image;
        this.resourceId = resource;
    }

    /**
     * Show the fallback resource image.
     */
    @Override
    protected void handleFailure()
    {
        imageView.setImageBitmap(ResourceLoader.getBitmap(resourceId));
    }

    @Override
    protected void handleResult(final Object result)
    {
        final Bitmap bitmap = (Bitmap) result;
        // A failed download gives null, which shows the fallback image too.
        imageView.setImageBitmap(bitmap != null ? bitmap : ResourceLoader.getBitmap(resourceId));
    }

    @Override
    protected Object runInBackground(final Object[] parameters)
    {
        // The whole parameter array is cast, so the task must be started with a String array. Its
        // first element is passed to downloadBitmap.
        final String[] parameterList = (String[]) parameters;
        return ServerClient.getInstance().downloadBitmap(parameterList[0]);
    }
}
