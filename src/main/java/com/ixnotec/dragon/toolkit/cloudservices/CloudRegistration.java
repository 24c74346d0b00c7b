/*
 * Obtains client credentials from an authorization server and then OAuth tokens per login, sharing
 * each result among all callers that ask with the same parameters. newRegistration keys a static
 * table by a hash of the registration parameters. A finished entry is reused and an in-flight one
 * gains the caller as a waiter; otherwise a cached JSON file is tried, and failing that a POST to
 * "/oauth/client" is sent and its result is written back to that file. Each registration counts
 * its holders, and release tears it down when the count returns to zero. getSession repeats the
 * join-or-request pattern per login against "/oauth/token", reusing, renewing or requesting a
 * token, and every result reaches callers by being posted to a task queue.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixnotec.dragon.toolkit.oem.impl.Logger;
import com.ixnotec.dragon.toolkit.oem.impl.TaskRunnerImpl;
import com.ixnotec.dragon.toolkit.oem.platform.AppContext;
import com.ixnotec.dragon.toolkit.oem.platform.FileManager;
import com.ixnotec.dragon.toolkit.oem.platform.HttpClient;
import com.ixnotec.dragon.toolkit.oem.platform.JsonSerializable;
import com.ixnotec.dragon.toolkit.oem.platform.OemFactory;
import com.ixnotec.dragon.toolkit.oem.platform.TaskQueue;
import com.ixnotec.dragon.toolkit.oem.platform.json.JsonMap;
import com.ixnotec.dragon.toolkit.util.internal.Base64Util;

/**
 * Holds one client's credentials (clientId, clientSecret), the parameters that obtained them, and
 * the token sessions created with them. toParameters serialises an instance to the cache file.
 */
class CloudRegistration implements JsonSerializable {
   /**
    * Keyed by the hash string built in newRegistration. An entry either holds a finished
    * registration or holds waiters for a request still in flight.
    */
   private final static Hashtable<String, RegistrationEntry> registrations = new Hashtable<String, RegistrationEntry>();
   /**
    * Guards the registrations table and every change to refCount. newRegistration holds it for its
    * whole body, so lookups, file loading and entry creation for one key never interleave.
    */
   private final static Object registrationLock = new Object();

   /**
    * The registrations table key this instance was stored under. release removes the entry by this
    * value, so a registration loaded from file carries the key saved in that file.
    */
   private final String key;
   private final String nmaid;
   private final String clientId;
   private final String clientSecret;
   private final String deviceId;
   private final String platform;
   private final String asHost;
   private final int asPort;

   /**
    * Sends getSession's token requests and is cancelled by release. It is null for a registration
    * parsed from file until newRegistration assigns a fresh client.
    */
   private HttpClient httpClient;
   /**
    * One count per callback that received this registration. release undoes one, and at zero this
    * registration is torn down.
    */
   private volatile int refCount = 0;
   /**
    * Token state keyed by ProviderId_UserId of the login, or by a fixed key for anonymous
    * requests. Guarded by sessionLock.
    */
   private final Hashtable<String, SessionEntry> sessions = new Hashtable<String, SessionEntry>();
   private final Object sessionLock = new Object();

   /**
    * refCount starts at zero; the code that creates an instance increments it once for each
    * callback that will receive it.
    */
   protected CloudRegistration(String key, String nmaid, String deviceId,
      String platform, String clientId, String clientSecret, String asHost,
      int asPort, HttpClient httpClient) {
      this.key = key;
      this.nmaid = nmaid;
      this.clientId = clientId;
      this.clientSecret = clientSecret;
      this.deviceId = deviceId;
      this.platform = platform;
      this.asHost = asHost;
      this.asPort = asPort;
      this.httpClient = httpClient;
   }

   /**
    * Called through the caller's TaskQueue once a registration is reused, loaded or received, or
    * once its request fails.
    */
   interface RegistrationCallback {
      public void onNewRegistrationSucceeded(CloudRegistration reg);
      public void onNewRegistrationFailed(CloudError error);
   }

