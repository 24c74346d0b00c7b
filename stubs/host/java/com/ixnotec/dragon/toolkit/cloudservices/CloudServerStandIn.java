package com.ixnotec.dragon.toolkit.cloudservices;

import android.util.Base64;

import com.ixnotec.dragon.toolkit.core.data.Data;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import speex.SpeexCodec;

/**
 * Stand-in for the cloud speech server that CloudServices talks to (CloudConnection's JSON lines),
 * listening on 127.0.0.1 at a free port, over TLS when asked (with a self-signed certificate for
 * 127.0.0.1 that it makes itself). It does the work itself, with no canned answers:
 * <ul>
 * <li>Sign-in, HTTP on the same port: POST /oauth/client gives a client id and secret made from
 * the app id, device and platform sent; POST /oauth/token gives a bearer token made from the
 * client id. A Basic authorization with an empty id or key is refused (401). The token that each
 * connection greets with is kept ({@link #getGreetingTokens()}).</li>
 * <li>*_ASR_CMD: the candidates are the phrases of the grammars sent (instant item lists) and of
 * the stored lists the request names; the audio (PCM, or Speex through SpeexCodec) is cut into
 * 20 ms frames, runs of loud frames count as words, and the candidate whose word count is
 * nearest wins, scored by loudness. A checksum_list entry that differs from the stored list's
 * asks for a forced upload. No candidates or no speech is an error. NVC_ASR_CMD also answers the
 * best phrase as interpretation XML (see {@link #interpretationXml}).</li>
 * <li>*_APP_CMD, or a recognition that names a service: the service's response (see
 * {@link #service}).</li>
 * <li>*_TTS_CMD: a tone of 60 ms per character of the text (tags left out), in the codec asked for,
 * sent in 20 ms chunks before the final result. No text is an error.</li>
 * <li>*_DATA_UPLOAD_CMD: applies each data block's clear_all, add and remove to the stored lists
 * (or deletes them all), checks the block count and, for a delta, the list's current checksum, and
 * answers the new checksums it keeps.</li>
 * <li>*_DATA_DOWNLOAD_CMD: serves a stored list in chunks from a position, starting over
 * (purge_all) when the version asked for is not the stored one.</li>
 * </ul>
 * Other commands are errors. {@link #dropConnections()} cuts every connection, as a network
 * failure would.
 */
public final class CloudServerStandIn implements Closeable {
	public static final int ERROR_BAD_REQUEST = 400;
	public static final int ERROR_NOT_FOUND = 404;
	public static final int ERROR_CHECKSUM = 409;
	public static final int ERROR_NO_MATCH = 422;

	private static final int SPEECH_RMS = 300;
	private static final int MIN_SILENCE_FRAMES = 5;

	/** A word list the server keeps: its items and the checksum the client gave it. */
	static final class StoredList {
		final String type;
		final List<String> items = new ArrayList<String>();
		String checksum;

		StoredList(String type) {
			this.type = type;
		}
	}

	private final ServerSocket serverSocket;
	private final String certificate;
	private final List<String> greetingTokens = new CopyOnWriteArrayList<String>();
	private int tokens;
	private final Map<String, StoredList> lists = new HashMap<String, StoredList>();
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private int sessions;

	public CloudServerStandIn() throws IOException {
		this(false);
	}

