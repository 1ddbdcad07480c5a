/*
 * Runs audiobook chapter playback in a bound service around one MediaPlayer kept in APUtil, so the
 * player can outlive a single service instance. Clients talk to it through a Messenger: message 0
 * registers the reply Messenger, and the other codes seek, pause, play or switch chapters, reading
 * the now-playing book from PreferenceStore while playChapter saves the new position. Player
 * callbacks and a one-second timer push progress, buffering, state, title and error messages back
 * to that reply Messenger. A chapter is either started at once through startPlayback, or staged
 * with preparePlayback and prepared only when a play message arrives; onPrepared starts playback
 * in both cases.
 */
package com.drabelix.reader.internal.server;

import com.lanlemex.http.HttpHunter;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.entity.AudioBookCatalog;
import com.drabelix.reader.internal.entity.AudioBookCatalogRoot;
import com.drabelix.reader.internal.entity.AudioBookUserHistory;
import com.drabelix.reader.internal.cache.AudioCacheDir;
import com.drabelix.reader.internal.util.AudioFocusHelper;
import com.drabelix.reader.internal.util.Md5Util;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the shared player's buffering, completion, error and prepared listener in
 * initPlayer, so these callbacks run on this instance.
 */
public class AudioPlayServer extends Service implements MediaPlayer.OnBufferingUpdateListener,MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener,MediaPlayer.OnPreparedListener{


    public AudioPlayServer() {
    }

