/*
 * Runs the feedback screen under Robolectric through five cases: it opens with its title and
 * input, refuses to open when log set-up fails, uploads once and reports success to the HTTPS
 * service that UploadService.java runs in its own JVM, reports a refused connection and keeps the
 * logs, and keeps one device id per install. Each screen test first sets up ToolsProvider, whose
 * onCreate runs LogConfig.init, and only then builds FeedBackActivity. Reports are posted from
 * another thread, so awaitReport pumps the main looper until the waiting toast is replaced.
 */
package com.bytedance.tools.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bytedance.tools.ToolsProvider;

import config.LogConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import utils.DeviceInfoUtils;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {
    private static final String FEEDBACK = "点击提交后没有反应";
    private static final String WAITING = "问题反馈中，请稍等，需要上传穿山甲日志信息...";

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    /**
     * The flag is static, so it is cleared first; a test sees it true only if its own
     * ToolsProvider set-up ran LogConfig.init to the end.
     */
    @Before
    public void newProcess() {
        LogConfig.initialized = false;
    }

    @Test
    public void opensScreen() {
        Robolectric.setupContentProvider(ToolsProvider.class);
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        assertEquals("穿山甲SDK问题反馈", activity.getSupportActionBar().getTitle());
        assertTrue(activity.feedEditText.isShown() && activity.submitButton.isShown());
    }

    @Test
    public void refusesScreenWhenLogCollectionFails() throws Exception {
        // A file where the log directory belongs makes the set-up fail.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "alog").createNewFile();
        // LogConfig.init finds no directory and mkdirs fails on the file, so it returns early with
        // initialized still false and logDirPath unset.
        Robolectric.setupContentProvider(ToolsProvider.class);
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        assertEquals("初始化日志收集失败", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void submitUploadsOnceThenReportsSuccess() throws Exception {
        // The stand-in runs in its own JVM, as the real service would, on 127.0.0.1:443.
        Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/cloudapi/UploadService.java", "target/stub.p12", "changeit", uploads.getRoot().getPath())
                .redirectErrorStream(true).start();
        try {
            // Blocks until the service prints its first line; with stderr merged, a start-up error
            // becomes the assertion message instead.
            String started = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
            assertTrue(started, started.startsWith("Serving"));
            FeedBackActivity activity = openWithLogs();
            activity.feedEditText.setText(FEEDBACK);
            activity.submitButton.performClick();
            assertTrue(activity.loadingAnimation.isRunning());
            assertEquals(WAITING, ShadowToast.getTextOfLatestToast());
            // A second click during the upload; the single record asserted below shows that it
            // starts no second upload.
            activity.submitButton.performClick();

            String report = awaitReport();
            File[] records = uploads.getRoot().listFiles();
            assertEquals(1, records.length);
            // The service names each record directory after the recordId in the params, so the
            // directory name is the id the success toast must show.
            String recordId = records[0].getName();
            assertEquals("问题反馈成功，记录ID：" + recordId, report);
            JSONObject params = new JSONObject(new String(Files.readAllBytes(new File(records[0], "params.json").toPath())));
            assertEquals(FEEDBACK, params.getString("msg"));
            assertEquals(recordId, params.getString("recordId"));
            assertEquals("com.hello.miheapp", params.getString("app_name"));
            assertEquals(16, params.getString("did").length());
            try (ZipFile zip = new ZipFile(new File(records[0], recordId + ".zip"))) {
                assertTrue(Collections.list(zip.entries()).stream().map(e -> e.getName()).toList()
                        .containsAll(List.of("a.log", "b.log")));
            }
            assertFalse(activity.loadingAnimation.isRunning());
            File logDir = new File(LogConfig.logDirPath);
            // Up to 100 waits of 50 ms, 5 s in all, because the log directory may still exist when
            // the toast shows.
            for (int i = 0; i < 100 && logDir.exists(); i++) {
                Thread.sleep(50);
            }
            assertFalse(logDir.exists());
            assertFalse(new File(logDir.getParentFile(), recordId + ".zip").exists());
        } finally {
            // Stopping the service in finally frees port 443 even when an assertion fails.
            service.destroy();
            service.waitFor();
        }
    }

    @Test
    public void failedUploadReportsErrorAndKeepsLogs() throws Exception {
        // No service is started here, so the connection to port 443 is refused and the report
        // gives -1 with the exception's message.
        FeedBackActivity activity = openWithLogs();
        activity.submitButton.performClick();
        assertEquals("问题反馈失败：-1，Connection refused", awaitReport());
        assertFalse(activity.loadingImage.isShown());
        // A failed upload leaves the log files in place.
        assertTrue(new File(LogConfig.logDirPath, "a.log").exists());
    }

    @Test
    public void deviceIdIsKeptForTheInstall() {
        // The second call finds the id stored under did in the tt_tools preferences and returns it
        // unchanged.
        String did = DeviceInfoUtils.getDeviceId(RuntimeEnvironment.getApplication(), 16);
        assertEquals(did, DeviceInfoUtils.getDeviceId(RuntimeEnvironment.getApplication(), 16));
    }

    private FeedBackActivity openWithLogs() throws Exception {
        // The provider comes first, so logDirPath is set and the directory exists before the two
        // logs are written into it. Both logs exist before the screen opens.
        Robolectric.setupContentProvider(ToolsProvider.class);
        Files.write(new File(LogConfig.logDirPath, "a.log").toPath(), "first".getBytes());
        Files.write(new File(LogConfig.logDirPath, "b.log").toPath(), "second".getBytes());
        return Robolectric.buildActivity(FeedBackActivity.class).setup().get();
    }

    /** Runs the UI thread until the upload thread's report shows, for 20 s at most. */
    private String awaitReport() throws InterruptedException {
        // 400 rounds of 50 ms give the 20 s. Each idle runs the toast Runnable that the upload
        // thread posted with runOnUiThread, which waits on Robolectric's main looper until idled.
        for (int i = 0; i < 400 && WAITING.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Still the waiting text if no report came in time.
        return ShadowToast.getTextOfLatestToast();
    }
}
