package GarleRio;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * <p>Class allows connect to http-server to arbitrary (POST or GET) requests. Class allows connect by using basic
 * authentication</p>
 */
public class NOFHttpUserAgent {
	//User-name and password for authentication (if set)
	private String p_userName = "";
	private String p_password = "";
	private String p_contentType = "";

	//Connection-data (internet-URL)
	private URL p_URL;
	//Stores status "user/password are set by setAuthentication()"
	private boolean p_isAuthentication = false;
	private boolean p_isContentType = false;
	/**
	 * Create HTTP-user agent
	 */
	public NOFHttpUserAgent() {
		super();
	}

	/**
	 * Create HTTP-User-Agent with parameters
	 * url - internet url of server for connection
	 */
	public NOFHttpUserAgent(String url) throws MalformedURLException {
		this(new  URL(url));
	}

	/**
	 * Create HTTP-User-Agent for the given server URL
	 * @param <b>u</b> internet url of server for connection
	 */
	public NOFHttpUserAgent(URL u) {
		super();
		p_URL = u;
	}

	/** Get URL (connection-requisit)*/
	protected URL getP_URL() {
		return p_URL;
	}

	/** Set URL (connect-requisit)*/
	protected void setP_URL(URL p_URL) {
		// Credentials belong to one server: a URL on another host or port drops them.
		if(this.p_URL != null && !(this.p_URL.getHost().equalsIgnoreCase(p_URL.getHost()) && this.p_URL.getPort() == p_URL.getPort())) {
			setP_IsAuthentication(false);
		}
		this.p_URL = p_URL;
	}

	/** get user name (for authentication)*/
	protected String getP_UserName() {
		return p_userName;
	}

	/** Set user name (for authentication*/
	protected void setP_UserName(String p_userName) {
		this.p_userName = p_userName;
	}

	/** get user password (for authentication)*/
	protected String getP_Password() {
		return p_password;
	}

	/** Set user password (for authentication)*/
	protected void setP_Password(String p_password) {
		this.p_password = p_password;
	}

	/** checks if authentication necessary*/
	protected boolean isAuthentication() {
		return p_isAuthentication;
	}

	/** checks if authentication parameters (user, password)are set*/
	protected boolean getP_IsAuthentication() {
		return p_isAuthentication;
	}

	/** set IsAuthentication-status*/
	protected void setP_IsAuthentication(boolean p_isAuthentication) {
		this.p_isAuthentication = p_isAuthentication;
	}

	/** get content type*/
	protected String getP_ContentType() {
		return p_contentType;
	}

	/** Set Content type*/
	protected void setP_ContentType(String p_contentType) {
		this.p_contentType = p_contentType;
	}

	/** checks if content type has been chosen*/
	protected boolean isContentType() {
		return p_isContentType;
	}

	/** checks if content type has been chosen*/
	protected boolean getP_IsContentType() {
		return p_isContentType;
	}

	/** set IsContentType status*/
	protected void setP_IsContentType(boolean p_isContentType) {
		this.p_isContentType = p_isContentType;
	}

