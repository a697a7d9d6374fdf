/*
 * Runs a framed message protocol over a LinkDeviceManager link. Each message is an 8-byte header,
 * a big-endian type and a payload length, followed by the payload bytes. Outgoing calls build
 * protobuf messages and pass them through the synchronized sendMessage, which writes the header
 * and then the body. startCommnication spawns a reader thread that sends an authentication request
 * first, then loops reading frames and passes each one to ICarLinkProtocolRecv through
 * processProtocol. A failed write interrupts the reader. When the reader leaves its loop, or fails
 * to authenticate, it calls releaseAOA and sends the stop broadcast.
 */
package com.syvilor.carlink;

import android.content.Context;
import android.util.Log;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.syvilor.carlink.protobuf.CarLinkAuthenRequestProto;
import com.syvilor.carlink.protobuf.CarLinkKeyEventproto;
import com.syvilor.carlink.protobuf.CarLinkRequestStateProto;
import com.syvilor.carlink.protobuf.CarLinkSetParamProto;
import com.syvilor.carlink.protobuf.CarLinkTouchEventproto;

import java.io.IOException;

public class CarLinkCommnication
{
	private final static String TAG = "CarLinkCommnication";
	private Context mContext;
	private LinkDeviceManager mLinkDeviceManager;
	private ICarLinkProtocolRecv mProtocolRecv;
	private Thread mReaderThread;
    /**
     * 8*1024*1024 = 8,388,608 bytes; video payloads are stored back to back in mVideoBuffer, so
     * earlier frames stay in place while later ones arrive.
     */
    private int VIDEO_BUFFER_SIZE = (8*1024*1024);
    /**
     * Reused by each send; the lock on sendMessage keeps two senders from overwriting it in the
     * middle of a write.
     */
    private byte[] mMessageHead = new byte[8];
    private byte[] mVideoBuffer = null;
    /**
     * Next write offset into mVideoBuffer; set to 0 when the reader starts and whenever the next
     * payload would not fit.
     */
    private int mVideoBufferPos = 0;

	CarLinkCommnication(Context context,
						LinkDeviceManager linkdevice, ICarLinkProtocolRecv recv)
	{
		mContext = context;
		mLinkDeviceManager= linkdevice;
		mProtocolRecv = recv;

        mVideoBuffer = new byte[VIDEO_BUFFER_SIZE];
	}

    /**
     * A null builder sends a header with zero length and no body.
     */
    boolean sendMessage(int msg_type, GeneratedMessage.Builder builder)
    {
        byte[] datas = null;
        if (null != builder) {
            datas = builder.build().toByteArray();
        }
        return sendMessage(msg_type, datas, null == datas ? 0 : datas.length);
    }

    void requestState(int type)
    {
        CarLinkRequestStateProto.CarLinkRequestState.Builder builder = CarLinkRequestStateProto.CarLinkRequestState.newBuilder();
        builder.setType(type);
        sendMessage(CarLinkMsgType.MSG_REQEUST_STATE, builder);
    }

    void sendTouchEvent(int state, int x, int y)
    {
        CarLinkTouchEventproto.CarLinkTouchEvent.Builder builder = CarLinkTouchEventproto.CarLinkTouchEvent.newBuilder();
        builder.setState(state);
        builder.setX(x);
        builder.setY(y);
        sendMessage(CarLinkMsgType.MSG_TOUCHEVENT, builder);
    }

    void sendKeyEvent(int keycode, int keystate)
    {
        CarLinkKeyEventproto.CarLinkKeyEvent.Builder builder = CarLinkKeyEventproto.CarLinkKeyEvent.newBuilder();
        builder.setKeycode(keycode);
        builder.setKeystate(keystate);
        sendMessage(CarLinkMsgType.MSG_KEYEVENT, builder);
    }

