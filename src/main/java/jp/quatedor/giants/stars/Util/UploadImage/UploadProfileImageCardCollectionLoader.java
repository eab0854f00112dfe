/*
 * Uploads the image at the given Uri off the main thread, returning the request result of a new
 * UploadProfileImageApi wrapped in CardCollectionApiResult.
 */
package jp.quatedor.giants.stars.Util.UploadImage;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.net.Uri;

public class UploadProfileImageCardCollectionLoader extends AsyncTaskLoader<CardCollectionApiResult<UploadProfileImageApiResult>> {

	private Uri src;

	public UploadProfileImageCardCollectionLoader(Context context, Uri src) {
		super(context);
		this.src = src;
	}

	@Override
	public CardCollectionApiResult<UploadProfileImageApiResult> loadInBackground() {
		UploadProfileImageApi api = new UploadProfileImageApi(getContext(), src);
		return api.request();
	}

	@Override
	protected void onStartLoading() {
		// No result is cached, so every start reruns the whole upload.
		forceLoad();
	}
}
