/*
 * Runs a voice-triggered loop that records from the microphone, changes the voice with SoundTouch
 * and plays the result back. A worker HandlerThread reads the microphone about every 50 ms, and a
 * sound level of 66 or more starts a take. Processed samples go to a PCM cache file until 1000 ms
 * of quiet or the 15 s cap ends the take. Leftover samples are then flushed, the file is played
 * through AudioTrack, and listening resumes 2000 ms later. Collection and playback run on the
 * worker, while timers and state changes go through mHandler. Native objects are built lazily by
 * the ensure methods and freed only by stopEngine.
 */
package com.raldeza.touch.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.agingalbum.MainActivity;
import com.dalvedor.jni.ShortArray;
import com.dalvedor.jni.SoundTouch;

import java.io.File;

public class SoundEngine {

	private static final int DEFAULT_RECORD_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	private static final int DEFAULT_TRACK_CHANNEL = AudioFormat.CHANNEL_OUT_MONO;
	private static final int DEFAULT_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Floor, in bytes, that the static block applies to the record and playback buffer sizes.
	 */
	private static final int MIN_BUFFER_SIZE = 2048;
	private static final int DEFAULT_NUM_CHANNELS = 1;
	
	/**
	 * Codes handled by mHandler; only their distinctness matters.
	 */
	private static final int MSG_RECORD_TIMEOUT = 0;
	private static final int MSG_STOP_RECORD_SILENCE = 0x02;
	private static final int MSG_START_PRERECORD_PLAYING_END = 0x03;
	private static final int MSG_START_PLAYING_RECORD_END = 0x04;
	
	/**声音录制最大时长 */
	private static final int DEFAULT_RECORD_DURATION = 15 * 1000;
	/** 录音停顿判断阀值 */
	private static final int DEFAULT_RECORD_SILENCE_DURATION = 1000;
	/** 判断录音开始和结束的阀值 */
	private static final double RECORD_VOLUME_THRESHOLD = 66;
	/** 数据采集频率，单位：毫秒*/
	private static final long AUDIO_DATA_COLLECT_INTERVAL = 50;
	/** 默认采样率*/
	private static final int DEFAULT_SAMPLE_RATE = 8 * 1000;
	/** 缓存文件名*/
	private static final String FILE_NAME = "cache.pcm";

	/**
	 * The platform minimum in bytes, doubled; collectAudioData and the native buffer reuse the
	 * same number as a count of shorts.
	 */
	private static final int MIN_RECORD_BUFFER_SIZE = AudioRecord.getMinBufferSize(DEFAULT_SAMPLE_RATE, DEFAULT_RECORD_CHANNEL, DEFAULT_FORMAT) * 2;
	/**
	 * Ten times the doubled minimum, raised to at least 2048 by the static block; passed as the
	 * AudioRecord buffer size in bytes.
	 */
	private static int DEFAULT_RECORD_BUFFER_SIZE = MIN_RECORD_BUFFER_SIZE * 10;
	/**
	 * Doubled playback minimum; PlayThread reads chunks of this many bytes, and the AudioTrack
	 * buffer is ten times it.
	 */
	private static int MIN_TRACK_BUFFER_SIZE = AudioTrack.getMinBufferSize(DEFAULT_SAMPLE_RATE, DEFAULT_TRACK_CHANNEL, DEFAULT_FORMAT) * 2;

	static {
		// 缓冲区不小于最小值
		DEFAULT_RECORD_BUFFER_SIZE = Math.max(DEFAULT_RECORD_BUFFER_SIZE, MIN_BUFFER_SIZE);
		// Static initializers run in textual order, so both fields already hold their computed
		// sizes when the floor is applied.
		MIN_TRACK_BUFFER_SIZE = Math.max(MIN_TRACK_BUFFER_SIZE, MIN_BUFFER_SIZE);
	}

	private AudioRecord mAudioRecord;
	private AudioTrack mAudioTrack;
	
	/**
	 * Holds MIN_RECORD_BUFFER_SIZE shorts and serves as both SoundTouch input and output, so each
	 * drained batch fits back into the caller's short array.
	 */
	private ShortArray mProcessBuffer;  //native buffer用于处理PCM数据
	/** 变音参数封装*/
	private SoundTouchParams mSoundTouchParams = new SoundTouchParams();
	
	/**
	 * Written on the worker thread by calculateVolume and replayed to new listeners.
	 */
	private double mCurVolume = 0;

	private PCMInFile mInFile;
	private PCMOutFile mOutFile;

