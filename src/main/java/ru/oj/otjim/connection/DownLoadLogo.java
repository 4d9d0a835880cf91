package ru.oj.otjim.connection;

import android.content.Context;

/**
 * A category logo, run as execute("logo", "", logo): the same download as DownLoadImages, saved
 * straight into images/, where the sync tasks and the feed look for it.
 */
public class DownLoadLogo extends DownLoadImages {

    public DownLoadLogo(Context context) {
        super(context);
    }
}
