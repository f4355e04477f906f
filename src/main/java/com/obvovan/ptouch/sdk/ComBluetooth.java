/*
 * Sends a print job or a template file to a label printer over Bluetooth. startCommunication
 * starts a worker thread that picks a bonded device by the configured MAC address, else by the
 * address recorded by an earlier run, else by trying each bonded device. The chosen device then
 * gets either a print job or a template transfer. Both jobs call prepareConnection,
 * startConnection and setStream in that order, since each step needs the socket or connection the
 * one before made, and they finish with closeConnection. Results go back through the inherited
 * fields mError, mBattery and mIsThreadEnd, and progress goes out through sendMessage.
 */
package com.obvovan.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/*
 * Bluetooth communication
 */
public class ComBluetooth extends Communication {

	/**
	 * Must be set through setBluetooth before startCommunication, because run and
	 * prepareConnection call it without a null check.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice mPrinterDevice;
	private BluetoothSocket mBluetoothSocket;

	/**
	 * Service record UUID passed to createRfcommSocketToServiceRecord when the socket is opened.
	 */
	private static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805f9b34fb");

	@Override
	public void startCommunication() {
		// A new Parameter is made before the thread starts, and the thread reads the model and MAC
		// addresses from this object.
		mPrinterParam = new Parameter();

		CommunicationThread communicationTread = new CommunicationThread();
		communicationTread.start();
	}

	public class CommunicationThread extends Thread {
		@Override
		public void run() {
			// Clears the results of any earlier run; mBattery stays -1 unless a battery level is
			// read.
			mBattery = -1;
			mError = PrinterInfo.ErrorCode.ERROR_NONE;
			Arrays.fill(mStatusData32, (byte) 0);
			mIsThreadEnd = false;
			createPrinterModel(mPrinterParam.getModel());

			/* Get the bonded device list from the Bluetooth adapter */
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
					.getBondedDevices();

			// If there is at least one bonded device
			if (pairedDevices.size() > 0) {
				boolean bRet;
				// Printer search
				if (!mPrinterParam.getMacAddress().equalsIgnoreCase("")) {
					boolean bFoundPrinter = false;
					for (BluetoothDevice device : pairedDevices) {
						if (device.getAddress().equals(
								mPrinterParam.getMacAddress())) {
							bFoundPrinter = true;
							mPrinterDevice = device;
							// A data type of 2 sends a template file; any other value prints.
							if (mDataType == 2) {
								bRet = transferStart();
							} else {
								bRet = printStart();
							}

							// On success the thread ends at once. On failure break leaves mError
							// as the failed attempt set it.
							if (bRet) {
								mIsThreadEnd = true;
								return;
							}
							break;
						}
					}

					// This error is set only when no bonded device has the configured address.
					if (!bFoundPrinter) {
						mError = PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
					}
				} else {
					// The recorded address is tried first. If that attempt fails, the loop below
					// tries every bonded device, this one included.
					if (!mPrinterParam.getMacAddressBySDK()
							.equalsIgnoreCase("")) {
						for (BluetoothDevice device : pairedDevices) {
							if (device.getAddress().equals(
									mPrinterParam.getMacAddressBySDK())) {

								mPrinterDevice = device;
								if (mDataType == 2) {
									bRet = transferStart();
								} else {
									bRet = printStart();
								}

								if (bRet) {
									mIsThreadEnd = true;
									return;
								}
								break;
							}
						}
					}

					// mError is cleared before each try, so only the last device's error remains.
					// Each tried address is recorded, so with devices A and B, where A fails and B
					// works, B is recorded and run reaches it directly next time.
					for (BluetoothDevice device : pairedDevices) {
						mError = PrinterInfo.ErrorCode.ERROR_NONE;
						mPrinterDevice = device;
						mPrinterParam.setMacAddressBySDK(device.getAddress());
						if (mDataType == 2) {
							bRet = transferStart();
							if (bRet) {
								break;
							}
						} else {
							bRet = printStart();
							if (bRet) {
								break;
							}
						}
					}
				}
			} else {
				mError = PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
			}
			// Set on every exit path, including the early returns above, so a caller polling it
			// always sees the end.
			mIsThreadEnd = true;
		}
	}

	public void setBluetooth(BluetoothAdapter mydevice) {
		mBluetoothAdapter = mydevice;
	}