	private Context mContext;
	
	private SoundEngineCallbacks mCallbacks;
	
	private CollectThread mCollectThread;
	private PlayThread mPlayThread;

	/** engine状态*/
	public static enum EngineState {
		IDLE, PRERECORDING, RECORDING, AFTERPROCESS, PLAYING
	}

	private HandlerThread mSyncThread;
	private Handler mWorker;
	
	/**
	 * Changed only through changeState; the worker loops and the message handler decide what to do
	 * from it.
	 */
	private EngineState mState = EngineState.IDLE;
	
	/** 标识录音引擎是否开启*/
	private boolean mIsEngineStart = false;
	/** 标识在录音过程中是否有停顿*/
	private boolean mIsRecordSilence = false;

	/**
	 * If the worker handler is gone while a thread lingers, that thread is quit first, so only one
	 * collect looper runs.
	 */
	private synchronized Handler ensureCollectWorker() {
		if (mWorker == null) {
			if (mSyncThread != null) {
				mSyncThread.quit();
				mSyncThread = null;
			}
			mSyncThread = new HandlerThread("collect-thread");
			mSyncThread.start();
			mWorker = new Handler(mSyncThread.getLooper());
		}
		return mWorker;
	}
	
	/**
	 * Quitting the looper drops its queued runnables; ensureCollectWorker builds a fresh thread on
	 * next use.
	 */
	private synchronized void releaseCollectWorker() {
		if (mSyncThread != null) {
			mSyncThread.quit();
			mSyncThread = null;
			mWorker = null;
		}
	}
	
	private SoundTouch mSoundTouch;
	
	/**
	 * Parameters are copied in only when the processor is created, so edits to mSoundTouchParams
	 * take effect after stopEngine releases it.
	 */
	private synchronized SoundTouch ensureSoundTouch() {
		if (mSoundTouch == null) {
			mSoundTouch = new SoundTouch();
			
			mSoundTouch.setSampleRate(DEFAULT_SAMPLE_RATE);
			mSoundTouch.setChannels(DEFAULT_NUM_CHANNELS);
			/**  use quickseek methods instead of ms overlapping tempo detection algorithm */
	        mSoundTouch.setSetting(SoundTouch.SETTING_USE_QUICKSEEK, 0); 
			/**  length of the time-stretch processing sequence in milliseconds    */
	        mSoundTouch.setSetting(SoundTouch.SETTING_SEQUENCE_MS, 40);
			/**  average length of the seeking window when searching for an overlapping segment location  */
	        mSoundTouch.setSetting(SoundTouch.SETTING_SEEKWINDOW_MS, 15);
			/**  length of each segment used in the overlapping between             */
	        mSoundTouch.setSetting(SoundTouch.SETTING_OVERLAP_MS, 8);

	        /** 应用变音参数 **/
	        mSoundTouch.setRateChange(mSoundTouchParams.rateChange);
	        mSoundTouch.setTempoChange(mSoundTouchParams.tempoChange);
	        mSoundTouch.setPitchOctaves(mSoundTouchParams.pitchOctaves);
	        mSoundTouch.setPitchSemiTones(mSoundTouchParams.pitchSemiTones);
	        
		}
		return mSoundTouch;
	}
	
	
	private synchronized void releaseSoundTouch() {
		if (mSoundTouch != null) {
			mSoundTouch.delete();
			mSoundTouch = null;
		}
	}

	/**
	 * No native resource is made here; mHandler, a field initializer, is already bound to the
	 * calling thread's looper.
	 */
	public SoundEngine(Context context) {
		mContext = context;
		mInFile = new PCMInFile();
		mOutFile = new PCMOutFile();
		mCollectThread = new CollectThread();
		mPlayThread= new PlayThread();
	}
	
	/**
	 * Returns the shared object, not a copy, so edits reach the next SoundTouch built.
	 */
	public SoundTouchParams getSoundTouchParams() {
		return mSoundTouchParams;
	}
	
	private synchronized ShortArray ensureProcessBuf() {
		if (mProcessBuffer == null) {
			mProcessBuffer = new ShortArray(MIN_RECORD_BUFFER_SIZE);
		}
		return mProcessBuffer;
	}
	
	private synchronized void releaseProcessBuf() {
		if (mProcessBuffer != null) {
			mProcessBuffer.delete();
			mProcessBuffer = null;
		}
	}
	
