package app.webhost;

import androidx.core.widget.ContentLoadingProgressBar;

import com.htcangelfund.hconnect.R;
import com.ixdetix.incubator.skeleton.web.WebHostActivity;

public final class ShowLoadingTask implements Runnable {
    public final WebHostActivity activity;

    @Override
    public final void run() {
        ContentLoadingProgressBar bar = (ContentLoadingProgressBar) this.activity.findViewById(R.id.logon_loading_indicator);
        // Showing waits 500 ms so short loads never flash the bar; a hide before the delay ends
        // removes it at once.
        bar.show();
    }

    public ShowLoadingTask(WebHostActivity activity) {
        this.activity = activity;
    }
}
