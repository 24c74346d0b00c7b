/*
 * Turns calls on a reflective listener proxy into BtServiceListener calls: the two service
 * callbacks are passed on with their argument array wrapped in BtServiceListenerParams, equals is
 * answered by identity, and other methods go to the listener.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BtListenerInvocationHandler implements InvocationHandler {
	
	public static final String TAG = "BtListenerInvocationHandler";
	/**
	 * As a constant true, every proxied call is logged with the listener and the method.
	 */
	public static final boolean DEBUG = true;
	
	/**
	 * When null, invoke handles nothing and returns null for every call.
	 */
	protected BtServiceListener mBtServiceListener;

	public BtListenerInvocationHandler(BtServiceListener btServiceListener) {
		mBtServiceListener = btServiceListener;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		if (DEBUG) Log.d(TAG, "BtListenerInvocationHandler.invoke() mBtServiceListener = " + mBtServiceListener + " method = " + method);
		// A null method or listener skips all dispatch, equals included, so the call yields null.
		if (method != null && mBtServiceListener != null) {			
			if (method.getName().equals("onServiceConnected")) {
				// Both callbacks fall through to the final null return.
				mBtServiceListener.onServiceConnected(new BtServiceListenerParams(args));
			} else if (method.getName().equals("onServiceDisconnected"))
				mBtServiceListener.onServiceDisconnected(new BtServiceListenerParams(args));
			else {
				// Any other method is invoked reflectively on mBtServiceListener. Access and
				// target exceptions are only logged, and null is returned.
				// Identity equality for the proxy itself.
				if (method.getName().equals("equals") && args != null && args.length == 1)
					return proxy == args[0];
				try {
					return method.invoke(mBtServiceListener, args);
				} catch (IllegalAccessException e) {
					Log.e(TAG, "ListenerInvocationHandler.invoke() IllegalAccessException calling " + method, e);				
				} catch (InvocationTargetException e) {
					Log.e(TAG, "ListenerInvocationHandler.invoke() InvocationTargetException calling " + method, e);
				}
			}
		}
		return null;
	}
}
