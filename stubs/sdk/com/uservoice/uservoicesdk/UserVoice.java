// Stand-in for the UserVoice help-center SDK: launching opens the configured site's page in the
// browser with an ACTION_VIEW intent.
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UserVoice {
    private static Config config;

    public static void init(Config newConfig, Context context) {
        config = newConfig;
    }

    public static void launchUserVoice(Context context) {
        Uri page = Uri.parse("https://" + config.site + "/forums/" + config.forumId);
        Intent intent = new Intent(Intent.ACTION_VIEW, page);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
