package com.obvovan.ptouch.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Environment;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.brother.adev.devicefinder.lib.DeviceFinder;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import printer.PrinterListener;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrinterTest {
	private static final String BT_MAC = "00:80:77:31:00:01";
	private static final byte[] STATUS_REQUEST = {0x1b, 0x69, 0x53};
	private static final byte[] RJ_HEADER = {0x1B, 0x40, 0x1B, 0x69, 0x61, 0x01};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File pdf;
	private Printer printer = new Printer();

	@Before
	public void setUp() throws Exception {
		pdf = leftHalfBlack("page.pdf", 200, 100);
		// RJ paper information as a device keeps it: 16 bytes, then 17 whose bytes 13-16 give a
		// 400-dot roll.
		File dir = new File(Environment.getExternalStorageDirectory(), "com.obvovan.ptouch.sdk");
		dir.mkdirs();
		byte[] info = new byte[33];
		info[16 + 13] = (byte) 0x90;
		info[16 + 14] = 0x01;
		Files.write(new File(dir, "CustomizePaper_RJ.bin").toPath(), info);
	}

	/* A one-page PDF of width x height pt, black on its left half. */
	private File leftHalfBlack(String name, float width, float height) throws Exception {
		File file = tmp.newFile(name);
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(new PDRectangle(width, height));
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.addRect(0, 0, width / 2, height);
				cs.fill();
			}
			doc.save(file);
		}
		return file;
	}

	private PrinterInfo info(Model model, PrinterInfo.Port port) {
		PrinterInfo info = new PrinterInfo();
		info.printerModel = model;
		info.port = port;
		info.ipAddress = port == PrinterInfo.Port.NET ? "127.0.0.1" : "";
		info.macAddress = port == PrinterInfo.Port.NET ? "" : BT_MAC;
		return info;
	}

	/* Runs job with the listener on 127.0.0.1:9100 and returns what it recorded. */
	private byte[] overNet(Callable<ErrorCode> job, ErrorCode expected) throws Exception {
		File received = tmp.newFile();
		PrinterListener listener = new PrinterListener(received.getPath());
		try {
			assertEquals(expected, job.call());
		} finally {
			listener.close();
		}
		return Files.readAllBytes(received.toPath());
	}

	/* Runs job against a bonded device whose socket answers with the status frames; returns what
	 * the job wrote to the socket. */
	private byte[] overBluetooth(Callable<ErrorCode> job, ErrorCode expected, byte[]... frames) throws Exception {
		ShadowBluetoothDevice.reset();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(BT_MAC);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")));
		for (byte[] frame : frames) {
			socket.getInputStreamFeeder().write(frame);
		}
		printer.setBluetooth(adapter);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		socket.setOutputStream(new PipedOutputStream() {
			@Override
			public void write(int b) {
				written.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				written.write(b, off, len);
			}

			@Override
			public void flush() {
			}
		});
		assertEquals(expected, job.call());
		return written.toByteArray();
	}

	/* A 32-byte status of an RJ-4030: type at byte 18, then pairs of (index, value). */
	private static byte[] rjStatus(int type, int... pairs) {
		byte[] s = new byte[32];
		s[0] = (byte) 0x80;
		s[1] = 0x20;
		s[2] = 0x42;
		s[3] = 0x37;
		s[4] = 0x31;
		s[6] = 3;
		s[18] = (byte) type;
		for (int i = 0; i < pairs.length; i += 2) {
			s[pairs[i]] = (byte) pairs[i + 1];
		}
		return s;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		for (int i = from; i <= data.length - part.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
				return i;
			}
		}
		return -1;
	}

	/* The raster line at offset: the line command, then bytes whose black dots start at firstDot
	 * and number about dots (the page's black half). */
	private static void assertLine(byte[] data, int offset, byte[] command, int bytes, int firstDot, int dots) {
		assertArrayEquals(command, Arrays.copyOfRange(data, offset, offset + command.length));
		int black = 0;
		int first = -1;
		for (int i = 0; i < bytes * 8; i++) {
			if ((data[offset + command.length + i / 8] & (0x80 >> (i % 8))) != 0) {
				black++;
				if (first < 0) first = i;
			}
		}
		assertEquals(firstDot, first);
		assertTrue("black dots " + black, Math.abs(black - dots) <= 2);
	}

	@Test
	public void pdfPrintedOverTheNetworkArrivesAsEachFamilysRaster() throws Exception {
		// RJ: the 400-dot roll centred on the 832-dot head, 200 rows for the page's 2:1 shape.
		printer.setPrinterInfo(info(Model.RJ_4030, PrinterInfo.Port.NET));
		byte[] rj = overNet(() -> printer.printPDF(pdf.getPath()), ErrorCode.ERROR_NONE);
		assertArrayEquals(RJ_HEADER, Arrays.copyOf(rj, 6));
		int rows = 6 + 17 + 31;
		assertLine(rj, rows + 100 * 107, new byte[] {'g', 0, 104}, 104, 216, 200);
		assertEquals(rows + 200 * 107 + 1, rj.length);
		assertEquals(0x1A, rj[rj.length - 1]);
		assertEquals(4, printer.getBatteryLevel());

		// PocketJet on custom 400 x 300-dot paper: the init command, then 300 rows of 50 bytes.
		PrinterInfo pj = info(Model.PJ_662, PrinterInfo.Port.NET);
		pj.paperSize = PrinterInfo.PaperSize.CUSTOM;
		pj.customPaperWidth = 400;
		pj.customPaperLength = 300;
		printer.setPrinterInfo(pj);
		byte[] pocketJet = overNet(() -> printer.printPDF(pdf.getPath()), ErrorCode.ERROR_NONE);
		assertArrayEquals(new byte[] {0x1B, 0x40, 0x1B, 0x7E, 0x68}, Arrays.copyOf(pocketJet, 5));
		assertLine(pocketJet, 37 + 150 * 53, new byte[] {0x16, 50, 0}, 50, 0, 200);
		assertEquals(37 + 300 * 53 + 1, pocketJet.length);

		// MW on A7 at 300 dpi: 874 dots wide, 1240 rows, built in Java.
		PrinterInfo mw = info(Model.MW_140BT, PrinterInfo.Port.NET);
		mw.paperSize = PrinterInfo.PaperSize.A7;
		printer.setPrinterInfo(mw);
		byte[] mwData = overNet(() -> printer.printPDF(pdf.getPath()), ErrorCode.ERROR_NONE);
		assertLine(mwData, 2 + 600 * 113, new byte[] {'G', 110, 0}, 110, 0, 437);
		assertEquals(2 + 1240 * 113 + 1, mwData.length);
	}

	@Test
	public void landscapePdfArrivesTurnedAQuarterAsWideAsThePaper() throws Exception {
		// Turned, the page's black left half is the top rows, full width.
		File tall = leftHalfBlack("tall.pdf", 100, 200);
		// RJ: the page's 400-dot height across the roll, its 200-dot width along it, centred in 400 rows.
		PrinterInfo rj = info(Model.RJ_4030, PrinterInfo.Port.NET);
		rj.orientation = PrinterInfo.Orientation.LANDSCAPE;
		printer.setPrinterInfo(rj);
		byte[] rjData = overNet(() -> printer.printPDF(tall.getPath()), ErrorCode.ERROR_NONE);
		int rows = 6 + 17 + 31;
		assertLine(rjData, rows + 150 * 107, new byte[] {'g', 0, 104}, 104, 216, 400);
		assertLine(rjData, rows + 250 * 107, new byte[] {'g', 0, 104}, 104, -1, 0);
		assertEquals(rows + 400 * 107 + 1, rjData.length);

		// PocketJet on custom paper 400 dots wide: the same rows of 50 bytes.
		PrinterInfo pj = info(Model.PJ_662, PrinterInfo.Port.NET);
		pj.orientation = PrinterInfo.Orientation.LANDSCAPE;
		pj.paperSize = PrinterInfo.PaperSize.CUSTOM;
		pj.customPaperWidth = 400;
		pj.customPaperLength = 300;
		printer.setPrinterInfo(pj);
		byte[] pocketJet = overNet(() -> printer.printPDF(tall.getPath()), ErrorCode.ERROR_NONE);
		assertLine(pocketJet, 37 + 150 * 53, new byte[] {0x16, 50, 0}, 50, 0, 400);
		assertEquals(37 + 400 * 53 + 1, pocketJet.length);
	}

	@Test
	public void pdfPrintedOverBluetoothGoesThroughTheSocketAfterTheStatusExchange() throws Exception {
		printer.setPrinterInfo(info(Model.RJ_4030, PrinterInfo.Port.BLUETOOTH));
		byte[] out = overBluetooth(() -> printer.printPDF(pdf.getPath()), ErrorCode.ERROR_NONE,
				rjStatus(0), rjStatus(0));
		assertArrayEquals(STATUS_REQUEST, Arrays.copyOf(out, 3));
		int header = indexOf(out, RJ_HEADER, 0);
		assertEquals(3, header);
		assertLine(out, header + 54 + 100 * 107, new byte[] {'g', 0, 104}, 104, 216, 200);
		assertEquals(3, printer.getBatteryLevel());
	}

	@Test
	public void rawCommandPrintFileAndTemplateAreSentAsTheyAre() throws Exception {
		byte[] command = "HELLO-PRINTER".getBytes();
		printer.setPrinterInfo(info(Model.RJ_4030, PrinterInfo.Port.NET));
		assertArrayEquals(command, overNet(() -> printer.sendCommand(command), ErrorCode.ERROR_NONE));

		File prn = tmp.newFile("label.prn");
		Files.write(prn.toPath(), new byte[] {0x1B, 0x40, 'L', 'A', 'B', 'E', 'L', 0x1A});
		printer.setPrinterInfo(info(Model.RJ_4030, PrinterInfo.Port.BLUETOOTH));
		byte[] out = overBluetooth(() -> printer.printFile(prn.getPath()), ErrorCode.ERROR_NONE, rjStatus(0));
		assertEquals(3, indexOf(out, Files.readAllBytes(prn.toPath()), 0));

		// A .pdz holds one RJ-4030 template: a 128-byte header (model bytes 2-3), then its data. The
		// printer answers each step with a status that accepts 1024 bytes (bytes 24-27).
		byte[] template = new byte[0x80 + 50];
		template[2] = 0x37;
		template[3] = 0x31;
		Arrays.fill(template, 0x80, template.length, (byte) 0x5A);
		File pdz = tmp.newFile("labels.pdz");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pdz))) {
			zip.putNextEntry(new ZipEntry("label.pd3"));
			zip.write(template);
		}
		byte[] accept = rjStatus(1, 25, 0x04);
		// Template unpacks beside the file relative to the working directory ("/" on a device): the
		// doubled slash resolves to the same folder from here.
		out = overBluetooth(() -> printer.transfer("/" + pdz.getAbsolutePath()), ErrorCode.ERROR_NONE,
				accept, accept, accept, accept);
		int at = indexOf(out, new byte[] {0x1B, 0x69, 0x46, 0x44}, 0);
		assertTrue(at > 0);
		assertArrayEquals(Arrays.copyOf(template, 0x80), Arrays.copyOfRange(out, at + 4, at + 4 + 0x80));
		assertArrayEquals(new byte[] {50, 0, 0, 0}, Arrays.copyOfRange(out, at + 4 + 0x80, at + 8 + 0x80));
		assertArrayEquals(Arrays.copyOfRange(template, 0x80, template.length),
				Arrays.copyOfRange(out, at + 8 + 0x80, out.length));
	}

	@Test
	public void networkAddressesAndFiles() throws Exception {
		// Nothing listening: the connect error.
		printer.setPrinterInfo(info(Model.RJ_4030, PrinterInfo.Port.NET));
		assertEquals(ErrorCode.ERROR_CONNECT_SOCKET_FAILED, printer.sendCommand(new byte[] {1}));

		// No IP: discovery finds the printer by its MAC; a MAC nobody has finds nothing; an IP whose
		// device has another MAC is refused.
		PrinterInfo byMac = info(Model.RJ_4030, PrinterInfo.Port.NET);
		byMac.ipAddress = "";
		byMac.macAddress = DeviceFinder.MAC.toLowerCase();
		printer.setPrinterInfo(byMac);
		assertArrayEquals(new byte[] {1, 2}, overNet(() -> printer.sendCommand(new byte[] {1, 2}), ErrorCode.ERROR_NONE));
		byMac.macAddress = "02:00:00:00:00:99";
		assertEquals(0, overNet(() -> printer.sendCommand(new byte[] {1}), ErrorCode.ERROR_CONNECT_SOCKET_FAILED).length);
		byMac.ipAddress = "127.0.0.1";
		assertEquals(0, overNet(() -> printer.sendCommand(new byte[] {1}), ErrorCode.ERROR_NOT_MATCH_ADDRESS).length);

		// A PDF that is not there.
		printer.setPrinterInfo(info(Model.MW_260, PrinterInfo.Port.NET));
		assertEquals(0, overNet(() -> printer.printPDF(tmp.getRoot() + "/none.pdf"), ErrorCode.ERROR_FILE_NOT_SUPPORTED).length);
	}

	@Test
	public void bluetoothStatusRepliesAndTemplateFiles() throws Exception {
		printer.setPrinterInfo(info(Model.RJ_4030, PrinterInfo.Port.BLUETOOTH));
		// Cover open and overheating stop the job before any data.
		assertEquals(3, overBluetooth(() -> printer.printPDF(pdf.getPath()), ErrorCode.ERROR_COVER_OPEN,
				rjStatus(2, 9, 0x10)).length);
		assertEquals(3, overBluetooth(() -> printer.printPDF(pdf.getPath()), ErrorCode.ERROR_OVERHEAT,
				rjStatus(5, 22, 0x03)).length);
		// Paper out: the job asks again, and prints once paper is in.
		byte[] out = overBluetooth(() -> printer.printPDF(pdf.getPath()), ErrorCode.ERROR_NONE,
				rjStatus(2, 8, 0x02), rjStatus(0), rjStatus(0));
		assertEquals(6, indexOf(out, RJ_HEADER, 0));
		assertEquals(3, indexOf(out, STATUS_REQUEST, 1));
		// Another model answering: the job is not sent.
		printer.setPrinterInfo(info(Model.RJ_4040, PrinterInfo.Port.BLUETOOTH));
		assertEquals(3, overBluetooth(() -> printer.printPDF(pdf.getPath()), ErrorCode.ERROR_NOT_SAME_MODEL,
				rjStatus(0)).length);

		// Templates: a missing file, and a file that is not a .pdz.
		assertEquals(ErrorCode.ERROR_FILE_NOT_FOUND, printer.transfer(tmp.getRoot() + "/none.pdz"));
		assertEquals(ErrorCode.ERROR_FILE_NOT_SUPPORTED, printer.transfer(pdf.getPath()));
	}
}
