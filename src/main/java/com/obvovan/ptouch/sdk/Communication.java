/*
 * Turns a bitmap, a file or a list of command bytes into printer data, writes it to an output
 * stream and reads 32-byte status replies back, reporting each stage to a Handler. Subclasses
 * provide startCommunication and cancel and are expected to set the streams, handler, parameters
 * and data type. createPrinterModel must run before creatData and sendDataToPrinter, since both
 * use mpModel and mpStatus. Status replies are read on a background thread that fills the shared
 * mStatusData32 and then clears mIsRead. The calling thread polls that flag once a second and
 * closes mInStream when its time limit runs out.
 */
package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class Communication {

    public String mFilePath;
    public Parameter mPrinterParam;
    /**
     * Shared reply buffer: the reader threads fill it, then the status or template parser reads
     * it; its length of 32 is how many bytes each read waits for.
     */
    public byte[] mStatusData32 = new byte[32];

    public PrinterModel mpModel;
    public Status mpStatus;
    public PrinterInfo.ErrorCode mError;
    /**
     * Selects the data path: 0 sends a bitmap rendered by mpModel, 1 sends a file through
     * PrintData, 3 sends mByteCommand, 4 sends a file rendered by mpModel at mPDFPageNum; 1, 2 and
     * 3 make a single pass in sendDataToPrinter.
     */
    public int mDataType;
    public boolean mIsGetStatus;
    public Handler mHandler;
    public int mMsgType;
    public int mBattery = -1;
    /**
     * Page passed to createPrnData when mDataType is 4.
     */
    public int mPDFPageNum = 1;
    public boolean mIsThreadEnd = false;
    // Variables for reading data from a printer.
    public boolean mIsRead;
    /**
     * Stays true unless the stream reported its end or threw during the read.
     */
    public boolean mReadSucceed;
    public InputStream mInStream;

    // Variables of Bitmap mode.
    public Bitmap mBitmap;

    // Variables of ByteCommand mode.
    public ArrayList<Byte> mByteCommand;   // for ByteCommand mode

    // Variables of output data.
    public OutputStream mOutStream;

    public abstract void startCommunication();

    public abstract void cancel();


    /**
     * Builds print data only for data types 0 and 4; for any other type it returns true without
     * touching mError or sending messages. The model's return code decides the result: 0 succeeds;
     * 2, 3, 5 and 6 map to their own error codes; 1, 4 and any other code become
     * ERROR_OUT_OF_MEMORY. For example, a return of 2 sets ERROR_SET_OVER_MARGIN and returns
     * false.
     */
    public boolean creatData() {
        int intDithering;
        int nRet;
        boolean bRet = true;

        if ((mDataType == 0) || (mDataType == 4)) {

            intDithering = getDitheringModeInt();

            sendMessage(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);

            if (mDataType == 0) {
                nRet = mpModel.createPrnData(mBitmap, intDithering);
            } else {
                if (mDataType == 4) {
                    nRet = mpModel.createPrnData(mFilePath, Printer.byteFilePath,
                            intDithering, mPDFPageNum);
                } else {
                    nRet = 0;
                }
            }

            switch (nRet) {
                case 0:
                    break;
                case 1:
                case 4:
                    mError = PrinterInfo.ErrorCode.ERROR_OUT_OF_MEMORY;
                    bRet = false;
                    break;

                case 2:
                    mError = PrinterInfo.ErrorCode.ERROR_SET_OVER_MARGIN;
                    bRet = false;
                    break;

                case 3:
                    mError = PrinterInfo.ErrorCode.ERROR_NO_SD_CARD;
                    bRet = false;
                    break;

                case 5:
                    mError = PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED;
                    bRet = false;
                    break;

                case 6:
                    mError = PrinterInfo.ErrorCode.ERROR_WRONG_CUSTOM_INFO;
                    bRet = false;
                    break;

                default:
                    mError = PrinterInfo.ErrorCode.ERROR_OUT_OF_MEMORY;
                    bRet = false;
                    break;
            }

            // Sent on success and failure alike, so listeners always get a matching end for the
            // start message.
            sendMessage(PrinterInfo.Msg.MESSAGE_END_CREATE_DATA);
        }

        return bRet;
    }

    /**
     * Converts the halftone setting into the code createPrnData expects: pattern dither is 1,
     * error diffusion is 2, anything else is 0.
     */
    public int getDitheringModeInt() {
        int intDithering;

        switch (mPrinterParam.getHalftone()) {
            case PATTERNDITHER:
                intDithering = 1;
                break;
            case ERRORDIFFUSION:
                intDithering = 2;
                break;
            default:
                intDithering = 0;
                break;
        }

        return intDithering;
    }

    /**
     * Sends the data once per copy and, where the model supports it, waits after each copy for a
     * status reply of OK, an error, or an edit reply with no copies left. Types 0 and 4 resend the
     * buffer that creatData left in mpModel, so creatData must succeed first. The final message
     * depends only on mError, which must hold ERROR_NONE beforehand for a clean run to report
     * completion.
     */
    public void sendDataToPrinter() {

        // Because the loop is do-while, a copy count of zero or less still sends once.
        int nCopyCount = mPrinterParam.getNumberOfCopies();

        do {
            if (mDataType == 0) {
                sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
                mpModel.getPrintData().flushBuffer(mOutStream, mpModel.getWriteSize());
                sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
            } else {
                if (mDataType == 1) {
                    sendMessage(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
                    // Create print data.
                    PrintData data = new PrintData();
                    data.createPrnData(mFilePath);
                    sendMessage(PrinterInfo.Msg.MESSAGE_END_CREATE_DATA);
                    // Send data to a printer.
                    sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
                    data.flushBuffer(mOutStream, data.buffer.length);
                    sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
                } else {
                    if (mDataType == 3) {
                        sendMessage(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
                        // Create print data.
                        PrintData data = new PrintData(mByteCommand);
                        // Send data to a printer.

                        sendMessage(PrinterInfo.Msg.MESSAGE_END_CREATE_DATA);
                        sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
                        data.flushBuffer(mOutStream, data.buffer.length);
                        sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
                    } else {
                        if (mDataType == 4) {
                            sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
                            mpModel.getPrintData().flushBuffer(mOutStream, mpModel.getWriteSize());
                            sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
                        }
                    }
                }
            }

            // Decremented before the status wait so the edit-reply check below knows whether
            // copies remain.
            --nCopyCount;

            // No status is read for these types, and the copy count is ignored: three copies of
            // type 1 still send once, then pause one second.
            if (mDataType == 3 || mDataType == 2 || mDataType == 1) {
                wait(1000);
                break;
            }

            // Models where statusRequestCheck is false skip the status wait and send the next copy
            // at once.
            if (statusRequestCheck()) {
                Status.ProcessStatus ProStatus;
                do {
                    //------ ProcessStatus(Check status) ------
                    // To receive the status information of a printer,
                    // the maximum waiting time is about 3 minutes(180000ms).
                    //-----------------------------------------
                    if (!readPrinterStatus(180000)) {
                        // A failed or timed-out read also ends the outer loop, because zeroing the
                        // copy count stops it.
                        mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
                        nCopyCount = 0;
                        break;
                    }

                    // Parsed before waitForPaper, which judges these bytes for an empty-paper
                    // error.
                    mpStatus.setStatusData(mStatusData32);

                    // May replace mStatusData32 with newer replies and always rewrites mError.
                    waitForPaper();

                    ProStatus = mpStatus.checkStatus();

                    if (ProStatus == Status.ProcessStatus.PROCESS_COOLING_START) {
                        sendMessage(PrinterInfo.Msg.MESSAGE_START_COOLING);
                    }

                    if (ProStatus == Status.ProcessStatus.PROCESS_COOLING_END) {
                        sendMessage(PrinterInfo.Msg.MESSAGE_END_COOLING);
                    }

                    if (ProStatus == Status.ProcessStatus.PROCESS_ERROR_OCCURED) {
                        mError = mpStatus.getError();
                        // Any printer error stops the remaining copies.
                        nCopyCount = 0;
                        break;
                    }

                    // In edit state, request the status again while copies remain.
                    if (ProStatus == Status.ProcessStatus.PROCESS_REPLY_EDIT) {
                        // With three copies, an edit reply after the first send leaves two, so a
                        // new status request is sent and reading continues. At zero the inner loop
                        // ends, and so does the outer one.
                        if (nCopyCount > 0) {
                            statusRequest();
                        } else {
                            break;
                        }
                    }
                } while (ProStatus != Status.ProcessStatus.PROCESS_REPLY_OK);
            }
            //------ End of printing cycle ------
        } while (nCopyCount > 0);

        if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
            sendMessage(PrinterInfo.Msg.MESSAGE_PRINT_COMPLETE);
        } else {
            sendMessage(PrinterInfo.Msg.MESSAGE_PRINT_ERROR);
        }

        System.gc();
    }

    /**
     * Chooses the status parser and print model for each family of models. A model not listed here
     * leaves both fields unchanged.
     */
    public void createPrinterModel(PrinterInfo.Model modelName) {
        switch (modelName) {
            case MW_140BT:
            case MW_145BT:
            case MW_260:
                mpStatus = new MwStatus();

                //------ To Print ------
                mpModel = new PrinterMPrint();
                break;
            case PJ_560:
            case PJ_563:
            case PJ_562:
            case PJ_662:
            case PJ_663:
                mpStatus = new PjStatus();
                //------ To Print ------
                mpModel = new PrinterPocketJet();
                break;
            case RJ_4030:
            case RJ_4040:
                mpStatus = new RjStatus();
                //------ To Print ------
                mpModel = new PrinterRJ();
                break;

        }

        mpStatus.setModel(modelName);
    }

    /**
     * Posts a message whose what is mMsgType and whose obj is the enum constant's name. When no
     * handler is set it does nothing.
     */
    public void sendMessage(PrinterInfo.Msg sendMsg) {
        if (mHandler != null) {
            Message message = new Message();
            message.what = mMsgType;
            message.obj = sendMsg.toString();
            mHandler.sendMessage(message);
        }
    }

    /**
     * Only the three listed models return false, and for them sendDataToPrinter never reads
     * status.
     */
    public boolean statusRequestCheck() {
        boolean ret = true;

        switch (mPrinterParam.getModel()) {
            case PJ_560:
            case PJ_562:
            case PJ_563:
                ret = false;
                break;
        }

        return ret;
    }

    /**
     * Writes the three-byte status request and flushes it. Write and flush failures are only
     * logged, so callers are not told.
     */
    public void statusRequest() {
        sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_STATUS_REQUEST);

        byte[] replyCmd = {0x1b, 0x69, 0x53};
        try {
            mOutStream.write(replyCmd);
        } catch (IOException e) {
            Log.e("Brother Print SDK", "InterruptedException is catched in write method.");
        }
        try {
            mOutStream.flush(); //flush the stream
        } catch (IOException e) {
            Log.e("Brother Print SDK", "InterruptedException is catched in flush method.");
        }
        sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_STATUS_REQUEST);
    }

    ReadThread mReadStatus;

    /**
     * Starts a ReadThread and checks once a second, up to nWaitTime/1000 times, whether it has
     * cleared mIsRead. When it has, waits for the thread to end and returns mReadSucceed. For
     * example, 5000 allows five checks. A value under 1000 allows none and goes straight to the
     * timeout path.
     */
    public boolean readPrinterStatus(int nWaitTime) {
        int i;
        boolean ret = false;

        mReadStatus = new ReadThread();
        mReadStatus.start();
        // Each check comes after a one-second sleep, and ReadThread holds mIsRead for a further
        // second after reading, so even a quick reply takes a second or more.
        for (i = 0; i < (nWaitTime / 1000); i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            if (!mIsRead) {
                while (mReadStatus.isAlive()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                mReadStatus = null;
                if (mReadSucceed) {
                    ret = true;
                }
                break;
            }
        }

        // True only when the loop was left early because the reader finished.
        if (i < (nWaitTime / 1000)) {
            return ret;    // end when printer is done
        }

        // Timed out: close the stream to stop the reading thread.
        try {
            mInStream.close();
        } catch (IOException e) {
        }
        // Waits for the reader to exit before dropping it, so it cannot keep writing into
        // mStatusData32 during a later read.
        while (mReadStatus.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        mReadStatus = null;

        return false;
    }

    /**
     * An interrupted sleep is logged and turns into a call to the subclass's cancel.
     */
    public void wait(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            Log.e("Brother Print SDK", "InterruptedException is catched in wait method.");
            cancel();
        }
    }

    /**
     * Looks at the status already set on mpStatus. If the error is neither empty paper nor empty
     * feed or cassette, it returns with mError set to that error, which may be ERROR_NONE.
     * Otherwise it tries up to ten rounds of notice, status request and five-second read, stopping
     * at the first OK reply. For example, paper loaded before the third reply ends the loop there.
     * After ten rounds without OK, the empty-paper error stays in mError.
     */
    public void waitForPaper() {
        int cnt = 0;

        mpStatus.checkStatus();

        mError = mpStatus.getError();
        if (mError != PrinterInfo.ErrorCode.ERROR_PAPER_EMPTY && mError != PrinterInfo.ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY) {
            return;
        }

        while (true) {
            cnt++;
            // Ten rounds at most, so the wait cannot go on forever.
            if (cnt > 10) return;
            sendMessage(PrinterInfo.Msg.MESSAGE_PAPER_EMPTY);
            statusRequest();
            if (!readPrinterStatus(5000)) {
                mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
                return;
            }
            mpStatus.setStatusData(mStatusData32);
            if (mpStatus.checkStatus() == Status.ProcessStatus.PROCESS_REPLY_OK) break;
        }

        mError = mpStatus.getError();
    }

    /**
     * Template version of readPrinterStatus. It sets mIsRead before starting the thread, so the
     * first check cannot mistake a read that has not yet begun for one that has finished. The
     * parameter template shadows the field of the same name. A good read returns true unless
     * bCheckTransmission is set and checkTrans fails. A failed read or a timeout sets
     * ERROR_COMMUNICATION_ERROR and returns false.
     */
    public boolean readFileStatus(Template template, int maxTime, boolean bCheckTransmission) {
        int cnt = 0;

        mReadFStatus = new ReadFStateThread();
        mIsRead = true;
        mReadFStatus.start();

        // Makes maxTime/1000 checks; the first comes before any sleep, and a maxTime under 1000
        // goes straight to the timeout path.
        for (cnt = 0; cnt < (maxTime / 1000); cnt++) {
            if (!mIsRead) {
                while (mReadFStatus.isAlive()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                mReadFStatus = null;
                if (mReadSucceed) {
                    template.setStatusData(mStatusData32);
                    if ((bCheckTransmission) && (!template.checkTrans())) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
                    return false;
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        try {
            mInStream.close();
        } catch (IOException e) {
        }
        while (mReadFStatus.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        mReadFStatus = null;
        mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
        return false;
    }

    ReadFStateThread mReadFStatus;
    Template template;

    /**
     * Collects exactly 32 bytes, adding up partial reads until the buffer is full. A read of zero
     * bytes is simply retried, while end of stream or an IOException marks the read as failed.
     * mIsRead is cleared last, after mReadSucceed is final.
     */
    public class ReadFStateThread extends Thread {
        @Override
        public void run() {
            mIsRead = true;
            mReadSucceed = true;
            int currentBytePoint = 0;

            sendMessage(PrinterInfo.Msg.MESSAGE_START_READ_PRINTER_STATUS);

            while (currentBytePoint < 32) {
                int readBytes;
                try {
                    // read until 32 status bytes are received
                    readBytes = mInStream.read(mStatusData32, currentBytePoint, mStatusData32.length - currentBytePoint);
                    if (readBytes > 0) {
                        currentBytePoint += readBytes;
                    } else if (readBytes < 0) {
                        mReadSucceed = false;
                        break;
                    }
                    continue;

                } catch (IOException e) {
                    Log.e("Brother Print SDK", "IOException is catched in read method.");
                    mReadSucceed = false;
                    break;
                }
            }

            sendMessage(PrinterInfo.Msg.MESSAGE_END_READ_PRINTER_STATUS);

            mIsRead = false;
        }
    }


    /**
     * Reads the status like ReadFStateThread, but waits one more second before clearing mIsRead.
     */
    public class ReadThread extends Thread {
        @Override
        public void run() {
            mIsRead = true;
            mReadSucceed = true;
            int currentBytePoint = 0;
            sendMessage(PrinterInfo.Msg.MESSAGE_START_READ_PRINTER_STATUS);
            while (currentBytePoint < 32) {
                int readBytes;
                try {
                    // read until 32 status bytes are received
                    readBytes = mInStream.read(mStatusData32, currentBytePoint, mStatusData32.length - currentBytePoint);
                    if (readBytes > 0) {
                        currentBytePoint += readBytes;
                    } else if (readBytes < 0) {
                        mReadSucceed = false;
                        break;
                    }
                    continue;

                } catch (IOException e) {
                    Log.e("Brother Print SDK", "IOException is catched in read method.");
                    mReadSucceed = false;
                }

                // Reached only after an IOException, because every other outcome has already
                // continued or broken out.
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e("Brother Print SDK", "InterruptedException is catched in sleep method.");
            }

            sendMessage(PrinterInfo.Msg.MESSAGE_END_READ_PRINTER_STATUS);
            mIsRead = false;
        }
    }
}
