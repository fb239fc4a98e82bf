package fi.selbenix.common.urldownload;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builds the OkHttp request of a download. The download is the request's tag, so the interceptors can reach it.
 */
public class RequestFactory {

    /**
     * A file download whose destination already holds bytes asks only for the rest, from the file's length on.
     */
    public static Request createRequest(URLDownload download) {
        Request.Builder builder = new Request.Builder().url(download.getURL()).tag(download);
        for (Map.Entry<String, String> header : download.getRequestHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if (download.getRequestMethod() == URLDownload.RequestMethod.POST) {
            MediaType contentType = download.getContentType() != null ? MediaType.parse(download.getContentType()) : null;
            byte[] bytes = download.getBytesToUpload() != null ? download.getBytesToUpload() : new byte[0];
            builder.post(RequestBody.create(bytes, contentType));
        }

        File destination = download.getDestinationFile();
        if (destination != null && destination.length() > 0) {
            setRangeBegin(download, builder, destination.length());
        } else {
            download.setRangeBeginValue(0);
        }
        return builder.build();
    }

    /** Asks for the body from byte rangeBegin to its end, and records that on the download. */
    public static void setRangeBegin(URLDownload download, Request.Builder builder, long rangeBegin) {
        download.setRangeBeginValue(rangeBegin);
        builder.header("Range", "bytes=" + rangeBegin + "-");
    }
}