    void sendSetParam(int paramid, String strParam, int intParam)
    {
        CarLinkSetParamProto.CarLinkSetParam.Builder builder = CarLinkSetParamProto.CarLinkSetParam.newBuilder();
        builder.setParamid(paramid);
        builder.setStringparam(strParam);
        builder.setIntparam(intParam);
        sendMessage(CarLinkMsgType.MSG_SETPARAM_TO_DEVICE, builder);
    }

	/**
	 * Header example: msg_type 0x0301 with len 10 is written as 00 00 03 01 00 00 00 0A. The
	 * method is synchronized so that a header and its body never interleave with another thread's
	 * frame.
	 */
	synchronized boolean sendMessage(int msg_type, byte[] datas, int len)
	{
        mMessageHead[0] = (byte) ((msg_type >> 24) & 0xff);
        mMessageHead[1] = (byte) ((msg_type >> 16) & 0xff);
        mMessageHead[2] = (byte) ((msg_type >> 8) & 0xff);
        mMessageHead[3] = (byte) (msg_type & 0xff);

        // When datas is null the length field is 0 whatever len says.
        if (null == datas) {
            mMessageHead[4] = 0;
            mMessageHead[5] = 0;
            mMessageHead[6] = 0;
            mMessageHead[7] = 0;
        } else {
            mMessageHead[4] = (byte) ((len >> 24) & 0xff);
            mMessageHead[5] = (byte) ((len >> 16) & 0xff);
            mMessageHead[6] = (byte) ((len >> 8) & 0xff);
            mMessageHead[7] = (byte) (len & 0xff);
        }

        int writed = mLinkDeviceManager.writeDatas(mMessageHead, mMessageHead.length, 0);
        if (writed != mMessageHead.length)
        {
            Log.w(TAG, "write message head failed, msg type:" + Integer.toHexString(msg_type) + " writed:" + writed);
            // Interrupting the reader ends the session: its loop checks the flag before each
            // header read, then releases the link and broadcasts the stop action.
            if (mReaderThread != null)
                mReaderThread.interrupt();
            return false;
        }

        if (null != datas) {
            writed = mLinkDeviceManager.writeDatas(datas, len, 0);
            if (writed != len) {
                Log.w(TAG, "write datas failed, msg type:" + Integer.toHexString(msg_type) + " writed:" + writed + " len:" + datas.length);
                if (mReaderThread != null)
                    mReaderThread.interrupt();
                return false;
            }
        }

		return true;
	}

