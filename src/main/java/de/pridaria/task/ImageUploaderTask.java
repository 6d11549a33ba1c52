/*
 * Uploads a bitmap as a PNG in a multipart POST, tagged with an error-report id, and tells an
 * optional listener whether it worked. doInBackground calls cancel(true) on an IOException or a
 * non-2xx status. AsyncTask then ends in onCancelled, which reports failure, instead of
 * onPostExecute, which reports success. If the bitmap is null or the id is empty, nothing is sent,
 * the task is not cancelled, and success is reported.
 */
package de.pridaria.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import de.pridaria.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class ImageUploaderTask extends AsyncTask<Bitmap, Void, Void> {
    public interface OnImageUploaderTaskFinished {
        void onErrorReportImageUploadSuccess();

        void onErrorReportImageUploadFailed();
    }

    private static final String TAG = "ImageUploaderTask";

    private final Context context;
    private final String errorReportId;
    private final OnImageUploaderTaskFinished listener;

    public ImageUploaderTask(Context context, String errorReportId,
            OnImageUploaderTaskFinished listener) {
        this.context = context;
        this.errorReportId = errorReportId;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Bitmap... params) {
        // Only the first bitmap passed to execute is uploaded.
        Bitmap image = params[0];

        if (image != null && !TextUtils.isEmpty(errorReportId)) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();
            HttpPost httpPost = new HttpPost(context.getString(R.string.error_report_api_url));

            try {
                // BROWSER_COMPATIBLE mode writes the part headers the way web browsers send form
                // uploads.
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                // The server receives the id in the errorReport part and the image in the picture
                // part.
                entity.addPart("errorReport", new StringBody(errorReportId));
                // The file name is derived from the id, so an id of 42 gives image_42.png.
                entity.addPart("picture", new ByteArrayBody(getBitmapByteArray(image), "image_"
                        + errorReportId + ".png"));
                httpPost.setEntity(entity);

                HttpResponse response = httpClient.execute(httpPost, localContext);
                HttpEntity reponseEntity = response.getEntity();

                BufferedInputStream input = new BufferedInputStream(reponseEntity.getContent());
                byte[] contents = new byte[1024];
                int bytesRead = 0;
                String responseString = "";
                // The body is read only for logging. An error status is reported as a failed
                // upload.
                while ((bytesRead = input.read(contents)) != -1) {
                    // Each chunk is decoded separately with the platform default charset.
                    responseString += new String(contents, 0, bytesRead);
                }

                Log.d(TAG, "responseString: " + responseString);

                input.close();

                // Integer division keeps only the status class: 201 / 100 is 2 and passes, while
                // 302 gives 3 and 404 gives 4, and both cancel.
                if (response.getStatusLine().getStatusCode() / 100 != 2) {
                    // cancel(true) does not stop the method here. It still returns normally, but
                    // completion is routed to onCancelled.
                    cancel(true);
                }

            } catch (IOException e) {
                e.printStackTrace();
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, which
                // leads to the failed callback.
                cancel(true);
            } finally {
                // Closes the connection, and with it the response stream if reading it failed.
                httpClient.getConnectionManager().shutdown();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            listener.onErrorReportImageUploadSuccess();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (listener != null) {
            listener.onErrorReportImageUploadFailed();
        }
    }

    /**
     * Compresses the whole image into memory. PNG is lossless, so the quality value of 100 is
     * ignored.
     */
    private byte[] getBitmapByteArray(final Bitmap image) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
