package jp.galmerio.oshiraseshare.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import jp.galmerio.oshiraseshare.InfoShareService;
import jp.galmerio.oshiraseshare.util.LogManager;

/**
 * SPP(Serial Port Profile)によるBluetooth接続を管理する。<br>
 * 待ち受け(サーバー)と接続(クライアント)の両方を行い、状態と受信データをHandlerへ通知する。
 */
public class SPPConnectManager {

    /** SPPのUUID */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** SDPレコード名 */
    private static final String SERVICE_NAME = "InfoShareSPP";

    /** 状態：なし */
    public static final int STATE_NONE = 0;
    /** 状態：待ち受け中 */
    public static final int STATE_LISTEN = 1;
    /** 状態：接続中 */
    public static final int STATE_CONNECTING = 2;
    /** 状態：接続済み */
    public static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param handler 状態を通知するHandler
     */
    public SPPConnectManager(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
    }

    /**
     * 状態を設定し、Handlerへ通知する
     */
    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(InfoShareService.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * @return 現在の状態 (0:なし 1:待ち受け中 2:接続中 3:接続済み)
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * 接続を切断し、SPPの待ち受けを開始する
     */
    public synchronized void start() {
        cancelConnectThread();
        cancelConnectedThread();
        if (mAcceptThread == null) {
            try {
                mAcceptThread = new AcceptThread(mAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID));
                mAcceptThread.start();
            } catch (IOException e) {
                LogManager.errorLog("SPPConnectManager listen failed", e);
            }
        }
        setState(STATE_LISTEN);
    }

    /**
     * 指定された端末へ接続する
     * @param device 接続先端末
     */
    public synchronized void connect(BluetoothDevice device) {
        cancelConnectThread();
        cancelConnectedThread();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * 接続が確立した
     * @param socket 接続済みソケット
     * @param device 接続先端末
     * @param server 待ち受けで接続された場合true
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, boolean server) {
        cancelConnectThread();
        cancelConnectedThread();
        cancelAcceptThread();

        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        Message msg = mHandler.obtainMessage(server ? InfoShareService.MESSAGE_SERVER_CONNECT
                : InfoShareService.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(InfoShareService.DEVICE_NAME, device.getName());
        bundle.putString(InfoShareService.DEVICE_ADR, device.getAddress());
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        setState(STATE_CONNECTED);
    }

    /**
     * すべてのソケットを閉じ、すべてのスレッドを終了する
     */
    public synchronized void stop() {
        cancelConnectThread();
        cancelConnectedThread();
        cancelAcceptThread();
        setState(STATE_NONE);
    }

    /**
     * 接続中の端末へ送信する (未接続の場合は何もしない)
     * @param out 送信データ
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    private void cancelAcceptThread() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    private void cancelConnectThread() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    private void cancelConnectedThread() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * 接続失敗を通知し、待ち受けに戻る
     */
    private synchronized void connectionFailed(ConnectThread thread) {
        if (mConnectThread != thread) return;
        mConnectThread = null;
        mHandler.obtainMessage(InfoShareService.MESSAGE_FAILED).sendToTarget();
        start();
    }

    /**
     * 切断を通知し、待ち受けに戻る
     */
    private synchronized void connectionLost(ConnectedThread thread) {
        if (mConnectedThread != thread) return;
        mConnectedThread = null;
        mHandler.obtainMessage(InfoShareService.MESSAGE_LOST).sendToTarget();
        start();
    }

    /**
     * 閉じる (例外は無視)
     */
    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            LogManager.errorLog("SPPConnectManager close failed", e);
        }
    }

    /**
     * 接続を待ち受けるスレッド
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        AcceptThread(BluetoothServerSocket serverSocket) {
            super("SPPAcceptThread");
            mmServerSocket = serverSocket;
        }

        public void run() {
            BluetoothSocket socket;
            try {
                socket = mmServerSocket.accept();
            } catch (IOException e) {
                // 待ち受け終了
                return;
            }
            synchronized (SPPConnectManager.this) {
                if (mAcceptThread == this) {
                    mAcceptThread = null;
                    close(mmServerSocket);
                    connected(socket, socket.getRemoteDevice(), true);
                } else {
                    close(socket);
                }
            }
        }

        void cancel() {
            close(mmServerSocket);
            interrupt();
        }
    }

    /**
     * 端末へ接続するスレッド
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            super("SPPConnectThread");
            mmDevice = device;
        }

        public void run() {
            mAdapter.cancelDiscovery();
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                LogManager.errorLog("SPPConnectManager connect failed", e);
                if (mmSocket != null) {
                    close(mmSocket);
                }
                connectionFailed(this);
                return;
            }
            synchronized (SPPConnectManager.this) {
                if (mConnectThread == this) {
                    mConnectThread = null;
                    connected(mmSocket, mmDevice, false);
                } else {
                    close(mmSocket);
                }
            }
        }

        void cancel() {
            if (mmSocket != null) {
                close(mmSocket);
            }
            interrupt();
        }
    }

    /**
     * 接続中の送受信を行うスレッド
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;

        ConnectedThread(BluetoothSocket socket) {
            super("SPPConnectedThread");
            mmSocket = socket;
        }

        public void run() {
            byte[] buffer = new byte[1024];
            try {
                InputStream in = mmSocket.getInputStream();
                while (true) {
                    int bytes = in.read(buffer);
                    if (bytes < 0) {
                        break;
                    }
                    mHandler.obtainMessage(InfoShareService.MESSAGE_READ, bytes, -1, buffer.clone()).sendToTarget();
                }
            } catch (IOException e) {
                LogManager.errorLog("SPPConnectManager read failed", e);
            }
            close(mmSocket);
            connectionLost(this);
        }

        void write(byte[] buffer) {
            try {
                mmSocket.getOutputStream().write(buffer);
                mHandler.obtainMessage(InfoShareService.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                LogManager.errorLog("SPPConnectManager write failed", e);
            }
        }

        void cancel() {
            close(mmSocket);
            interrupt();
        }
    }
}
