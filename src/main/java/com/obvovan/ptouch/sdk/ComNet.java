/*
 * Runs a print job against a network printer over a raw TCP socket on a background thread, and
 * reads printer state through DeviceFinder MIB lookups. startCommunication launches
 * CommunicationThread, which resets the shared job state and calls printStart. printStart chains
 * startConnection, setStream, an optional address check and status read, data creation and
 * sendDataToPrinter, then calls closeConnection whether or not the connection was opened. Between
 * copies, readPrinterStatus runs a ReadThread that polls MIB values and sets mError, which the
 * send loop and waitForPaper then inspect. Progress is reported through start/end pairs of
 * sendMessage calls, and mError carries the outcome from one step to the next.
 */
package com.obvovan.ptouch.sdk;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Msg;

import jp.co.brother.adev.devicefinder.lib.DevSet;
import jp.co.brother.adev.devicefinder.lib.DeviceFinder;

public class ComNet extends Communication {

    /**
     * ReadThread compares each MIB reply against these strings; a reply equal to "1" ends polling
     * with the matching error code.
     */
    private static final String PRINTER_READY = "1";

    private static final String COVER_OPEN = "1";

    private static final String PAPER_EMPTY = "1";

    /**
     * Host for the socket and for every MIB query; when only a MAC is given, ipAddressSearchMac
     * fills it in from discovery.
     */
    private String ipAddr;

    /**
     * Upper-cased in CommunicationThread before use; checkAddress compares it ignoring case.
     */
    private String macAddr;

    /**
     * Reset to null at the start of each connection, so cancel does nothing until a new socket
     * exists.
     */
    private Socket mSocket = null;

    /**
     * Created fresh for each readPrinterStatus call and set back to null once it has finished.
     */
    ReadThread mReadStatus;

    /**
     * Read by ReadThread only at the top of each poll pass; readPrinterStatus sets it when its
     * time runs out.
     */
    private boolean mThreadClose;

    /*
     * (非 Javadoc)
     * @see com.obvovan.ptouch.sdk.Communication#startCommunication()
     */
    @Override
    public void startCommunication() {
        mPrinterParam = new Parameter();
        // The job runs on its own thread so this call returns at once; completion shows through
        // mIsThreadEnd and the sent messages.
        CommunicationThread communication = new CommunicationThread();
        communication.start();
    }

    /**
     * If both addresses are empty this fails with ERROR_NO_ADDRESS; on any failure it returns
     * false without sending MESSAGE_END_CONNECTED.
     */
    public boolean startConnection() {
        boolean bRet = false;
        mSocket = null;
        mInStream = null;
        mOutStream = null;
        sendMessage(Msg.MESSAGE_START_CONNECT);
        try {
            if (ipAddr.equals("") && macAddr.equals("")) {
                mError = ErrorCode.ERROR_NO_ADDRESS;
                return bRet;
            }
            // With only a MAC, discovery replaces ipAddr; with both set, the IP is used directly
            // and the MAC is verified later in checkAddress.
            if (ipAddr.equals("")==true && macAddr.equals("")==false) {
                if (ipAddressSearchMac()==false) {
                    mError = ErrorCode.ERROR_CONNECT_SOCKET_FAILED;
                    return bRet;
                }
            }
            InetAddress host = InetAddress.getByName(ipAddr);
            // The constructor blocks until connected or throws, so mSocket is only assigned, and
            // cancel can only close it, after the connection is made.
            mSocket = new Socket(host, 9100);
            bRet = mSocket.isConnected();
        } catch (IOException ioe) {
            mError = ErrorCode.ERROR_CONNECT_SOCKET_FAILED;
            Log.e("Brother Print SDK", "IOException is catched in connect method.");
            Log.e("Brother Print SDK", ioe.getMessage());
            return bRet;
        }
        sendMessage(Msg.MESSAGE_END_CONNECTED);

        return bRet;
    }

