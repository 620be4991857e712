/*
 * Shows either an HTML string or a URL in a WebView, with the Progress indicator running while the
 * page loads. The setters only store the content and the fitPage flag. onCreateView configures the
 * WebView, so setFitPage takes effect only if called before the view is created. onUpdateView
 * starts Progress and loads the content, and the client's onPageFinished stops it.
 */
package com.elvivia.app.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.androidquery.util.AQUtility;
import com.peldelio.framework.Progress;
import com.elvivia.app.App;
import com.elvivia.app.BaseFragment;
import com.elvivia.app.R;

import java.io.IOException;
import java.io.InputStream;

public class WebViewFragment extends BaseFragment {
    private String  html;
    private String  url;
    private boolean fitPage;
    
    public void setHtml(String html) {
        this.html = html;
    }
    
    /**
     * Reads the raw resource fully into a string with the platform's default charset; a read
     * failure goes to onException and leaves html unchanged.
     */
    public void setHtml(int resID) {
        InputStream inputStream = null;
        
        try {
            inputStream = App.getInstance().getResources().openRawResource(resID);
            setHtml(new String(AQUtility.toBytes(inputStream)));
        }
        catch (Exception e) {
            onException(e);
        }
        finally {
            // The stream is closed on every path; an error while closing is ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                }
            }
        }
    }
    
    protected String getHtml() {
        return html;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public void setFitPage(boolean fitPage) {
        this.fitPage = fitPage;
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.webview;
    }
    
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @SuppressWarnings("deprecation")
    protected void onCreateView() {
        super.onCreateView();
        
        // A fully transparent color, so whatever lies behind shows through the page background.
        ui.<WebView> id(R.id.WebView).as(WebView.class).setBackgroundColor(Color.parseColor("#00000000"));
        
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From API 11 on, the WebView is drawn in software.
            ui.<WebView> id(R.id.WebView).as(WebView.class).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            
        }
        
        ui.<WebView> id(R.id.WebView).as(WebView.class).setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);
                Progress.stop();
            }
        });
        
        ui.<WebView> id(R.id.WebView).as(WebView.class).getSettings().setJavaScriptEnabled(true);
        ui.<WebView> id(R.id.WebView).as(WebView.class).getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        if (fitPage) {
            // Scale 1 together with overview mode and a wide viewport zooms out so the page fits
            // its width; scrollbars overlay the content and do not fade.
            ui.<WebView> id(R.id.WebView).as(WebView.class).setInitialScale(1);
            ui.<WebView> id(R.id.WebView).as(WebView.class).getSettings().setLoadWithOverviewMode(fitPage);
            ui.<WebView> id(R.id.WebView).as(WebView.class).getSettings().setUseWideViewPort(fitPage);
            ui.<WebView> id(R.id.WebView).as(WebView.class).setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            ui.<WebView> id(R.id.WebView).as(WebView.class).setScrollbarFadingEnabled(false);
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any load still running when the view goes away.
        ui.<WebView> id(R.id.WebView).as(WebView.class).stopLoading();
    }
    
    @Override
    protected void onUpdateView() {
        super.onUpdateView();
        // Progress runs only while a page loads, which onPageFinished ends.
        if (html != null || url != null) {
            Progress.start();
        }
        // HTML wins when both are set; url then serves as the base URL for relative links inside
        // it.
        if (html != null) {
            ui.<WebView> id(R.id.WebView).as(WebView.class).loadDataWithBaseURL( url, html, "text/html", "utf-8", null);
        }
        else if (url != null) {
            ui.<WebView> id(R.id.WebView).as(WebView.class).loadUrl(url);
        }
    }
}
