/*
 * Runs a screen that listens to the microphone, replays what it hears through SoundEngine while
 * AnimationPlayer shows matching states, plays canned clips from buttons, and can record the
 * screen and sound into an MP4. The recorder thread recProc reads 100 ms blocks from AudioRecord
 * under lock and gathers blocks accepted by soundEngine.isSpeechData into arrayBuf. It then has
 * soundEngine process them, normalizes the result, and plays it on a static AudioTrack, stopping
 * the recorder meanwhile. Each block also goes into the ring sSoundBuf: silence while listening,
 * raw mic audio during action type 2, and the played result. While capturing, captureProc ticks
 * every 100 ms, saving the frame given to setFrameBuf as a numbered JPEG and one interval of ring
 * samples as raw PCM. stopCapture then has ffmpeg mux both into captureFile.
 */
package com.brivania.talking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralvitix.leonardodiCaprio.R;
import com.outfit7.ffmpeg.JFFMPEGJNI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as its own click, touch and playback-completion listener, so every button and every
 * MediaPlayer reports back to this one instance.
 */
public class MainScreenActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, MediaPlayer.OnCompletionListener {
	// //////////////////////////////////////////////////////////////////////////////
	// Recording settings
	public static final int SAMPLE_RATE = 44100;

	/**
	 * 16-bit PCM, so byte lengths are sample counts times two.
	 */
	private static final int BYTES_PER_SAMPLE = 2;
	/**
	 * Longest utterance, in seconds, that is gathered before processing.
	 */
	private static final int MAX_TIME = 5;
	// In milliseconds
	private static final int CAPTURE_INTERVAL = 100;
	/**
	 * Byte cap for one utterance, compared with nDataSize: 44100 * 5 * 2 = 441000 bytes.
	 */
	private static final int VOICE_MAX_LEN = SAMPLE_RATE * MAX_TIME
			* BYTES_PER_SAMPLE;
	/**
	 * Same cap in samples, 220500, and the size of arrayBuf and resultArrayBuf.
	 */
	private static final int VOICE_MAX_LEN_S = SAMPLE_RATE * MAX_TIME;

	/**
	 * Set in onCreate to the newest instance; uploadVideoToFacebook passes it on.
	 */
	static MainScreenActivity m_instance = null;
	/**
	 * 20 consecutive non-speech blocks of 100 ms each, about two seconds, switch the animation to
	 * idle.
	 */
	private static final int IDLE_COUNT = 20;

	private ImageView btnMilk;
	private ImageView btnCake;
	private ImageView btnGas;
	public ImageView btnCapture;
	private ImageView btnFacebook;

	int nAnimPrevState = -1;
	int nAnimCurState = 0;

	MediaPlayer mediaCake;
	MediaPlayer mediaMilk;
	MediaPlayer mediaGas;
	MediaPlayer mediaStomach;
	MediaPlayer mediaPunch;
	boolean bEngineInitialized = false;
	boolean bRecordInitialized = false;

	public View stomach;
	public View punch;

	/**
	 * Created in onCreate before any thread starts. Its getActionType value gates the buttons,
	 * which act only on 0, and the recorder, which treats 2 as an action in progress.
	 */
	AnimationPlayer player = null;
	private Thread recThread;
	SoundEngine soundEngine;
	int nIdleCount = 0;
	/**
	 * True only while soundEngine processes an utterance; captureProc writes silence instead of
	 * ring samples meanwhile.
	 */
	boolean bProcessingSample = false;
	/**
	 * After an action of type 2 ends, the next nAnimPauseCount blocks skip speech detection.
	 */
	boolean bAnimPauseFlag = false;
	int nAnimPauseCount = 5;

