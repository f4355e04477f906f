// Stand-in for ksoap2's SoapEnvelope: the SOAP 1.1 envelope that HttpTransportSE posts and fills with the answer.
package org.ksoap2;

import java.io.IOException;
import java.io.Writer;

public abstract class SoapEnvelope {
	public static final int VER11 = 110;
	/** The request, written into the Body */
	public Object bodyOut;
	/** The answer: the Body's first element, or the IOException a Fault stands for */
	public Object bodyIn;

	/** Only SOAP 1.1 (VER11) is written. */
	public SoapEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public abstract void write(Writer writer) throws IOException;

	public abstract void parse(String xml) throws IOException;
}
