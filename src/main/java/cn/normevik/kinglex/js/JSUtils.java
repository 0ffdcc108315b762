/*
 * Runs a JavaScript snippet in a WebView on the view's own thread. Below Android 4.4 it loads a
 * "javascript:" URL; from 4.4 on it uses evaluateJavascript and discards the returned value.
 */
package cn.normevik.kinglex.js;

import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class JSUtils {

    private static String TAG = JSInterface.class.getSimpleName();

    /**
     * 在主线程中调用javascript方法
     * @param webView
     * @param JSMethod
     */
    public static void callJsMethod(final WebView webView, final String JSMethod){
        // post queues the call on the WebView's thread, so callers may invoke this from any
        // thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {//19是android版本号4.4 对应的就是Android  4.4
                    webView.loadUrl("javascript:"+JSMethod);
                }else {
                    //调用异步javascript
                    webView.evaluateJavascript( "javascript:"+JSMethod, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // 返回值不做处理
                        }
                    });
                }
            }
        });
    }


}
