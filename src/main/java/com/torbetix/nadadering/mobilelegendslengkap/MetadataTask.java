package com.torbetix.nadadering.mobilelegendslengkap;

import android.os.AsyncTask;

/**
 * Base of the track info lookups (StreamInfoTask2, StreamInfoTask, AssetInfoTask). A screen keeps the
 * one running as its pending task and stops it with cancel(true); a cancelled task reports nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
