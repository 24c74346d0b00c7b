package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.impl.TaskRunnerImpl;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One command to the cloud server with its params, run by {@link CloudServices#addTransaction}.
 * Params added before the transaction starts wait and are sent when it starts, later ones at
 * once; {@link #finish()} says that no more params follow, and the server then answers with its
 * final result or an error. A transaction created disabled is not started before {@link #enable()}.
 * Every outcome reaches the listener once, on the queue of the thread that created the
 * transaction; a cancel is reported as an error of type {@link TransactionError#CANCELED}.
 */
public class Transaction {
	public interface Listener {
		void onTransactionStarted(Transaction transaction);

		void onTransactionResult(Transaction transaction, TransactionResult result, boolean initializeOnly);

		void onTransactionError(Transaction transaction, TransactionError error);
	}

	public interface StateListener {
		void onReady(Transaction transaction);

		void onFinished(Transaction transaction);
	}

	private final String commandId;
	private final Data.Dictionary settings;
	private final Listener listener;
	private final int timeoutMs;
	private final TaskQueue queue;
	private final List<Param> pendingParams = new ArrayList<Param>();

	private boolean enabled;
	private boolean finished;
	private boolean done;
	private int priority;
	private StateListener stateListener;
	private CommandContext context;

	private final Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			if (!done) {
				sendControl("cancel");
				end(new TransactionError(Transaction.this, TransactionError.TIMEOUT), true);
			}
		}
	};

	public Transaction(String commandId, Data.Dictionary settings, Listener listener, int timeoutMs) {
		this(commandId, settings, listener, timeoutMs, true);
	}

	/**
	 * @param timeoutMs
	 *            how long to wait for the final result once the transaction is started and finished
	 * @param enabled
	 *            false to keep the transaction from starting until {@link #enable()}
	 */
	public Transaction(String commandId, Data.Dictionary settings, Listener listener, int timeoutMs, boolean enabled) {
		Preconditions.checkNotNull("commandId", commandId);
		Preconditions.checkNotNull("listener", listener);
		this.commandId = commandId;
		this.settings = settings;
		this.listener = listener;
		this.timeoutMs = timeoutMs;
		this.enabled = enabled;
		this.queue = new TaskRunnerImpl();
	}

	public String getCommandId() {
		return commandId;
	}

	public void addParam(Param param) {
		Preconditions.checkNotNull("param", param);
		Preconditions.checkState(this, !finished, "Transaction already finished");
		if (done) {
			return;
		}
		if (context != null) {
			context.send(param);
		} else {
			pendingParams.add(param);
		}
	}

	/** No more params follow. */
	public void finish() {
		if (finished) {
			return;
		}
		finished = true;
		if (context != null && !done) {
			sendControl("end");
			context.queue.postDelayed(timeoutTask, timeoutMs);
		}
	}

	public void enable() {
		if (!enabled) {
			enabled = true;
			if (stateListener != null && !done) {
				stateListener.onReady(this);
			}
		}
	}

	public void cancel() {
		if (done) {
			return;
		}
		sendControl("cancel");
		end(new TransactionError(this, TransactionError.CANCELED), false);
	}

	public void onAdded() {
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	/** A transaction that has already ended tells a new state listener so at once. */
	public void setStateListener(final StateListener stateListener) {
		this.stateListener = stateListener;
		if (stateListener != null && done) {
			queue.post(new Runnable() {
				@Override
				public void run() {
					if (Transaction.this.stateListener == stateListener) {
						stateListener.onFinished(Transaction.this);
					}
				}
			});
		}
	}

	/** Ready to start when enabled; an ended transaction is ready so that its queue moves on. */
	public boolean isReady() {
		return enabled || done;
	}

	public Listener getListener() {
		return listener;
	}

	public void start(CommandContext context) {
		if (done) {
			if (stateListener != null) {
				stateListener.onFinished(this);
			}
			return;
		}
		this.context = context;
		context.connection.register(context.transactionId, this);
		JSONObject begin = new JSONObject();
		try {
			begin.put("command", commandId);
			if (settings != null) {
				begin.put("settings", settings.toJSON());
			}
		} catch (JSONException e) {
			end(new TransactionError(this, TransactionError.REQUEST_ERROR), true);
			return;
		}
		context.send("begin", begin);
		for (Param param : pendingParams) {
			context.send(param);
		}
		pendingParams.clear();
		if (finished) {
			sendControl("end");
			context.queue.postDelayed(timeoutTask, timeoutMs);
		}
	}

	/** A result from the server; the final one ends the transaction. */
	void onServerResult(Data.Dictionary contents, boolean isFinal) {
		if (done) {
			return;
		}
		TransactionResult result = new TransactionResult(contents, isFinal);
		if (isFinal) {
			done = true;
			release();
		}
		listener.onTransactionResult(this, result, false);
		if (isFinal && stateListener != null) {
			stateListener.onFinished(this);
		}
	}

	/** An error from the server or the connection. */
	void onFailure(TransactionError error) {
		if (!done) {
			end(error, true);
		}
	}

	private void sendControl(String type) {
		if (context != null) {
			context.send(type, new JSONObject());
		}
	}

	private void release() {
		if (context != null) {
			context.queue.removeCallbacks(timeoutTask);
			context.connection.unregister(context.transactionId);
		}
	}

	/**
	 * Ends the transaction with an error. A cancel is reported on a later turn of the queue, so
	 * that a caller cancelling from a callback is not called back inside it.
	 */
	private void end(final TransactionError error, boolean now) {
		done = true;
		release();
		Runnable report = new Runnable() {
			@Override
			public void run() {
				listener.onTransactionError(Transaction.this, error);
				if (stateListener != null) {
					stateListener.onFinished(Transaction.this);
				}
			}
		};
		if (now) {
			report.run();
		} else {
			queue.post(report);
		}
	}
}