	private Runnable recProc = new Runnable() {
		// Resets the engine after each utterance so the next one starts from an empty state.
		private void initSoundEngineData() {
			soundEngine.resetSpeech();
			soundEngine.clear();
		}

		public void run() {
			int nDataSize = 0, nPointer = 0;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			do {
				// nIdleCount is bumped only by non-speech blocks and cleared by speech, so this
				// fires after IDLE_COUNT quiet reads in a row.
				if (nIdleCount == IDLE_COUNT) {
					setAnimState(AnimationPlayer.ANIM_STATE_IDLE);
					nIdleCount = 0;
				}

				// lock keeps stopRecording from stopping and releasing record while this thread
				// checks bRecording and reads.
				lock.lock();

				if (bRecording == false) {
					lock.unlock();
					break;
				}

				// Read data from the audio device for later playback.
				int nItemsRead = record.read(buf, 0, nBufSize);

				// The lock is dropped at once, so stopRecording can proceed during processing. A
				// break Marker ends only the current pass, and the loop reads the next block.
				Marker: {

					lock.unlock();
					// Any exception while handling a block is swallowed, and the loop goes on with
					// the next read.
					try {
						// Feed silence to the sound buffer when nothing was read.

						if (nItemsRead <= 0) {
							// A failed or empty read still writes one full block of zeros, so the
							// capture audio keeps pace with the frames.
							short[] tmpBuf = new short[nBufSize];
							Arrays.fill(tmpBuf, (short) 0);
							{
								addToSoundBuf(tmpBuf, nBufSize, 0);
							}

							continue;
						}

						{
							for (int i = 0; i < nItemsRead; i++) {
								// (short) 32768 wraps to -32768, so samples at the negative limit
								// are zeroed.
								if (buf[i] == (short) 32768) {
									buf[i] = 0;
								}
							}
						}
						{
							short[] tmpBuf = new short[nBufSize];
							Arrays.fill(tmpBuf, (short) 0);
							{
								// During action type 2 the raw microphone block goes to the
								// capture ring, and the pause countdown restarts at 5.
								if (player.getActionType() == 2) {
									addToSoundBuf(buf, nItemsRead, 1);

									bAnimPauseFlag = true;
									nAnimPauseCount = 5;
								} else {
									addToSoundBuf(tmpBuf, nItemsRead, 0);

									// With a count of 5, five blocks break out early (5 down to
									// 0), and the sixth clears the flag and goes on to detection,
									// about half a second in all.
									if (bAnimPauseFlag) {
										if (nAnimPauseCount > 0) {
											nAnimPauseCount--;
											break Marker;
										} else
											bAnimPauseFlag = false;
									}

									boolean bCheckResult = soundEngine
											.isSpeechData(buf, nItemsRead);

									// The action type is read again, since the player can change
									// it while isSpeechData runs.
									if (bCheckResult == true
											&& player.getActionType() != 2) {

										nIdleCount = 0;

										// nDataSize counts bytes of speech. After 50 blocks of
										// 4410 samples it is 441000, so a 51st gives 449820 and is
										// not appended; the utterance is then processed at its
										// current length. A block that fits is appended, and
										// processing waits until isSpeechEnded reports true.
										int nPredictedLen = nDataSize
												+ nItemsRead * BYTES_PER_SAMPLE;
										if (nPredictedLen <= VOICE_MAX_LEN) {
											System.arraycopy(buf, 0,
													arrayBuf, nPointer,
													nItemsRead);
											nPointer += nItemsRead;
											nDataSize = nPredictedLen;
											setAnimState(AnimationPlayer.ANIM_STATE_LISTEN);
											if (!soundEngine.isSpeechEnded())
												break Marker;
										}

										// An action that started meanwhile discards the gathered
										// utterance.
										if (player.getActionType() == 2) {
											nPointer = nDataSize = 0;
											break Marker;
										}
										bProcessingSample = true;
										soundEngine
												.putSamples(arrayBuf, nPointer);
										int nResultLen = soundEngine
												.getSamples(resultArrayBuf,
														nPointer);
										bProcessingSample = false;

										initSoundEngineData();

										// Checked again after processing, so an action starting
										// during processing also drops the result.
										if (player.getActionType() == 2) {
											nPointer = nDataSize = 0;
											break Marker;
										}

										// Increase voice sound by normalizing
										// the voice sample

										int nMaxVal = 0;
										for (int i = 0; i < nResultLen; i++)
											if (Math.abs(resultArrayBuf[i]) > nMaxVal)
												nMaxVal = Math.abs(resultArrayBuf[i]);
										// Scales the samples so that the largest sample, positive
										// or negative, becomes 25000. Example: a peak of 12500 or
										// -12500 gives a factor of 2.0.
										float fVal = 25000.0f / nMaxVal;
										// An all-zero result gives a factor of Infinity, and 0 *
										// Infinity is NaN, which casts to 0, so silence stays
										// silent.
										for (int i = 0; i < nResultLen; i++)
											resultArrayBuf[i] = (short) (resultArrayBuf[i] * fVal);

										// nDataSize is in bytes, like nTrackMinBufSize. Utterances
										// no longer than the track's minimum buffer are not
										// played.
										if (nTrackMinBufSize < nDataSize) // Sound
																			// data
																			// is
																			// valid
										{
											// MODE_STATIC needs the whole clip written before
											// play(), so the buffer is sized to the result in
											// bytes.
											AudioTrack track = new AudioTrack(
													AudioManager.STREAM_MUSIC,
													SAMPLE_RATE,
													AudioFormat.CHANNEL_CONFIGURATION_MONO,
													AudioFormat.ENCODING_PCM_16BIT,
													nResultLen
															* BYTES_PER_SAMPLE,
													AudioTrack.MODE_STATIC);
											track.write(resultArrayBuf, 0,
													nResultLen);

											// Playback time[msec] = (1000 *
											// nResultLen) / SAMPLE_RATE
											long playbackTime = (nResultLen * 1000)
													/ SAMPLE_RATE;

											// The recorder may have been released by stopRecording
											// while processing ran, so bRecording is checked under
											// the lock before touching record.
											lock.lock();

											if (bRecording == false) {
												lock.unlock();
												return; // This will terminate
														// thread
											}

											// The recorder stays stopped for the length of the
											// playback, so no microphone blocks are read while the
											// result plays.
											record.stop();

											lock.unlock();
											// Sound track for write
											addToSoundBuf(resultArrayBuf,
													nResultLen, 2);
											track.play();
											setAnimState(AnimationPlayer.ANIM_STATE_TALK);
											// Sleeping for the clip length keeps the talk
											// animation on screen exactly while the track plays.
											Thread.sleep(playbackTime);
											setAnimState(AnimationPlayer.ANIM_STATE_STAND);

											{
												track.pause();
												track.flush();
												track.release();
												nPointer = nDataSize = 0;
												lock.lock();

												// The same check before restarting, since the
												// activity may have stopped recording during the
												// sleep.
												if (bRecording == false) {
													lock.unlock();
													return; // This will
															// terminate thread
												}
												record.startRecording();
												lock.unlock();
											}

										}

									} else {
										// Keeps the latest quiet block at the start of arrayBuf as
										// lead-in for the next utterance. During an action that
										// block is zeroed first.
										if (player.getActionType() != 2) {
											System.arraycopy(buf, 0, arrayBuf,
													0, nItemsRead);
											nIdleCount++;
										} else
											Arrays.fill(buf, 0, nItemsRead,
													(short) 0);
										nPointer = nItemsRead;
									}
								}
							}
							continue;
						}
					} catch (Exception e) {
					}
				}
			} while (true);

		}
	};

