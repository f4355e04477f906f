package com.telvodor.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Waits for an NFC tag while in front (foreground dispatch), reads the NDEF text records on it
 * and returns their texts to AssetDropOff: result NFCREADER_RESULT with the ArrayList<String>
 * "m_ReturnList". Back or Cancel return RESULT_CANCELED.
 */
public class NfcReader extends HSActivity {
	private static final int NFCREADER_RESULT = 51;

	private final Context CONTEXT = this;
	private NfcAdapter nfcAdapter;
	private TextView tvPrompt;
	private Button btnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_reader);
		setTitle(getString(R.string.nfcReaderTitle));

		tvPrompt = (TextView) findViewById(R.id.NfcReader_tvPrompt);
		btnCancel = (Button) findViewById(R.id.NfcReader_btnCancel);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		setResult(RESULT_CANCELED);

		nfcAdapter = NfcAdapter.getDefaultAdapter(CONTEXT);
		if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
			tvPrompt.setText(R.string.nfcReaderNoNfc);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Every tag goes to this screen while it is in front.
		if (nfcAdapter != null && nfcAdapter.isEnabled()) {
			Intent intent = new Intent(CONTEXT, NfcReader.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(CONTEXT, 0, intent, 0);
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}
	}

	@Override
	protected void onPause() {
		if (nfcAdapter != null && nfcAdapter.isEnabled()) {
			nfcAdapter.disableForegroundDispatch(this);
		}
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		ArrayList<String> alTexts = readTexts(intent);

		if (!alTexts.isEmpty()) {
			Intent data = new Intent();
			data.putExtra("m_ReturnList", alTexts);
			setResult(NFCREADER_RESULT, data);
			finish();
		}
	}

	/**
	 * The texts of the NDEF text records ("T", well known type) on the tag.
	 */
	private ArrayList<String> readTexts(Intent intent) {
		ArrayList<String> alTexts = new ArrayList<String>();

		try {
			Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

			// A tag discovered as TECH or TAG carries no messages in the intent: read them from it.
			if (messages == null) {
				Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				Ndef ndef = tag == null ? null : Ndef.get(tag);
				if (ndef != null && ndef.getCachedNdefMessage() != null) {
					messages = new Parcelable[] { ndef.getCachedNdefMessage() };
				}
			}

			if (messages != null) {
				for (Parcelable message : messages) {
					for (NdefRecord record : ((NdefMessage) message).getRecords()) {
						if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
							alTexts.add(readText(record.getPayload()));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return alTexts;
	}

	/**
	 * A text record's payload: a status byte (bit 7 set for UTF-16, bits 0-5 the length of the
	 * language code), the language code, then the text.
	 */
	private String readText(byte[] payload) {
		Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
		int iLanguageLength = payload[0] & 0x3F;

		return new String(payload, 1 + iLanguageLength, payload.length - 1 - iLanguageLength, charset);
	}
}
