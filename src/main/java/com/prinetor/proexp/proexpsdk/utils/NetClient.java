/*
 * Runs HTTP requests over HttpURLConnection. The Post and Get overloads lead into Load, which runs
 * Open on a background pool and passes the Response to the callback on the main thread, unless the
 * Context that asked for it is gone. Open builds the connection and writes a body chosen by the
 * input type: a String, a form Bundle, a single image upload or a multipart form. It then checks
 * for a 2xx status, reads the body as text or bytes and shapes the Response according to
 * responseProcessor. The timeout, caching, cookie handling, progress listener, multipart boundary
 * and last response headers are instance state shared by every request made through one client.
 */
package com.prinetor.proexp.proexpsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prinetor.proexp.proexpsdk.ProExpApp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("ALL")
public class NetClient {

    protected final String AVTOKEN = "avtoken";
    private Boolean caching = null; // null policy set by system default!
    /**
     * Takes effect only together with a reachable Context; see getManageCookies.
     */
    private Boolean manageCookies = false;
    private CookieManager cookieManager = null;

    /**
     * Receives updates only for BYTES responses, and always on the main thread.
     */
    private Interfaces.IProgress onProgress;
    private Interfaces.ICallBack netCancel;
    /**
     * Decides both how Open reads the body (bytes for BYTES, text otherwise) and how it wraps it
     * in a Response; TEXT by default.
     */
    protected ResponseProcessor responseProcessor = ResponseProcessor.TEXT;

    /**
     * Seconds, multiplied by 1000 for setConnectTimeout; zero or negative leaves the connection
     * default.
     */
    private int connectSecsTimeOut = 15;

    /**
     * The Context is held weakly so a pending request does not keep it alive; Load and cookie
     * handling read it back through the reference.
     */
    public NetClient(Context context) {
        this.context = new WeakReference<>(context);
    }

    public NetClient(Context context, ResponseProcessor responseProcessor) {
        this(context);
        this.responseProcessor = responseProcessor;

    }

    /**
     * The Post overloads only choose which of body, headers and dataAs to pass on; the runtime
     * type of the body decides how Open encodes it.
     */
    public void Post(String url, Bundle bundle, Interfaces.ICallBack callBack) {
        Load(Method.POST, url, bundle, callBack, null, null);
    }

    public void Post(String url, Bundle bundle, Interfaces.ICallBack callback, Bundle requestHeaders) {
        Load(Method.POST, url, bundle, callback, requestHeaders, null);
    }

    public void Post(String url, Bundle bundle, Interfaces.ICallBack callback, Class<?> dataAs) {
        Load(Method.POST, url, bundle, callback, null, dataAs);
    }

    public void Post(String url, String data, Interfaces.ICallBack callBack) {
        Load(Method.POST, url, data, callBack, null, null);
    }

    public void Post(String url, String data, Interfaces.ICallBack callBack, Class<?> dataAs) {
        Load(Method.POST, url, data, callBack, null, dataAs);
    }

    public void Post(String url, String data, Bundle headers, Interfaces.ICallBack callBack, Class<?> dataAs) {
        Load(Method.POST, url, data, callBack, headers, dataAs);
    }

    /**
     * UploadFile and MultiPartForm bodies go through the five-argument Load, so they carry no
     * extra request headers and no dataAs.
     */
    public void Post(String url, UploadFile data, Interfaces.ICallBack callBack) {
        Load(Method.POST, url, data, callBack, null);
    }

    public void Post(String url, MultiPartForm data, Interfaces.ICallBack callBack) {
        Load(Method.POST, url, data, callBack, null);
    }

    /**
     * Non-null params are form-encoded by ToURL and appended as the query through
     * Tools.appendQuery; null leaves the URL as given.
     */
    public void Get(String url, Interfaces.ICallBack callBack, Bundle params) {
        Load(Method.GET, params == null ? url : Tools.appendQuery(url, ToURL(params)), null, callBack, null, null);
    }

    public void Get(String url, Interfaces.ICallBack callBack) {
        Load(Method.GET, url, null, callBack, null, null);
    }

    /**
     * dataAs only matters when responseProcessor is RESPONSE or JSON.
     */
    public void Get(String url, Interfaces.ICallBack callBack, Class<?> dataAs) {
        Load(Method.GET, url, null, callBack, null, dataAs);
    }

