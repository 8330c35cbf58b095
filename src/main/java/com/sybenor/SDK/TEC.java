/*
 * Keeps one websocket session to a remote service alive and mirrors a JSON tree of shared
 * variables that the server pushes. init stores the ids and calls _getWfe, which downloads a
 * config listing endpoints, picks one and passes its URL to _serviceConnect; that method opens the
 * socket and sends a connect message. The server's connect reply marks the session live, calls the
 * init callback and starts the heartbeat. Every incoming frame goes through _socketData, which
 * replaces the variable tree, merges published values through updateVar and its listeners, or
 * routes a reply to the api callback stored under its transaction id. All state sits in static
 * fields, and the delayed checks in init, _reconnectLoop and the heartbeat timer all read
 * _connStatus to decide when to reconnect.
 */
package com.sybenor.SDK;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.callback.HttpConnectCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TEC {

    /**
     * Single callback type for every result: code 0 carries data on success, and negative codes
     * report the states and errors raised in init, api and _serviceConnect.
     */
    public interface ApiResponseHandler {
        void callback(int code, Object data);
    }

    private static TEC ourInstance = new TEC();
    private static final String TAG = "TEC_SDK";

    /**
     * Root of the variable tree; each connect reply replaces it as a whole, and updateVar changes
     * it in place, so a reference from getVars stays current only until the next connect.
     */
    private static JSONObject _vars = new JSONObject();

    private static WebSocket _webSocket;
    private static String _wfeUrl = "";
    /**
     * Connection state: -1 not connected or just reset, 0 socket open but connect reply pending, 1
     * connected, -2 failed or closed and waiting for the reconnect loop.
     */
    private static int _connStatus = -1;
    /**
     * 1 while a _reconnectLoop check is pending, so init and forceReconnect never start a second
     * chain.
     */
    private static int _reconnecting = 0;
    /**
     * 1 while a websocket open is in flight; cleared on failure, close, end or a forced reset so
     * the next attempt may proceed.
     */
    private static int _wsConnecting = 0;
    private static String _userId = "";
    private static String _serviceId = "";
    /**
     * Transaction id counter; api pre-increments it, so the first api call uses "2", while the
     * connect message sends the current value unchanged.
     */
    private static int _tid = 1;
    /**
     * Set on every incoming frame; init and the heartbeat measure inactivity from it.
     */
    private static long _lastActivityTime = System.currentTimeMillis();
    private static Timer _hbTimer;
    /**
     * Milliseconds: a heartbeat is sent after 45 s without frames, a reconnect is forced after 60
     * s, and the timer ticks every 10 s.
     */
    private static final long HB_INACTIVITY_TRESHOLD = 45000;
    private static final long RECONNECT_INACTIVITY_TRESHOLD = 60000;
    private static final long HB_INTERVAL = 10000;

    /**
     * Pending api callbacks keyed by transaction id; guarded because api can run on the heartbeat
     * timer thread while replies arrive on the socket's thread.
     */
    private static HashMap<String, ApiResponseHandler> _cbArray = new HashMap<>();
    /**
     * One listener per exact dotted path; a later onUpdateVar for the same path replaces the
     * earlier one.
     */
    private static HashMap<String, ApiResponseHandler> _onVarRegArray = new HashMap<>();
    /**
     * Callback from the last init that passed validation; it gets 0 on each connect reply and -3
     * on each failed socket open.
     */
    private static ApiResponseHandler _initCb;

    public static TEC getInstance() {
        return ourInstance;
    }

    private TEC() {

    }

    /**
     * Closes the socket and, once a service id is stored, immediately starts connecting again.
     */
    public void disconnect() {
        forceReconnect();
    }

    private void forceReconnect() {
        Log.d(TAG, "Force reconnect");

        if (_webSocket != null) {
            _webSocket.close();
            _webSocket = null;
            Log.d(TAG, "Socket closed");
        }

        // Resetting both flags lets the fresh _getWfe reach _serviceConnect without the "already
        // connecting" guard aborting it.
        _wsConnecting = 0;
        _connStatus = -1;

        if (_serviceId != "") {
            Log.d(TAG, "Connecting again...");
            _getWfe(_serviceId);

            // ensures we keep reconnecting always... do not start a new loop if it exists already
            if (_reconnecting == 0) {
                _reconnectLoop();
            }
        }
    }

    public void init(final String serviceId, final String userId, final ApiResponseHandler cb) {

        Log.d(TAG, "TEC init v.1.2.1");

        // Seconds since the last frame. Example: last frame 90 s ago gives 90 > 61, so a check
        // runs 10 s later and reconnects if the silence then exceeds 70 s.
        long inactiveFor = (int) (System.currentTimeMillis() - _lastActivityTime) / 1000;
        // if app was out of focus for a very long time (longer than heartbeat) and suddenly is focused again, reconnect
        if (inactiveFor > (RECONNECT_INACTIVITY_TRESHOLD/1000 + 1)) {

            // new Handler() binds to the calling thread's Looper, so init must be called on a
            // thread that has one.
            Handler longLagHandler = new Handler();
            longLagHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    long inactiveFor = (int) (System.currentTimeMillis() - _lastActivityTime) / 1000;
                    // if app is still inactive for a long time, reconnect
                    if (inactiveFor > (RECONNECT_INACTIVITY_TRESHOLD/1000 + HB_INTERVAL/1000)) {
                        forceReconnect();
                    }
                }
            }, 10000);
        }

        // State checks come before argument checks, so a call while connected or connecting
        // answers -1 or -2 even with invalid ids and keeps the earlier callback.
        if (_connStatus == 1) {
            Log.d(TAG, "Connection already opened");
            cb.callback(-1, null);

        } else if (_connStatus == 0) {
            Log.d(TAG, "Connection in progress");
            cb.callback(-2, null);

            // If the connect reply still has not arrived 1.5 s later, the pending socket is
            // dropped and a new attempt starts.
            Handler forceReconnectHandler = new Handler();
            forceReconnectHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (_connStatus != 1 && _serviceId != "") {
                        Log.d(TAG, "force reconnect...");
                        forceReconnect();
                    }
                }
            }, 1500);

        } else if (serviceId.length() < 1 || serviceId.length() > 16) {
            // serviceId must be 1 to 16 characters and userId 1 to 64; a -2 state also falls
            // through to these checks and then starts over.
            Log.d(TAG, "Incorrect serviceId");
            cb.callback(-1201, null);

        } else if (userId.length() < 1 || userId.length() > 64) {
            Log.d(TAG, "Incorrect userId");
            cb.callback(-1202, null);

        } else {
            _serviceId = serviceId;
            _userId = userId;
            _initCb = cb;

            // _getWfe returns at once; the result arrives later through _initCb.
            _getWfe(_serviceId);
            _reconnectLoop();
        }
    }

    public void api(String api, JSONObject data, ApiResponseHandler cb) {

        // Before the connect reply, api answers -1 with a message string instead of a JSON body.
        if (_connStatus != 1) {
            cb.callback(-1, "SDK not connected");

        } else {
            try {
                String msgData = data.toString();
                String tid;
                // The id is taken and its callback registered under one lock before sending, so a
                // reply arriving right away finds its handler.
                synchronized (_cbArray) {
                    tid = Integer.toString(++_tid);
                    _cbArray.put(tid, cb);
                }
                // The api name and id are spliced into the JSON text as they are; the body is data
                // serialized by toString.
                String callData = "{\"headers\":{\"transactionId\":\""+ tid +"\",\"action\":\""+ api +"\"},\"body\":" + msgData + "}";

                _webSocket.send(callData);

            } catch (Exception e) {
                // Errors here, such as a null data object, are only logged; the callback is not
                // called, and a registered entry stays in _cbArray.
                Log.d(TAG, "API ERROR = "+ e);
            }
        }
    }

    /**
     * Only exact path matches fire: a listener on "a" runs when "a.b" changes, because
     * notifyParents visits every prefix.
     */
    public void onUpdateVar(String varName, ApiResponseHandler cb) {
        _onVarRegArray.put(varName, cb);
    }

    public JSONObject getVars() {
        return _vars;
    }

    public static JSONObject _getEnclosingObject(String name, JSONObject main) throws JSONException {
        return _getEnclosingObject(name, main, false);
    }

    /**
     * Walks every segment but the last and returns the object that should hold the last one.
     * Example: "a.b.c" returns main.a.b, and a name without dots returns main itself. Missing
     * segments are created when forceCreate is set, otherwise a JSONException is thrown; a segment
     * holding a non-object also throws.
     */
    public static JSONObject _getEnclosingObject(String name, JSONObject main, boolean forceCreate) throws JSONException {
        String[] parts = name.split(Pattern.quote("."));
        JSONObject current = main;
        for (int i = 0; i < parts.length - 1; i++) {
            String part = parts[i];

            if (current.has(part)) {
                current = current.getJSONObject(part);
            } else {
                if (forceCreate) {
                    JSONObject created = new JSONObject();
                    current.put(part, created);
                    current = created;

                } else {
                    throw new JSONException("Property " + part + " not found while looking for " + name);
                }
            }
        }
        return current;
    }

    public static void notifyChange(String name) throws JSONException {

        // Reads the value already stored in the tree, not a passed value, and reports it with code
        // 0.
        if (_onVarRegArray.containsKey(name)) {
            Object value = getVar(name);
            Log.d(TAG, "notifyChange: " + name + " = " + value);
            _onVarRegArray.get(name).callback(0, value);
        }
    }

    public static void notifyParents(String name, Object value) throws JSONException {
        // Visits prefixes from the outermost: "a.b.c" notifies "a", then "a.b", then "a.b.c".
        String[] parts = name.split(Pattern.quote("."));
        for (int i = 0; i < parts.length; i++) {
            String fullPath = TextUtils.join(".", Arrays.copyOfRange(parts, 0, i + 1));
            notifyChange(fullPath);
        }
    }

    public static void updateVar(String name, Object value) throws JSONException {
        Log.d(TAG, "updateVar: " + name + " = " + value);
        // Intermediate objects must already exist, so publishing "x.y" while "x" is missing throws
        // before anything changes.
        JSONObject parent = _getEnclosingObject(name, _vars);
        String[] parts = name.split(Pattern.quote("."));
        String lastOne = parts[parts.length - 1];
        // update the variable
        parent.put(lastOne, value);
        notifyParents(name, value);
    }

    /**
     * Throws JSONException when any segment or the final key is missing.
     */
    public static Object getVar(String name) throws JSONException {
        JSONObject parent = _getEnclosingObject(name, _vars);
        String[] parts = name.split(Pattern.quote("."));
        String lastOne = parts[parts.length - 1];
        Object value = parent.get(lastOne);
        return value;
    }

    //================================== helpers ====================================================

    public static void updateVarsFromJSON(JSONObject publish) throws JSONException {

        // go through and update all vars
        Iterator<String> i = publish.keys();
        // Each top-level key is taken as a full dotted path; if one key throws, keys already
        // applied stay and the rest are skipped.
        while (i.hasNext()) {
            String name = i.next();
            Object value = publish.get(name);
            updateVar(name, value);
        }
    }

    /**
     * Checks every 8 s for as long as the process runs: the run resets the flag to 0 just before
     * re-arming, so the guard lets that call through.
     */
    private static void _reconnectLoop() {
        if (_reconnecting != 1) {
            _reconnecting = 1;
        } else {
            return;
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // Only the failed state triggers a retry; states -1 and 0 are left for init and
                // the heartbeat to handle.
                if (_connStatus == -2) {
                    Log.d(TAG, "reconnecting...");

                    // Dropping the stale socket and clearing _wsConnecting lets the new attempt
                    // pass _serviceConnect's guard.
                    if (_webSocket != null) {
                        _webSocket.close();
                        _webSocket = null;
                        _wsConnecting = 0;
                        Log.d(TAG, "Socket closed");
                    }

                    _getWfe(_serviceId);
                }

                _reconnecting = 0;
                _reconnectLoop();
            }

        }, 8000);
    }

    private static void _serviceConnect() {
        if (_wsConnecting == 1) {
            Log.d(TAG, "WS already connecting, abort");
            return;
        }

        _wsConnecting = 1;

        Log.d(TAG, "WS connecting on = "+ android.os.Process.myTid());

        // Opens the websocket with the "wss" protocol; the completion callback runs on the async
        // client's thread, not the caller's.
        AsyncHttpClient.getDefaultInstance().websocket(_wfeUrl, "wss", new AsyncHttpClient.WebSocketConnectCallback() {

            @Override
            public void onCompleted(Exception ex, WebSocket webSocket) {

                // Marks the failure as -2 so the reconnect loop retries within about 8 s.
                if (ex != null) {
                    _initCb.callback(-3, null);
                    Log.d(TAG, "ERROR ws onCompleted = " + ex);
                    _wsConnecting = 0;
                    _connStatus = -2;

                } else {
                    _webSocket = webSocket;
                    // Stays 0 until the server answers the connect message, so api calls are
                    // refused in between.
                    _connStatus = 0;

                    webSocket.setStringCallback(new WebSocket.StringCallback() {
                        public void onStringAvailable(String s) {
                            _socketData(s);
                        }
                    });

                    Log.d(TAG, "ws connected to "+ _wfeUrl);

                    // The user id goes out as deviceId; the reply comes back as action "connect"
                    // and is handled in _socketData.
                    String msg = "{\"headers\":{\"transactionId\":\""+ _tid +"\", \"action\": \"connect\"},\"body\":{\"serviceId\":\""+ _serviceId +"\", \"deviceId\":\""+ _userId +"\", \"source\":\"google\"}}";
                    webSocket.send(msg);

                    // Close and end both mark -2; the reference in _webSocket is kept until the
                    // reconnect loop or forceReconnect closes it.
                    webSocket.setClosedCallback(new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception e) {
                            Log.d(TAG, "ERROR setClosedCallback = " + e);
                            _connStatus = -2;
                            _wsConnecting = 0;
                        }
                    });

                    webSocket.setEndCallback(new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception e) {
                            Log.d(TAG, "ERROR setEndCallback = " + e);
                            _connStatus = -2;
                            _wsConnecting = 0;
                        }
                    });
                }
            }
        });
    }

    /**
     * The timer is created once and reused across reconnects.
     */
    private static void _initHb() {

        // setup only one hb interval
        if (_hbTimer == null) {

            _hbTimer = new Timer();
            _hbTimer.schedule(new TimerTask() {

                public void run() {
                    long inactiveFor = System.currentTimeMillis() - _lastActivityTime;

                    // Runs on the timer thread and acts only while connected.
                    if (_connStatus == 1) {

                        // With 10 s ticks, the reconnect fires 60 to 70 s after the last frame;
                        // between 45 and 60 s a heartbeat is sent instead, whose reply refreshes
                        // _lastActivityTime in _socketData.
                        if (inactiveFor >= RECONNECT_INACTIVITY_TRESHOLD) {
                            // "reconnect"
                            Log.d(TAG, "FORCE RECONNECT, inactive for: "+ inactiveFor);
                            getInstance().forceReconnect();

                        } else if (inactiveFor >= HB_INACTIVITY_TRESHOLD) {

                            final long start = System.currentTimeMillis();
                            getInstance().api("hb", new JSONObject(), new ApiResponseHandler() {
                                public void callback(int error, Object data) {
                                    long dif = System.currentTimeMillis() - start;
                                }
                            });
                        }
                    }
                }

            }, HB_INTERVAL, HB_INTERVAL);
        }
    }

    private static void _socketData(String msg) {
        // Any frame, even one that fails to parse, counts as activity.
        _lastActivityTime = System.currentTimeMillis();

        JSONObject jsData;
        try {
            jsData = new JSONObject(msg);

        } catch (JSONException e) {
            Log.d(TAG, "JSON error");
            return;
        }

        JSONObject messageBody;
        String action;
        try {
            action = jsData.getJSONObject("headers").getString("action");

        } catch (JSONException e) {
            Log.d(TAG, "res error - no action");
            return;
        }

        // A top-level "publish" object is preferred over the body as the new tree; the tree is
        // replaced without calling any listener.
        if (action.equals("connect")) {
            try {
                messageBody = jsData.getJSONObject("body");

                // update vars
                if (jsData.has("publish")) {
                    _vars = jsData.getJSONObject("publish");
                } else {
                    _vars = messageBody;
                }

                _connStatus = 1;
                _initCb.callback(0, null);
                _initHb();
            } catch (JSONException e) {
                Log.d(TAG, "init error - no body");
            }

        } else if (action.equals("publish")) {
            try {
                JSONObject publish;
                // Either an object of dotted paths, or a single varName and value in the body;
                // that value is read with getString, so it is stored as a string.
                if (jsData.has("publish")) {
                    publish = jsData.getJSONObject("publish");

                } else {
                    // single variable given as varName / value in the body
                    publish = new JSONObject();
                    messageBody = jsData.getJSONObject("body");
                    publish.put(messageBody.getString("varName"), messageBody.getString("value"));
                }

                updateVarsFromJSON(publish);

            } catch (Exception e) {
                Log.d(TAG, "publish error: "+ e);
            }

        } else {
            String tid;
            try {
                // Any other action is taken as a reply: the handler is removed and run before the
                // reply's own publish is merged, so it sees the variables as they stood before
                // that merge; unknown ids are ignored.
                tid = jsData.getJSONObject("headers").getString("transactionId");

                // callback is always called with code 0 and the body passed through
                messageBody = jsData.getJSONObject("body");

                ApiResponseHandler handler;
                synchronized (_cbArray) {
                    handler = _cbArray.remove(tid);
                }
                if (handler != null) {
                    handler.callback(0, messageBody);
                }

                // update the vars, if any
                if (jsData.has("publish")) {
                    JSONObject publish = jsData.getJSONObject("publish");

                    updateVarsFromJSON(publish);
                }

            } catch (Exception e) {
                Log.d(TAG, "res error - tid/data"+ e);
            }
        }
    }

    /**
     * Fetches the endpoint config for the service id; any failure sets -2 so the reconnect loop
     * retries.
     */
    private static void _getWfe(String sid) {
        try {
            final String url = "https://config.sybenor.com/cfg--"+ sid +".json";

            AsyncHttpClient.getDefaultInstance().execute(url, new HttpConnectCallback() {

                // A field of this callback object, so each _getWfe call collects its body chunks
                // in its own buffer.
                String res = "";

                @Override
                public void onConnectCompleted(Exception ex, AsyncHttpResponse response) {
                    if (ex != null) {
                        Log.d(TAG, "_getWfe onConnectCompleted error - " + ex);
                        _connStatus = -2;

                    }  else {
                        try {

                            response.setDataCallback(new DataCallback() {

                                @Override
                                public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                                    String s = res + bb.readString();
                                    res = s;
                                }
                            });

                            response.setEndCallback(new CompletedCallback() {

                                @Override
                                public void onCompleted(Exception ex) {

                                    // The body is parsed even if the transfer ended with an error;
                                    // an incomplete body fails parsing and sets -2.
                                    try {
                                        JSONArray wfes = new JSONObject(res).getJSONArray("wfe");
                                        int noOfWfes = wfes.length();
                                        // Picks a random endpoint: with 3 entries, Math.random()
                                        // in [0,1) gives index 0, 1 or 2. An empty array makes
                                        // getString throw, so this attempt opens no socket and
                                        // sets the status to -2.
                                        int randWfeId = (int) Math.floor(Math.random() * noOfWfes);
                                        String wfe = wfes.getString(randWfeId);

                                        // Stored for _serviceConnect, which opens the socket at
                                        // this URL.
                                        _wfeUrl = wfe;
                                        _serviceConnect();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        _connStatus = -2;
                                    }
                                }

                            });

                        } catch (Exception e) {
                            Log.d(TAG, "_getWfe onConnectCompleted exception - " + e);
                            _connStatus = -2;
                        }
                    }
                }
            });

        } catch (Exception e) {
            Log.d(TAG, "config error "+ e);
            _connStatus = -2;
        }
    }
}