	/**
	 * sends multipart message by POST request
	 * Input : request parameters, multipart content
	 * Output : response parameters, http-code, http-response
	 */
	public Map requestMultipartMessage(Map requestCode, MimeMultipart mpContent) {
		// Returns a map with "_code" (Integer), "_message" and "_content"; errors are reported in
		// the map rather than thrown, and "_code" falls back to 503 when no HTTP status could be
		// read.
		int code = -1;
		String content = "";
		String message = "";
		Map response = new HashMap();
		try {
			// A "_url" entry replaces the stored URL, so it also applies to every later request
			// made through this agent.
			String url = (String)requestCode.get("_url");
			if(url != null) {
				setP_URL(new URL(url));
			}
			HttpURLConnection conn = connect();
			conn.setDoInput(true);  // Let the run-time system (RTS) know that we want
			// input.
			conn.setUseCaches(false);// No caching, we want the real thing.
			conn.setRequestMethod("POST");
			// The boundary is taken from the multipart object itself so the Content-Type header
			// matches the part separators written into the body.
			ContentType ct = new ContentType(mpContent.getContentType());
			String boundary = ct.getParameter("boundary");
			// This always overrides any content type set earlier, because a multipart body needs
			// its own boundary in the header.
			setContentType("multipart/related;boundary=" + boundary);
			Hashtable headers=(Hashtable)requestCode.get("_headers");
			if(headers != null) {
				setHeaders(conn, headers);
			}
			String auth = (String)requestCode.get("_authentication");
			if(auth != null) {
				// The value is split at the first colon into user and password; if there is no
				// colon, indexOf returns -1 and substring throws, which ends in the outer catch.
				int separator = auth.indexOf(":");
				setAuthentication(auth.substring(0, separator), auth.substring(separator + 1, auth.length()));
			}
			// Credentials are sticky: once set on this agent, they are sent with every later
			// request to the same host and port even when "_authentication" is absent.
			if(isAuthentication()) {
				setAuthentication(conn);
			}
			if(isContentType()) {
				setContentType(conn);
			}
			// A failure while writing the body returns at once with the exception text, and the
			// status code is only read if the server already answered.
			try {
				mpContent.writeTo(conn.getOutputStream());
				conn.getOutputStream().flush();
			}catch(Exception e) {
				e.printStackTrace(System.out);
				response.put("_content", e.toString());
				response.put("_message", e.getMessage());
				try {
					code = conn.getResponseCode();
				}catch(Exception ioe) {
					ioe.printStackTrace(System.out);
				}
				if(code == -1) {
					code = HttpURLConnection.HTTP_UNAVAILABLE;
				}
				response.put("_code", new Integer(code));
				return response;
			}
			// A status of 400 or higher is kept, with the error body as content.
			content = getResponse(conn);
			message = conn.getResponseMessage();
			code = conn.getResponseCode();
		}catch (Exception e) {
			e.printStackTrace(System.out);
			response.put("_content", e.toString());
			response.put("_message", e.getMessage());
		}
		if(code == -1) {
			code = HttpURLConnection.HTTP_UNAVAILABLE;
		}
		// This runs after the outer catch too and overwrites the exception text stored there with
		// empty strings, so only "_code" carries the outcome of an exception.
		response.put("_message", message);
		response.put("_content", content);
		response.put("_code", new Integer(code));
		return response;
	}

	/**
	 * sends request (by GET or POST)
	 * Input : request parameters
	 * (_url, _method, _headers, _authentication, _content-type)
	 * (_data/_formdata - sent data for posting)
	 * Output: response parameters
	 * (_code - http-code)
	 * (_message - http-response message)
	 * (_content - response)
	 */
	public Map request(Map requestCode) {
		int code = -1;
		String content = "";
		String message = "";
		Map response = new HashMap();
		try {
			// "_data" is used as given; "_formdata" is only read when "_data" is absent.
			String urlData = (String)requestCode.get("_data"); //Post-Data (postdata = name1=wert1&name2=wert2)
			if(urlData == null) {
				Hashtable formData = (Hashtable)requestCode.get("_formdata");
				if(formData != null) {
					urlData = getFormDataString(formData);
				}
			}
			String url = (String)requestCode.get("_url");
			if(url != null) {
				setP_URL(new URL(url));
			}
			HttpURLConnection conn = connect();
			String method = (String)requestCode.get("_method");
			// Without an explicit "_method", the presence of body data chooses POST and its
			// absence chooses GET.
			if(method == null) {
				if(urlData != null) {
					method = "POST";
				}else {
					method = "GET";
				}
			}
			conn.setRequestMethod(method);
			Hashtable headers=(Hashtable)requestCode.get("_headers");
			if(headers != null) {
				setHeaders(conn, headers);
			}
			String auth = (String)requestCode.get("_authentication");
			if(auth != null) {
				int separator = auth.indexOf(":");
				setAuthentication(auth.substring(0, separator), auth.substring(separator + 1, auth.length()));
			}
			String contentType = (String)requestCode.get("_content-type");
			if(contentType != null) {
				setContentType(contentType);
			}
			if(isAuthentication()) {
				setAuthentication(conn);
			}
			if(isContentType()) {
				setContentType(conn);
			}
			// The body is written only after all headers are set, because request properties
			// cannot be changed once the output stream has been opened.
			if(urlData != null) {
				try {
					sendParameters(conn, urlData);
				}catch(Exception e) {
					e.printStackTrace(System.out);
					response.put("_content", e.toString());
					response.put("_message", e.getMessage());
					try {
						code = conn.getResponseCode();
					}catch(Exception ioe) {
						ioe.printStackTrace(System.out);
					}
					if(code == -1) {
						code = HttpURLConnection.HTTP_UNAVAILABLE;
					}
					response.put("_code", new Integer(code));
					return response;
				}
			}
			content = getResponse(conn);
			message = conn.getResponseMessage();
			code = conn.getResponseCode();
		}catch (Exception e) {
			e.printStackTrace(System.out);
			response.put("_content", e.toString());
			response.put("_message", e.getMessage());
		}
		if(code == -1) {
			code = HttpURLConnection.HTTP_UNAVAILABLE;
		}
		response.put("_message", message);
		response.put("_content", content);
		response.put("_code", new Integer(code));
		return response;
	}

