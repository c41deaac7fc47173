/*
 * Watches the system image database for new rows and reports each one whose file path looks like a
 * screenshot to a single registered listener. get stores the Application and returns a lazily
 * built singleton; onAddListen registers two content observers, and each change notification runs
 * handleMediaContentChange, which reads the newest image row and filters it. A path that passes is
 * stored in mLastData, and shotCallBack is posted 500 ms later to deliver it. A query failure is
 * recorded in mQueryException and passed to the listener with the last known path.
 */
package com.fendetra.super_screenshot;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.blankj.utilcode.util.LogUtils;

public class ScreenShotHelper {

    /**
     * Columns read on the API-above-Q path; only DATA, DATE_TAKEN and DATE_ADDED are read from the
     * cursor.
     */
    private static final String[] ScreenShotProjection = {
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Files.FileColumns._ID
    };
    /**
     * 读取媒体数据库时需要读取的列
     */
    private static final String[] MEDIA_PROJECTIONS = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_ADDED,
    };
    /**
     * 截屏依据中的路径判断关键词
     */
    private static final String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap", "snap", "截屏"
    };


    private static Point sScreenRealSize;
    private ContentResolver mResolver;
    private OnScreenShotListener mListener;
    private String mLastData;
    private Exception mQueryException = null;

    /**
     * Set by every get call and read when the singleton is built and on each onAddListen, so get
     * must run before either.
     */
    private static Application mApplication;
    private ContentObserver mInternalObserver;
    private ContentObserver mExternalObserver;



    /**
     * Removing this callback before posting it again means a burst of notifications within 500 ms
     * delivers only one onShot. Nothing is delivered while mLastData is still null, including a
     * query error that happens before the first detected screenshot.
     */
    private final Runnable shotCallBack = new Runnable() {
        @Override
        public void run() {
            if (mListener != null && mLastData != null) {
                mListener.onShot(mLastData, mQueryException);
            }
        }
    };

    public ScreenShotHelper() {
        if (sScreenRealSize == null) {
            sScreenRealSize = getRealScreenSize();
        }
    }


    /**
     * The holder class is loaded on first access to Instance.mInstance, so the constructor runs
     * after mApplication is assigned here. This is why getRealScreenSize can use the Application.
     */
    public static ScreenShotHelper get(Application application) {
        mApplication = application;
        return Instance.mInstance;
    }

    private static class Instance {
        static ScreenShotHelper mInstance = new ScreenShotHelper();
    }

    /**
     * Returns false without registering anything if the observers already exist. A true result is
     * the only case in which mResolver is set. On Q and above, descendant URIs also trigger
     * notifications.
     */
    public boolean onAddListen() {
        if (mInternalObserver == null) {
            mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, null);
            mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);

            mResolver = mApplication.getContentResolver();
            mResolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, mInternalObserver);
            mResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, mExternalObserver);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Must follow a successful onAddListen, because mResolver is assigned only there. Nulling the
     * observers lets a later onAddListen register again.
     */
    public void onRemoveListener() {
        mResolver.unregisterContentObserver(mInternalObserver);
        mResolver.unregisterContentObserver(mExternalObserver);
        mInternalObserver = null;
        mExternalObserver = null;
    }

    public void onSetScreenShotListener(OnScreenShotListener onScreenShotListener) {
        mListener = onScreenShotListener;
    }

    /**
     * Clears the listener only when the caller passes the one currently set, so a stale listener
     * cannot remove a newer one. The check is repeated under the class lock.
     */
    public void onRemoveScreenShotListener(OnScreenShotListener onScreenShotListener){
        if (mListener == onScreenShotListener){
            synchronized (ScreenShotHelper.class){
                if (mListener == onScreenShotListener)
                    mListener = null;
            }
        }
    }

    private class MediaContentObserver  extends ContentObserver {

        private final Uri mContentUri;

        MediaContentObserver(Uri contentUri, Handler handler) {
            super(handler);
            mContentUri = contentUri;
        }

        /**
         * With a null Handler the callback runs on the thread that delivers the notification.
         * Changes are ignored while no listener is set, even if the observers are registered.
         */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (mListener != null) {
                handleMediaContentChange(mContentUri);
            }
        }
    }

    /**
     * Synchronized because notifications from both URIs can arrive at once and share mLastData and
     * mQueryException.
     */
    private synchronized void handleMediaContentChange(Uri contentUri) {
        Cursor cursor = null;
        long dateTaken;
        long date_added;
        String data;
        try {
            mQueryException = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                final String[] selectionArgs = {"image/png", "image/jpeg",};
                Uri queryUri = MediaStore.Files.getContentUri("external");
                // The Bundle sorts by _ID descending and its limit keeps one row, so the cursor
                // holds the newest png or jpeg file.
                Bundle queryArgs = createSqlQueryBundle(MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " AND " + MediaStore.Files.FileColumns.MIME_TYPE + "=?"
                        + " or " + MediaStore.Files.FileColumns.MIME_TYPE + "=?", selectionArgs, MediaStore.Files.FileColumns._ID + " DESC");
                cursor = mResolver.query(queryUri, ScreenShotProjection, queryArgs, null);

                if (null == cursor || !cursor.moveToFirst()) {
                    return;
                }

                int columnIndex_DATA = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                int columnIndex_DATE_TAKEN = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                int columnIndex_DATE_ADDED = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED);
                data = cursor.getString(columnIndex_DATA);
                dateTaken = cursor.getLong(columnIndex_DATE_TAKEN);
                date_added = cursor.getLong(columnIndex_DATE_ADDED);

                if (data.length() <= 0) return;

                // The same file can be reported several times. Re-posting the callback here keeps
                // pushing delivery back until the notifications stop, but only when now minus
                // dateTaken is under 10800.
                if (TextUtils.equals(mLastData, data)) {
                    if (System.currentTimeMillis() - dateTaken < 3 * 60 * 60) {//两次间隔小于多少时间
                        MainHandler.get().removeCallbacks(shotCallBack);
                        MainHandler.get().postDelayed(shotCallBack, 500);
                    }
                    return;
                }

                // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds. For example, date_added
                // 100 and dateTaken 100000 are equal after scaling, so the row is skipped and any
                // pending delivery is cancelled.
                if (dateTaken == 0 || dateTaken == date_added * 1000) {
                    MainHandler.get().removeCallbacks(shotCallBack);
                    return;
                }

                if (!isScreenShot(data)) {
                    return;
                }

                MainHandler.get().removeCallbacks(shotCallBack);

                    mLastData = data;
                    MainHandler.get().postDelayed(shotCallBack, 500);

            } else {
                // The sort string appends a limit, so only the most recently added row under the
                // observed URI is read.
                cursor = mResolver.query(contentUri, MEDIA_PROJECTIONS, null, null, "date_added desc limit 1");
                if (cursor == null) {
                    return;
                }
                if (!cursor.moveToFirst()) {
                    return;
                }
                int columnIndex_DATA = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int columnIndex_DATE_TAKEN = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                int columnIndex_DATE_ADDED = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);
                data = cursor.getString(columnIndex_DATA);
                dateTaken = cursor.getLong(columnIndex_DATE_TAKEN);
                date_added = cursor.getLong(columnIndex_DATE_ADDED);

                if (data.length() <= 0) return;

                // Unlike the branch above, a repeated path is dropped here without re-posting.
                if (TextUtils.equals(mLastData, data)) {
                    return;
                }

                if (dateTaken == 0 || dateTaken == date_added * 1000) {
                    MainHandler.get().removeCallbacks(shotCallBack);
                    return;
                }
                if (!isScreenShot(data)) {
                    return;
                }
                MainHandler.get().removeCallbacks(shotCallBack);

                mLastData = data;
                MainHandler.get().postDelayed(shotCallBack, 500);
            }
        } catch (Exception e) {
            LogUtils.e(e);
            mQueryException = e;
            MainHandler.get().postDelayed(shotCallBack, 500);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null only when all three arguments are null. Otherwise it always adds a limit of one
     * row with no offset.
     */
    private Bundle createSqlQueryBundle(String selection,
                                        String[] selectionArgs,
                                        String sortOrder) {
        if ((selection == null && selectionArgs == null && sortOrder == null)) {
            return null;
        }
        Bundle queryArgs = new Bundle();
        if (selection != null) {
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
        }
        if (selectionArgs != null) {
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
        }
        if (sortOrder != null) {
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
        }
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_LIMIT, "1 offset 0");
        return queryArgs;
    }


    /**
     * 判断指定的路径是否符合截屏条件
     */
    private boolean isScreenShot(String data) {
        // Matching is a case-insensitive substring search over the whole path. For example,
        // "/DCIM/Screenshots/a.png" becomes "/dcim/screenshots/a.png", which contains
        // "screenshot".
        if (data == null || data.length() < 2) {
            return false;
        }
        data = data.toLowerCase();
        for (String keyword : KEYWORDS) {
            if (data.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取屏幕分辨率
     */
    private Point getRealScreenSize() {
        // On API levels below JELLY_BEAN_MR1, or without a WindowManager, the Point is returned as
        // (0, 0) rather than null.
        Point screenSize = null;
        try {
            screenSize = new Point();
            WindowManager windowManager = (WindowManager) mApplication.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    display.getRealSize(screenSize);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenSize;
    }

    /**
     * 截屏监听接口
     */
    public interface OnScreenShotListener {
        void onShot(String imagePath, Exception e);
    }
}
