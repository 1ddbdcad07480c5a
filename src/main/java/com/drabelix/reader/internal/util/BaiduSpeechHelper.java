/*
 * Reads the reader's current page aloud with the Baidu speech synthesizer, one sentence-sized
 * segment at a time, highlighting each one and turning pages when speech runs past the page.
 * loadSegments and splitSentences cut the page text into TextSegments, and speakSegment hands one
 * segment to the synthesizer with a fresh SpeechListener. That listener's callbacks post messages
 * to the handler, so onSpeakComplete, onSpeakError and recordReadTime run as queued messages that
 * advance segmentIndex, retry or stop. The speaking, paused and listening flags, together with
 * segments and segmentIndex, are the shared state that every public call checks. The constructor
 * configures the synthesizer, start copies the model files and begins speaking, and release is the
 * last call.
 */
package com.drabelix.reader.internal.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanlemex.util.APConfig;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APProgressDialog;
import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.entity.UserReadInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sybelix.plus.reader.Page;
import sybelix.plus.reader.PageEvent;
import sybelix.plus.reader.pagination.CharBuffer;
import sybelix.plus.reader.pagination.PageInfo;
import sybelix.plus.reader.pagination.TextCursor;
import sybelix.plus.reader.pagination.TextSegment;
import sybelix.plus.reader.view.ReaderView;
import sybelix.plus.reader.view.TextPageView;

public class BaiduSpeechHelper implements Page.PageListener {
	