   /**
    * Delivers a registration to callback in one of three ways: it reuses the one in memory, loads
    * it from the cached file, or requests a new one from "/oauth/client". Every success adds one
    * reference, which the receiver must balance with release.
    */
   static void newRegistration(final String nmaid, final String nmaidKey,
         final String deviceId, final String platform, final String asHost,
         final int asPort, final RegistrationCallback callback,
         final boolean reset, final FileManager fileManager,
         final boolean useTls, final String customCA,
         final String userAgentSegment, AppContext appContext) {
      // Held for the whole method, including file reads and sending the request. The HTTP
      // callbacks take it again to update the entry.
      synchronized (registrationLock) {
         Logger.debug(CloudRegistration.class, "newRegistration(" + nmaid + ", ***, "
            + deviceId + ", " + platform + ", " + asHost
            + ", " + asPort + ", " + reset + ")");
         // Each call creates its own TaskQueue, which is stored in the caller's waiter so later
         // results are posted to it.
         TaskQueue handler = new TaskRunnerImpl();

         // Registration already exists, or exists in the saved file?
         final String k = String.valueOf((nmaid + "_" + deviceId + "_" + platform + "_" + asHost
            + "_" + asPort).hashCode());
         // The key is the decimal String hashCode of nmaid_deviceId_platform_asHost_asPort, and it
         // may be negative. For example, inputs A, d, p, h, 443 hash "A_d_p_h_443", and the cache
         // file name is that number plus ".reg". Different parameters with equal hashes share a
         // key, which is why a loaded file's fields are compared below.
         final String filename = k + ".reg";

         // A reset discards the cached file and any finished in-memory entry, so the code below
         // sends a fresh request or joins one already in flight.
         if (reset) {
            Logger.debug(CloudRegistration.class, "newRegistration() resetting");
            RegistrationEntry pendingRe = registrations.get(k);
            // An entry with waiters is kept so that this caller joins the request already in
            // flight. A finished or empty entry is dropped.
            if (pendingRe == null || pendingRe.listeners.size() == 0) {
               registrations.remove(k);
            }
            // Deleting the file forces the network path even when no entry was in memory.
            fileManager.delete2(filename);

            // verify that deleted
            if (fileManager.exists2(filename)) {
               Logger.warn(CloudRegistration.class, "newRegistration(): reset failed - deleting old cached registration failed!!! (" + filename + ")");
               // not much that we can do...
            }
         }

         final RegistrationEntry re = registrations.get(k);
         Logger.debug(CloudRegistration.class, "newRegistration() re:" + re
            + (re == null ? "" : ", re._requests.size():" + re.listeners.size() + ", re._reg:" + re.registration));
         // An entry with neither waiters nor a registration is left behind by a failed request and
         // counts as absent, so this call tries again.
         if (re != null && (re.listeners.size() != 0 || re.registration != null)) {
            // Already being created

            // Existing registration request?
            if (re.listeners.size() == 0) {
               // Reuse
               final CloudRegistration reg = re.registration;
               // One reference per delivered callback, taken under registrationLock like the
               // decrement in release; this caller must call release once.
               reg.refCount++;
               handler.post(new Runnable() {
                  public final void run() {
                     Logger.debug(CloudRegistration.class, "newRegistration() onNewRegistrationSucceeded(" + reg + ") on reuse");
                     callback.onNewRegistrationSucceeded(reg);
                  }
               });
            } else {
               // Wait for completion
               Logger.debug(CloudRegistration.class, "newRegistration() add listener");
               // Joins the in-flight request. On success the response handler counts a reference
               // for this waiter; either way it posts the result to this waiter's queue.
               RegistrationEntry.RegistrationWaiter waiter = new RegistrationEntry.RegistrationWaiter(callback, handler);
               re.listeners.add(waiter);
            }
            return;
         }

         // Is there a saved registration file
         else if (fileManager.exists2(filename)) {
            Logger.debug(CloudRegistration.class, "newRegistration() " + filename + " exists");
            final int fileSize = fileManager.length(filename);
            final FileInputStream instream = fileManager.openInput(filename);
            // The whole file is read in one call into a buffer of its reported length, then
            // decoded as UTF-8 JSON.
            byte[] tmpBuf = new byte[fileSize];
            try {
               instream.read(tmpBuf);
               instream.close();

               // Attempt to parse the registration file
               CloudRegistration cachedReg;
               {
                  // A missing key or a wrong type throws JSONException; the handler below then
                  // deletes the file and falls through to a network request.
                  JSONObject json = new JSONObject(new String(tmpBuf, "UTF-8"));

                  String key = json.getString("key");
                  String savedNmaid = json.getString("nmaid");
                  String savedDeviceId = json.getString("deviceId");
                  String savedPlatform = json.getString("platform");
                  String clientId = json.getString("clientId");
                  String clientSecret = json.getString("clientSecret");
                  String savedAsHost = json.getString("asHost");
                  int savedAsPort = json.getInt("asPort");

                  // Built with a null client; a matching file gets its client assigned before the
                  // registration is handed out.
                  cachedReg = new CloudRegistration(key, savedNmaid, savedDeviceId, savedPlatform, clientId, clientSecret, savedAsHost, savedAsPort, null);
               }
               // Only a file whose five fields all equal the request's is reused. Otherwise
               // execution falls through to a new request; for example, a file saved for port 443
               // does not serve a request for 8443.
               Logger.debug(CloudRegistration.class, "newRegistration() cachedReg: (" + cachedReg.nmaid + ", " + cachedReg.deviceId + ", "
                  + cachedReg.platform + ", " + cachedReg.asHost + ", " + cachedReg.asPort
                  + ")");

               // Is this the registration that we are looking for?
               if (cachedReg.nmaid.equals(nmaid) && cachedReg.deviceId.equals(deviceId)
                  && cachedReg.platform.equals(platform)
                  && cachedReg.asHost.equals(asHost) && cachedReg.asPort == asPort) {
                  // Reuse
                  Logger.debug(CloudRegistration.class, "newRegistration() cachedReg is equal to the requested");
                  final CloudRegistration cr = cachedReg;
                  // The file holds no client, so a new HttpClient is created with this call's TLS
                  // settings.
                  cachedReg.httpClient = OemFactory.createRequest(useTls, customCA, userAgentSegment, appContext);
                  // Stored as a finished entry, so later callers take the reuse path until release
                  // removes it.
                  registrations.put(k, new RegistrationEntry(cr));
                  cachedReg.refCount++;

                  handler.post(new Runnable() {
                     public final void run() {
                        Logger.debug(CloudRegistration.class, "newRegistration() onNewRegistrationSucceeded(" + cr + ") on cachedReg");
                        callback.onNewRegistrationSucceeded(cr);
                     }
                  });
                  return;
               }
            } catch (Exception e) {
               // Reading or parsing failed, so the file is closed, deleted and replaced by the
               // result of the request below.
               Logger.warn(CloudRegistration.class, "Exception thrown while accessing/parsing cached registration:" + e);

               // close file, if it is still open, just in case
               try {
                  instream.close();
               } catch (IOException ex2) {
                  // ignore
               }
               // delete file just in case
               fileManager.delete2(filename);

               // verify that deleted
               if (fileManager.exists2(filename)) {
                  Logger.warn(CloudRegistration.class, "newRegistration(): cleaning up inaccessible/unparsable cached registration failed!!! (" + filename + ")");
                  // not much that we can do...
               }
            }
         }

         // Make request
         final String url = "https://" + asHost + ":" + asPort + "/oauth/client";
         Logger.debug(CloudRegistration.class, "newRegistration() url" + url);
         // The entry is published with this caller as its first waiter before the request is sent.
         // Callers arriving meanwhile wait on it instead of sending a second request.
         RegistrationEntry.RegistrationWaiter waiter = new RegistrationEntry.RegistrationWaiter(callback, handler);
         RegistrationEntry newRe = new RegistrationEntry(waiter);
         registrations.put(k, newRe);

         // This client sends the registration request and then becomes the new registration's
         // httpClient, used for its token requests.
         final HttpClient client = OemFactory.createRequest(useTls, customCA, userAgentSegment, appContext);

         String body;
         {
            JsonMap bodyJson = new JsonMap();

            // The body carries only identifying parameters; the nmaid and its key travel in the
            // Basic Authorization header from createAuthHeaders.
            bodyJson.set("nmaid", nmaid);
            bodyJson.set("deviceId", deviceId);
            bodyJson.set("platform", platform);

            body = bodyJson.toString();
         }

         // Runs when the registration request completes. Both paths empty the entry's waiter list
         // and post one result to each waiter.
         HttpClient.Callback httpCallback = new HttpClient.Callback() {
            @Override
            public final void onSuccess(String res) {
               CloudRegistration result = null;
               CloudError error = null;

               try {
                  // The response must be a JSON object with string fields clientId and
                  // clientSecret. A missing field or non-JSON text reaches the JSONException
                  // handler as TYPE_BAD_RESPONSE.
                  JSONObject json = new JSONObject(res);

                  String clientId; {

                     clientId = json.getString("clientId");

                  }

                  String clientSecret; {

                     clientSecret = json.getString("clientSecret");
                  }


                  // Values that are present but empty are also rejected as TYPE_BAD_RESPONSE.
                  if (clientId.length() == 0 || clientSecret.length() == 0) {
                     Logger.error(CloudRegistration.class, "newRegistration() okCallback(): clientId/clientSecret is empty");
                     error = new CloudError(CloudError.TYPE_BAD_RESPONSE);
                  }

                  if (error == null) {
                     // create registration
                     result = new CloudRegistration(k, nmaid, deviceId, platform, clientId, clientSecret, asHost, asPort, client);

                     // attempt to write out the registration
                     FileOutputStream f = fileManager.openOutput(filename);
                     // The saved JSON uses the same keys the file-loading branch reads back.
                     try {
                        f.write(result.toParameters().toString().getBytes());
                        f.close();
                     } catch (IOException e) {
                        // close handle, just in case
                        try {
                           f.close();
                        } catch (IOException ex2) {
                           // ignore
                        }
                        // delete new file, just in case
                        fileManager.delete2(filename);

                        // verify that it was deleted
                        if (fileManager.exists2(filename)) {
                           Logger.warn(CloudRegistration.class, "newRegistration(): cleaning up unsuccessfully-cached-registration failed!!! (" + filename + ")");
                           // not much that we can do...
                        }
                        // A registration that cannot be cached is reported as a failure even
                        // though credentials were received.
                        error = new CloudError(CloudError.TYPE_CACHE_WRITE);
                     }
                  }

               } catch (JSONException e) {
                  Logger.error(CloudRegistration.class, "newRegistration(): json parsing error!!! (" + res + ")");

                  error = new CloudError(CloudError.TYPE_BAD_RESPONSE);
               }

               // Handle the callback via the TaskQueue thread

               // Handle OK/failure cases
               if (error == null) {
                  handleNewRegistrationSucceeded(result);
               } else {
                  if (result != null) {
                     result.release();
                  }
                  // The entry is now empty, so, as after onFailure, the next call sends a new
                  // request.
                  handleNewRegistrationFailed(error);
               }
            }

   		   @Override
   		   public final void onFailure(HttpClient.ErrorKind status, int responseCode, String response) {
   		      CloudError error;

   		      // Timeouts and server errors map to fixed error types. Any other kind keeps the HTTP
   		      // status and body, for example a 401 with its response text.
   		      if (status == HttpClient.ErrorKind.TIMEOUT_ERROR) {
   		         error = new CloudError(CloudError.TYPE_TIMEOUT);
   		      } else if (status == HttpClient.ErrorKind.SERVER_ERROR) {
   		         error = new CloudError(CloudError.TYPE_SERVER);
   		      } else {
   		         error = new CloudError(responseCode, response);
   		      }
   		      // Cancel connection attempt
   		      client.cancel();

   		      // The entry stays in the map with no waiters and no registration, so the next
   		      // newRegistration retries.
   		      handleNewRegistrationFailed(error);
   		   }

            // Handle success: store the registration and notify all waiting listeners
            private void handleNewRegistrationSucceeded(CloudRegistration reg) {

               // Move all listeners to a new list so that other threads don't see them.
               List<RegistrationEntry.RegistrationWaiter> listeners;
               {
                  // The registration is stored and each waiter's reference counted in one locked
                  // step. For example, three waiters raise refCount from 0 to 3, and each of them
                  // must call release. Later callers then take the reuse path.
                  synchronized (registrationLock) {
                     RegistrationEntry re = registrations.get(k);
                     re.registration = reg;
                     listeners = new LinkedList<RegistrationEntry.RegistrationWaiter>(re.listeners);
                     reg.refCount += listeners.size();
                     re.listeners.clear();
                  }
               }
               // Callbacks are posted after the lock is left, each to the queue its caller
               // created.
               for (RegistrationEntry.RegistrationWaiter lstnr : listeners) {
                  lstnr.handler.post(new RegistrationSucceededRunnable(reg, lstnr));
               }
            }

            // Handle failure
            private void handleNewRegistrationFailed(final CloudError error) {

               // Move all listeners to a new list so that other threads don't see them.
               List<RegistrationEntry.RegistrationWaiter> listeners;
               {
                  // Waiters are cleared and nothing is stored, leaving the entry empty.
                  synchronized (registrationLock) {
                     RegistrationEntry re = registrations.get(k);
                     listeners = new LinkedList<RegistrationEntry.RegistrationWaiter>(re.listeners);
                     re.listeners.clear();
                  }
               }
               for (RegistrationEntry.RegistrationWaiter lstnr : listeners) {
                  lstnr.handler.post(new RegistrationFailedRunnable(error, lstnr));
               }
            }
         };

         // Make request
         client.send(url, HttpClient.JSON_CONTENT_TYPE, body, httpCallback, createAuthHeaders(nmaid, nmaidKey));
      } // synchronized (registrationLock)
   }

