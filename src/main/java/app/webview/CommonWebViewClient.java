/*
 * Drives an app web view: it redirects two host variants to the app host, intercepts navigation to
 * run Google sign-in and sign-out and home-screen shortcuts, and reports page start, finish and
 * errors to a PageListener. The sign-in and JavaScript-call code casts that listener to
 * MainActivity. When a page finishes, an injected script asks the page for socket parameters
 * through window.jsi. connectSocket then opens a Socket.IO connection and forwards its channel
 * events into the page as window.statusJsi calls through callJsFunction. The socket field and the
 * socketConnected flag are shared by these paths: each page finish, and each intercepted
 * navigation while connected, disconnects the socket.
 */
package app.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.shortcut.ShortcutController;


import java.net.URISyntaxException;
import java.util.Locale;

import lt.lanlelin.protegus_gator.R;
import lt.lanlelin.protegus_gator.activities.MainActivity;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.ShortcutResult;
import lt.lanlelin.protegus_gator.objects.simplejsonobjects.SocketParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import json.JsonMapper;

public class CommonWebViewClient extends WebViewClient {
    public boolean clientEnabled = false;
    private PageListener listener;
    private Context context;
    /**
     * While set, onPageFinished skips the cookie sync and the listener callback; onPageStarted
     * clears it for every page it does not redirect.
     */
    private boolean pageFinishSuppressed = false;

    /**
     * Besides these callbacks, startGoogleSignIn and callJsFunction cast the listener to
     * MainActivity, so any other implementation throws ClassCastException there.
     */
    public interface PageListener {
        void onWebPageFinished(String url);
        void onWebPageStarted(String url);
        void onError(int errorCode, String description);
    }

    /**
     * Replaced by each connectSocket call; disconnectSocket disconnects it but keeps the
     * reference.
     */
    private Socket socket;
    /**
     * Written by socket event listeners, which can run off the UI thread, and read from WebView
     * callbacks, hence volatile.
     */
    private volatile boolean socketConnected = false;
    // The last URL the older error callback loaded again; it is reloaded only once.
    private String retriedUrl = null;

