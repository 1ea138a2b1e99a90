/*
 * Plays a character's frame animations in an ImageView. The constructor loads each state's frames
 * as Drawables and starts a thread that posts a message every 200 ms to a Handler, which calls
 * updateImage on the thread that built the player. setAnimState switches state and restarts its
 * frames. updateImage shows the current frame and advances the index, and while the activity is
 * capturing it also renders that frame over the background as a JPEG for the activity's frame
 * buffer.
 */
package com.brivania.talking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralvitix.leonardodiCaprio.R;

import java.io.ByteArrayOutputStream;

public class AnimationPlayer 
{

	
	public static final int ANIM_COUNT = 9;
	public static final int ANIM_STATE_STAND = 0;
	public static final int ANIM_STATE_LISTEN = 2;
	public static final int ANIM_STATE_TALK = 1;
	public static final int ANIM_STATE_IDLE = 3;
	public static final int ANIM_STATE_CAKE = 4;
	public static final int ANIM_STATE_MILK = 5;
	public static final int ANIM_STATE_GAS  = 6;
	public static final int ANIM_STATE_STOMACH = 7;
	public static final int ANIM_STATE_PUNCH   = 8;

	/**
	 * Frames per state, filled by the constructor. STAND keeps 0 because it has no frame set of
	 * its own.
	 */
	private static final int[] nFrameCounts = new int[ANIM_COUNT];
	
	protected int nActionType = 0;
	
	
	
	/**
	 * Frames indexed by state and frame. The inner size of 11 matches the largest count (MILK), so
	 * no count may exceed 11.
	 */
	Drawable[][] drAnim = new Drawable[ANIM_COUNT][11];
	int[] nIds = new int[ANIM_COUNT];
	