	/**
	 * Read and written under lock by recProc and stopRecording; false ends the recorder thread.
	 */
	boolean bRecording;
	private AudioRecord record;
	/**
	 * In bytes, from AudioTrack.getMinBufferSize in openRecord.
	 */
	private int nTrackMinBufSize;
	short[] buf = null;
	short[] arrayBuf = null;
	short[] resultArrayBuf = null;
	/**
	 * 44100 / 10 = 4410 samples, one 100 ms read.
	 */
	int nBufSize;
	/**
	 * Created only when both engines initialized, just before startRecording.
	 */
	ReentrantLock lock;

	// ////////////////////////////////////////////////////////////////////////////////
	// Capture Settings

	Thread captureThread;
	private boolean bCapturing = false;
	/**
	 * 264600 samples is six seconds at SAMPLE_RATE, and exactly 60 blocks of nProcessLen, so
	 * padded writes and fixed-size reads stay aligned at the wrap.
	 */
	private short[] sSoundBuf = new short[264600];
	/**
	 * Advanced by addToSoundBuf on the recorder thread and reset to 0 by startCapture.
	 */
	private int nSoundBufWritePointer = 0;
	/**
	 * Advanced by captureProc, one nProcessLen per tick.
	 */
	private int nSoundBufReadPointer = 0;
	ReentrantLock lockCapture;
	ReentrantLock lockCaptureFrameBuf;
	ReentrantLock lockCaptureSoundBuf;
	/**
	 * Latest frame bytes, written unchanged to a .jpg file each tick; null until setFrameBuf is
	 * first called after startCapture.
	 */
	private byte[] bFrameBuf = null;
	File captureFile;
	File tmpFolder;
	/**
	 * Set by addToSoundBuf; captureProc waits for it and for a frame before writing anything.
	 */
	boolean bSoundWriteStarted = false;
	int nSoundBufWriteCount = 0;
	// Samples per capture interval
	int nProcessLen = SAMPLE_RATE * CAPTURE_INTERVAL / 1000;
	FileOutputStream outSoundStream;
	File soundFile;
	/**
	 * Frame index used for the %04d names that ffmpeg reads back in order.
	 */
	int nCount = 0;

