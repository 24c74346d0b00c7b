package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a started {@link Transaction} sends through: the connection and the transaction's id on
 * it, and the queue its callbacks run on.
 */
public class CommandContext {
	final CloudConnection connection;
	final int transactionId;
	final TaskQueue queue;

	CommandContext(CloudConnection connection, int transactionId, TaskQueue queue) {
		this.connection = connection;
		this.transactionId = transactionId;
		this.queue = queue;
	}

	/** Sends one message of this transaction: {"msg": type, "id": id, ...}. */
	final void send(String type, JSONObject message) {
		try {
			message.put("msg", type);
			message.put("id", transactionId);
		} catch (JSONException e) {
			Logger.error(this, "Cannot build message " + type, e);
			return;
		}
		connection.send(message);
	}

	final void send(Param param) {
		JSONObject message = new JSONObject();
		try {
			message.put("name", param.name);
			param.writeTo(message);
		} catch (JSONException e) {
			Logger.error(this, "Cannot write param " + param.name, e);
			return;
		}
		send("param", message);
	}
}