   /**
    * Delivers an OAuth token for login, or for the anonymous case when login is null. An unexpired
    * stored token is reused, an expired one for the same login is renewed with its refresh token,
    * and otherwise a new grant is requested. Concurrent callers for one key share a single
    * request.
    */
   final void getSession(final ThirdPartyLogin login, final OAuthToken.TokenCallback callback) {
      synchronized (sessionLock) {
         Logger.debug(this, "getSession(" + login + ")");
         TaskQueue handler = new TaskRunnerImpl();
         final OAuthToken sess;
         boolean reuseSess = false;
         boolean renewSess = false;
         // Keys look like ProviderId_UserId; for example, provider "g" and user "42" give "g_42".
         final String k = (login == null) ? "N_U_A_N_C_E_ANONY_KEY" : login.ProviderId + "_" + login.UserId;
         final SessionEntry se = sessions.get(k);
         sess = (se == null) ? null : se.session;
         Logger.debug(this, "getSession() se:" + se + ", sess:" + sess);
         Logger.debug(this, "getSession() (sess != null):" + (sess != null));
         if (sess != null) {
            Logger.debug(this, "getSession() (login != null):" + (login != null) + " 1");
            // A stored token qualifies only when its login equals the requested one. A mismatch
            // leaves both flags false, so a fresh grant without a refresh token is requested.
            if (login != null) {
               Logger.debug(this, "getSession() login.equals(sess._login):" + login.equals(sess.thirdPartyLogin));
               if (login.equals(sess.thirdPartyLogin)) {
                  Logger.debug(this, "getSession() !sess.isExpired():" + !sess.isExpired2() + " 1");
                  if (!sess.isExpired2()) {
                     reuseSess = true;
                  } else {
                     renewSess = true;
                  }
               }
            } else {
               Logger.debug(this, "getSession() (sess._login == null):" + (sess.thirdPartyLogin == null));
               // For anonymous requests, only a token with no login attached qualifies.
               if (sess.thirdPartyLogin == null) {
                  Logger.debug(this, "getSession() !sess.isExpired():" + !sess.isExpired2() + " 2");
                  if (!sess.isExpired2()) {
                     reuseSess = true;
                  } else {
                     renewSess = true;
                  }
               }
            }
         }
         Logger.debug(this, "getSession() reuseSess:" + reuseSess + ", renewSess:" + renewSess);

         // Reuse unexpired session
         if (reuseSess) {
            // A reused token goes straight to this caller's queue, and the entry's waiters are
            // left untouched.
            handler.post(new Runnable() {
               public final void run() {
                  Logger.debug(CloudRegistration.this, "getSession() onGetSessionSucceeded() on reuse");
                  callback.onTokenReceived(sess);
               }
            });
         } else {
            // Add callback to SessionEntry.
            if (se == null) {
               Logger.debug(this, "getSession() creating new SessionEntry");
               // The first request for this key creates an entry with this caller as its only
               // waiter and sends the request below.
               SessionEntry newSe = new SessionEntry(new SessionEntry.SessionWaiter(callback, handler));
               sessions.put(k, newSe);
            } else {
               Logger.debug(this, "getSession() add listener");
               se.listeners.add(new SessionEntry.SessionWaiter(callback, handler));
               // More than one waiter means a request for this key is in flight and its response
               // will reach this caller too. With exactly one, any earlier request has finished,
               // so a new one is sent.
               if (se.listeners.size() > 1) {
                  Logger.debug(this, "getSession() (se._requests.size() > 1): true so return");
                  return;
               }
            }

            // Make request
            String url = "https://" + asHost + ":" + asPort + "/oauth/token";
            Logger.debug(this, "getSession() url:" + url);

            final boolean isRenew = renewSess;
            // Renewal passes the old refresh token. The stored token's user id is passed whenever
            // a token exists, whether it is renewed or not.
            final String oldR = renewSess ? sess.refreshToken : null;
            final String oldNU;
            if (sess == null) {
               oldNU = null;
            } else {
               oldNU = sess.nuanceUserId;
            }
            // Token requests authenticate with this registration's clientId and clientSecret, not
            // with the nmaid key.
            httpClient.send(url, HttpClient.FORM_CONTENT_TYPE,
               OAuthToken.buildGrantBody(oldR, login, oldNU), 
               new HttpClient.Callback() {
               @Override
               public final void onSuccess(String res) {
                  OAuthToken result = null;
                  CloudError error = null;
                  List<SessionEntry.SessionWaiter> cbs;

                  // Fill in SessionEntry and move callbacks to a new list so that other threads don't see them.
                  synchronized (sessionLock) {
                     Logger.debug(CloudRegistration.this, "getSession() okCallback() response received");

                     // On a JSONException the entry keeps whatever token it held before, and every
                     // waiter receives TYPE_BAD_RESPONSE.
                     SessionEntry se2 = sessions.get(k);
                     try {
                        JSONObject json = new JSONObject(res);
                        se2.session = OAuthToken.fromJson(json);
                        // The login is attached so that later getSession calls can match the token
                        // against the requested login.
                        se2.session.thirdPartyLogin = login;
                        result = se2.session;
                     } catch (JSONException e) {
                        Logger.error(CloudRegistration.this, "getSession(): json parsing error!!! (" + res + ")");

                        error = new CloudError(CloudError.TYPE_BAD_RESPONSE);
                     }
                     // Waiters are copied and cleared under the lock; the posts happen after it is
                     // released.
                     cbs = new LinkedList<SessionEntry.SessionWaiter>(se2.listeners);
                     se2.listeners.clear();
                  }

                  // Handle OK/failure cases
                  for (SessionEntry.SessionWaiter cb : cbs) {
                     final OAuthToken.TokenCallback callback = cb.callback;
                     final TaskQueue callbackHandler = cb.handler;
                     if (error == null) {
                        final OAuthToken sess = result;
                        callbackHandler.post(new Runnable() {
                           public final void run() {
                              Logger.debug(CloudRegistration.this, "getSession() okCallback() onGetSessionSucceeded() on " + (isRenew ? "renew" : "new"));
                              callback.onTokenReceived(sess);
                           }
                        });
                     } else {
                        final CloudError err = error;
                        callbackHandler.post(new Runnable() {
                           public final void run() {
                              Logger.debug(CloudRegistration.this, "getSession() okCallback() onGetSessionFailed(" + err + ") on " + (isRenew ? "renew" : "new"));
                              callback.onTokenError(err);
                           }
                        });
                     }
                  }
               }

               @Override
               public final void onFailure(HttpClient.ErrorKind status, int responseCode, String response) {
                  // As in onSuccess, the error callbacks are posted to each caller's own queue.
                  synchronized (sessionLock) {
                     Logger.debug(CloudRegistration.this, "getSession() errorCallback() status:" + status + ", responseCode:"
                        + responseCode + ", response:"+ response);

                     // Uses the same error mapping as the registration request. Posts happen while
                     // sessionLock is still held, and any stored token is left unchanged.
                     SessionEntry se2 = sessions.get(k);
                     CloudError error;
                     if (status == HttpClient.ErrorKind.TIMEOUT_ERROR) {
                        error = new CloudError(CloudError.TYPE_TIMEOUT);
                     } else if (status == HttpClient.ErrorKind.SERVER_ERROR) {
                        error = new CloudError(CloudError.TYPE_SERVER);
                     } else {
                        error = new CloudError(responseCode, response);
                     }

                     List<SessionEntry.SessionWaiter> cbs = new LinkedList<SessionEntry.SessionWaiter>(se2.listeners);
                     se2.listeners.clear();

                     for (SessionEntry.SessionWaiter cb : cbs) {
                        final OAuthToken.TokenCallback callback2 = cb.callback;
                        final CloudError err = error;
                        cb.handler.post(new Runnable() {
                           public final void run() {
                              Logger.debug(CloudRegistration.this, "getSession() errorCallback() onGetSessionFailed(" + err + ") on " + (isRenew ? "renew" : "new"));
                              callback2.onTokenError(err);
                           }
                        });
                     }
                  }
               }
            }, createAuthHeaders(clientId, clientSecret));
         } // (!reuseSess)
      } // synchronized (_sessionLock)
   }

