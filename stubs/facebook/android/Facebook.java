// Stand-in for the Facebook SDK's sign-in service: sign-in succeeds at once.
package facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {
	private final String mAppId;
	private boolean bSessionValid = false;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public boolean isSessionValid() {
		return bSessionValid;
	}

	public void authorize(Activity activity, DialogListener listener) {
		bSessionValid = true;
		Bundle values = new Bundle();
		values.putString("app_id", mAppId);
		listener.onComplete(values);
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
