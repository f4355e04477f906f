// Stand-in for ksoap2's HttpTransportSE: posts a SOAP 1.1 envelope over HttpURLConnection and reads the answer into it.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;

public class HttpTransportSE {
	/** Keeps the last request and answer in requestDump and responseDump */
	public boolean debug;
	public String requestDump;
	public String responseDump;
	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/** Posts the envelope's request and reads the answer into it for getResponse(); an HTTP error throws, with the fault string when the answer holds a Fault. */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		StringWriter request = new StringWriter();
		envelope.write(request);
		byte[] data = request.toString().getBytes(StandardCharsets.UTF_8);
		if (debug) {
			requestDump = request.toString();
		}
		URL target = new URL(url);
		if (target.getHost().isEmpty()) {
			// refused as on Android; the JDK would take the local host for an empty one
			throw new IOException("No host in " + url);
		}
		HttpURLConnection connection = (HttpURLConnection) target.openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setFixedLengthStreamingMode(data.length);
			OutputStream os = connection.getOutputStream();
			os.write(data);
			os.close();
			int status = connection.getResponseCode();
			InputStream is = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String answer = is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
			if (is != null) {
				is.close();
			}
			if (debug) {
				responseDump = answer;
			}
			if (status != 200) {
				// A .NET service answers a fault with status 500 and the Fault in the body: its fault string is the error.
				envelope.bodyIn = null;
				try {
					envelope.parse(answer);
				} catch (IOException | RuntimeException e) {
					// not a SOAP answer (bodyIn stays null): the HTTP status is the error
				}
				throw envelope.bodyIn instanceof IOException ? (IOException) envelope.bodyIn
						: new IOException("HTTP " + status + " " + connection.getResponseMessage() + " from " + url);
			}
			envelope.parse(answer);
		} finally {
			connection.disconnect();
		}
	}
}
