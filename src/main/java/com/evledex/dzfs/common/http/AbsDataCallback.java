/*
 * Carries the result of one OKHttpUtils request. OKHttpUtils hands over the body or the error on
 * its network thread, and the body is parsed there. The outcome is then posted to the main looper
 * as onSuccess or onFailure.
 */
package com.evledex.dzfs.common.http;

import android.os.Handler;
import android.os.Looper;

import com.evledex.dzfs.common.JsonUtil;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Callback of OKHttpUtils.asyncGet/asyncPost. The response body is parsed from JSON into T, the
 * type argument the subclass gives, e.g. new AbsDataCallback&lt;TemplateJsonEntity&gt;() {...}.
 * Both methods are called on the main thread; the throwable of onFailure is never null.
 */
public abstract class AbsDataCallback<T> {
    /**
     * Target type of the parse, fixed once per callback by the constructor.
     */
    private final Type dataType;

    public AbsDataCallback() {
        Type superType = getClass().getGenericSuperclass();
        // Only a direct subclass that names the type argument yields it. A raw subclass, or a
        // class extending another subclass, sees a plain superclass and falls back to
        // Object.class.
        dataType = superType instanceof ParameterizedType
                ? ((ParameterizedType) superType).getActualTypeArguments()[0] : Object.class;
    }

    public abstract void onSuccess(T data);

    public abstract void onFailure(String reason, Throwable throwable);

    /**
     * Parses on the calling thread; a body that is not JSON of T is a failure.
     */
    void deliverBody(String body) {
        final T data;
        try {
            data = JsonUtil.Json2Java(body, dataType);
        } catch (Exception e) {
            deliverFailure("数据解析失败", e);
            return;
        }
        // The parsed value reaches the main thread through a fresh Handler, so onSuccess never
        // runs on the network thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onSuccess(data);
            }
        });
    }

    void deliverFailure(final String reason, Throwable throwable) {
        // A null throwable is replaced by an IOException carrying the reason, which keeps
        // onFailure's throwable non-null.
        final Throwable cause = throwable != null ? throwable : new IOException(reason);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onFailure(reason, cause);
            }
        });
    }
}