    public CommonWebViewClient(Context context, PageListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void signOutGoogle() {
        // Uses the same server client ID as sign-in; the completion listener does nothing, so the
        // sign-out result is neither awaited nor checked.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getResources().getString(R.string.server_client_id))
                .build();

        GoogleSignIn.getClient(context, gso).signOut().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
            }
        });
    }

    private void injectSocketParams(WebView inView) {
        // Pages that do not define getSocketParams as a function are left untouched, so no
        // parameters are sent and no socket gets opened from here.
        inView.loadUrl("javascript:(function() {"
                +" if (typeof getSocketParams !== 'undefined' && typeof getSocketParams === 'function')"
                +" {window.jsi.onSocketParamsGot(getSocketParams());}})()");
    }

    private boolean isGoogleSignedIn() {
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(context);
        return lastSignedInAccount != null;
    }

    public void startGoogleSignIn(String app) {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(context.getResources().getString(R.string.server_client_id))
                .requestServerAuthCode(context.getResources().getString(R.string.server_client_id))
                .build();

        // The intent is built for every call, but only "php" (request code 100) and "angular"
        // (request code 101) start it; any other value does nothing.
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, gso);
        Intent signInIntent = googleSignInClient.getSignInIntent();

        if (app.contentEquals("php")) {
            ((MainActivity)listener).startActivityForResult(signInIntent, 100);
        } else if (app.contentEquals("angular")) {
            ((MainActivity)listener).startActivityForResult(signInIntent, 101);
        }
    }

    // Each parameter is prefixed with its type: "s" is quoted as a string, "o", "n" and "b" are passed raw
    public void callJsFunction(final WebView inView, final String inFunction, final String[] inParams) {
        ((MainActivity)listener).runOnUiThread(new Runnable() {
            // Posted to the UI thread because WebView.loadUrl must run there, and the socket
            // listeners call this method from their own threads.
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder("javascript: "+inFunction+"(");
                boolean isFirst = true;
                for (String s: inParams) {
                    if (!s.isEmpty()) {
                        if (!isFirst) {
                            sb.append(",");
                        }
                        if (s.startsWith("s")) {
                            sb.append(escapePercent(JSONObject.quote(s.substring(1))));
                        } else if (s.startsWith("o")) {
                            sb.append(escapePercent(s.substring(1)));
                        } else if (s.startsWith("n")) {
                            sb.append(s.substring(1));
                        } else if (s.startsWith("b")) {
                            sb.append(s.substring(1));
                        }
                        isFirst = false;
                    }
                }
                sb.append(");");
                inView.loadUrl(sb.toString());
            }
        });
    }

    // javascript: URLs are percent-decoded before running, so '%' inside literals is written as a JS escape
    private static String escapePercent(String literal) {
        return literal.replace("%", "\\u0025");
    }

    public void connectSocket(final WebView inView, final SocketParams inParams) throws URISyntaxException {
        // Closes the current socket, connected or still connecting, before a new one replaces the
        // field.
        disconnectSocket();

        // The port comes from the parameters, and the token is passed as the connection query
        // "token=...".
        String url = "https://app.host.example:"+inParams.getPort();
        IO.Options opt = new IO.Options();
        opt.query = "token="+inParams.getToken();

        socket = IO.socket(url, opt);
        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // This is the only place socketConnected turns true.
                socketConnected = true;
                // Runs on every connect event, including reconnects, so the server receives the
                // options again after each one.
                socket.emit("client-options", JsonMapper.toJson(inParams.getOptions()));
            }
        }).on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socketConnected = false;
            }
        });
        // Extract systems & version & user params
        int[] systems = {};
        int version = 0;
        int user = 0;
        boolean hasuser = false;
        String params = JsonMapper.toJson(inParams.getOptions());
        // Options serialized to JSON decide the channel layout; getJSONArray throws when "systems"
        // is missing, and that path, like unparseable JSON, falls into the outer catch with
        // version 0.
        try {
            JSONObject jsonObj = new JSONObject(params);
            JSONArray array = jsonObj.getJSONArray("systems");
            version = jsonObj.optInt("version", 0);
            if (array != null) {
                // Options that list systems but give no version are treated as version 1; example:
                // {"systems":[3,7]} gives version 1 and channels such as "auto-reload-channel:3"
                // and "auto-reload-channel:7".
                if (version == 0)
                    version = 1;
                systems = new int[array.length()];
                for (int i=0;i<array.length();i++)
                    systems[i] = array.getInt(i);
            } else
                version = 0;
            // A missing or non-numeric "user" only leaves hasuser false; it does not reset version
            // or systems.
            try {
                user = jsonObj.getInt("user");
                hasuser = true;
            } catch (JSONException ignored) { }
        } catch (JSONException e) {
            version = 0;
        }

        // With version 0 the system IDs come from the parameters object instead of the options
        // JSON.
        if (version == 0)
            systems = inParams.getSystemIds();

        // Versions other than 0, 1 and 2 register no status channels, and null systems register
        // none either.
        if ((version == 0 || version == 1) && systems != null) { // Per-system channels
            for (final int system: systems) {
                // Each event's argument array is serialized to JSON and passed raw with the "o"
                // prefix as a single object argument to the matching window.statusJsi handler.
                this.socket.on("auto-reload-channel:"+system, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        callJsFunction(inView, "window.statusJsi.onArea", new String[]{"o"+JsonMapper.toJson(args)});
                    }
                }).on("system-status-reload:"+system, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        callJsFunction(inView, "window.statusJsi.onSystem", new String[]{"o"+JsonMapper.toJson(args)});
                    }
                }).on("pgm-channel:"+system, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        callJsFunction(inView, "window.statusJsi.onPgm", new String[]{"o"+JsonMapper.toJson(args)});
                    }
                });
            }
        } else if (version == 2) { // Global channels
            // Example: {"systems":[3],"version":2} subscribes to these unsuffixed channels and
            // ignores the system list.
            this.socket.on("auto-reload-channel", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    callJsFunction(inView, "window.statusJsi.onArea", new String[]{"o"+JsonMapper.toJson(args)});
                }
            }).on("system-status-reload", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    callJsFunction(inView, "window.statusJsi.onSystem", new String[]{"o"+JsonMapper.toJson(args)});
                }
            }).on("pgm-channel", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    callJsFunction(inView, "window.statusJsi.onPgm", new String[]{"o"+JsonMapper.toJson(args)});
                }
            }).on("events-channel", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    callJsFunction(inView, "window.statusJsi.onEvent", new String[]{"o"+JsonMapper.toJson(args)});
                }
            }).on("user-access-control", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    callJsFunction(inView, "window.statusJsi.onUserAccess", new String[]{"o"+JsonMapper.toJson(args)});
                }
            });
        }

        // Registered for every version when the options carry a numeric user.
        if (hasuser) {
            this.socket.on("user-system:"+user, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    callJsFunction(inView, "window.statusJsi.onUserSystemEvent", new String[]{"o"+JsonMapper.toJson(args)});
                }
            });
        }

        // disconnectSocket cleared the flag at the start of this method, so this normally connects
        // the new socket.
        if (!socketConnected)
            socket.connect();
    }

    public void disconnectSocket() {
        // Calling this with no socket does nothing; the flag is cleared before disconnecting, and
        // the socket's disconnect listener clears it again.
        if (socket != null) {
            socketConnected = false;
            socket.disconnect();
        }
    }

    public void injectBackButtonHandler(WebView inView) {
        // The script reports a back target through window.jsi.setBackButtonUrl: the backJsi
        // function marker, else the href of each .btn whose data-handlers is "back" (the last one
        // found is reported last), else "close".
        inView.loadUrl("javascript: \n"+
                "var found = false;\n"+
                "if ( window.backJsi !== null ) { \n"+
                "found = true; \n"+
                "window.jsi.setBackButtonUrl('#func:window.backJsi.doBack;'); \n"+
                "} \n"+
                "if ( !found ) { \n"+
                "var elements = document.getElementsByClassName('btn'); \n"+
                "for (i = 0; i<elements.length; i++) {\n"+
                "if (elements[i].getAttribute('data-handlers')!=null && elements[i].getAttribute('data-handlers')=='back') {\n"+
                "window.jsi.setBackButtonUrl(elements[i].getAttribute('href'));\n"+
                "found = true;\n"+
                "}\n"+
                "}\n"+
                "} \n"+
                "if (!found) {\n"+
                "window.jsi.setBackButtonUrl('close');\n"+
                "}"
        );
    }

    public void setClientEnabled(boolean enabled) {
        this.clientEnabled = enabled;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Disconnecting first means a socket does not outlive the page it was opened for; the
        // injected script then asks the new page for fresh parameters.
        disconnectSocket();
        injectSocketParams(view);
        if (!pageFinishSuppressed) {
            CookieSyncManager.getInstance().sync();
            listener.onWebPageFinished(url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Matching uses the lowercased URL; the rewrites keep the case of the path and query.
        final String lowercase = url.toLowerCase(Locale.ENGLISH);

        if (lowercase.contains("https://host.example/")) {
            view.stopLoading();
            view.loadUrl(url.replaceAll("(?i)https://host\\.example/", "https://app.host.example/"));
        } else if (lowercase.contains("https://www.host.example/")) {
            view.stopLoading();
            view.loadUrl(url.replaceAll("(?i)https://www\\.host\\.example/", "https://app.host.example/"));
        } else {
            pageFinishSuppressed = false;
            listener.onWebPageStarted(url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        // Any navigation this method sees drops an open socket, whether or not the URL is handled
        // below.
        if (socketConnected) {
            disconnectSocket();
        }

        // Branches are tested in order and the first match wins. The URLs loaded from here are
        // built from this lowercased string. Returning true means this method took over the
        // navigation; false lets the WebView load the URL itself.
        final String lowercase = url.toLowerCase(Locale.ENGLISH);

        if (lowercase.contains("/register") && !lowercase.contains("device_type=android")) {
            view.loadUrl(lowercase+(lowercase.contains("?") ? "&" : "?")+"device_type=android");
            return true;
        } else if (lowercase.contains("/login/google") ) {
            startGoogleSignIn("php");
            return true;
        } else if (lowercase.contains("/logout")) {
            signOutGoogle();
            return false;
        } else if (lowercase.contains("/user/delete/")) {
            signOutGoogle();

            ShortcutController shortcutController = new ShortcutController(context);
            // The lowercased URL is passed so the shortcuts for the deleted item are removed.
            shortcutController.removeShortcutsForItem(lowercase);
            return false;
        } else if (lowercase.contains("/profile/confirm-delete")) {
            signOutGoogle();

            return false;
        } else if (lowercase.contains("/shortcut/add")) {
            // The first pass adds the shortcut and reloads with its ID, or 0 when adding fails,
            // always appended with "&"; the reload carries shortcut_id and is allowed through.
            if (!lowercase.contains("shortcut_id=")) {
                ShortcutController shortcutController = new ShortcutController(context);
                ShortcutResult result = shortcutController.addShortcut(lowercase);

                if(result.isSuccess()) {
                    view.loadUrl(lowercase+("&shortcut_id="+ result.getShortcutId()));
                } else {
                    view.loadUrl(lowercase+"&shortcut_id="+0);
                }
                return true;
            } else {
                return false;
            }
        } else if (lowercase.contains("/shortcut/remove")) {
            ShortcutController shortcutController = new ShortcutController(context);
            shortcutController.removeShortcutFromUri(lowercase);
            return false;
        } else if (lowercase.contains("/shortcut/update")) {
            ShortcutController shortcutController = new ShortcutController(context);
            shortcutController.updateShortcut("", false, false, "", "", "", 0);

            return false;
        } else if (lowercase.contains("/profile/edit")) {
            // Tags the profile edit URL once with the current Google sign-in state as
            // google_linked=1 or 0; the tagged reload is allowed through.
            if (isGoogleSignedIn()) {
                if (!lowercase.contains("google_linked")) {
                    view.loadUrl(lowercase+(lowercase.contains("?") ? "&" : "?")+"google_linked=1");
                } else {
                    return false;
                }
            } else {
                if (!lowercase.contains("google_linked")) {
                    view.loadUrl(lowercase+(lowercase.contains("?") ? "&" : "?")+"google_linked=0");
                } else {
                    return false;
                }
            }
            return true;
        } else if (lowercase.contains("/unlink/google/completed")) {
            // Signs out only when an account is still signed in; the page loads normally either
            // way.
            if (isGoogleSignedIn()) {
                signOutGoogle();
            }
            return false;
        }
        return false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only the request path is logged, not the full URL.
        if (request != null && request.getUrl().getPath() != null)
            Log.d("CommonWebViewClient","onReceivedError() Klaida ivyko adresui: "+request.getUrl().getPath());
        // These three network errors are never reported to the listener on this callback. Main-frame
        // errors reach the listener through the older callback, which the base method calls.
        if (request != null && request.isForMainFrame()) {}
        else if (error != null && error.getDescription() != null && error.getDescription().toString().contains("net::ERR_CACHE_MISS")) {}
        else if (error != null && error.getDescription() != null && error.getDescription().toString().contains("net::ERR_CONTENT_LENGTH_MISMATCH")) {}
        else if (error != null && error.getDescription() != null && error.getDescription().toString().contains("net::ERR_SSL_PROTOCOL_ERROR")) {}
        else {
            // Only subresource errors outside the three filtered kinds reach the listener here; a
            // null error is reported as code -999 with an empty description.
            if (error != null)
                listener.onError(error.getErrorCode(), error.getDescription() != null ? error.getDescription().toString() : "");
            else
                listener.onError(-999, "");
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // ERR_CACHE_MISS is always dropped on this callback.
        if (description != null && description.contains("net::ERR_CACHE_MISS")) {}
        else if (description != null && description.contains("net::ERR_CONTENT_LENGTH_MISMATCH") && !failingUrl.equals(retriedUrl)) {
            // On the older callback, content-length and SSL errors retry the same URL once without
            // notifying the listener; when the retried URL fails again, the listener is told.
            retriedUrl = failingUrl;
            // Example: URL A fails with a length mismatch, so retriedUrl becomes A and A reloads;
            // if A fails again, the listener is told. A failure of another URL B in between
            // replaces retriedUrl, so A would then be retried once more. retriedUrl is not cleared
            // on success.
            view.loadUrl(failingUrl);
        }
        else if (description != null && description.contains("net::ERR_SSL_PROTOCOL_ERROR") && !failingUrl.equals(retriedUrl)) {
            retriedUrl = failingUrl;
            view.loadUrl(failingUrl);
        }
        else {
            // A null description is reported to the listener as an empty string.
            listener.onError(errorCode, description != null ? description : "");
        }
    }

}
