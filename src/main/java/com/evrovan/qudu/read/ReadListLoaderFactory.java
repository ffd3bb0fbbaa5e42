/*
 * Creates a fresh ReadListLoaderImpl for the given context on every call, so loaders share no
 * state.
 */
package com.evrovan.qudu.read;

import android.content.Context;

public class ReadListLoaderFactory {
    public static ReadListLoader create(Context context){
        return new ReadListLoaderImpl(context);
    }
}
