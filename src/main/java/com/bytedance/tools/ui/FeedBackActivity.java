/*
 * Shows a feedback form and, when its button is tapped, zips the log directory and posts it to a
 * remote upload endpoint along with device details and the typed message. onCreate first requires
 * LogConfig to be initialized, then signals LogManager's handler and alog before inflating the
 * layout. The click listener blocks repeat taps with isSubmitting, starts a looping loading
 * animation on the UI thread, and hands the zip-and-upload work to a new background thread. That
 * thread reports each outcome through an UploadReporter keyed by one random id, which also names
 * the zip and is sent as recordId. The zip and the logs are deleted only after an HTTP 200.
 */
package com.bytedance.tools.ui;

import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.android.alog.Alog;
import com.bytedance.tools.ToolsProvider;
import com.hello.miheapp.R;

import logging.LogManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import config.LogConfig;

import utils.DeviceInfoUtils;
import utils.FileUtils;
import utils.JsonUtils;
import utils.SdkVersionUtils;
import utils.ToolbarUtils;

import upload.UploadReporter;

import net.SslUtils;

public class FeedBackActivity extends AppCompatActivity {
    public EditText feedEditText;
    /**
     * Built on the first tap and kept, so later taps reuse the same frames instead of loading 24
     * drawables again.
     */
    public AnimationDrawable loadingAnimation;
    public Button submitButton;
    public ImageView loadingImage;
    /**
     * Set on the first tap; nothing in this class sets it back to false, so further taps return
     * early for the life of the activity.
     */
    public boolean isSubmitting;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The check runs before setContentView, so on failure the activity closes with a toast and
        // the view fields are never assigned.
        if (!LogConfig.initialized) {
            Toast.makeText(this, "初始化日志收集失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Handler handler = LogManager.handler;
        if (handler != null) {
            // Message code 2 is sent only when LogManager currently holds a handler; a null
            // handler is skipped silently.
            handler.sendEmptyMessage(2);
        }
        com.bytedance.android.alog.b.a();
        Alog alog = LogManager.alog;
        if (alog != null) {
            alog.b();
        }

        setContentView(R.layout.activity_feedback);
        ToolbarUtils.setup(this, findViewById(R.id.toolbar), "穿山甲SDK问题反馈");

        feedEditText = findViewById(R.id.et_feed);
        submitButton = findViewById(R.id.bt_feedback);
        loadingImage = findViewById(R.id.iv_loading);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (isSubmitting) {
                    return;
                }
                isSubmitting = true;
                // True only on the first tap, because the animation is stored in the field and
                // never cleared afterwards.
                if (loadingAnimation == null) {
                    loadingImage.setVisibility(View.GONE);
                    if (loadingAnimation != null) {
                        loadingAnimation.stop();
                        loadingAnimation = null;
                    }
                    // Twenty-four frames at 40 ms each give one 960 ms cycle, and
                    // setOneShot(false) repeats it until stopped.
                    loadingAnimation = new AnimationDrawable();
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_0), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_1), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_2), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_3), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_4), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_5), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_6), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_7), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_8), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_9), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_10), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_11), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_12), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_13), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_14), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_15), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_16), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_17), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_18), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_19), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_20), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_21), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_22), 40);
                    loadingAnimation.addFrame(getDrawable(R.drawable.tt_live_loading_23), 40);
                    loadingAnimation.setOneShot(false);
                }
                // Runs on every tap that passes the guard, whether the animation was just built or
                // reused.
                loadingImage.setVisibility(View.VISIBLE);
                loadingImage.setImageDrawable(loadingAnimation);
                loadingAnimation.start();
                Toast.makeText(FeedBackActivity.this, "问题反馈中，请稍等，需要上传穿山甲日志信息...", Toast.LENGTH_SHORT).show();
                // File zipping and the HTTPS request run on this new thread so the main thread
                // stays responsive while the upload is in progress.
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        // 反馈任务的唯一标识
                        final String uuid = UUID.randomUUID().toString();
                        // 上传结果通知
                        UploadReporter uploadReporter = new UploadReporter(FeedBackActivity.this, uuid);
                        // 用户输入反馈内容
                        String userFeed = null;
                        // A missing view or null text leaves userFeed empty rather than null, so
                        // the msg field always has a string value.
                        if (feedEditText != null) {
                            Editable text = feedEditText.getText();
                            if (text != null) {
                                userFeed = text.toString();
                            }
                        }
                        if (userFeed == null) {
                            userFeed = "";
                        }

                        String logPath = LogConfig.logDirPath;
                        String logZipFileName = uuid + ".zip";
                        ZipOutputStream zipOutputStream = null;
                        File logDir = null;
                        File logZipFile = null;

                        try {
                            logDir = new File(logPath);
                            // The zip goes in the parent directory, so the listFiles call below
                            // never includes the archive being written; logs in /x/logs give
                            // /x/<uuid>.zip.
                            logZipFile = new File(logDir.getParentFile(), logZipFileName);
                            if (logDir.exists() && logDir.isDirectory()) {
                                zipOutputStream = new ZipOutputStream(new FileOutputStream(logZipFile));
                                // 将日志目录下的文件逐个写入 logZipFile
                                for (File file : logDir.listFiles()) {
                                    // Entries use bare file names, so the archive is flat and only
                                    // direct children of the log directory are included.
                                    zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
                                    FileUtils.writeFileTo(zipOutputStream, file);
                                    zipOutputStream.closeEntry();
                                }
                                zipOutputStream.flush();
                            }
                        } catch (IOException e) {
                            Log.w("TT_TOOLS", e);
                            // Only an IOException clears the reference, which leads to the -1 "zip
                            // file failed!" report below.
                            logZipFile = null;
                        } finally {
                            FileUtils.close(zipOutputStream);
                        }

                        // 日志文件压缩包不存在
                        if (logZipFile == null) {
                            uploadReporter.reportFailure(-1, "zip file failed!");
                            return;
                        }

                        HttpsURLConnection httpsURLConnection = null;
                        DataOutputStream dataOutputStream = null;
                        try {
                            JSONObject uploadParams = new JSONObject();
                            // These keys and the message become the form fields that buildParams
                            // writes after the file part.
                            uploadParams.putOpt("app_name", ToolsProvider.context.getPackageName());
                            uploadParams.putOpt("app_id", LogConfig.getInfo(2));
                            uploadParams.putOpt("device", LogConfig.getInfo(3));

                            uploadParams.putOpt("os_api", Build.VERSION.SDK_INT);
                            uploadParams.putOpt("os_version", Build.VERSION.RELEASE);
                            uploadParams.putOpt("manufacturer", Build.MANUFACTURER);

                            uploadParams.putOpt("imei", LogConfig.getInfo(6));
                            uploadParams.putOpt("oaid", LogConfig.getInfo(7));
                            uploadParams.putOpt("android_id", LogConfig.getInfo(9));
                            uploadParams.putOpt("did", DeviceInfoUtils.getDeviceId(ToolsProvider.context, 16));

                            // 穿山甲 SDK 版本
                            uploadParams.putOpt("sdk_version", SdkVersionUtils.getVersion("com.byted.pangle"));
                            // Reads the same package as sdk_version, so both keys always carry the
                            // same value.
                            uploadParams.putOpt("sdk_api_version", SdkVersionUtils.getVersion("com.byted.pangle"));
                            // 轻直播 SDK 版本号
                            uploadParams.putOpt("live_sdk_version", SdkVersionUtils.getVersion("com.byted.live.lite"));
                            // 轻直播 API 版本号
                            uploadParams.putOpt("live_sdk_api_version", SdkVersionUtils.getLiveApiVersion());
                            uploadParams.putOpt("msg", userFeed);
                            uploadParams.putOpt("recordId", uuid);
                            // From here userFeed holds the ASCII-escaped JSON of all parameters;
                            // if a putOpt throws first, it keeps the raw typed text, and that is
                            // what buildParams receives.
                            userFeed = JsonUtils.toAsciiJson(uploadParams);
                        } catch (JSONException e) {
                            Log.w("TT_TOOLS", e);
                        }

                        try {
                            // 日志上传地址
                            httpsURLConnection = (HttpsURLConnection) (new URL("https://cloudapi.example/faas/services/tty8am/invoke/user_alog_upload")).openConnection();
                            // 设置请求方法为 post
                            httpsURLConnection.setRequestMethod("POST");
                            // Reads may wait up to 20 seconds and connecting up to 10 seconds
                            // before an exception sends the flow to the catch block.
                            httpsURLConnection.setReadTimeout(20000);
                            httpsURLConnection.setConnectTimeout(10000);
                            httpsURLConnection.setDoOutput(true);
                            httpsURLConnection.setDoInput(true);
                            httpsURLConnection.setUseCaches(false);

                            // 在类型内使用分隔符 一般使用 UUID 随机串
                            String boundary = UUID.randomUUID().toString();
                            httpsURLConnection.setRequestProperty("Connection", "Keep-Alive");
                            // The boundary is random for each request and must match the
                            // delimiters written into the body at the start of the part and in the
                            // closing line.
                            httpsURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                            httpsURLConnection.connect();

                            dataOutputStream = new DataOutputStream(httpsURLConnection.getOutputStream());
                            // The part header gives the zip's name and byte length, then a blank
                            // line; the raw zip bytes are written directly after it.
                            dataOutputStream.writeBytes("--" + boundary + "\r\n"
                                    + "Content-Disposition: form-data; name=\"logFile\""
                                    + "; filename=\"" + logZipFile.getName()
                                    + "\"\r\nContent-Type: multipart/form-data" + "\r\nContent-Length: " + logZipFile.length()
                                    + "\r\n\r\n");
                            dataOutputStream.flush();
                            // 读取刚刚创建的日志压缩文件，并写入至数据流
                            FileUtils.writeFileTo(dataOutputStream, logZipFile);

                            // 添加上传请求参数
                            dataOutputStream.writeBytes("\r\n");
                            // The preceding CRLF ends the file bytes so the parameter parts start
                            // on a fresh line.
                            dataOutputStream.writeBytes(SslUtils.buildParams(userFeed, boundary).toString());
                            // The trailing "--" marks the final boundary; the body is flushed and
                            // closed before the response is read.
                            dataOutputStream.writeBytes("--" + boundary + "--\r\n");
                            dataOutputStream.flush();
                            dataOutputStream.close();

                            // For codes 400 and above, HttpURLConnection.getInputStream throws, so
                            // those responses go to the catch block and are reported as -1 with
                            // the exception message rather than through the else branch.
                            final int responseCode = httpsURLConnection.getResponseCode();
                            InputStream inputStream = httpsURLConnection.getInputStream();
                            BufferedReader bufferedReader = new BufferedReader(
                                    new InputStreamReader(inputStream));
                            StringBuilder resp = new StringBuilder();

                            String respLine;
                            // readLine drops line endings, so a multi-line response reaches the
                            // reporter joined into one string.
                            while ((respLine = bufferedReader.readLine()) != null) {
                                resp.append(respLine);
                            }

                            // Only a 200 deletes the zip and the whole log directory; on any other
                            // outcome both stay on disk.
                            if (responseCode == 200) {
                                uploadReporter.reportSuccess(resp.toString());
                                logZipFile.delete();
                                // 删除已上传的日志
                                FileUtils.deleteRecursively(new File(LogConfig.logDirPath));
                            } else {
                                uploadReporter.reportFailure(responseCode, resp.toString());
                            }
                        } catch (Exception e) {
                            Log.w("TT_TOOLS", e);
                            // The message passed here may be null when the exception carries none.
                            uploadReporter.reportFailure(-1, e.getMessage());
                        } finally {
                            // Runs on success and failure alike, releasing the connection after
                            // the stream has been closed.
                            if (httpsURLConnection != null) {
                                httpsURLConnection.disconnect();
                            }
                            FileUtils.close(dataOutputStream);
                        }

                    }
                }).start();
            }
        });
    }
}
