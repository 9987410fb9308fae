/*
 * Loads album bitmaps off the calling thread, either as square thumbnails or as full previews.
 * Results go into an in-memory LRU cache keyed by path and requested size, and thumbnails also go
 * into a disk cache of cropped PNG files. A caller marks a path with markLoading and then calls
 * load. A cache hit is returned at once; otherwise a pool task decodes the image and posts the
 * result to a Handler on the caller's Looper, which invokes the callback. Unmarking a path or
 * calling cancelAll before its task runs makes the task exit without decoding or calling back. One
 * instance is shared through getInstance until release discards it.
 */
package com.quarovan.makeimageqin.album;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import com.quarovan.makeimageqin.util.BitmapHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoader {

    /**
     * Runs on the thread that called load, not on a pool thread. It receives the decoded bitmap,
     * or null on failure, and gets the caller's extra arguments back unchanged.
     */
    public static interface LoadCallback {
        /**
         * 回调接口
         * @param bitmap 加载结果
         * @param path 回显的标签
         * @param args 回显需要的参数
         */
        void onLoaded(Bitmap bitmap, String path, Object... args);
    }


    /**
     * Two core threads take work from an unbounded queue. ThreadPoolExecutor only adds threads
     * beyond the core size when the queue refuses work, so at most two decodes run at once.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 5, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Keys have the form path_width_height, for example /a.jpg_200_200, and sizes are counted in
     * kilobytes.
     */
    private LruCache<String, Bitmap> memoryCache;
    /**
     * Holds the paths whose loads are still wanted; a queued task goes ahead only while its path
     * is in this list.
     */
    private List<String> pendingPaths;

    private ImageLoader() {
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Capacity is a quarter of the maximum heap in kilobytes. For example, a 256 MB heap is
        // 262144 KB, which gives a 65536 KB cache.
        int size = maxMemory / 4;
        memoryCache = new LruCache<String, Bitmap>(size) {

            // 按KB计算每个位图占用的缓存大小
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // A 200×200 ARGB_8888 bitmap has 800 bytes per row, so it counts as 800 × 200 /
                // 1024 = 156 KB. Bitmaps under 1 KB count as zero.
                return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
            }
        };
        // Pool threads read the list while the caller marks and unmarks paths.
        pendingPaths = Collections.synchronizedList(new ArrayList<String>());
    }


    /**
     * Takes the larger of the two ratios so the sampled image fits inside the request. For
     * example, a 4000×3000 source asked for at 200×200 gives max(20, 15) = 20. Ratios under 1
     * become 1, meaning no downsampling. The requested sizes are never zero here, because
     * loadAsync calls this only for nonzero sizes.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        if (options == null) {
            return 1;
        }
        int scale = (int) Math.max((float) options.outWidth / reqWidth, (float) options.outHeight
                / reqHeight);

        return scale < 1 ? 1 : scale;
    }

    /**
     * Cuts a size×size square around the centre, then recycles the input, so callers must use only
     * the returned bitmap. With integer division, a 200×150 bitmap and size 150 give x = 25 and y
     * = 0. When both offsets are zero the input comes back as is. On OutOfMemoryError the
     * uncropped input is returned without being recycled.
     */
    public static Bitmap centerCrop(Bitmap bitmap, int size) {
        if (bitmap == null || size <= 0) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int x = (w - size) / 2;
        int y = (h - size) / 2;
        if (x == 0 && y == 0) {
            return bitmap;
        }
        Bitmap ret;
        try {
            ret = Bitmap.createBitmap(bitmap, x, y, size, size);
        } catch (OutOfMemoryError error) {
            return bitmap;
        }
        try {
            bitmap.recycle();
        } catch (OutOfMemoryError error) {}
        return ret;
    }


    /**
     * Builds the same key as the put at the end of the loader task; the two formats must stay
     * identical or no hit is ever found.
     */
    private Bitmap getFromCache(String path, int width, int height) {
        return memoryCache.get(path + "_" +  width + "_" + height);
    }


    //异步加载
    private void loadAsync(final String path, final int width, final int height, final LoadCallback callback, final Object... args) {
        // Constructed on the calling thread, so that thread needs a Looper, and the callback runs
        // there.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bitmap bitmap = (Bitmap) msg.obj;
                callback.onLoaded(bitmap, path, args);
            }
        };


        // The task first checks that the path is still marked and that the loader has not been
        // released. If either check fails, it exits without posting anything.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                //已经删除不再加载
                if (!pendingPaths.contains(path) || memoryCache == null) {
                    return;
                }
                Bitmap bitmap = null;

                //width height为0的时候为预览图
                if (width == 0 || height == 0) {
                    // A zero width or height asks for a preview decoded by BitmapHelper. If that
                    // throws, the memory cache is emptied and the decode is retried once.
                    try {
                        bitmap = BitmapHelper.decodeFile(path, true);
                    } catch(Exception e){
                        ImageLoader.this.clearCache();
                        bitmap = BitmapHelper.decodeFile(path, true);
                        e.printStackTrace();
                    }
                } else {
                    //方形缩略图缓存到临时文件
                    String fileName = PathUtils.toCacheFileName(path + "_" +  width + "_" + height);
                    File tempFile = new File(PathUtils.getCacheDir());
                    if (!tempFile.exists()) {
                        tempFile.mkdirs();
                    }

                    String fileTempPath = PathUtils.getCacheDir() + fileName+".temp";
                    File file = new File(path);
                    tempFile = new File(fileTempPath);
                    // The cached file is used only when the source has not been modified since the
                    // file was written; otherwise the source is decoded again.
                    if (tempFile.exists() && file.lastModified() <= tempFile.lastModified()) {
                        bitmap = BitmapHelper.decodeFile(fileTempPath,true);
                    }
                    // 不存在就解码
                    if(bitmap == null) {
                        // The first pass, with inJustDecodeBounds, reads only the dimensions into
                        // options, so the sample size is chosen before any pixels are allocated.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;

                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(path);
                            BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        options.inSampleSize = calculateInSampleSize(options, width, height);
                        options.inJustDecodeBounds = false;
                        try {
                            if (fis != null) {
                                // An OutOfMemoryError here yields a null bitmap, and the finally
                                // block closes the stream in every case.
                                bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(),null,options);
                            }
                        }catch(OutOfMemoryError e){
                            bitmap = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (fis != null) fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (bitmap != null && memoryCache != null) {
                            // Crops to a square whose side is the shorter dimension, so 200×150
                            // becomes 150×150.
                            bitmap = ImageLoader.centerCrop(bitmap, bitmap.getWidth() > bitmap.getHeight() ? bitmap.getHeight() : bitmap.getWidth());
                        }
                        // Only thumbnails with a sample size of at least four are written to disk.
                        // A 400×300 source asked for at 200×200 has sample size 2 and gets no
                        // file. Any existing file is deleted and rewritten.
                        if (options.inSampleSize >= 4 && bitmap != null) {
                            try {
                                File pushFile = new File(fileTempPath);
                                if (pushFile.exists()) {
                                    pushFile.delete();
                                }
                                pushFile.createNewFile();
                                FileOutputStream fos  = new FileOutputStream(pushFile);

                                ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
                                // The PNG is encoded into memory first and then written in one go;
                                // the file stream is closed even if the write fails.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, swapStream);
                                try {
                                    fos.write(swapStream.toByteArray());
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    } else if (bitmap != null && memoryCache != null) {
                        // A bitmap read back from the disk cache was saved after cropping, so
                        // centerCrop finds zero offsets and returns it as is.
                        bitmap = ImageLoader.centerCrop(bitmap, bitmap.getWidth() > bitmap.getHeight() ? bitmap.getHeight() : bitmap.getWidth());
                    }
                }
                // Null results are not cached, so a path that failed is tried again on the next
                // load.
                if (bitmap != null && memoryCache != null) {
                    memoryCache.put(path + "_"+width + "_" + height, bitmap);
                }
                // The message is sent even when the bitmap is null, so the callback also reports
                // failures.
                Message message = Message.obtain();
                message.obj = bitmap;
                handler.sendMessage(message);
            }
        });

    }



    /**
     * volatile lets the double-checked locking in getInstance publish a fully built loader.
     */
    private static volatile ImageLoader instance;

    //单例模式
    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }

        return instance;
    }


    /**
     * On a hit, the bitmap is returned and no callback is made. On a miss, null is returned and
     * the callback fires later, but only if the path was marked with markLoading first.
     */
    public Bitmap load(String path, int width, int height, LoadCallback callback, Object... args) {
        Bitmap bitmap = getFromCache(path, width, height);
        if (bitmap == null) {
            loadAsync(path, width, height, callback, args);
        }
        return bitmap;
    }


    /**
     * Removes every entry from the memory cache; disk cache files are left in place.
     */
    public void clearCache() {
        memoryCache.evictAll();
        memoryCache.trimToSize(1);
    }

    /**
     * The list allows duplicates and unmarkLoading removes one occurrence, so a path marked twice
     * stays active until it is unmarked twice.
     */
    public void markLoading(String imagePath) {
        pendingPaths.add(imagePath);
    }


    /**
     * After this, getInstance builds a fresh loader. Tasks still queued on this instance see the
     * null cache and exit without calling back.
     */
    public void release() {
        memoryCache.evictAll();
        memoryCache = null;
        instance = null;
    }

    public void unmarkLoading(String imagePath) {
        pendingPaths.remove(imagePath);
    }


    /**
     * Queued tasks are taken out of the executor and all marks are cleared, so none of them call
     * back. A task already past its initial check still finishes and posts its result.
     */
    public void cancelAll() {
        pendingPaths.clear();
        for(Runnable runnable:  executor.getQueue()) {
            executor.remove(runnable);
        }
    }


}
