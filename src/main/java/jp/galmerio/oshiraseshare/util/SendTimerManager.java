/*
 * Works out how long to wait before the next send so that sends are spaced apart. One shared
 * instance keeps the last scheduled send time in mLastTime. Each getNextTime call both returns a
 * delay and moves that time forward, so every call books a slot.
 */
package jp.galmerio.oshiraseshare.util;

import java.util.Date;

public class SendTimerManager {
    private static SendTimerManager singleton;

    // 連続した送信間隔(msec) default = 10sec
    private final int DEF_SEND_COMMAND_INTERVAL = 10000;

    // 送信時に最低限必要な待ち時間 (msec) default = 10sec
    private final int DEF_SEND_WAIT_TIME = 10000;

    private int mSendInterval = DEF_SEND_COMMAND_INTERVAL;

    private int mSendWaitTime = DEF_SEND_WAIT_TIME;

    private Date mLastTime = null;

    // プライベートコンストラクタ
    private SendTimerManager() {
    }

    // 本クラスのインスタンスを取得する
    // リファクタリング時にはSingletonパターンはやめるべきでは
    /**
     * @return シングルトンな送信タイマーマネージャー
     */
    public static SendTimerManager getInstance() {

        // The instance is created on the first call, and all later callers share it and its
        // mLastTime.
        if (singleton == null) {
            singleton = new SendTimerManager();
        }
        return singleton;
    }

    /**
     * 次にタイマを仕掛ける時間(msec)を取得する 現在時刻に対して適用する
     * 
     * @return 次にタイマを仕掛ける時間(msec)
     */
    public int getNextTime() {
        return getNextTime(new Date());
    }

    /**
     * 次にタイマを仕掛ける時間(msec)を取得する
     * 
     * @param baseTime
     *            比較対象の基準時刻
     * @return 次にタイマを仕掛ける時間(msec)
     */
    public int getNextTime(Date baseTime) {
        int ret = 0;
        long tmpLastTime = 0;
        if (mLastTime == null) {
            tmpLastTime = 0;
        } else {
            tmpLastTime = mLastTime.getTime();
        }

        // The earliest a send can happen is baseTime plus mSendWaitTime. That time is compared
        // with the last booked slot plus mSendInterval.
        long cmpBaseTime = baseTime.getTime();
        cmpBaseTime += mSendWaitTime;

        // 以前の送信から時間がたっていない場合、間隔分遅らせる
        if ((tmpLastTime != 0) && (tmpLastTime + mSendInterval) > cmpBaseTime) {
            // Example with both values at 10000: the first call at time t returns 10000 and books
            // t+10000. A second call at t+3000 gets cmpBaseTime t+13000 and addtime
            // 10000-3000=7000. It returns 17000 and books t+20000, which keeps the two sends 10 s
            // apart.
            int addtime = mSendInterval - (int) (cmpBaseTime - tmpLastTime);
            ret = addtime + mSendWaitTime;

            mLastTime = new Date(cmpBaseTime + addtime);
        } else {
            ret = mSendWaitTime;
            mLastTime = new Date(cmpBaseTime);

        }
        return ret;
    }
}