	public AnimationPlayer(MainScreenActivity mainActivity)
	{
		
		
		nFrameCounts[ANIM_STATE_TALK] = 4;
		nFrameCounts[ANIM_STATE_LISTEN] = 4;
		nFrameCounts[ANIM_STATE_IDLE] = 3;
		nFrameCounts[ANIM_STATE_CAKE] = 8;
		nFrameCounts[ANIM_STATE_GAS] = 8;
		nFrameCounts[ANIM_STATE_MILK] = 11;
		nFrameCounts[ANIM_STATE_STOMACH] = 6;
		nFrameCounts[ANIM_STATE_PUNCH] = 9;

		nIds[ANIM_STATE_TALK] = R.drawable.talk00001;
		nIds[ANIM_STATE_LISTEN] = R.drawable.listen00002;
		nIds[ANIM_STATE_IDLE] = R.drawable.idle00008;
		nIds[ANIM_STATE_CAKE] = R.drawable.cake00002;
		nIds[ANIM_STATE_MILK] = R.drawable.milk00004;
		nIds[ANIM_STATE_GAS] = R.drawable.trim00001;
		nIds[ANIM_STATE_STOMACH] = R.drawable.smile00002;
		nIds[ANIM_STATE_PUNCH] = R.drawable.punch00002;

		nAnimCurState = ANIM_STATE_STAND;
		nIndex = 0;
		nCount = 0;

		bCaptureIconFlag = false;
		imgTarget = (ImageView) (mainActivity.findViewById(R.id.canvas));

		bg = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.bg);
		mActivity = mainActivity;
		for (int i = 0; i < ANIM_COUNT; i++) {
			if (i == ANIM_STATE_STAND) continue; //standing image is only 1.            
			try
			{
				for (int j = 0; j < nFrameCounts[i]; j++)
				{
					// Frame j uses the resource id j past the state's first id, so each state's
					// frames need consecutive ids in order. For TALK, with 4 frames, that is
					// talk00001's id plus 0 through 3.
					drAnim[i][j] = mainActivity.getResources().getDrawable(nIds[i] + j);
				}
			} 
			catch(Exception e)
			{
				// A failed load shows a toast with the state index, and that frame and the rest of
				// the state stay null.
				Toast.makeText(mainActivity, "i =" + i, Toast.LENGTH_SHORT).show();
			}
		}  
		// myGUIUpdateHandler is already set when this thread starts, because field initializers
		// run before the constructor body even when they are declared below it.
		refreshThread = new Thread(new RefreshRunner()); 
		refreshThread.start();
	}

	Thread refreshThread;
	Canvas canvas;
	/** Game Service Logic Value */
	private int nAnimCurState;
	int nIndex;
	private int nCount;
	boolean bCaptureIconFlag;
	MainScreenActivity mActivity;

	ImageView imgTarget;
	Bitmap bg;

	protected static final int ANIM_UPDATE_IDENTIFIER = 257;
	protected static final int IMAGE_UPDATE_INTERVAL = 200;

	/** Setting Animation State */
	void setAnimState(int nState)
	{
		nAnimCurState = nState;
		nIndex = 0;
		nCount = 3;
		// Groups states: 0 for STAND and IDLE, 1 for LISTEN and TALK, 2 for the rest.
		if((nAnimCurState ==ANIM_STATE_STAND)||(nAnimCurState ==ANIM_STATE_IDLE))
			nActionType = 0;
		else if((nAnimCurState ==ANIM_STATE_LISTEN)||(nAnimCurState ==ANIM_STATE_TALK))
			nActionType = 1;
		else 
			nActionType = 2;
	}
	int getActionType(){return nActionType;}
	/** Getting the Animation State */
	int getAnimState(){return nAnimCurState;}
	public void updateImage()
	{
		Drawable myDrawable = null; 
		if(nAnimCurState ==ANIM_STATE_STAND)
		{
			// STAND shows TALK's third frame as a still image.
			myDrawable = drAnim[ANIM_STATE_TALK][2];
		}
		else if(nAnimCurState ==ANIM_STATE_TALK)
		{
			myDrawable = drAnim[nAnimCurState][nIndex];				
			// TALK loops, so with 4 frames the index runs 0,1,2,3,0.
			if(nIndex!=nFrameCounts[nAnimCurState]-1)
				nIndex++;
			else
				nIndex = 0;
		}
		else 
		{
			myDrawable = drAnim[nAnimCurState][nIndex];			
			// Other states stop on their last frame. IDLE shows 0,1,2,2,... until setAnimState
			// resets the index.
			if(nIndex!=nFrameCounts[nAnimCurState]-1)
				nIndex++;				
		}								
		imgTarget.setImageDrawable(myDrawable);
		
		
		
		if(mActivity.isCapturing())
		{
			Bitmap frameBitmap = bg.copy(Bitmap.Config.ARGB_8888, true);
	        canvas = new Canvas(frameBitmap);
	        myDrawable.draw(canvas);
	        
	        ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        frameBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	        frameBitmap.recycle();
	        mActivity.setFrameBuf(stream.toByteArray());
	        
	        // Flipping once per captured frame makes the record button alternate images on each
	        // tick.
	        bCaptureIconFlag = !bCaptureIconFlag;
			if(bCaptureIconFlag == true)
			{
				mActivity.btnCapture.setImageResource(R.drawable.rec1);
			}
			else
			{
				mActivity.btnCapture.setImageResource(R.drawable.rec2);
			}
		}
	}
	
	class RefreshRunner implements Runnable{
		public void run(){
			// The catch restores the interrupt flag that sleep cleared, so the loop then ends.
			while(!Thread.currentThread().isInterrupted()){
				Message m = new Message();
				m.what = ANIM_UPDATE_IDENTIFIER;
				myGUIUpdateHandler.sendMessage(m);
				try{Thread.sleep(IMAGE_UPDATE_INTERVAL);}
				catch(InterruptedException e){Thread.currentThread().interrupt();}
			}
		}
	}

	/** Updation Handler */
	Handler myGUIUpdateHandler = new Handler(){
		// Runs on the looper of the thread that created this Handler, so view updates never happen
		// on the refresh thread.
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case ANIM_UPDATE_IDENTIFIER:
					updateImage();					
					break;
			}
			super.handleMessage(msg);
		}
	};
}
