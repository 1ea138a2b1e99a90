// Stand-in for the Facebook SDK's session events: it tells every added AuthListener of a login.
package facebook.android;

import java.util.concurrent.CopyOnWriteArrayList;

public class SessionEvents {
	private static final CopyOnWriteArrayList<AuthListener> mAuthListeners = new CopyOnWriteArrayList<AuthListener>();

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : mAuthListeners)
			listener.onAuthSucceed();
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : mAuthListeners)
			listener.onAuthFail(error);
	}

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	/**
	 * No method here adds or notifies a LogoutListener, unlike the SDK's SessionEvents, which has
	 * addLogoutListener.
	 */
	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}
}
