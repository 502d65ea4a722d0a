package app.webhost;

import androidx.core.widget.ContentLoadingProgressBar;

import com.htcangelfund.hconnect.R;
import com.ixdetix.incubator.skeleton.web.WebHostActivity;

public final class HideLoadingTask implements Runnable {
    public final WebHostActivity activity;

    @Override
    public final void run() {
        ContentLoadingProgressBar bar = (ContentLoadingProgressBar) this.activity.findViewById(R.id.logon_loading_indicator);
        // A shown bar stays visible at least 500 ms: shown 200 ms ago, the hide is posted 300 ms
        // later. A bar never shown hides at once.
        bar.hide();
    }

    public HideLoadingTask(WebHostActivity activity) {
        this.activity = activity;
    }
}
