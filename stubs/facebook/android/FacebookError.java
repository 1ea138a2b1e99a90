// Stand-in for the Facebook SDK's error thrown on an error answer.
package facebook.android;

public class FacebookError extends Throwable {
	public FacebookError(String message) {
		super(message);
	}
}
