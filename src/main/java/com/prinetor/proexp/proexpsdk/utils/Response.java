/*
 * Result object passed to NetClient callbacks. It holds an int status that starts as OK, an
 * optional message, untyped data, the raw body text, an avtoken and an attribute map created on
 * first use. Static factories build error and success results. getDataAs and getDataAsJSON convert
 * data on demand from its string form and can replace it. NetClient also fills it straight from a
 * server JSON envelope through Gson.
 */
package com.prinetor.proexp.proexpsdk.utils;

import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
    public static final String ATTRIBUTE_EXPIRE = "ATTRIBUTE_EXPIRE";


    /**
     * ok(), login() and token() compare status against these codes.
     */
    public static class Status {
        public static int OK = 0;
        public static int ERROR = 1;
        public static int LOGIN = -1;
        public static int TOKEN = 5;
    }

    /**
     * Status stays OK here, so a Response built from a message alone still counts as ok().
     */
    public Response(String message) {
        this.message = message;
    }

    public Response(int response) {
        this.status = response;
    }

    public Response(int response, String message) {
        this.status = response;
        this.message = message;
    }

    public Response(int response, String message, Object data) {
        this.status = response;
        this.message = message;
        this.data = data;
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
    }

    public String getRawText() {
        return rawText;
    }

    public Response() {
    }

    /**
     * Boxed Boolean, but it is never null.
     */
    public Boolean ok() {

        return status == Status.OK;
    }

    private int status = Status.OK;
    private String message = null;
    private Object data = null;
    private String rawText = null;
    private String avtoken = null;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    private HashMap<String, Object> attributes;

    public void setAttribute(String key, Object value) {
        if (attributes == null) attributes = new HashMap<String, Object>();
        attributes.put(key, value);
    }

    public Object getAttribute(String key) {
        if (attributes == null) return null;
        return attributes.get(key);
    }


    /**
     * containsKey is checked, so a key stored with a null value returns null rather than
     * defaultValue.
     */
    public Object getAttribute(String key, Object defaultValue) {
        if (attributes == null) return defaultValue;
        if (attributes.containsKey(key)) return attributes.get(key);
        else return defaultValue;
    }

    public static Response CreateError(String message) {
        return new Response(Status.ERROR, message);
    }

    public static Response getOkData(Object data) {
        return new Response(Status.OK, null, data);
    }

    public boolean login() {
        return status == Status.LOGIN;
    }

    public boolean token() {
        return status == Status.TOKEN;
    }

    public Object getDataAs(Class<?> dataAs) {
        return getDataAs(dataAs, false);
    }

    /**
     * Converts the toString form of data with Gson, so a typed object converts only if its text is
     * JSON. rewrite true keeps the converted object as the new data, and null data returns null.
     */
    public Object getDataAs(Class<?> dataAs, Boolean rewrite) {
        if (getData() == null) return null;
        Gson gson = new Gson();

        Object result = gson.fromJson(getData().toString(), dataAs);
        if (rewrite) data = result;
        return result;
    }

    /**
     * On bad JSON the error is printed and null is returned; the stored data is then kept.
     */
    public Object getDataAsJSON(Class<?> dataAs, Boolean rewrite) {
        if (getData() == null) return null;
        String data = getData().toString();
        JSONObject result = null;
        try {
            result = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (rewrite && result != null) this.data = result;
        return result;
    }

    public String getAvtoken() {
        return avtoken;
    }

    public void setAvtoken(String avtoken) {
        this.avtoken = avtoken;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    /**
     * The second argument is stored as data, not as a second message.
     */
    public static Response CreateError(String errors, String errorsAndLogin) {
        return new Response(Status.ERROR, errors, errorsAndLogin);
    }

    private static Response isOk;

    /**
     * The same instance is returned on every call, so a change made through one holder is seen by
     * all of them.
     */
    public static Response getIsOk(){
        if(isOk == null) isOk = new Response();
        return isOk;
    }
}
