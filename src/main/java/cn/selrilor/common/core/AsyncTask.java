package cn.selrilor.common.core;

/**
 * The platform AsyncTask under the SDK's own package: doInBackground runs on the executor given
 * to executeOnExecutor, onPostExecute/onCancelled on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
