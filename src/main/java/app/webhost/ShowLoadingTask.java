package app.webhost;

import androidx.core.widget.ContentLoadingProgressBar;

import com.ixdetix.incubator.skeleton.R;
import com.ixdetix.incubator.skeleton.web.WebHostActivity;

public final class ShowLoadingTask implements Runnable {
    public final WebHostActivity activity;

    @Override
    public final void run() {
        ContentLoadingProgressBar bar = (ContentLoadingProgressBar) this.activity.findCachedView(R.id.logon_loading_indicator);
        synchronized (bar) {
            // -1 marks the bar as not yet shown, so a hide before the delay ends removes it at
            // once.
            bar.mStartTime = -1L;
            bar.mDismissed = false;
            bar.removeCallbacks(bar.mDelayedHide);
            bar.mPostedHide = false;
            if (!bar.mPostedShow) {
                // Showing waits 500 ms so short loads never flash the bar; the flag stops a second
                // post.
                bar.postDelayed(bar.mDelayedShow, 500L);
                bar.mPostedShow = true;
            }

        }
    }

    public ShowLoadingTask(WebHostActivity activity) {
        this.activity = activity;
    }
}