    /**
     * Builds url-encoded form text in the Bundle's key iteration order, encoding each value's
     * toString as UTF-8 but leaving keys as they are; for example a="x y" and b=2 give
     * "a=x+y&b=2". A key whose value is null contributes no pair.
     */
    public static String ToURL(Bundle bundle) {
        String result = "";
        for (String key : bundle.keySet()) {
            try {
                if (result.length() > 0) result += "&";
                Object tmp = bundle.get(key);
                if (tmp != null)
                    result += key + "=" + URLEncoder.encode(tmp.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        return result;
    }


    /**
     * Same as the six-argument Load with no extra request headers.
     */
    public void Load(final Method method, final String urlAddress, final Object data, final Interfaces.ICallBack callBack, final Class<?> dataAs) {
        Load(method, urlAddress, data, callBack, null, dataAs);
    }

    /**
     * Asynchronous path for every public request: Open runs on the background pool, then the
     * result is posted to the main thread, so onDone runs on the main thread and never inside the
     * Load call itself.
     */
    public void Load(final Method method, final String urlAddress, final Object data, final Interfaces.ICallBack callBack, final Bundle requestHeaders, final Class<?> dataAs) {

        Tools.dispatchToBackPool(new Tools.IBJob() {
            @Override
            public void run() {
                final Response result = Open(method, urlAddress, data, requestHeaders, dataAs);
                Tools.dispatchToMain(new Runnable() {
                    @Override
                    public void run() {
                        // Results for an Activity that is already destroyed, or for a Context that
                        // has been collected, are dropped without calling back.
                        if(contextIsDestroyed()){
                            ProExpApp.warn("Context that requested this data is destroyed. Existing w/o doing anything! setNetCancel to see discarded results");
                            return;
                        }
                        // callBack may be null; the request is still sent and its result
                        // discarded.
                        if (callBack != null)
                            callBack.onDone(result);
                    }
                });
            }
        });

    }

    /**
     * An Activity counts as destroyed by its own isDestroyed flag; any other Context counts only
     * once the weak reference has been cleared.
     */
    private boolean contextIsDestroyed() {
        if (context.get() instanceof Activity)
            return ((Activity) context.get()).isDestroyed();
        else
            return context.get() == null;
    }


    /**
     * Open treats only POST specially; GET and PUT both take its GET branch and send no body.
     */
    public enum Method {
        GET, POST, PUT;
    }

    /**
     * Single-file body for Post. Open writes content for it only when the file's MIME type is an
     * image, resized to fit getSize.
     */
    public static class UploadFile {
        private String fileName;
        private int[] size = null;

        public String getFileName() {
            return fileName;
        }

        public int[] getSize() {
            // Defaults to 600 by 600 when no size was given; the array is read as width then
            // height.
            if (size == null) size = new int[]{600, 600};
            return size;
        }

        public UploadFile(String fileName, int[] size) {
            this.fileName = fileName;
            this.size = size;
        }

        public UploadFile(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * Multipart body: each non-null var becomes a text part and each file path a file part. The
     * getters create empty containers on demand, so Open can iterate without null checks.
     */
    public static class MultiPartForm {
        private ArrayList<String> files = null;
        private Bundle vars = null;

        public int[] getSize() {
            if (size == null) {
                // Defaults to 800 by 800, read as width then height, when no size was set.
                size = new int[]{800, 800};
            }
            return size;
        }

        private int[] size = null;

        public ArrayList<String> getFiles() {
            if (files == null) files = new ArrayList<>();
            return files;
        }

        public Bundle getVars() {
            if (vars == null) vars = new Bundle();
            return vars;
        }

        public void setVars(Bundle vars) {
            this.vars = vars;
        }

        public void addFile(String file) {
            if (files == null) files = new ArrayList<>();
            files.add(file);
        }

        /**
         * Expects at least two entries, width then height; null brings back the default on the
         * next getSize.
         */
        public void setSize(int[] size) {
            this.size = size;

        }
    }

    /**
     * TEXT gives the body string as data, and RESPONSE parses a JSON envelope through gotResponse.
     * BYTES gives the raw byte array with progress updates, and JSON gives the string or a Gson
     * object of dataAs.
     */
    public enum ResponseProcessor {TEXT, RESPONSE, BYTES, JSON;}


    /**
     * Synchronous request on the calling thread, so on Android it belongs off the main thread, as
     * Load arranges. Most failures come back as error Responses, but a malformed URL throws
     * RuntimeException and an unsupported POST body type throws IllegalArgumentException.
     */
    public Response Open(Method method, String urlAddress, Object inData, Bundle requestHeaders, Class<?> dataAs) {

        // Logs the URL and the body's text form for every request.
        ProExpApp.info(urlAddress);
        if (inData != null) {
            ProExpApp.info(inData.toString());
        }
        String url = urlAddress;
        // A fresh Bundle lets later steps add Content-Type and Connection without null checks; a
        // Bundle passed in by the caller is changed in place.
        if (requestHeaders == null) requestHeaders = new Bundle();

        URL urlResource = null;
        OutputStreamWriter wr;
        InputStream is;
        String inText = null;

        try {
            urlResource = new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid url: " + url);
        }

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) urlResource.openConnection();
            // Null leaves the connection's own cache policy untouched.
            if (caching != null) {
                urlConnection.setUseCaches(caching);
            }
            // With the default of 15 this becomes setConnectTimeout(15000); only connecting is
            // bounded, not reading.
            if (getConnectSecsTimeOut() > 0) {
                urlConnection.setConnectTimeout(getConnectSecsTimeOut() * 1000);
            }
        } catch (IOException e) {
            ProExpApp.error(e);
            return Response.CreateError(Errors.NETWORK.message); // NetworkError
        }

        byte[] byteData = null;
        String textData = null;
        UploadFile uploadData = null;
        MultiPartForm multiPartForm = null;

        // Sets the verb and picks the body. At most one of textData, uploadData and multiPartForm
        // is filled, and that one decides the write step below.
        switch (method) {
            case POST:
                try {
                    urlConnection.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    ProExpApp.error(e);
                    return Response.CreateError(Errors.RESPONSE.message); // ResponseError
                }

                // Form Bundles default to the url-encoded content type unless the caller already
                // set one; String bodies get no default type.
                if (requestHeaders.getString("Content-Type") == null && inData instanceof Bundle)
                    requestHeaders.putString("Content-Type", "application/x-www-form-urlencoded");

                // Any body type other than String, Bundle, MultiPartForm or UploadFile ends Open
                // with IllegalArgumentException.
                if (inData != null) {
                    urlConnection.setDoOutput(true);
                    if (inData instanceof String) {
                        textData = inData.toString();
                    } else if (inData instanceof Bundle) {
                        // make form url data
                        textData = ToURL((Bundle) inData);
                    } else if (inData instanceof MultiPartForm) {
                        // Multipart replaces any Content-Type from the caller, because the
                        // boundary named in the header must match the one written into the body.
                        requestHeaders.putString("Content-Type", "multipart/form-data;" + "boundary=" + getMultiPartBoundary());
                        requestHeaders.putString("Connection", "Keep-Alive");
                        multiPartForm = (MultiPartForm) inData;
                    } else if (inData instanceof UploadFile) {
                        requestHeaders.putString("Connection", "Keep-Alive");
                        uploadData = (UploadFile) inData;
                    } else
                        throw new IllegalArgumentException();
                }


                break;
            // Every method other than POST, PUT included, is sent as GET, and any data passed in
            // is ignored.
            default:
                try {
                    urlConnection.setRequestMethod("GET");
                } catch (ProtocolException e) {
                    ProExpApp.error(e);
                    return Response.CreateError(Errors.RESPONSE.message); // ResponseError
                }
                break;
        }
        // Applied after the body branch has added its own headers, so the Content-Type and
        // Connection set there are sent too; values go through toString and null entries are
        // skipped.
        for (String key : requestHeaders.keySet())
            if (requestHeaders.get(key) != null)
                urlConnection.setRequestProperty(key, requestHeaders.get(key).toString());

        // Stored cookies for the request URL are sent as one Cookie header, replacing any Cookie
        // value that came from requestHeaders.
        if (getManageCookies()) {
            String cookies = getCookieManager(context.get()).getCookie(urlConnection.getURL()
                    .toString());
            if (cookies != null) {
                urlConnection.setRequestProperty("Cookie", cookies);
            }
        }

        try {
            // Single upload: the file's MIME type becomes Content-Type and replaces any earlier
            // value.
            if (uploadData != null) {
                byte[] bytesout = null;
                String mime = Tools.getMimeFromPath(uploadData.getFileName());
                if (mime != null) urlConnection.setRequestProperty("Content-Type", mime);
                DataOutputStream dataout = new DataOutputStream(urlConnection.getOutputStream());
                dataout.flush();

                // Only JPEG, GIF and PNG types are decoded, resized to fit getSize and re-encoded
                // through Tools; for any other type the stream is closed with nothing written.
                if (mime != null && (mime.equals("image/jpeg") || mime.equals("image/jpg") || mime.equals("image/gif") || mime.equals("image/png"))) {
                    int width = uploadData.getSize()[0];
                    int height = uploadData.getSize()[1];
                    Bitmap bmp = Tools.resizeBitmap(uploadData.getFileName(), width, height);
                    bytesout = Tools.getBytesFromBitmap(bmp);
                    // Frees the pixel memory as soon as the encoded bytes exist.
                    bmp.recycle();
                }

                if (bytesout != null && bytesout.length > 0)
                    dataout.write(bytesout);

                dataout.flush();
                dataout.close();
            } else if (multiPartForm != null) {
                DataOutputStream dataout = new DataOutputStream(urlConnection.getOutputStream());
                // Each non-null var becomes a part made of the boundary line, a
                // Content-Disposition with the key as name, a blank line, the value's text and a
                // closing CRLF.
                for (String key : multiPartForm.getVars().keySet()) {
                    Object value = multiPartForm.getVars().get(key);
                    if (value != null) {
                        dataout.writeBytes("--" + getMultiPartBoundary() + "\r\n");
                        dataout.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
                        dataout.writeBytes(value.toString());
                        dataout.writeBytes("\r\n");
                    }
                }
                dataout.flush();

                // Files are named file0, file1 and so on by list position, with the absolute path
                // as filename and a Content-Type line only when a MIME type is known.
                for (int i = 0; i < multiPartForm.getFiles().size(); i++) {
                    String file = multiPartForm.getFiles().get(i);
                    File fileTmp = new File(file);
                    String mime = Tools.getMimeFromPath(file);
                    dataout.writeBytes("--" + getMultiPartBoundary() + "\r\n");
                    dataout.writeBytes("Content-Disposition: form-data; name=\"file" + i + "\";filename=\"" + fileTmp.getAbsolutePath() + "\"\r\n");
                    if (mime != null) {
                        dataout.writeBytes("Content-Type: " + mime + "\r\n");
                    }

                    dataout.writeBytes("\r\n");
                    dataout.flush();
                    // As with UploadFile, only image types get content bytes; each is resized to
                    // fit MultiPartForm.getSize, 800 by 800 by default.
                    if (mime != null && (mime.equals("image/jpeg") || mime.equals("image/jpg") || mime.equals("image/gif") || mime.equals("image/png"))) {
                        Bitmap bmp = Tools.resizeBitmap(file, multiPartForm.getSize()[0], multiPartForm.getSize()[1]);
                        byte[] bytesout = Tools.getBytesFromBitmap(bmp);
                        bmp.recycle();
                        dataout.write(bytesout);
                        dataout.flush();
                    }
                    dataout.writeBytes("\r\n");
                    dataout.flush();
                }
                // The closing boundary ends the body once, after the last part.
                dataout.writeBytes("--" + getMultiPartBoundary() + "--\r\n");
                dataout.close();
            } else if (textData != null) {
                // String and form bodies are written through a writer that uses the platform
                // default charset.
                wr = new OutputStreamWriter(urlConnection.getOutputStream());
                wr.write(textData);
                wr.flush();
                wr.close();
            }
        } catch (IOException e) {
            ProExpApp.error(e);
            return Response.CreateError(Errors.RESPONSE.message); // ResponseError
        }


        try {
            // Any status from 200 to 299 counts as success; for example 204 passes, while 404 or
            // 500 become an error Response with the message invalidServerResponse.
            int status = urlConnection.getResponseCode();
            if (status < 200 || status > 299) {
                Response err = Response.CreateError("invalidServerResponse");
                try {
                    // Reading the error body is best effort; any failure here is swallowed and the
                    // bare error Response is returned.
                    err.setRawText(readBodyStreamText(urlConnection));
                    ProExpApp.error(urlConnection.getResponseMessage());
                } catch (Exception ignored) {
                }
                return err;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return Response.CreateError(Errors.URLCONNECTION.message); // UrlConnectionError
        }


        // This step tells only BYTES apart from the rest; JSON falls through default into the text
        // branch, so inText is filled for TEXT, RESPONSE and JSON.
        switch (responseProcessor) {
            default:
            case TEXT:
            case RESPONSE:
                try {
                    inText = readBodyStreamText(urlConnection);
                } catch (IOException e) {
                    e.printStackTrace();
                    return Response.CreateError(Errors.RESPONSE.message); // ResponseError
                }
                break;
            case BYTES:
                byte[] buffer = new byte[4096];
                int bytesRead = 0;

                try {
                    is = urlConnection.getInputStream();
                    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                    // This is -1 when the server sends no length, and then progress is reported
                    // only by the final sendProgress(1).
                    long inLength = urlConnection.getContentLength();
                    long readLength = 0;
                    long nextToSend = 0;

                    while ((bytesRead = is.read(buffer)) > 0) {
                        byteBuffer.write(buffer, 0, bytesRead);
                        if (inLength > 0) {
                            readLength += bytesRead;

                            // Limits updates to one per 250 ms. nextToSend starts at 0, so the
                            // first chunk always reports; for example 1200 of 4800 bytes read
                            // sends 0.25.
                            if (onProgress != null && System.currentTimeMillis() - nextToSend > 250) {
                                sendProgress((float) readLength / inLength);
                                nextToSend = System.currentTimeMillis();
                            }
                        }
                    }

                    is.close();
                    byteData = byteBuffer.toByteArray();
                    // Completion is reported whether or not the length was known.
                    sendProgress(1);
                } catch (IOException e) {
                    e.printStackTrace();
                    return Response.CreateError(Errors.RESPONSE.message); // ResponseError
                }

                break;
        }

        // Set-Cookie values are stored back for the request URL; cookieManager was created or
        // supplied before sending when cookie handling was on.
        if (getManageCookies()) {
            //check for set cookies in connection
            List<String> cookieheaders = urlConnection.getHeaderFields().get("Set-Cookie");
            if (cookieheaders != null) {
                for (String s : cookieheaders) {
                    cookieManager.setCookie(urlConnection.getURL().toString(), s);
                }
            }
        }
        // Kept on the client for getResponseHeader, so it holds the headers of whichever request
        // finished last.
        responseHeaders = urlConnection.getHeaderFields();

        Response outResponse = null;

        switch (responseProcessor) {
            // RESPONSE expects the body to be a JSON envelope using Response's field names; see
            // gotResponse.
            case RESPONSE:
                outResponse = gotResponse(inText, dataAs);
                break;
            case BYTES:
                outResponse = Response.getOkData(byteData);
                break;
            // JSON keeps the text as data when no dataAs is given and otherwise converts it with
            // Gson; a conversion failure becomes an error Response carrying the exception message.
            case JSON:
                Gson gson = new Gson();
                outResponse = new Response();
                if (dataAs == null) outResponse.setData(inText);
                else {
                    try {
                        outResponse.setData(gson.fromJson(inText, dataAs));
                    } catch (Exception e) {
                        e.printStackTrace();
                        outResponse = Response.CreateError(e.getMessage());
                        ProExpApp.error(e.getMessage());
                    }
                }
                break;
            default:
                outResponse = Response.getOkData(inText);
                break;
        }

        // Every Response built here, including a JSON conversion error, carries the raw body text
        // (null for BYTES) and the Expires value from getExpiration, which is 0 when the header is
        // absent.
        outResponse.setRawText(inText);
        outResponse.setAttribute(Response.ATTRIBUTE_EXPIRE, urlConnection.getExpiration());
        return outResponse;
    }

    /**
     * Parses the whole body as a Response, so status, message and avtoken come from the server,
     * then reads its data member again. With dataAs null the data becomes JSON text, so the body
     * {"status":0,"data":{"id":3}} leaves the string {"id":3}; otherwise the data is converted to
     * dataAs. Any failure, including a null or non-object body, gives a FORMAT error.
     */
    private Response gotResponse(String inText, Class<?> dataAs) {
        Gson gson = new Gson();
        Response formatResult = null;

        try {
            formatResult = gson.fromJson(inText, Response.class);
            if (formatResult.getData() != null) {
                JsonObject jsDoc = new JsonParser().parse(inText).getAsJsonObject();
                if (dataAs == null) formatResult.setData(jsDoc.get("data").toString());
                else
                    formatResult.setData(gson.fromJson(jsDoc.get("data").toString(), dataAs));
            }
        } catch (Exception e) {
            return Response.CreateError(Errors.FORMAT.message); // Response jsonFormat error
        }
        return formatResult;
    }

    /**
     * Listener calls are posted to the main thread, so updates arrive asynchronously and may trail
     * the download itself.
     */
    private void sendProgress(final float perc) {
        if (onProgress != null) {
            Tools.dispatchToMain(new Runnable() {
                @Override
                public void run() {
                    onProgress.onProgressUpdate(perc);
                }
            });
        }
    }

    /**
     * Reads the success stream line by line with the platform default charset. Each line, the last
     * included, gets a trailing \n, so CRLF endings come out as LF.
     */
    private String readBodyStreamText(HttpURLConnection urlConnection) throws IOException {
        InputStream is;
        InputStreamReader isw;
        is = urlConnection.getInputStream();
        isw = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isw);
        StringBuilder sb = new StringBuilder();
        String str;
        while ((str = br.readLine()) != null) {
            sb.append(str).append("\n");
        }
        br.close();
        isw.close();
        return sb.toString();
    }

    private Map<String, List<String>> responseHeaders;

    /**
     * Created once per client and reused for every multipart request it sends.
     */
    private String multiPartBounday = null;

    private WeakReference<Context> context;

    private String getMultiPartBoundary() {
        // A fixed prefix plus the first dash-separated group of a random UUID, which is eight hex
        // characters.
        if (multiPartBounday == null)
            multiPartBounday = "----NetClientBoundary" + UUID.randomUUID().toString().split("-")[0];
        return multiPartBounday;
    }

    /**
     * Returns only the first value of a header with several values; null before any request has
     * completed or when the header is absent.
     */
    public String getResponseHeader(String header) {
        if (responseHeaders == null) return null;
        List<String> value = responseHeaders.get(header);
        if (value == null)
            return null;
        return value.get(0);
    }

    public void setIsCaching(boolean caching) {
        this.caching = caching;
    }

    public void cancel() {
    }

    public void setOnProgress(Interfaces.IProgress onProgress) {
        this.onProgress = onProgress;
    }

    public int getConnectSecsTimeOut() {
        return connectSecsTimeOut;
    }

    public void setConnectSecsTimeOut(int connectSecsTimeOut) {
        this.connectSecsTimeOut = connectSecsTimeOut;
    }

    /**
     * Creates the CookieSyncManager before taking the shared WebView CookieManager, then caches
     * it; setCookieManager can supply one instead.
     */
    public CookieManager getCookieManager(Context context) {
        if (cookieManager == null) {
            CookieSyncManager.createInstance(context);
            cookieManager = CookieManager.getInstance();
        }

        return cookieManager;
    }

    public void setNetCancel(Interfaces.ICallBack netCancel) {
        this.netCancel = netCancel;
    }

    public void setCookieManager(CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    /**
     * Cookie handling needs both the flag and a Context that is still reachable, because
     * getCookieManager is given that Context.
     */
    public Boolean getManageCookies() {
        return manageCookies && context != null && context.get() != null;
    }

    /**
     * For manage cookies must be supplied Context in {@link #NetClient(Context)}
     */
    public void setManageCookies(Boolean manageCookies) {
        this.manageCookies = manageCookies;
    }

    /**
     * Message strings that Open puts into error Responses, so callers can compare getMessage
     * against them.
     */
    public enum Errors {
        URLCONNECTION("UrlConnectionError"),
        RESPONSE("ResponseError"),
        NETWORK("NetworkError"),
        FORMAT("ResponseFormatError");

        public String message;

        Errors(String message) {
            this.message = message;
        }
    }
}
