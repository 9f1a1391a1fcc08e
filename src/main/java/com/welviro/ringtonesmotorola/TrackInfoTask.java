package com.welviro.ringtonesmotorola;

import android.os.AsyncTask;

/**
 * Base of every track info lookup: a screen keeps the running one in its task field and cancels it
 * with {@code cancel(true)} when the progress dialog goes away. A cancelled task never calls its
 * listener. The listener of each task is called on the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
