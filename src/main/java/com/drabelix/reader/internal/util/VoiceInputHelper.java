/*
 * Wraps a speech recognizer and its recognizer dialog that share one init listener. The listener
 * records whether initialization succeeded. showDialog refuses to open, and shows a toast, until a
 * successful init callback has arrived. When it does open, it first resets and reapplies all
 * recognizer parameters through configure, then attaches the caller's result listener. release
 * cancels and destroys the recognizer.
 */
package com.drabelix.reader.internal.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

/**
 * 语音辅助类
 */
public class VoiceInputHelper {

    private Context context;
    //语音识别对象
    private SpeechRecognizer recognizer;
    //识别结果对话框
    private RecognizerDialog dialog;

    /**
     * Starts false and changes only when the init listener runs, so showDialog fails until an init
     * callback reports success.
     */
    private boolean initialized;
    //初始监听器
    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d("SpeechHelper", "SpeechRecognizer init() code = " + code);
            // The recognizer and the dialog report through this same listener, so whichever
            // callback comes last decides the flag.
            if (code != ErrorCode.SUCCESS) {
                initialized = false;
            } else {
                initialized = true;
            }
        }
    };

    public VoiceInputHelper(Context context) {
        this.context = context;
        //使用SpeechRecognizer对象，可根据回调消息自定义界面；
        recognizer = SpeechRecognizer.createRecognizer(context, initListener);
        //使用UI听写界面
        dialog =new RecognizerDialog(context,initListener);
    }

    public void showDialog(RecognizerDialogListener listener){
        //服务初始化失败时提示
        if(!initialized){
            APUtil.toast(context, "\u8bed\u97f3\u670d\u52a1\u521d\u59cb\u5316\u5931\u8d25", Toast.LENGTH_SHORT);
            return;
        }

        // Parameters are reapplied on every show, so the dialog always starts from the settings in
        // configure.
        configure();
        dialog.setListener(listener);
        dialog.show();
    }

    /**
     * 释放资源
     */
    public void release(){
        // The recognizer is cancelled before it is destroyed, which stops any running session
        // first.
        recognizer.cancel();
        recognizer.destroy();
    }

    /**
     * 设置参数
     */
    public void configure() {
        // 清空参数
        recognizer.setParameter(SpeechConstant.PARAMS, null);
        // 设置识别引擎
        recognizer.setParameter(SpeechConstant.ENGINE_TYPE, "cloud");
        // 设置返回结果格式
        recognizer.setParameter(SpeechConstant.RESULT_TYPE, "json");
        // 设置语言
        recognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
        // 设置语言区域
        recognizer.setParameter(SpeechConstant.ACCENT, "mandarin");
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        recognizer.setParameter(SpeechConstant.VAD_BOS, "4000");
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        recognizer.setParameter(SpeechConstant.VAD_EOS, "1000");
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        recognizer.setParameter(SpeechConstant.ASR_PTT, "1");
        // 设置音频保存路径
        recognizer.setParameter(SpeechConstant.ASR_AUDIO_PATH, Environment.getExternalStorageDirectory() + "/iflytek/wavaudio.pcm");
        // 关闭动态修正
        recognizer.setParameter(SpeechConstant.ASR_DWA, "0");
    }
}
