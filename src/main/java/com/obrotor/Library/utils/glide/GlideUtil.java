/*
 * Holds one Glide RequestManager in static state, so callers can load URLs or drawable resources
 * into ImageViews with fallback drawables, save a downloaded image to the media store, and clear
 * Glide's caches. init must run first. Every loader and downLoadPic checks isInit and quietly
 * returns, or returns null, when the context or manager is missing. The URL and resource loaders
 * treat -1 as "use this method's default drawable", and the shorter overloads forward to them with
 * -1 or a fixed drawable.
 */
package com.obrotor.Library.utils.glide;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.simga.simgalibrary.R;

import java.io.File;

public class GlideUtil {

    public static final String TAG = "GlideUtil";

    public String path = Environment.getExternalStorageDirectory().getPath() + "/dianjian";
    private static Context mContext;
    /**
     * Created from the context passed to init, so the manager follows that context's lifecycle.
     */
    private static RequestManager mRequestManager;

    /**
     * 在application中初始化
     * @param context
     */
    public static void init(Context context){
        GlideUtil.mContext = context;
        mRequestManager = Glide.with(context);
    }

    /**
     * Guard for the loaders: logs and returns false unless init has set both fields.
     */
    public static boolean isInit(){
        if (mContext == null || mRequestManager == null){
            Log.i(TAG,"GlideUtilnot init");
            return false;
        }else{
            return true;
        }
    }
    public static void loadPicture(String url, ImageView imageView){
        loadPicture(url,imageView,-1);
    }

    /**
     * Behaves exactly like loadPicture(url, imageView) and applies no extra transformation.
     */
    public static void loadPicturecycle(String url, ImageView imageView){
        loadPicture(url,imageView,-1);
    }
    /**
     * Plain load with no placeholder, error drawable or crop options.
     */
    public static void loadPicture(int id,ImageView imageView){
        if(!isInit()) return;
        if(imageView == null) return;
        mRequestManager.load(id).into(imageView);
    }
    public static void loadPicture(String url, ImageView imageView, int defaultdra){
        if(!isInit()) return;
        if(imageView == null) return;
        // Here -1 selects the empty-data drawable, and any other value serves as both placeholder
        // and error image. For example, loadPicture(url, v, -1) shows view_icon_data_emtry while
        // loading and again if the load fails.
        if(-1 == defaultdra){
            defaultdra = R.drawable.view_icon_data_emtry;
        }
        mRequestManager.load(url)
                .apply(new RequestOptions()
                .placeholder(defaultdra)
                .error(defaultdra)
                .priority(Priority.HIGH))
                .into(imageView);
    }
    /**
     * Same as the URL loadPicture, except -1 falls back to the default avatar drawable.
     */
    public static void loadPicturess(String url, ImageView imageView, int defaultdra){
        if(!isInit()) return;
        if(imageView == null) return;
        if(-1 == defaultdra){
            defaultdra = R.drawable.default_avatar_ab_;
        }
        mRequestManager.load(url)
                .apply(new RequestOptions()
                .placeholder(defaultdra)
                .error(defaultdra)
                .priority(Priority.HIGH))
                .into(imageView);
    }



    public static void loadAvatarPicture(String url,ImageView imageView){
        loadPicturess(url,imageView,R.drawable.default_avatar_ab_);
    }

    public static void loadAvatarPicturenohead(String url,ImageView imageView){
        loadPicture(url,imageView,-1);
    }

    /**
     * Passing an int routes this through the center-cropping resource loader, with default_image
     * as placeholder and error image.
     */
    public static void loadAvatarPictures(int id,ImageView imageView){
        loadPicture(id,imageView,R.drawable.default_image);
    }

    /**
     * Unlike the URL loaders, this one center-crops; -1 selects default_image.
     */
    public static void loadPicture(int resource, ImageView imageView, int defaultdra){
        if(!isInit()) return;
        if(imageView == null) return;
        if(-1 == defaultdra){
            defaultdra = R.drawable.default_image;
        }
        mRequestManager.load(resource)
                .apply(new RequestOptions()
                .centerCrop().placeholder(defaultdra)
                .error(defaultdra)
                .priority(Priority.HIGH))
                .into(imageView);
    }

    /**
     * Fetches the URL into Glide's cache as a File and blocks the calling thread on get() until it
     * arrives. It then inserts the file into MediaStore and broadcasts a media scan for it.
     * Returns the cached path, or null when not initialised or when the fetch throws.
     */
    public static String downLoadPic(final String url) {
        if(!isInit()) return null;
        String path = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
        //Glide下载图片，返回图片路径，图片是下载到Glide的缓存中
        FutureTarget<File> futureTarget = mRequestManager.asFile().load(url).submit();
        try {
            File sourceFile = futureTarget.get();
            path = sourceFile.getPath();
            MediaStore.Images.Media.insertImage(mContext.getContentResolver(), sourceFile.getAbsolutePath(), sourceFile.getName(), null);
            mContext.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(sourceFile)));
            return path;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releases the FutureTarget on both success and failure.
            mRequestManager.clear(futureTarget);
        }

        return path;
    }

    public static void clearAll() {
        // Glide requires disk-cache clearing off the main thread and memory clearing on it, so
        // only the disk step runs on a new thread.
        new Thread(){//尽量放到子线程中
            @Override
            public void run() {
                Glide.get(mContext).clearDiskCache();
            }
        }.start();
        Glide.get(mContext).clearMemory();//清理内存缓存  可以在UI主线程中进行
    }
    public static void clearMemory() {
        Glide.get(mContext).clearMemory();//清理内存缓存  可以在UI主线程中进行
    }
}
