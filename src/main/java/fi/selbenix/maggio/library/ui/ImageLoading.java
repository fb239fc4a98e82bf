/*
 * Loads a cover into an ImageView through the app data download queue, decoding the downloaded
 * bytes into a bitmap.
 */
package fi.selbenix.maggio.library.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;

import java.net.URL;

public final class ImageLoading
{
    private ImageLoading()
    {
    }

    /**
     * Shows a grey placeholder in the view until the image has been downloaded, and keeps it when
     * the download fails.
     */
    public static void loadImageWithPlaceholders(@Nullable String url, ImageView imageView)
    {
        imageView.setImageDrawable(new ColorDrawable(Color.LTGRAY));
        // A null URL, or one for which getUrlFromString gives null, leaves the placeholder and
        // queues nothing.
        final URL imageUrl = url != null ? URLDownload.getUrlFromString(url) : null;
        if (imageUrl == null) {
            return;
        }
        final IUrlDownloadQueue queue = AppdataNetworkingHolder.INSTANCE.getAppdataNetworking();
        // The download is kept in memory rather than written to a file.
        final URLDownload download = queue.getUrlDownloadFactory().downloadToMemory(imageUrl);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload urlDownload, boolean success, Exception error)
            {
                final byte[] bytes = urlDownload.getDownloadedBytes();
                // The bitmap is set only when the download succeeded, bytes came back and
                // BitmapFactory could decode them; a decode that gives null also keeps the
                // placeholder.
                final Bitmap bitmap = success && bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
        queue.queueDownload(download);
    }
}
