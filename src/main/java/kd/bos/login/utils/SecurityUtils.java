package kd.bos.login.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Checks and escapes for values that come from requests: script injection (XSS) in redirect
 * targets and query strings, SQL injection in configured SQL fragments, header injection in mail
 * subjects, path tricks in file names, and the page shown when a CSRF check fails.
 */
public class SecurityUtils {

	private static Log logger = LogFactory.getLog(SecurityUtils.class);

	/**
	 * Markup and script in a (decoded) URL or parameter: tags and quotes that break out of an
	 * attribute, script URL schemes, event handler attributes and script calls.
	 */
	private static final Pattern[] XSS_PATTERNS = {
			Pattern.compile("[<>\"'`]"),
			Pattern.compile("(javascript|vbscript|livescript)\\s*:", Pattern.CASE_INSENSITIVE),
			Pattern.compile("data\\s*:\\s*text/html", Pattern.CASE_INSENSITIVE),
			Pattern.compile("\\bon(load|unload|error|abort|click|dblclick|mouse\\w*|key\\w*|focus\\w*|blur|change|submit|reset|select|input|scroll|resize|wheel|drag\\w*|drop|copy|cut|paste|toggle|animation\\w*|transition\\w*|pointer\\w*|touch\\w*|begin|end|message|hashchange|pageshow|pagehide|beforeunload)\\s*=",
					Pattern.CASE_INSENSITIVE),
			Pattern.compile("\\b(eval|expression|alert|confirm|prompt|settimeout|setinterval)\\s*\\(",
					Pattern.CASE_INSENSITIVE),
			Pattern.compile("document\\s*\\.\\s*(cookie|write|location)|window\\s*\\.\\s*location",
					Pattern.CASE_INSENSITIVE) };

	/**
	 * Injection tricks in SQL text outside its quoted literals: comments, a second statement after a
	 * semicolon, UNION SELECT, always-true conditions, time delays and file or system access. Plain
	 * statements (select, insert, update, delete, create, drop ...) on their own are not flagged.
	 */
	private static final Pattern[] SQL_PATTERNS = {
			Pattern.compile("--(\\s|$)"),
			Pattern.compile("/\\*|\\*/"),
			Pattern.compile(";\\s*(select|insert|update|delete|drop|create|alter|truncate|exec|execute|declare|grant|revoke|shutdown|merge|call)\\b",
					Pattern.CASE_INSENSITIVE),
			Pattern.compile("\\bunion\\b(\\s+all)?\\s+select\\b", Pattern.CASE_INSENSITIVE),
			Pattern.compile("\\b(or|and)\\s+('?)(\\w+)\\2\\s*=\\s*('?)\\3\\4(?!\\w)", Pattern.CASE_INSENSITIVE),
			Pattern.compile("'\\s*(or|and)\\s+'", Pattern.CASE_INSENSITIVE),
			Pattern.compile("\\b(sleep|pg_sleep|benchmark|load_file|extractvalue|updatexml)\\s*\\(", Pattern.CASE_INSENSITIVE),
			Pattern.compile("\\bwaitfor\\s+delay\\b", Pattern.CASE_INSENSITIVE),
			Pattern.compile("\\binto\\s+(out|dump)file\\b", Pattern.CASE_INSENSITIVE),
			Pattern.compile("\\b(xp_|sp_)\\w+", Pattern.CASE_INSENSITIVE),
			Pattern.compile("\\binformation_schema\\b", Pattern.CASE_INSENSITIVE) };

	private SecurityUtils() {
	}

	/**
	 * True when the value looks like a script injection. The value is checked as given and after
	 * URL decoding (twice, so doubly encoded text is seen as well). Null or empty: false.
	 */
	public static boolean checkXss(String value) {
		if (value == null || value.isEmpty()) {
			return false;
		}
		String current = value;
		for (int round = 0; round < 3; round++) {
			if (matchesAny(XSS_PATTERNS, current)) {
				return true;
			}
			String decoded = urlDecode(current);
			if (decoded == null || decoded.equals(current)) {
				break;
			}
			current = decoded;
		}
		return false;
	}

	/**
	 * True when the SQL text (a configured filter fragment, or a statement whose values are quoted
	 * literals) carries an injection trick. The text inside a literal is data (a value may hold
	 * "<!--" or ";"), so it is not checked; a literal left open is a trick. Null or empty: false.
	 */
	public static boolean containsSqlInjection(String sql) {
		if (sql == null || sql.trim().isEmpty()) {
			return false;
		}
		String code = withoutLiteralText(sql);
		boolean found = code == null || matchesAny(SQL_PATTERNS, code);
		if (found) {
			logger.warn("SQL text rejected as a possible injection.");
		}
		return found;
	}

	/**
	 * Escapes the HTML special characters &amp;, &lt; and &gt;. Quotes are left alone, so JSON text
	 * stays JSON (one caller escapes a JSON answer). Null stays null.
	 */
	public static String htmlEncode(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The path with "." and ".." steps and doubled separators resolved (NUL characters removed).
	 * The caller still compares the canonical result with its base directory. Null stays null.
	 */
	public static String normalize(String path) {
		if (path == null) {
			return null;
		}
		String cleaned = path.replace("\0", "");
		try {
			return Paths.get(cleaned).normalize().toString();
		} catch (InvalidPathException e) {
			logger.warn("Cannot normalize path: " + e.getMessage());
			return cleaned;
		}
	}

	/**
	 * The text without carriage returns and line feeds (so it can't add mail or HTTP headers).
	 * Null stays null.
	 */
	public static String replaceCrlf(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\r", "").replace("\n", "");
	}

	/**
	 * Answers a request that failed the CSRF (or login IP) check with the page from
	 * HtmlUtils.getCsrfHtml: the message and a button back to the login page.
	 */
	public static void checkCsrf(HttpServletRequest request, HttpServletResponse response, String msg)
			throws IOException {
		logger.warn("CSRF check failed for " + request.getRequestURI() + ": " + msg);
		String html = HtmlUtils.getCsrfHtml(request, response, msg);
		byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html;charset=UTF-8");
		response.setContentLength(bytes.length);
		OutputStream out = response.getOutputStream();
		out.write(bytes);
		out.flush();
	}

	/**
	 * The SQL text with each quoted literal's text replaced by one letter ('it''s' gives 'v''v'), so
	 * the patterns see the quotes but no data. Null for a literal left open, or one holding \'
	 * (which MySQL reads as a quote inside the literal and PostgreSQL as its end).
	 */
	private static String withoutLiteralText(String sql) {
		StringBuilder code = new StringBuilder(sql.length());
		boolean literal = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				if (literal && sql.charAt(i - 1) == '\\') {
					return null;
				}
				code.append(literal ? "v'" : "'");
				literal = !literal;
			} else if (!literal) {
				code.append(c);
			}
		}
		return literal ? null : code.toString();
	}

	private static boolean matchesAny(Pattern[] patterns, String value) {
		for (Pattern pattern : patterns) {
			if (pattern.matcher(value).find()) {
				return true;
			}
		}
		return false;
	}

	private static String urlDecode(String value) {
		if (value.indexOf('%') < 0 && value.indexOf('+') < 0) {
			return value;
		}
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			// malformed escapes: decode what can be decoded, byte by byte
			return lenientDecode(value);
		}
	}

	private static String lenientDecode(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '%' && i + 2 < value.length() && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
				sb.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				sb.append(c == '+' ? ' ' : c);
			}
		}
		return sb.toString();
	}

	private static boolean isHex(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}
}
