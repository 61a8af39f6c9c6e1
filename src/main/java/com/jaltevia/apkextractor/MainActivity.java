/*
 * Lists launchable apps in a grid and exports a chosen app's APK into the export folder, showing
 * progress and then offering to share it; it also runs banner and interstitial ads. onCreate loads
 * apps on a worker thread into the adapter. A tap stores the selection in fields, and
 * exportSelectedApk, confirmExport, copyApk and showExportSuccess then read those fields in turn;
 * the permission callback reruns exportSelectedApk with the same fields. Ads load only once
 * isPastCutoff is true.
 */
package com.jaltevia.apkextractor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.jami.tool.apkextractor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Kept per instance, and cleared in onDestroy, so this activity's app-loading thread can tell
     * whether the activity is gone before it posts UI work and before that work runs.
     */
    public boolean active = true;
    private TextView tipView;
    private GridView appGridView;
    /**
     * Sorted by label; positions match grid positions and selectedPosition.
     */
    private ArrayList<ResolveInfo> resolveInfos;
    /**
     * Assigned on the loader thread; the adapter and onItemClick read it only after loading has
     * filled the grid.
     */
    private PackageManager packageManager;
    private AppAdapter adapter;
    /**
     * 保存选择图标的APK文件路径
     */
    private String apkPath = "";
    /**
     * Names the export file as packageName + ".apk", both when exporting and in onClickOpen.
     */
    private String packageName = "";
    /**
     * Set together with appIcon in onItemClick and passed through the export dialogs.
     */
    String appLabel = null;
    Drawable appIcon = null;
    /**
     * 保存选择图片的素组下标
     */
    private int selectedPosition = 0;
    /**
     * Zero means no earlier back press has been recorded.
     */
    private long lastBackPressTime = 0;
    /**
     * Counts failed interstitial loads; showInterstitialAd resets it to zero.
     */
    private int adRetryCount = 0;
    private AdView bannerAd = null;
    private InterstitialAd interstitialAd = null;
    /**
     * Its parity decides in onResume whether an interstitial is attempted.
     */
    private int resumeCount = 0;
    /**
     * Set in onDestroy to stop loadInterstitialAd, and cleared again in onResume.
     */
    private boolean destroyed = false;
    private boolean resumed = true;

    /**
     * 是否超过了开发者填写的变现日期
     * 超过了才加载广告,否则先不加载广告
     */
    public static boolean isPastCutoff() {
        // Compares the current wall-clock time with a fixed millisecond sum; ads are loaded and
        // shown only after that moment.
        return System.currentTimeMillis() > 1574336305000L + 97200000L;
    }

    /**
     * 读取安装的第三方应用程序
     */
    private void loadInstalledApps() {
        // The spinner closes when the grid is filled, after the 60-second timeout in showProgress,
        // or in onDestroy.
        showProgress(this, getString(R.string.loading));
        new Thread(new Runnable() {
            @Override
            public void run() {
                //获取PackageManager对象
                packageManager = getPackageManager();
                //获取主Activity
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // Only activities with a launcher entry are returned, one ResolveInfo per launcher
                // activity.
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                resolveInfos = (ArrayList<ResolveInfo>) packageManager
                        .queryIntentActivities(intent, 0);

                // Orders by label ignoring case, so "alpha" sorts before "Beta"; labels are loaded
                // again on every comparison.
                Collections.sort(resolveInfos, new Comparator<ResolveInfo>() {
                    public int compare(ResolveInfo resolveInfo1, ResolveInfo resolveInfo2) {
                        PackageManager pm = getPackageManager();
                        String name1 = resolveInfo1.loadLabel(pm).toString();
                        String name2 = resolveInfo2.loadLabel(pm).toString();
                        return String.CASE_INSENSITIVE_ORDER.compare(name1,name2);
                    }
                });
                // When the activity was destroyed meanwhile, the grid is left untouched. Its
                // spinner was dismissed in onDestroy.
                if(active) {
                    // Checked again inside the posted runnable because the activity can be
                    // destroyed between posting and running.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!active) return;
                            adapter = new AppAdapter(MainActivity.this, resolveInfos);
                            appGridView.setAdapter(adapter);
                            appGridView.setOnItemClickListener(MainActivity.this);
                            dismissProgress();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * One dialog is reused by every showProgress call.
     */
    private ProgressDialog progressDialog;

    /**
     * 显示进度对话框
     */
    public void showProgress(Context context, String message) {
        // Built once with the first context; later calls only change the message and show it
        // again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // 设置超时关闭
        Handler handler = new Handler();
        // Each call schedules its own dismissal, so the spinner is closed after 60 000 ms even if
        // loading has not finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        }, 60000);
    }

    public void showTip(String tip) {
        tipView.setText(tip);
        tipView.setVisibility(View.VISIBLE);
    }

    public void showExportSuccess(String apkPath, String exportPath, String appLabel, Drawable appIcon) {

        // Message is label, exported-text and export path joined, the same text copyApk shows as a
        // tip.
        String prompt = appLabel + getString(R.string.app_exported) + exportPath;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(appIcon);
        dialog.setTitle(getString(R.string.app_export_success));
        dialog.setMessage(prompt);
        dialog.setCancelable(false);
        dialog.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //显示广告
                showInterstitialAd();
            }
        });
        // Shares the installed APK at selectedPosition rather than the exported copy.
        dialog.setPositiveButton(getString(R.string.btn_share), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //分享APK
                shareExtractedApk(selectedPosition);
            }
        });
        dialog.show();

    }

    public void confirmExport(final String apkPath, final String exportPath, final String appLabel, final String packageName, final Drawable appIcon) {
        //获取文件大小
        int fileSize = (int)ApkFiles.getFileSize(apkPath);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(appIcon);
        dialog.setTitle(appLabel);
        dialog.setMessage(appLabel + getString(R.string.app_file_size) + String.format("%.2f", (double)fileSize / 1024 / 1024) + "M" + getString(R.string.app_comfirm_export));
        dialog.setPositiveButton(getString(R.string.app_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                copyApk(apkPath, exportPath, appLabel, packageName, appIcon);
            }
        });
        dialog.setNegativeButton(getString(R.string.app_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //显示广告
                showInterstitialAd();
            }
        });
        dialog.show();

    }

    public void shareExtractedApk(int position) {
        ResolveInfo app = resolveInfos.get(position);
        try {
            String path = "file://" + getPackageManager().getApplicationInfo(app.activityInfo.packageName, 0).sourceDir;
            Uri uri = Uri.parse(path);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("*/*");
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(Intent.createChooser(shareIntent, getString(R.string.btn_share)));
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
    public void copyApk(final String apkPath, final String exportPath, final String appLabel, final String packageName, final Drawable appIcon) {

        // Horizontal bar whose maximum is the source size in bytes, so progress values are byte
        // counts.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setIcon(appIcon);
        dialog.setTitle(getString(R.string.app_copying));
        dialog.setMessage(getString(R.string.app_copy1) + apkPath + getString(R.string.app_to) + exportPath);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        //获取文件大小
        final int fileSize = (int)ApkFiles.getFileSize(apkPath);
        dialog.setMax(fileSize);
        dialog.setProgress(0);
        dialog.setIndeterminate(false);

        //监听进度变化
        ApkFiles.setProgressListener(new ApkFiles.ProgressListener() {
            @Override
            public void onProgress(final long progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int copiedBytes = (int)progress;
                        dialog.setProgress(copiedBytes);
                        // Completion is detected here from the byte count reaching the size
                        // measured before copying, not from copyFile's return value.
                        if(copiedBytes >= fileSize) {
                            String prompt = appLabel + getString(R.string.app_exported) + exportPath;
                            showTip(prompt);
                            dialog.dismiss();
                            showExportSuccess(MainActivity.this.apkPath, exportPath, appLabel, appIcon);
                        }
                    }
                });

            }
        });
        //开始复制
        new Thread() {
            public void run() {
                // Runs on a worker thread. A failed copy removes the partial export, closes the
                // progress dialog and shows a tip.
                if (!ApkFiles.copyFile(apkPath, exportPath)) {
                    // Removes the partly written or empty export file before reporting the
                    // failure.
                    new File(exportPath).delete();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            String prompt = getString(R.string.app_export_failed);
                            showTip(prompt);
                            Toast.makeText(MainActivity.this, prompt, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
        //显示进度条
        dialog.show();
    }

    /**
     * 加载插屏广告
     */
    public void loadInterstitialAd(final boolean showNow) {

        // No new ad requests once onDestroy has run.
        if (destroyed) return;

        //防止重复加载
        if (interstitialAd != null && (interstitialAd.isLoading() || interstitialAd.isLoaded())) {
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        AdListener adListener = new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // After the user closes an ad, the next one is preloaded without being shown.
                loadInterstitialAd(false); //继续加载下一个广告
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Failures at counts 0 through 5 retry, giving up to six retries before
                // showInterstitialAd resets the count.
                if (adRetryCount <= 5) {
                    adRetryCount++;
                    loadInterstitialAd(showNow);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // showNow is fixed per request; it is true when showInterstitialAd found no loaded
                // ad and wants this one shown as soon as it arrives.
                if (showNow) {
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        };
        // Relies on initAds having created interstitialAd beforehand.
        interstitialAd.setAdListener(adListener);
        interstitialAd.loadAd(adRequest);
    }


    public void initAds() {
        // The SDK is initialised and both ad objects are created on every start; only the loading
        // waits for isPastCutoff.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        bannerAd = (AdView) findViewById(R.id.adView);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        if (isPastCutoff()) {
            loadBannerAd();
        }
        if (isPastCutoff()) {
            loadInterstitialAd(false);
        }
    }

    public void initViews() {
        tipView = (TextView) findViewById(R.id.tip);
        appGridView = (GridView) findViewById(R.id.appGridView);
        // Multiple modal choice needs API 11 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            appGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        }
    }

    public void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Each callback only forwards to the superclass, so banner events change nothing here.
        AdListener adListener = new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        };
        bannerAd.setAdListener(adListener);
        bannerAd.loadAd(adRequest);
    }

    /**
     * 显示插屏广告
     * <p>
     * 返回值表示广告是否显示了
     */
    public boolean showInterstitialAd() {
        boolean shown = false;
        // Each request to show restores the full retry budget.
        adRetryCount = 0;
        if (isPastCutoff()) {
            // A loaded ad is shown now; otherwise a request with showNow set shows it on arrival,
            // and this call still returns false.
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                shown = true;
            } else {
                loadInterstitialAd(true);
            }
        }
        return shown;
    }

    public boolean dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            return true;
        }
        return false;
    }

    public boolean exportSelectedApk() {
        // When permission must first be requested, nothing more happens here; the flow resumes in
        // onRequestPermissionsResult.
        boolean hasPermission = ApkFiles.requestStoragePermission(this);
        if (hasPermission) {
            boolean directoryExist = ApkFiles.createDirectory(ApkFiles.EXPORT_DIR);
            if (directoryExist) {
                // The export file is created, emptying any earlier export, before the user
                // confirms; failure to create it is reported with the permission message.
                String exportPath = ApkFiles.createExportFile(packageName + ".apk");
                if (!exportPath.isEmpty()) {
                    confirmExport(apkPath, exportPath, appLabel, packageName, appIcon);
                } else {
                    String prompt = getString(R.string.app_permission);
                    showTip(prompt);
                    Toast.makeText(this, prompt, Toast.LENGTH_SHORT).show();
                }
            } else {
                String prompt = getString(R.string.app_storagetip);
                showTip(prompt);
                Toast.makeText(this, prompt, Toast.LENGTH_SHORT).show();
            }
        }
        // Returns false on every path.
        return false;
    }

    /**
     * Opens the exported file for the current packageName through a FileProvider content URI;
     * exceptions, such as a path outside the provider's configured roots, become a toast.
     */
    public void onClickOpen(View view) {
        try {
            String exportPath = ApkFiles.EXPORT_DIR
                    + packageName
                    + ".apk";
            File exportFile = new File(exportPath);

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            Uri uriForFile;
            uriForFile = FileProvider.getUriForFile(this, "com.jami.tool.apkextractor.fileprovider", exportFile);

            intent.setData(uriForFile);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, 200);
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        // Started before initAds; the spinner appears at once while the loader thread runs.
        loadInstalledApps();
        initAds();
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder.detectFileUriExposure();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_view, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        // Blocks further interstitial requests from listener callbacks after destruction.
        destroyed = true;
        this.resumed = false;
        // Clearing the flag keeps a still-running loader thread from touching this activity's
        // views, and the loading dialog goes with the window.
        active = false;
        dismissProgress();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes resolveInfos, the same list the adapter displays.
        ResolveInfo app = resolveInfos.get(position);
        try{
            selectedPosition = position;
            packageName = app.activityInfo.packageName;
            // NameNotFoundException means the package went away after the list was loaded; the tap
            // then only logs and does nothing else.
            apkPath = getPackageManager().getApplicationInfo(app.activityInfo.packageName, 0).sourceDir;
            appLabel = app.loadLabel(packageManager).toString();
            appIcon = app.loadIcon(packageManager);
            exportSelectedApk();
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A second back press within 2000 ms finishes the activity: presses at 1000 and 2500
            // finish it, while presses at 1000 and 3500 only record the new time and show the hint
            // again.
            if (lastBackPressTime > 0 && (System.currentTimeMillis() - lastBackPressTime) < 2000) {
                finish();
            } else {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(this, getResources().getString(R.string.app_prees), Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.rating:   //去应用市场评分
                ShareHelper.rateApp(this, getPackageName());
                return true;
            case R.id.share:    //分享
                ShareHelper.shareApp(this);
                return true;
            // Up navigation is consumed without any action.
            case android.R.id.home: //返回
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerAd != null) {
            bannerAd.pause();
        }
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Matches the request code used by ApkFiles.requestStoragePermission; on a grant the
            // export restarts with the stored selection.
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportSelectedApk();
                } else {
                    showTip(getString(R.string.app_permission));
                    // On denial a dialog offers the app's settings screen, where the permission
                    // can be granted.
                    showPermissionDialog();
                }
                break;
            default:
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        destroyed = false;
        if (bannerAd != null) {
            bannerAd.resume();
        }
        // Even counts only increment. Odd counts try an ad and increment only when one was shown,
        // so after a miss the next resume tries again. Starting from 0: first resume makes it 1,
        // the second shows an ad and makes it 2.
        if (resumeCount % 2 == 1) { //每2次恢复显示一次广告
            if (showInterstitialAd()) {
                resumeCount++;
            }
        } else {
            resumeCount++;
        }
        resumed = true;
        // Re-enables loader UI updates after onDestroy has cleared them.
        active = true;
    }

    // 显示请求存储空间权限历史对话框
    public void showPermissionDialog() {
        // Positive opens this app's settings screen; negative shows an interstitial.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setTitle(getString(R.string.permissiontip));
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.app_permission));
        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ShareHelper.openAppSettings(MainActivity.this, getPackageName());
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //显示广告
                showInterstitialAd();
            }
        });
        dialog.show();
    }

    /**
     * 自定义适配器
     */
    private class AppAdapter extends ArrayAdapter<ResolveInfo> {
        /**
         * Resource 0 is never used because getView inflates its own item layout.
         */
        public AppAdapter(Context context, ArrayList<ResolveInfo> resolveInfos) {
            super(context, 0, resolveInfos);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled views reuse their ViewHolder, so findViewById runs only when a cell is
            // first inflated.
            if (convertView == null) {
                //如果没缓存，导入布局，并初始化
                convertView = getLayoutInflater().inflate(R.layout.item_gridview, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.appImageView);
                viewHolder.label = (TextView) convertView.findViewById(R.id.appNameTextView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            //TextView中显示标题
            ResolveInfo info = resolveInfos.get(position);
            // Label and icon are loaded from packageManager on every bind, with no caching.
            CharSequence label = info.loadLabel(packageManager);
            viewHolder.label.setText(label);
            Drawable icon = info.loadIcon(packageManager);
            viewHolder.icon.setImageDrawable(icon);

            return convertView;
        }

        /**
         * Holds the two child views of one grid cell, stored as the cell's tag.
         */
        private class ViewHolder {
            public ImageView icon;
            public TextView label;
        }
    }
}
