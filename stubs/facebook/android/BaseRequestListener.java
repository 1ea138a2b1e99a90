// Stand-in for the Facebook SDK's base listener of request answers.
package facebook.android;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
