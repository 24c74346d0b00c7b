/*
 * Runs queued transactions one at a time in priority order for a cloud service subclass.
 * addTransaction posts to the task queue, where the transaction is inserted and given a state
 * listener. startNextTransaction starts the queue head only when nothing is active, the subclass
 * allows it and the head reports ready. Listener callbacks and connection changes call
 * startNextTransaction again, so the queue advances as transactions finish or become ready.
 * release cancels the active transaction and every waiting one.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.impl.TaskRunnerImpl;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;
import com.ixnotec.dragon.toolkit.oem.platform.util.Preconditions;

abstract class CloudServicesBase extends CloudServices {
	protected final TaskQueue _mainThreadHandler;

	/**
	 * Holds waiting transactions only; a transaction leaves this queue when it starts. It must
	 * stay a LinkedList because insertByPriority casts to that type.
	 */
	private final Queue<Transaction> transactionQueue;

	private Transaction activeTransaction;

	private boolean released;

	CloudServicesBase(TaskQueue mainThreadHandler) {

		Logger.debug(CloudServicesBase.this, "CloudServicesBase() mainThreadHandler:" + mainThreadHandler);

		// A null handler falls back to a new TaskRunnerImpl.
		this._mainThreadHandler = mainThreadHandler != null ? mainThreadHandler : new TaskRunnerImpl();
		this.transactionQueue = new LinkedList<Transaction>();
	}

	@Override
	public void release() {

		Logger.debug(CloudServicesBase.this, "release()");

		Preconditions.checkState(this, !this.released);
		this.released = true;

		// Copy the queue before cancelling its transactions
		final List<Transaction> notCancelledTnx = new ArrayList<Transaction>(transactionQueue.size());
		notCancelledTnx.addAll(transactionQueue);
		// The queue is cleared before any cancel. If a cancel leads to onFinished, the listener
		// then finds nothing to remove or start, and the loop below does not iterate the live
		// queue.
		transactionQueue.clear();

		if (activeTransaction != null) {
			activeTransaction.cancel();
			activeTransaction = null;
		}

		for (Transaction tnxToCancel : notCancelledTnx) {
			tnxToCancel.cancel();
		}
	}

	@Override
	public void addTransaction(final Transaction newTransaction, final int priority) {
		Preconditions.checkNotNull("transaction", newTransaction);
		_mainThreadHandler.post(new Runnable() {
			@Override
			public final void run() {
				Preconditions.checkState(this, !released);

				newTransaction.onAdded();
				newTransaction.setPriority(priority);

				insertByPriority(newTransaction);
				newTransaction.setStateListener(new Transaction.StateListener() {
					@Override
					public final void onReady(Transaction server) {
						// Only a ready head can unblock the queue; a ready transaction further
						// back waits until it reaches the head.
						if (transactionQueue.isEmpty() == false && transactionQueue.peek() == server) {
							startNextTransaction();
						}
					}

					@Override
					public final void onFinished(Transaction server) {
						server.setStateListener(null);
						// A finished transaction is either the active one or still waiting (for
						// example, cancelled before it started), so it is dropped from whichever
						// place holds it.
						if (activeTransaction == server) {
							activeTransaction = null;
						} else {
							transactionQueue.remove(server);
						}
						startNextTransaction();
					}
				});

				startNextTransaction();
			}
		});
	}

	@Override
	public int getTransactionCount() {
		int ret = transactionQueue.size();
		// The active transaction is counted along with the waiting ones.
		if (activeTransaction != null)
			ret++;
		return ret;
	}

	@Override
	public Transaction currentTransaction() {
		return activeTransaction;
	}

	protected void connectionStateChanged() {
		startNextTransaction();
	}

	protected abstract boolean canStartTransaction();

	protected abstract CommandContext createCommandContext(Transaction transaction);

	private void startNextTransaction() {
		// Readiness is checked only for the head, so a head that is not ready blocks the
		// lower-priority transactions behind it.
		if (this.activeTransaction == null && canStartTransaction() && !this.transactionQueue.isEmpty()
				&& transactionQueue.peek().isReady()) {
			Transaction transaction = transactionQueue.remove();
			activeTransaction = transaction;
			CommandContext context = createCommandContext(transaction);

			// The listener is told the transaction started before start receives its context.
			activeTransaction.getListener().onTransactionStarted(activeTransaction);

			this.activeTransaction.start(context);
		}
	}

	@Override
	public TaskQueue getMainThreadHandler() {
		return this._mainThreadHandler;
	}

	// Higher priorities go first; equal priorities keep insertion order
	private void insertByPriority(Transaction newTransaction) {
		LinkedList<Transaction> queue = (LinkedList<Transaction>) transactionQueue;
		for (int i = 0; i < queue.size(); i++) {
			Transaction tnx = queue.get(i);
			// Example: with queued priorities 5, 3, 3, a new 4 is inserted at index 1, while a new
			// 3 finds no lower priority and is appended after both 3s.
			if (newTransaction.getPriority() > tnx.getPriority()) {
				queue.add(i, newTransaction);
				return;
			}
		}
		queue.add(newTransaction);
	}
}