	public CloudServerStandIn(boolean tls) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		if (tls) {
			KeyStore keys = selfSigned();
			certificate = pem(keys);
			serverSocket = serverContext(keys).getServerSocketFactory().createServerSocket(0, 50, local);
		} else {
			certificate = null;
			serverSocket = new ServerSocket(0, 50, local);
		}
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "CloudServerStandIn");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** The certificate served over TLS, in PEM, or null. */
	public String getCertificate() {
		return certificate;
	}

	/** The token of each connection's greeting, in order (null for a greeting without one). */
	public List<String> getGreetingTokens() {
		return new ArrayList<String>(greetingTokens);
	}

	/** The items of a stored list, or null. */
	public synchronized List<String> getList(String id) {
		StoredList list = lists.get(id);
		return list == null ? null : new ArrayList<String>(list.items);
	}

	public void dropConnections() {
		for (Socket socket : clients) {
			closeQuietly(socket);
		}
	}

	@Override
	public void close() {
		closeQuietly(serverSocket);
		dropConnections();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				clients.add(socket);
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}, "CloudServerStandIn client");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One request in progress: its command, settings, params in order and audio samples. */
	private static final class Request {
		final String command;
		final Data.Dictionary settings;
		final List<Data.Dictionary> params = new ArrayList<Data.Dictionary>();
		final List<String> paramNames = new ArrayList<String>();
		final List<short[]> audio = new ArrayList<short[]>();
		int rate = 16000;

		Request(String command, Data.Dictionary settings) {
			this.command = command;
			this.settings = settings;
		}
	}

	private void serve(Socket socket) {
		Map<Integer, Request> requests = new HashMap<Integer, Request>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("POST ")) {
					signIn(line.split(" ")[1], in, out);
					break;
				}
				JSONObject message = new JSONObject(line);
				String type = message.getString("msg");
				if (type.equals("connect")) {
					greetingTokens.add(message.optString("access_token", null));
					JSONObject session = new JSONObject();
					session.put("msg", "session");
					synchronized (this) {
						session.put("session_id", "session-" + (++sessions));
					}
					send(out, session);
					continue;
				}
				int id = message.getInt("id");
				if (type.equals("begin")) {
					JSONObject settings = message.optJSONObject("settings");
					requests.put(id, new Request(message.getString("command"),
							settings == null ? new Data.Dictionary() : (Data.Dictionary) Data.createFromJSON(settings)));
				} else if (type.equals("param")) {
					Request request = requests.get(id);
					if (request != null) {
						addParam(request, message);
					}
				} else if (type.equals("cancel")) {
					requests.remove(id);
				} else if (type.equals("end")) {
					Request request = requests.remove(id);
					if (request != null) {
						answer(out, id, request);
					}
				}
			}
		} catch (IOException e) {
			// The client left or the connection was dropped.
		} catch (JSONException e) {
			// A malformed line ends the connection.
		} finally {
			clients.remove(socket);
			closeQuietly(socket);
		}
	}

	// Sign-in

	/** Answers one HTTP request for a client id or a token, then the connection closes. */
	private void signIn(String path, BufferedReader in, Writer out) throws IOException, JSONException {
		Map<String, String> headers = new HashMap<String, String>();
		for (String header; (header = in.readLine()) != null && !header.isEmpty();) {
			int colon = header.indexOf(':');
			headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
		}
		char[] body = new char[Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "0")];
		for (int n = 0, read; n < body.length && (read = in.read(body, n, body.length - n)) > 0; n += read) {
		}
		String authorization = headers.get("authorization");
		String[] basic = authorization == null || !authorization.startsWith("Basic ") ? new String[0]
				: new String(Base64.decode(authorization.substring(6), Base64.DEFAULT), StandardCharsets.UTF_8).split(":", 2);
		JSONObject answer = new JSONObject();
		int status = 200;
		if (basic.length < 2 || basic[0].isEmpty() || basic[1].isEmpty()) {
			status = 401;
			answer.put("error", "invalid_client");
		} else if (path.equals("/oauth/client")) {
			JSONObject request = new JSONObject(new String(body));
			String clientId = request.optString("nmaid") + "." + request.optString("platform") + "."
					+ Integer.toHexString(request.optString("deviceId").hashCode());
			answer.put("clientId", clientId);
			answer.put("clientSecret", Integer.toHexString((basic[1] + "/" + clientId).hashCode()));
		} else if (path.equals("/oauth/token")) {
			String grant = new String(body).replaceAll(".*grant_type=([^&]*).*", "$1");
			synchronized (this) {
				answer.put("access_token", basic[0] + "." + grant + "." + (++tokens));
			}
			answer.put("token_type", "bearer");
			answer.put("refresh_token", "refresh." + answer.getString("access_token"));
			answer.put("expires_in", 3600);
			answer.put("scope", "speech");
			answer.put("nuanceUserId", "user." + basic[0]);
		} else {
			status = 404;
			answer.put("error", "not_found");
		}
		String json = answer.toString();
		out.write("HTTP/1.1 " + status + (status == 200 ? " OK" : " Refused") + "\r\nContent-Type: application/json\r\n"
				+ "Content-Length: " + json.getBytes(StandardCharsets.UTF_8).length + "\r\nConnection: close\r\n\r\n" + json);
		out.flush();
	}

	private static void addParam(Request request, JSONObject message) throws JSONException {
		if (message.getString("kind").equals("audio")) {
			if (message.has("data")) {
				byte[] bytes = Base64.decode(message.getString("data"), Base64.DEFAULT);
				request.rate = message.getInt("rate");
				request.audio.add(message.getString("codec").equals("PCM_16") ? pcm(bytes) : SpeexCodec.decode(bytes));
			}
			return;
		}
		request.paramNames.add(message.getString("name"));
		request.params.add((Data.Dictionary) Data.createFromJSON(message.getJSONObject("data")));
	}

	private void answer(Writer out, int id, Request request) throws IOException, JSONException {
		String command = request.command;
		try {
			if (command.endsWith("_ASR_CMD")) {
				result(out, id, service(request, recognize(request)), true);
			} else if (command.endsWith("_APP_CMD")) {
				result(out, id, service(request, null), true);
			} else if (command.endsWith("_TTS_CMD")) {
				speak(out, id, request);
			} else if (command.endsWith("_DATA_UPLOAD_CMD")) {
				result(out, id, upload(request), true);
			} else if (command.endsWith("_DATA_DOWNLOAD_CMD")) {
				result(out, id, download(request), true);
			} else {
				throw new RequestError(ERROR_BAD_REQUEST, "Unknown command " + command);
			}
		} catch (RequestError e) {
			JSONObject error = new JSONObject();
			error.put("msg", "error");
			error.put("id", id);
			error.put("code", e.code);
			error.put("text", e.getMessage());
			send(out, error);
		}
	}

	private static final class RequestError extends Exception {
		final int code;

		RequestError(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	// Recognition

	private Data.Dictionary recognize(Request request) throws RequestError {
		Map<String, String> candidates = new LinkedHashMap<String, String>();
		Data.Sequence forceUpload = new Data.Sequence();
		for (Data.Dictionary param : request.params) {
			collectCandidates(param, candidates, forceUpload);
		}
		if (candidates.isEmpty()) {
			throw new RequestError(ERROR_NOT_FOUND, "No grammar to recognize with");
		}
		short[] samples = join(request.audio);
		int frame = SpeexCodec.getFrameSize(request.rate);
		int frames = samples.length / frame;
		int words = 0;
		int silence = MIN_SILENCE_FRAMES;
		long energy = 0;
		int speechFrames = 0;
		int first = -1;
		int last = 0;
		for (int f = 0; f < frames; f++) {
			double sum = 0;
			for (int i = f * frame; i < (f + 1) * frame; i++) {
				sum += (double) samples[i] * samples[i];
			}
			int rms = (int) Math.sqrt(sum / frame);
			if (rms >= SPEECH_RMS) {
				if (silence >= MIN_SILENCE_FRAMES) {
					words++;
				}
				silence = 0;
				first = first < 0 ? f : first;
				last = f + 1;
				energy += rms;
				speechFrames++;
			} else {
				silence++;
			}
		}
		if (words == 0) {
			throw new RequestError(ERROR_NO_MATCH, "No speech in the audio");
		}
		int score = (int) Math.min(100, energy / speechFrames / 100);

		List<String> ranked = new ArrayList<String>(candidates.keySet());
		final int heard = words;
		java.util.Collections.sort(ranked, new java.util.Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Math.abs(wordCount(a) - heard) - Math.abs(wordCount(b) - heard);
			}
		});
		Data.Sequence choices = new Data.Sequence();
		for (String phrase : ranked) {
			Data.Dictionary choice = new Data.Dictionary();
			choice.put("trans", phrase);
			choice.put("score", Math.max(0, score - 10 * Math.abs(wordCount(phrase) - heard)));
			Data.Sequence pieces = new Data.Sequence();
			for (String word : phrase.trim().split("\\s+")) {
				Data.Dictionary piece = new Data.Dictionary();
				piece.put("trans", word);
				pieces.add(piece);
			}
			choice.put("pieces", pieces);
			choices.add(choice);
		}
		Data.Dictionary result = new Data.Dictionary();
		result.put("choices", choices);
		if (forceUpload.size() > 0) {
			result.put("force_upload_flags", forceUpload);
		}
		if (request.command.equals("NVC_ASR_CMD")) {
			int ms = 1000 * frame / request.rate;
			result.put("result_format", "interp_xml_results");
			result.put("xml_results", interpretationXml(ranked.get(0), candidates.get(ranked.get(0)),
					choices.getDictionary(0).getInt("score").value, first * ms, last * ms));
		}
		return result;
	}

	/**
	 * A service named in a param answers with its name, the data sent with it and, after a
	 * recognition, the best transcription, which also gets an interpretation: the service as the
	 * intent of that literal. A recognition without a service is answered as it is.
	 */
	private static Data.Dictionary service(Request request, Data.Dictionary recognition) throws RequestError {
		Data.Dictionary asked = null;
		for (Data.Dictionary param : request.params) {
			if (param.getString("service") != null) {
				asked = param;
			}
		}
		if (asked == null) {
			if (recognition == null) {
				throw new RequestError(ERROR_BAD_REQUEST, "No service named");
			}
			return recognition;
		}
		Data.Dictionary result = recognition != null ? recognition : new Data.Dictionary();
		Data.Dictionary response = new Data.Dictionary();
		response.put("service", asked.getString("service"));
		if (asked.get("data") != null) {
			response.put("data", asked.get("data"));
		}
		if (recognition != null) {
			Data.String best = recognition.getSequence("choices").getDictionary(0).getString("trans");
			response.put("literal", best);
			Data.Dictionary meaning = new Data.Dictionary();
			meaning.put("intent", asked.getString("service"));
			meaning.put("literal", best);
			Data.Dictionary interpretation = new Data.Dictionary();
			interpretation.put("format", "intent");
			interpretation.put("version", "1");
			interpretation.put("result", meaning);
			result.put("interpretation", interpretation);
		}
		result.put("service_response", response);
		return result;
	}

	/**
	 * Walks a param for grammar entries: an instant item list gives its items, an entry naming a
	 * stored list gives that list's items, and one with a checksum is checked against it.
	 */
	private synchronized void collectCandidates(Data data, Map<String, String> candidates, Data.Sequence forceUpload) {
		if (data instanceof Data.Sequence) {
			for (Data item : ((Data.Sequence) data).getValues()) {
				collectCandidates(item, candidates, forceUpload);
			}
			return;
		}
		if (!(data instanceof Data.Dictionary)) {
			return;
		}
		Data.Dictionary dict = (Data.Dictionary) data;
		Data.String id = dict.getString("id");
		Data.String type = dict.getString("type");
		if (id != null && type != null) {
			if (type.value.equals("instant_item_list") && dict.getSequence("item_list") != null) {
				for (Data item : dict.getSequence("item_list").getValues()) {
					candidates.putIfAbsent(text(item), id.value);
				}
			} else if (dict.getString("checksum") != null) {
				StoredList list = lists.get(id.value);
				if (list == null || !dict.getString("checksum").value.equals(list.checksum)) {
					Data.Dictionary flag = new Data.Dictionary();
					flag.put("id", id.value);
					flag.put("force_upload", 1);
					forceUpload.add(flag);
				}
			} else if (lists.containsKey(id.value)) {
				for (String item : lists.get(id.value).items) {
					candidates.putIfAbsent(item, id.value);
				}
			}
		}
		for (Map.Entry<String, Data> entry : dict.getEntries()) {
			collectCandidates(entry.getValue(), candidates, forceUpload);
		}
	}

	/**
	 * The interpretation XML that DictationResultManager.createInterpretationResult reads: one
	 * interpretation with the list as its rule (SLOT_TYPE), the phrase's words as the post-ITN input,
	 * each an equal share of the speech heard, and a details element named after the list holding
	 * the phrase.
	 */
	private static String interpretationXml(String phrase, String list, int score, int startMs, int endMs) {
		String confidence = String.valueOf(score / 100.0);
		String[] words = phrase.trim().split("\\s+");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><interpretation confidence=\"")
				.append(confidence).append("\"><SLOT_TYPE>").append(escape(list)).append("</SLOT_TYPE><alternatives><input type=\"post-itn\">");
		for (int i = 0; i < words.length; i++) {
			xml.append("<word start=\"").append(startMs + (endMs - startMs) * i / words.length)
					.append("\" end=\"").append(startMs + (endMs - startMs) * (i + 1) / words.length)
					.append("\" confidence=\"").append(confidence).append("\">").append(escape(words[i])).append("</word>");
		}
		return xml.append("</input></alternatives><details><").append(list).append(" confidence=\"").append(confidence)
				.append("\">").append(escape(phrase)).append("</").append(list).append("></details></interpretation></result>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static int wordCount(String phrase) {
		return phrase.trim().split("\\s+").length;
	}

	// Text to speech

	private void speak(Writer out, int id, Request request) throws IOException, JSONException, RequestError {
		String text = null;
		for (Data.Dictionary param : request.params) {
			if (param.getString("tts_input") != null) {
				text = param.getString("tts_input").value;
			}
		}
		if (text == null || text.replaceAll("<[^>]*>", "").trim().isEmpty()) {
			throw new RequestError(ERROR_BAD_REQUEST, "No text to read");
		}
		text = text.replaceAll("<[^>]*>", "");
		Data.String codec = request.settings.getString("audio_codec");
		Data.Integer rate = request.settings.getInt("audio_rate");
		int hz = rate != null ? rate.value : 16000;
		boolean speex = codec != null && codec.value.equals("SPEEX");
		int frame = SpeexCodec.getFrameSize(hz);
		short[] pcm = new short[text.length() * 3 * frame];
		for (int i = 0; i < pcm.length; i++) {
			boolean space = Character.isWhitespace(text.charAt(i / (3 * frame)));
			pcm[i] = space ? 0 : (short) (8000 * Math.sin(2 * Math.PI * 440 * i / hz));
		}
		for (int start = 0; start < pcm.length; start += frame) {
			short[] chunk = java.util.Arrays.copyOfRange(pcm, start, start + frame);
			Data.Dictionary audio = new Data.Dictionary();
			audio.put("audio", speex ? SpeexCodec.encode(chunk) : bytes(chunk));
			result(out, id, audio, false);
		}
		result(out, id, new Data.Dictionary(), true);
	}

	// Word lists

	private synchronized Data.Dictionary upload(Request request) throws RequestError {
		int blocks = 0;
		Data.Dictionary done = null;
		Set<String> cleared = new LinkedHashSet<String>();
		Map<String, StoredList> updated = new HashMap<String, StoredList>();
		for (String id : lists.keySet()) {
			updated.put(id, copy(lists.get(id)));
		}
		for (int p = 0; p < request.params.size(); p++) {
			Data.Dictionary param = request.params.get(p);
			if (request.paramNames.get(p).equals("UPLOAD_DONE")) {
				done = param;
				continue;
			}
			blocks++;
			Data.Integer deleteAll = param.getInt("delete_all");
			if (deleteAll != null && deleteAll.value == 1) {
				updated.clear();
			}
			Data.Sequence dataList = param.getSequence("data_list");
			for (int i = 0; dataList != null && i < dataList.size(); i++) {
				Data.Dictionary entry = dataList.getDictionary(i);
				String id = entry.getString("id").value;
				StoredList list = updated.get(id);
				if (list == null) {
					list = new StoredList(entry.getString("type").value);
					updated.put(id, list);
				}
				Data.Sequence actions = entry.getSequence("actions");
				for (int a = 0; a < actions.size(); a++) {
					Data.Dictionary action = actions.getDictionary(a);
					String name = action.getString("action").value;
					if (name.equals("clear_all")) {
						list.items.clear();
						cleared.add(id);
						continue;
					}
					Data.Sequence items = action.getDictionary("content").getSequence("list");
					for (Data item : items.getValues()) {
						if (name.equals("add")) {
							list.items.add(text(item));
						} else {
							list.items.remove(text(item));
						}
					}
				}
			}
		}
		if (done == null || done.getInt("num_data_blocks") == null || done.getInt("num_data_blocks").value != blocks) {
			throw new RequestError(ERROR_BAD_REQUEST, "Expected " + blocks + " data blocks");
		}
		Data.Sequence answered = new Data.Sequence();
		Data.Sequence checksums = done.getSequence("checksums");
		for (int i = 0; checksums != null && i < checksums.size(); i++) {
			Data.Dictionary checksum = checksums.getDictionary(i);
			String id = checksum.getString("id").value;
			StoredList list = updated.get(id);
			if (list == null) {
				list = new StoredList(checksum.getString("type").value);
				updated.put(id, list);
			}
			StoredList before = lists.get(id);
			if (!cleared.contains(id) && before != null && before.checksum != null
					&& !before.checksum.equals(checksum.getString("current_checksum").value)) {
				throw new RequestError(ERROR_CHECKSUM, "The server holds another version of " + id);
			}
			list.checksum = checksum.getString("new_checksum").value;
			Data.Dictionary entry = new Data.Dictionary();
			entry.put("id", id);
			entry.put("type", list.type);
			entry.put("checksum", list.checksum);
			entry.put("count", list.items.size());
			answered.add(entry);
		}
		lists.clear();
		lists.putAll(updated);
		Data.Dictionary result = new Data.Dictionary();
		result.put("checksums", answered);
		return result;
	}

	private synchronized Data.Dictionary download(Request request) throws RequestError {
		Data.Dictionary ask = request.params.isEmpty() ? new Data.Dictionary() : request.params.get(0);
		Data.String id = ask.getString("id");
		StoredList list = id == null ? null : lists.get(id.value);
		if (list == null) {
			throw new RequestError(ERROR_NOT_FOUND, "No data under " + (id == null ? null : id.value));
		}
		String version = list.checksum != null ? list.checksum : "";
		int position = ask.getInt("position") != null ? ask.getInt("position").value : 0;
		int max = ask.getInt("max_items") != null && ask.getInt("max_items").value > 0 ? ask.getInt("max_items").value : Integer.MAX_VALUE;
		Data.Sequence actions = new Data.Sequence();
		Data.String askedVersion = ask.getString("version");
		if (askedVersion == null || !askedVersion.value.equals(version) || position > list.items.size()) {
			if (position > 0 || (askedVersion != null && !askedVersion.value.isEmpty())) {
				actions.add("purge_all");
			}
			position = 0;
		}
		int end = (int) Math.min(list.items.size(), (long) position + max);
		Data.Sequence data = new Data.Sequence();
		for (String item : list.items.subList(position, end)) {
			data.add(item);
		}
		actions.add(end < list.items.size() ? "request_more" : "complete");
		Data.Dictionary result = new Data.Dictionary();
		result.put("actions", actions);
		result.put("data", data);
		result.put("position", end);
		result.put("total", list.items.size());
		result.put("version", version);
		return result;
	}

	// Helpers

	private static StoredList copy(StoredList list) {
		StoredList copy = new StoredList(list.type);
		copy.items.addAll(list.items);
		copy.checksum = list.checksum;
		return copy;
	}

	/** A list item's text: the string itself, or a contact's full name. */
	private static String text(Data item) {
		if (item instanceof Data.String) {
			return ((Data.String) item).value;
		}
		if (item instanceof Data.Dictionary && ((Data.Dictionary) item).getString("full_name") != null) {
			return ((Data.Dictionary) item).getString("full_name").value;
		}
		return item.toString();
	}

	private static void result(Writer out, int id, Data.Dictionary data, boolean isFinal) throws IOException, JSONException {
		JSONObject result = new JSONObject();
		result.put("msg", "result");
		result.put("id", id);
		result.put("final", isFinal);
		result.put("data", data.toJSON());
		send(out, result);
	}

	private static void send(Writer out, JSONObject message) throws IOException {
		synchronized (out) {
			out.write(message.toString());
			out.write('\n');
			out.flush();
		}
	}

	private static short[] join(List<short[]> parts) {
		int length = 0;
		for (short[] part : parts) {
			length += part.length;
		}
		short[] all = new short[length];
		int at = 0;
		for (short[] part : parts) {
			System.arraycopy(part, 0, all, at, part.length);
			at += part.length;
		}
		return all;
	}

	private static short[] pcm(byte[] bytes) {
		short[] samples = new short[bytes.length / 2];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
		}
		return samples;
	}

	private static byte[] bytes(short[] samples) {
		byte[] bytes = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			bytes[2 * i] = (byte) samples[i];
			bytes[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		return bytes;
	}

	// TLS

	/** A fresh EC key and an X.509 certificate for 127.0.0.1 signed with it, DER-encoded by hand. */
	private static KeyStore selfSigned() throws IOException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec("secp256r1"));
			KeyPair pair = generator.generateKeyPair();
			// ecdsa-with-SHA256, commonName, subjectAltName
			byte[] algorithm = der(0x30, new byte[] { 6, 8, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 4, 3, 2 });
			byte[] name = der(0x30, der(0x31, der(0x30, new byte[] { 6, 3, 0x55, 4, 3 }, der(0x0c, "127.0.0.1".getBytes(StandardCharsets.UTF_8)))));
			// The wall clock: Robolectric's clock, which System.currentTimeMillis reads here, starts in 1970.
			long now = java.time.Instant.now().toEpochMilli();
			byte[] validity = der(0x30, time(now - 3600000L), time(now + 86400000L));
			byte[] altName = der(0xa3, der(0x30, der(0x30, new byte[] { 6, 3, 0x55, 0x1d, 0x11 },
					der(0x04, der(0x30, der(0x87, new byte[] { 127, 0, 0, 1 }))))));
			byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[] { 2 })), der(0x02, BigInteger.valueOf(now).toByteArray()),
					algorithm, name, validity, name, pair.getPublic().getEncoded(), altName);
			Signature signer = Signature.getInstance("SHA256withECDSA");
			signer.initSign(pair.getPrivate());
			signer.update(tbs);
			byte[] certificate = der(0x30, tbs, algorithm, der(0x03, new byte[] { 0 }, signer.sign()));
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(null, null);
			keys.setKeyEntry("server", pair.getPrivate(), new char[0], new Certificate[] {
					CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate)) });
			return keys;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static SSLContext serverContext(KeyStore keys) throws IOException {
		try {
			KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			managers.init(keys, new char[0]);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(managers.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** One DER element: the tag, the length of the parts, the parts. */
	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			body.write(part, 0, part.length);
		}
		int length = body.size();
		ByteArrayOutputStream element = new ByteArrayOutputStream();
		element.write(tag);
		if (length >= 128) {
			element.write(length >= 256 ? 0x82 : 0x81);
			if (length >= 256) {
				element.write(length >> 8);
			}
		}
		element.write(length);
		element.write(body.toByteArray(), 0, length);
		return element.toByteArray();
	}

	private static byte[] time(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return der(0x17, format.format(new Date(millis)).getBytes(StandardCharsets.US_ASCII));
	}

	private static String pem(KeyStore keys) throws IOException {
		try {
			return "-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder().encodeToString(keys.getCertificate("server").getEncoded())
					+ "\n-----END CERTIFICATE-----\n";
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// Already closed.
		}
	}
}
