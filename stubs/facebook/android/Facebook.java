// Stand-in for the Facebook SDK's sign-in service: sign-in succeeds at once.
package facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {
	private boolean bSessionValid = false;

	/**
	 * The app id is ignored, unlike the SDK, which uses it to sign in.
	 */
	public Facebook(String appId) {
	}

	public boolean isSessionValid() {
		return bSessionValid;
	}

	public void authorize(Activity activity, DialogListener listener) {
		bSessionValid = true;
		listener.onComplete(new Bundle());
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