   /**
    * Returns the stored token's user id field for the login's key, or null when there is no entry
    * or no token yet. Expiry is not checked.
    */
   public final String getToken(ThirdPartyLogin login) {
      synchronized (sessionLock) {
         String k = login == null
            ? "N_U_A_N_C_E_ANONY_KEY"
            : login.ProviderId + "_" + login.UserId;
            SessionEntry se = sessions.get(k);
            OAuthToken sess = se == null ? null : se.session;
            return sess == null ? null : sess.nuanceUserId;
      }
   }

   public final String getClientId() {
      return clientId;
   }

   /**
    * Per-login state: session is null until a grant succeeds, and listeners holds callers waiting
    * for the request in flight. Both are read and written only under sessionLock.
    */
   private final static class SessionEntry {
      private OAuthToken session = null;
      private List<SessionWaiter> listeners = new LinkedList<SessionWaiter>();

      private SessionEntry(SessionWaiter waiter) {
         listeners.add(waiter);
      }

      /**
       * Pairs a callback with the queue its result must be posted to.
       */
      private final static class SessionWaiter {
         private final OAuthToken.TokenCallback callback;
         private final TaskQueue handler;

         private SessionWaiter(OAuthToken.TokenCallback callback, TaskQueue handler) {
            this.callback = callback;
            this.handler = handler;
         }
      }
   }