    /**
     * Fetches the output stream before the input stream; the first failure stops the method with
     * its own error code, so a failed output stream leaves mInStream null.
     */
    public boolean setStream() {
        boolean bRet = true;
        wait(500);
        sendMessage(Msg.MESSAGE_START_GET_OUTPUT_STREAM);
        try {
            mOutStream = mSocket.getOutputStream();
        } catch (IOException ioe) {
            mError = ErrorCode.ERROR_GET_OUTPUT_STREAM_FAILED;
            Log.e("Brother Print SDK", "IOException is catched in getOutputStream method method.");
            bRet = false;
            return bRet;
        }
        sendMessage(Msg.MESSAGE_END_GET_OUTPUT_STREAM);

        sendMessage(Msg.MESSAGE_START_GET_INPUT_STREAM);
        try {
            mInStream = mSocket.getInputStream();
        } catch (IOException ioe) {
            mError = ErrorCode.ERROR_GET_INPUT_STREAM_FAILED;
            Log.e("Brother Print SDK", "IOException is catched in getInputStream method method.");
            bRet = false;
            return bRet;
        }
        sendMessage(Msg.MESSAGE_END_GET_INPUT_STREAM);

        return bRet;
    }

    /**
     * Closes input, output and socket in that order, skipping any that are null, which lets
     * printStart call this even after a failed connect; an exception skips the remaining closes
     * and both end messages.
     */
    public boolean closeConnection() {
        boolean bRet = true;

        sendMessage(Msg.MESSAGE_START_SOCKET_CLOSE);
        try {
            if (mInStream != null) {
                mInStream.close();
            }
            if (mOutStream != null) {
                mOutStream.close();
            }
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException ioe) {
            mError = ErrorCode.ERROR_CLOSE_SOCKET_FAILED;
            Log.e("Brother Print SDK", "IOException is catched in close method.");
            bRet = false;
            return bRet;
        }
        sendMessage(Msg.MESSAGE_END_SOCKET_CLOSE);
        sendMessage(Msg.MESSAGE_END_COMMUNICATION);

        return bRet;
    }

