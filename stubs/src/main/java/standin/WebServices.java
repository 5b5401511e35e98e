/*
 * Stand-in server for the remote services the plug-in calls and that cannot be reached here: the
 * DDC corpus search (kaskade.dwds.de/dtaos/ddc-cgi.perl), the word-profile service
 * (dspin.dwds.de:8080/kobra/wortprofil), GermaNet and OpenThesaurus (kaskade.dwds.de/germanet/,
 * /openthesaurus/), the CAB lemmatiser (www.deutschestextarchiv.de/demo/cab/query), the web n-gram
 * service (weblm.research.microsoft.com/rest.svc/…/jp and …/cp) and the Palmetto coherence service
 * (palmetto.aksw.org/palmetto-webapp/service/{npmi,umass,uci}), plus the socket protocol of
 * kobra's reader/Socket.java on port 50011. Every answer is computed from the small data beside
 * this program (standin/corpus.txt, lexicon.txt, forms.txt on the class path).
 *
 * The plug-in keeps its URLs; its JVM reaches this server as an HTTP proxy:
 *   java -cp "target/classes:target/lib/*" standin.WebServices 8089
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089 -cp "target/classes:target/lib/*" com.solrevex.Launcher p.xml
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Holds three readings of the bundled data, built once by the constructor: the corpus as documents
 * of sentences of tokens; lemma and n-gram counts with word-profile triples taken from it; and the
 * lexicon's synsets with their hypernym links and the inverse hyponym links. start builds all of
 * that before it opens the loopback listeners, and each accepted connection gets its own daemon
 * thread. serveHttp picks a handler by the request path. The handlers (DDC search, word profile,
 * lexicon, CAB, n-gram probability, coherence) compute their answers from these maps and lists,
 * which no handler writes, so concurrent connections only read shared state.
 */
public class WebServices {

	/** The port of the socket protocol of kobra's reader/Socket.java. */
	public static final int SOCKET_PORT = 50011;

	// ---------------------------------------------------------------- data

	static class Token {
		String word, lemma, tag, rel;
		int head;
	}

	static class Doc {
		Map<String, String> meta = new LinkedHashMap<String, String>();
		List<List<Token>> sentences = new ArrayList<List<Token>>();
	}

	final List<Doc> docs = new ArrayList<Doc>();

	/** word form -> {lemma, tag}, the first reading seen. */
	final Map<String, String[]> forms = new HashMap<String, String[]>();

	final Map<String, List<String>> synsetWords = new LinkedHashMap<String, List<String>>();

	final Map<String, List<String>> hypernyms = new HashMap<String, List<String>>();

	final Map<String, List<String>> hyponyms = new HashMap<String, List<String>>();

	/** Word-profile triples: head lemma -> relation -> collocate lemma -> frequency. */
	final Map<String, Map<String, Map<String, Integer>>> triples = new HashMap<String, Map<String, Map<String, Integer>>>();

	final Map<String, Integer> lemmaFreq = new HashMap<String, Integer>();

	/** Lower-cased n-gram counts (n = 1..3, words joined by a space) for the web n-gram service. */
	final Map<String, Integer> ngrams = new HashMap<String, Integer>();

	int numTokens = 0;

	public WebServices() throws IOException {
		readCorpus();
		readLexicon();
		for (String[] f : lines("forms.txt")) {
			forms.putIfAbsent(f[0], new String[] { f[1], f[2] });
		}
	}