   /**
    * Balances one successful registration callback. At zero the HTTP client is cancelled and the
    * shared entry is dropped, so the next newRegistration reloads the registration from its file.
    */
   public final void release() {
      // Takes sessionLock, then registrationLock; any code taking both must use this order. For
      // example, with two holders the first release brings the count from 2 to 1 and keeps
      // everything, and the second release reaches 0 and cancels the client.
      synchronized (sessionLock) {
         synchronized (registrationLock) {
            Logger.debug(this, "release() _refCount:" + refCount);
            refCount--;
            if (refCount == 0) {
               Logger.debug(this, "release() releasing");
               httpClient.cancel();
               registrations.remove(key);
            }
         }
      }
   }

   /**
    * Builds an HTTP Basic Authorization header. For example, id "abc" and secret "xyz" become
    * "abc:xyz", and its Base64Util encoding follows "Basic ". The bytes use the platform default
    * charset.
    */
   private static Map<String, String> createAuthHeaders(String clientId,
      String clientSecret) {
      Map<String, String> headerMap = new HashMap<String, String>();
      String cred = String.format("%s:%s", clientId, clientSecret);
      String encoded = "Basic " + Base64Util.encode(cred.getBytes());
      headerMap.put("Authorization", encoded);
      return headerMap;
   }