	/**
	 * A constructor failure reports an error and returns null without caching anything, so the
	 * next call tries again; startPrerecord separately checks for an object left uninitialized.
	 */
	private synchronized AudioRecord ensureAudioRecord() {
		if (mAudioRecord == null) {
			try {
				mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
						DEFAULT_SAMPLE_RATE, DEFAULT_RECORD_CHANNEL,
						DEFAULT_FORMAT, DEFAULT_RECORD_BUFFER_SIZE);
			} catch (Exception e) {
				if (mCallbacks != null) {
					mCallbacks.onError("Can't initialize AudioRecord");
				}
				return null;
			}
		}
		return mAudioRecord;
	}
	
	private synchronized void releaseAudioRecord() {
		if (mAudioRecord != null) {
			mAudioRecord.release();
			mAudioRecord = null;
		}
	}
	
	/**
	 * Stream mode lets PlayThread write the file in chunks as it reads it.
	 */
	private synchronized AudioTrack ensureAudioTrack() {
		if (mAudioTrack == null) {
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, DEFAULT_SAMPLE_RATE, DEFAULT_TRACK_CHANNEL, DEFAULT_FORMAT, MIN_TRACK_BUFFER_SIZE * 10, AudioTrack.MODE_STREAM);
		}
		return mAudioTrack;
	}
	
	private synchronized void releaseAudioTrack() {
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
	
	/**
	 * Sends the current volume and state at once, so a new listener starts in sync without waiting
	 * for the next change.
	 */
	public void setEngineCallBacks(SoundEngineCallbacks callbacks) {
		mCallbacks = callbacks;
		if (mCallbacks != null) {
			mCallbacks.onVolumeChanged(mCurVolume);
			mCallbacks.onEngineStateChanged(mState);
		}
	}
	
	/**
	 * 开启录音引擎
	 */
	public synchronized void startEngine() {
		// If AudioRecord cannot be built the flag stays false, so a later call retries. A paused
		// engine (started but IDLE) starts listening again.
		if ((!mIsEngineStart || mState == EngineState.IDLE) && ensureAudioRecord() != null) {
			mIsEngineStart = true;
			startPrerecord(true);
		}
	}

	/**
	 * 停止录音引擎，仅停止录音和播放
	 */
	public synchronized void pauseEngine() {
		// Clearing all four timers keeps a pending timeout, silence or playback-end message from
		// restarting work after the pause.
		mHandler.removeMessages(MSG_START_PRERECORD_PLAYING_END);
		mHandler.removeMessages(MSG_RECORD_TIMEOUT);
		mHandler.removeMessages(MSG_STOP_RECORD_SILENCE);
		mHandler.removeMessages(MSG_START_PLAYING_RECORD_END);
		
		// IDLE makes the collect runnable close the file and stop rescheduling, and makes the
		// playback loop exit.
		changeState(EngineState.IDLE);
		
		if (mAudioRecord != null && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			mAudioRecord.stop();
		}
		if (mAudioTrack != null && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			mAudioTrack.stop();
		}
	}
			
	/**
	 * 关闭引擎，释放资源
	 */
	public synchronized void stopEngine() {
		// Acts only once per start; a second stop finds the flag cleared and does nothing.
		if (mIsEngineStart) {
			mIsEngineStart = false;
			
			// Queued collect and play runnables are dropped, then the release is posted to the
			// same worker. It therefore runs after any runnable already in progress, never
			// alongside it. With no worker (the recorder never started), it is released here.
			mHandler.removeMessages(MSG_START_PRERECORD_PLAYING_END);
			mHandler.removeMessages(MSG_RECORD_TIMEOUT);
			mHandler.removeMessages(MSG_STOP_RECORD_SILENCE);
			mHandler.removeMessages(MSG_START_PLAYING_RECORD_END);
			
			changeState(EngineState.IDLE);
			
			 if (mWorker != null) {
			 	 mWorker.removeCallbacks(mCollectThread);
			 	 mWorker.removeCallbacks(mPlayThread);
		         mWorker.post(new Runnable() {
		        	@Override
		        	public void run() {
		        		releaseData();
		        	}
		         });
			 } else {
				 releaseData();
			 }
		}
	}
	
	/**
	 * Runs on the worker thread. Quitting that thread's looper lets the current message finish, so
	 * the rest of this method still runs; the worker is recreated on next use. A startEngine that
	 * came after the stop keeps the worker and the native objects, and nothing is released.
	 */
	private synchronized void releaseData() {
		// A startEngine between the stop and this posted release set the flag again, so the live
		// objects are kept.
		if (mIsEngineStart) {
			return;
		}
		//delete mWorker
		releaseCollectWorker();
		
		// A take cut short by stopEngine leaves its file open.
		closeOutFile();
		
		//delete AudioRecord
		if (mAudioRecord != null && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			mAudioRecord.stop();
		}
		releaseAudioRecord();
		
		//delete AudioTrack
		if (mAudioTrack != null && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			mAudioTrack.stop();
		}
		releaseAudioTrack();
		
		//delete mProcessBuffer
		releaseProcessBuf();
		
		//delete mSoundTouch
		releaseSoundTouch();
	}
	
	/**
	 * 开始准备录音
	 */
	private synchronized void startPrerecord(boolean isStartEngine) {
		// Guards against a late playback-end message: if listening already resumed, the state is
		// not IDLE and nothing restarts.
		if (mState == EngineState.IDLE) {
			mHandler.removeMessages(MSG_START_PRERECORD_PLAYING_END);
			
			//开启录音
			mAudioRecord = ensureAudioRecord();  
			// A recorder still running, e.g. after a pause that found it stopped, is not started
			// twice.
			if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				if ( mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED ) {
					if (mCallbacks != null) {
						mCallbacks.onError("Can't initialize AudioRecord");
					}
					return;
				}
				mAudioRecord.startRecording();
			}
			
			changeState(EngineState.PRERECORDING);
			
			//用来收集数据
			mWorker = ensureCollectWorker();
			mWorker.removeCallbacks(mCollectThread);
			mWorker.removeCallbacks(mPlayThread);
			// A new listening phase starts with no silence timer armed.
			mIsRecordSilence = false;
			mWorker.post(mCollectThread);
		}
	}
	
	/**
	 * 开启录音
	 */
	private synchronized void startRecord() {
		
		// Clears any silence timer left from the prior take before the 15000 ms cap is armed.
		mHandler.removeMessages(MSG_STOP_RECORD_SILENCE);
		//通知开启录音定时器
		mHandler.sendEmptyMessageDelayed(MSG_RECORD_TIMEOUT, DEFAULT_RECORD_DURATION);
		
		// Every take replaces the single cache file, so only the latest recording is ever played.
		deleteFile();
		openFileToWrite();
		
		changeState(EngineState.RECORDING);
		
		if (mCallbacks != null) {
			mCallbacks.onBeginRecord();
		}
	}
	
	/**
	 * Runs on mHandler's thread; setting AFTERPROCESS first lets the next collect tick flush
	 * SoundTouch and finish the file.
	 */
	private synchronized void stopRecord() {
		mHandler.removeMessages(MSG_STOP_RECORD_SILENCE);
		mHandler.removeMessages(MSG_RECORD_TIMEOUT);
		
		//停止录音
		changeState(EngineState.AFTERPROCESS);
		if (mAudioRecord != null) {
			mAudioRecord.stop();
		}
		
		if (mCallbacks != null) {
			mCallbacks.onEndRecord();
		}
	}
	
	/**
	 * Both runnables are removed before posting, so playback never interleaves with a queued
	 * collect tick on the worker.
	 */
	private synchronized void startPlay() {
		changeState(EngineState.PLAYING);
		
		mWorker = ensureCollectWorker();
		mWorker.removeCallbacks(mPlayThread);
		mWorker.removeCallbacks(mCollectThread);
		mWorker.post(mPlayThread);
	}
	
	/**
	 * Sets IDLE, which also makes PlayThread's loop exit.
	 */
	private synchronized void stopPlay() {
		changeState(EngineState.IDLE);
	}
	

	/**
	 * One collection tick that reposts itself while listening or recording and finishes the take
	 * once the state is AFTERPROCESS.
	 */
	class CollectThread implements Runnable {

		@Override
		public void run() {
			try {
				if (mState == EngineState.PRERECORDING
						|| mState == EngineState.RECORDING) {
					collectAudioData();
				}
				
				// State is read again because collectAudioData may have started a take, and
				// mHandler may have ended one, during this tick.
				if (mState == EngineState.PRERECORDING
						|| mState == EngineState.RECORDING) {
					//不断获取数据
					mWorker = ensureCollectWorker();
					mWorker.postDelayed(this, AUDIO_DATA_COLLECT_INTERVAL);
				} else if (mState == EngineState.AFTERPROCESS) {
					handleAfterProcess();
					closeOutFile();
					
					mWorker = ensureCollectWorker();
					mWorker.removeCallbacks(this);
					// Playback is started through mHandler, keeping every state change that
					// follows a timer or a finished take on that thread.
					mHandler.sendEmptyMessage(MSG_START_PLAYING_RECORD_END);
				} else if (mState == EngineState.IDLE) {
					// Paused or stopped during a take: the file is closed, not finalised.
					closeOutFile();
				} else if (mState == EngineState.PLAYING) {
					throw new IllegalStateException("收集时候正在播放");
				}
			}
			catch ( Throwable e )
			{
				// Any failure ends this tick without reposting, so collection halts until
				// startPrerecord posts it again.
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Plays the cache file once and, on a natural end, schedules listening to resume.
	 */
	class PlayThread implements Runnable {

		@Override
		public void run() {
			
			if (mCallbacks != null) {
				mCallbacks.onBeginPlaying();
			}
			//播放音乐
			MainActivity.playSoundJni( mOutFile.getPath() );
			try {
				mAudioTrack = ensureAudioTrack();
				openFileToRead();
				byte[] buf = new byte[MIN_TRACK_BUFFER_SIZE];
				
				mAudioTrack.play();
				// Ends when the file is exhausted (read returns 0 or less) or when pause or stop
				// moves the state away from PLAYING.
				while (mState == EngineState.PLAYING) {
					int len = mInFile.readData(buf);
					if (len > 0) {
						mAudioTrack.write(buf, 0, len);
					} else {
						break;
					}
				}
				
				if (mAudioTrack != null) {
					mAudioTrack.flush();
					mAudioTrack.stop();
				}
				
				// Only when playback ran out on its own is the 2000 ms resume scheduled; a pause
				// has already set IDLE and gets none.
				if (mState == EngineState.PLAYING) {
					changeState(EngineState.IDLE);
					mHandler.sendEmptyMessageDelayed(MSG_START_PRERECORD_PLAYING_END, 2000);
				}
				closeInFile();
			} catch (Throwable e) {
				e.printStackTrace();
				// As after a natural end: the file is closed and prerecording resumes.
				closeInFile();
				if (mState == EngineState.PLAYING) {
					changeState(EngineState.IDLE);
					mHandler.sendEmptyMessageDelayed(MSG_START_PRERECORD_PLAYING_END, 2000);
				}
			}
			
			if (mCallbacks != null) {
				mCallbacks.onEndPlaying();
			}
			
		}
		
	}
	
	/**
	 * 收集PCM数据
	 */
	protected void collectAudioData() {
		// A fresh array on each tick; read blocks until it fills or the recorder stops.
		short[] data = new short[MIN_RECORD_BUFFER_SIZE];
		
		int len = mAudioRecord.read(data, 0, data.length);
		if (len > 0) {
			// Volume is measured while listening too, since it decides when a take starts.
			calculateVolume(data, len);

			handleVolumeChanged();
			
			// The chunk that crosses the threshold is kept: handleVolumeChanged has just called
			// startRecord, so the state already reads RECORDING here.
			if (mState == EngineState.RECORDING) {
				handleDataProcess(data, len);
			}
		}
	}
	
	/**
	 * Copies the chunk into native memory, feeds it to SoundTouch, then drains whatever output is
	 * ready, reusing data as scratch space.
	 */
	private void handleDataProcess(short[] data, int length) {
		mSoundTouch = ensureSoundTouch();
		mProcessBuffer = ensureProcessBuf();
		
		//将数据拷贝到mProcessBuffer中
		for (int i = 0; i < length; i++) {
			mProcessBuffer.putItem(i, data[i]);
		}
		mSoundTouch.putSamples(mProcessBuffer, length / DEFAULT_NUM_CHANNELS);
		int numSamples = 0;
		do {
			// With one channel, frames equal shorts, so the request is the whole buffer capacity.
			numSamples = mSoundTouch.receiveSamples(mProcessBuffer, mProcessBuffer.getSize() / DEFAULT_NUM_CHANNELS);
			if (numSamples > 0) {
				int numItem = numSamples * DEFAULT_NUM_CHANNELS;
				//将索要数据拷贝到data里面
				for (int i = 0; i < numItem; i++) {
					data[i] = mProcessBuffer.getItem(i);
				}
				//将处理后的数据写入输出文件
				mOutFile.writeData(ArrayUtil.shortsTobytes(data, numItem));
			}
		} while (numSamples > 0 && mState == EngineState.RECORDING);
		
	}
	
	/**
	 * Flush makes SoundTouch emit its held-back tail, which is written before the file is closed.
	 */
	private void handleAfterProcess() {
		mSoundTouch = ensureSoundTouch();
		mProcessBuffer = ensureProcessBuf();
		
		short[] data = new short[mProcessBuffer.getSize()];
		
		int numSamples = 0;
		mSoundTouch.flush();
		do {
			numSamples = mSoundTouch.receiveSamples(mProcessBuffer, mProcessBuffer.getSize() / DEFAULT_NUM_CHANNELS);
			if (numSamples > 0) {
				int numItem = numSamples * DEFAULT_NUM_CHANNELS;
				//将索要数据拷贝到data里面
				for (int i = 0; i < numItem; i++) {
					data[i] = mProcessBuffer.getItem(i);
				}
				//将处理后的数据写入输出文件
				mOutFile.writeData(ArrayUtil.shortsTobytes(data, numItem));
			}
		} while (numSamples > 0 && mState == EngineState.AFTERPROCESS);
		
		// Reads until the stopped recorder returns nothing, so the next take starts without stale
		// audio.
		if (mAudioRecord != null && mState == EngineState.AFTERPROCESS) {
			int len = 0;
			do {
				len = mAudioRecord.read(data, 0, data.length);
			} while(len > 0);
		}
	}

	/**
	 * While recording, the first quiet chunk arms a 1000 ms timer and any loud chunk disarms it,
	 * so only about 1000 ms of steady quiet ends the take.
	 */
	private void handleVolumeChanged() {
		if (mState == EngineState.PRERECORDING) {
			
			if (mCurVolume >= RECORD_VOLUME_THRESHOLD) { //开始录音
				startRecord();
			}
			
		} else if (mState == EngineState.RECORDING) {
			
			if (mIsRecordSilence) {
				if (mCurVolume >= RECORD_VOLUME_THRESHOLD) {
					mIsRecordSilence = false;
					mHandler.removeMessages(MSG_STOP_RECORD_SILENCE);
				}
			} else {
				if (mCurVolume < RECORD_VOLUME_THRESHOLD) {
					//通知停顿判断定时器
					mHandler.sendEmptyMessageDelayed(MSG_STOP_RECORD_SILENCE, DEFAULT_RECORD_SILENCE_DURATION);
					mIsRecordSilence = true;
				}
			}
			
		}
		
		if (mCallbacks != null) {
			mCallbacks.onVolumeChanged(mCurVolume);
		}
	}
	
	/**
	 * The no-argument Handler runs on the looper of the thread that built the engine; the 15 s
	 * timeout and the silence timer end a take in the same way.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RECORD_TIMEOUT:
				stopRecord();
				break;
			case MSG_STOP_RECORD_SILENCE:
				stopRecord();
				break;
			case MSG_START_PRERECORD_PLAYING_END:
				startPrerecord(false);
				break;
			case MSG_START_PLAYING_RECORD_END:
				startPlay();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 计算当前音量
	 * @param buffer
	 * @param readSize
	 */
	private final void calculateVolume(short[] buffer, int readSize) {
		mCurVolume = VolumeHelper.calculateVolume(buffer, readSize);
	}
	
	/**
	 * Listeners are called on whichever thread changes the state, the worker or mHandler's thread.
	 */
	private void changeState(EngineState state) {
		synchronized (mState) {
			mState = state;
		}
		if (mCallbacks != null) {
			mCallbacks.onEngineStateChanged( mState );
		}
	}

	private void openFileToWrite() {
		File file = new File(getPcmFilePath());
		mOutFile.openFileForWrite(file);
	}
	
	private void closeOutFile() {
		mOutFile.closeFile();
	}
	
	private void deleteFile() {
		File file = new File(getPcmFilePath());
		if (file.exists()) {
			file.delete();
		}
	}
	
	private void openFileToRead() {
		File file = new File(getPcmFilePath());
		mInFile.openFileForRead(file);
	}
	
	private void closeInFile() {
		mInFile.closeFile();
	}
	
	/**
	 * The same path is used for writing, deleting and playback.
	 */
	public String getPcmFilePath() {
		return mContext.getCacheDir() + "/" + FILE_NAME;
	}
	
	/**
	 * Calls can arrive on the worker thread or on mHandler's thread.
	 */
	public static interface SoundEngineCallbacks {
		void onBeginRecord();
		void onEndRecord();
		void onBeginPlaying();
		void onEndPlaying();
		void onVolumeChanged(double volume);
		void onEngineStateChanged(EngineState state);
		void onError(String msg);
	}
	
}