    /**
     * Fires progressTask every second; cancelled in onDestroy, after which it cannot be used
     * again.
     */
    private Timer progressTimer = new Timer();
    /**
     * Set only when a focus loss paused playback, so a later focus gain knows it may resume.
     */
    private boolean resumeOnStart;
    /**
     * Set in initPlayer when the shared player is already playing, and cleared by the play message
     * 104.
     */
    private boolean skipNextPause;
    /**
     * True between preparePlayback and onPrepared; tells the play message to call prepareAsync
     * instead of start.
     */
    private boolean pendingPrepare=false;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i("myAudioPlay","onCreate()");
        // Runs once per service instance; the TimerTask it schedules can be scheduled only once.
        initPlayer();
    }


    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.i("myAudioPlay", "onBind()");
        // Each bind returns a new Messenger over the same handler, so all clients feed one message
        // queue.
        Messenger mMessenger = new Messenger(messageHandler);
        return mMessenger.getBinder();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LogUtil.i("myAudioPlay", "onBind()");
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i("myAudioPlay","onBind()");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtil.v("myAudioPlay", "onDestroy");
        // Stops the progress ticks only; the shared player in APUtil is not released here, so a
        // later instance's initPlayer finds it still set.
        progressTimer.cancel();
        super.onDestroy();
    }

    /**
     * Reply target from the last message 0; every notification is skipped while it is null, and a
     * new registration replaces the old one.
     */
    private Messenger clientMessenger;

    public void initPlayer() {
        try {
            // Audio focus is requested only when a new player is created here.
            if (APUtil.mediaPlayer == null) {
                APUtil.mediaPlayer = new MediaPlayer();
                // playbackHelper is already set here, since field initializers run at
                // construction, before onCreate; the grant result is not acted on.
                if (playbackHelper!=null&&playbackHelper.requestFocus(getApplicationContext(), new AudioFocusHelper.AudioFocusListener() {
                    @Override
                    public void onFocusGained() {
                        LogUtil.v("myAudioPlay","start");
                        // Resumes only playback that onFocusLost paused itself, never playback the
                        // user paused.
                        if (resumeOnStart) {
                            resumeOnStart = false;
                            if (APUtil.mediaPlayer != null && !APUtil.mediaPlayer.isPlaying()) {
                                APUtil.mediaPlayer.start();
                            }
                        }
                    }

                    @Override
                    public void onFocusLost() {
                        LogUtil.v("myAudioPlay","pause");
                        // While the flag is set, one pause request is ignored and the flag cleared.
                        if (skipNextPause) {
                            skipNextPause = false;
                            return;
                        }
                        if (APUtil.mediaPlayer != null && APUtil.mediaPlayer.isPlaying()) {
                            resumeOnStart = true;

                            APUtil.mediaPlayer.pause();
                        }
                    }

                }) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // Do nothing.
                }
            } else {
                LogUtil.i("myAudioPlay","Playing"+APUtil.mediaPlayer.isPlaying());
                // A player left idle by an earlier instance is reset, while one still playing is
                // kept so playback carries on.
                if (!APUtil.mediaPlayer.isPlaying())
                    APUtil.mediaPlayer.reset();
            }
            // If playback is carrying on, the next focus-loss pause is ignored once.
            skipNextPause = APUtil.mediaPlayer.isPlaying();

            // The listeners are re-pointed at this instance each time, so callbacks from a reused
            // player reach the current client.
            APUtil.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            APUtil.mediaPlayer.setOnBufferingUpdateListener(this);
            APUtil.mediaPlayer.setOnPreparedListener(this);
            APUtil.mediaPlayer.setOnCompletionListener(this);
            APUtil.mediaPlayer.setOnErrorListener(this);
        } catch (Exception e) {
            Log.e("mediaPlayer", "error", e);
        }
        // Starts immediately and repeats every 1000 ms, even if the setup above threw.
        progressTimer.schedule(progressTask,0,1000);
    }


    @Override
    public void onBufferingUpdate(MediaPlayer mp, int i) {

        // Buffering percentages are forwarded only once the player has a duration and has moved
        // past position 0, so updates sent before playback advances are not passed on.
        if(APUtil.mediaPlayer.getDuration()>0&&APUtil.mediaPlayer.getCurrentPosition()>0){

            Message message = Message.obtain();
            // buffering progress
            message.what = 204;
            message.arg1 = i;

            try {
                if (clientMessenger != null)
                    clientMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        LogUtil.e("audioplay",""+i);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A completion at position 0 is ignored, so a player that never advanced does not trigger
        // a chapter change.
        if(mp.getCurrentPosition()>0){
            LogUtil.e("myAudioPlay", "播放结束，下一首");

            // If more than a second was left, e.g. duration 300000 ms at position 298500 ms, a
            // final progress message with position equal to duration moves the client's bar to the
            // end.
            if(mp.getDuration()-mp.getCurrentPosition()>1000) {
                Message message = Message.obtain();
                // playback progress
                message.what = 201;
                message.arg1 = APUtil.mediaPlayer.getDuration();
                message.arg2 = APUtil.mediaPlayer.getDuration();
                try {
                    if (clientMessenger != null)
                        clientMessenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Auto-advance follows the same rule as message 107: with 5 chapters, lastIndex is 4,
            // so position 4 shows the last-chapter toast and any lower position plays the next
            // one; an empty chapter list does nothing.
            AudioBookCatalogRoot abcr = PreferenceStore.getAudioPlayNow(AudioPlayServer.this);
            int currentChapterPosition = abcr.getPalyPosition();
            int lastIndex=abcr.getChapters().size();
            if(lastIndex>0){
                lastIndex--;
                if(currentChapterPosition==lastIndex){
                    Toast.makeText(AudioPlayServer.this,"已经是最后一章了！",Toast.LENGTH_SHORT).show();
                }else{
                    playChapter(currentChapterPosition+1,abcr);
                }
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.e("myAudioPlay", "onPrepared");
        // Clears the staged flag so a later play message calls start rather than preparing again.
        pendingPrepare=false;
        mp.start();

        // Message 203 carries duration in arg1 and position in arg2, both in milliseconds.
        Message message = Message.obtain();
        // playback started
        message.what = 203;
        message.arg1 = APUtil.mediaPlayer.getDuration();
        message.arg2 = APUtil.mediaPlayer.getCurrentPosition();
        try {
            if (clientMessenger != null)
                clientMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops and resets the shared player, picks a cached file or the network URL as the source,
     * and calls prepareAsync; playback itself begins in onPrepared. Callers pass the book id as
     * user, so the cache name is the MD5 of book id plus chapter id with a .a suffix.
     */
    public void startPlayback(String user,AudioBookCatalog chapter){
        try {
            APUtil.mediaPlayer.stop();
            APUtil.mediaPlayer.reset();

            String shaName=Md5Util.md5(user+chapter.getId())+".a";
            File audioCacheDir= AudioCacheDir.getAudioCacheDir(getApplicationContext());
            File audioFile=new File(audioCacheDir,shaName);

            // With no cached file and no network an error message is sent, but the source is still
            // set and preparation still attempted.
            if(!audioFile.exists()){
                LogUtil.v("myAudioPlay","在线播放");

                APUtil.mediaPlayer.setDataSource(HttpHunter.route(chapter.getAudioUrl()));
                if (!APUtil.isNetConnected(this)) {
                    notifyPlaybackError();
                }
            }else {
                LogUtil.v("myAudioPlay","本地播放");

                Uri uri = Uri.fromFile(audioFile);
                APUtil.mediaPlayer.setDataSource(this, uri);
            }
            // Asynchronous, so this returns at once and onPrepared or onError reports the outcome.
            APUtil.mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same source selection as startPlayback but without stop or prepareAsync, staging
     * the chapter so the play message 104 prepares and starts it; pendingPrepare is set only if
     * setting the source did not throw.
     */
    public void preparePlayback(String user,AudioBookCatalog chapter){
        try {
            APUtil.mediaPlayer.reset();

            String shaName=Md5Util.md5(user+chapter.getId())+".a";
            File audioCacheDir= AudioCacheDir.getAudioCacheDir(getApplicationContext());
            File audioFile=new File(audioCacheDir,shaName);

            if(!audioFile.exists()){
                LogUtil.v("myAudioPlay","在线播放");

                APUtil.mediaPlayer.setDataSource(HttpHunter.route(chapter.getAudioUrl()));
                if (!APUtil.isNetConnected(this)) {
                    notifyPlaybackError();
                }
            }else {
                LogUtil.v("myAudioPlay","本地播放");

                Uri uri = Uri.fromFile(audioFile);
                APUtil.mediaPlayer.setDataSource(this, uri);
            }
            pendingPrepare=true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches by id with equals, so a different object with the same id counts; chapter.getId()
     * must be non-null. Returns false for an empty list.
     */
    public boolean containsChapter(List<AudioBookCatalog> chapterlist,AudioBookCatalog chapter){
        boolean isInclude=false;
        for (AudioBookCatalog ct : chapterlist) {
            if (chapter.getId().equals(ct.getId())) {
                isInclude = true;
                break;
            }
        }
        return isInclude;
    }



    /**
     * Sends message 205 with the isPlaying value read at send time under the key play.
     */
    public void notifyPlayState(){

        Message message = Message.obtain();
        // play state changed
        message.what = 205;
        Bundle bundle = new Bundle();
        bundle.putBoolean("play",APUtil.mediaPlayer.isPlaying());
        message.setData(bundle);
        try {
            if (clientMessenger != null){
                LogUtil.i("myAudioPlay","更新播放状态"+APUtil.mediaPlayer.isPlaying());
                clientMessenger.send(message);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Order matters: the new position is saved before playback starts, so later chapter messages
     * and onCompletion read the updated chapter from PreferenceStore. chapterPosition must be a
     * valid index into the chapter list.
     */
    public void playChapter(int chapterPosition,AudioBookCatalogRoot abcr){
        AudioBookCatalog chapter = abcr.getChapters().get(chapterPosition);
        abcr.setPalyPosition(chapterPosition);
        PreferenceStore.saveAudioPlayNow(AudioPlayServer.this,abcr);

        Message message = Message.obtain();
        // chapter title changed
        message.what = 206;
        Bundle bundle = new Bundle();
        bundle.putString("name", chapter.getName());
        message.setData(bundle);
        try {
            if (clientMessenger != null){
                LogUtil.i("myAudioPlay","更新标题"+APUtil.mediaPlayer.isPlaying());
                clientMessenger.send(message);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Passes the book id as the user argument, which feeds the cache file name.
        startPlayback(abcr.getId(), chapter);
        recordReadHistory(abcr,chapter);
    }

    /**
     * Stores history under the logged-in uid, or under -1 when nobody is logged in, keyed also by
     * book id; the chapter is appended once and the last-read name is updated every time.
     */
    public void recordReadHistory(AudioBookCatalogRoot abcr,AudioBookCatalog chapter){
        //保存到用户阅读中去
        AudioBookUserHistory userRecord;
        String userId="-1";
        if (PreferenceStore.isLoggedIn(AudioPlayServer.this)) {
            userId = PreferenceStore.getUid2(AudioPlayServer.this);
        }

        userRecord = PreferenceStore.getAudioHistoryItem(AudioPlayServer.this, userId, abcr.getId());

        // The first play of this book for this user starts a fresh record from the book info.
        if (userRecord == null) {

            userRecord = new AudioBookUserHistory(userId, abcr.getAudioBookInfo());
        }
        List<AudioBookCatalog> list = userRecord.getReadlist();
        if (!containsChapter(list,chapter)) {
            list.add(chapter);
        }

        userRecord.setReadlist(list);
        userRecord.setLastReadChapterName(chapter.getName());
        PreferenceStore.addAudioHistory(AudioPlayServer.this, userRecord);
    }

    /**
     * Moves 15000 ms forward when flag is true and back otherwise, only while playing; e.g.
     * position 40000 ms becomes 55000 or 25000.
     */
    public void seekRelative(boolean flag){
        if(APUtil.mediaPlayer.isPlaying()){
            int postiton=APUtil.mediaPlayer.getCurrentPosition();
            if(flag){
                APUtil.mediaPlayer.seekTo(postiton+15*1000);
            }else {
                APUtil.mediaPlayer.seekTo(postiton-15*1000);
            }
        }

    }

    /**
     * Clears the shared player so the next initPlayer creates a fresh one and requests focus
     * again, then gives up audio focus.
     */
    public void releasePlayer(){
        if(APUtil.mediaPlayer!=null){
            APUtil.mediaPlayer.stop();
            APUtil.mediaPlayer.release();
            APUtil.mediaPlayer = null;
        }
        if(playbackHelper!=null){
            playbackHelper.abandonFocus();
        }
    }

    /**
     * Does nothing unless the player exists and is playing, so a timer firing after a user pause
     * sends no state change.
     */
    public void pauseForTimer(){
        if (APUtil.mediaPlayer != null && APUtil.mediaPlayer.isPlaying()) {
            LogUtil.d("myAudioPlay", "定时暂停");

            APUtil.mediaPlayer.pause();
            notifyPlayState();
        }
    }
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.d("myAudioPlay","播放失败");
        notifyPlaybackError();
        // Returning true marks the error handled, so MediaPlayer does not follow it with
        // onCompletion and no auto-advance happens.
        return true;
    }

    public void notifyPlaybackError(){
        Message message = Message.obtain();
        // playback error
        message.what = 207;
        try {
            if (clientMessenger != null)
                clientMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created without a Looper, so it binds to the thread constructing the service, and client
     * commands run there in arrival order.
     */
    Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // replyTo is how the client registers; the reply with what 0 includes the play
                    // flag only if a player exists.
                    clientMessenger = msg.replyTo;
                    Message message = Message.obtain();
                    if (clientMessenger != null) {
                        LogUtil.i("myAudioPlay","绑定Activity服务成功");

                        message.what = 0;
                        if(APUtil.mediaPlayer!=null){
                            Bundle bundle = new Bundle();
                            LogUtil.i("myAudioPlay","handleMessage Playing"+APUtil.mediaPlayer.isPlaying());
                            bundle.putBoolean("play", APUtil.mediaPlayer.isPlaying());
                            message.setData(bundle);
                        }
                        try {
                            clientMessenger.send(message);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }else {
                        LogUtil.i("myAudioPlay","绑定Activity服务失败");
                    }
                    break;
                case 105://跳转
                    int dstPosition = msg.arg1;
                    int maxpos = msg.arg2;
                    // Maps a bar position to milliseconds: arg1 30 of arg2 100 on a 200000 ms
                    // chapter gives 30*200000/100 = 60000. arg2 must be non-zero, as it is the
                    // divisor.
                    int seekpos = dstPosition*APUtil.mediaPlayer.getDuration()/maxpos;
                    APUtil.mediaPlayer.seekTo(seekpos);
                    break;
                case 106: // previous chapter
                    AudioBookCatalogRoot abcr = PreferenceStore.getAudioPlayNow(AudioPlayServer.this);
                    int currentChapterPosition = abcr.getPalyPosition();
                    // At index 0 only the first-chapter toast is shown.
                    if(abcr.getPalyPosition()==0){
                        Toast.makeText(AudioPlayServer.this,"已经是第一章了！",Toast.LENGTH_SHORT).show();
                    }else {
                        playChapter(currentChapterPosition-1,abcr);
                    }
                    break;
                case 101: // play the current chapter from the start
                    // Restarts the saved chapter without changing the saved position, and records
                    // it in history again.
                    AudioBookCatalogRoot abcr1 = PreferenceStore.getAudioPlayNow(AudioPlayServer.this);
                    AudioBookCatalog chapter1 = abcr1.getChapters().get(abcr1.getPalyPosition());
                    startPlayback(abcr1.getId(), chapter1);
                    recordReadHistory(abcr1, chapter1);
                    break;
                case 107: // next chapter
                    AudioBookCatalogRoot abcr2 = PreferenceStore.getAudioPlayNow(AudioPlayServer.this);
                    int currentChapterPosition2 = abcr2.getPalyPosition();
                    int lastIndex=abcr2.getChapters().size();
                    if(lastIndex>0){
                        lastIndex--;
                        if(currentChapterPosition2==lastIndex){
                            Toast.makeText(AudioPlayServer.this,"已经是最后一章了！",Toast.LENGTH_SHORT).show();
                        }else{
                            playChapter(currentChapterPosition2+1,abcr2);
                        }
                    }
                    break;
                case 110: // jump to the chapter at arg1
                    int targetPosition = msg.arg1;
                    AudioBookCatalogRoot _abcr = PreferenceStore.getAudioPlayNow(AudioPlayServer.this);
                    int currentChapterPosition3 = _abcr.getPalyPosition();
                    // Choosing the chapter already saved as current does nothing, so playback is
                    // not restarted.
                    if(targetPosition!=currentChapterPosition3){
                        playChapter(targetPosition, _abcr);
                    }
                    break;
                case 108: // seek back
                    seekRelative(false);
                    break;
                case 109: // seek forward
                    seekRelative(true);
                    break;
                case 102: // set the data source without preparing
                    AudioBookCatalogRoot abcr3 = PreferenceStore.getAudioPlayNow(AudioPlayServer.this);
                    AudioBookCatalog chapter3 = abcr3.getChapters().get(abcr3.getPalyPosition());
                    preparePlayback(abcr3.getId(), chapter3);
                    break;
                case 104: // play
                    // An explicit play clears any pending ignore of a focus-loss pause.
                    skipNextPause = false;
                    if (APUtil.mediaPlayer == null) APUtil.mediaPlayer = new MediaPlayer();
                    // A staged chapter is prepared now and started by onPrepared; otherwise the
                    // current source resumes.
                    if(pendingPrepare){
                        try {
                            APUtil.mediaPlayer.prepareAsync();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }else {
                        APUtil.mediaPlayer.start();
                        notifyPlayState();
                    }
                    break;
                case 103: // pause
                    // Expects the shared player to exist; the state is sent right after so the
                    // client's button follows.
                    APUtil.mediaPlayer.pause();
                    notifyPlayState();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Handles audio focus: initPlayer requests it through this helper and releasePlayer abandons
     * it.
     */
    AudioFocusHelper playbackHelper = new AudioFocusHelper();

    /**
     * Runs on the Timer's own thread, sending message 201 with duration and position once a
     * second, only while playing.
     */
    TimerTask progressTask = new TimerTask() {
        @Override
        public void run() {
            if(APUtil.mediaPlayer!=null&&APUtil.mediaPlayer.isPlaying()){
                Message message = Message.obtain();
                // playback progress
                message.what = 201;
                message.arg1 = APUtil.mediaPlayer.getDuration();
                message.arg2 = APUtil.mediaPlayer.getCurrentPosition();
                try {
                    if(clientMessenger!=null)
                        clientMessenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
