package com.mivorio.dev137436.app256721;

import android.os.AsyncTask;

/**
 * Base of the tasks behind the "Track info" dialog: each looks one item up in the background and hands
 * the result to its listener on the main thread. {@code cancel(true)} stops it; a cancelled task delivers nothing.
 */
public abstract class ItemInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
