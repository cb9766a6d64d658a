package com.miritec.android.communication.http;

import android.content.Context;
import android.net.Uri;

import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;

/**
 * Uploads a member's photo: a multipart/form-data POST of the image with the member's userId and
 * the service's OAuth parameters, sent through an HttpRunner.
 */
public class FileUpload {
    private static final String LOG_TAG = "FileUpload";

    /**
     * Every part opens with "--" plus this string and the body ends with it plus "--"; the
     * Content-Type header names the same string, so the body and the header must always use this
     * one constant.
     */
    private static final String BOUNDARY = "----FileUploadBoundary7d93b1a2c4e5";
    /**
     * Multipart header lines and delimiters end in CR LF, never a bare LF.
     */
    private static final String CRLF = "\r\n";

    private final String url;
    private final Uri file;
    /**
     * Not final: the InputStream constructor sets it, or send opens it from the Uri.
     */
    private InputStream in;
    private final String userId;

    /**
     * @param url the full URL of the upload, e.g. URLs.HOST_CONTENT + "/api/mobile/uploadImage"
     * @param file the image, opened through the content resolver when sent
     */
    public FileUpload(String url, Uri file, String userId) {
        this.url = url;
        this.file = file;
        this.userId = userId;
    }

    public FileUpload(String url, InputStream in, String userId) {
        this.url = url;
        this.file = null;
        this.in = in;
        this.userId = userId;
    }

    /**
     * Posts the image as the part "image" along with the fields userId and the OAuth parameters.
     * The context must be the Life360Service, whose OAuth signs the request. The stream is closed
     * afterwards.
     *
     * @throws IOException when the image can't be read, the server can't be reached or it answers
     *             with an error status
     */
    public void send(Context context) throws IOException {
        // Only the Uri constructor leaves the stream null, so the file is opened here on first
        // use.
        if (in == null) {
            in = context.getContentResolver().openInputStream(file);
        }
        // The whole image is read into memory before the body is built, and the stream is closed
        // even when reading fails.
        byte[] image;
        try {
            image = readAll(in);
        } finally {
            in.close();
        }

        // Room for the image plus 1024 bytes of part headers and fields, e.g. a 200,000-byte image
        // starts at 201,024; the buffer grows if the fields need more.
        ByteArrayOutputStream body = new ByteArrayOutputStream(image.length + 1024);
        writeField(body, "userId", userId);
        // Any other Context throws ClassCastException here, after the image has been read.
        Map<String, String> oauth = ((Life360Service) context).getOAuth().getOAuthParameters();
        for (Map.Entry<String, String> param : oauth.entrySet()) {
            writeField(body, param.getKey(), param.getValue());
        }
        // The image is the last part, after userId and every OAuth field.
        write(body, "--" + BOUNDARY + CRLF
                + "Content-Disposition: form-data; name=\"image\"; filename=\"image\"" + CRLF
                + "Content-Type: application/octet-stream" + CRLF + CRLF);
        body.write(image);
        // The CR LF before the closing delimiter belongs to the delimiter, not to the image bytes.
        write(body, CRLF + "--" + BOUNDARY + "--" + CRLF);

        ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
        entity.setContentType("multipart/form-data; boundary=" + BOUNDARY);
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);

        Log.v(LOG_TAG, "upload " + image.length + " bytes to " + url);
        HttpRunner runner = HttpRunner.newInstance(context);
        // BasicResponseHandler throws HttpResponseException for any status of 300 or above, which
        // reaches the caller as the IOException.
        String rsp = runner.execute(post, new BasicResponseHandler());
        Log.v(LOG_TAG, url + ": " + rsp);
    }

    private static void writeField(ByteArrayOutputStream body, String name, String value)
            throws IOException {
        write(body, "--" + BOUNDARY + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF
                + value + CRLF);
    }

    private static void write(ByteArrayOutputStream body, String text) throws IOException {
        // Part headers and field values go out as UTF-8.
        body.write(text.getBytes("UTF-8"));
    }

    /**
     * Reads to end of stream in 16 KB chunks; an empty stream gives an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
