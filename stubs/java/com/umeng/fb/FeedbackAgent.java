// 替身：友盟用户反馈服务。不联网，不打开反馈界面，只在日志中记下请求。
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {
    /**
     * The context argument is ignored here, while the real SDK keeps it.
     */
    public FeedbackAgent(Context context) {
    }

    public void startFeedbackActivity() {
        Log.i("FeedbackAgent", "startFeedbackActivity");
    }
}
