/*
 * Sets the Android recents-screen task description (a label plus an optional icon) for this
 * Flutter-hosted activity. The private no-argument setTaskDescription gets a label from
 * getAppNameSafely. It then picks a path by API level and a manufacturer/brand check, passing a
 * mipmap resource id, a bitmap from createAppIcon, or the label alone. On the first launch, which
 * isFirstLaunch records in SharedPreferences, onCreate posts that method to a main-looper Handler
 * at 2 s and 5 s; on later launches it runs at once. onResume, onPause and onStop each call it
 * again, and onDestroy clears the Handler so delayed runs don't outlive the activity.
 */
package me.xgmm.mark_cup;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MainActivity extends FlutterActivity {
    /**
     * Tag shared by every Log call in this class, so all of its output can be filtered together.
     */
    private static final String TAG = "MainActivity";
    @NotNull
    public static final Companion Companion = new Companion();
    
    /**
     * Bound to the main looper so the delayed runnables posted in onCreate run on the UI thread;
     * onDestroy empties its queue.
     */
    @NotNull
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    private Runnable taskDescriptionRunnable;
    
    /**
     * 安全地创建应用图标Bitmap
     */
    private final Bitmap createAppIcon() {
        // Returns the launcher_icon bitmap, possibly downscaled, or else the ic_launcher bitmap,
        // or null. Any exception also yields null, so every caller must null-check the result.
        try {
            Log.d(TAG, "Creating app icon bitmap...");
            
            // 获取应用图标资源ID
            int iconResId = R.mipmap.launcher_icon;
            Log.d(TAG, "Using resource ID: " + iconResId);
            
            // 添加全面的图标调试信息
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes at full resolution; any shrinking is done later by
            // createScaledBitmap.
            options.inSampleSize = 1;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888; // 使用更高质量的配置
            
            // 先获取图标的原始尺寸信息
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call allocates no pixels and only fills outWidth,
            // outHeight and outMimeType. That is why the flag must be cleared before the real
            // decode below.
            BitmapFactory.decodeResource(getResources(), iconResId, options);
            Log.d(TAG, "Original icon size: " + options.outWidth + "x" + options.outHeight);
            Log.d(TAG, "Icon MIME type: " + options.outMimeType);
            
            // 重新设置选项进行实际解码
            options.inJustDecodeBounds = false;
            // The same options object is reused, so ARGB_8888 and sample size 1 also apply here.
            // The call returns null when the resource can't be decoded as a bitmap, which leads to
            // the fallback branch.
            Bitmap bitmap = BitmapFactory.decodeResource(
                getResources(),
                iconResId,
                options
            );
            
            if (bitmap != null) {
                Log.d(TAG, "Successfully decoded bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                Log.d(TAG, "Bitmap config: " + bitmap.getConfig());
                Log.d(TAG, "Bitmap byte count: " + bitmap.getByteCount());
                
                // 调整到合适的尺寸
                float density = getResources().getDisplayMetrics().density;
                // Converts 48dp to pixels, truncating. For example, density 2.0 gives 96 px and
                // density 2.625 gives 126 px.
                int maxIconSize = (int) (48 * density); // 48dp in pixels
                Log.d(TAG, "Screen density: " + density + ", max icon size: " + maxIconSize);
                
                // Scales to a square of maxIconSize whenever either side is larger, so a 192x128
                // icon at density 2.0 becomes 96x96 and its aspect ratio is not kept. Bitmaps that
                // already fit are returned as decoded.
                if (bitmap.getWidth() > maxIconSize || bitmap.getHeight() > maxIconSize) {
                    Log.d(TAG, "Scaling bitmap from " + bitmap.getWidth() + "x" + bitmap.getHeight() + " to " + maxIconSize + "x" + maxIconSize);
                    bitmap = Bitmap.createScaledBitmap(bitmap, maxIconSize, maxIconSize, true);
                } else {
                    Log.d(TAG, "Using original bitmap size");
                }
                
                Log.d(TAG, "Final bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                return bitmap;
            } else {
                Log.w(TAG, "Failed to decode launcher icon resource - bitmap is null");
                // 尝试使用其他图标资源作为备用
                int fallbackResId = R.mipmap.ic_launcher;
                Log.d(TAG, "Trying fallback resource: " + fallbackResId);
                // Decoded with default options and returned without the size check, unlike the
                // primary icon.
                Bitmap fallbackBitmap = BitmapFactory.decodeResource(getResources(), fallbackResId);
                if (fallbackBitmap != null) {
                    Log.d(TAG, "Successfully decoded fallback bitmap: " + fallbackBitmap.getWidth() + "x" + fallbackBitmap.getHeight());
                    return fallbackBitmap;
                } else {
                    Log.w(TAG, "Fallback bitmap also failed");
                    return null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error creating app icon bitmap", e);
            Log.e(TAG, "Exception details: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 安全地获取应用名称，处理可能的异常
     */
    private final String getAppNameSafely() {
        // Three sources are tried in order and the first non-empty name wins. A failure in one
        // source is logged and the next is tried, so this method never throws.
        try {
            // 方法1：尝试从strings.xml获取
            String appName = getString(R.string.app_name);
            // Rejects an empty string and the literal resource key text.
            if (appName.length() > 0 && !appName.equals("app_name")) {
                Log.d(TAG, "Got app name from string resource: '" + appName + "'");
                return appName;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get app name from string resource", e);
        }
        
        try {
            // 方法2：尝试从ApplicationInfo获取
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(
                getPackageName(), 0);
            // getApplicationLabel returns a CharSequence, hence the toString before the length
            // check.
            String appName = getPackageManager().getApplicationLabel(applicationInfo).toString();
            if (appName.length() > 0) {
                Log.d(TAG, "Got app name from ApplicationInfo: '" + appName + "'");
                return appName;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get app name from ApplicationInfo", e);
        }
        
        try {
            // 方法3：尝试从Manifest获取
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
            if (appName.length() > 0) {
                Log.d(TAG, "Got app name from Manifest: '" + appName + "'");
                return appName;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get app name from Manifest", e);
        }
        
        // 方法4：使用硬编码的应用名称作为最后的备用方案
        Log.d(TAG, "Using hardcoded app name as final fallback");
        // Last resort. It is never empty, so callers always receive a usable label.
        return "记一杯Pro";
    }
    
    /**
     * 检查是否是首次启动
     */
    private final boolean isFirstLaunch() {
        // Returns true only until the flag has been stored. The flag is written before returning,
        // so a second call, even in the same process, returns false. apply() writes
        // asynchronously, but the in-memory preferences update at once.
        SharedPreferences prefs = getSharedPreferences("app_launch_prefs", MODE_PRIVATE);
        boolean isFirst = !prefs.getBoolean("has_launched_before", false);
        if (isFirst) {
            prefs.edit().putBoolean("has_launched_before", true).apply();
        }
        return isFirst;
    }
    
    /**
     * 设置任务描述，兼容不同版本的Android系统
     */
    private final void setTaskDescription() {
        // Picks the label and icon strategy and applies it. Any exception that escapes the inner
        // steps is caught below, where the hardcoded name is set without an icon.
        try {
            // 添加详细的调试信息
            Log.d(TAG, "=== TaskDescription Debug Info ===");
            Log.d(TAG, "Android API Level: " + Build.VERSION.SDK_INT);
            Log.d(TAG, "Android Version: " + Build.VERSION.RELEASE);
            Log.d(TAG, "Device: " + Build.MANUFACTURER + " " + Build.MODEL);
            
            // 使用安全方式获取应用名称
            String appName = getAppNameSafely();
            
            Log.d(TAG, "Final app name: '" + appName + "'");
            Log.d(TAG, "App name length: " + appName.length());
            Log.d(TAG, "App name is empty: " + appName.isEmpty());
            Log.d(TAG, "Activity isFinishing: " + isFinishing());
            Log.d(TAG, "Activity isDestroyed: " + isDestroyed());
            
            if (appName.isEmpty()) {
                Log.w(TAG, "App name is empty, cannot set TaskDescription");
                return;
            }
            
            // The TaskDescription constructor that takes an icon resource id exists from API 28
            // (P). Older levels can only pass a Bitmap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Log.d(TAG, "Using API 28+ TaskDescription");
                
                // 检查是否是小米设备
                boolean isXiaomi = Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") || 
                                  Build.BRAND.equalsIgnoreCase("Xiaomi") ||
                                  Build.BRAND.equalsIgnoreCase("MIUI");
                
                Log.d(TAG, "Is Xiaomi device: " + isXiaomi);
                
                // Each setTaskDescription call replaces the previous description, so a later
                // attempt runs only while no icon description has been set.
                boolean iconSet = false;
                if (isXiaomi) {
                    // 小米设备特殊处理方案：依次使用多种方式设置标题
                    Log.d(TAG, "Applying Xiaomi-specific TaskDescription handling");
                    
                    // 方案1：尝试使用资源ID方式
                    try {
                        // The first of up to three attempts. If launcher_icon is accepted, the
                        // ic_launcher and name-only attempts are skipped.
                        setTaskDescription(new ActivityManager.TaskDescription(appName, R.mipmap.launcher_icon, 0));
                        iconSet = true;
                        Log.d(TAG, "Xiaomi: TaskDescription set with resource ID");
                    } catch (Exception e) {
                        Log.e(TAG, "Xiaomi: Resource ID method failed", e);
                    }
                    
                    // 方案2：使用默认图标
                    if (!iconSet) {
                        try {
                            setTaskDescription(new ActivityManager.TaskDescription(appName, R.mipmap.ic_launcher, 0));
                            iconSet = true;
                            Log.d(TAG, "Xiaomi: TaskDescription set with ic_launcher");
                        } catch (Exception e) {
                            Log.e(TAG, "Xiaomi: ic_launcher method failed", e);
                        }
                    }
                    
                    // 方案3：最后的手段，只设置应用名称
                    if (!iconSet) {
                        try {
                            setTaskDescription(new ActivityManager.TaskDescription(appName));
                            Log.d(TAG, "Xiaomi: TaskDescription set with name only");
                        } catch (Exception e) {
                            Log.e(TAG, "Xiaomi: Name-only method failed", e);
                        }
                    }
                } else {
                    // 其他设备的标准处理
                    Log.d(TAG, "Applying standard TaskDescription handling");
                    
                    // 尝试创建图标bitmap
                    Bitmap icon = createAppIcon();
                    if (icon != null) {
                        Log.d(TAG, "Created icon bitmap: " + icon.getWidth() + "x" + icon.getHeight());
                        // On API 28+ devices that fail the vendor check, a decoded bitmap is
                        // preferred over a resource id.
                        setTaskDescription(new ActivityManager.TaskDescription(appName, icon, 0));
                        iconSet = true;
                        Log.d(TAG, "TaskDescription set successfully with bitmap for API 28+");
                    } else {
                        Log.w(TAG, "Icon bitmap is null, trying resource ID fallback");
                        // 如果图标创建失败，尝试使用资源ID方式
                        setTaskDescription(new ActivityManager.TaskDescription(appName, R.mipmap.launcher_icon, 0));
                        iconSet = true;
                        Log.d(TAG, "TaskDescription set with resource ID fallback");
                    }
                    
                    // 再额外只设置一次应用名称
                    if (!iconSet) {
                        try {
                            setTaskDescription(new ActivityManager.TaskDescription(appName));
                            Log.d(TAG, "Simple TaskDescription set with name only as additional fallback");
                        } catch (Exception e) {
                            Log.e(TAG, "Simple TaskDescription also failed", e);
                        }
                    }
                }
            } else {
                Log.d(TAG, "Using API 21-27 TaskDescription");
                // Android 5.0-8.1使用Bitmap图标
                Bitmap icon = createAppIcon();
                if (icon != null) {
                    Log.d(TAG, "Created icon bitmap: " + icon.getWidth() + "x" + icon.getHeight());
                    setTaskDescription(new ActivityManager.TaskDescription(appName, icon, 0));
                    Log.d(TAG, "TaskDescription set successfully for API 21-27");
                } else {
                    Log.w(TAG, "Failed to create app icon bitmap, trying name-only");
                    // 如果图标创建失败，只设置名称
                    setTaskDescription(new ActivityManager.TaskDescription(appName));
                    Log.d(TAG, "TaskDescription set with name only");
                }
            }
            
            Log.d(TAG, "TaskDescription setting completed");
            
        } catch (Exception e) {
            Log.e(TAG, "Error setting task description", e);
            Log.e(TAG, "Exception type: " + e.getClass().getSimpleName());
            Log.e(TAG, "Exception message: " + e.getMessage());
            
            // 最后的异常处理
            try {
                Log.d(TAG, "Attempting final fallback...");
                // Uses the same literal as the final fallback in getAppNameSafely.
                setTaskDescription(new ActivityManager.TaskDescription("记一杯Pro"));
                Log.d(TAG, "Final fallback TaskDescription set with hardcoded name");
            } catch (Exception fallbackException) {
                Log.e(TAG, "Final fallback also failed", fallbackException);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // super.onCreate runs first so the Flutter activity is set up before resources,
        // preferences and the task description are used.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate called");
        
        // 检查是否首次启动
        boolean isFirst = isFirstLaunch();
        Log.d(TAG, "Is first launch: " + isFirst);
        
        // The first-launch delays are measured from onCreate, and both posts run even if the first
        // one succeeds. Otherwise runOnUiThread runs setTaskDescription at once, because onCreate
        // is already on the UI thread.
        if (isFirst) {
            // 首次启动时延迟设置
            handler.postDelayed(() -> {
                Log.d(TAG, "Setting TaskDescription after first launch delay");
                setTaskDescription();
            }, 2000); // 首次启动延迟2秒
            
            // 再次延迟设置
            handler.postDelayed(() -> {
                Log.d(TAG, "Additional TaskDescription attempt for first launch");
                setTaskDescription();
            }, 5000); // 5秒后再次尝试
        } else {
            // 非首次启动，正常设置
            runOnUiThread(() -> setTaskDescription());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeCallbacksAndMessages(null) drops every pending runnable on this handler, including
        // the 2 s and 5 s first-launch runs if the activity is destroyed before they fire.
        Log.d(TAG, "onDestroy called");
        // 清理所有待执行的任务
        handler.removeCallbacksAndMessages(null);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Lifecycle callbacks run on the main thread, so the description is reapplied
        // synchronously here.
        Log.d(TAG, "onPause called");
        // 在应用暂停时再次设置TaskDescription
        setTaskDescription();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // runOnUiThread executes the lambda inline here, since onResume is called on the UI
        // thread.
        Log.d(TAG, "onResume called");
        // 应用恢复时也设置一次
        runOnUiThread(() -> setTaskDescription());
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Reapplied once more as the activity stops, again synchronously on the main thread.
        Log.d(TAG, "onStop called");
        // 应用停止时再次设置
        setTaskDescription();
    }
    
    /**
     * Empty holder with a private constructor; the static Companion field holds its only instance.
     */
    public static final class Companion {
        private Companion() {}
    }
}
