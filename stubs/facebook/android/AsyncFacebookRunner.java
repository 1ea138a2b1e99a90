// Stand-in for the Facebook upload server behind the SDK's request runner: photos.upload stores
// the picture as a new file in PHOTO_DIR and answers JSON, on a thread of its own.
package facebook.android;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AsyncFacebookRunner {
	public static final File PHOTO_DIR = new File(System.getProperty("java.io.tmpdir"), "facebook-stand-in");
	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	/**
	 * graphPath and httpMethod are ignored and nothing goes over the network, unlike the SDK's
	 * runner, which sends the request to Facebook.
	 */
	public void request(final String graphPath, final Bundle params, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread(new Runnable() {
			public void run() {
				listener.onComplete(answer(params), state);
			}
		}).start();
	}

	private String answer(Bundle params) {
		try {
			byte[] picture = params.getByteArray("picture");
			if (!mFacebook.isSessionValid())
				return error(102, "Session key invalid or no longer valid");
			if (!"photos.upload".equals(params.getString("method")) || picture == null)
				return error(100, "Invalid parameter");
			PHOTO_DIR.mkdirs();
			File photo = File.createTempFile("photo", ".bin", PHOTO_DIR);
			FileOutputStream out = new FileOutputStream(photo);
			out.write(picture);
			out.close();
			return new JSONObject().put("id", photo.getName()).put("bytes", picture.length).toString();
		} catch (IOException e) {
			return error(1, e.toString());
		} catch (JSONException e) {
			return error(1, e.toString());
		}
	}

	private static String error(int code, String message) {
		return "{\"error_code\":" + code + ",\"error_msg\":" + JSONObject.quote(message) + "}";
	}

	public interface RequestListener {
		void onComplete(String response, Object state);
	}
}
