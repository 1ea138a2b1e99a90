/*
 * Shares a picture on two services through static state. For Facebook, submitScoreToFacebook
 * stores the activity and image path in static fields. It then uploads at once if the session is
 * valid, or starts authorization on the UI thread; a SessionListener registered at class load
 * uploads when auth succeeds. uploadBitmap sends the image and a score message through the async
 * runner, and SampleUploadListener turns the reply into a toast. For TwitPic, submitBmpToTwitter
 * runs a new MyTask that uploads the file off the UI thread behind a cancellable progress dialog.
 */
package com.brivania.talking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import facebook.android.AsyncFacebookRunner;
import facebook.android.BaseRequestListener;
import facebook.android.DialogError;
import facebook.android.Facebook;
import facebook.android.FacebookError;
import facebook.android.SessionEvents;
import facebook.android.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import twitter4j.TwitterException;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class ForFacebook 
{
	    //
	    // Twitter OAuth consumer credentials.
	    //
	    private static final String  TWITTER_CONSUMER_KEY =		"YOUR_TWITTER_CONSUMER_KEY";
	    private static final String  TWITTER_CONSUMER_SECRET =	"YOUR_TWITTER_CONSUMER_SECRET";

	    //
	    // Twitter OAuth access token and secret.
	    //
	    private static final String  TWITTER_ACCESS_TOKEN = 		"YOUR_TWITTER_ACCESS_TOKEN";
	    private static final String  TWITTER_ACCESS_TOKEN_SECRET = 	"YOUR_TWITTER_ACCESS_TOKEN_SECRET";
	    private static final String  TWITPIC_API_KEY = "YOUR_TWITPIC_API_KEY";

	    /**
	     * Score used in the Facebook message. Set it through setScore before submitting, or it
	     * stays 0.
	     */
	    private static int mScore;
	   
	    public static void setScore(final int nScore)
	    {
	    	mScore = nScore;
	    }
	   
	    /**
	     * Stores its arguments in the shared statics that uploadBitmap and every toast read, so a
	     * later call replaces the path and activity that pending callbacks use.
	     */
	    public static void submitScoreToFacebook(Activity act, String strPath)
	    {
	    	mImgPath = strPath;
	    	mActivity = act;    	
    		if (mFacebook.isSessionValid()) 
    		{// have permission to upload data to facebook. 
    			uploadBitmap();
    		} 
    		else
    		{
    			// authorize opens a dialog, so it is posted to the UI thread in case this method
    			// runs on another thread.
    			mActivity.runOnUiThread(new Runnable()
    			{				
    				@Override
    				public void run() 
    				{
    					mFacebook.authorize(mActivity, new LoginDialogListener());
    				}
    			});
    		}
    	}
	    
	    public static void uploadBitmap()
	    {
	    	File imageFile = null;
	    	String strPrefix = "My high score is  ";
	    	// With a score of 120 the message reads "My high score is  120", with the two spaces
	    	// kept.
	    	String myMessage =  strPrefix + String.valueOf(mScore);                 
	 	   	Bundle params = new Bundle();

	        // The request names the REST method in its params and carries the image bytes under
	        // "picture".
	        params.putString("method", "photos.upload");
	        params.putString("message",  myMessage);            
	        
	        imageFile = new File(mImgPath);	    
	       	
	       try {
				FileInputStream fi = new FileInputStream(imageFile);
				// The buffer is sized to the whole file, so the image is held in memory at once.
				byte[] buf = new byte[(int) imageFile.length()];
				fi.read(buf);				
				params.putByteArray("picture", buf);
				fi.close();
				// Returns at once, and the reply arrives later in SampleUploadListener. If the
				// file cannot be opened or read, only a stack trace is printed and nothing is
				// sent.
				mAsyncRunner.request(null, params, "POST", new SampleUploadListener(), null);
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}      
	    }
	    
    	/**
    	 * Posted through runOnUiThread so listener callbacks off the UI thread can show it.
    	 * mActivity must already be set by submitScoreToFacebook.
    	 */
    	public static void showSuccessText()
		{
			mActivity.runOnUiThread(new Runnable()
			{				
				@Override
				public void run() 
				{
					Toast.makeText(mActivity, "Success video Uploading!", Toast.LENGTH_SHORT).show();	
				}
			});
		}
    	public static void showFailText()
		{
	    	mActivity.runOnUiThread(new Runnable()
			{				
				@Override
				public void run() 
				{
					Toast.makeText(mActivity, "Fail video Uploading!", Toast.LENGTH_SHORT).show();	
				}
			});
		}
		/**
		 * Path that uploadBitmap reads, set by submitScoreToFacebook.
		 */
		private static String mImgPath;		   	    		    
	   	
	   	public static void submitBmpToTwitter(Activity act, String strPath)
	   	{		   
	   		// Uses a new task per call, since an AsyncTask instance can execute only once.
	   		MyTask task = new MyTask(act, strPath);
	   		task.execute();
	   	}	    
	   
	    static class MyTask extends AsyncTask<Void, String, String>
	 	{
	 	    private ProgressDialog dialog;

	 	    /**
	 	     * These fields shadow the outer statics, so each task keeps its own activity and path.
	 	     */
	 	    private Activity mActivity;
	 	    private String mImgPath;
	 	    public MyTask(Activity act, String strPath)
	 	    {
	 	    	mActivity =  act;
	 	    	mImgPath=  strPath;
	    	 	dialog = new ProgressDialog(mActivity);
	 	        this.dialog.setTitle(null);
	    	     this.dialog.setMessage("Please wait while uploading...");
	    	     this.dialog.setIndeterminate(true);
	    	     this.dialog.setCancelable(true);
	    	     // Cancelling the dialog cancels the task with interruption, so onCancelled runs
	    	     // instead of onPostExecute.
	    	     this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
	    	     {
	    	         public void onCancel(DialogInterface dialog) 
	    	         {
	    	             MyTask.this.cancel(true);
	    	             dialog.dismiss();
	    	         }
	    	     });
	    	}
	 	    
	 	    @Override
	 	    protected void onPostExecute(String result) 
	 	    {
	 	    	// A null result, which comes from a TwitterException, keeps the fail text.
	 	    	// Otherwise the string returned by the upload is appended.
	 	    	String text = "Fail uploading photo to TwitPic";
	 	    	if(result!=null)
	 	    	{
	 	    		 text = "Success uploading photo to TwitPic" + " " + result;
	 	    	}
	 	    	Toast.makeText(mActivity, text , Toast.LENGTH_SHORT).show();	
	 	    	
	 	        this.dialog.dismiss();
	 	        super.onPostExecute(result);
	 	    }
	 	    
	 	    @Override
	 	    protected void onPreExecute()
	 	    {  this.dialog.show();
	 	    	super.onPreExecute();
	         }

	 	    @Override
	  	    protected String doInBackground(Void... values) 
	 	    {	 	    	       
	 	    	String res= null;
	            // Builds a twitter4j configuration from the static key and tokens, then gets a
	            // TwitPic uploader from it.
	            ConfigurationBuilder cb = new ConfigurationBuilder();
	            cb.setMediaProviderAPIKey(TWITPIC_API_KEY)
	                    .setOAuthConsumerKey(TWITTER_CONSUMER_KEY)
	                    .setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET)
	                    .setOAuthAccessToken(TWITTER_ACCESS_TOKEN)
	                    .setOAuthAccessTokenSecret(TWITTER_ACCESS_TOKEN_SECRET);
	            Configuration conf = cb.build();

	            ImageUpload upload = new ImageUploadFactory(conf).getInstance(MediaProvider.TWITPIC);

	            try 
	            {
	                File file = new File(mImgPath);
	                // Blocking upload of the file with a fixed message, run on the background
	                // thread.
	                res = upload.upload(file, "Justin took a picture with me. Sent from my Android PAD.");
	            } 
	            catch (TwitterException e) 
	            {
	            	res = null;
	                e.printStackTrace();
	            }	            		
	 	        return res;	    
	 	    }
	 	    
	 	    @Override
	 	    protected void onCancelled()
	 	    {
	 	    	// By the time this runs, the dialog was already dismissed by its cancel listener.
	 	    	Toast.makeText(mActivity, "Fail upload image to Twitpic" , Toast.LENGTH_SHORT).show();	
	 	    	super.onCancelled();
	 	    }
	     }    
	    
	    public static class LoginDialogListener implements Facebook.DialogListener {
	        public void onComplete(Bundle values) {                                             
	            SessionEvents.onLoginSuccess();
	            mActivity.runOnUiThread(new Runnable()
				{				
					@Override
					public void run() 
					{
						Toast.makeText(mActivity, "Facebook Login Success", Toast.LENGTH_SHORT).show();													
					}
				});
	        }
	        
	        public void onFacebookError(FacebookError error) 
	        {
	        	// strErrorText is shared and read only when the posted toast runs, so a later error can
	        	// change the text shown.
	        	strErrorText = error.getLocalizedMessage();
	            SessionEvents.onLoginError(error.getMessage());
	            mActivity.runOnUiThread(new Runnable()
				{				
					@Override
					public void run() 
					{
						Toast.makeText(mActivity, strErrorText, Toast.LENGTH_SHORT).show();						
					}
				});
	        }
	        
	        public void onError(DialogError error) 
	        {
	            SessionEvents.onLoginError(error.getMessage());
	        	strErrorText = error.getLocalizedMessage();
	        	mActivity.runOnUiThread(new Runnable()
				{				
					@Override
					public void run() 
					{
						Toast.makeText(mActivity, strErrorText, Toast.LENGTH_SHORT).show();						
					}
				});
	            
	        }
	        
	        public void onCancel() {
	            // A cancelled login is reported to SessionEvents as a login error with a fixed
	            // text.
	            SessionEvents.onLoginError("Action Canceled");
	            mActivity.runOnUiThread(new Runnable()
				{				
					@Override
					public void run() 
					{
						Toast.makeText(mActivity, "Facebook Login Cancel", Toast.LENGTH_SHORT).show();						
					}
				});
	        }
	    }
	    
	    public static class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {
	        public void onAuthSucceed() {
	        	// Uploads using the path and activity stored by the last submitScoreToFacebook.
	        	uploadBitmap();
	        }
	        
	        /**
	         * Failure, logout begin and logout finish are ignored.
	         */
	        public void onAuthFail(String error) {
	        }
	        public void onLogoutBegin() {
	        }
	        
	        public void onLogoutFinish() {
	        }
	    }
	   
	    static class SampleUploadListener extends BaseRequestListener
	    {
	        public void onComplete(final String response, final Object state)
	        {
	            try 
	            {
	                // A null response throws here and reaches the outer catch, which shows the
	                // fail toast. An error answer, a FacebookError from parsing, shows it too.
	                Log.d("Facebook-Example", "Response: " + response.toString());
	                try {
	                    Util.parseJson(response);
	                } 
	                catch (FacebookError e) 
	                {
	                    e.printStackTrace();
	                    showFailText();
	                    return;
	                }
	                // Reached only when the reply parsed without a FacebookError.
	                showSuccessText();

	            } 
	            catch (Exception e) 
	            {
	                showFailText();
	            }
	            
	        }
	    }
	    
	    /**
	     * Shared text for the error toasts, overwritten by each login error.
	     */
	    static String strErrorText = "facebook string templ";
	    public static final String kFBAppId = "YOUR_FACEBOOK_APP_ID";
	    public static Context mGlobalContext;
	    static Activity mActivity; 
	    
	    /**
	     * The client and runner are created once at class load and shared by every call. The
	     * static block below then registers SessionListener.
	     */
	    public static Facebook mFacebook = new Facebook(kFBAppId);
	    public static AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFacebook);
	    static {
	    	SessionEvents.addAuthListener(new SessionListener());
	    }
	    
}
