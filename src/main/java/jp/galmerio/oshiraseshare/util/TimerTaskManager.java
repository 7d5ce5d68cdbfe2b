package jp.galmerio.oshiraseshare.util;

import android.os.Handler;

/**
 * 一度だけ動作するタイマーの管理クラス<br>
 * リスナーは生成したスレッド(サービス)のLooper上で呼び出される。
 */
public class TimerTaskManager {

    /**
     * タイマー満了時に呼び出されるリスナー
     */
    public interface TimerTaskListener {
        void run();
    }

    /** 生成したスレッドのHandler */
    private final Handler mHandler = new Handler();

    /** タイマー満了時のリスナー */
    private final TimerTaskListener mListener;

    /** Handlerに登録する処理 */
    private final Runnable mTask = new Runnable() {
        public void run() {
            mListener.run();
        }
    };

    /**
     * コンストラクタ
     * @param listener タイマー満了時のリスナー
     */
    public TimerTaskManager(TimerTaskListener listener) {
        mListener = listener;
    }

    /**
     * タイマーを開始する
     * @param msec 遅延時間(msec)
     */
    public void startTimer(int msec) {
        mHandler.postDelayed(mTask, msec);
    }

    /**
     * 未実行のタイマーを取り消す (実行後に呼んでも何もしない)
     */
    public void killTimer() {
        mHandler.removeCallbacks(mTask);
    }
}