	/** Set Content type (_content-type) */
	public void setContentType(String contentType) {
		// Null or empty values are ignored, so an earlier content type stays in effect.
		if(contentType != null && contentType.length() >0) {
			setP_ContentType(contentType);
			setP_IsContentType(true);
		}
	}

	/** Set ContentType */
	protected void setContentType(HttpURLConnection conn){
		conn.setRequestProperty("Content-Type",getP_ContentType());
	}

	/** Set authentication parameter (User/Password))*/
	public void setAuthentication(String user, String password) {
		// Both user and password must be non-empty; otherwise earlier credentials, if any, are
		// kept unchanged.
		if(user != null && user.length() > 0 && password != null && password.length() > 0) {
			setP_UserName(user);
			setP_Password(password);
			setP_IsAuthentication(true);
		}
	}

	/** Set authentication method*/
	protected void setAuthentication(HttpURLConnection conn) throws NOFUserAgentException {
		try {
			// Basic authentication header value: base64 of "user:password" in the platform default
			// charset. For example, "a:b" encodes to "YTpi".
			String authorization = getP_UserName() + ":" + getP_Password();
			byte[] authBytes = authorization.getBytes();
			ByteArrayOutputStream dataStr = new ByteArrayOutputStream();
			OutputStream os = MimeUtility.encode(dataStr,"base64");
			os.write(authBytes,0,authBytes.length);
			os.close();
			byte[] dataByte = dataStr.toByteArray();
			authorization = new String(dataByte).replaceAll("\\s", "");
			conn.setRequestProperty ("Authorization", "Basic "+authorization);
		}catch (Exception e) {
			e.printStackTrace();
			throw new NOFUserAgentException(e.toString() + ":" + e.getMessage());
		}
	}

	/** Set http header parameters.
	 * if header parameter exists then value will be overwritten; if not, then new parameter would be created
	 */
	protected void setHeaders(HttpURLConnection conn, Hashtable header) throws NOFUserAgentException {
		// Entries whose name or value is empty are skipped; a non-String key or value raises a
		// ClassCastException, which is wrapped in NOFUserAgentException.
		Enumeration e = header.keys();
		while(e.hasMoreElements()) {
			try {
				String name = (String)e.nextElement();
				String value = (String)header.get(name);
				if(name.length() > 0 && value.length() > 0) {
					conn.setRequestProperty(name, value);
				}
			}catch(Exception exc) {
				exc.printStackTrace();
				throw new NOFUserAgentException(exc.toString() + ":" + exc.getMessage());
			}
		}
	}

	/**
	 * converts FormData to String
	 */
	protected String getFormDataString(Hashtable formData) {
		// Keys and trimmed values are joined without URL encoding, and every pair, including the
		// last, ends with '&'. For example, {a=" 1 "} becomes "a=1&". Iteration order follows the
		// Hashtable, so the pair order is not fixed.
		String formsData = "";
		Enumeration enumeration = formData.keys();
		while(enumeration.hasMoreElements()) {
			String key = (String)enumeration.nextElement();
			String value = (String)formData.get(key);
			if(value == null) {
				value = "";
			}else {
				value = value.trim();
			}
			formsData += key + "=" + value + "&";
		}
		return formsData;
	}

	/** sends request parameters*/
	protected void sendParameters(HttpURLConnection conn, String postURLData) throws Exception {


		// println appends the platform line separator after the data, so that separator is part of
		// the request body.
		PrintWriter outPost = new PrintWriter(conn.getOutputStream());
		outPost.println(postURLData);
		outPost.close();
	}

	/**
	 * gets response message
	 * @param <b>conn</b>
	 * @return response string
	 * @throws IOException
	 */
	protected String getResponse(HttpURLConnection conn) throws IOException {
		String message = "";
		//Read the response from the server; a status of 400 or higher sends its body in the error stream
		InputStream stream = conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
		if(stream == null) {
			return message;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(stream));
		String s;
		while((s=in.readLine()) != null) {
			message += s;
		}
		in.close();
		return message;
	}

	/** open http-connection */
	protected HttpURLConnection connect() throws IOException {
		//openConnection() creates a URLConnection object based on the URL
		HttpURLConnection conn = (HttpURLConnection) getP_URL().openConnection();
		//Set feature of the connection. If you want to enable output, you set setDoOuput(true);
		conn.setDoOutput(true);
		return conn;
	}


	/** Exception for NOFHttpUserAgent*/
	public class NOFUserAgentException  extends Exception {
		public NOFUserAgentException() {super();}
		public NOFUserAgentException(String s) {
			super(s);
		}
	}
}