	/*
	 * Establish a communication with a Bluetooth device
	 */
	public boolean prepareConnection() {
		boolean bRet = true;

		sendMessage(PrinterInfo.Msg.MESSAGE_START_COMMUNICATION);
		// Get the BluetoothSocket to connect with the given BluetoothDevice
		mInStream = null;
		mOutStream = null;

		try {
			// This only creates the socket; startConnection connects it.
			mBluetoothSocket = mPrinterDevice
					.createRfcommSocketToServiceRecord(MY_UUID);
		} catch (IOException e) {
			mError = PrinterInfo.ErrorCode.ERROR_CREATE_SOCKET_FAILED;
			Log.e("Brother Print SDK",
					"IOException is catched in createRfcommSocketToServiceRecord method.");
			bRet = false;
		}

		// Cancel discovery
		mBluetoothAdapter.cancelDiscovery();

		return bRet;
	}

	/*
	 * Connect to the printer
	 */
	public boolean startConnection() {
		boolean bRet = true;

		sendMessage(PrinterInfo.Msg.MESSAGE_START_CONNECT);
		try {
			// Connect the device through the socket. This will block
			// until it succeeds or throws an exception
			mBluetoothSocket.connect();
		} catch (IOException connectException) {
			// Unable to connect
			mError = PrinterInfo.ErrorCode.ERROR_CONNECT_SOCKET_FAILED;
			Log.e("Brother Print SDK",
					"IOException is catched in connect method.");
			Log.e("Brother Print SDK", connectException.getMessage());
			bRet = false;
			return bRet;
		}
		sendMessage(PrinterInfo.Msg.MESSAGE_END_CONNECTED);
		return bRet;
	}

	/*
	 * Get the InputStream and OutputStream from socket
	 */
	public boolean setStream() {
		// A fixed pause after connecting, before the streams are fetched.
		boolean bRet = true;
		// Wait before getting the streams
		wait(500);

		sendMessage(PrinterInfo.Msg.MESSAGE_START_GET_OUTPUT_STREAM);
		try {
			mOutStream = mBluetoothSocket.getOutputStream();
		} catch (IOException e) {
			mError = PrinterInfo.ErrorCode.ERROR_GET_OUTPUT_STREAM_FAILED;
			Log.e("Brother Print SDK",
					"IOException is catched in getOutputStream method method.");
			bRet = false;
			return bRet;
		}
		sendMessage(PrinterInfo.Msg.MESSAGE_END_GET_OUTPUT_STREAM);

		sendMessage(PrinterInfo.Msg.MESSAGE_START_GET_INPUT_STREAM);
		try {
			mInStream = mBluetoothSocket.getInputStream();
		} catch (IOException e) {
			mError = PrinterInfo.ErrorCode.ERROR_GET_INPUT_STREAM_FAILED;
			Log.e("Brother Print SDK",
					"IOException is catched in getInputStream method method.");
			bRet = false;
			return bRet;
		}
		sendMessage(PrinterInfo.Msg.MESSAGE_END_GET_INPUT_STREAM);

		return bRet;
	}

	/*
	 * Disconnect from the printer
	 */
	public boolean closeConnection() {
		boolean bRet = true;

		sendMessage(PrinterInfo.Msg.MESSAGE_START_SOCKET_CLOSE);
		try {
			// The null check lets this run after socket creation failed. If close throws, the END
			// messages are not sent.
			if (mBluetoothSocket != null) {
				mBluetoothSocket.close();
			}
			wait(500);
		} catch (IOException e) {
			mError = PrinterInfo.ErrorCode.ERROR_CLOSE_SOCKET_FAILED;
			Log.e("Brother Print SDK",
					"IOException is catched in close method.");
			bRet = false;
			return bRet;
		}

		sendMessage(PrinterInfo.Msg.MESSAGE_END_SOCKET_CLOSE);
		sendMessage(PrinterInfo.Msg.MESSAGE_END_COMMUNICATION);

		return bRet;
	}

	@Override
	public void cancel() {
		try {
			// Closing from another thread makes a blocked connect or read on this socket throw,
			// which ends the running job.
			if (mBluetoothSocket != null) {
				mBluetoothSocket.close();
			}
		} catch (IOException e) {
			Log.e("Brother Print SDK",
					"IOException is catched in cancel method.");
		}
	}

