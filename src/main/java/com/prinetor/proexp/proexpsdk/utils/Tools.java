/*
 * Static Android helpers: bitmap decoding and JPEG/PNG encoding, app-private file reads and
 * writes, alarm scheduling, rounded image loading through Picasso, unit and time conversions, view
 * geometry and animation tweaks, MediaStore and external-storage files, and thread dispatch. The
 * asynchronous file and image methods do their I/O in an AsyncTask's doInBackground and report a
 * Response through Interfaces.ICallBack from onPostExecute, so the callback runs on the main
 * thread. Apart from constants and one configurable day limit, the class keeps no shared state, so
 * the methods can be called in any order.
 */
package com.prinetor.proexp.proexpsdk.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.prinetor.proexp.proexpsdk.ProExpApp;
import com.prinetor.proexp.proexpsdk.R;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Tools {
    public static String getMimeFromPath(String path){
        // Characters outside letters, digits, dot and dash become underscores first, so spaces or
        // other symbols in a path do not stop the extension from being found; for example "my
        // photo.jpg" becomes "my_photo.jpg" with extension "jpg". A path with no extension returns
        // null rather than a MIME type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(path.replaceAll("[^a-zA-Z0-9.-]", "_"));
        return TextUtils.isEmpty(extension) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(degrees);

        // The filter flag smooths the rotated pixels; a new bitmap is returned and the input is
        // left as it was.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    public static Bitmap resizeBitmap(String path, int maxWidth, int maxHeight) {
        // Auto-rotation from EXIF is on by default.
        return resizeBitmap(path, maxWidth, maxHeight, true);
    }

    public static Bitmap resizeBitmap(String path, int maxWidth, int maxHeight, boolean autoRotate){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // allocated.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        float heightRatio = (float) actualHeight / maxHeight;
        float ratio = (float) actualWidth / maxWidth;

        // sample by the larger of the two ratios, never upscale
        if (heightRatio > ratio)
            ratio = heightRatio;

        // Worked example: a 4000x3000 file with a 1000x1000 limit gives a height ratio of 3 and a
        // width ratio of 4, so the sample size is 4 and the result is about 1000x750. The decoder
        // may round a sample size down to a power of two, so the result can come out larger than
        // the limits.
        options.inSampleSize = Math.round(ratio < 1.f ? 1.f : ratio);
        options.inJustDecodeBounds = false;

        Runtime runtime = Runtime.getRuntime();
        if (runtime.freeMemory() > 0){
            bitmap = BitmapFactory.decodeFile(path, options);

            if (autoRotate){
                ExifInterface exif = null;
                try {
                    exif = new ExifInterface(path);
                } catch (IOException e) {
                }
                if (exif != null){
                    // EXIF orientation 6 needs a 90 degree turn, 8 needs 270 and 3 needs 180. Any
                    // other value, or a missing tag, leaves the bitmap as decoded.
                    if("6".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))){
                        bitmap = rotateBitmap(bitmap, 90);
                    } else if("8".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))){
                        bitmap = rotateBitmap(bitmap, 270);
                    } else if("3".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))){
                        bitmap = rotateBitmap(bitmap, 180);
                    }
                }
            }

            return bitmap;
        }

        return null;
    }

    public static byte[] getBytesFromBitmap(Bitmap bitmap){
        // The default quality is 90 on JPEG's 0 to 100 scale.
        return getBytesFromBitmap(bitmap, 90);
    }

    public static byte[] getBytesFromBitmap(Bitmap bitmap, int quality){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        return stream.toByteArray();
    }

    public static void saveTextToFile(final Context context, final String filename, String data){
        saveTextToFile(context, filename, data, null);
    }

    public static void saveTextToFile(final Context context, final String filename, String data, final Interfaces.ICallBack callBack){
        // The write runs off the main thread. The callback is optional and receives either an OK
        // Response or an error Response with the exception message.
        new AsyncTask<Object, Void, Response>(){
            @Override
            protected void onPostExecute(Response response) {
                if (callBack != null)
                    callBack.onDone(response);
            }

            @Override
            protected Response doInBackground(Object... params) {
                // The filename and data come back through the execute() arguments in the same
                // order they were passed: index 0 is the name and index 1 is the text.
                String filename = (String)params[0];

                String data = (String)params[1];

                // MODE_PRIVATE replaces any existing file of that name rather than appending.
                // The writer uses the platform default charset, so the reading side must use
                // the same one.
                try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
                     OutputStreamWriter out = new OutputStreamWriter(fos)) {
                    out.write(data);
                    out.flush();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    return Response.CreateError(ex.getMessage());
                }

                return Response.getIsOk();
            }
        }.execute(filename, data);
    }

    public static void saveObjectToFile(final Context context, final String filename, Object data, final Interfaces.ICallBack callBack){
        new AsyncTask<Object, Void, Response>(){
            @Override
            protected void onPostExecute(Response response) {
                if (callBack != null)
                    callBack.onDone(response);
            }

            @Override
            protected Response doInBackground(Object... params) {
                String filename = (String)params[0];

                Object object = params[1];
                // Gson serializes the object on the background thread, so a large object graph
                // does not block the UI. The JSON is written the same way as in saveTextToFile.
                Gson gson = new Gson();
                String data = gson.toJson(object);
                try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
                     OutputStreamWriter out = new OutputStreamWriter(fos)) {
                    out.write(data);
                    out.flush();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    return Response.CreateError(ex.getMessage());
                }

                return Response.getIsOk();
            }
        }.execute(filename, data);
    }

    public static String readRawResource(Context context, int resKey){
        // The three streams are closed only on success; any failure, including a missing resource,
        // is rethrown as an unchecked RuntimeException.
        InputStream is = context.getResources().openRawResource(resKey);
        InputStreamReader ir = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(ir);
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                // A newline is added after every line, including the last, so a one-line resource
                // "a" comes back as "a\n" and an empty resource as "".
                sb.append("\n");
            }
            String content = sb.toString();
            is.close();
            br.close();
            ir.close();
            return content;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void readTextFromFile(final Context context, String filename, final Interfaces.ICallBack callBack){
        // The text version passes a null class, so the Response carries the raw file contents as a
        // String.
        _readTextFromFile(context, filename, callBack, null);
    }

    public static void readObjectFromFile(final Context context, final Class<?> tClass, String filename, final Interfaces.ICallBack callBack){
        // The same reader parses the contents with Gson into tClass, so it pairs with
        // saveObjectToFile.
        _readTextFromFile(context, filename, callBack, tClass);
    }

    private static void _readTextFromFile(final Context context, String filename, final Interfaces.ICallBack callBack, final Class<?> tClass){
        new AsyncTask<String, Void, Response>() {
            @Override
            protected void onPostExecute(Response objects) {
                // Unlike the save methods, this calls the callback without a null check, so
                // callers must always pass one.
                callBack.onDone(objects);
            }

            @Override
            protected Response doInBackground(String... params) {
                String filename = params[0];

                try (InputStream inputStream = context.openFileInput(filename);
                     InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                     BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {

                    String receiveString;
                    StringBuilder stringBuilder = new StringBuilder();

                    while ( (receiveString = bufferedReader.readLine()) != null) {
                        // readLine strips line terminators and none are added back, so a file
                        // written with several lines is returned as one joined string.
                        stringBuilder.append(receiveString);
                    }

                    String data = stringBuilder.toString();

                    Response ret;
                    if (tClass == null){
                        ret = Response.getOkData(data);
                    }
                    else{
                        Gson gson = new Gson();
                        Object obj = gson.fromJson(data, tClass);
                        ret = Response.getOkData(obj);
                    }

                    return ret;
                }
                catch (IOException | JsonParseException e) {
                    // A missing file, a read error or malformed JSON all become an error Response
                    // carrying the exception message instead of throwing.
                    return new Response(e.getMessage());
                }
            }
        }.execute(filename);
    }

    public static void writeBytesToFile(final Context context, String filename, byte[] byteArray, final Interfaces.ICallBack callBack){
        new AsyncTask<Object, Void, Response>() {
            @Override
            protected void onPostExecute(Response objects) {
                // The callback is invoked unchecked here as well, so it must not be null.
                callBack.onDone(objects);
            }

            @Override
            protected Response doInBackground(Object... params) {
                String filename = (String)params[0];
                return writeBytesToFileExec(context, filename, (byte[])params[1]);
            }
        }.execute(filename, byteArray);
    }

    /**
     * Runs on the calling thread and returns its Response directly, so code that is already in the
     * background can call it without the AsyncTask wrapper above.
     */
    public static Response writeBytesToFileExec(final Context context, String filename, byte[] byteArray){
        try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
             BufferedOutputStream out = new BufferedOutputStream(fos)) {
            out.write(byteArray);
            out.flush();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return Response.CreateError(ex.getMessage());
        }

        return Response.getIsOk();
    }

    public static String format(String format, Object... objects){
        // A fixed US locale keeps number formatting the same on every device; for example
        // format("%.2f", 1.5) yields "1.50", never "1,50".
        return String.format(Locale.US, format, objects);
    }

    public static boolean isUrl(String text){
        if (text == null)
            return false;

        try {
            // The URL constructor accepts only a string with a scheme it knows, so a bare host
            // name without one is reported as not a URL.
            URL url = new URL(text);
        } catch (MalformedURLException e) {
            return false;
        }

        return true;
    }

    public static Buffer fillBuffer(float[] arr) {
        // Each float takes 4 bytes, so the direct buffer holds exactly arr.length floats.
        ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        for (float f : arr) {
            bb.putFloat(f);
        }
        // Rewinding resets the position to 0 after the writes, so a consumer reads from the first
        // float.
        bb.rewind();

        return bb;
    }

    /**
     * Upper bound, in whole days, for scheduleAlarmReceiver delays.
     */
    private static long MAX_REWARD_REMINDER_DAYS = 90;

    public static void scheduleAlarmReceiver(Context context, Class<?> clazz, long delay){
        if (delay < 0l){
            ProExpApp.warn("REC - cannot schedule in the past.", delay / 1000l / 60l);
            return;
        }

        // The delay is in milliseconds, and the integer division drops partial days: 90 days plus
        // 23 hours counts as 90 and is allowed, while 91 full days is rejected.
        long delayDays = delay / 1000l / 60l / 60l / 24l;
        if (delayDays > MAX_REWARD_REMINDER_DAYS){
            ProExpApp.warn("REC - Maximum schedule exceeded. %d days. Max is %d day.", delayDays, MAX_REWARD_REMINDER_DAYS);
            return;
        }

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, clazz);
        // Request code 0 with no flags means repeated calls for the same receiver class match the
        // same PendingIntent, so AlarmManager.set replaces the earlier alarm instead of adding
        // another.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // ELAPSED_REALTIME counts time since boot, including sleep, and does not wake the device;
        // the broadcast is delivered once the device is awake after the time has passed.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, alarmIntent);
    }

    /**
     * Radius sentinel that asks for a full circle instead of rounded corners.
     */
    private static final int ROUNDED_CIRCLE = -1;

    public static void loadRoundedImageView(final Context context, final ImageView imageView, final String url, final int roundedCornersRadius, final boolean isRoundedCornersRadiusPercent, final Interfaces.ICallBack callBack){
        new AsyncTask<Void, Void, RoundedBitmapDrawable>() {
            @Override
            protected void onPostExecute(RoundedBitmapDrawable roundedBitmapDrawable) {
                // A null drawable means the Picasso download failed, and the callback gets a
                // BITMAP_LOAD_ERROR Response.
                if (roundedBitmapDrawable == null){
                    if (callBack != null){
                        callBack.onDone(Response.CreateError("BITMAP_LOAD_ERROR"));
                    }
                    return;
                }

                imageView.setImageDrawable(roundedBitmapDrawable);

                if (callBack != null)
                    callBack.onDone(Response.getIsOk());
            }

            @Override
            protected RoundedBitmapDrawable doInBackground(Void... voids) {
                Bitmap bm;
                try {
                    // Picasso's get() loads synchronously, which is why it sits in doInBackground
                    // and not on the main thread.
                    bm = Picasso.with(context).load(url).get();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(context.getResources(), bm);
                if (roundedCornersRadius == ROUNDED_CIRCLE)
                    round.setCircular(true);
                else
                    round.setCornerRadius(isRoundedCornersRadiusPercent ? (int) (roundedCornersRadius * (float)Math.min(bm.getWidth(), bm.getHeight()) / 100f) : roundedCornersRadius);

                return round;
            }
        }.execute();
    }

    public static void loadRoundedImageView(final Context context, final ImageView imageView, final String url){
        // Default corner radius is 20 pixels, not a percentage, with no callback.
        loadRoundedImageView(context, imageView, url, 20, false, null);
    }

    public static void loadRoundedImageView(final Context context, final ImageView imageView, final String url, final int roundedCornersRadius){
        loadRoundedImageView(context, imageView, url, roundedCornersRadius, false, null);
    }

    public static void loadRoundedImageView(final Context context, final ImageView imageView, final String url, final int roundedCornersRadius, final boolean isRoundedCornersRadiusPercent){
        loadRoundedImageView(context, imageView, url, roundedCornersRadius, isRoundedCornersRadiusPercent, null);
    }

    /**
     * The constants run from largest to smallest unit because getFutureDate's fall-through switch
     * relies on that order.
     */
    public enum FuturePeriod{
        WEEK,
        DAY,
        HOUR,
        MINUTE,
        SECOND
    }

    public static long getFutureTime(FuturePeriod period, long value){
        // Epoch milliseconds of the same moment that getFutureDate returns.
        return getFutureDate(period, value).getTime();
    }

    public static Date getFutureDate(FuturePeriod period, long value){
        // cases fall through to convert the value down to milliseconds
        switch (period){
            case WEEK:
                value *= 7;
            case DAY:
                value *= 24;
            case HOUR:
                value *= 60;
            case MINUTE:
                value *= 60;
            case SECOND:
                // Worked example: DAY with value 2 passes through 24, 60, 60 and 1000, giving
                // 172,800,000 ms added to the current time. A negative value gives a past date.
                value *= 1000;
        }

        return new Date((new Date()).getTime() + value);
    }

    /**
     * Multiply degrees by DEG2RAD to get radians, and radians by RAD2DEG to get degrees.
     */
    public static final float DEG2RAD = 0.017453292f;
    public static final float RAD2DEG = 57.295776f;

    public static int dpToPx(int dp){
        // Uses the system display density, not a Context's, and truncates: 10 dp at density 2.625
        // gives 26.25, which becomes 26 px.
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px)
    {
        // Truncates the same way, so a round trip through dpToPx and back can lose a unit.
        return (int)(px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static void forceRipple(final View view) {
        if (view == null)
            return;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Drawable d = view.getBackground();
            if(d != null && d instanceof RippleDrawable){
                final RippleDrawable ripple = (RippleDrawable)d;
                // The background is set to pressed and enabled, then cleared after 50 ms, so the
                // ripple plays as if tapped. It only runs on Lollipop or later with a
                // RippleDrawable background, and does nothing otherwise.
                ripple.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ripple.setState(new int[] {});
                    }
                }, 50);
            }
        }
    }

    public static void dumpObject(Object[] objects){
        // The class of the first non-null element decides which fields are printed, for a header
        // line and for every later row.
        Class<?> clazz = null;
        for (Object obj: objects){
            if (obj == null)
                continue;

            String val = "";
            if (clazz == null){
                clazz = obj.getClass();
                for (Field f: clazz.getDeclaredFields()){
                    if (!val.equals(""))
                        val += "|";

                    val += f.getName();
                }

                // This header line lists the field names, separated by "|", and is logged once
                // before the first row.
                ProExpApp.info(val);
            }

            val = "";
            for (Field f: clazz.getDeclaredFields()){
                if (!val.equals(""))
                    val += "|";

                // Private fields are opened for reading. An element of another class fails f.get
                // and shows "<Exception>" in that column; only declared fields are listed, not
                // inherited ones.
                f.setAccessible(true);

                try {
                    Object value = f.get(obj);
                    val += value == null ? "null" : value.toString();
                } catch (Exception e) {
                    val += "<Exception>";
                }
            }
            ProExpApp.info(val);
        }
    }

    public static void dumpObject(ArrayList<String> list){
        dumpObject(list.toArray(new Object[list.size()]));
    }

    public static String appendQuery(String url, String query){
        if (query != null){
            // Three cases: "a?x=1" plus "y=2" gives "a?x=1&y=2"; "a?x=1&" gives "a?x=1&y=2"
            // without a doubled "&"; "a" gives "a?y=2". The query is appended as given, without
            // encoding, and a null query returns the URL unchanged.
            if (url.contains("?")){
                if (url.endsWith("&"))
                    return url + query;
                else
                    return url + "&" + query;
            }
            else{
                return url + "?" + query;
            }
        }

        return url;
    }

    public static String toSHA512(String text){
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            // getBytes() uses the platform default charset, so non-ASCII text hashes the same only
            // when that charset matches.
            byte[] bites = md.digest(text.getBytes());

            StringBuilder sb = new StringBuilder();
            for (byte b: bites){
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
                // byte 0x0A gives "10a" and then "0a". The 64-byte digest becomes 128 hex
                // characters.
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();
        }
        catch (Exception e){
            throw new RuntimeException(e);
        }

    }

    public static File saveBitmapToFile(Bitmap bitmapImage){
        try {
            File myDir = new File(Environment.getExternalStorageDirectory() + "/bitmaps");
            myDir.mkdirs();
            // The millisecond timestamp keeps names distinct between calls made at different
            // milliseconds.
            String fname = "proexp_bitmap_" + (new Date()).getTime() + ".png";
            File file = new File(myDir, fname);
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, out);

            out.flush();
            out.close();

            return file;
        }
        catch(Exception e){
            // Any failure, such as unavailable storage, is rethrown as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static String getFileNameFromUrl(String url) {
        int idx;
        // The checks use > 0, so a "/" or "?" at index 0 is not used as a split point. Example:
        // "/img/a.png?v=2" becomes "a.png?v=2" and then "a.png".
        if ((idx = url.lastIndexOf('/')) > 0){
            url = url.substring(idx + 1);
        }

        if ((idx = url.indexOf('?')) > 0){
            url = url.substring(0, idx);
        }

        return url;
    }

    /**
     * Request code handed to the resolution dialog, so the result comes back to the activity's
     * onActivityResult with this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;

    public static boolean isPlayServicesAvaible(Activity activity){
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity, 20);

        // Returns true only on SUCCESS. Otherwise a dialog is shown and the caller gets false
        // straight away, before the user reacts to it.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                // For a problem the user cannot fix, this dialog cannot be dismissed, and its OK
                // button finishes the activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.common_google_play_services_unsupported_text);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                });
                builder.show();
            }
            return false;
        }

        return true;
    }

    public static int dimenToPx(Context context, int key){
        // Resolves a dimension resource to whole pixels for the current display.
        return context.getResources().getDimensionPixelSize(key);
    }

    public static DisplayMetrics getScreenSize(Context context){
        DisplayMetrics displayMetrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the metrics are returned empty, with width, height and density
        // still 0.
        if (wm != null)
            wm.getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics;
    }

    public static int clamp(int val, int min, int max){
        // min equal to max is allowed and always returns that value; clamp(15, 0, 10) gives 10.
        if (min > max)
            throw new IllegalArgumentException("Min cannot be bigger than max! " + min + " > " + max);

        if (val < min)
            return min;

        if (val > max)
            return max;

        return val;
    }

    public static void scanMediaFile(Context context, String path, final Interfaces.IDataJob<String> onScanDone){
        MediaScannerConnection.scanFile(context, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String scannedPath, Uri uri) {
                // The listener is optional; it receives the scanned path, not the content Uri.
                if (onScanDone != null)
                    onScanDone.done(scannedPath);
            }
        });
    }

    /**
     * run() executes on a background thread and done() afterwards on the main thread.
     */
    public interface IBFJob{
        void run();
        void done();
    }

    public interface IBJob{
        void run();
    }

    private static class AsyncBackForthJob extends AsyncTask<IBFJob, Void, IBFJob[]> {
        @Override
        protected void onPostExecute(IBFJob[] iBFJobs) {
            super.onPostExecute(iBFJobs);
            // Runs on the main thread, after every job's run() has finished.
            for (IBFJob job: iBFJobs){
                job.done();
            }
        }

        @Override
        protected IBFJob[] doInBackground(IBFJob... iBFJobs) {
            for (IBFJob job: iBFJobs){
                job.run();
            }

            return iBFJobs;
        }
    }

    private static class AsyncBackJob extends AsyncTask<IBJob, Void, Void> {
        @Override
        protected Void doInBackground(IBJob... iBFJobs) {
            for (IBJob job: iBFJobs){
                job.run();
            }

            return null;
        }
    }

    public static void dispatchToBack(IBJob job){
        // execute() uses AsyncTask's serial executor, so jobs sent here run one after another, in
        // order.
        new AsyncBackJob().execute(job);
    }

    public static void dispatchToMain(Runnable runnable){
        // Posts even when already on the main thread, so the runnable runs later and never inside
        // the caller's stack.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void dispatchBackToMain(IBFJob job){
        new AsyncBackForthJob().execute(job);
    }

    public static void dispatchToBackPool(IBJob job){
        // The thread pool executor lets these jobs run at the same time as each other and as those
        // from dispatchToBack.
        new AsyncBackJob().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, job);
    }

    public static Rect getHitRect(View childView){
        // With the direct parent as ancestor, the result is just the child's own hit rect in its
        // parent's coordinates.
        return getHitRect(childView, childView.getParent());
    }

    public static Rect getHitRect(View childView, ViewParent ancestorView) {
        return _getHitRect(childView, ancestorView, 100);
    }

    /**
     * Adds up the hit rects of each parent until ancestorView or the root is reached, so the
     * result is in ancestorView's coordinates. The depth is capped at 100 levels. An ancestor that
     * is not a View parent simply runs up to the root view.
     */
    private static Rect _getHitRect(View childView, ViewParent ancestorView, int maxIterations) {
        if (maxIterations < 0){
            // Starting from 100, this throws on the 102nd nested call, which bounds the walk up a
            // very deep or looping hierarchy.
            throw new StackOverflowError("Hit rect loop maximum reached.");
        }

        Rect result = new Rect();
        childView.getHitRect(result);

        if (childView.getParent() == ancestorView || !(childView.getParent() instanceof View)) {
            return result;
        }

        // Example: a child at (10, 20) inside a parent at (5, 5) in the grandparent yields (15,
        // 25) when the grandparent is the ancestor.
        Rect rect = _getHitRect((View)childView.getParent(), ancestorView, maxIterations - 1);
        result.offset(rect.left, rect.top);

        return result;
    }

    public static void vibrate(Context context, long ms){
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null){
            // Android 8.0 and later use VibrationEffect with the default strength; older versions
            // use the duration-only call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            }
            else{
                vibrator.vibrate(ms);
            }
        }
    }

    public static int getVersionCode(Context context){
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Version code 0 is returned if the package manager cannot find this app's own
            // package.
            return 0;
        }
    }

    public static void endAnimations(View view){
        // cancel() stops any ViewPropertyAnimator run and clearAnimation() stops a legacy view
        // Animation, so both animation systems are covered.
        view.animate().setInterpolator(null).setDuration(300).cancel();
        view.clearAnimation();
    }

    /**
     * Pairs each file kind with its extension and public storage directory; NONE has an empty
     * extension and uses Downloads.
     */
    public enum ExternalFileType{
        VIDEO("mp4", Environment.DIRECTORY_MOVIES),
        JPEG("jpg", Environment.DIRECTORY_PICTURES),
        PNG("png", Environment.DIRECTORY_PICTURES),
        NONE("", Environment.DIRECTORY_DOWNLOADS);

        public final String ext;
        public final String dir;

        ExternalFileType(String ext, String dir) {
            this.ext = ext;
            this.dir = dir;
        }
    }

    public static void cleanDelete(Context context, ExternalFileType type, String path, Interfaces.IDataJob<Integer> job){
        Uri uri = null;
        switch (type){
            case JPEG:
            case PNG:
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            case VIDEO:
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            default:
                // NONE is rejected here, before the content resolver is touched.
                throw new IllegalArgumentException(String.format("Valid file type expected. %s isn't", type));
        }

        // Images.Media.DATA is the shared media DATA column, so the same selection matches video
        // rows too. Rows whose stored path equals path exactly are removed.
        int i = context.getContentResolver().delete(
                uri,
                MediaStore.Images.Media.DATA + "=?",
                new String[]{path}
        );

        if (job != null)
            job.done(i);
    }

    public static File getExternalOutputMediaFile(ExternalFileType type){
        try {
            // Every type uses a ProExpVideos subfolder of its own public directory, for example
            // Pictures for JPEG.
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(type.dir), "ProExpVideos");

            mediaStorageDir.mkdirs();
            if (! mediaStorageDir.canWrite())
                throw new RuntimeException("Was unable to create output file!");

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
            // Only a File path is built; no file is created. Names have second precision, so two
            // calls in the same second with the same type return the same path.
            return new File(mediaStorageDir, dateFormat.format(System.currentTimeMillis()) + "." + type.ext);
        }
        catch (NullPointerException ex){
            // A NullPointerException anywhere above is rethrown as an unchecked RuntimeException
            // with this message.
            throw new RuntimeException("This app has no permission of writing external storage");
        }
    }

    public static void animateHint(View view){
        animateHint(view, 0, 0, 0);
    }

    public static void animateHint(final View view, long duration, int interpolator, long delay){
        if (view == null)
            return;

        if (duration < 1)
            duration = 120000;

        if (interpolator < 1)
            interpolator = 150;

        // The view jumps to 75 percent opacity and 90 percent scale, then animates to full opacity
        // and 110 percent scale.
        view.setAlpha(0.75f);
        view.setScaleX(0.9f);
        view.setScaleY(0.9f);
        view.animate()
                .setStartDelay(delay)
                .setDuration(duration)
                .alpha(1f)
                .scaleX(1.1f)
                .scaleY(1.1f)
                .setInterpolator(new RoundsInteraporator(interpolator))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The end action runs only when the animation finishes rather than being
                        // cancelled, so a view stopped through endAnimations keeps whatever alpha
                        // and scale it had reached.
                        view.setAlpha(1f);
                        view.setScaleX(1f);
                        view.setScaleY(1f);
                    }
                });
    }
}