	/**
	 * Message codes posted to handler; they only need to differ from one another.
	 */
	private static final int SPEAK_COMPLETE = 2005;
	private static final int RECORD_READ_TIME = 2008;
	private static final int SPEAK_ERROR = 2007;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this helper, so
	 * completion, error and read-time work runs there in posting order instead of inside
	 * synthesizer callbacks.
	 */
	protected Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case SPEAK_COMPLETE:
				int arg1;
				int arg2;
				arg1 = msg.arg1;
				arg2 = msg.arg2;
				// arg1 is 0 for a finished utterance and 1 for an error, in which case arg2
				// carries the error code set in SpeechListener.onError.
				onSpeakComplete(arg1, arg2);
				break;
			case SPEAK_ERROR:
				onSpeakError();
				break;
			case RECORD_READ_TIME:
				recordReadTime((TextSegment) msg.obj);
				break;
			default:
				break;

			}
		}
	};
	
	protected ReaderView readerView;
	protected TextPageView textPageView;
	private String text;
	private Context context;
	private SpeechSynthesizer speechSynthesizer;
	private String modelDir;
	private boolean canRetry;
	/**
	 * speaking and paused are never both true after pause or resume; listening means the helper is
	 * registered as a page listener and waiting for a page whose state is 5.
	 */
	private boolean speaking;
	private boolean paused;
	private boolean listening;
	private int retryCount;
	private String voiceGender;
	private int speed;
	private int errorCode;
	private List<String> voiceOptions;
	/**
	 * segments holds the segments of the page being spoken, and segmentIndex points at the one
	 * sent to the synthesizer.
	 */
	private List<TextSegment> segments;
	private int segmentIndex;
	/**
	 * Set by recordReadTime once the page has already been flipped ahead, so onSpeakComplete
	 * reloads the current page instead of turning again.
	 */
	private boolean lastSegmentReached;
	private SpeechListener listener;
	/**
	 * The last segment actually sent to the synthesizer; findSegmentIndex uses it to restart at
	 * the same sentence after a reload.
	 */
	private TextSegment currentSegment;
	private APProgressDialog progressDialog;
	

	public BaiduSpeechHelper(Context context, ReaderView readerView,
			TextPageView textPageView) {
		this.context = context;
		this.readerView = readerView;
		this.textPageView = textPageView;
		
		this.text = "";
		this.speaking = false;
		this.paused = false;
		this.listening = false;
		this.retryCount = 0;
		this.voiceGender = PreferenceStore.getBaiduSpeechSpeaker(context);
		int speed = PreferenceStore.getBaiduSpeechSpeed(context);
		// Clamps the stored speed to 0..9: a stored 12 becomes 9 and -3 becomes 0.
		this.speed = Math.max(speed, 0);
		this.speed = Math.min(this.speed, 9);
		this.voiceOptions = new ArrayList<String>();
		this.segments = new ArrayList<TextSegment>();
		
		if(this.modelDir == null) {
			this.modelDir = Environment.getExternalStorageDirectory().toString() + "/" + APConfig.PROJECT_NAME + "/baiduTTS";
		}
		
		// The synthesizer is configured with paths under modelDir, so modelDir has to be set
		// first; the files themselves are only copied later by start.
		init();
	}
	
	/**
	 * Copies any missing model files, then speaks with refreshSpeaker true so the chosen voice
	 * model is loaded before the first utterance.
	 */
	public void start() {
		prepareModels();
		startSpeaking(true);
	}
	
	public void startSpeaking(boolean refreshSpeaker) {
		// Does nothing while speaking, paused or listening; callers must call stop first to
		// restart.
		if(isBusy()) {
			return;
		}
		
		if(refreshSpeaker) {
			refreshVoices();
			loadModels();
		}
		
		this.segments.clear();
		this.segments.addAll(loadSegments());
		
		// Resumes at the segment last spoken if it still appears on the reloaded page; otherwise
		// starts at 0.
		this.segmentIndex = findSegmentIndex();
		if(this.segmentIndex == -1) {
			this.segmentIndex = 0;
		}
		this.lastSegmentReached = false;
		
		// An empty page leaves every flag false and registers no page listener, so nothing happens
		// afterwards.
		if(this.segments.size() > 0) {
			speakSegment(this.segmentIndex);
			this.speaking = true;
			this.paused = false;
			
			// Registering after speech starts routes later page turns to onPageEvent.
			readerView.addPageListener(this);
			readerView.highlightSegment(this.segments.get(this.segmentIndex));
		}
	}
	
	public boolean isBusy() {
		return this.speaking || this.paused || this.listening;
	}
	
	public void refreshVoices() {
		loadVoiceOptions();
	}
	
	private void loadVoiceOptions() {
		this.voiceOptions.clear();
		this.voiceOptions.add("FEMALE");
		this.voiceOptions.add("MALE");
	}
	
	public List<String> getVoiceOptions() {
		return this.voiceOptions;
	}
	
	/**
	 * The new voice takes effect at once only while speaking, through replay; otherwise it applies
	 * at the next startSpeaking(true).
	 */
	public void setVoice(String speaker) {
		this.voiceGender = speaker;
		
		replay();
	}
	
	@Override
	public void onPageEvent(PageEvent event, int index) {
		// Index 2 goes to onPageTurn and 3 to onPageFinish; any other value and the event itself
		// are ignored.
		if(2 == index) {
			this.onPageTurn();
		} else if(3 == index) {
			this.onPageFinish();
		}
	}

	public void init() {
		initSynthesizer();
	}
	
	/**
	 * Fills modelDir with the Chinese and English text and voice files, then dismisses any dialog
	 * opened with showLoading.
	 */
	private void prepareModels() {
		long begintime = System.currentTimeMillis();
		
		if(this.modelDir == null) {
			String sdcardPath = Environment.getExternalStorageDirectory().toString();
			this.modelDir = sdcardPath + "/baiduTTS";
		}
		ensureDirectory(this.modelDir);
		// With override false an existing file is kept, so only the first run pays the copy cost.
		copyAsset(false, "speech/bd_etts_speech_female.dat", this.modelDir + "/bd_etts_speech_female.dat");
		copyAsset(false, "speech/bd_etts_speech_male.dat", this.modelDir + "/bd_etts_speech_male.dat");
		copyAsset(false, "speech/bd_etts_text.dat", this.modelDir + "/bd_etts_text.dat");
		
		copyAsset(false, "speech/english/bd_etts_speech_female_en.dat", this.modelDir + "/bd_etts_speech_female_en.dat");
		copyAsset(false, "speech/english/bd_etts_speech_male_en.dat", this.modelDir + "/bd_etts_speech_male_en.dat");
		copyAsset(false, "speech/english/bd_etts_text_en.dat", this.modelDir + "/bd_etts_text_en.dat");
		
		hideLoading();
	}
	
	private void ensureDirectory(String providerDir) {
		File dstDir = new File(providerDir);
		if(!dstDir.exists()) {
			dstDir.mkdirs();
		}
	}
	/**
	 * Streams an asset into dst in 1 KB chunks; exceptions are printed and swallowed, so the
	 * caller learns nothing about a failed copy.
	 */
	private void copyAsset(boolean override, String asset, String dst) {
		InputStream is = null;
		FileOutputStream os = null;
		
		File dstFile = new File(dst);
		if(!override && dstFile.exists()) {
			return;
		}
		
		try {
			is = context.getResources().getAssets().open(asset);
			os = new FileOutputStream(dst);
			byte[] buffer = new byte[1024];
			
			int length;
			// read returns -1 at end of stream; a 0-byte read writes nothing and the loop
			// continues.
			while ((length = is.read(buffer, 0, buffer.length)) >= 0) {
				os.write(buffer, 0, length);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each stream closes in its own try, so a failing close of the output still lets the
			// input close.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Takes the synthesizer singleton, sets credentials, the text model and the female speech
	 * model, and starts it in mixed mode, then loads the female English model.
	 */
	private void initSynthesizer() {
		speechSynthesizer = SpeechSynthesizer.getInstance();
		speechSynthesizer.setContext(context);
		
		speechSynthesizer.setAppId("YOUR_APP_ID");
		speechSynthesizer.setApiKey("YOUR_API_KEY", "YOUR_SECRET_KEY");
		
		// 文本模型文件路径
		speechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, this.modelDir + "/bd_etts_text.dat");
		// 声学模型文件路径
		speechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, this.modelDir + "/bd_etts_speech_female.dat");
		speechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);

		// 初始化tts
		int result = speechSynthesizer.initTts(TtsMode.MIX);
		// A non-zero result is only logged; later calls proceed either way.
		if(result != 0) {
			LogUtil.i("baidu语音初试化失败"+result);
		}
		
        // 加载英文离线合成模型
        LogUtil.i("loadEnglishModel result=" +
                speechSynthesizer.loadEnglishModel(this.modelDir + "/bd_etts_text_en.dat", this.modelDir
                + "/bd_etts_speech_female_en.dat")
        );

	}
	
	/**
	 * Any voiceGender other than "FEMALE", including null, selects the male files and speaker "1";
	 * the speed is then sent as a string from "0" to "9".
	 */
	private void loadModels() {
		if("FEMALE".equals(this.voiceGender)) {
			speechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, this.modelDir + "/bd_etts_speech_female.dat");
			speechSynthesizer.loadModel(this.modelDir + "/bd_etts_text.dat", this.modelDir + "/bd_etts_speech_female.dat");
			speechSynthesizer.loadEnglishModel(this.modelDir + "/bd_etts_text_en.dat", this.modelDir + "/bd_etts_speech_female_en.dat");
			speechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0");
		} else {
			speechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, this.modelDir + "/bd_etts_speech_male.dat");
			speechSynthesizer.loadModel(this.modelDir + "/bd_etts_text.dat", this.modelDir + "/bd_etts_speech_male.dat");
			speechSynthesizer.loadEnglishModel(this.modelDir + "/bd_etts_text_en.dat", this.modelDir + "/bd_etts_speech_male_en.dat");
			speechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "1");
		}
		
		speechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, "" + this.speed);
	}
	
	/**
	 * Same 0..9 clamp as the constructor; replay applies it only while speaking.
	 */
	public void setSpeed(int speed) {
		this.speed = Math.max(speed, 0);
		this.speed = Math.min(this.speed, 9);
		
		replay();
	}

	/**
	 * The old listener is cancelled before stopping, so late callbacks from the stopped utterance
	 * cannot post SPEAK_COMPLETE and move segmentIndex ahead of the restarted segment.
	 */
	public void replay() {
		if(this.speaking) {
			if(this.listener != null) {
				this.listener.cancel();
				this.listener = null;
			}
			speechSynthesizer.stop();
			loadModels();
			speakSegment(this.segmentIndex);
			readerView.highlightSegment(this.segments.get(this.segmentIndex));
		}
	}
	
	/**
	 * Handles a page the user turned: while speaking, it restarts from segment 0 of the new page;
	 * while listening, it tries the new page again.
	 */
	private void onPageTurn() {
		if(this.speaking) {
			if(this.listener != null) {
				this.listener.cancel();
				this.listener = null;
			}
			speechSynthesizer.stop();
			
			PageInfo pageInfo = readerView.getPageInfo(Page.PageIndex.current);
			readerView.preparePage(pageInfo);
			// When the page is not in state 5, speech stops and the helper listens, so the next
			// page event tries again.
			if(pageInfo.state == 5) {
				this.segments.clear();
				this.segments.addAll(loadSegments());
				
				this.segmentIndex = 0;
				
				if(this.segments.size() > 0) {
					speakSegment(this.segmentIndex);
					readerView.highlightSegment(this.segments.get(this.segmentIndex));
				} else {
					stop();
				}
			} else {
				stop();
				startListening();
			}
		} else if(this.listening) {
			stopListening();

			PageInfo pageInfo = readerView.getPageInfo(Page.PageIndex.current);
			readerView.preparePage(pageInfo);
			if(pageInfo.state == 5) {
				// stopListening has just cleared listening, so isBusy is false here; false keeps
				// the voice already loaded.
				startSpeaking(false);
			} else {
				startListening();
			}
		}
	}
	
	/**
	 * Only acts while waiting for a page; stop clears listening through stopListening before the
	 * retry.
	 */
	private void onPageFinish() {
		if(this.listening) {
			stop();
			
			PageInfo pageInfo = readerView.getPageInfo(Page.PageIndex.current);
			readerView.preparePage(pageInfo);
			if(pageInfo.state == 5) {
				startSpeaking(false);
			} else {
				startListening();
			}
		}
	}
	
	/**
	 * Speaks segment text [start, end) with punctuation stripped. A segment holding only marks,
	 * such as "，", posts a success message instead, so the chain moves to the next segment. Each
	 * utterance gets its own listener, so cancelling affects only the old one.
	 */
	public void speakSegment(int index) {
		TextSegment segment = this.segments.get(index);
		String speakText = new String(segment.text.chars, segment.start, segment.end - segment.start);
		speakText = stripPunctuation(speakText);
		if(!TextUtils.isEmpty(speakText)) {
			this.listener = new SpeechListener();
			speechSynthesizer.setSpeechSynthesizerListener(this.listener);
			speechSynthesizer.speak(speakText);
			
			this.currentSegment = segment;
		} else {
			Message msg = handler.obtainMessage(SPEAK_COMPLETE);
			msg.arg1 = 0;
			msg.sendToTarget();
		}
	}

	/**
	 * Removes each listed mark in turn, so "Hi, there." becomes "Hi there"; onProgress measures
	 * progress against the length of this stripped text.
	 */
	protected String stripPunctuation(String speakText) {
		if(!TextUtils.isEmpty(speakText)) {
			try {
			String[] puncs = new String[]{",", "，", ".", "。", "?", "？", "\"", "“", "”", "!", "！", "...", ":"};
			for(String punc : puncs) {
				speakText = speakText.replace(punc, "");
			}} catch(Exception e) {
				LogUtil.x(e);
			}
		}
		return speakText;
	}

	 /**
	  * A non-zero speakCode is routed to SPEAK_ERROR with errorCode kept for the toast; success
	  * resets retryCount and moves to the next segment, loading the next page when the list runs
	  * out.
	  */
	 private void onSpeakComplete(int speakCode,int errorCode) {
        LogUtil.v("tag", "onSpeakComplete "+ speakCode);
        this.errorCode = errorCode;
        if(speakCode != 0) {
        	LogUtil.i(BaiduSpeechHelper.class.getSimpleName(), "onSpeakComplete error code = " + speakCode);
        	
        	Message msg = handler.obtainMessage(SPEAK_ERROR);
			msg.sendToTarget();
        } else {
        	this.retryCount = 0;
        	// When not speaking (paused or stopped), a completion does not advance.
        	if(this.speaking) {
	        	this.segmentIndex++;
	        	if(this.segmentIndex >= this.segments.size()) {
	        		List<TextSegment> newSegments = null;
	        		// Repeats until a page gives at least one segment after duplicate removal;
	        		// each pass either turns to the next page or uses the page already flipped.
	        		do {
			        	if(!this.lastSegmentReached) {
				        	// turnPage returning false leaves newSegments null, which stops speech
				        	// below.
				        	if(this.readerView.turnPage(Page.PageIndex.next)) {
				        		this.currentSegment = null;
				        		this.textPageView.resetPages();
				        		// The listener is removed around the flip, so the flip's own page
				        		// events are not handled by onPageTurn.
				        		this.readerView.removePageListener(this);
				        		this.readerView.flip(true);
				        		this.readerView.addPageListener(this);
				        		
				        		PageInfo pageInfo = readerView.getPageInfo(Page.PageIndex.current);
				        		readerView.preparePage(pageInfo);
								if(pageInfo.state == 5) {
									newSegments = loadSegments();
								} else {
									stop();
									startListening();
								
									return;
								}
				        	} else {
				        		newSegments = null;
				        	}
			        	} else {
			        		// recordReadTime has already flipped, so the current page is the new
			        		// one and only needs loading.
			        		this.lastSegmentReached = false;
			        		PageInfo pageInfo = readerView.getPageInfo(Page.PageIndex.current);
			        		readerView.preparePage(pageInfo);
							if(pageInfo.state == 5) {
								newSegments = loadSegments();
							} else {
								stop();
								startListening();
								
								return;
							}
			        	}
			        	
			        	if(newSegments == null || newSegments.size() <= 0) {
			        		stop();
			        		return;
			        	} else {
			        		// A sentence crossing the page end appears on both pages, because
			        		// loadSegments keeps the old page's last sentence in full. If old last
			        		// is [100,140) and new first is [120,140) in the same buffer, 120 <
			        		// 140 and the new copy is dropped.
			        		TextSegment newFirst = null;
			        		if(newSegments.size() > 0) {
			        			newFirst = newSegments.get(0);
			        		}
			        		
			        		TextSegment oldLast = null;
			        		if(this.segments.size() > 0) {
			        			oldLast = this.segments.get(this.segments.size() - 1);
			        		}
			        		
			        		// drop the first new segment when it repeats text already spoken
			        		if(newFirst != null && oldLast != null
			        				&& newFirst.text.isSameText(oldLast.text)
			        				&& newFirst.start < oldLast.end) {
			        			
			        			newSegments.remove(0);
			        		}
			        		
			        		this.segments.clear();
			        		this.segments.addAll(newSegments);
			        		this.segmentIndex = 0;
			        	}
	        		} while(this.segments.size() <= 0);
	        		
	        		this.speakSegment(this.segmentIndex);
	        		this.readerView.highlightSegment(this.segments.get(this.segmentIndex));
	        		return;
	        	}
	        	
	        	this.speakSegment(this.segmentIndex);
	        	this.readerView.highlightSegment(this.segments.get(this.segmentIndex));
        	}
        }
    }
	
	/**
	 * Only the last segment of a page can run past the page end, marked by cachedIndex. For
	 * segment [100,140) with cachedIndex 120, endPagePercent is 50; with 36 stripped characters,
	 * progress 18 gives 50 and fires RECORD_READ_TIME.
	 */
	private void onProgress(int curPos) {
		if(this.segments.size() > 0
				&& this.segmentIndex == this.segments.size() - 1
				&& curPos > 0) {
			LogUtil.i("speak progress: " + curPos);
			
			TextSegment course = this.segments.get(this.segmentIndex);
			if(!course.isEmpty()
            		&& course.cachedIndex >= course.start
            		&& course.cachedIndex < course.end
            		&& course.end > course.start
            		) {
				int endPagePercent = (int)(((float) (course.cachedIndex - course.start)) / (course.end - course.start) * 100);
				int curPosPercent = (int)(((float) curPos) / stripPunctuation(new String(course.text.chars, course.start, course.end - course.start)).length() * 100);
				LogUtil.i("endPagePercent: " + endPagePercent);
				if(endPagePercent > 0
						&& endPagePercent < 100
						&& curPosPercent >= endPagePercent) {
					LogUtil.i("make next page");
					
					// Clearing cachedIndex makes the range check fail afterwards, so this fires
					// once per segment.
					course.cachedIndex = -1;
			        Message msg = handler.obtainMessage(RECORD_READ_TIME);
					msg.obj = this.segments.get(this.segmentIndex);
					msg.sendToTarget();
				}
			}
		}
	}
	
	private UserReadInfo readInfo;
	
	/**
	 * Adds the time since readInfo's end time to the stored daily totals and readInfo, then, if
	 * the segment is still current, flips the page ahead while speech continues.
	 */
	private void recordReadTime(TextSegment segment) {
		if (isSpeaking() && !this.lastSegmentReached) {
			if (readInfo != null) {
				long curTime = System.currentTimeMillis();
				String curDate = DateUtil.formatDate(curTime);
				Map<String, Long> readTimes = PreferenceStore.getBookReadTimes(context);
				long duration = curTime - readInfo.getEndTime();
				if (duration <= (1000 * 60 * 30)) {// 每次读书时间超过30分钟不知道的时间不计入阅读时间
					// Every branch that writes a new date clears the map first, so writes here
					// never add a second date key.
					if (readTimes.size() > 0) {// map不为空
						if (readTimes.containsKey(curDate)) {// Map包含当前日期的时间
							readTimes.put(curDate,
									duration + readTimes.get(curDate));
						} else {// Map中无当前日期的key，需要判断是否为下一天
							long todayStartMillis = DateUtil.parseDate(curDate);
							long lastReadDayStartMillis = DateUtil.parseDate(DateUtil
									.formatDate(readInfo.getEndTime()));
							// On the first record of a new day the stored map is replaced. The
							// value is curTime minus the start of the current day.
							if (lastReadDayStartMillis < todayStartMillis) {// 下一天的第一条阅读时间记录
								readTimes.clear();
								readTimes.put(curDate, curTime - todayStartMillis);// 记录这一天的阅读时间
							} else {// 非下一天的第一条记录
								// Same or earlier day without a key for today: the map keeps only
								// this duration.
								readTimes.clear();
								readTimes.put(curDate, duration);// 重新记录阅读时间
							}
						}
					} else {
						readTimes.put(curDate, duration);
					}
					PreferenceStore.setBookReadTimes(context, readTimes);
				}
				// The duration grows only while the network is connected, but the end time below
				// advances regardless, so offline intervals are dropped from it.
				if (APUtil.isNetConnected(context)) {
					long time = curTime - readInfo.getEndTime();
					if (time <= (1000 * 60 * 30)) {// 每次读书时间超过30分钟不知道的时间不计入阅读时间
						time = time + readInfo.getDuration();
						readInfo.setDuration(time);
						Log.e("ssss","记录阅读时间----" + time);
					}
				}
				
				// Each call moves the end time forward, so the next duration is measured from
				// here.
				readInfo.setEndTime(curTime);
				PreferenceStore.saveReadBookInfo(context, readInfo);
			}
			TextSegment current = null;
			if(this.segments.size() > 0 && this.segmentIndex < this.segments.size()) {
				current = this.segments.get(this.segmentIndex);
			} else {
				current = null;
			}
			// Identity check: if segments were reloaded since the message was posted, the flip is
			// skipped.
			if(segment != null && segment == current) {
				this.lastSegmentReached = true;
				
				// Flips while the page's last sentence is still being spoken; the listener is
				// removed around the flip as in onSpeakComplete.
				this.textPageView.resetPages();
				this.readerView.removePageListener(this);
        		this.readerView.flip(true);
        		this.readerView.addPageListener(this);
			}
		}
	}
	
	/**
	 * When canRetry is set, the same segment is retried up to 3 times, and retryCount is reset by
	 * the next success; otherwise speech stops with a toast, and error 102 gets its own message.
	 */
	private void onSpeakError() {
		if(this.canRetry
				&& this.segmentIndex < this.segments.size()
				&& this.retryCount < 3) {
			this.retryCount++;
			
			this.speakSegment(this.segmentIndex);
    		this.readerView.highlightSegment(this.segments.get(this.segmentIndex));
		} else {
			stop();
			if(102 == this.errorCode) {
				APUtil.toast(context, context.getString(ResourceUtil.getStringId(context, "baidu_init_failed_102")), Toast.LENGTH_SHORT);
			} else {
				APUtil.toast(context, context.getString(ResourceUtil.getStringId(context, "baidu_speak_error")) + "(" + this.errorCode + ")", Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Each part is guarded by its flag, so repeated calls do nothing more; it also clears the
	 * highlight.
	 */
	public void stop() {
		if(this.speaking || this.paused) {
			if(this.listener != null) {
				this.listener.cancel();
				this.listener = null;
			}
			speechSynthesizer.stop();
			this.speaking = false;
			this.paused = false;
			this.readerView.removePageListener(this);
			this.readerView.highlightSegment((TextSegment) null);
		}
		if(this.listening) {
			stopListening();
		}
	}
	
	/**
	 * Registers for page events only once while waiting for a readable page.
	 */
	private void startListening() {
		if(!this.listening) {
			this.listening = true;
			this.readerView.addPageListener(this);
		}
	}

	private void stopListening() {
		if(this.listening) {
			this.listening = false;
			this.readerView.removePageListener(this);
		}
	}

	public boolean isSpeaking() {
		return this.speaking;
	}

	/**
	 * Returns an empty list unless the current page reaches state 5. Otherwise it adds the title
	 * as its own segment, then splits text from startMark to endMark, each buffer from the cursor
	 * offset to its end.
	 */
	public List<TextSegment> loadSegments() {
		List<TextSegment> ret = new ArrayList<TextSegment>();
		PageInfo page = this.readerView.getPageInfo(Page.PageIndex.current);
		readerView.preparePage(page);
		if(page.state == 5) {
			if(page.title != null) {
				String title = page.title.getText();
				if(!TextUtils.isEmpty(title)) {
					char[] titleBuf = title.toCharArray();
					ret.add(new TextSegment(new CharBuffer(titleBuf, -1, -1), 0, titleBuf.length));
				}
			}
			
			TextCursor cur = new TextCursor();
			cur.copyFrom(page.startMark);
			TextCursor end = new TextCursor();
			end.copyFrom(page.endMark);
			
			while(cur.isBefore(end)) {
				if(cur.isSameLine(end)) {
					CharBuffer tmp = cur.text;
					int from = cur.offset;
					int to = end.offset;
					// The final buffer is split to its full length, then segments starting at or
					// after the end offset are dropped. With length 200, end 150 and segments
					// [120,160) and [160,200), only [120,160) stays, with cachedIndex 150 for
					// onProgress.
					List<TextSegment> lastLine = splitSentences(tmp, from, cur.text.length());
					while(lastLine.size() > 0
							&& lastLine.get(lastLine.size() - 1).start >= to) {
						lastLine.remove(lastLine.size() - 1);
					}
					if(lastLine.size() > 0) {
						lastLine.get(lastLine.size() - 1).cachedIndex = end.offset;
					}
					
					ret.addAll(lastLine);
					break;
				}
				
				ret.addAll(splitSentences(cur.text, cur.offset, cur.text.length()));
				
				TextCursor forward = cur.nextPage();
				if(forward != null && !forward.isAtEnd()) {
					cur.copyFrom(forward);
				} else {
					break;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Matches on the same text buffer and exact bounds; returns -1 when nothing matches or no
	 * segment has been spoken yet.
	 */
	public int findSegmentIndex() {
		int index = -1;
		if(this.currentSegment != null) {
			TextSegment segment = null;
			for(int i = 0; i < this.segments.size(); i++) {
				segment = this.segments.get(i);
				if(this.currentSegment.text.isSameText(segment.text)
						&& this.currentSegment.start == segment.start
						&& this.currentSegment.end == segment.end) {
					index = i;
					break;
				}
			}
		}
		
		return index;
	}
	
	public List<TextSegment> splitSentences(CharBuffer contents, int begin, int end) {
		List<TextSegment> segments = new ArrayList<TextSegment>();
		if(begin < end) {
			String text = new String(contents.chars, begin, end - begin);
	 		String[] split = new String[]{",", "，", ".", "。", "?", "？", ".\"", ".”", "。\"", "。”", "?\"", "?”", "!", "！", "!\"", "!”", "..."};
			List<String> codes = new ArrayList<String>();
			for (int i = 0; i < split.length; i++) {
				String s = split[i];
				codes.add(s);
			}
			int[] index = new int[codes.size()];

			int segmentStart = 0;
			String breakcode = "";
			// Each pass cuts one segment from segmentStart through the end of the earliest break code.
			// For "Hi. Yes" at begin 10 this gives [10,14) "Hi. " and [14,17) "Yes". Text with no
			// break code becomes one trailing segment.
			while (segmentStart < text.length()) {
				int breakindex = -1;
				for (int i = 0; i < codes.size(); i++) {
					index[i] = text.indexOf(codes.get(i), segmentStart);
				}

				// pick the earliest break, preferring the longer code at the same position
				for (int i = 0; i < codes.size(); i++) {
					// While breakindex is still -1 any index is taken, even -1, so the first code
					// found seeds the minimum.
					if (breakindex == -1) {
						breakindex = index[i];
						breakcode = codes.get(i);
					} else if (index[i] != -1 && index[i] < breakindex) {
						breakindex = index[i];
						breakcode = codes.get(i);
					} else if (index[i] != -1 && (index[i] == breakindex) && (codes.get(i).indexOf(breakcode) == 0) && codes.get(i).contains(breakcode)) {
						breakindex = index[i];
						breakcode = codes.get(i);
					}
				}
				if (breakindex == -1) {
					// Offsets within text are shifted back by begin so that segments index
					// contents.chars directly.
					segments.add(new TextSegment(contents, begin+segmentStart, begin+text.length()));
					segmentStart = text.length();
				} else {
					segments.add(new TextSegment(contents, begin+segmentStart, begin+breakindex + breakcode.length()));
					segmentStart = breakindex + breakcode.length();
				}
			}
		}
		return segments;
	}
	
	/**
	 * Without readInfo, recordReadTime skips the time accounting but still flips the page.
	 */
	public void setReadInfo(UserReadInfo readInfo) {
		this.readInfo = readInfo;
	}

	/**
	 * Stops everything and releases the synthesizer, leaving speechSynthesizer null; this is meant
	 * as the last call.
	 */
	public void release() {
		stop();
		
		if(speechSynthesizer != null) {
			speechSynthesizer.release();
			speechSynthesizer = null;
		}
		
		this.canRetry = false;
	}

	/**
	 * Speaking becomes paused, but listening is dropped rather than paused, and resume does not
	 * restore it.
	 */
	public void pause() {
		if(!this.paused) {
			if(this.speaking) {
				this.speaking = false;
				this.paused = true;
				speechSynthesizer.pause();
			}
			if(this.listening) {
				stopListening();
			}
		}
	}

	/**
	 * Only acts when paused; a stopped or listening helper is unchanged.
	 */
	public void resume() {
		if(this.paused) {
			this.paused = false;
			this.speaking = true;
			speechSynthesizer.resume();
		}
	}

	public boolean isPaused() {
		return this.paused;
	}
	
	/**
	 * Checks only that the directory exists, not the model files in it.
	 */
	public boolean hasModels() {
		return new File(this.modelDir).exists();
	}
	
	/**
	 * Dismisses any earlier dialog, so at most one is shown.
	 */
	public void showLoading(String message, boolean cancelable) {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = APProgressDialog.from(context);
		progressDialog.setCancelable(cancelable);
		progressDialog.setCanceledOnTouchOutside(cancelable);
		progressDialog.setMessage(message);
		progressDialog.show();
	}
	
	/**
	 * The reference is cleared only when the dialog was still showing.
	 */
	protected void hideLoading() {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * One instance per utterance; cancel marks it stale so its later callbacks are ignored after a
	 * replay, page turn or stop.
	 */
	class SpeechListener implements SpeechSynthesizerListener {

        private boolean cancelled = false;
        
        public SpeechListener() {
        }
        
        public void cancel() {
        	cancelled = true;
        }
        
        @Override
        public void onSynthesizeStart(String utteranceId) {

        }

        @Override
        public void onSynthesizeDataArrived(String utteranceId, byte[] bytes, int engineType) {

        }

        @Override
        public void onSynthesizeFinish(String utteranceId) {

        }

        @Override
        public void onSpeechStart(String utteranceId) {
        }

        @Override
        public void onSpeechProgressChanged(String utteranceId, int progress) {
        	LogUtil.i("BaiduSpeechHelper", "onSpeechProgressChanged--------" + utteranceId + "-----------------" + progress);
        	
        	// Progress calls onProgress directly rather than through handler; only the resulting
        	// RECORD_READ_TIME is posted.
        	if(!cancelled) {
	        	BaiduSpeechHelper.this.onProgress(progress);
        	}
        }

        @Override
        public void onSpeechFinish(String utteranceId) {
        	LogUtil.i("BaiduSpeechHelper", "onSpeechFinish--------" + utteranceId);
        	if(!cancelled) {
	        	Message msg = handler.obtainMessage(SPEAK_COMPLETE);
				msg.arg1 = 0;
				msg.sendToTarget();
        	}
        }

        @Override
        public void onError(String utteranceId, SpeechError error) {
        	 LogUtil.i("BaiduSpeechHelper", "onError--------" + utteranceId);
        	if(!cancelled) {
	        	// Errors travel as SPEAK_COMPLETE with arg1 1, so onSpeakComplete forwards them to
	        	// SPEAK_ERROR; a null error counts as success and advances.
	        	Message msg = handler.obtainMessage(SPEAK_COMPLETE);
	        	if(error == null) {
	        		msg.arg1 = 0;
	        	} else {
	        		msg.arg1 = 1;
	        		msg.arg2 = error.code;
	        	}
				msg.sendToTarget();
        	}
        }
    }
}
