/*
 * Reads the current reader page aloud, one sentence region at a time, with a SpeechSynthesizer.
 * collectRegions splits the page's title and body into TextSegment regions through splitSentences.
 * speakRegion sends one region to the synthesizer, and SpeakCallback reports progress and
 * completion back through the handler, so onSpeakComplete can advance regionIndex and turn to the
 * next page when the list runs out. The flags speaking, paused and waitingForPage hold the shared
 * session state; a page whose content is not ready parks the helper in waitingForPage until
 * onPageEvent reports a turn or a scroll. Near the end of each page's last region, reading time is
 * recorded and the next page is shown early.
 */
package com.drabelix.reader.internal.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.component.UpgradeAPKService;
import com.drabelix.reader.internal.entity.UserReadInfo;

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

public class SpeechHelper implements Page.PageListener{
	private static final int UNINSTALL_SPEAK_SERVICE = 2001;
	private static final int STOP_SPEAK = 2002;
	private static final int SPEAK_COMPLETE = 2005;
	private static final int SPEAK_ERROR = 2007;
	private static final int SPEAK_REGION_COMPLETE = 2008;
	private static final int MAX_RETRY_SPEAK = 3;
	//页面内容已生成完毕的状态
	private static final int PAGE_READY = 5;
	
	/**
	 * Completion, error and early-flip events are posted here, so region advance, retries and page
	 * flips run one at a time, in message order, on the thread whose Looper created this Handler.
	 */
	protected Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case STOP_SPEAK:
				// STOP_SPEAK only dismisses the progress dialog; it does not stop the synthesizer.
				if(progressDialog != null){progressDialog.dismiss();}break;
			case SPEAK_ERROR:
				retryOrShowError();
				break;
			case UNINSTALL_SPEAK_SERVICE:
				installApk(context, "", "SpeechService.apk");
				// After the install attempt, a STOP_SPEAK message is queued to dismiss any
				// progress dialog.
				Message m2 = new Message();
				m2.what = STOP_SPEAK;
				handler.sendMessage(m2);
				break;
			case SPEAK_COMPLETE:
				// arg1 is 0 on success and 1 on failure; arg2 carries the SpeechError code when
				// there is one.
				onSpeakComplete(msg.arg1, msg.arg2);
				break;
			case SPEAK_REGION_COMPLETE:
				recordReadingProgress((TextSegment)msg.obj);
				break;
			}
		}
	};
	
	/**
	 * Sentence regions of the current page in reading order; regionIndex indexes into this list
	 * and is valid only while the list is non-empty.
	 */
	private List<TextSegment> regions;
	
	private UserReadInfo readInfo;
	public List<VoiceInfo> getVoices() {
		return voices;
	}
	/**
	 * The new voice is used at once if speech is running, because restartSpeaking re-applies
	 * parameters and speaks the current region again.
	 */
	public void setVoice(String voice) {
		this.voiceName = voice;
		
		restartSpeaking();
	}
	/**
	 * Clamped to 1..100, for example 0 becomes 1 and 150 becomes 100; the value is not written
	 * back to PreferenceStore here.
	 */
	public void setSpeed(int speed) {
		this.speed = Math.max(speed, 1);
		this.speed = Math.min(this.speed, 100);
		
		restartSpeaking();
	}
	/**
	 * Acts only while speaking, not while paused. The old callback is cancelled before
	 * stopSpeaking, so its onCompleted is ignored and cannot post a SPEAK_COMPLETE that would skip
	 * ahead; the current region is then spoken again from its start.
	 */
	public void restartSpeaking() {
		if(speaking == true){
			if(callback != null){
				callback.cancel();
				callback = null;
			}
			synthesizer.stopSpeaking();
			
			applyParameters();
			speakRegion(regionIndex);
			this.pageController.highlightSegment(regions.get(regionIndex));
		}
	}
	/**
	 * Passing null for "params" clears the earlier settings first, then the local engine, the
	 * chosen voice and speed are set with a fixed pitch of 50 and a volume of 100. Changes only
	 * affect utterances started afterwards.
	 */
	private void applyParameters(){
		synthesizer.setParameter("params", null);
		synthesizer.setParameter("engine_type", "local");
		synthesizer.setParameter("voice_name", voiceName);
		synthesizer.setParameter("speed", Integer.toString(speed));
		synthesizer.setParameter("pitch", "50");
		synthesizer.setParameter("volume", "100");
	}
	/**
	 * Clearing initialized makes the next startReading rebuild a synthesizer instead of speaking.
	 */
	public void release(){
		this.stop();
		
		if(synthesizer != null){
			synthesizer.destroy();
			synthesizer = null;
		}
		this.initialized = false;
	}
	
	private List<VoiceInfo> voices;
	
	private Context context;
	private ReaderView pageController;
	private SpeechSynthesizer synthesizer;
	private SpeakCallback callback;
	/**
	 * Last error code from the synthesizer, set by onSpeakComplete and shown in the failure toast.
	 */
	private int errorCode;
	private boolean speaking;
	private boolean paused;
	/**
	 * True while the helper listens for page events only because the current page's content was
	 * not ready to be read.
	 */
	private boolean waitingForPage;
	private int regionIndex;
	/**
	 * Attempts on the current region since its last success; reset on every successful completion.
	 */
	private int retryCount;
	private String voiceName;
	private int speed;
	/**
	 * Region last handed to the synthesizer; findRegionIndex uses it to resume on the same
	 * sentence.
	 */
	private TextSegment speakingRegion;
	private boolean initialized;
	/**
	 * Set when the next page was already shown while the last region was still speaking, so
	 * onSpeakComplete must use the current page instead of turning again.
	 */
	private boolean pendingPageSwitch;
	private ProgressDialog progressDialog;
	
	/**
	 * Stays -1 until onInit reports a code; shown in the init-failure toast.
	 */
	private int initCode;
	
	protected TextPageView textPageView;
	
	private InitListener initListener = new InitListener() {
		
		@Override
		public void onInit(int code) {
			initCode = code;
			// Cleared before the code is checked, so a failed re-initialisation leaves the helper
			// unusable until a later onInit reports 0.
			initialized = false;
			
			LogUtil.i("SpeechHelper", "InitListener init() code = " + code);
			if(code != 0){
				// Code 21001 leads to the install prompt; every other nonzero code only shows a
				// toast.
				if(code == 21001){
					promptInstall();
				}else{
					APUtil.toast(context, context.getString(ResourceUtil.getStringId(context, "yuji_init_failed")) + "(" + initCode + ")", Toast.LENGTH_SHORT);
				}
			}else{
				initialized = true;
			}
		}
	};
	
	public SpeechHelper(Context context, ReaderView pageController, TextPageView textPageView)
	{
		this.context = context;
		this.pageController = pageController;
		this.textPageView = textPageView;
		this.initCode = -1;
		speaking = false;
		paused = false;
		waitingForPage = false;
		retryCount = 0;
		voiceName = PreferenceStore.getSpeaker(context);
		speed = PreferenceStore.getSpeedSpeech(context);
		voices = new ArrayList<VoiceInfo>();
		regions = new ArrayList<TextSegment>();
		// initialized only becomes true once initListener reports code 0, so start() may fail
		// until then.
		synthesizer = SpeechSynthesizer.createSynthesizer(context, initListener);
	}
	
	public void start(){
		startReading(true);
	}
	
	/**
	 * Ignored while already active. When not initialized, it shows a toast and recreates the
	 * synthesizer without speaking, so the user must start again. isClickStart true reloads the
	 * voice list and parameters; page-wait restarts pass false and keep them. Reading resumes at
	 * speakingRegion if it is on this page, otherwise at the first region; a page with no regions
	 * starts nothing.
	 */
	public void startReading(boolean isClickStart){
		if(!isActive())
		{
			if(!this.initialized){
				APUtil.toast(context, context.getString(ResourceUtil.getStringId(context, "yuji_init_failed")) + "(" + initCode + ")", Toast.LENGTH_SHORT);
				
				try{
					synthesizer.destroy();
					synthesizer = null;
				}catch(Exception ex){
					LogUtil.x(ex);
				}
				synthesizer = SpeechSynthesizer.createSynthesizer(context, initListener);
			}else{
				if(isClickStart){
					loadVoices();
					applyParameters();
				}
				
				regions.clear();
				regions.addAll(this.collectRegions());
				
				regionIndex = this.findRegionIndex();
				if(regionIndex == -1){
					regionIndex = 0;
				}
				pendingPageSwitch = false;
				if(regions.size() > 0){
					this.speakRegion(regionIndex);
					speaking = true;
					paused = false;
					// Listening lets a manual page turn restart reading on the new page through
					// onPageTurned.
					pageController.addPageListener(this);
					pageController.highlightSegment(regions.get(regionIndex));
				}
			}
		}
	}
	
	/**
	 * The spoken text is chars[start, end) of the region's buffer, e.g. start 10 and end 25 give
	 * 15 chars. If stripping punctuation leaves nothing, a successful SPEAK_COMPLETE is posted so
	 * the region is skipped without calling the synthesizer, and speakingRegion is left unchanged.
	 */
	public void speakRegion(int index)
	{
		TextSegment region = regions.get(index);
		String text = new String(region.text.chars, region.start, region.end - region.start);
		
		text = this.stripPunctuation(text);
		if(!TextUtils.isEmpty(text)){
			// A fresh callback per utterance means cancelling one only silences events from that
			// utterance.
			callback = new SpeakCallback();
			synthesizer.startSpeaking(text, callback);
			speakingRegion = region;
		}else {
			Message msg = handler.obtainMessage(SPEAK_COMPLETE);
			msg.arg1 = 0;
			msg.sendToTarget();
		}
	}
	
	/**
	 * Each listed mark is removed everywhere in the text, e.g. "Hi, there." becomes "Hi there"; a
	 * region made only of punctuation becomes empty. Any exception is logged and the partly
	 * stripped text is returned.
	 */
	protected String stripPunctuation(String text)
	{
		if(!TextUtils.isEmpty(text)){
			try{
				String[] puncs = new String[]{
					",", "，",
					".", "。",
					"?", "？",
					"\"", "“", "”",
					"!", "！",
					"...",
					":"
				};
				
				for(String punc : puncs){
					text = text.replace(punc, "");
				}
			}catch(Exception ex){
				LogUtil.x(ex);
			}
		}
		
		return text;
	}
	
	/**
	 * Cancels the callback before stopSpeaking so no late completion advances the index. regions,
	 * regionIndex and speakingRegion are kept, so a later startReading can resume on the same
	 * sentence.
	 */
	public void stop()
	{
		if(speaking || paused){
			if(callback != null){
				callback.cancel();
				callback = null;
			}
			
			synthesizer.stopSpeaking();
			speaking = false;
			paused = false;
			pageController.removePageListener(this);
			pageController.highlightSegment((TextSegment)null);
		}
		// stop is also the way out of a page wait, which onPageScrolled relies on.
		if(waitingForPage){
			stopPageWait();
		}
	}
	
	/**
	 * Only a speaking session becomes paused. A pending page wait is cancelled instead, which
	 * leaves the helper fully inactive rather than paused.
	 */
	public void pause()
	{
		if(!paused){
			if(speaking){
				speaking = false;
				paused = true;
				
				synthesizer.pauseSpeaking();
			}
			if(waitingForPage){
				stopPageWait();
			}
		}
	}
	
	/**
	 * Continues the synthesizer's paused utterance; the page listener stays registered throughout
	 * the pause.
	 */
	public void resume()
	{
		if(paused){
			paused = false;
			speaking = true;
			
			synthesizer.resumeSpeaking();
		}
	}
	
	/**
	 * The flag keeps the listener from being added twice; callers run stop first, which has
	 * already removed it.
	 */
	private void startPageWait(){
		if(!waitingForPage){
			waitingForPage = true;
			
			pageController.addPageListener(this);
		}
	}
	private void stopPageWait(){
		if(waitingForPage){
			waitingForPage = false;
			
			pageController.removePageListener(this);
		}
	}
	
	/**
	 * startReading refuses to begin while any of the three states holds.
	 */
	public boolean isActive()
	{
		return speaking || paused || waitingForPage;
	}
	
	public boolean isSpeaking(){
		return speaking;
	}
	
	public boolean isPaused(){
		return paused;
	}
	
	public void refreshVoices(){
		loadVoices();
	}
	/**
	 * local_speakers is read as entries split by ';', each "name:label", e.g. "a:Alpha;b:Beta"
	 * gives two voices. An entry without ':' throws and is skipped. If the saved voiceName is not
	 * in the list, including when the list is empty, it falls back to "xiaoyan" and saves that.
	 */
	private void loadVoices(){
		voices.clear();
		String speakersParam = null;
		try {
			speakersParam = synthesizer.getParameter("local_speakers");
			LogUtil.i("getSpeakers: " + speakersParam);
		} catch (Exception e) {
			LogUtil.i("getSpeakers exception:");
			LogUtil.x(e);
		}
		if (speakersParam != null) {
			String[] speakers = speakersParam.split(";");
			if (speakers != null) {
				for (int i = 0; i < speakers.length; ++i) {
					try {
						VoiceInfo voice = new VoiceInfo();
						voice.label = speakers[i].split(":")[1];
						voice.voiceName = speakers[i].split(":")[0];
						voices.add(voice);
					} catch (Exception e) {
						LogUtil.x(e);
					}
				}
			}
		}
		boolean isSelected = false;
		for(int i = 0;i < voices.size(); i++){
			if(voiceName.equals(voices.get(i).voiceName)){
				isSelected = true;
				break;
			}
		}
		if(isSelected == false){
			voiceName = "xiaoyan";
			PreferenceStore.setSpeaker(context, voiceName);
		}
	}
	
	/**
	 * Retries the same region while the count is below MAX_RETRY_SPEAK: with 3, the first attempt
	 * plus three retries are made, and the fourth consecutive failure stops speech and shows the
	 * error code.
	 */
	private void retryOrShowError(){
		if(initialized && (regionIndex < regions.size()) && (retryCount < MAX_RETRY_SPEAK))
		{
			retryCount++;
			
			speakRegion(regionIndex);
			pageController.highlightSegment(regions.get(regionIndex));
		}else{
			stop();
			APUtil.toast(context, context.getString(ResourceUtil.getStringId(context, "yuji_speak_error")) + "(" + errorCode + ")", Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * A failure goes through SPEAK_ERROR to retryOrShowError. On success the index advances only
	 * if speaking is still true, so a completion that arrives after pause or stop moves nothing.
	 */
	private void onSpeakComplete(int state, int code)
	{
		LogUtil.v("tag", "onSpeakComplete " + state);
		errorCode = code;
		if(0 != state){
			LogUtil.i("SpeechHelper", "onSpeakComplete error code = " + state);
			handler.obtainMessage(SPEAK_ERROR).sendToTarget();
		}else{
			retryCount = 0;
			if(speaking){
				regionIndex++;
				// The loop fetches the next page's regions. It stops when there is no next page or
				// the page is empty, waits when the page isn't ready, and repeats if dropping an
				// overlapping first region leaves the list empty.
				if(regionIndex >= regions.size()){
					do{
						List<TextSegment> segments;
						// pendingPageSwitch is set when handleSpeakProgress already refreshed the
						// page early. In that case the current page already holds the next content
						// and must not be turned again.
						if(!pendingPageSwitch){
							// false means there is no next page; segments stays null and speech
							// stops below.
							boolean turnned = pageController.turnPage(Page.PageIndex.next);
							if(turnned){
								speakingRegion = null;
								textPageView.resetPages();
								// The listener is removed around flip, so page events raised by
								// the refresh are not delivered to onPageTurned, which would stop
								// and restart speech.
								pageController.removePageListener(this);
								//刷新页面采集页面上的区域
								pageController.flip(true);
								pageController.addPageListener(this);
								final PageInfo page = pageController.getPageInfo(Page.PageIndex.current);
								pageController.preparePage(page);
								if(page.state != PAGE_READY){
									stop();
									startPageWait();
									return;
								}else{
									segments = collectRegions();
								}
							}else{
								segments = null;
							}
						}else{
							pendingPageSwitch = false;
							
							final PageInfo page = pageController.getPageInfo(Page.PageIndex.current);
							pageController.preparePage(page);
							if(page.state != PAGE_READY){
								stop();
								startPageWait();
								return;
							}else{
								segments = collectRegions();
							}
						}
						
						if(segments == null || segments.size() <= 0){
							stop();
							return;
						}
						
						TextSegment firstOnPage = null;
						TextSegment lastInPrevious = null;
						
						if(segments.size() > 0){
							firstOnPage = segments.get(0);
						}
						if(regions.size() > 0){
							lastInPrevious = regions.get(regions.size() - 1);
						}
						//跳过与上一页最后一句重叠的区域
						if(firstOnPage != null && lastInPrevious != null && firstOnPage.text.isSameText(lastInPrevious.text) && firstOnPage.start < lastInPrevious.end){
							segments.remove(0);
						}
						
						regions.clear();
						regions.addAll(segments);
						regionIndex = 0;
					}while(regions.size() <= 0);
					this.speakRegion(regionIndex);
					pageController.highlightSegment(regions.get(regionIndex));
				}else{
					this.speakRegion(regionIndex);
					pageController.highlightSegment(regions.get(regionIndex));
				}
			}
		}
	}
	
	//最后一个区域读到本页结束位置时，提前准备下一页
	private void handleSpeakProgress(int percent, int beginpos, int endpos)
	{
		if(regions.size() > 0 && regionIndex == regions.size() - 1 && endpos > beginpos && percent > 0 && percent < 100)
		{
			LogUtil.i("last region speak progress: " + percent + ", " + beginpos + ", " + endpos);
			TextSegment lastRegion = regions.get(regionIndex);
			if(!lastRegion.isEmpty()){
				if(lastRegion.cachedIndex >= lastRegion.start && lastRegion.cachedIndex < lastRegion.end && lastRegion.end > lastRegion.start){
					int endPagePercent = (int)(((float)(lastRegion.cachedIndex - lastRegion.start) / (lastRegion.end - lastRegion.start)) * 100);
					LogUtil.i("endPagePercent: " + endPagePercent);
					if(endPagePercent > 0 && endPagePercent < 100 && percent >= endPagePercent){
						LogUtil.i("make next page");
						lastRegion.cachedIndex = -1;
						
						handler.obtainMessage(SPEAK_REGION_COMPLETE, regions.get(regionIndex)).sendToTarget();
					}
				}
			}
		}
	}
	
	/**
	 * Runs only while speaking and before an early flip has happened. A gap since readInfo's end
	 * time counts only up to 30 minutes; the daily map is keyed by the formatted date, and the
	 * UserReadInfo duration grows only when the network is connected.
	 */
	private void recordReadingProgress(TextSegment region){
		if(this.isSpeaking() && !pendingPageSwitch){
			if (readInfo != null) {
				long now = System.currentTimeMillis();
				String nowDate = DateUtil.formatDate(now);
				Map<String, Long> timesMap = PreferenceStore.getBookReadTimes(this.context);
				
				long diff = now - readInfo.getEndTime();
				// 30 * 60 * 1000 is 1,800,000 ms; a longer gap is not added to the daily total.
				if(diff <= 30 * 60 * 1000){//如果超过半个小时，则这个时间段不记录进去
					if (timesMap.size() > 0) {
						if (timesMap.containsKey(nowDate)) {
							diff += timesMap.get(nowDate);
							timesMap.put(nowDate, diff);
						} else {
							// The day changed since the last record, so only today's key is kept
							// in the map. Only the time since today's start is counted.
							long nowMillis = DateUtil.parseDate(nowDate);
							long lastMillis = DateUtil.parseDate(DateUtil.formatDate(readInfo.getEndTime()));
							// For a gap across midnight, only the part from the parsed start of
							// today's date, now - nowMillis, is counted.
							if (lastMillis < nowMillis) {
								timesMap.clear();
								diff = now - nowMillis;
								timesMap.put(nowDate, diff);
							} else {
								// The map held another date that is not earlier than the last end
								// date, so it is replaced by today's entry with the plain gap.
								timesMap.clear();
								timesMap.put(nowDate, diff);
							}
						}
					} else {
						timesMap.put(nowDate, diff);
					}
					PreferenceStore.setBookReadTimes(context, timesMap);
				}
				if(APUtil.isNetConnected(this.context)) {
					//如果超过半个小时，则这个时间段不记录进去
					long netSpanDiff = now - readInfo.getEndTime();
					if(netSpanDiff <= 30 * 60 * 1000) {
						diff = netSpanDiff + readInfo.getDuration();
						readInfo.setDuration(diff);

						Log.e("ssss", "记录阅读时间----" + diff);
					}
				}

				// The end time moves to now even when the gap was not counted, so the next
				// measurement starts from here.
				readInfo.setEndTime(now);
				PreferenceStore.saveReadBookInfo(this.context, readInfo);
			}
			TextSegment myCurrent = 
					(regions.size() > 0 && this.regionIndex < this.regions.size()) 
					? regions.get(this.regionIndex) : null;
			// Only the region that is still current flips the page; a message left over from an
			// earlier region does nothing. The early flip shows the next page while the sentence
			// that crosses the page end finishes.
			if(region != null && region == myCurrent){
				pendingPageSwitch = true;
				textPageView.resetPages();
				pageController.removePageListener(this);
				//刷新页面采集页面上的区域
				pageController.flip(true);
				pageController.addPageListener(this);
			}
		}
	}
	
	 //页面监听事件
	private void onPageTurned()
	{
		if(speaking){
			if(callback != null){
				callback.cancel();
				callback = null;
			}
			
			synthesizer.stopSpeaking();
			PageInfo page = pageController.getPageInfo(Page.PageIndex.current);
			pageController.preparePage(page);
			if(page.state == PAGE_READY){
				regions.clear();
				regions.addAll(this.collectRegions());
				regionIndex = 0;
				if(regions.size() > 0){
					this.speakRegion(regionIndex);
					pageController.highlightSegment(regions.get(regionIndex));
				}else{
					stop();
				}
			}else{
				stop();
				startPageWait();
			}
		}else{
			if(waitingForPage){
				stopPageWait();
				
				PageInfo page = pageController.getPageInfo(Page.PageIndex.current);
				pageController.preparePage(page);
				if(page.state == PAGE_READY){
					startReading(false);
				}else{
					startPageWait();
				}
			}
		}
	}
	
	/**
	 * Only a page wait reacts to scrolling; stop ends that wait before readiness is checked again.
	 */
	private void onPageScrolled()
	{
		if(waitingForPage){
			stop();
			
			PageInfo page = pageController.getPageInfo(Page.PageIndex.current);
			pageController.preparePage(page);
			if(page.state == PAGE_READY){
				startReading(false);
			}else{
				startPageWait();
			}
		}
	}
	
	//收集当前页的朗读区域
	public List<TextSegment> collectRegions()
	{
		List<TextSegment> segments = new ArrayList<TextSegment>();
		
		PageInfo page = pageController.getPageInfo(Page.PageIndex.current);
		
		pageController.preparePage(page);
		if(page.state == PAGE_READY)
		{
			if(page.title != null){
				String sequence = page.title.getText();
				if(!TextUtils.isEmpty(sequence)){
					char[] chars = sequence.toCharArray();
					segments.add(new TextSegment(new CharBuffer(chars, -1, -1), 0, chars.length));
				}
			}

			//逐段遍历当前页的正文
			TextCursor begin = new TextCursor();
			begin.copyFrom(page.startMark);
			TextCursor end = new TextCursor();
			end.copyFrom(page.endMark);
			while(begin.isBefore(end))
			{
				//已到本页最后一段
				if(begin.isSameLine(end))
				{
					CharBuffer buffer = begin.text;
					int beginOffset = begin.offset;
					int endOffset = end.offset;
					
					List<TextSegment> regions = this.splitSentences(buffer, beginOffset, begin.text.length());
					
					while(regions.size() > 0){
						if(regions.get(regions.size() - 1).start >= endOffset){
							regions.remove(regions.size() - 1);
						}else{
							break;
						}
					}

					if(regions.size() > 0){
						//记录本页结束位置，用于提前准备下一页
						regions.get(regions.size() - 1).cachedIndex = end.offset;
					}
					
					segments.addAll(regions);
					
					break;
				}
				else
				{
					segments.addAll(this.splitSentences(begin.text, begin.offset, begin.text.length()));
					TextCursor newbegin = begin.nextPage();
					
					// A null or at-end next cursor ends the walk early with the regions gathered
					// so far.
					if(newbegin == null){
						break;
					}
					
					if(newbegin.isAtEnd()){
						break;
					}
					
					begin.copyFrom(newbegin);
				}
			}
		}
		
		return segments;
	}
	//找到上次朗读的区域在当前列表中的索引
	public int findRegionIndex()
	{
		if (speakingRegion != null)
		{
			for(int i = 0; i < regions.size(); i++)
			{
				TextSegment region = regions.get(i);
				
				if(speakingRegion.text.isSameText(region.text) && speakingRegion.start == region.start && speakingRegion.end == region.end){
					return i;
				}
			}
		}
			
		
		return -1;
	}
	
	//按标点把一段文字切分为朗读区域
	public List<TextSegment> splitSentences(CharBuffer buffer, int start, int end)
	{
		List<TextSegment> regions = new ArrayList<TextSegment>();
		if(start < end){
			String sentence = new String(buffer.chars, start, end - start);
			
			String[] puncs = new String[]{
				",", "，",
				".", "。",
				"?", "？",
				".\"", ".”", "。\"", "。”", "?\"", "?”",
				"!", "！",
				"!\"", "!”",
				"..."
			};
			
			List<String> list = new ArrayList<String>();
			for(int i=0; i<puncs.length; i++){
				list.add(puncs[i]);
			}
			
			int pos = 0;
			String smallestPunc = "";
			int[] indexs = new int[list.size()];
			while(pos < sentence.length())
			{
				int index = -1;
				
				for(int i=0; i<list.size(); i++){
					int startIndex = sentence.indexOf(list.get(i), pos);
					indexs[i] = startIndex;
				}
				
				for(int i=0; i<list.size(); i++){
					if(index == -1){
						index = indexs[i];
						smallestPunc = list.get(i);
					}else if(indexs[i] != -1 && indexs[i] < index){
						index = indexs[i];
						smallestPunc = list.get(i);
					}else if(indexs[i] != -1 && indexs[i] == index){
						//位置相同时取以当前标点开头的更长标点
						if(list.get(i).indexOf(smallestPunc) == 0 && list.get(i).contains(smallestPunc)){
							index = indexs[i];
							smallestPunc = list.get(i);
						}
					}
				}
				
				if(index == -1){
					regions.add(new TextSegment(buffer, start + pos, start + sentence.length()));
					pos = sentence.length();
				}else{
					regions.add(new TextSegment(buffer, start + pos, start + index + smallestPunc.length()));
					pos = index + smallestPunc.length();
				}
			}
		}
		
		return regions;
	}
	
	@Override
	public void onPageEvent(PageEvent event, int eventType)
	{
		// Event type 2 is handled as a page turn and 3 as a scroll; other types are ignored.
		if(2 == eventType){
			onPageTurned();
		}else if(3 == eventType){
			onPageScrolled();
		}
	}
	
	/**
	 * Any exception from the check is logged and reported as not installed.
	 */
	public boolean isServiceInstalled(){
		boolean installed = false;
		try{
			installed = SpeechUtility.getUtility().checkServiceInstalled();
		}catch (Exception ex){
			LogUtil.x(ex);
		}
		return installed;
	}
	
	/**
	 * Confirming starts UpgradeAPKService with the component URL and the file name
	 * "voice-note.apk"; cancelling just closes the dialog.
	 */
	public void promptInstall(){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.context);
		dialogBuilder.setTitle("提示").setMessage("语音阅读需要安装语记，是否下载安装？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = SpeechUtility.getUtility().getComponentUrl();
				
				Intent intent = new Intent(context, UpgradeAPKService.class);
				intent.putExtra("url", url);
				intent.putExtra("filename", "voice-note.apk");
				context.startService(intent);
				APUtil.toast(context, "正在下载语记，请稍后", Toast.LENGTH_SHORT);
			}

			
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	/**
	 * Returns true when ApkInstaller.install returns true; otherwise it shows a failure toast and
	 * returns false.
	 */
	private boolean installApk(Context context, String apkUrl, String apkName) {
		boolean suc = !ApkInstaller.install(context, apkName);
        if (suc) {
            Toast.makeText(context, "安装失败", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
	}
	
	public void setReadInfo(UserReadInfo readInfo) {
		this.readInfo = readInfo;
	}
	/**
	 * One instance per utterance; once cancelled by stop, restart or a page turn, it drops the
	 * progress and completion events that the stopped utterance may still deliver.
	 */
	class SpeakCallback implements SynthesizerListener{
		private boolean cancelled = false;
		
		public SpeakCallback(){
		}
		
		public void cancel(){
			this.cancelled = true;
		}
		
		@Override
		public void onSpeakBegin() {
			
		}

		@Override
		public void onSpeakPaused() {
			
		}

		@Override
		public void onSpeakResumed() {
			
		}

		@Override
		public void onBufferProgress(int percent, int beginPos,
				int endPos, String info) {
			
		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
			if(!cancelled){
				SpeechHelper.this.handleSpeakProgress(percent, beginPos, endPos);
			}
		}

		@Override
		public void onCompleted(SpeechError error) {
			// arg1 tells success (0) from failure (1), and arg2 carries the error code that
			// onSpeakComplete stores for the toast.
			if(!cancelled){
				Message msg = handler.obtainMessage(SPEAK_COMPLETE);
				if(error == null){
					msg.arg1 = 0;
				}else{
					msg.arg1 = 1;
					msg.arg2 = error.getErrorCode();
				}
				msg.sendToTarget();
			}
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			
		}
		
	}

	/**
	 * voiceName is the engine identifier passed to setVoice; label is the display text that
	 * loadVoices parses from the same entry.
	 */
	public class VoiceInfo{
		public String voiceName;
		public String label;
	}
}