	/**
	 * Called from onAdLoaded, so the interstitial appears as soon as loading finishes.
	 */
	public void displayInterstitial() {
		// If Ads are loaded, show Interstitial else show nothing.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	private InterstitialAd interstitial;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views and clips are wired first. The capture thread, lock and recording loop start only
		// when both the recorder and the sound engine initialized, so those fields stay unset
		// otherwise.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		interstitial = new InterstitialAd(MainScreenActivity.this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Begin loading your interstitial.
		interstitial.loadAd(adRequest);

		// Set the AdListener.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				displayInterstitial();
			}
		});

		AdView adView = (AdView) findViewById(R.id.adView1);
		AdRequest request = new AdRequest.Builder()
				.addTestDevice("ca-app-pub-0000000000000000/1111111111")
				.build();
		adView.loadAd(request);
		btnMilk = (ImageView) findViewById(R.id.btn_milk);
		btnMilk.setOnClickListener(this);
		btnMilk.setOnTouchListener(this);
		btnMilk.setSoundEffectsEnabled(false);
		btnCake = (ImageView) findViewById(R.id.btn_cake);
		btnCake.setOnClickListener(this);
		btnCake.setOnTouchListener(this);
		btnCake.setSoundEffectsEnabled(false);
		btnGas = (ImageView) findViewById(R.id.btn_gas);
		btnGas.setOnClickListener(this);
		btnGas.setOnTouchListener(this);
		btnGas.setSoundEffectsEnabled(false);
		btnFacebook = (ImageView) findViewById(R.id.btn_facebook);
		btnFacebook.setOnClickListener(this);
		btnFacebook.setOnTouchListener(this);
		btnFacebook.setSoundEffectsEnabled(false);

		btnCapture = (ImageView) findViewById(R.id.btn_capture);
		btnCapture.setOnClickListener(this);
		btnCapture.setOnTouchListener(this);
		btnCapture.setSoundEffectsEnabled(false);
		// Each clip reports completion to this activity, which returns the animation to stand.
		mediaCake = MediaPlayer.create(this, R.raw.cake);
		mediaCake.setOnCompletionListener(this);
		mediaMilk = MediaPlayer.create(this, R.raw.milk);
		mediaMilk.setOnCompletionListener(this);
		mediaGas = MediaPlayer.create(this, R.raw.gas);
		mediaGas.setOnCompletionListener(this);
		mediaStomach = MediaPlayer.create(this, R.raw.laugh);
		mediaStomach.setOnCompletionListener(this);
		mediaPunch = MediaPlayer.create(this, R.raw.shotgun);
		mediaPunch.setOnCompletionListener(this);
		stomach = findViewById(R.id.stomach);
		stomach.setOnClickListener(this);
		stomach.setOnTouchListener(this);
		stomach.setSoundEffectsEnabled(false);
		punch = findViewById(R.id.punch);
		punch.setOnClickListener(this);
		punch.setOnTouchListener(this);
		punch.setSoundEffectsEnabled(false);

		lockCapture = new ReentrantLock();
		lockCaptureSoundBuf = new ReentrantLock();
		lockCaptureFrameBuf = new ReentrantLock();
		m_instance = this;
		// Created before the threads start, since recProc calls player.getActionType on every
		// block.
		player = new AnimationPlayer(this);

		// Named from the current time once per onCreate, so every capture in this instance writes
		// to the same path.
		File root = Environment.getExternalStorageDirectory();
		captureFile = new File(root, String.format(
				"/Talking Leonardo DiCaprio/Talking_%d.mp4",
				System.currentTimeMillis()));
		try {
			// Native ffmpeg backing JFFMPEGJNI; a failed load only shows a toast.
			System.loadLibrary("ffmpeg001");
		} catch (UnsatisfiedLinkError e) {
			Toast.makeText(this, "Failed to initialize captureEngine",
					Toast.LENGTH_SHORT).show();
		}

		openRecord();

		if (bRecordInitialized == false) {
			Toast.makeText(this, "Record Engine was not initialized properly",
					Toast.LENGTH_SHORT).show();
		} else if (bEngineInitialized == false) {
			Toast.makeText(this,
					"SoundTouch Engine was not initialized properly",
					Toast.LENGTH_SHORT).show();
		} else {
			captureThread = new Thread(captureProc);
			captureThread.start();
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			lock = new ReentrantLock();
			startRecording();
		}
	}

	/**
	 * getMinBufferSize for recording is used only as an availability check. The recorder itself
	 * gets nBufSize * 2 = 8820 bytes, and nTrackMinBufSize is set even when recording is
	 * unavailable.
	 */
	void openRecord() {
		int min = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

		nTrackMinBufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

		if (min <= 0)
			return;
		bRecordInitialized = true;
		nBufSize = SAMPLE_RATE / 10;
		buf = new short[nBufSize];
		arrayBuf = new short[VOICE_MAX_LEN_S];
		resultArrayBuf = new short[VOICE_MAX_LEN_S];
		record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
				nBufSize * BYTES_PER_SAMPLE);
		bEngineInitialized = initSoundEngine();
	}

	/**
	 * Returns false and leaves soundEngine null when the native library cannot be loaded.
	 * Constructor arguments are 661500, 220500 and the sample rate.
	 */
	private boolean initSoundEngine() {
		// Load native library for SoundTouch class.
		try {
			System.loadLibrary("soundtouch");
		} catch (UnsatisfiedLinkError e) {
			Toast.makeText(this, "Failed to load the library.",
					Toast.LENGTH_SHORT).show();
			return false;
		}

		soundEngine = new SoundEngine(VOICE_MAX_LEN_S * 3, VOICE_MAX_LEN_S,
				SAMPLE_RATE);
		return true;
	}

	/**
	 * Does nothing if already recording or if record was never created or was released.
	 */
	void startRecording() {
		if (nBufSize < 0 || bRecording || record == null)
			return;

		record.startRecording();

		bRecording = true;
		recThread = new Thread(recProc);
		recThread.start();
	}

	/**
	 * The animation is reset even when not recording. Under the lock it clears bRecording, stops
	 * and releases record, and sets it to null; recProc then exits the next time it takes the
	 * lock.
	 */
	void stopRecording() {
		
		setAnimState(AnimationPlayer.ANIM_STATE_STAND);
		if (record == null || bRecording == false)
			return;
		lock.lock();
		bRecording = false;
		if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
			record.stop();

		record.release();
		record = null;

		lock.unlock();

	}

	/**
	 * Out-of-range indices and a missing player are ignored.
	 */
	void setAnimState(int nStateIndex) {
		if (player == null || nStateIndex < 0 || nStateIndex >= AnimationPlayer.ANIM_COUNT)
			return;

		nAnimPrevState = nStateIndex;
		nAnimCurState = nStateIndex;

		player.setAnimState(nStateIndex);

	}

	/**
	 * When a capture is running, it is encoded on a separate thread so stopping is not held up.
	 */
	@Override
	public void onStop() {
		super.onStop();
		stopRecording();
		if (soundEngine != null)
			soundEngine.destroy();

		if (bCapturing == true)
			new Thread(stopCaptureProc).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// captureProc checks its interrupted flag after each sleep, so it ends within one tick.
		player.refreshThread.interrupt();
		if (captureThread != null)
			captureThread.interrupt();
		mediaCake.release();
		mediaMilk.release();
		mediaGas.release();
		mediaStomach.release();
		mediaPunch.release();
	}

	@Override
	public void onClick(View v) {
		// Clip buttons act only when the action type is 0, then restart their clip from the start.
		MediaPlayer mp = null;
		int nActionType = player.getActionType();
		switch (v.getId()) {
		case R.id.btn_capture: {
			// While capturing, Yes encodes on a background thread, and No stops capturing and
			// closes the raw sound file without encoding.
			if (bCapturing == true) {
				AlertDialog.Builder ad = new AlertDialog.Builder(this);

				ad.setMessage("Do you want to save the file?");
				ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						new Thread(stopCaptureProc).start();
					}
				});

				ad.setNegativeButton("No", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						bCapturing = false;
						try {
							outSoundStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});

				ad.setCancelable(false);
				ad.show();

			} else
				startCapture();
		}
			break;
		case R.id.btn_milk: {
			if (nActionType == 0) {
				player.setAnimState(AnimationPlayer.ANIM_STATE_MILK);
				mp = mediaMilk;
			}
			break;
		}
		case R.id.btn_facebook: {
			if (bCapturing == true) {
				// Here stopCapture runs directly on the UI thread before the file is shared.
				stopCapture();
			}
			shareVideo(captureFile.getAbsolutePath());
			break;
		}
		case R.id.btn_cake: {
			if (nActionType == 0) {// Cake
				player.setAnimState(AnimationPlayer.ANIM_STATE_CAKE);
				mp = mediaCake;

			}
		}
			break;
		case R.id.btn_gas: {
			if (nActionType == 0) {
				player.setAnimState(AnimationPlayer.ANIM_STATE_GAS);
				mp = mediaGas;
			}
			break;
		}
		case R.id.punch: {
			if (nActionType == 0) {
				player.setAnimState(AnimationPlayer.ANIM_STATE_PUNCH);
				mp = mediaPunch;
			}
			break;
		}
		case R.id.stomach: {
			if (nActionType == 0) {// Laughing
				player.setAnimState(AnimationPlayer.ANIM_STATE_STOMACH);
				mp = mediaStomach;

			}
		}
			break;
		default: {
			break;
		}
		}
		if (mp != null) {
			mp.seekTo(0);
			mp.start();
		}
	}

	/**
	 * Under lockCapture, old temp files are cleared, a fresh AR.raw is opened, and both ring
	 * pointers and the frame counter are reset before bCapturing turns on.
	 */
	void startCapture() {
		lockCapture.lock();

		tmpFolder = getApplication().getDir("AR", MODE_PRIVATE);

		if (tmpFolder.exists() && tmpFolder.isDirectory()) {
			// Leftover frames are deleted, so the %04d sequence ffmpeg reads starts at 0000 and
			// holds only this capture.
			for (File child : tmpFolder.listFiles())
				child.delete();
		}

		soundFile = new File(tmpFolder, "AR.raw");

		if (soundFile.exists()) {
			soundFile.delete();
		}
		try {
			outSoundStream = new FileOutputStream(soundFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		try {
			{
				bSoundWriteStarted = false;
				bFrameBuf = null;
				nSoundBufReadPointer = nSoundBufWritePointer = 0;
				nCount = 0;

				bCapturing = true;
			}

		} catch (Exception e) {
			Toast.makeText(this, "Failed to initialize Capture Engine" + e.toString()
					,
					Toast.LENGTH_SHORT).show();
			bCapturing = false;

		}
		lockCapture.unlock();
		if (bCapturing == false)
			return;
	}

	/**
	 * Holding lockCapture means captureProc is not mid-tick when the sound file is closed.
	 */
	void stopCapture() {
		lockCapture.lock();

		bCapturing = false;

		try {
			outSoundStream.close();

			// Raw s16le mono audio at 44100 and the JPEG sequence at 10 frames per second become
			// mpeg4 video with aac audio at 16000 Hz. Ten frames per second matches one frame per
			// 100 ms tick.
			String[] args = {
	                "ffmpeg", "-f", "s16le", "-ar",
	                "44100", "-ac", "1", "-i", soundFile.getAbsolutePath(), "-f",
	                "image2", "-r",
	                "10", "-i", tmpFolder.getAbsolutePath() + "/%04d.jpg", "-vcodec",
	                "mpeg4", "-acodec", "aac", "-b", "200k","-r", "10", "-ar", "16000", "-strict",
	                "experimental", "-y", captureFile.getAbsolutePath() };


	        if (captureFile.exists())
				captureFile.delete();

	        File parent = captureFile.getParentFile();
			parent.mkdirs();
			JFFMPEGJNI.main_ffmpeg(args.length, args);
		} catch (IOException e) {
			e.printStackTrace();
		}

		lockCapture.unlock();
	}

	// Encodes on a thread of its own, so that the screen does not freeze while ffmpeg runs.
	private Runnable stopCaptureProc = new Runnable() {
		public void run() {
			stopCapture();
		}
	};

	boolean isCapturing() {
		return bCapturing;
	}

	private Runnable captureProc = new Runnable() {

		// 4410 samples * 2 = 8820 bytes, one tick of sound.
		byte[] bCurBuf = new byte[nProcessLen * (BYTES_PER_SAMPLE)];
		int nIndex = 0;
		String strPrev;

		public void run() {
			do {
				// lockCapture is held for the whole tick, including the wait below.
				lockCapture.lock();
				if (bCapturing == true) {
					try {
						// Wait until both sound and a frame are available
						while (bSoundWriteStarted == false
								|| bFrameBuf == null) {
							Thread.sleep(1);
						}

						lockCaptureFrameBuf.lock();
						// If no new frame arrived since the last tick, the same bytes are written
						// again under the next number.
						File file = new File(tmpFolder, String.format(
								"%04d.jpg", nCount));
						nCount++;
						if (file.exists() == false)
							file.createNewFile();
						java.io.FileOutputStream foutput = new java.io.FileOutputStream(
								file);
						foutput.write(bFrameBuf);

						foutput.close();

						lockCaptureFrameBuf.unlock();

						// While processing, silence is written and the read pointer does not move.
						if (!bProcessingSample) {
							for (int i = 0; i < nProcessLen; i++) {
								short nVal = sSoundBuf[nSoundBufReadPointer];
								nSoundBufReadPointer = (nSoundBufReadPointer + 1)
										% sSoundBuf.length;

								// Little-endian to match s16le: -2 (0xFFFE) is written as 0xFE,
								// then 0xFF.
								bCurBuf[i * (BYTES_PER_SAMPLE) + 1] = (byte) ((0xff00 & nVal) >> 8);

								bCurBuf[i * (BYTES_PER_SAMPLE)] = (byte) (0x00ff & nVal);
							}
						} else {
							Arrays.fill(bCurBuf, (byte) 0);
						}

						// Each tick adds exactly 8820 bytes, pairing one frame with 100 ms of
						// sound.
						outSoundStream.write(bCurBuf);

					} catch (Exception e) {
						e.printStackTrace();
						if (lockCaptureFrameBuf.isHeldByCurrentThread())
							lockCaptureFrameBuf.unlock();
					}

				} else {
					// While not capturing, the reader still moves one interval per tick.
					nSoundBufReadPointer = (nSoundBufReadPointer + nProcessLen)
							% sSoundBuf.length;
				}

				lockCapture.unlock();

				try {
					// Re-setting the interrupt flag ends the loop at its condition.
					Thread.sleep(CAPTURE_INTERVAL);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			} while (!Thread.currentThread().isInterrupted());
		}
	};

	/**
	 * Stores the array reference itself; frame-lock holders see either the old or the new array,
	 * never a partial swap.
	 */
	public void setFrameBuf(byte[] buf) {
		lockCaptureFrameBuf.lock();
		bFrameBuf = buf;
		lockCaptureFrameBuf.unlock();
	}

	/**
	 * Pads each write up to a multiple of nProcessLen. For example, nLen 3000 gets 1410 zeros,
	 * making 4410. At write pointer 260190 with 8820 to write, 4410 fit before the end, 4410 wrap
	 * to the start, and the pointer becomes 4410.
	 */
	protected void addToSoundBuf(short[] buf, int nLen, int nFlag) {
		// Pad with zeros up to a multiple of nProcessLen
		int nPasteZeroCount = nLen % nProcessLen;
		if (nPasteZeroCount != 0)
			nPasteZeroCount = nProcessLen - nPasteZeroCount;

		short[] recordBuf = new short[nLen + nPasteZeroCount];
		System.arraycopy(buf, 0, recordBuf, 0, nLen);

		if (nPasteZeroCount != 0)
			Arrays.fill(recordBuf, nLen, nLen + nPasteZeroCount, (short) 0);

		int nTotalLen = nLen + nPasteZeroCount;

		int nLeftLen = sSoundBuf.length - nSoundBufWritePointer;
		if (nTotalLen <= nLeftLen) {
			System.arraycopy(recordBuf, 0, sSoundBuf, nSoundBufWritePointer,
					nTotalLen);
			nSoundBufWritePointer = (nSoundBufWritePointer + nTotalLen)
					% (sSoundBuf.length);
		} else {
			System.arraycopy(recordBuf, 0, sSoundBuf, nSoundBufWritePointer,
					nLeftLen);
			System.arraycopy(recordBuf, nLeftLen, sSoundBuf, 0, nTotalLen
					- nLeftLen);
			nSoundBufWritePointer = (nTotalLen - nLeftLen);
		}

		nSoundBufWriteCount++;
		// Releases captureProc's wait for the first sound.
		bSoundWriteStarted = true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int nAction = event.getAction();
		switch (v.getId()) {
		case R.id.btn_capture: {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				btnCapture.setImageResource(R.drawable.rec_over);
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				btnCapture.setImageResource(R.drawable.rec);

			}
			break;
		}
		case R.id.btn_milk: {
			if (nAction == MotionEvent.ACTION_DOWN)
				btnMilk.setImageResource(R.drawable.milk_over);
			else if (nAction == MotionEvent.ACTION_UP)
				btnMilk.setImageResource(R.drawable.milk);
			break;
		}
		case R.id.btn_facebook: {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				btnFacebook.setImageResource(R.drawable.facebook_over);
			else if (event.getAction() == MotionEvent.ACTION_UP)
				btnFacebook.setImageResource(R.drawable.facebook);
			break;
		}
		case R.id.btn_cake: {
			if (nAction == MotionEvent.ACTION_DOWN)
				btnCake.setImageResource(R.drawable.cake_over);
			else if (nAction == MotionEvent.ACTION_UP)
				btnCake.setImageResource(R.drawable.cake);
			break;
		}
		case R.id.btn_gas: {
			if (nAction == MotionEvent.ACTION_DOWN)
				btnGas.setImageResource(R.drawable.gasmask_over);
			else if (nAction == MotionEvent.ACTION_UP)
				btnGas.setImageResource(R.drawable.gasmask);
			break;
		}
		default:
			break;
		}
		return false;
	}

	public void shareVideo(String strVideoName) {
		try {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("video/*");
			List<ResolveInfo> resInfo = getPackageManager()
					.queryIntentActivities(share, 0);
			if (!resInfo.isEmpty()) {
				for (ResolveInfo info : resInfo) {
					Intent targetedShare = new Intent(
							android.content.Intent.ACTION_SEND);
					targetedShare.setType("video/*");
					targetedShare.putExtra(Intent.EXTRA_SUBJECT, "My Video");
					targetedShare.putExtra(Intent.EXTRA_STREAM,
							Uri.fromFile(new File(strVideoName)));
					targetedShare.putExtra(Intent.EXTRA_TEXT,
							"From my Talking Video");
					targetedShare.setPackage(info.activityInfo.packageName);
					targetedShareIntents.add(targetedShare);
				}
				Intent chooserIntent = Intent.createChooser(
						targetedShareIntents.remove(0), "Select app to share");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						targetedShareIntents.toArray(new Parcelable[] {}));
				startActivity(chooserIntent);
			}
		} catch (Exception e) {
			Log.v("VM", "Exception while sending video onfacebook "
					+ e.getMessage());
		}
	}

	public void shareVideoOnFacebook(String strVideoName) {
		// Keeps only apps whose package or activity name contains "facebook", in any case. With
		// none, remove(0) throws, and the exception is only logged.
		try {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("video/*");
			List<ResolveInfo> resInfo = getPackageManager()
					.queryIntentActivities(share, 0);
			if (!resInfo.isEmpty()) {
				for (ResolveInfo info : resInfo) {
					Intent targetedShare = new Intent(
							android.content.Intent.ACTION_SEND);
					targetedShare.setType("video/*");
					if (info.activityInfo.packageName.toLowerCase().contains(
							"facebook")
							|| info.activityInfo.name.toLowerCase().contains(
									"facebook")) {
						targetedShare.putExtra(Intent.EXTRA_SUBJECT, "My Video");
						targetedShare.putExtra(Intent.EXTRA_STREAM,
								Uri.fromFile(new File(strVideoName)));
						targetedShare.putExtra(Intent.EXTRA_TEXT,
								"From my Talking Video");
						targetedShare.setPackage(info.activityInfo.packageName);
						targetedShareIntents.add(targetedShare);
					}
				}
				Intent chooserIntent = Intent.createChooser(
						targetedShareIntents.remove(0), "Select app to share");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						targetedShareIntents.toArray(new Parcelable[] {}));
				startActivity(chooserIntent);
			}
		} catch (Exception e) {
			Log.v("VM", "Exception while sending video onfacebook "
					+ e.getMessage());
		}
	}

	/**
	 * Hands the activity instance and the video path to ForFacebook after setting its score to 0.
	 */
	public void uploadVideoToFacebook(String strVideoName) {
		ForFacebook.setScore(0);
		ForFacebook.submitScoreToFacebook(m_instance, strVideoName);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Any of the five clips finishing returns the animation to stand.
		setAnimState(AnimationPlayer.ANIM_STATE_STAND);
	}
}
