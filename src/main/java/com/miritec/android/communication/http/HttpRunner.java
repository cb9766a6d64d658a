/*
 * Sends GET and POST requests to one fixed HTTPS host and returns each response body as a string.
 * A Bean collects the method, URL and name-value parameters, and execute turns it into an Apache
 * HTTP request and runs it against the host target set at construction. The client comes from
 * newInstance, which sets strict host-name checks, UTF-8 and 60-second timeouts. The last POST is
 * kept in a field so abortHttpPostSession can cancel it.
 */
package com.miritec.android.communication.http;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import com.miritec.android.utils.Log;
import com.miritec.android.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpRunner extends DefaultHttpClient {
    private static final String LOG_TAG = "HttpRunner";
    private final HttpHost target;
    private HttpPost httppost = null;
    private HttpRequest httpMethod = null;
    private HttpEntity entity = null;
    private Bean bean;
    private String rsp;


    /**
     * Request description filled in by the caller before execute; url is sent as the request URI
     * against the runner's fixed host.
     */
    public static class Bean {

        private String method = "";

        private String url = "";

        String body = "";

        private boolean ignoreCookie = false;

        private Map<String, ArrayList<String>> headers = new HashMap<String, ArrayList<String>>();

        /**
         * Insertion-ordered and keyed by name: setting the same name twice replaces the value but
         * keeps its first position in the encoded output.
         */
        public Map<String, NameValuePair> params = new LinkedHashMap<String, NameValuePair>();

        /**
         * Keeps every value given for a key, in call order, instead of replacing earlier ones.
         */
        public void addHeader(final String key, final String value) {
            ArrayList<String> valuesList = headers.get(key);
            if (valuesList == null) {
                valuesList = new ArrayList<String>();
            }
            valuesList.add(value);
            headers.put(key, valuesList);
        }

        public void setParam(final String key, final String value) {
            params.put(key, new BasicNameValuePair(key, value));
        }

        @Override
        public String toString() {
            return "{method=" + getMethod() + ",url=" + getUrl() + ",headers=" + headers + ",parameters=" + params.values() + "}";
        }

        public void setCookie(boolean ckie) {
            ignoreCookie = ckie;
        }

        public void setMethod(String m) {
            method = m;
        }

        public String getMethod() {
            return method;
        }

        public void setUrl(String u) {
            url = u;
        }

        /**
         * Appends the parameters as a query string; for example params a=1 then b=2 on url "/x"
         * give "/x?a=1&b=2".
         */
        public void setParams() {
            url += "?" + URLEncodedUtils.format(new ArrayList<NameValuePair>(params.values()), "UTF-8");
        }

        public String getUrl() {
            return url;
        }
    } //end bean

    /**
     * Private so instances come only from newInstance; every request of this client goes to the
     * target built here from URLs.
     */
    private HttpRunner(final ClientConnectionManager conman, final HttpParams params) {
        super(conman, params);
        target = new HttpHost(URLs.HOST, URLs.PORT, URLs.PROTOCOL);
    }

    public static HttpRunner newInstance(Context context) {
        SchemeRegistry supportedSchemes = new SchemeRegistry();
        SSLSocketFactory sf;
        try{
            // Android's factory with a 60-second handshake timeout and a session cache for
            // resuming TLS sessions; where that class is absent at runtime, the plain Apache
            // factory is used instead.
            sf = SSLCertificateSocketFactory.getHttpSocketFactory( 60000, new SSLSessionCache(context));
        } catch (NoClassDefFoundError e) {
            sf = SSLSocketFactory.getSocketFactory();
        }
        sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        // Only https is registered, on URLs.PORT.
        supportedSchemes.register(new Scheme("https", sf, URLs.PORT));
        HttpParams hparams = new BasicHttpParams();
        HttpProtocolParams.setVersion(hparams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(hparams, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(hparams, true);
        HttpProtocolParams.setUserAgent(hparams, Utils.getVersionNumber(context));

        HttpConnectionParams.setConnectionTimeout(hparams, 60000);
        HttpConnectionParams.setSoTimeout(hparams, 60000);
        // The thread-safe manager lets one client instance serve requests from several threads
        // over pooled connections.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(hparams, supportedSchemes);

        return new HttpRunner(ccm, hparams);
    }

    public void abortHttpPostSession() {
        if (httppost != null) {
            httppost.abort();
        }
    }

    /**
     * GET carries the parameters in the query string, POST as a UTF-8 form body; other method
     * strings send nothing. BasicResponseHandler returns the body for a status below 300 and
     * otherwise throws HttpResponseException, an IOException.
     */
    public String execute(Bean requestBean) throws IOException {
    	bean = requestBean;
    	
        Log.v("request",bean.getUrl());
        try {
            if (HttpGet.METHOD_NAME.equals(bean.getMethod())) {
                if (bean.params.size() > 0) {
                    bean.setParams();
                }
                httpMethod = new BasicHttpRequest(bean.getMethod(), bean.getUrl(), HttpVersion.HTTP_1_1);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                rsp = execute(target, httpMethod, responseHandler);
            } else if (HttpPost.METHOD_NAME.equals(bean.getMethod())) {
                // Stored in a field before running so that abortHttpPostSession, called from
                // another thread, can abort this request while it blocks.
                httppost = new HttpPost(bean.getUrl());
                if (bean.params.size() > 0) {
                    entity = new UrlEncodedFormEntity(new ArrayList<NameValuePair>(bean.params.values()), HTTP.UTF_8);
                }
                httppost.setEntity(entity);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                rsp = execute(target, httppost, responseHandler);
            }
        } catch (IllegalStateException e) {
            // The original exception is kept as the cause, so callers need only handle
            // IOException.
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
        Log.v("request", bean.getUrl() + ": " + rsp);
        return rsp;
    }
}
