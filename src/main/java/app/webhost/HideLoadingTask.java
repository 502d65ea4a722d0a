package app.webhost;

import androidx.core.widget.ContentLoadingProgressBar;

import com.ixdetix.incubator.skeleton.R;
import com.ixdetix.incubator.skeleton.web.WebHostActivity;

public final class HideLoadingTask implements Runnable {
    public final WebHostActivity activity;

    @Override
    public final void run() {
        ContentLoadingProgressBar bar = (ContentLoadingProgressBar) this.activity.findCachedView(R.id.logon_loading_indicator);
        // Locks the bar, as ShowLoadingTask does, so show and hide state changes don't interleave.
        synchronized (bar) {
            bar.mDismissed = true;
            bar.removeCallbacks(bar.mDelayedShow);
            bar.mPostedShow = false;
            long elapsed = System.currentTimeMillis() - bar.mStartTime;
            // A shown bar stays visible at least 500 ms: shown 200 ms ago, the hide is posted 300
            // ms later. mStartTime -1 means never shown, so it hides at once.
            if (elapsed >= 500L || bar.mStartTime == -1L) {
                bar.setVisibility(8);
            } else if (!bar.mPostedHide) {
                bar.postDelayed(bar.mDelayedHide, 500L - elapsed);
                bar.mPostedHide = true;
            }

        }
    }

    public HideLoadingTask(WebHostActivity activity) {
        this.activity = activity;
    }
}
