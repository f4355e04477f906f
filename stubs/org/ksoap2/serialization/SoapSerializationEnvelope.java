// Stand-in for ksoap2's SoapSerializationEnvelope: writes the request SoapObject and reads the answer into SoapObject/SoapPrimitive.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.Writer;
import java.util.Base64;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** Writes the request's children in the request's namespace, as .NET services read them */
	public boolean dotNet;
	/** Set by MarshalBase64.register: byte[] values may be written */
	boolean base64;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The first child of the answer's element (the method's result), null when there is none. */
	public Object getResponse() throws IOException {
		if (bodyIn instanceof IOException) {
			throw (IOException) bodyIn;
		}
		SoapObject response = (SoapObject) bodyIn;
		return response == null || response.getPropertyCount() == 0 ? null : response.properties.get(0).value;
	}

	@Override
	public void write(Writer writer) throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		String tag = dotNet ? request.name : "n0:" + request.name;
		writer.write("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<v:Header /><v:Body>");
		writer.write("<" + tag + (dotNet ? " xmlns=\"" : " xmlns:n0=\"") + request.namespace + "\" id=\"o0\" c:root=\"1\">");
		for (PropertyInfo property : request.properties) {
			Object value = property.value;
			if (value == null) {
				writer.write("<" + property.name + " i:null=\"true\" />");
			} else if (value instanceof String) {
				writer.write("<" + property.name + " i:type=\"d:string\">" + escape((String) value) + "</" + property.name + ">");
			} else if (value instanceof byte[] && base64) {
				writer.write("<" + property.name + " i:type=\"d:base64Binary\">" + Base64.getEncoder().encodeToString((byte[]) value) + "</" + property.name + ">");
			} else {
				throw new RuntimeException("Cannot serialize: " + value);
			}
		}
		writer.write("</" + tag + "></v:Body></v:Envelope>");
	}

	/** &, < and > as entities; characters below a space other than tab and line feed as character references (&#0; for U+0000). */
	private static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&') {
				sb.append("&amp;");
			} else if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c < ' ' && c != '\t' && c != '\n') {
				sb.append("&#").append((int) c).append(';');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the answer. bodyIn becomes the Body's first element, or an IOException with the fault string when that is a
	 * Fault. Like ksoap2's parser it takes any character reference, &#0; included, which XML 1.0 parsers refuse.
	 */
	@Override
	public void parse(String xml) throws IOException {
		SoapObject body = null;
		for (PropertyInfo property : ((SoapObject) new Parser(xml).element().value).properties) {
			if (property.name.equals("Body")) {
				body = (SoapObject) property.value;
			}
		}
		if (body == null || body.getPropertyCount() == 0) {
			bodyIn = null;
			return;
		}
		PropertyInfo first = body.properties.get(0);
		if (!first.name.equals("Fault")) {
			bodyIn = first.value;
			return;
		}
		String faultString = "SOAP fault";
		for (PropertyInfo property : ((SoapObject) first.value).properties) {
			if (property.name.equals("faultstring")) {
				faultString = property.value.toString();
			}
		}
		bodyIn = new IOException(faultString);
	}

	/** Reads elements by local name: one that holds only text becomes a SoapPrimitive, any other a SoapObject of its child elements. */
	private static class Parser {
		private final String xml;
		private int pos;

		Parser(String xml) {
			this.xml = xml;
		}

		PropertyInfo element() throws IOException {
			skipMarkup();
			if (!xml.startsWith("<", pos)) {
				throw new IOException("Element expected at " + pos);
			}
			int end = pos + 1;
			while (end < xml.length() && " \t\r\n/>".indexOf(xml.charAt(end)) < 0) {
				end++;
			}
			String qualifiedName = xml.substring(pos + 1, end);
			String name = qualifiedName.substring(qualifiedName.indexOf(':') + 1);
			pos = indexOf(">", end) + 1;
			SoapObject children = new SoapObject(null, name);
			StringBuilder text = new StringBuilder();
			if (xml.charAt(pos - 2) != '/') {
				while (true) {
					int lt = indexOf("<", pos);
					text.append(decode(xml.substring(pos, lt)));
					pos = lt;
					if (xml.startsWith("</", pos)) {
						pos = indexOf(">", pos) + 1;
						break;
					}
					if (xml.startsWith("<!--", pos) || xml.startsWith("<?", pos)) {
						skipMarkup();
					} else {
						children.addProperty(element());
					}
				}
			}
			PropertyInfo property = new PropertyInfo();
			property.setName(name);
			property.setValue(children.getPropertyCount() == 0 && text.length() > 0 ? new SoapPrimitive(text.toString()) : children);
			return property;
		}

		/** Skips white space, the XML declaration and comments */
		private void skipMarkup() throws IOException {
			while (true) {
				while (pos < xml.length() && Character.isWhitespace(xml.charAt(pos))) {
					pos++;
				}
				if (xml.startsWith("<?", pos)) {
					pos = indexOf("?>", pos) + 2;
				} else if (xml.startsWith("<!--", pos)) {
					pos = indexOf("-->", pos) + 3;
				} else {
					return;
				}
			}
		}

		private int indexOf(String s, int from) throws IOException {
			int i = xml.indexOf(s, from);
			if (i < 0) {
				throw new IOException("Unexpected end of the answer, " + s + " expected");
			}
			return i;
		}

		private static String decode(String text) throws IOException {
			StringBuilder sb = new StringBuilder(text.length());
			int i = 0;
			int amp;
			while ((amp = text.indexOf('&', i)) >= 0) {
				int semi = text.indexOf(';', amp);
				if (semi < 0) {
					throw new IOException("Bad entity in " + text);
				}
				String entity = text.substring(amp + 1, semi);
				sb.append(text, i, amp);
				if (entity.startsWith("#x")) {
					sb.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
				} else if (entity.startsWith("#")) {
					sb.appendCodePoint(Integer.parseInt(entity.substring(1)));
				} else if (entity.equals("lt")) {
					sb.append('<');
				} else if (entity.equals("gt")) {
					sb.append('>');
				} else if (entity.equals("amp")) {
					sb.append('&');
				} else if (entity.equals("quot")) {
					sb.append('"');
				} else if (entity.equals("apos")) {
					sb.append('\'');
				} else {
					throw new IOException("Unknown entity &" + entity + ";");
				}
				i = semi + 1;
			}
			return sb.append(text, i, text.length()).toString();
		}
	}
}