	boolean startCommnication()
	{
		synchronized (this) {
		    // Returns false if a reader is still alive; both this method and stopCommnication lock
		    // on this object, so they do not race on mReaderThread.
		    if (mReaderThread != null && mReaderThread.isAlive())
		        return false;

            mReaderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int recvLen;
                    int msgType = 0x0;

                    CarLinkBroadcast.sendOrderedBroadcast(mContext, CarLinkBroadcast.ACTION_CARLINK_STARTCOMMNICATION);
                    //request auth
                    CarLinkAuthenRequestProto.CarLinkAuthenRequest.Builder builder = CarLinkAuthenRequestProto.CarLinkAuthenRequest.newBuilder();
                    builder.setVersion(CarLinkMsgType.VERSION);
                    builder.setCode("msncarlinkbox");
                    // The auth request is the first frame sent. If it fails, the thread tears down
                    // the link and returns without entering the read loop.
                    if (!sendMessage(CarLinkMsgType.MSG_AUTHENREQUEST, builder))
                    {
                        Log.w(TAG, "CarLinkAuthenRequest write datas failed!");
                        mLinkDeviceManager.releaseAOA();
                        CarLinkBroadcast.sendOrderedBroadcast(mContext, CarLinkBroadcast.ACTION_CARLINK_STOPCOMMNICATION);
                        return;
                    }

                    byte[] msgHead = new byte[8];
                    // 1,048,576 bytes. This size caps every payload, video included, because the
                    // length check runs before the split by type.
                    byte[] msgBuffer = new byte[1024*1024];
                    mVideoBufferPos = 0;

                    while (!Thread.interrupted())
                    {
                        // Fewer than 8 bytes from recvDatas is logged as a timeout and ends the
                        // session.
                        recvLen = mLinkDeviceManager.recvDatas(msgHead, 8, 0);
                        if (recvLen!=8)
                        {
                            Log.e(TAG, "read link protocol timeout");
                            break;
                        }

                        // Big-endian decode with 0xff masks to stop sign extension; the bytes 00
                        // 00 01 01 give 0x0101, MSG_VIDEO_DATAS.
                        msgType = ((msgHead[0]&0xff) << 24) | ((msgHead[1]&0xff) << 16) |
                                  ((msgHead[2]&0xff) << 8) | (msgHead[3]&0xff);
                        // A length with its top bit set decodes as negative and is handled like an
                        // empty frame by the check below.
                        int msgLen = ((msgHead[4]&0xff) << 24) | ((msgHead[5]&0xff) << 16) |
                                     ((msgHead[6]&0xff) << 8) | (msgHead[7]&0xff);

                        if (msgLen <= 0)
                        {
                            // Empty frames reach the receiver with a null buffer, and no body is
                            // read.
                            processProtocol(msgType, null, 0, 0);
                            continue;
                        }
                        else if (msgLen > msgBuffer.length)
                        {
                            Log.e(TAG, "recv protocol len error");
                            break;
                        }

                        if (CarLinkMsgType.MSG_VIDEO_DATAS == msgType) {
                            // Example: with pos 8,000,000 and msgLen 500,000 the end would be
                            // 8,500,000 > 8,388,608, so pos goes back to 0 and the frame
                            // overwrites the oldest data.
                            if (mVideoBufferPos + msgLen > VIDEO_BUFFER_SIZE) {
                                mVideoBufferPos = 0;
                                Log.v(TAG,"reset video recv buffer");
                            }

                            recvLen = mLinkDeviceManager.recvDatas(mVideoBuffer, mVideoBufferPos, msgLen, 0);
                            if (recvLen == msgLen) {
                                // The receiver gets an offset into the shared buffer. pos advances
                                // only after it returns, so the next frame lands after this one.
                                processProtocol(msgType, mVideoBuffer, mVideoBufferPos, msgLen);
                                mVideoBufferPos += msgLen;
                            } else {
                                mLinkDeviceManager.releaseAOA();
                                Log.e(TAG, "read link protocol size error");
                                break;
                            }
                        } else {
                            recvLen = mLinkDeviceManager.recvDatas(msgBuffer, msgLen, 0);
                            if (recvLen == msgLen) {
                            	processProtocol(msgType, msgBuffer, 0, msgLen);
                            } else {
                                Log.e(TAG, "read link protocol size error");
                                break;
                            }
                        }
                    }

                    // Reached on interrupt, a short read or an oversized length.
                    mLinkDeviceManager.releaseAOA();
                    CarLinkBroadcast.sendOrderedBroadcast(mContext, CarLinkBroadcast.ACTION_CARLINK_STOPCOMMNICATION);
                    Log.w(TAG, "usb commnication thread exit!");
                }
            });
            mReaderThread.start();
        	return true;
        }
	}

    void stopCommnication()
    {
        synchronized (this) {
            if (mReaderThread != null && mReaderThread.isAlive()) {
                mReaderThread.interrupt();
                try {
                    mLinkDeviceManager.releaseAOA();
                    // Waits at most 300 ms, and clears mReaderThread whether or not the thread has
                    // ended.
                    mReaderThread.join(300);
                }catch (InterruptedException e) {e.printStackTrace();}
                mReaderThread = null;
            }
        }
    }

	void processProtocol(int msgtype, byte[] buffer, int offset, int len)
	{
		// Parse and I/O errors from the receiver are logged and swallowed, so one bad message does
		// not end the reader loop.
		try {
			if (mProtocolRecv != null)
				mProtocolRecv.onRecvProtocol(msgtype, buffer, offset, len);
		} catch (InvalidProtocolBufferException e) {e.printStackTrace();
		} catch (IOException e) {e.printStackTrace();}
	}
}
