/*
 * Plays a YouTube or Vimeo video by loading an HTML player page from the app assets into this
 * WebView. A caller first turns a video URL into VideoParams with getVideoParamsOrNull, passes
 * them to setVideoParams, then calls start. start fills the page template with the video id and
 * loads it under the service's base URL. Page script calls back through the WebPlayer bridge to
 * show toasts and report completion. A VideoExpander built during setup decides the measured size
 * and handles full-screen toggling.
 */
package com.torritra.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torritra.ui.VideoExpander;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * A WebView that plays YouTube and Vimeo videos through HTML player pages
 * stored in the assets.
 */
public class CustomWebView extends WebView
        implements VideoExpander.OnToggleFullScreenListener, VideoExpander.OnTouchedHandler {

    /**
     * Mirrors page-load progress into the optional progress bar. WebView reports 0 to 100, and the
     * value is multiplied by 100, so 42 becomes 4200 and a finished load sets 10000. The bar is
     * hidden at 100 and made visible again for any lower value, so a later load shows it anew.
     */
    private class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mProgressBar != null) {
                mProgressBar.setProgress(newProgress * 100);
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                } else if (!mProgressBar.isShown()) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public static class VideoParams {
        public String baseUrl;
        public String videoId;
        public String videoFile;
        
        public VideoParams(String baseUrl, String videoId, String videoFile) {
            this.baseUrl = baseUrl;
            this.videoId = videoId;
            this.videoFile = videoFile;
        }
    }
    
    /**
     * Bridge object registered under the name WebPlayer, so page script can call
     * WebPlayer.alert(...) and WebPlayer.onCompletion(). WebView invokes these methods on a
     * background thread, not on the UI thread.
     */
    private static class PlayerJSInterface {
        private CustomWebView webView;
        
        public PlayerJSInterface(CustomWebView webView) {
            this.webView = webView;
        }
    
        @JavascriptInterface
        public void alert(final String msg) {
            if (msg != null) {
                // Toasts must be shown from the UI thread, so the message is posted to the view's
                // queue; a null message is dropped.
                webView.post(new Runnable() {
                    public void run() {
                        Toast.makeText(webView.getContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    
        @JavascriptInterface
        public void onCompletion() {
            if (webView.mOnCompletionListener != null) {
                // The listener runs on the bridge thread and receives null, because no MediaPlayer
                // is involved.
                webView.mOnCompletionListener.onCompletion(null);
            }
        }
    }
    
    /**
     * Set by setOnCompletionListener and read by the bridge's onCompletion.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private VideoExpander.OnToggleFullScreenListener mOnToggleFullScreenListener;

    private ProgressBar mProgressBar;
    private VideoParams mVideoParams;

    /**
     * Stays null when the view runs in the layout editor, because initWebView then skips all
     * setup.
     */
    private VideoExpander mExpander;
    
    public CustomWebView(Context context) {
        super(context);
        initWebView(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebView(context);
    }

    public void setProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnToggleFullScreenListener(
            VideoExpander.OnToggleFullScreenListener listener) {
        this.mOnToggleFullScreenListener = listener;
    }

    //region <VideoExpander.OnToggleFullScreenListener>
    @Override
    public void onToggleFullScreen(boolean isFullScreen) {
        // Relays the expander's full-screen change to the listener the owner registered; with none
        // set, the event is dropped.
        if (mOnToggleFullScreenListener != null) {
            mOnToggleFullScreenListener.onToggleFullScreen(isFullScreen);
        }
    }

    public boolean isFullScreen() {
        return mExpander.isFullScreen();
    }

    public void toggleFullScreen() {
        mExpander.toggleFullScreen();
    }
    //endregion
    
    /**
     * Initialize the CustomWebView.
     * 
     * Vertical and horizontal scroll bars are disabled.
     * The WebChromeClient is only used to update the progress bar.
     * Java Script is enabled and plugins are enabled on demand.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(Context context) {
        // The layout editor cannot run a live WebView, so in edit mode no settings, clients or
        // bridge are installed.
        if (!isInEditMode()) {
            mExpander = new VideoExpander(this, this, this);
            // JavaScript is needed because the player pages and the WebPlayer bridge both run as
            // page script.
            getSettings().setJavaScriptEnabled(true);
            getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
            getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            setVerticalScrollBarEnabled(false);
            setHorizontalScrollBarEnabled(false);
            setWebChromeClient(new CustomWebChromeClient());
            setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // Links are loaded inside this same view instead of being handed to another
                    // app.
                    webView.loadUrl(url);
                    return false;
                }

                @Override
                public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) { 
                    // Any certificate error cancels the request rather than proceeding, so that
                    // load stops.
                    handler.cancel();
                }
            });
            // Page script sees this object as window.WebPlayer.
            addJavascriptInterface(new PlayerJSInterface(this), "WebPlayer");
        }
    }

    //region <VideoExpander.OnTouchedHandler>
    @Override
    public void onTouched(MotionEvent event) {
        // Hands the event straight to WebView's own onTouchEvent handling.
        super.onTouchEvent(event);
    }
    //endregion
    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!isInEditMode()) {
            // The expander may replace the size WebView chose; the width and height of its
            // rectangle become the final measured size. This is skipped in edit mode, where
            // mExpander is null.
            Rect videoMeasure = mExpander.getViewMeasure(
                    this.getMeasuredWidth(), this.getMeasuredHeight());
            setMeasuredDimension(videoMeasure.width(), videoMeasure.height());
        }
    }
    
    public void setVideoParams(VideoParams videoParams) {
        mVideoParams = videoParams;
    }
    
    public void start() {
        // Without params set, start does nothing.
        if (mVideoParams != null) {
            try {
                StringBuilder buf = new StringBuilder();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(getResources().getAssets().open(mVideoParams.videoFile), "UTF-8"));
                String str;
                // The template is rebuilt line by line, and every occurrence of @VIDEO_ID@ on a
                // line is replaced. With videoId abc123, a line videoId = '@VIDEO_ID@' becomes
                // videoId = 'abc123'. A newline is added back because readLine strips it.
                while ((str = in.readLine()) != null) {
                    if (str.indexOf("@VIDEO_ID@") >= 0) {
                        str = str.replace("@VIDEO_ID@", mVideoParams.videoId);
                    }
                    buf.append(str + "\n");
                }
                in.close();
                
                // Loading under the service's base URL gives the page that origin instead of an
                // empty one, so relative and origin-checked requests resolve against it. A read
                // failure is swallowed and nothing is loaded.
                loadDataWithBaseURL(mVideoParams.baseUrl, buf.toString(), "text/html", "utf-8", null);
            } catch (IOException e) {
            }
        }
    }
    
    public void stopPlayback() {
        if (mVideoParams != null) {
            try {
                // WebView.onPause is looked up and invoked by reflection, asking the page to pause
                // its processing. Any exception, including the method being absent, is ignored.
                // This only runs after setVideoParams.
                Class<?> webViewClass = Class.forName("android.webkit.WebView");
                Method onPauseMethod = webViewClass.getMethod("onPause", (Class[]) null);
    
                onPauseMethod.invoke(this, (Object[]) null);
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            } catch (Exception e) {
            }
        }
    }
    
    public int getCurrentPosition() {
        return 0;
    }
    
    public void seekTo(int msec) {
    }

    public static VideoParams getVideoParamsOrNull(String videoUrl) {
        try {
            String baseUrl = "http://www.youtube.com";
            String videoId = extractYoutubeId(videoUrl);
            String videoFile = "youtubeapi.html";
            
            if (videoId == null) {
                baseUrl = "http://www.vimeo.com";
                videoId = extractVimeoId(videoUrl);
                videoFile = "vimeoapi.html";
            }
            
            if (videoId != null) {
                return new VideoParams(baseUrl, videoId, videoFile);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    private static String extractYoutubeId(String url) throws MalformedURLException {
        String id = null;
        URL videoURL = new URL(url);
        String host = videoURL.getHost().toLowerCase(Locale.US);

        if (host.startsWith("www.")) {
            host = host.substring(4);
        }

        if (host.startsWith("youtube")) {
            String query = videoURL.getQuery();
            if (query != null) {
                // Each query parameter is split on =, and only v with a value counts; if v appears
                // twice, the last one wins. For v=abc&t=10 the id is abc.
                for (String param : query.split("&")) {
                    String pair[] = param.split("=");
                    if (pair[0].equals("v") && pair.length > 1) {
                        id = pair[1];
                    }
                }
            }
        } else if (host.startsWith("youtu.be")) {
            // Short links carry the id as the last path segment, so /xyz gives xyz. A path ending
            // in / gives an empty id.
            id = videoURL.getPath();
            if ((id != null) && (id.length() > 0)) {
                id = id.substring(id.lastIndexOf("/") + 1);
            }
        }

        return id;
    }
    
    private static String extractVimeoId(String url) throws MalformedURLException {
        String id = null;
        URL videoURL = new URL(url);
        String host = videoURL.getHost().toLowerCase(Locale.US);

        if (host.startsWith("www.")) {
            host = host.substring(4);
        }

        // Host handling is the same as for YouTube. The id is the last path segment, so
        // /channels/staff/12345 gives 12345, and it is not checked to be numeric.
        if (host.startsWith("vimeo")) {
            id = videoURL.getPath();
            if ((id != null) && (id.length() > 0)) {
                id = id.substring(id.lastIndexOf("/") + 1);
            }
        }

        return id;
    }
    
}
