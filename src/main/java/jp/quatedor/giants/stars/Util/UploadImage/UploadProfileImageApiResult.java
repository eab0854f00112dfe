/*
 * Holds an image upload's reply as read-only fields (message, result, URL to open and a nested
 * error); only the nested error's message has a setter.
 */
package jp.quatedor.giants.stars.Util.UploadImage;

public class UploadProfileImageApiResult {
	private String message;
	private String uploadResult;
	private String openUrl;
	private Error error;

	public String getMessage() {
		return message;
	}

	public String getUploadResult() {
		return uploadResult;
	}

	public String getOpenUrl() {
		return openUrl;
	}

	public Error getError() {
		return error;
	}

	public static class Error {
		private String message;

		public void setMessage(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}
}