	public boolean printStart() {
		boolean result = true;

		// Short-circuit: a failed step skips the later ones, and the socket is still closed.
		if (!(prepareConnection() && startConnection() && setStream())) {
			closeConnection();
			return false;
		} else {
			if (statusRequestCheck()) {
				statusRequest();
				// Reads the status reply into mStatusData32, with 5000 passed as the time limit.
				boolean bRet = readPrinterStatus(5000);

				if (bRet) {
					mpStatus.setStatusData(mStatusData32);

					// When only status is wanted, no paper wait and no print data happen.
					if (!mIsGetStatus) {
						waitForPaper();
					}

					Status.ProcessStatus processStatus = mpStatus.checkStatus();
					// For printer errors other than a model mismatch this still returns true with
					// mError set, so callers must check mError and not just the result.
					if (processStatus != Status.ProcessStatus.PROCESS_REPLY_OK) {
						mError = mpStatus.getError();
						if (mError != PrinterInfo.ErrorCode.ERROR_NOT_SAME_MODEL) {
							mBattery = mpStatus.getBatteryLevel(mInStream,
									mOutStream);
							closeConnection();
							return result;
						}
						closeConnection();
						return false;
					} else {
						mBattery = mpStatus.getBatteryLevel(mInStream,
								mOutStream);
						if (!mIsGetStatus) {
							boolean ret = creatData();
							if (ret) {
								sendDataToPrinter();
							}
						}
						closeConnection();
						return result;
					}
				} else {
					mError = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
					closeConnection();
					return false;
				}
			}

			// Without a status check the data is sent blind, and a fixed wait of 10000 comes
			// before closing, in place of a status reply.
			if (!mIsGetStatus) {
				boolean ret = creatData();
				if (ret) {
					sendDataToPrinter();
				}
			}

			wait(10000);
			closeConnection();
		}
		return result;
	}

	/**
	 * Loads one file, sends its header, then sends chunks until sendSize reaches dataSize. A
	 * status reply is read after the header and after each chunk, and the loop stops at the first
	 * failure. A file with dataSize 0 sends only its header.
	 */
	private boolean transferDataSendSub(String path, Template template) {
		boolean bRet = template.getTemplateData(path);
		if (bRet) {
			bRet = template.sendTemplateHeader(mOutStream);
			if (bRet) {
				bRet = readFileStatus(template, 10000, true);
				if (bRet) {
					template.initParam();
					while (true) {
						if (template.sendSize >= template.dataSize) {
							break;
						}
						bRet = template.sendTemplate(mOutStream);
						if (bRet) {
							bRet = readFileStatus(template, 10000, true);
							if (!bRet) {
								break;
							}
						} else {
							break;
						}
					}
				}
			}
		}
		return bRet;
	}

	private boolean transferSendCheck() {
		boolean result = true;

		// On failure the connection is left open here; transferStart closes it afterward.
		if (!(prepareConnection() && startConnection() && setStream())) {
			return false;
		} else {
			if (!statusRequestCheck()) {
				return false;
			} else {
				statusRequest();
				boolean bRet = readFileStatus(template, 10000, false);
				if (bRet) {
					template.setStatusData(mStatusData32);
					mBattery = mpStatus.getBatteryLevel(mInStream, mOutStream);
					// The version reply is read and checked only when versionCmd reports that the
					// command was sent.
					if (template.versionCmd(mOutStream)) {
						bRet = readFileStatus(template, 10000, false);
						if (bRet) {
							bRet = template.versionCheck();
							if (!bRet) {
								return false;
							}
						} else {
							return false;
						}
					}
				} else {
					return false;
				}
			}
		}

		return result;
	}

	/**
	 * The return value is always true. The transfer's outcome is judged in transferStart from
	 * mError and template.getError().
	 */
	private boolean transferDataSend() {
		sendMessage(PrinterInfo.Msg.MESSAGE_START_SEND_TEMPLATE);
		template.initCmd(mOutStream);
		template.fileStatusCmd(mOutStream);

		boolean bRet = readFileStatus(template, 10000, false);
		if (bRet) {
			bRet = template.unzipFile(mFilePath);
			if (bRet) {
				// The files unpacked from mFilePath are sent in list order, stopping at the first
				// file that fails.
				for (int i = 0; i < template.pd3FileList.size(); i++) {
					bRet = transferDataSendSub(template.pd3FileList.get(i),
							template);
					if (!bRet) {
						break;
					}
				}
			}
		}

		return true;
	}

	public boolean transferStart() {

		template = new Template();
		// If the file check fails, no connection is opened, and template.getError() decides the
		// result.
		if (template.fileCheck(mFilePath)) {

			if (transferSendCheck()) {
				transferDataSend();
			}

			closeConnection();
		}

		// Connection errors in mError take precedence over template errors.
		if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
			mError = template.getError();
		}

		if (mError == PrinterInfo.ErrorCode.ERROR_NONE) {
			sendMessage(PrinterInfo.Msg.MESSAGE_END_SEND_TEMPLATE);
			return true;
		} else {
			return false;
		}

	}

}
