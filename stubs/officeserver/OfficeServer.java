// Stand-in for the office SOAP server (WebDataAccess2005.asmx): serves a data folder and runs the office SQL on H2.
package officeserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: OfficeServer DATA_FOLDER PORT (or start(DATA_FOLDER, PORT) in a test's JVM). Listens on 127.0.0.1:PORT at /WebDataAccess2005.asmx (namespace
 * http://tempuri.org/) and answers the eleven methods the app calls:
 * - downloads (CopyFileToPDAx) are the files in DATA_FOLDER, as they are;
 * - uploads (CopyFileFromPDAx, SendFilex) are written to DATA_FOLDER/<owner>/<file name>;
 * - AppShellImportx imports nothing: true when DATA_FOLDER/<owner>/upload.txt is there;
 * - the office SQL runs on an in-memory H2 database made from office-schema.sql (beside this class) and
 *   DATA_FOLDER/office-data.sql (SQL statements that fill it, when present);
 * - attachments (CopyFileToPDABytesx, GetFileModifyDatex, GetFilex) are read from the paths contact_files names
 *   (filepath + filename; a relative path is taken from DATA_FOLDER).
 * The security ticket is taken as given. Errors are answered with a SOAP Fault and status 500.
 */
public class OfficeServer {
	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String SERVICE = "/WebDataAccess2005.asmx";
	/** The call's element, the first one in the Body */
	private static final Pattern CALL = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)[^>]*>");
	/** A parameter: a child element of the call holding text, or empty */
	private static final Pattern PARAMETER = Pattern.compile("<(?:\\w+:)?(\\w+)([^>]*?)(?:/>|>([^<]*)</(?:\\w+:)?\\1\\s*>)");
	private final File dir;
	private final Connection db;
	private HttpServer http;

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: OfficeServer DATA_FOLDER PORT");
			System.exit(2);
		}
		OfficeServer office = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Office server at http://127.0.0.1:" + office.port() + SERVICE + ", data folder " + office.dir);
	}

	/** Starts the server in this JVM on 127.0.0.1 at the port (0: a free one); stop() ends it */
	public static OfficeServer start(File dir, int port) throws IOException, SQLException {
		OfficeServer office = new OfficeServer(dir);
		office.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		office.http.createContext(SERVICE, office::handle);
		office.http.start();
		return office;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The office database, where the SQL the app sends has run */
	public Connection db() {
		return db;
	}

	public void stop() throws SQLException {
		http.stop(0);
		db.close();
	}

	private OfficeServer(File dir) throws IOException, SQLException {
		if (!dir.isDirectory()) {
			throw new FileNotFoundException(dir.getPath());
		}
		this.dir = dir.getCanonicalFile();
		db = DriverManager.getConnection("jdbc:h2:mem:;MODE=MSSQLServer;IGNORECASE=TRUE");
		try (Reader schema = new InputStreamReader(OfficeServer.class.getResourceAsStream("office-schema.sql"), StandardCharsets.UTF_8)) {
			RunScript.execute(db, schema);
		}
		File data = new File(this.dir, "office-data.sql");
		if (data.isFile()) {
			try (Reader reader = Files.newBufferedReader(data.toPath(), StandardCharsets.UTF_8)) {
				RunScript.execute(db, reader);
			}
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		try {
			String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
			String method = action.startsWith(NAMESPACE) ? action.substring(NAMESPACE.length()) : action;
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String result = call(method, parameters(request));
			System.out.println(method);
			answer = "<" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result>" + result + "</" + method + "Result></"
					+ method + "Response>";
		} catch (Exception e) {
			System.out.println(e);
			status = 500;
			answer = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soap:Fault>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
				+ answer + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** The content of the method's Result element: escaped text, child elements, or nothing */
	private String call(String method, Map<String, String> p) throws IOException, SQLException {
		switch (method) {
		case "IsServerOnlinex":
			return "true";
		case "AppShellImportx":
			return String.valueOf(new File(ownerFolder(p.get("a_owner")), "upload.txt").isFile());
		case "CopyFileFromPDAx":
			Files.write(new File(ownerFolder(p.get("a_owner")), plainName(p.get("a_fileName"))).toPath(),
					p.get("a_FileData").getBytes(StandardCharsets.UTF_8));
			return "true";
		case "SendFilex":
			Files.write(new File(ownerFolder(p.get("sOwner")), plainName(p.get("sFileName"))).toPath(),
					Base64.getMimeDecoder().decode(p.get("aFileByteArray")));
			return "true";
		case "CopyFileToPDAx":
			File download = new File(dir, plainName(p.get("a_FileData")));
			return download.isFile() ? Base64.getEncoder().encodeToString(Files.readAllBytes(download.toPath())) : "";
		case "CopyFileToPDABytesx":
			File attachment = attachment(p.get("aPathToFile") + p.get("sFileName"));
			return attachment == null ? "" : Base64.getEncoder().encodeToString(Files.readAllBytes(attachment.toPath()));
		case "GetFilex":
			attachment = attachment(p.get("aFullPathToFile"));
			return attachment == null ? "" : escape(new String(Files.readAllBytes(attachment.toPath()), StandardCharsets.UTF_8));
		case "GetFileModifyDatex":
			attachment = attachment(p.get("aFilePath"));
			if (attachment == null) {
				return "";
			}
			// the .NET form the app parses (seven fraction digits, zone without a colon)
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.0000000'Z", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			return sdf.format(new Date(attachment.lastModified()));
		case "GetDataSetx":
			// one element per row, its fields joined by U+0000 (sent as &#0;), and a last empty element that the app drops
			StringBuilder rows = new StringBuilder();
			try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(p.get("a_Sql"))) {
				int columns = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					StringBuilder row = new StringBuilder();
					for (int i = 1; i <= columns; i++) {
						row.append(i > 1 ? "\0" : "").append(rs.getString(i) == null ? "" : rs.getString(i));
					}
					rows.append("<string>").append(escape(row.toString())).append("</string>");
				}
			}
			return rows.append("<string />").toString();
		case "GetSingleValueStringx":
			try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(p.get("a_sql"))) {
				String value = rs.next() ? rs.getString(1) : null;
				return value == null ? "" : escape(value);
			}
		case "ExecuteSQLx":
			try (Statement st = db.createStatement()) {
				st.execute(p.get("a_sql"));
			}
			return "true";
		default:
			throw new IllegalArgumentException("Server did not recognize the value of HTTP Header SOAPAction: " + method);
		}
	}

	/** The call's parameters by name; one written with i:null is null */
	private static Map<String, String> parameters(String request) {
		Matcher call = CALL.matcher(request);
		if (!call.find()) {
			throw new IllegalArgumentException("No call in the request's Body");
		}
		Map<String, String> parameters = new HashMap<String, String>();
		Matcher m = PARAMETER.matcher(request);
		m.region(call.end(), request.length());
		while (m.find()) {
			parameters.put(m.group(1), m.group(2).contains("null=\"true\"") ? null : decode(m.group(3) == null ? "" : m.group(3)));
		}
		return parameters;
	}

	/** The technician's upload folder in the data folder */
	private File ownerFolder(String owner) throws IOException {
		File folder = new File(dir, plainName(owner));
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot make " + folder);
		}
		return folder;
	}

	/** The name without a leading "/"; anything else that is not a plain file name is refused */
	private static String plainName(String name) {
		String plain = name == null ? "" : name.startsWith("/") ? name.substring(1) : name;
		if (plain.isEmpty() || plain.equals(".") || plain.equals("..") || plain.contains("/") || plain.contains("\\")) {
			throw new IllegalArgumentException("Not a plain file name: " + name);
		}
		return plain;
	}

	/** The file at filepath + filename of a contact_files row, null when no row names it or it is not there */
	private File attachment(String path) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement("SELECT COUNT(*) FROM contact_files WHERE CONCAT(filepath, filename) = ?")) {
			ps.setString(1, path);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				if (rs.getInt(1) == 0) {
					return null;
				}
			}
		}
		File file = dir.toPath().resolve(path).toFile();
		return file.isFile() ? file : null;
	}

	/** &, < and > as entities; characters below a space other than tab and line feed as character references (&#0; for U+0000) */
	private static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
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

	/** The text of entities and character references, any character taken */
	private static String decode(String text) {
		Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|amp|quot|apos);").matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String entity = m.group(1);
			String c = entity.startsWith("#x") ? Character.toString(Integer.parseInt(entity.substring(2), 16))
					: entity.startsWith("#") ? Character.toString(Integer.parseInt(entity.substring(1)))
					: entity.equals("lt") ? "<" : entity.equals("gt") ? ">" : entity.equals("amp") ? "&" : entity.equals("quot") ? "\"" : "'";
			m.appendReplacement(sb, Matcher.quoteReplacement(c));
		}
		return m.appendTail(sb).toString();
	}
}
