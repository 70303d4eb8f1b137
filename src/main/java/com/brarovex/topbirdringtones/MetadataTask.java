package com.brarovex.topbirdringtones;

import android.os.AsyncTask;

/**
 * The common type of the screens' track-info tasks (the stream metadata fetch and the tag
 * loaders), kept in one field so that it can be cancelled. A cancelled task reports nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
