/*
 * Uploads a profile picture, read from a content Uri, as a multipart POST to the path in the
 * collection_path_update_profile_image resource, and parses the JSON reply with Gson. getRequest()
 * reads the whole image into memory through getBytes(), adds any default parameters as text parts
 * and the image as a part named "photo". When the image cannot be read it returns null, which the
 * base request() reports as ERROR_UNKNOWN. request() wraps the base call so that the in stream,
 * when set, is closed afterwards.
 */
package jp.quatedor.giants.stars.Util.UploadImage;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.quatedor.giants.stars.R;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class UploadProfileImageApi extends AbstractCardCollectionApi<UploadProfileImageApiResult>
{
    private Uri src;
    private InputStream in;
    public static final String acceptedMimeType = "image/*";

    public UploadProfileImageApi(Context context, Uri src)
    {
        super(context);
        this.src = src;
    }

    protected String getApiPath()
    {
        return getContext().getResources().getString(R.string.collection_path_update_profile_image);
    }

    /**
     * Maps the JSON fields of the reply onto UploadProfileImageApiResult. An empty reply makes
     * Gson return null, and malformed JSON throws an exception that the base request() does not
     * catch.
     */
    protected UploadProfileImageApiResult parse(String json)
    {
        Gson gson = new Gson();
        return gson.fromJson(json, UploadProfileImageApiResult.class);
    }

    protected HttpUriRequest getRequest()
    {
        HttpPost post = new HttpPost(getURI());

        MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
        for (NameValuePair pair : getDefaultParams())
        {
            reqEntity.addTextBody(pair.getName(), pair.getValue());
        }
        ContentResolver resolver = getContext().getContentResolver();

        // getBytes() returns null if the content cannot be opened or read: then nothing is sent.
        byte[] imageBytes = getBytes(this.src);
        if (imageBytes == null) {
            return null;
        }
        // The provider may report no type; in that case image/jpeg is used both for the part's
        // content type and for the file name.
        String mimetype = resolver.getType(this.src);

        if (mimetype == null) {
            mimetype = "image/jpeg";
        }

        // 拡張子の判定にだけ image/jpg を image/jpeg に読み替える
        String suffix = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype.replaceAll("image\\/jpg", "image/jpeg"));
        // image/jpg gives the name profile.jpg while the part keeps the content type image/jpg,
        // and image/png gives profile.png.
        String filename = String.format("profile.%s", suffix);
        reqEntity.addBinaryBody("photo", imageBytes, ContentType.create(mimetype), filename);
        post.setEntity(reqEntity.build());
        return post;
    }

    /**
     * Closes in after the base call, whether that call returned or threw; a failure to close is
     * only printed.
     */
    public CardCollectionApiResult<UploadProfileImageApiResult> request()
    {
        try
        {
            return super.request();
        } finally {
            if (this.in != null)
                try
                {
                    this.in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Reads the content in 16 KiB chunks until read() returns -1 and returns all bytes at once, so
     * memory use grows with the image size. On a missing file or a read error it prints the stack
     * trace and returns null; the stream is closed in every case.
     */
    private byte[] getBytes(Uri src)
    {
        InputStream inputStream = null;
        try {
            inputStream = getContext().getContentResolver().openInputStream(src);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] readBuff = new byte[16384];
            int size = 0;
            while ((size = inputStream.read(readBuff)) >= 0) {
                os.write(readBuff, 0, size);
            }

            return os.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return null;
    }
}
