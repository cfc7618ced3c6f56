/*
 * Wraps WebView so that a caller's WebViewClient sees a filtered view of navigation: about:blank
 * pages never reach it, and after a load fails, start and finish events for that failing URL are
 * held back. Every constructor installs a private InternalWebViewClient through the superclass.
 * setWebViewClient only records the caller's client in mClient, and the internal client forwards
 * to it. Each load or reload method clears mErrorUrl before delegating, so suppression lasts from
 * an error until the next explicit load. Back navigation also refuses to land on an about:blank
 * history entry.
 */
package ait.com.webapplib;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.util.Map;

public class CorrectedBehaviourWebView extends WebView {

    /**
     * The caller's client, null until setWebViewClient is called; while it is null the internal
     * client falls back to the default WebViewClient behaviour.
     */
    private WebViewClient mClient;
    /**
     * URL of the most recent failed load. The internal client's onReceivedError sets it only when
     * mClient is set, and every load method clears it; volatile so a write made on one thread is
     * seen by reads on another.
     */
    private volatile String mErrorUrl = null;

    public CorrectedBehaviourWebView(Context context) {
        super(context);
        init();
    }

    public CorrectedBehaviourWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CorrectedBehaviourWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Does not hand the client to WebView: the internal client installed by init stays registered
     * and forwards to this one, and passing null turns forwarding off.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        mClient = client;
    }

    /**
     * Runs from every constructor, so the internal client is in place before any load; this is the
     * only call that reaches WebView.setWebViewClient.
     */
    void init() {
        super.setWebViewClient(new InternalWebViewClient(this));
    }

    @Override
    public void reload() {
        // Clearing first lets a retry of the failed URL report onPageStarted and onPageFinished
        // again.
        mErrorUrl = null;
        super.reload();
    }

    @Override
    public void loadUrl(String url) {
        // Same reset as reload: a new navigation ends suppression for the previous error URL.
        mErrorUrl = null;
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        mErrorUrl = null;
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        mErrorUrl = null;
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        mErrorUrl = null;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public boolean canGoBack() {
        // Returns false when the entry just behind the current one is about:blank; e.g. history
        // [about:blank, page] with current index 1 checks index 0 and refuses. Any other case,
        // including an empty list or index 0, is left to WebView.
        WebBackForwardList history = copyBackForwardList();
        if (history != null && history.getSize() > 0 && history.getCurrentIndex() > 0) {
            WebHistoryItem item = history.getItemAtIndex(history.getCurrentIndex() - 1);
            if (item != null) {
                String backUrl = item.getUrl();
                if (backUrl != null && backUrl.equals("about:blank")) {
                    return false;
                }
            }
        }
        return super.canGoBack();
    }

    @Override
    public boolean canGoBackOrForward(int steps) {
        // Only backward moves are checked, and only the target entry: with current index 3 and
        // steps -2 the entry at index 1 is inspected, and the entries passed over are not.
        // Non-negative steps go straight to WebView.
        if (steps < 0) {
            WebBackForwardList history = copyBackForwardList();
            WebHistoryItem item = history != null && history.getSize() > 0 ? history.getItemAtIndex(history.getCurrentIndex() + steps) : null;
            // Both conditions must hold: the target is not about:blank, and WebView itself allows
            // the move.
            return !(item != null && "about:blank".equals(item.getUrl()))
                    && super.canGoBackOrForward(steps);
        }

        return super.canGoBackOrForward(steps);
    }

    /**
     * Forwards each WebViewClient callback to the outer view's mClient when the view and client
     * both exist, and otherwise runs the default implementation; page start, finish and error add
     * the filtering on top.
     */
    static class InternalWebViewClient extends WebViewClient {

        /**
         * Weak, so this client does not by itself keep the view reachable; every callback must
         * handle get() returning null.
         */
        WeakReference<CorrectedBehaviourWebView> ref;

        public InternalWebViewClient(CorrectedBehaviourWebView webView) {
            ref = new WeakReference<CorrectedBehaviourWebView>(webView);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            CorrectedBehaviourWebView webView = ref.get();

            // With the view gone, returning true tells WebView the URL is handled, so nothing is
            // loaded.
            if (webView == null) {
                return true;
            } else {
                return webView.mClient != null
                        ? webView.mClient.shouldOverrideUrlLoading(view, url)
                        : super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank events are dropped on every path, including when no client is set.
            if (!url.equals("about:blank")) {
                CorrectedBehaviourWebView webView = ref.get();
                if (webView != null && webView.mClient != null) {
                    // Withholds the event for the URL that last failed until a load method clears
                    // mErrorUrl; e.g. after an error on URL u, start events for u are skipped
                    // while those for other URLs pass.
                    if (webView.mErrorUrl == null || !webView.mErrorUrl.equals(url)) {
                        webView.mClient.onPageStarted(view, url, favicon);
                    }
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!url.equals("about:blank")) {
                CorrectedBehaviourWebView webView = ref.get();
                if (webView != null && webView.mClient != null) {
                    // Same rule as onPageStarted: no finish event for the last failing URL.
                    if (webView.mErrorUrl == null || !webView.mErrorUrl.equals(url)) {
                        webView.mClient.onPageFinished(view, url);
                    }
                } else {
                    super.onPageFinished(view, url);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            CorrectedBehaviourWebView webView = ref.get();
            if (webView != null && webView.mClient != null) {
                // Recorded before forwarding, so start and finish events WebView may still raise
                // for this URL get filtered; with no client set nothing is recorded.
                webView.mErrorUrl = failingUrl;
                webView.mClient.onReceivedError(view, errorCode, description, failingUrl);
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            CorrectedBehaviourWebView webView = ref.get();
            if (webView != null && webView.mClient != null) {
                webView.mClient.onReceivedSslError(view, handler, error);
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            CorrectedBehaviourWebView webView = ref.get();
            if (webView != null && webView.mClient != null) {
                webView.mClient.onLoadResource(view, url);
            } else {
                super.onLoadResource(view, url);
            }
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // On older releases, or when the view is gone, null is returned, which lets WebView
            // load the resource itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                CorrectedBehaviourWebView webView = ref.get();
                if (webView != null) {
                    return webView.mClient != null
                            ? webView.mClient.shouldInterceptRequest(view, url)
                            : super.shouldInterceptRequest(view, url);
                }
            }

            return null;
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            CorrectedBehaviourWebView webView = ref.get();
            if (webView != null && webView.mClient != null) {
                webView.mClient.onFormResubmission(view, dontResend, resend);
            } else {
                super.onFormResubmission(view, dontResend, resend);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            CorrectedBehaviourWebView webView = ref.get();
            if (webView != null && webView.mClient != null) {
                webView.mClient.doUpdateVisitedHistory(view, url, isReload);
            } else {
                super.doUpdateVisitedHistory(view, url, isReload);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Same fallback as the URL variant: null means WebView performs the request normally.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CorrectedBehaviourWebView webView = ref.get();
                if (webView != null) {
                    return webView.mClient != null
                            ? webView.mClient.shouldInterceptRequest(view, request)
                            : super.shouldInterceptRequest(view, request);
                }
            }

            return null;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            // Below Lollipop nothing runs, neither forwarding nor the default handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CorrectedBehaviourWebView webView = ref.get();
                if (webView != null && webView.mClient != null) {
                    webView.mClient.onReceivedClientCertRequest(view, request);
                } else {
                    super.onReceivedClientCertRequest(view, request);
                }
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            CorrectedBehaviourWebView webView = ref.get();
            if (webView != null && webView.mClient != null) {
                webView.mClient.onReceivedHttpAuthRequest(view, handler, host, realm);
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            CorrectedBehaviourWebView webView = ref.get();
            // This callback returns a value, so the view and client checks fold into one
            // expression, with the default as the fallback.
            return webView != null && webView.mClient != null
                    ? webView.mClient.shouldOverrideKeyEvent(view, event)
                    : super.shouldOverrideKeyEvent(view, event);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onUnhandledInputEvent(WebView view, InputEvent event) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CorrectedBehaviourWebView webView = ref.get();
                if (webView != null && webView.mClient != null) {
                    webView.mClient.onUnhandledInputEvent(view, event);
                } else {
                    super.onUnhandledInputEvent(view, event);
                }
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            CorrectedBehaviourWebView webView = ref.get();
            if (webView != null && webView.mClient != null) {
                webView.mClient.onScaleChanged(view, oldScale, newScale);
            } else {
                super.onScaleChanged(view, oldScale, newScale);
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                CorrectedBehaviourWebView webView = ref.get();
                if (webView != null && webView.mClient != null) {
                    webView.mClient.onReceivedLoginRequest(view, realm, account, args);
                } else {
                    super.onReceivedLoginRequest(view, realm, account, args);
                }
            }
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            CorrectedBehaviourWebView webView = ref.get();
            if (webView != null && webView.mClient != null) {
                webView.mClient.onUnhandledKeyEvent(view, event);
            } else {
                super.onUnhandledKeyEvent(view, event);
            }
        }

        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            CorrectedBehaviourWebView webView = ref.get();
            if (webView != null && webView.mClient != null) {
                webView.mClient.onTooManyRedirects(view, cancelMsg, continueMsg);
            } else {
                super.onTooManyRedirects(view, cancelMsg, continueMsg);
            }
        }
    }
}
