/*
 * Turns the end of one upload into a toast: success shows the record id given at construction,
 * failure shows the code and message. Both go through show.
 */
package upload;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.Toast;

import com.bytedance.tools.ui.FeedBackActivity;

/** Tells the user how an upload ended; called on the upload thread, shown on the UI thread. */
public class UploadReporter {
    private final FeedBackActivity activity;
    private final String recordId;

    public UploadReporter(FeedBackActivity activity, String recordId) {
        this.activity = activity;
        this.recordId = recordId;
    }

    public void reportSuccess(String response) {
        show("问题反馈成功，记录ID：" + recordId);
    }

    public void reportFailure(int code, String message) {
        show("问题反馈失败：" + code + "，" + message);
    }

    private void show(final String text) {
        // Views and toasts may only be touched on the UI thread, so the work is posted rather than
        // run on the caller's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable animation = activity.loadingAnimation;
                // The animation may not exist yet, so it is stopped only if present.
                if (animation != null) {
                    animation.stop();
                }
                activity.loadingImage.setVisibility(View.GONE);
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