	private static List<String[]> lines(String name) throws IOException {
		List<String[]> result = new ArrayList<String[]>();
		InputStream in = WebServices.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("standin/" + name + " is not on the class path");
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				if (line.startsWith("#\t")) {
					result.add(new String[] { "#", line.substring(2) });
				} else if (!line.startsWith("#") && !line.trim().isEmpty()) {
					result.add(line.split("\t", -1));
				}
			}
		}
		return result;
	}

	private void readCorpus() throws IOException {
		Doc doc = null;
		for (String[] line : lines("corpus.txt")) {
			if (line[0].equals("#")) {
				doc = new Doc();
				docs.add(doc);
				for (String field : line[1].split("\t")) {
					doc.meta.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
				}
				continue;
			}
			List<Token> sentence = new ArrayList<Token>();
			for (String t : line[0].split(" ")) {
				String[] p = t.split("\\|");
				Token token = new Token();
				token.word = p[0];
				token.lemma = p[1];
				token.tag = p[2];
				token.head = Integer.parseInt(p[3]);
				token.rel = p[4];
				sentence.add(token);
				forms.putIfAbsent(token.word, new String[] { token.lemma, token.tag });
				lemmaFreq.merge(token.lemma, 1, Integer::sum);
				numTokens++;
			}
			for (Token t : sentence) {
				if (t.head > 0 && PROFILE_RELATIONS.contains(t.rel)) {
					String head = sentence.get(t.head - 1).lemma;
					addTriple(head, t.rel, t.lemma);
					addTriple(t.lemma, t.rel.equals("KON") ? "KON" : "~" + t.rel, head);
				}
			}
			for (int i = 0; i < sentence.size(); i++) {
				String gram = "";
				for (int n = 0; n < 3 && i + n < sentence.size(); n++) {
					gram += (n > 0 ? " " : "") + sentence.get(i + n).word.toLowerCase(Locale.ROOT);
					ngrams.merge(gram, 1, Integer::sum);
				}
			}
			doc.sentences.add(sentence);
		}
	}

	private void addTriple(String head, String rel, String collocate) {
		triples.computeIfAbsent(head, k -> new HashMap<String, Map<String, Integer>>())
				.computeIfAbsent(rel, k -> new HashMap<String, Integer>()).merge(collocate, 1, Integer::sum);
	}

	private void readLexicon() throws IOException {
		for (String[] s : lines("lexicon.txt")) {
			synsetWords.put(s[0], Arrays.asList(s[1].split(",")));
			List<String> up = s.length > 2 && !s[2].isEmpty() ? Arrays.asList(s[2].split(",")) : new ArrayList<String>();
			hypernyms.put(s[0], up);
			for (String h : up) {
				hyponyms.computeIfAbsent(h, k -> new ArrayList<String>()).add(s[0]);
			}
		}
	}

	// ---------------------------------------------------------------- server

	private ServerSocket http;

	private ServerSocket socket;

	/** Starts both listeners on the loopback address; port 0 takes a free port. */
	public static WebServices start(int port) throws IOException {
		WebServices services = new WebServices();
		services.http = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		services.listen(services.http, services::serveHttp);
		try {
			services.socket = new ServerSocket(SOCKET_PORT, 50, InetAddress.getLoopbackAddress());
			services.listen(services.socket, services::serveSocket);
		} catch (IOException e) {
			System.err.println("standin: port " + SOCKET_PORT + " is taken, the socket protocol is not served: " + e.getMessage());
		}
		return services;
	}

	public int port() {
		return http.getLocalPort();
	}

	public boolean servesSocket() {
		return socket != null;
	}

	interface Handler {
		void serve(Socket s) throws IOException;
	}

	private void listen(ServerSocket server, Handler handler) {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread worker = new Thread(() -> {
						try (Socket c = s) {
							handler.serve(c);
						} catch (IOException e) {
							System.err.println("standin: " + e);
						}
					});
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				b.write(c);
			}
		}
		return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Reads one request per connection and only a body sized by Content-Length; an HTTP/1.1
	 * request body sent with chunked transfer encoding is read as empty here. A CONNECT request,
	 * which a client sends to a proxy for an https URL, reaches the 404 branch, so only plain-http
	 * URLs get an answer from these handlers.
	 */
	private void serveHttp(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		String requestLine = readLine(in);
		if (requestLine == null) {
			return;
		}
		// the target is all between the method and the protocol: DDCReaderHttp sends queries unencoded
		String method = requestLine.substring(0, requestLine.indexOf(' '));
		String target = requestLine.substring(method.length() + 1, requestLine.lastIndexOf(' '));
		int length = 0;
		String line;
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		byte[] body = in.readNBytes(length);
		String path = target.replaceFirst("^https?://[^/]*", "");
		String query = path.contains("?") ? path.substring(path.indexOf('?') + 1) : "";
		int status = 200;
		String answer;
		String type = "text/plain";
		try {
			if (path.startsWith("/dtaos/ddc-cgi.perl")) {
				answer = ddc(path.substring("/dtaos/ddc-cgi.perl".length()));
				type = "application/json";
			} else if (path.startsWith("/kobra/wortprofil")) {
				answer = wordProfile(new String(body, StandardCharsets.UTF_8));
				type = "application/json";
			} else if (path.startsWith("/germanet/") || path.startsWith("/openthesaurus/")) {
				answer = lexicon(param(query, "q"), "0".equals(param(query, "case")));
				type = "application/json";
			} else if (path.startsWith("/demo/cab/query")) {
				answer = cab(param(query, "q"));
				type = "application/json";
			} else if (path.startsWith("/rest.svc/") && (path.contains("/jp?") || path.contains("/cp?"))) {
				answer = Double.toString(webLM(param(query, "p"), path.contains("/cp?")));
			} else if (path.startsWith("/palmetto-webapp/service/")) {
				String measure = path.substring("/palmetto-webapp/service/".length(), path.indexOf('?') < 0 ? path.length() : path.indexOf('?'));
				answer = Double.toString(palmetto(measure, param(query, "words")));
			} else {
				status = 404;
				answer = "no stand-in for " + target;
			}
		} catch (RuntimeException e) {
			status = 400;
			answer = "stand-in cannot answer " + target + ": " + e;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		OutputStream out = s.getOutputStream();
		out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
				+ "; charset=UTF-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	private static String param(String query, String key) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(key + "=")) {
				return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	/**
	 * reader/Socket.java's protocol: one char with the length of the query, the query; the answer
	 * likewise. The query is a DDC query over the whole corpus (an empty one matches every
	 * sentence); the answer is the number of hits and their sources.
	 */
	private void serveSocket(Socket s) throws IOException {
		Reader in = new InputStreamReader(s.getInputStream());
		int length = in.read();
		if (length < 0) {
			return;
		}
		char[] q = new char[length];
		int read = 0;
		while (read < length) {
			int n = in.read(q, read, length - read);
			if (n < 0) {
				break;
			}
			read += n;
		}
		List<int[]> hits = search(new String(q, 0, read), "copus=all");
		StringBuilder answer = new StringBuilder(hits.size() + " hits");
		for (int[] h : hits) {
			Doc d = docs.get(h[0]);
			answer.append(' ').append(fileBasename(d.meta.get("file"))).append(':').append(d.meta.get("page"));
		}
		String a = answer.length() > Character.MAX_VALUE ? answer.substring(0, Character.MAX_VALUE) : answer.toString();
		Writer out = new OutputStreamWriter(s.getOutputStream());
		out.write((char) a.length());
		out.write(a);
		out.flush();
	}

	private static String fileBasename(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	// ---------------------------------------------------------------- DDC search

	/**
	 * Answers a DDC search as DDCReaderHttp asks it: the rest of the path is the (URL-encoded)
	 * query, directly followed by the context size (one digit, 0 to 5), then "&limit=N&" and the
	 * source (copus=core, copus=all, server=data.dwds.de:50800 for DWDS20, …:50750 for Zeit).
	 */
	String ddc(String rest) {
		int limitAt = rest.lastIndexOf("&limit=");
		String head = limitAt < 0 ? rest : rest.substring(0, limitAt);
		String tail = limitAt < 0 ? "" : rest.substring(limitAt + 1);
		int context = 0;
		if (!head.isEmpty() && Character.isDigit(head.charAt(head.length() - 1))) {
			context = head.charAt(head.length() - 1) - '0';
			head = head.substring(0, head.length() - 1);
		}
		if (head.startsWith("?")) {
			head = head.substring(1);
		}
		String query;
		try {
			query = URLDecoder.decode(head, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			query = head;
		}
		int limit = Integer.MAX_VALUE;
		String source = "copus=all";
		for (String pair : tail.split("&")) {
			if (pair.startsWith("limit=")) {
				limit = Integer.parseInt(pair.substring(6));
			} else if (pair.startsWith("copus=") || pair.startsWith("server=")) {
				source = pair;
			}
		}
		List<int[]> hits = search(query, source);
		StringBuilder b = new StringBuilder("{\"hits_\":[");
		for (int i = 0; i < hits.size() && i < limit; i++) {
			int[] h = hits.get(i);
			Doc d = docs.get(h[0]);
			Map<String, Object> meta = new LinkedHashMap<String, Object>();
			meta.put("file_", d.meta.get("file"));
			meta.put("page_", d.meta.get("page"));
			meta.put("date_", d.meta.get("date"));
			meta.put("textClass", d.meta.get("class"));
			meta.put("author", d.meta.get("author"));
			meta.put("bibl", d.meta.get("title"));
			List<Object> left = new ArrayList<Object>();
			for (int k = Math.max(0, h[1] - context); k < h[1]; k++) {
				for (Token t : d.sentences.get(k)) {
					left.add(t.word);
				}
			}
			List<Object> match = new ArrayList<Object>();
			List<Token> sentence = d.sentences.get(h[1]);
			for (int k = 0; k < sentence.size(); k++) {
				Token t = sentence.get(k);
				match.add(Arrays.asList((Object) h[2 + k], t.word, Integer.toString(t.head), t.rel, t.tag, t.lemma));
			}
			List<Object> right = new ArrayList<Object>();
			for (int k = h[1] + 1; k <= h[1] + context && k < d.sentences.size(); k++) {
				for (Token t : d.sentences.get(k)) {
					right.add(t.word);
				}
			}
			Map<String, Object> hit = new LinkedHashMap<String, Object>();
			hit.put("meta_", meta);
			hit.put("ctx_", Arrays.asList(left, match, right));
			b.append(i > 0 ? "," : "").append(json(hit));
		}
		return b.append("],\"nhits_\":").append(hits.size()).append('}').toString();
	}

	/** The sources' documents by their "corpus" field. */
	private boolean inSource(Doc d, String source) {
		String corpus = d.meta.get("corpus");
		switch (source) {
		case "copus=core":
			return corpus.equals("core");
		case "server=data.dwds.de:50800":
			return corpus.equals("dwds20");
		case "server=data.dwds.de:50750":
			return corpus.equals("zeit");
		default:
			return true;
		}
	}

	/**
	 * The hits of a query in corpus order: {document, sentence, then per token 1 if it is matched}.
	 * A query that is no DDC query is taken as a regular expression over the sentence text.
	 */
	List<int[]> search(String query, String source) {
		Node node = null;
		Pattern regex = null;
		if (!query.trim().isEmpty()) {
			try {
				node = new QueryParser(query).parse();
			} catch (IllegalArgumentException e) {
				try {
					regex = Pattern.compile(query);
				} catch (PatternSyntaxException e2) {
					return new ArrayList<int[]>();
				}
			}
		}
		List<int[]> hits = new ArrayList<int[]>();
		for (int d = 0; d < docs.size(); d++) {
			if (!inSource(docs.get(d), source)) {
				continue;
			}
			for (int s = 0; s < docs.get(d).sentences.size(); s++) {
				List<Token> sentence = docs.get(d).sentences.get(s);
				int[] m;
				if (regex != null) {
					m = regexMatch(regex, sentence);
				} else {
					m = node == null ? new int[sentence.size()] : node.eval(sentence);
				}
				if (m != null) {
					int[] hit = new int[2 + sentence.size()];
					hit[0] = d;
					hit[1] = s;
					System.arraycopy(m, 0, hit, 2, m.length);
					hits.add(hit);
				}
			}
		}
		return hits;
	}

	private static int[] regexMatch(Pattern regex, List<Token> sentence) {
		StringBuilder text = new StringBuilder();
		int[] starts = new int[sentence.size()];
		for (int k = 0; k < sentence.size(); k++) {
			text.append(k > 0 ? " " : "");
			starts[k] = text.length();
			text.append(sentence.get(k).word);
		}
		Matcher m = regex.matcher(text);
		if (!m.find()) {
			return null;
		}
		int[] result = new int[sentence.size()];
		for (int k = 0; k < sentence.size(); k++) {
			if (starts[k] < m.end() && starts[k] + sentence.get(k).word.length() > m.start()) {
				result[k] = 1;
			}
		}
		return result;
	}

	/**
	 * A part of a query; eval gives per token of a sentence the match id of the term that matched it
	 * (1, or N after "=N"; 0 where none did), or null where the part fails.
	 */
	interface Node {
		int[] eval(List<Token> sentence);
	}

	/** Adds the matches of b to a. */
	static int[] union(int[] a, int[] b) {
		for (int k = 0; k < a.length; k++) {
			a[k] = a[k] != 0 ? a[k] : b[k];
		}
		return a;
	}

	/** One token condition: attribute (w = word or lemma, @ = exact word, p, l) and a value with * wildcards. */
	static class Term {
		final String attr;
		final Pattern value;
		int id = 1;

		Term(String attr, String value, boolean regex) {
			this.attr = attr;
			this.value = regex ? Pattern.compile(value)
					: Pattern.compile(Pattern.quote(value).replace("*", "\\E.*\\Q"),
							attr.equals("p") || attr.equals("@") ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		}

		boolean matches(Token t) {
			switch (attr) {
			case "p":
				return value.matcher(t.tag).matches();
			case "l":
				return value.matcher(t.lemma).matches();
			case "@":
				return value.matcher(t.word).matches();
			case "/":
				return value.matcher(t.word).find();
			default:
				return value.matcher(t.word).matches() || value.matcher(t.lemma).matches();
			}
		}
	}

	/** Parses DDC's query forms: terms joined by "with", phrases with "#N" gaps, !, &&, ||, brackets; juxtaposition is &&. */
	static class QueryParser {
		private final List<String> tokens = new ArrayList<String>();
		private int pos = 0;

		QueryParser(String query) {
			Matcher m = Pattern.compile("\\s+|&&|\\|\\||[\"()!]|#\\d+|\\$[pwl]=[^\\s\"()!&|]*|/[^/]+/|@[^\\s\"()!&|]+|=\\d+|[\\p{L}\\p{N}*_\\-]+|.")
					.matcher(query);
			while (m.find()) {
				if (!m.group().trim().isEmpty()) {
					tokens.add(m.group());
				}
			}
		}

		private String peek() {
			return pos < tokens.size() ? tokens.get(pos) : null;
		}

		private String next() {
			String t = peek();
			if (t == null) {
				throw new IllegalArgumentException("unexpected end of query");
			}
			pos++;
			return t;
		}

		Node parse() {
			Node n = or();
			if (peek() != null) {
				throw new IllegalArgumentException("unexpected '" + peek() + "'");
			}
			return n;
		}

		private Node or() {
			Node n = and();
			while ("||".equals(peek())) {
				next();
				Node a = n, b = and();
				n = s -> {
					int[] x = a.eval(s), y = b.eval(s);
					return x == null ? y : y == null ? x : union(x, y);
				};
			}
			return n;
		}

		private Node and() {
			Node n = unary();
			while (peek() != null && !peek().equals("||") && !peek().equals(")")) {
				if ("&&".equals(peek())) {
					next();
				}
				Node a = n, b = unary();
				n = s -> {
					int[] x = a.eval(s), y = x == null ? null : b.eval(s);
					return y == null ? null : union(x, y);
				};
			}
			return n;
		}

		private Node unary() {
			String t = next();
			if (t.equals("!")) {
				Node a = unary();
				return s -> a.eval(s) == null ? new int[s.size()] : null;
			}
			if (t.equals("(")) {
				Node a = or();
				if (!")".equals(next())) {
					throw new IllegalArgumentException("missing ')'");
				}
				return a;
			}
			if (t.equals("\"")) {
				return phrase();
			}
			pos--;
			List<Term> terms = tokenTerms();
			return s -> {
				int[] m = new int[s.size()];
				boolean any = false;
				for (int k = 0; k < s.size(); k++) {
					if (all(terms, s.get(k))) {
						m[k] = terms.get(0).id;
						any = true;
					}
				}
				return any ? m : null;
			};
		}

		private static boolean all(List<Term> terms, Token t) {
			for (Term term : terms) {
				if (!term.matches(t)) {
					return false;
				}
			}
			return true;
		}

		/** term ("with" term)* ["=N"], the match id N of the token (1 without it) kept in the first term */
		private List<Term> tokenTerms() {
			List<Term> terms = new ArrayList<Term>();
			terms.add(term(next()));
			while ("with".equals(peek())) {
				next();
				terms.add(term(next()));
			}
			if (peek() != null && peek().matches("=\\d+")) {
				terms.get(0).id = Integer.parseInt(next().substring(1));
			}
			return terms;
		}

		private static Term term(String t) {
			if (t.startsWith("$") && t.length() > 3) {
				return new Term(t.substring(1, 2).equals("w") ? "@" : t.substring(1, 2), t.substring(3), false);
			}
			if (t.startsWith("@")) {
				return new Term("@", t.substring(1), false);
			}
			if (t.startsWith("/") && t.endsWith("/") && t.length() > 2) {
				return new Term("/", t.substring(1, t.length() - 1), true);
			}
			if (t.matches("[\\p{L}\\p{N}*_\\-]+") && !t.equals("with")) {
				return new Term("w", t, false);
			}
			throw new IllegalArgumentException("not a DDC term: '" + t + "'");
		}

		/** A phrase: token conditions in order, adjacent, or with at most N tokens between after "#N". */
		private Node phrase() {
			List<List<Term>> items = new ArrayList<List<Term>>();
			List<Integer> gaps = new ArrayList<Integer>();
			int gap = 0;
			while (!"\"".equals(peek())) {
				if (peek() == null) {
					throw new IllegalArgumentException("missing '\"'");
				}
				if (peek().startsWith("#")) {
					gap = Integer.parseInt(next().substring(1));
					continue;
				}
				gaps.add(gap);
				items.add(tokenTerms());
				gap = 0;
			}
			next();
			if (items.isEmpty()) {
				throw new IllegalArgumentException("empty phrase");
			}
			return s -> {
				int[] result = null;
				for (int start = 0; start < s.size(); start++) {
					int[] m = phraseAt(items, gaps, s, 0, start);
					if (m != null) {
						result = result == null ? m : union(result, m);
					}
				}
				return result;
			};
		}

		private static int[] phraseAt(List<List<Term>> items, List<Integer> gaps, List<Token> s, int item, int at) {
			if (!all(items.get(item), s.get(at))) {
				return null;
			}
			int[] m = item == items.size() - 1 ? new int[s.size()] : null;
			for (int next = at + 1; m == null && next <= at + 1 + gaps.get(item + 1) && next < s.size(); next++) {
				m = phraseAt(items, gaps, s, item + 1, next);
			}
			if (m != null) {
				m[at] = items.get(item).get(0).id;
			}
			return m;
		}
	}

	// ---------------------------------------------------------------- word profile

	static final Set<String> PROFILE_RELATIONS = new HashSet<String>(Arrays.asList("KON", "GMOD", "SUBJ", "SUBJA",
			"SUBJP", "OBJ", "OBJA", "OBJD", "PRED", "ADV", "ATTR", "KOM", "PP", "VZ"));

	/**
	 * The word profile of a word: per requested relation the co-occurring lemmas with
	 * log-Dice = 14 + log2(2 f(w,R,c) / (f(w) + f(c))) and MI.log_f = log2(f(w,R,c) N / (f(w) f(c))) * ln(f(w,R,c) + 1),
	 * the frequencies being lemma counts in the corpus (N tokens); the "number" best by "order_by" per relation.
	 */
	@SuppressWarnings("unchecked")
	String wordProfile(String body) {
		JSONObject request;
		try {
			request = (JSONObject) ((JSONObject) new JSONParser().parse(body)).get("request");
		} catch (org.json.simple.parser.ParseException e) {
			throw new IllegalArgumentException("request is no JSON: " + e);
		}
		JSONObject input = (JSONObject) request.get("input");
		JSONObject output = (JSONObject) request.get("output");
		String word = input.get("word").toString();
		boolean caseSensitive = !"0".equals(String.valueOf(input.get("case_sensitive")));
		boolean lemmatize = !"0".equals(String.valueOf(input.get("lemmatizer")));
		int number = output.get("number") == null ? Integer.MAX_VALUE : ((Number) output.get("number")).intValue();
		String orderBy = output.get("order_by") == null ? "log_dice" : output.get("order_by").toString();
		double minFreq = output.get("min_freq") == null ? 0 : ((Number) output.get("min_freq")).doubleValue();
		double minStat = output.get("min_stat") == null ? Double.NEGATIVE_INFINITY : ((Number) output.get("min_stat")).doubleValue();
		List<String> relations = new ArrayList<String>();
		for (Object r : (List<Object>) output.get("relations")) {
			relations.add(r.toString());
		}
		Set<String> lemmas = new java.util.LinkedHashSet<String>();
		for (String lemma : lemmaFreq.keySet()) {
			if (caseSensitive ? lemma.equals(word) : lemma.equalsIgnoreCase(word)) {
				lemmas.add(lemma);
			}
		}
		if (lemmatize) {
			for (Map.Entry<String, String[]> f : forms.entrySet()) {
				if (lemmaFreq.containsKey(f.getValue()[0]) && (caseSensitive ? f.getKey().equals(word) : f.getKey().equalsIgnoreCase(word))) {
					lemmas.add(f.getValue()[0]);
				}
			}
		}
		if (lemmas.isEmpty()) {
			lemmas.add(word);
		}
		List<Object> resultSet = new ArrayList<Object>();
		for (String lemma : lemmas) {
			List<Object> cooccurrences = new ArrayList<Object>();
			Map<String, Map<String, Integer>> byRelation = triples.getOrDefault(lemma, Collections.emptyMap());
			for (String relation : relations) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map.Entry<String, Integer> c : byRelation.getOrDefault(relation, Collections.emptyMap()).entrySet()) {
					double f = c.getValue(), fw = lemmaFreq.get(lemma), fc = lemmaFreq.get(c.getKey());
					Map<String, Object> score = new LinkedHashMap<String, Object>();
					score.put("log_dice", 14 + Math.log(2 * f / (fw + fc)) / Math.log(2));
					score.put("mi_log_freq", Math.log(f * numTokens / (fw * fc)) / Math.log(2) * Math.log(f + 1));
					score.put("frequency", f);
					double stat = score.containsKey(orderBy) ? (Double) score.get(orderBy) : (Double) score.get("log_dice");
					if (f < minFreq || stat < minStat) {
						continue;
					}
					Map<String, Object> co = new LinkedHashMap<String, Object>();
					co.put("lemma", c.getKey());
					co.put("relation", relation);
					co.put("score", score);
					list.add(co);
				}
				list.sort((a, b) -> {
					Map<String, Object> sa = (Map<String, Object>) a.get("score"), sb = (Map<String, Object>) b.get("score");
					String key = sa.containsKey(orderBy) ? orderBy : "log_dice";
					int c = Double.compare((Double) sb.get(key), (Double) sa.get(key));
					return c != 0 ? c : a.get("lemma").toString().compareTo(b.get("lemma").toString());
				});
				cooccurrences.addAll(list.subList(0, Math.min(number, list.size())));
			}
			Map<String, Object> meta = new LinkedHashMap<String, Object>();
			meta.put("word", word);
			meta.put("lemma", lemma);
			meta.put("frequency", lemmaFreq.getOrDefault(lemma, 0));
			meta.put("relations", relations);
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("meta_info", meta);
			result.put("cooccurrences", cooccurrences);
			resultSet.add(result);
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("result_set", resultSet);
		return json(answer);
	}

	// ---------------------------------------------------------------- GermaNet, OpenThesaurus

	/** The synsets containing the word, each with its words and those of its direct hypernyms and hyponyms. */
	String lexicon(String word, boolean ignoreCase) {
		List<Object> synsets = new ArrayList<Object>();
		for (Map.Entry<String, List<String>> s : synsetWords.entrySet()) {
			boolean found = false;
			for (String w : s.getValue()) {
				found |= ignoreCase ? w.equalsIgnoreCase(word) : w.equals(word);
			}
			if (!found) {
				continue;
			}
			Map<String, Object> synset = new LinkedHashMap<String, Object>();
			synset.put("id", s.getKey());
			synset.put("orth", s.getValue());
			synset.put("hyperonyms", related(hypernyms.get(s.getKey())));
			synset.put("hyponyms", related(hyponyms.get(s.getKey())));
			synsets.add(synset);
		}
		return json(synsets);
	}

	private List<Object> related(List<String> ids) {
		List<Object> result = new ArrayList<Object>();
		if (ids != null) {
			for (String id : ids) {
				Map<String, Object> synset = new LinkedHashMap<String, Object>();
				synset.put("id", id);
				synset.put("orth", synsetWords.get(id));
				result.add(synset);
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- CAB

	/** Tokens of the text, sentence by sentence, each with its moot lemma and tag; unknown forms are their own lemma, tagged XY. */
	String cab(String text) {
		// Only looks up forms that were seen; unlike CAB, which normalises historical spellings to
		// modern forms before it lemmatises and tags, no spelling is rewritten here.
		List<Object> body = new ArrayList<Object>();
		List<Object> tokens = new ArrayList<Object>();
		Matcher m = Pattern.compile("[\\p{L}\\p{N}ſ*\\-]+|[^\\s\\p{L}\\p{N}]").matcher(text);
		while (m.find()) {
			String t = m.group();
			String[] reading = forms.get(t);
			if (reading == null) {
				reading = forms.get(t.toLowerCase(Locale.ROOT));
			}
			if (reading == null && t.matches("\\p{P}")) {
				reading = new String[] { t, t.matches("[.!?]") ? "$." : t.equals(",") ? "$," : "$(" };
			}
			Map<String, Object> moot = new LinkedHashMap<String, Object>();
			moot.put("word", t);
			moot.put("tag", reading == null ? "XY" : reading[1]);
			moot.put("lemma", reading == null ? t : reading[0]);
			Map<String, Object> token = new LinkedHashMap<String, Object>();
			token.put("text", t);
			token.put("moot", moot);
			tokens.add(token);
			if (t.matches("[.!?]")) {
				body.add(Collections.singletonMap("tokens", tokens));
				tokens = new ArrayList<Object>();
			}
		}
		if (!tokens.isEmpty()) {
			body.add(Collections.singletonMap("tokens", tokens));
		}
		return json(Collections.singletonMap("body", body));
	}

	// ---------------------------------------------------------------- web n-grams

	/**
	 * log10 of the joint probability of the words (cp: of the last word given the others) under a
	 * trigram model of the corpus: P(w|u v) = 0.7 c(u v w)/c(u v) + 0.3 P(w|v), likewise for
	 * bigrams, down to the add-one unigram (c(w) + 1) / (N + V + 1); counts of lower-cased words.
	 */
	public double webLM(String phrase, boolean conditional) {
		String[] w = phrase.trim().toLowerCase(Locale.ROOT).split("\\s+");
		double log = 0;
		for (int i = conditional ? w.length - 1 : 0; i < w.length; i++) {
			log += Math.log10(pInterpolated(w, i));
		}
		return log;
	}

	private double pInterpolated(String[] w, int i) {
		int vocabulary = 0;
		for (String g : ngrams.keySet()) {
			vocabulary += g.contains(" ") ? 0 : 1;
		}
		double p = (ngrams.getOrDefault(w[i], 0) + 1.0) / (numTokens + vocabulary + 1);
		for (int n = 1; n <= 2 && i - n >= 0; n++) {
			String history = String.join(" ", Arrays.copyOfRange(w, i - n, i));
			int c = ngrams.getOrDefault(history, 0);
			if (c == 0) {
				break;
			}
			p = 0.7 * ngrams.getOrDefault(history + " " + w[i], 0) / c + 0.3 * p;
		}
		return p;
	}

	// ---------------------------------------------------------------- Palmetto

	/**
	 * The coherence of the words as Palmetto defines it, over the corpus: uci = mean PMI of all pairs
	 * and npmi = mean normalised PMI, from sliding windows of 10 tokens; umass = mean over pairs
	 * (i > j) of log((D(wi,wj) + eps) / D(wj)) over documents. A word matches a token by its lower-cased
	 * form or lemma; a pair with an unseen word adds 0.
	 */
	public double palmetto(String measure, String words) {
		String[] w = words.trim().toLowerCase(Locale.ROOT).split("[\\s+]+");
		List<Set<String>> units = new ArrayList<Set<String>>();
		for (Doc d : docs) {
			List<Token> tokens = new ArrayList<Token>();
			for (List<Token> s : d.sentences) {
				tokens.addAll(s);
			}
			int window = measure.equals("umass") ? tokens.size() : 10;
			for (int start = 0; start == 0 || start + window <= tokens.size(); start++) {
				Set<String> unit = new HashSet<String>();
				for (Token t : tokens.subList(start, Math.min(tokens.size(), start + window))) {
					unit.add(t.word.toLowerCase(Locale.ROOT));
					unit.add(t.lemma.toLowerCase(Locale.ROOT));
				}
				units.add(unit);
			}
		}
		double eps = 1e-12, sum = 0;
		int pairs = 0;
		for (int i = 0; i < w.length; i++) {
			for (int j = 0; j < i; j++) {
				double ci = 0, cj = 0, cij = 0;
				for (Set<String> u : units) {
					ci += u.contains(w[i]) ? 1 : 0;
					cj += u.contains(w[j]) ? 1 : 0;
					cij += u.contains(w[i]) && u.contains(w[j]) ? 1 : 0;
				}
				pairs++;
				if (ci == 0 || cj == 0) {
					continue;
				}
				double n = units.size();
				if (measure.equals("umass")) {
					sum += Math.log((cij / n + eps) / (cj / n));
				} else {
					double pmi = Math.log((cij / n + eps) / (ci / n * cj / n));
					sum += measure.equals("npmi") ? pmi / -Math.log(cij / n + eps) : pmi;
				}
			}
		}
		return pairs == 0 ? 0 : sum / pairs;
	}

	// ---------------------------------------------------------------- JSON

	/** JSON text of maps, lists, strings, numbers and booleans; non-ASCII characters as \\u escapes. */
	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		write(o, b);
		return b.toString();
	}

	private static void write(Object o, StringBuilder b) {
		if (o == null) {
			b.append("null");
		} else if (o instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(first ? "" : ",");
				write(e.getKey().toString(), b);
				b.append(':');
				write(e.getValue(), b);
				first = false;
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object e : (List<?>) o) {
				b.append(first ? "" : ",");
				write(e, b);
				first = false;
			}
			b.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			b.append(o);
		} else {
			b.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				} else if (c < 0x20 || c > 0x7e) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
			b.append('"');
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		WebServices services = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("stand-in services on 127.0.0.1:" + services.port() + " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
				+ services.port() + ")" + (services.servesSocket() ? ", socket protocol on 127.0.0.1:" + SOCKET_PORT : ""));
		Thread.currentThread().join();
	}
}