   /**
    * Keys match those the file-loading branch of newRegistration reads back, so adding a field
    * means updating both places.
    */
   public final JsonMap toParameters() {
      JsonMap parameters = new JsonMap();
      parameters.set("key", key);
      parameters.set("nmaid", nmaid);
      parameters.set("deviceId", deviceId);
      parameters.set("platform", platform);
      parameters.set("clientId", clientId);
      parameters.set("clientSecret", clientSecret);
      parameters.set("asHost", asHost);
      parameters.set("asPort", asPort);

      return parameters;
   }

   @Override
   public JSONObject toJSON() {
      // Returns the JsonMap itself as the JSONObject, with the same keys as toParameters.
      JsonMap parameters=toParameters();
      return(parameters);
   }

   /**
    * Either finished (registration set, no listeners) or pending (listeners, no registration); a
    * failed request leaves it with neither. Accessed under registrationLock.
    */
   static final class RegistrationEntry {
      private CloudRegistration registration = null;
      private List<RegistrationWaiter> listeners = new LinkedList<RegistrationWaiter>();

      private RegistrationEntry(CloudRegistration reg) {
         this.registration = reg;
      }

      private RegistrationEntry(RegistrationWaiter waiter) {
         listeners.add(waiter);
      }

      /**
       * callback is package-visible so the posted runnables can call it.
       */
      static final class RegistrationWaiter {
         final RegistrationCallback callback;
         private final TaskQueue handler;

         private RegistrationWaiter(RegistrationCallback callback, TaskQueue handler) {
            this.callback = callback;
            this.handler = handler;
         }
      }
   }

}