    @Override
    public void cancel() {
        // The field is copied to a local so it cannot change to null between the check and close;
        // closing the socket makes blocked stream calls on the job thread fail.
        Socket socket = mSocket;
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ioe) {
            Log.e("Brother Print SDK", "IOException is catched in cancel method.");
        }

    }

    /*
     * (非 Javadoc)
     * @see com.obvovan.ptouch.sdk.Communication#statusRequest()
     */
    @Override
    public void statusRequest() {
        sendMessage(Msg.MESSAGE_START_SEND_STATUS_REQUEST);

        try {
            DeviceFinder mDeviceFinder = new DeviceFinder();
            // The reply loses its first two characters and all colons, then each hex pair becomes
            // one byte; e.g. a remainder of "1A:2B" gives "1A2B" and the bytes 0x1A, 0x2B. Any
            // exception leaves mStatusData32 unchanged, which is all zeros from the job reset, and
            // the end message is still sent.
            String data = mDeviceFinder.getMibValue(ipAddr, "1.3.6.1.4.1.2435.3.3.9.1.6.1.0");
            data = data.substring(2).replace(":", "");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (int i = 0; i < data.length(); i += 2) {
                int b = Integer.parseInt(data.substring(i, i + 2), 16);
                baos.write(b);
            }
            mStatusData32 = baos.toByteArray();

        } catch (Exception e) {
            Log.e("Brother Print SDK", "Exception is catched in getMibValue method.");
        }
        sendMessage(Msg.MESSAGE_END_SEND_STATUS_REQUEST);
    }

    @Override
    public boolean readPrinterStatus(int time) {
        boolean bRet = false;

        mThreadClose = false;
        mReadStatus = new ReadThread();
        mReadStatus.start();
        // Checks once per second for up to time/1000 whole seconds; e.g. 3000 gives three checks,
        // and anything under 1000 gives none, so the result is false. It returns true only if
        // ReadThread finished in that window, leaving its verdict in mError.
        for (int i = 0; i < (time / 1000); i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            if (!mReadStatus.isAlive()) {
                bRet = true;
                break;
            }
        }

        // ReadThread sees the flag only between polls, so this waits for it to exit before the
        // next call can start another.
        mThreadClose = true;
        while (mReadStatus.isAlive()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        mReadStatus = null;
        return bRet;
    }

    @Override
    public void waitForPaper() {
        boolean bRet = false;
        int sec = 0;
        int msec = 3000;

        // Up to 60 rounds of a three-second read, announcing paper empty each round, until a read
        // ends with ERROR_NONE. If the last read timed out, the error becomes a communication
        // error; if it ended with another code, that code stays.
        while (sec < 60) {
            sendMessage(Msg.MESSAGE_PAPER_EMPTY);
            bRet = readPrinterStatus(msec);
            if (bRet && mError == ErrorCode.ERROR_NONE) {
                break;
            }
            sec++;
        }
        if (bRet == false) {
            mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
        }
    }

    /*
     * (非 Javadoc)
     * @see com.obvovan.ptouch.sdk.Communication#sendDataToPrinter()
     */
    @Override
    public void sendDataToPrinter() {
        // mDataType picks the source: 0 and 4 flush the model's prepared data, 1 builds data from
        // mFilePath, and 3 wraps mByteCommand. Type 3 leaves before the copy count changes, and
        // types 1 and 2 leave after one pass with no status check.
        int copy = mPrinterParam.getNumberOfCopies();

        do {
            if (mDataType == 0) {
                sendMessage(Msg.MESSAGE_START_SEND_DATA);
                mpModel.getPrintData().flushBuffer(mOutStream, mpModel.getWriteSize());
                sendMessage(Msg.MESSAGE_END_SEND_DATA);
            } else if (mDataType == 1) {
                sendMessage(Msg.MESSAGE_START_CREATE_DATA);
                com.obvovan.ptouch.sdk.PrintData prn = new com.obvovan.ptouch.sdk.PrintData();
                prn.createPrnData(mFilePath);
                sendMessage(Msg.MESSAGE_END_CREATE_DATA);

                sendMessage(Msg.MESSAGE_START_SEND_DATA);
                prn.flushBuffer(mOutStream, prn.buffer.length);
                sendMessage(Msg.MESSAGE_END_SEND_DATA);
            } else if (mDataType == 3) {
                sendMessage(Msg.MESSAGE_START_CREATE_DATA);
                com.obvovan.ptouch.sdk.PrintData prn = new com.obvovan.ptouch.sdk.PrintData(
                        mByteCommand);
                sendMessage(Msg.MESSAGE_END_CREATE_DATA);

                sendMessage(Msg.MESSAGE_START_SEND_DATA);
                prn.flushBuffer(mOutStream, prn.buffer.length);
                sendMessage(Msg.MESSAGE_END_SEND_DATA);
            } else if (mDataType == 4) {
                sendMessage(Msg.MESSAGE_START_SEND_DATA);
                mpModel.getPrintData().flushBuffer(mOutStream, mpModel.getWriteSize());
                sendMessage(Msg.MESSAGE_END_SEND_DATA);
            }

            if (mDataType == 3) {
                break;
            }

            copy--;

            if (mDataType == 2 || mDataType == 1) {
                break;
            }

            // The status wait lasts up to 180000 ms. If paper ran out and waitForPaper recovers,
            // copy++ resends the copy just counted; e.g. with 2 copies, copy is 1 after the first
            // pass, goes back to 2, and two more passes follow.
            if (statusRequestCheck()) {
                if (!readPrinterStatus(180000)) {
                    mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
                    break;
                }
                if (mError == ErrorCode.ERROR_PAPER_EMPTY) {
                    waitForPaper();
                    if (mError == ErrorCode.ERROR_NONE) {
                        copy++;
                    }
                }
                if (mError != ErrorCode.ERROR_NONE) {
                    break;
                }
            }

		} while (copy > 0);

		// The final message depends only on mError, so a break from any step above reports an
		// error.
		if (mError == ErrorCode.ERROR_NONE) {
            sendMessage(Msg.MESSAGE_PRINT_COMPLETE);
        } else {
            sendMessage(Msg.MESSAGE_PRINT_ERROR);
        }
        // GC強制起動
        System.gc();
    }

    /**
     * Returns false only when the connection or streams fail, the address check fails, or the
     * status reports ERROR_NOT_SAME_MODEL; other errors return true with mError set.
     */
    public boolean printStart() {
        boolean bRet = true;

        if (startConnection() && setStream()) {
            if (statusRequestCheck()) {
                if (!checkAddress()) {
                    closeConnection();
                    return false;
                }

                statusRequest();
                // statusRequest fills mStatusData32 for mpStatus to parse. On an OK reply the
                // battery level is read over the open streams, and data is sent unless only status
                // was requested.
                mpStatus.setStatusData(mStatusData32);
                if (mpStatus.checkStatus() == Status.ProcessStatus.PROCESS_REPLY_OK) {
                    mBattery = mpStatus.getBatteryLevel(mInStream, mOutStream);
                    if (!mIsGetStatus && creatData()) {
                        sendDataToPrinter();
                    }
                } else {
                    // On a bad status the battery is still read, except on a model mismatch, which
                    // also makes the result false.
                    mError = mpStatus.getError();
                    if (mError != ErrorCode.ERROR_NOT_SAME_MODEL) {
                        mBattery = mpStatus.getBatteryLevel(mInStream, mOutStream);
                    } else {
                        bRet = false;
                    }
                }
            } else {
                if (!mIsGetStatus && creatData()) {
                    sendDataToPrinter();
                }
            }
        } else {
            bRet = false;
        }
        closeConnection();

        return bRet;
    }
    /**
     * Runs only when both addresses are given, comparing the MIB reply to macAddr ignoring case. A
     * lookup exception is logged and returns true, so only a reply that differs from macAddr
     * blocks printing.
     */
    private boolean checkAddress() {
        boolean bRet = true;
        try {
            if (!ipAddr.equals("")&&!macAddr.equals("")) {
                DeviceFinder mDeviceFinder = new DeviceFinder();
                String macaddr = mDeviceFinder.getMibValue(ipAddr, "1.3.6.1.2.1.2.2.1.6.1");
                if (!macaddr.equalsIgnoreCase(macAddr)) {
                    mError = ErrorCode.ERROR_NOT_MATCH_ADDRESS;
                    bRet = false;
                }
            }
        } catch (Exception e) {
            Log.e("Brother Print SDK", "Exception is catched in checkIpAddress method.");
        }
        return bRet;
    }
    /**
     * Uses the first discovered device; an empty list or an empty IP returns false. A found IP is
     * also written to mPrinterParam, which CommunicationThread later restores.
     */
    private boolean ipAddressSearchMac() {
        boolean bRet = false;
        DeviceFinder mDeviceFinder = new DeviceFinder();
        Vector<DevSet> devices = mDeviceFinder.discoverDeviceMacAddress(macAddr);
        if (devices.size() > 0) {
            DevSet dev = devices.get(0);
            ipAddr = dev.getIp();
            if (!ipAddr.equals("")) {
                mPrinterParam.setIpAddress(ipAddr);
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * 印刷処理スレッド
     * 
     */
    public class CommunicationThread extends Thread {
        /*
         * (非 Javadoc)
         * @see java.lang.Thread#run()
         */
        @Override
        public void run() {
            // Clears the results of any earlier job; mStatusData32 is zeroed in place because
            // statusRequest may leave it untouched.
            mBattery = -1;
            mError = ErrorCode.ERROR_NONE;
            Arrays.fill(mStatusData32, (byte) 0);
            mIsThreadEnd = false;
            String inputIpAddr = mPrinterParam.getIpAddress();
            ipAddr = inputIpAddr;
            macAddr = mPrinterParam.getMacAddress();
            // The upper-cased MAC is what ipAddressSearchMac passes to discovery.
            macAddr = macAddr.toUpperCase();
            createPrinterModel(mPrinterParam.getModel());
            printStart();
            // Puts back the caller's IP in place of any discovered address. mIsThreadEnd is set
            // last, so a caller polling it sees the restored parameter.
            mPrinterParam.setIpAddress(inputIpAddr);
            mIsThreadEnd = true;
        }
    }

    public class ReadThread extends Thread {
        @Override
        public void run() {
            DeviceFinder mDeviceFinder = new DeviceFinder();

            sendMessage(Msg.MESSAGE_START_READ_PRINTER_STATUS);
            // Polls three values in a fixed order every 100 ms, and the first equal to "1" sets
            // mError and ends the loop. Ready is checked first, so it wins over cover open or
            // paper empty. If mThreadClose stops the loop, mError keeps its earlier value.
            while (true) {
                if (mThreadClose) break;
                String possibleError = mDeviceFinder.getMibValue(ipAddr,
                        "1.3.6.1.4.1.11.2.3.9.1.1.2.15.0");
                if (possibleError.equals(PRINTER_READY)) {
                    mError = ErrorCode.ERROR_NONE;
                    break;
                }

                possibleError = mDeviceFinder.getMibValue(ipAddr,
                        "1.3.6.1.4.1.11.2.3.9.1.1.2.17.0");
                if (possibleError.equals(COVER_OPEN)) {
                    mError = ErrorCode.ERROR_COVER_OPEN;
                    break;
                }

                possibleError = mDeviceFinder.getMibValue(ipAddr,
                        "1.3.6.1.4.1.11.2.3.9.1.1.2.11.0");
                if (possibleError.equals(PAPER_EMPTY)) {
                    mError = ErrorCode.ERROR_PAPER_EMPTY;
                    break;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    Log.e("Brother Print SDK",
                            "InterruptedException is catched in sleep method.");
                }
            }
            sendMessage(Msg.MESSAGE_END_READ_PRINTER_STATUS);
        }
    }

}
