/*
 * Package-private runtime exception that only passes its message to AndroidRuntimeException.
 */
package cn.selrilor.app;

import android.util.AndroidRuntimeException;

final class SuperNotCalledException extends AndroidRuntimeException {
    public SuperNotCalledException(String msg) {
        super(msg);
    }
}
