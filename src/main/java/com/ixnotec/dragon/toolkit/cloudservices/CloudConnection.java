package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.impl.HttpRequestImpl;
import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One TCP connection to the cloud server (TLS when the config has an {@link SSLConfig}, trusting
 * as it says), carrying JSON lines both ways. It opens once the sign-in has given a token; what is
 * sent before waits. The client opens with {"msg": "connect", ...} and the server
 * answers {"msg": "session", "session_id": ...}. Each transaction then sends "begin" (command and
 * settings), "param" (Data trees in their own JSON, audio in base64), "end" or "cancel", all with
 * its id; the server answers "result" (with "final" and "data") or "error" ("code", "text",
 * "prompt"). Lines are written on one sender thread and read on a reader thread; what they
 * report runs on the main queue. When the connection drops, every transaction on it fails with a
 * connection error; when the sign-in fails, with a sign-in error.
 */
final class CloudConnection {
	interface Listener {
		void onSessionStarted(CloudConnection connection, String sessionId);

		void onConnectionClosed(CloudConnection connection);
	}

	private static final int CONNECT_TIMEOUT_MS = 10000;

	private final CloudConfig config;
	private final TaskQueue mainQueue;
	private final Listener listener;
	private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "CloudConnection sender");
			thread.setDaemon(true);
			return thread;
		}
	});
	private final Map<Integer, Transaction> transactions = new ConcurrentHashMap<Integer, Transaction>();
	private volatile boolean closed;
	private Socket socket;
	private Writer out;
	private final List<JSONObject> waiting = new ArrayList<JSONObject>();

	CloudConnection(CloudConfig config, TaskQueue mainQueue, Listener listener) {
		this.config = config;
		this.mainQueue = mainQueue;
		this.listener = listener;
	}

	boolean isClosed() {
		return closed;
	}

	/** Connects on the sender thread and sends the greeting; messages sent meanwhile wait. */
	void open(final JSONObject greeting) {
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					SSLConfig ssl = config.sslConfig();
					Socket s = ssl != null ? HttpRequestImpl.trusting(ssl.trust()).getSocketFactory().createSocket() : new Socket();
					s.connect(new InetSocketAddress(config.host, config.port), CONNECT_TIMEOUT_MS);
					socket = s;
					out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
					final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					Thread reader = new Thread(new Runnable() {
						@Override
						public void run() {
							readLoop(in);
						}
					}, "CloudConnection reader");
					reader.setDaemon(true);
					reader.start();
					greeting.put("msg", "connect");
					write(greeting);
					for (JSONObject message : waiting) {
						write(message);
					}
					waiting.clear();
				} catch (Exception e) {
					fail("Cannot connect to " + config.host + ":" + config.port + ": " + e);
				}
			}
		});
	}

	void register(int transactionId, Transaction transaction) {
		transactions.put(transactionId, transaction);
	}

	void unregister(int transactionId) {
		transactions.remove(transactionId);
	}

	void send(final JSONObject message) {
		try {
			sender.execute(new Runnable() {
				@Override
				public void run() {
					try {
						write(message);
					} catch (IOException e) {
						fail("Cannot send: " + e);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			// Closed: the transactions on this connection have failed or will.
		}
	}

	void close() {
		closed = true;
		try {
			sender.execute(new Runnable() {
				@Override
				public void run() {
					closeSocket();
				}
			});
			sender.shutdown();
		} catch (RejectedExecutionException e) {
			// Already closed after a failure.
		}
	}

	/**
	 * No token came: the transactions on this connection end with the sign-in error, or as a
	 * connection error (a time-out) when the server gave no answer.
	 */
	void failSignIn(CloudError error) {
		boolean timeout = error.getType() == CloudError.TYPE_TIMEOUT;
		boolean unanswered = timeout || error.getType() == CloudError.TYPE_HTTP && error.getHttpStatus() == 0;
		fail("Sign-in failed: " + error, unanswered ? null : error,
				timeout ? TransactionError.TIMEOUT : TransactionError.CONNECTION_ERROR);
	}

	private void write(JSONObject message) throws IOException {
		if (closed) {
			return;
		} else if (out == null) {
			waiting.add(message);
			return;
		}
		out.write(message.toString());
		out.write('\n');
		out.flush();
	}

	private void readLoop(BufferedReader in) {
		try {
			String line;
			while ((line = in.readLine()) != null) {
				dispatch(new JSONObject(line));
			}
			fail("Connection closed by the server");
		} catch (IOException e) {
			fail("Connection lost: " + e);
		} catch (JSONException e) {
			fail("Bad message from the server: " + e);
		}
	}

	private void dispatch(final JSONObject message) throws JSONException {
		String type = message.getString("msg");
		if (type.equals("session")) {
			final String sessionId = message.getString("session_id");
			mainQueue.post(new Runnable() {
				@Override
				public void run() {
					listener.onSessionStarted(CloudConnection.this, sessionId);
				}
			});
			return;
		}
		final Transaction transaction = transactions.get(message.getInt("id"));
		if (transaction == null) {
			// Answers to a transaction that has already ended are dropped.
			return;
		}
		if (type.equals("result")) {
			final Data data = Data.createFromJSON(message.getJSONObject("data"));
			final boolean isFinal = message.getBoolean("final");
			mainQueue.post(new Runnable() {
				@Override
				public void run() {
					transaction.onServerResult(data instanceof Data.Dictionary ? (Data.Dictionary) data : new Data.Dictionary(), isFinal);
				}
			});
		} else if (type.equals("error")) {
			final TransactionError error = new TransactionError(transaction, TransactionError.SERVER_ERROR,
					message.optInt("code"), message.optString("text", null), message.optString("prompt", null));
			mainQueue.post(new Runnable() {
				@Override
				public void run() {
					transaction.onFailure(error);
				}
			});
		}
	}

	private void fail(final String reason) {
		fail(reason, null, TransactionError.CONNECTION_ERROR);
	}

	private void fail(final String reason, final CloudError signInError, final int type) {
		if (closed) {
			return;
		}
		closed = true;
		Logger.warn(this, reason);
		closeSocket();
		sender.shutdown();
		mainQueue.post(new Runnable() {
			@Override
			public void run() {
				List<Transaction> dropped = new ArrayList<Transaction>(transactions.values());
				transactions.clear();
				for (Transaction transaction : dropped) {
					transaction.onFailure(signInError != null ? new TransactionError(transaction, signInError)
							: new TransactionError(transaction, type, type, reason, null));
				}
				listener.onConnectionClosed(CloudConnection.this);
			}
		});
	}

	private void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// Already closed.
		}
	}
}
